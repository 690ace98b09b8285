/*
 * Reads text from an ACTION_SEND or ACTION_PROCESS_TEXT intent, checks it with
 * BridgeSend.sendable, and shows a confirmation dialog with a shortened preview themed to match
 * night mode. The Send button hands the text to BridgeSend.send, and any dismissal of the dialog
 * finishes the activity. onCreate schedules a delayed enable of Send that onDestroy cancels,
 * together with detaching and dismissing the dialog.
 */
package net.valneria.phonebox.deskpanel

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.text.NumberFormat

/**
 * Text shared through ACTION_SEND or ACTION_PROCESS_TEXT lands here, and the user confirms
 * before it is sent to the Mac.
 */
class SendToMacActivity : Activity() {

    /**
     * Handler on the main looper, so the delayed enable touches the button on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroy can remove it if the activity ends within the 500 ms delay.
     */
    private var enableSend: Runnable? = null
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val text = try {
            when (intent?.action) {
                Intent.ACTION_SEND -> intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                Intent.ACTION_PROCESS_TEXT ->
                    if (Build.VERSION.SDK_INT >= 23)
                        intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
                    else null
                else -> null
            }
        } catch (_: RuntimeException) {
            // Extras that cannot be read count as no text.
            null
        }

        // Stop here if the text cannot be sent.
        if (!BridgeSend.sendable(this, text, false) { finish() }) return

        val content = text!!

        val night =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

        val preview = BridgeClip.preview(content)
        // With no hidden characters the preview is the whole message; otherwise
        // bridge_confirm_more is appended after a blank line with locale-grouped counts, for
        // example 12,345 more characters and 210 more lines.
        val message = if (preview.moreChars == 0) preview.shown else {
            val n = NumberFormat.getIntegerInstance()
            "${preview.shown}\n\n" + getString(
                R.string.bridge_confirm_more,
                n.format(preview.moreChars), n.format(preview.moreLines)
            )
        }

        // The dialog theme follows the current night-mode flag, not the activity theme.
        val theme = if (night) android.R.style.Theme_Material_Dialog_Alert
        else android.R.style.Theme_Material_Light_Dialog_Alert

        val built = AlertDialog.Builder(this, theme)
            .setTitle(getString(R.string.bridge_confirm_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.bridge_send_to_mac)) { _, _ ->
                BridgeSend.send(this, content, false) { finish() }
            }
            .setNegativeButton(getString(R.string.pair_negative), null)
            .setOnDismissListener { finish() }
            .show()

        // Button labels keep their own case.
        for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            built.getButton(which)?.setAllCaps(false)
        }

        // Ignore touches while another window covers the dialog.
        built.window?.decorView?.filterTouchesWhenObscured = true

        // Send stays disabled for a moment so a stray tap cannot confirm right away.
        built.getButton(AlertDialog.BUTTON_POSITIVE)?.let { ok ->
            ok.isEnabled = false
            val unlock = Runnable { ok.isEnabled = true }
            enableSend = unlock
            main.postDelayed(unlock, 500)
        }
        dialog = built
    }

    // Drop the pending enable and the dialog so neither outlives the activity.
    override fun onDestroy() {
        enableSend?.let { main.removeCallbacks(it) }
        enableSend = null
        // Clearing the dismiss listener first keeps the dismiss below from calling finish on an
        // activity that is already being destroyed.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }
}
