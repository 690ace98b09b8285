/*
 * Sends text from the phone to the computer: checks that there is something to send, posts it to
 * the agent's /api/send through AgentLink off the main thread, and tells the user the SendResult.
 * post() is also how the notification and clipboard bridges reach the agent.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject

object BridgeSend {
    /** Longer texts are refused before anything is sent. */
    const val MAX_CHARS = 100_000

    private val main = Handler(Looper.getMainLooper())

    /** True when [text] can be sent; otherwise tells the user why, calls [finish] and answers false. */
    fun sendable(context: Context, text: String?, fromClipboard: Boolean, finish: () -> Unit): Boolean {
        val refusal = when {
            text.isNullOrBlank() -> R.string.bridge_send_nothing
            text.length > MAX_CHARS -> R.string.bridge_send_too_large
            else -> return true
        }
        Toast.makeText(context, refusal, Toast.LENGTH_LONG).show()
        finish()
        return false
    }

    /** Sends [text] in the background, then tells the user how it went and calls [finish]. */
    fun send(context: Context, text: String, fromClipboard: Boolean, finish: () -> Unit) {
        val app = context.applicationContext
        val body = JSONObject().put("text", text).put("source", if (fromClipboard) "clipboard" else "share")
        Thread({
            val result = post(app, "/api/send", body.toString())
            main.post {
                Toast.makeText(app, messageOf(result), Toast.LENGTH_LONG).show()
                finish()
            }
        }, "bridge-send").start()
    }

    /** Posts a JSON [body] to [path] on the selected computer and sorts the answer. Blocks. */
    fun post(context: Context, path: String, body: String): SendResult {
        val link = AgentLink(context)
        return try {
            val reply = link.request("POST", path, body.toByteArray(Charsets.UTF_8), "application/json")
            reply.body.close()
            resultOf(reply.code)
        } catch (_: Exception) {
            SendResult.UNREACHABLE
        } finally {
            link.close()
        }
    }

    /** 2xx sent, 401 pairing no longer accepted, 403 switched off, 413 too large, 503 no route. */
    fun resultOf(code: Int): SendResult = when (code) {
        in 200..299 -> SendResult.OK
        401 -> SendResult.PAIR_AGAIN
        403 -> SendResult.OFF
        413 -> SendResult.TOO_LARGE
        503 -> SendResult.UNREACHABLE
        else -> SendResult.UNKNOWN
    }

    fun messageOf(result: SendResult): Int = when (result) {
        SendResult.OK -> R.string.bridge_sent
        SendResult.OFF -> R.string.bridge_send_off
        SendResult.TOO_LARGE -> R.string.bridge_send_too_large
        SendResult.UNREACHABLE -> R.string.bridge_send_unreachable
        SendResult.UNKNOWN -> R.string.bridge_send_unknown
        SendResult.PAIR_AGAIN -> R.string.bridge_pair_again
    }
}
