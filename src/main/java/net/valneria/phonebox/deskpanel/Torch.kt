/*
 * Switches the phone's torch, remembering in a volatile field which camera id it lit so that
 * turning off targets the same camera. set looks up a flash camera through flashCamera only when
 * none is lit yet, and it reports failure as false.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build

/**
 * The phone's torch via `CameraManager.setTorchMode`, preferring a
 * back-facing camera with a flash unit.
 */
class Torch(context: Context) {
    /**
     * A safe cast, so a missing service leaves this null and set returns false.
     */
    private val cameras = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager?

    @Volatile
    private var lit: String? = null

    /** @return false if the torch can't be changed (API < 23, no flash hw, or a camera error). */
    fun set(on: Boolean): Boolean {
        // setTorchMode exists only from API 23.
        if (Build.VERSION.SDK_INT < 23) return false
        val mgr = cameras ?: return false
        return try {
            if (on) {
                // The lit id is reused when present; with no flash camera found, set returns false
                // without changing any state.
                val id = lit ?: flashCamera(mgr) ?: return false
                mgr.setTorchMode(id, true)
                lit = id
            } else {
                // Turning off when nothing is lit makes no camera call and still returns true.
                lit?.let { mgr.setTorchMode(it, false) }
                lit = null
            }
            true
        } catch (_: Exception) {
            // A failed off still forgets the id, so the next on searches again; a failed on leaves
            // lit as it was.
            if (!on) lit = null
            false
        }
    }

    private fun flashCamera(mgr: CameraManager): String? =
        runCatching {
            // Any exception while listing cameras gives null. sortedBy is stable, so list order
            // holds among back cameras, and front flash units serve only as a fallback.
            mgr.cameraIdList
                .map { id -> id to mgr.getCameraCharacteristics(id) }
                .filter { (_, c) -> c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
                .sortedBy { (_, c) ->
                    if (c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) 0 else 1
                }
                .firstOrNull()
                ?.first
        }.getOrNull()
}
