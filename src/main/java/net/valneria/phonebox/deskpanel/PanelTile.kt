/*
 * Quick-settings tile that always shows as inactive and, when tapped, brings MainActivity forward
 * and collapses the shade. Which startActivityAndCollapse overload is called depends on the
 * running API level.
 */
package net.valneria.phonebox.deskpanel

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Quick-settings tile: one tap to open the panel.
 */
class PanelTile : TileService() {

    override fun onStartListening() {
        // Show the tile as inactive whenever it becomes visible.
        qsTile?.apply {
            state = Tile.STATE_INACTIVE
            updateTile()
        }
    }

    override fun onClick() {
        // NEW_TASK is required because a service has no task of its own, and REORDER_TO_FRONT
        // brings an existing instance forward instead of stacking another.
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // From API 34 the activity is started through a PendingIntent.
        if (Build.VERSION.SDK_INT >= 34) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for this
            // intent.
            val pending = PendingIntent.getActivity(
                this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            startActivityAndCollapse(pending)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(open)
        }
    }
}
