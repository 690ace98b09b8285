/*
 * Drives the share flow and the quick-settings tiles through real activities and services under
 * Robolectric, and counts a send as delivered only when it shows up in the agent's received()
 * list. A share starts SendToMacActivity with an ACTION_SEND text intent. It shows a preview
 * dialog, whose send button is pressed only after the main looper has run past its enabling delay.
 * The outcome is read from the latest toast, which is polled for the expected string resource.
 * Unit checks cover BridgeSend's status mapping and BridgeClip's preview trimming.
 */
package net.valneria.phonebox.deskpanel

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.TileService
import host.PanelHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** Jobs 17 and 18: text shared to the computer after the preview, and the two quick-settings tiles. */
@RunWith(RobolectricTestRunner::class)
class ShareTest : AgentTestBase() {
    /**
     * setup() takes the activity through create, start and resume. By then it has either shown its
     * preview dialog or, for blank or oversized text, already finished.
     */
    private fun share(text: String): SendToMacActivity =
        Robolectric.buildActivity(SendToMacActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get()

    private fun confirm() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(send.isEnabled) // a stray tap cannot send at once
        // Advancing the main looper by 500 ms lets the button's delayed enabling happen, so the
        // click that follows is on an enabled button.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        send.performClick()
    }

    /** A tap on a tile, with the system's quick-settings service starting what the tile hands it. */
    private fun tap(tile: TileService) {
        val service = Class.forName("android.service.quicksettings.IQSService")
        // The proxy plays the system's IQSService. When the tile asks it to startActivity, the
        // PendingIntent at argument index 1 is sent, so the tile's target really starts. Every
        // other call returns null.
        val system = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            if (method.name == "startActivity") (args[1] as PendingIntent).send()
            null
        }
        // TileService keeps its system binding in the private field mService, so reflection puts
        // the proxy there before onClick runs.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, system)
        tile.onClick()
    }

    /**
     * The send's outcome toast comes after the click, so this polls with PanelHost.until until the
     * latest toast equals the given string resource.
     */
    private fun toast(id: Int): Boolean = PanelHost.until { ShadowToast.getTextOfLatestToast() == app.getString(id) }

    @Test
    fun sharedTextReachesTheAgentAfterThePreview() {
        pair()
        val activity = share("hello desk")
        assertEquals("hello desk", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        confirm()
        assertTrue(toast(R.string.bridge_sent))
        assertEquals(listOf("hello desk"), agent.received())
        assertTrue(activity.isFinishing)

        // With receiving switched off on the agent, the confirmed share should end in the
        // bridge_send_off toast, and received() should still hold only the first text.
        agent.sendOn = false
        share("again")
        confirm()
        assertTrue(toast(R.string.bridge_send_off))
        assertEquals(1, agent.received().size)

        // Blank text, and text one character over BridgeSend.MAX_CHARS, never reach a preview. The
        // activity finishes straight after setup with its own toast, so these cases need no
        // confirm().
        assertTrue(share(" ").isFinishing)
        assertEquals(app.getString(R.string.bridge_send_nothing), ShadowToast.getTextOfLatestToast())
        assertTrue(share("x".repeat(BridgeSend.MAX_CHARS + 1)).isFinishing)
        assertEquals(app.getString(R.string.bridge_send_too_large), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendOutcomesAndPreviewRules() {
        // Results are mapped by HTTP status: 204 is success, 401 asks to pair again, 403 means
        // receiving is off, 413 is too large, 503 is unreachable, and 500 is UNKNOWN.
        assertEquals(SendResult.OK, BridgeSend.resultOf(204))
        assertEquals(SendResult.PAIR_AGAIN, BridgeSend.resultOf(401))
        assertEquals(SendResult.OFF, BridgeSend.resultOf(403))
        assertEquals(SendResult.TOO_LARGE, BridgeSend.resultOf(413))
        assertEquals(SendResult.UNREACHABLE, BridgeSend.resultOf(503))
        assertEquals(SendResult.UNKNOWN, BridgeSend.resultOf(500))
        // Not paired: nothing to reach.
        assertEquals(SendResult.UNREACHABLE, BridgeSend.post(app, "/api/send", "{}"))

        // Twenty lines: the preview shows 12 and reports 8 more lines. moreChars is the full
        // length minus the shown length, and it is 0 for text that fits.
        val lines = (1..20).joinToString("\n") { "line $it" }
        val preview = BridgeClip.preview(lines)
        assertEquals(12, preview.shown.lines().size)
        assertEquals(8, preview.moreLines)
        assertEquals(lines.length - preview.shown.length, preview.moreChars)
        // 599 ASCII chars are followed by one surrogate pair. The shown text stops at 599, so the
        // pair is dropped whole rather than cut in half.
        val cut = BridgeClip.preview("a".repeat(599) + "\uD83D\uDE00")
        assertEquals(599, cut.shown.length)
        assertEquals(0, BridgeClip.preview("short").moreChars)
    }

    @Test
    fun tilesOpenThePanelAndSendTheClipboard() {
        pair()
        // Each tile is tapped through tap(), so nextStartedActivity sees what its PendingIntent
        // started: MainActivity for the panel tile, and ReadClipboardActivity for the clipboard
        // tile.
        tap(Robolectric.buildService(PanelTile::class.java).create().get())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        tap(Robolectric.buildService(SendClipboardTile::class.java).create().get())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ReadClipboardActivity::class.java.name, started.component?.className)

        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("", "from the clipboard"))
        // The clipboard is filled before the reader starts. Since Android 10 an app may read the
        // clipboard only while its window has focus, so the test signals focus before expecting
        // the text to be sent.
        val reader = Robolectric.buildActivity(ReadClipboardActivity::class.java, started).setup()
        reader.windowFocusChanged(true)
        assertTrue(toast(R.string.bridge_sent))
        assertEquals(listOf("from the clipboard"), agent.received())
        assertTrue(reader.get().isFinishing)
    }
}
