/*
 * Loads the panel in a PanelHost and checks what the page is served, what the keyed bridge returns
 * to a wrong key, and how page console messages reach the log. A second test runs the one-time
 * move of the page's local storage to the http asset origin. That move is recorded in the panel-ui
 * preferences, so it runs only on the first launch.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.util.Log
import android.webkit.ConsoleMessage
import host.PanelHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 1 and 16: the panel from the assets, the key-checked bridge, the page console in the log; the storage move. */
@RunWith(RobolectricTestRunner::class)
class PanelTest : AgentTestBase() {
    @Test
    fun showsThePanelAndGuardsTheBridge() {
        val host = panel()
        assertEquals("http://appassets.androidplatform.net/assets/www/index.html", shadowOf(host.web).lastLoadedUrl)
        // Only a main-frame request for index.html gets the page, with the key injected as
        // window.__phoneboxKey. The same URL requested from a frame gets 403.
        val page = host.request("http://appassets.androidplatform.net/assets/www/index.html", mainFrame = true)
        assertTrue(PanelHost.body(page).contains("window.__phoneboxKey"))
        // Unknown asset-host paths and documents in frames are refused.
        assertEquals(403, host.request("http://appassets.androidplatform.net/nothing")!!.statusCode)
        assertEquals(403, host.request("http://appassets.androidplatform.net/assets/www/index.html")!!.statusCode)

        assertEquals("0.10.6", host.bridge.version(host.key))
        // Each method tried with a wrong key returns a fixed default: an empty version, an empty
        // list, true for is24Hour and false for the torch.
        assertEquals("", host.bridge.version("wrong"))
        assertEquals("[]", host.bridge.pcs("wrong"))
        assertTrue(host.bridge.is24Hour("wrong"))
        assertFalse(host.bridge.setTorch("wrong", true))

        ShadowLog.clear()
        val chrome = shadowOf(host.web).webChromeClient
        chrome.onConsoleMessage(ConsoleMessage("boom", "index.html", 7, ConsoleMessage.MessageLevel.ERROR))
        chrome.onConsoleMessage(ConsoleMessage("fine", "index.html", 8, ConsoleMessage.MessageLevel.LOG))
        val logged = ShadowLog.getLogsForTag("PhoneBoxWeb")
        // Only error-level console messages are logged, in the form "source:line message".
        assertEquals(1, logged.size)
        assertEquals(Log.ERROR, logged[0].type)
        assertEquals("index.html:7 boom", logged[0].msg)
    }

    @Test
    fun carriesLocalStorageToTheHttpOriginOnce() {
        val prefs = app.getSharedPreferences("panel-ui", Context.MODE_PRIVATE)
        val first = launch()
        val move = "http://appassets.androidplatform.net/assets/www/storage-move.html"
        // The stored values go to the move page. Pages load in this order: the https move page,
        // the http move page, then the panel.
        val loaded = first.finishLoading(stored = """{"panel-theme":"dark"}""")
        assertEquals(listOf(move.replace("http:", "https:"), move,
            "http://appassets.androidplatform.net/assets/www/index.html"), loaded.map { it.first })
        assertTrue(loaded.none { it.second == "not served" })
        // This flag makes the next launch skip the move and load only the panel.
        assertTrue(prefs.getBoolean("storage-moved-to-http", false))

        val second = launch()
        assertEquals(1, second.finishLoading().size)
    }
}
