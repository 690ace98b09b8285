/*
 * Quick Settings tile that always shows as inactive and on a tap launches ReadClipboardActivity
 * while collapsing the shade. It has no state of its own, and the launch call depends on the
 * platform level.
 */
package net.valneria.phonebox.deskpanel

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * "Send clipboard" Quick-Settings tile. Tapping it starts
 * [ReadClipboardActivity], which sends the phone's clipboard to the desk
 * panel without opening the app.
 */
class SendClipboardTile : TileService() {
    override fun onStartListening() {
        // qsTile can be null, so this is skipped then; resetting to inactive on each listen keeps
        // the tile from showing as active.
        qsTile?.let {
            it.state = Tile.STATE_INACTIVE
            it.updateTile()
        }
    }

    override fun onClick() {
        // No UI of our own: ReadClipboardActivity does the clipboard read + send.
        val intent =
            Intent(this, ReadClipboardActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From API 34 the PendingIntent overload is used, with request code 0; older levels fall
        // back to the deprecated Intent overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
