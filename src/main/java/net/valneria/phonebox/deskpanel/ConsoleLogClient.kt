/*
 * Installed as a WebView's chrome client, it writes each console error as `source:line message`
 * under the PhoneBoxWeb tag.
 */
package net.valneria.phonebox.deskpanel

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Routes the desk page's console errors to Android logcat (tag PhoneBoxWeb) so
 * a broken page is diagnosable without a remote-debugging session.
 *
 * Only ERROR-level messages surface — console.warn/log/info are ignored.
 */
internal class ConsoleLogClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.e(
                "PhoneBoxWeb",
                message.sourceId() + ":" + message.lineNumber() + " " + message.message(),
            )
        }
        // Returning true reports every message as handled, the ignored levels included.
        return true
    }
}
