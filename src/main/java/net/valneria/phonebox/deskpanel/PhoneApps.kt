/*
 * Keeps a JSON array of the other installed apps that have an exported launcher activity, and
 * starts one of them by package. Each entry holds the package id, the label and, when an icon file
 * exists, its version key. list() returns the cached string at once and hands scans to one daemon
 * worker; the running flag lets only one scan be submitted at a time. The stale flag, snapshot and
 * snapshotAt carry state between list(), the package receiver and the worker. Each scan writes
 * changed icons under ICON_LOCK, and IconHandler reads the same files under that lock; close()
 * sets the flag that stops watching, refreshing and change callbacks.
 */
package net.valneria.phonebox.deskpanel

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.util.AtomicFile
import android.webkit.WebResourceResponse

import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's launchable phone apps.
 *
 * [list] returns a cached JSON inventory instead of querying PackageManager on
 * the calling thread; a single background worker refreshes it and [onChange]
 * fires when a different inventory is published.
 *
 * Icons are rendered to "<package>.png" files in the cache folder, with their
 * versions kept in versions.json, and are served by [IconHandler] from those
 * files only.
 *
 * Package add/remove/change broadcasts are watched only while the list keeps
 * being asked for; an idle watcher unregisters itself and the next query
 * starts it again.
 */
class PhoneApps(
    context: Context,
    private val onChange: () -> Unit, // called when the published list changes
) {
    /**
     * The application context is used for both registering and unregistering the receiver, so the
     * two calls always use the same context.
     */
    private val app = context.applicationContext
    private val iconDir = iconDir(app)
    /**
     * A single thread runs scans one after another, never two at once.
     */
    private val worker = Executors.newSingleThreadExecutor {
        Thread(it, "phone-apps").apply { isDaemon = true }
    }
    /**
     * True from the moment refresh() submits a scan until that task's finally block; compareAndSet
     * on it lets only one caller submit.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set once by close(); it is checked before registering, before refreshing, before each
     * onChange, and inside the icon loop.
     */
    private val closed = AtomicBoolean(false)

    // Time of the latest list() call, checked by the package watcher.
    @Volatile private var askedAt = 0L
    /**
     * Non-null only while registered; it is read and written only inside code synchronized on this
     * object.
     */
    private var receiver: BroadcastReceiver? = null

    // Shared between list(), the package watcher and the worker.
    @Volatile private var snapshot: String? = null
    /**
     * For example, a list published at 1,000,000 ms and asked for at 1,300,001 ms is 300,001 ms
     * old, past MAX_AGE_MS, so list() schedules a refresh.
     */
    @Volatile private var snapshotAt = 0L
    /**
     * Starts true so the first list() schedules a scan; the receiver sets it, and each scan clears
     * it before reading.
     */
    @Volatile private var stale = true

    private val pm get() = app.packageManager

    /**
     * Cached inventory, never blocking on PackageManager. Returns "null" until
     * the first scan has landed; a stale or old snapshot starts a refresh.
     */
    fun list(): String {
        // Recorded first, so a broadcast handled right after this call counts it as recent.
        askedAt = SystemClock.elapsedRealtime()
        watchPackages()
        if (stale || snapshot == null ||
                SystemClock.elapsedRealtime() - snapshotAt > MAX_AGE_MS) refresh()
        // The literal "null" is still valid JSON, so a caller can parse the result before the
        // first scan lands.
        return snapshot ?: "null"
    }

    /**
     * Launches `pkg` through the launcher activity chosen by [PhoneAppRules];
     * malformed or undecidable input fails closed.
     */
    fun launch(pkg: String): Boolean {
        // Cheap checks come first, so a bad name or this app's own package never reaches
        // PackageManager.
        if (!PhoneAppRules.isPackageName(pkg) || pkg == app.packageName) return false
        return try {
            val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(pkg)
            // Only activities that pass launchable() become (package, class) pairs;
            // PhoneAppRules.launchActivity picks a class name from them or returns null.
            val candidates = pm.queryIntentActivities(probe, 0)
                .filter { it.launchable() }
                .map { it.activityInfo.packageName to it.activityInfo.name }
            val component = PhoneAppRules.launchActivity(pkg, app.packageName, candidates)
                ?: return false
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context.
            app.startActivity(Intent.makeMainActivity(ComponentName(pkg, component))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
            true
        } catch (_: Exception) { false }
    }

    /** Unregisters the package watcher and stops the worker; safe to call twice. */
    fun close() {
        // Only the first caller gets past this, so a second close() returns at once.
        if (!closed.compareAndSet(false, true)) return
        // The lock is the same monitor that watchPackages holds, and closed is already set, so no
        // receiver can be registered after this block.
        synchronized(this) {
            receiver?.let { try { app.unregisterReceiver(it) } catch (_: Throwable) {} }
            receiver = null
        }
        // Drops queued scans and interrupts the running one.
        worker.shutdownNow()
    }

    @Synchronized
    private fun watchPackages() {
        // At most one receiver is registered at a time.
        if (receiver != null || closed.get()) return
        val listener = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The idle check comes first; a broadcast that unregisters the receiver neither
                // marks the list stale nor refreshes it.
                if (unwatchIfUnasked(this)) return
                stale = true
                refresh()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        }
        try {
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
            // cannot send broadcasts to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(listener, filter,
                    Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(listener, filter)
            }
            // Set only after registration succeeds; a failure leaves it null, so the next list()
            // tries again.
            receiver = listener
        } catch (_: Exception) {}
    }

    /**
     * Drops the watcher once no list() call came within [WATCH_MS]. The next
     * query starts it again and refreshes the inventory.
     */
    @Synchronized
    private fun unwatchIfUnasked(target: BroadcastReceiver) =
        if (receiver === target &&
                SystemClock.elapsedRealtime() - askedAt > WATCH_MS) {
            // The identity check removes only the receiver now registered. For example, with
            // askedAt at 0, a broadcast at 720,001 ms exceeds WATCH_MS, so the receiver is
            // unregistered.
            try { app.unregisterReceiver(target) } catch (_: Throwable) {}
            receiver = null
            true
        } else false

    private fun refresh() {
        // Returns without work when closed or when a scan is already submitted.
        if (closed.get() || !running.compareAndSet(false, true)) return
        try {
            worker.execute {
                try {
                    // Cleared before reading, so a change that arrives during read() sets it again
                    // and leads to the follow-up scan below.
                    stale = false
                    val current = read()
                    // read() sorts its output, so an unchanged inventory yields the same string
                    // and onChange is not called.
                    val changed = current != snapshot
                    snapshot = current
                    snapshotAt = SystemClock.elapsedRealtime()
                    // onChange runs on the worker thread.
                    if (changed && !closed.get()) onChange()
                } catch (_: Exception) {
                    // A failed scan keeps any list already published.
                    failed()
                } catch (_: OutOfMemoryError) {
                    failed()
                } finally {
                    // Release before checking for work that arrived meanwhile
                    // (state written before the flag clears is visible after it).
                    running.set(false)
                }
                // A receiver or list() that lost the CAS while this scan ran only
                // set stale. Start exactly one follow-up instead of starving it.
                if (stale) refresh()
            }
        } catch (_: RejectedExecutionException) { running.set(false) }
    }

    /** Publishes an empty list only when nothing has been published yet. */
    private fun failed() {
        // An earlier good list is kept; an empty array is published only when there is nothing at
        // all.
        if (snapshot != null) return
        snapshot = "[]"
        snapshotAt = SystemClock.elapsedRealtime()
        if (!closed.get()) onChange()
    }

    /**
     * An exported activity of another valid package whose permission, if any,
     * this app holds.
     */
    private fun ResolveInfo.launchable() =
        activityInfo?.let {
            // The permission is checked against this app's own package name.
            it.permission.let { permission ->
                it.packageName != app.packageName && PhoneAppRules.isPackageName(it.packageName) &&
                    it.exported &&
                    (permission.isNullOrEmpty() ||
                        pm.checkPermission(permission, app.packageName) ==
                            PackageManager.PERMISSION_GRANTED)
            }
        } ?: false

    private fun read(): String {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Sorting by class name before distinctBy keeps, for a package with several launcher
        // activities, the one whose class name sorts first.
        val resolved = pm.queryIntentActivities(probe, 0).filter { it.launchable() }
            .sortedBy { it.activityInfo.name } // deterministic package survivor
            .distinctBy { it.activityInfo.packageName }
        // A package missing from this map has no icon file and gets no iconVersion.
        val icons = updateIcons(resolved)
        return JSONArray(resolved.map { ri ->
            val pkg = ri.activityInfo.packageName
            val label = try {
                ri.loadLabel(pm)?.toString()
            } catch (_: Throwable) { null }?.trim().orEmpty().ifEmpty { pkg }
            JSONObject().put("id", pkg).put("name", label).apply {
                icons[pkg]?.let { put("iconVersion", it) }
            }
        }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.getString("name") }))
            .toString()
    }

    /**
     * Rebuilds only icons whose version key changed and returns the keys of the
     * icons now on disk. The key is `<lastUpdateTime>-<component>-<screen-profile>`,
     * so an update, a launcher-component change, or a density/night-mode change
     * renders the icon again.
     *
     * Each PNG is written through AtomicFile, so a reader gets either the old or
     * the new icon, never a partial one. Files no longer listed are removed.
     */
    private fun updateIcons(apps: List<ResolveInfo>): Map<String, String> {
        // The profile joins density and night bits; for example, 420 dpi in night mode gives
        // "420-32".
        val profile = with(app.resources.configuration) {
            "$densityDpi-${uiMode and Configuration.UI_MODE_NIGHT_MASK}"
        }
        val indexFile = File(iconDir, INDEX)
        // Any read or parse failure yields an empty map, so every icon is rendered again.
        val previous = synchronized(ICON_LOCK) { readIndex(indexFile) }
        val next = linkedMapOf<String, String>()

        for (ri in apps) {
            // After a break, the index lists only the packages handled so far, and the rest are
            // rendered on a later scan.
            if (closed.get()) break
            val pkg = ri.activityInfo.packageName
            val updated = try {
                // If lookup fails, 0 is used as the update time, which still yields a usable key.
                pm.getPackageInfo(pkg, 0).lastUpdateTime
            } catch (_: Throwable) { 0L }
            // The class name's hash, written as unsigned base 36, keeps the key short while still
            // changing when the launcher component changes.
            val version = "$updated-${ri.activityInfo.name.hashCode().toUInt()
                .toString(36)}-$profile"
            val file = File(iconDir, "$pkg.png")
            // An icon is reused only when its key matches and its file still exists.
            if (previous[pkg] == version && file.isFile) {
                next[pkg] = version
                continue
            }
            // Rendering happens outside the lock, so slow drawing does not hold up IconHandler.
            val png = try { renderPng(ri.loadIcon(pm)) }
                catch (_: Exception) { null }
                catch (_: OutOfMemoryError) { null }
            synchronized(ICON_LOCK) {
                val out = AtomicFile(file)
                // A failed render removes any old file; the package is then left out of next.
                if (png == null) out.delete() else try {
                    // The cache folder may have been cleared; recreate it.
                    if (!iconDir.isDirectory && !iconDir.mkdirs()) {
                        throw IOException("Cannot create the phone icon folder")
                    }
                    val stream = out.startWrite()
                    try {
                        stream.write(png)
                        out.finishWrite(stream)
                    } catch (e: Exception) {
                        out.failWrite(stream)
                        throw e
                    }
                    // The key is recorded only after finishWrite has succeeded.
                    next[pkg] = version
                } catch (_: Exception) {
                    // Drop the icon rather than fail the list.
                    out.delete()
                }
            }
        }
        synchronized(ICON_LOCK) {
            if (!closed.get()) {
                // A missing folder lists as null, which becomes an empty list.
                val names = iconDir.list()?.asList().orEmpty()
                // Every file name that PhoneAppRules.staleIconFiles returns is deleted.
                for (name in PhoneAppRules.staleIconFiles(names, next.keys, INDEX)) {
                    File(iconDir, name).delete()
                }
            }
            // The index is only written while the folder exists.
            if (iconDir.isDirectory) writeIndex(indexFile, next)
        }
        return next
    }

    private fun readIndex(file: File) = try {
        JSONObject(AtomicFile(file).readFully().toString(Charsets.UTF_8)).let { json ->
            json.keys().asSequence().associateWith { json.getString(it) }
        }
    } catch (_: Exception) { emptyMap() }

    private fun writeIndex(file: File, versions: Map<String, String>) {
        val out = AtomicFile(file)
        // If the write cannot start, the old index stays as it is.
        val stream = try { out.startWrite() } catch (_: IOException) { return }
        try {
            // toByteArray() defaults to UTF-8, which matches how readIndex decodes the file.
            stream.write(JSONObject(versions).toString().toByteArray())
            out.finishWrite(stream)
        } catch (_: Exception) {
            // A missing or invalid index makes the next rebuild render every icon.
            out.failWrite(stream)
        }
    }

    private fun renderPng(drawable: Drawable): ByteArray? {
        val bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            // A non-positive intrinsic size is treated as ICON_PX.
            val maxWidth = drawable.intrinsicWidth.takeIf { it > 0 } ?: ICON_PX
            val maxHeight = drawable.intrinsicHeight.takeIf { it > 0 } ?: ICON_PX
            // The drawable is scaled to fit and centred. For example, 192x144 gives scale min(0.5,
            // 0.667) = 0.5, which draws at 96x72 with left 0 and top 12.
            val scale = minOf(ICON_PX / maxWidth.toFloat(), ICON_PX / maxHeight.toFloat())
            val width = (maxWidth * scale).toInt().coerceAtLeast(1)
            val height = (maxHeight * scale).toInt().coerceAtLeast(1)
            val left = (ICON_PX - width) / 2
            val top = (ICON_PX - height) / 2
            drawable.setBounds(left, top, left + width, top + height)
            drawable.draw(canvas)
            val out = ByteArrayOutputStream()
            return if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) out.toByteArray()
                else null
        } finally {
            // The bitmap is recycled even when compress throws; the PNG bytes are already copied
            // out by then.
            bitmap.recycle()
        }
    }

    /**
     * Serves the PNG files that updateIcons writes into the given folder.
     */
    class IconHandler(private val dir: File) : WebViewAssetLoader.PathHandler {
        companion object {
            private val HEADERS = mapOf(
                "Cache-Control" to "no-store",
                "X-Content-Type-Options" to "nosniff",
            )
        }

        override fun handle(path: String): WebResourceResponse? {
            // Returning null leaves a path outside this handler's namespace to other handlers.
            val pkg = PhoneAppRules.iconPackage(path) ?: return null // outside this namespace
            val bytes = try {
                // The read holds ICON_LOCK, so it never overlaps a write, delete or cleanup pass
                // in updateIcons.
                synchronized(ICON_LOCK) {
                    val file = File(dir, "$pkg.png").takeIf { it.isFile }
                    file?.let { AtomicFile(it).readFully() }
                }
            } catch (_: Exception) { null }
            catch (_: OutOfMemoryError) { null }
            // A missing or unreadable icon gets an empty 204 response instead of null, so the
            // request does not fall through to other handlers.
            return if (bytes == null) {
                WebResourceResponse("image/png", null,
                    HttpURLConnection.HTTP_NO_CONTENT, "No Content", HEADERS,
                    ByteArrayInputStream(ByteArray(0)))
            } else {
                WebResourceResponse("image/png", null,
                    HttpURLConnection.HTTP_OK, "OK", HEADERS,
                    ByteArrayInputStream(bytes))
            }
        }
    }

    companion object {
        /**
         * Edge length in pixels of every square icon bitmap.
         */
        private const val ICON_PX = 96
        // How long the package watcher stays registered without a list() call.
        private const val WATCH_MS = 12 * 60 * 1000L
        private const val MAX_AGE_MS = 5 * 60 * 1000L // self-heals a missed add/remove callback
        private const val INDEX = "versions.json"
        private val ICON_LOCK = Any() // guards the icon files and the index
        /**
         * Public, so the same folder can be given to IconHandler.
         */
        fun iconDir(context: Context) = File(context.cacheDir, "phoneicons")
    }
}
