/*
 * STAND-IN for the parts of a device that Robolectric, the app's host here, leaves out around the
 * panel: its WebView loads no pages and runs no script. PanelHost does for MainActivity's WebView
 * what a device's WebView does with the requests and page loads that MainActivity makes: each load
 * is served through the activity's own WebViewClient (asset loader, /agent/ proxy) and reported
 * finished, and the storage move's two scripts get the answers a page would give. It also gives a
 * run the bridge object and key that the page receives.
 */
package host

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import net.valneria.phonebox.deskpanel.MainActivity
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class PanelHost(val activity: MainActivity) {
    val web: WebView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val shadow get() = shadowOf(web)

    /** The key the page receives from panelBootstrap. */
    val key: String
        get() = MainActivity::class.java.getDeclaredField("bridgeKey").apply { isAccessible = true }.get(activity) as String

    /** The object the page reaches as window.Android. */
    val bridge: MainActivity.Bridge get() = shadow.getJavascriptInterface("Android") as MainActivity.Bridge

    /** The scripts the activity gave the page, newest last. */
    val script: String? get() = shadow.lastEvaluatedJavascript

    /**
     * Serves and finishes every load the activity starts until it stops loading, answering the
     * storage move's read with [stored] (the old origin's localStorage as JSON). Returns each URL
     * with what the WebView got for it.
     */
    fun finishLoading(stored: String = "{}"): List<Pair<String, String>> {
        val loaded = ArrayList<Pair<String, String>>()
        var done: String? = null
        while (true) {
            val url = shadow.lastLoadedUrl ?: break
            if (url == done) break
            done = url
            val page = request(url, mainFrame = true)
            loaded += url to describe(page)
            val before = shadow.lastEvaluatedJavascriptCallback
            shadow.webViewClient.onPageFinished(web, url)
            val callback = shadow.lastEvaluatedJavascriptCallback
            if (callback != null && callback !== before) {
                val move = shadow.lastEvaluatedJavascript
                // The read returns the JSON text of localStorage; the write reports success.
                callback.onReceiveValue(if (move.startsWith("JSON.stringify")) JSONObject.quote(stored) else "true")
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        return loaded
    }

    /** A request from the page, answered by the activity's WebViewClient as a WebView would. */
    fun request(url: String, method: String = "GET", panel: Boolean = true, mainFrame: Boolean = false): WebResourceResponse? =
        shadow.webViewClient.shouldInterceptRequest(web, Request(Uri.parse(url), method,
            if (panel) mapOf("X-PhoneBox-Panel" to "1") else emptyMap(), mainFrame))

    /** A panel request to the agent through the /agent/ proxy. */
    fun agent(path: String, method: String = "GET"): WebResourceResponse? =
        request("http://appassets.androidplatform.net/agent$path", method)

    companion object {
        /** Runs the main looper until [condition] holds or [timeoutMs] passes; answers the condition. */
        fun until(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return true
                if (System.currentTimeMillis() > end) return false
                Thread.sleep(20)
            }
        }

        fun describe(response: WebResourceResponse?): String =
            if (response == null) "not served" else
                "${response.statusCode} ${response.mimeType}, ${response.data?.readBytes()?.size ?: 0} bytes"

        fun body(response: WebResourceResponse?): String =
            response?.data?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
    }

    private class Request(
        private val url: Uri,
        private val method: String,
        private val headers: Map<String, String>,
        private val mainFrame: Boolean,
    ) : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }
}
