/*
 * Maps the volume keys to a page direction for the display rotation; any other key gives null.
 */
package net.valneria.phonebox.deskpanel

import android.view.KeyEvent
import android.view.Surface

/**
 * The hardware volume keys, mapped to the page that should turn. Normally Volume Down turns to the
 * next page and Volume Up to the previous one; at 270° the two are swapped.
 */
object VolumeKeys {

    /**
     * Example: Volume Up gives "next" at rotation 3 and "prev" at any other rotation.
     */
    fun page(keyCode: Int, rotation: Int): String? {
        val flipped = rotation == Surface.ROTATION_270
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> if (flipped) "next" else "prev"
            KeyEvent.KEYCODE_VOLUME_DOWN -> if (flipped) "prev" else "next"
            else -> null
        }
    }
}
