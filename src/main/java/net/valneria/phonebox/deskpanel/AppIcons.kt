/*
 * Renders an installed app's application icon to a PNG and returns it base64-encoded. It tries 96
 * pixels first and falls back to 64 when the PNG exceeds the byte limit. Successes sit in an LRU
 * cache keyed by package and last update time, and failures are remembered per package so they are
 * not retried for ten minutes. base64 is synchronized on the object, which guards both maps.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.util.LruCache
import java.io.ByteArrayOutputStream

/**
 * Application icons as base64 PNG, cached per app version.
 */
object AppIcons {
    private const val PIXELS = 96
    private const val SMALL_PIXELS = 64
    /** Larger PNGs are not returned. */
    private const val MAX_BYTES = 30_720
    /** An app whose icon failed is not retried within this time. */
    private const val RETRY_MS = 600_000L

    /**
     * Holds at most 60 encoded icons; a stale key for an app that has since been updated simply
     * ages out.
     */
    private val cache = LruCache<String, String>(60)
    private val failedAt = HashMap<String, Long>()

    @Synchronized
    fun base64(context: Context, pkg: String): String? {
        // Keyed by the app's last update, so an updated icon is rendered again.
        val key = pkg + "@" + installedAt(context, pkg)
        cache[key]?.let { return it }
        // A failure recorded less than ten minutes ago returns null without rendering.
        failedAt[pkg]?.let { if (System.currentTimeMillis() - it < RETRY_MS) return null }
        val icon = try {
            render(context, pkg, PIXELS) ?: render(context, pkg, SMALL_PIXELS)
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
        if (icon == null) failedAt[pkg] = System.currentTimeMillis() else {
            failedAt.remove(pkg)
            cache.put(key, icon)
        }
        return icon
    }

    /**
     * Falls back to 0 when the package lookup fails, which gives the key pkg@0.
     */
    private fun installedAt(context: Context, pkg: String): Long = try {
        context.packageManager.getPackageInfo(pkg, 0).lastUpdateTime
    } catch (e: Exception) {
        0L
    }

    private fun render(context: Context, pkg: String, pixels: Int): String? {
        val drawable = context.packageManager.getApplicationIcon(pkg)
        val bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, pixels, pixels)
        drawable.draw(Canvas(bitmap))
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        bitmap.recycle()
        val bytes = stream.toByteArray()
        // Returning null for an oversized PNG is what triggers the 64-pixel retry in base64.
        return if (bytes.size > MAX_BYTES) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
