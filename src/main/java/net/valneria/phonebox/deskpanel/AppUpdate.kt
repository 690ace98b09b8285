/*
 * Downloads an APK of this app over the agent link on one background thread, checks that it is a
 * newer build of the same package, and writes it into a PackageInstaller session whose commit
 * reports back through an explicit broadcast to Receiver. Companion state ties the parts together:
 * the attempts tracker numbers each attempt, and the status broadcast, the confirmation timer and
 * onPanelResumed each act only on the attempt they carry. start() begins an attempt and run()
 * picks its state; finish() then reports a terminal state, or the attempt is marked installing
 * until the broadcast arrives. After close(), the worker is shut down, so a later start() ends its
 * attempt as "idle".
 */
package net.valneria.phonebox.deskpanel

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/** An app update arriving over the agent link. Downloads the APK (`GET /api/app/apk`) into the
 *  internal cache and hands it to the system installer, which asks the user to confirm. Only a
 *  newer build of this same package is installed. Refused while the panel is pinned/in
 *  lock-task. Every outcome is reported through [onState]. */
class AppUpdate(context: Context, private val link: AgentLink) {

    /**
     * The application context is kept so the instance and its worker task do not hold on to a
     * short-lived context such as an activity.
     */
    private val context = context.applicationContext

    /**
     * A single thread, so within one instance run() never overlaps itself; across instances the
     * shared attempts tracker does the gating.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /** Begin an update attempt. Does nothing if no new attempt may begin. */
    fun start() {
        // A null from begin() means no new attempt may start yet. The returned number travels
        // through every later step, so events from an older attempt can be told apart.
        val attempt = attempts.begin() ?: return
        try {
            worker.execute {
                val state = try {
                    run(attempt)
                } catch (_: Exception) {
                    "failed"   // any escape would leave the panel stuck in "downloading"
                }
                // Not a terminal state: the installer broadcast, a panel resume or the
                // confirmation timeout ends it.
                if (state == "installing") attempts.installing(attempt) else finish(state, attempt)
            }
        } catch (_: RejectedExecutionException) {
            finish("idle", attempt)   // shut down between begin() and the submit
        }
    }

    /** Stop the transfer when the owner goes away. */
    fun close() {
        // Set before shutdownNow so run() notices at its next check: after connecting, inside the
        // copy loop's predicate, and before installing.
        closed = true
        worker.shutdownNow()
        // A null body means no transfer is currently reading.
        runCatching { body?.close() }   // unblocks a read in progress
    }

    /** Returns the terminal state that should be reported back to the panel. */
    private fun run(attempt: Int): String {
        // Checked first, so a pinned panel neither opens the settings screen nor starts a
        // download.
        if (pinned()) {
            return "pinned"
        }
        // The user must first allow this app to install packages.
        if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return try {
                context.startActivity(settings)
                "permission"
            } catch (_: Exception) {
                "failed"   // no settings screen to open at all
            }
        }
        // The pinned and permission paths return before this point, so "downloading" is never
        // reported for them.
        onState?.invoke("downloading")   // only at a point where this call really downloads

        // The name is fixed, so each attempt reuses one file in cacheDir. The finally block
        // deletes it on every path; by then install() has already copied it into the session.
        val apk = File(context.cacheDir, APK_NAME)
        try {
            // Taken before the request, so the DOWNLOAD_MS deadline (300000 ms) also counts
            // connection time.
            val started = System.currentTimeMillis()
            val response = link.request("GET", "/api/app/apk", READ_TIMEOUT_MS)
            val input = response.body
            body = input   // exposed before the first read so close() can interrupt it
            // use closes the stream on each early return inside the when as well.
            input.use {
                when {
                    closed -> return "idle"   // torn down while connecting; stay silent
                    response.code == 404 -> return "none"     // the agent has no app to push
                    response.code == 503 -> {
                        // The agent may still be preparing the APK; that is reported apart
                        // from a real failure.
                        val preparing = runCatching {
                            // If a 503 body is not JSON or lacks the flag, this yields false and
                            // the result is "failed".
                            JSONObject(input.bufferedReader().readText()).optBoolean("preparing")
                        }.getOrDefault(false)
                        return if (preparing) "preparing" else "failed"
                    }
                    response.code != 200 -> return "failed"
                }
                apk.outputStream().use { out ->
                    // Bounded by MAX_APK_BYTES and by a deadline, and stops once closed.
                    val complete = copyApkBody(input, out, MAX_APK_BYTES,
                        started + DOWNLOAD_MS) { closed }
                    // On an incomplete copy the partial file is left for the finally block to
                    // delete.
                    if (!complete) return "failed"
                }
            }
            // closed is rechecked because close() may have run during the copy. An unparseable or
            // older archive also ends as "failed".
            if (closed || !isNewerSelf(apk)) return "failed"
            install(apk, attempt)
            // start() then calls attempts.installing instead of finish, so the attempt stays open.
            return "installing"   // the broadcast owns completion now, success or denial
        } finally {
            // Cleared so that a close() after this point does not touch a stream that has already
            // been consumed.
            body = null
            apk.delete()
        }
    }

    @Volatile private var body: InputStream? = null

    @Volatile private var closed = false

    private fun pinned(): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return if (Build.VERSION.SDK_INT >= 23) am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        else @Suppress("DEPRECATION") am.isInLockTaskMode
    }

    /** Only a build of this same package with a higher version code counts as an update. */
    private fun isNewerSelf(apk: File): Boolean {
        val pm = context.packageManager
        // A null archive info, when the file cannot be parsed as a package, counts as not newer.
        val downloaded = pm.getPackageArchiveInfo(apk.path, 0) ?: return false
        val installed = pm.getPackageInfo(context.packageName, 0)
        // Example: installed 41, downloaded 42 gives true; 42 against 42 gives false, so the same
        // build is not reinstalled.
        return downloaded.packageName == context.packageName &&
            versionCode(downloaded) > versionCode(installed)
    }

    private fun install(apk: File, attempt: Int) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
        }
        val sessionId = installer.createSession(params)
        // Abandon the session on any failure after createSession, so no unfinished session
        // is left behind.
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("PhoneBox-update.apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        // fsync persists the written bytes before the session is committed.
                        session.fsync(out)
                    }
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // On API 31+ the PendingIntent must be mutable so the installer can add its
                    // status extras to the broadcast.
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                // Explicit, so the status callback can only reach this receiver.
                // The attempt rides in so a late callback from a superseded attempt is ignored.
                val done = Intent(context, Receiver::class.java)
                    .setAction(ACTION_STATUS).putExtra(EXTRA_ATTEMPT, attempt)
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT does not overwrite another session's extras.
                session.commit(PendingIntent.getBroadcast(context, sessionId, done, flags).intentSender)
            }
        } catch (t: Exception) {
            // A failure while abandoning is swallowed so the original exception is what reaches
            // start(), which turns it into "failed".
            runCatching { installer.abandonSession(sessionId) }
            throw t
        }
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION_STATUS) return
            // A broadcast without the extra is checked as -1.
            val attempt = intent.getIntExtra(EXTRA_ATTEMPT, -1)
            if (!attempts.isCurrent(attempt)) return     // a superseded attempt; not ours anymore
            // A missing status is read as STATUS_FAILURE, which lands in the "failed" branch.
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm == null) {
                        // It asked, but left nothing for us to ask with.
                        finish("failed", attempt); return
                    }
                    awaitConfirmation(attempt)   // must precede the start, or a fast resume beats it
                    try {
                        // NEW_TASK is required because the start comes from a receiver context,
                        // not an activity.
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {
                        finish("failed", attempt)   // the dialog never showed; don't leave it waiting
                    }
                }
                // Both success and the user declining report "idle"; only the other statuses
                // report "failed".
                PackageInstaller.STATUS_SUCCESS,
                PackageInstaller.STATUS_FAILURE_ABORTED -> finish("idle", attempt)   // installed / declined
                else -> finish("failed", attempt)   // blocked / invalid APK / incompatible / storage / timeout
            }
        }
    }

    companion object {
        private const val READ_TIMEOUT_MS = 30_000
        private const val CONFIRM_MS = 120_000L
        private const val DOWNLOAD_MS = 300_000L
        private const val RUNNING_STALE_MS = 420_000L
        private const val INSTALLING_MS = 180_000L
        /**
         * 100 × 1024 × 1024 = 104857600 bytes; the L suffix keeps the arithmetic in Long.
         */
        private const val MAX_APK_BYTES = 100L * 1024 * 1024
        private const val APK_NAME = "PhoneBox-update.apk"
        private const val ACTION_STATUS = "net.valneria.phonebox.deskpanel.APP_UPDATE_STATUS"
        private const val EXTRA_ATTEMPT = "net.valneria.phonebox.deskpanel.APP_UPDATE_ATTEMPT"

        /** Receives each update state change, so the owner can mirror it onto the panel.
         *  It may be invoked from any thread. */
        @Volatile var onState: ((String) -> Unit)? = null

        /** One update attempt at a time, shared by the instance, the receiver and resumes. */
        private val attempts = UpdateAttempts(RUNNING_STALE_MS, INSTALLING_MS)

        /** Reports the terminal state, only if ending this attempt succeeds. */
        private fun finish(state: String, attempt: Int) { if (attempts.end(attempt)) onState?.invoke(state) }

        /** Main-thread handler for the confirmation timeout. */
        private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

        /** The user is now on the system install dialog. The terminal broadcast, a panel resume or,
         *  as a backstop, the CONFIRM_MS timeout ends the wait. */
        private fun awaitConfirmation(attempt: Int) {
            // A false result means this attempt can no longer enter confirmation, so nothing is
            // reported and no timer is posted.
            if (!attempts.confirming(attempt)) return
            onState?.invoke("confirm")
            // The timer finishes only if this same attempt is still confirming when it fires,
            // 120000 ms later. An older timer therefore cannot end a newer attempt.
            main.postDelayed({ if (attempts.confirmingAttempt() == attempt) finish("idle", attempt) }, CONFIRM_MS)
        }

        /** Ends a pending confirmation when the panel is resumed. */
        fun onPanelResumed() {
            // Returning to the panel is taken as the end of the dialog wait and reported as
            // "idle".
            attempts.confirmingAttempt()?.let { finish("idle", it) }
        }

        /**
         * Before API 28 only the int versionCode exists; it is widened to Long so both branches
         * compare alike.
         */
        private fun versionCode(info: PackageInfo): Long =
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

    }
}
