/*
 * Keeps the phone's clipboard in step with the selected computer while BridgePrefs has clipboard
 * sync on: a foreground service that asks the agent's /api/clipboard every POLL_S seconds and puts
 * a new computer clipboard on the phone, and posts a new phone clipboard to the agent (Android tells
 * it of phone changes only while it may read the clipboard). Its state goes to BridgePrefs and to
 * its notification.
 */
package net.valneria.phonebox.deskpanel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ClipboardService : Service() {

    companion object {
        private const val CHANNEL = "bridge"
        private const val NOTIFICATION_ID = 7
        private const val POLL_S = 2L

        /** Starts or stops the sync as BridgePrefs says; called again after a change of computer. */
        fun sync(context: Context) {
            val app = context.applicationContext
            val intent = Intent(app, ClipboardService::class.java)
            if (BridgePrefs.clipboardEnabled(app)) {
                try {
                    if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(intent) else app.startService(intent)
                } catch (_: Exception) {
                    // Not allowed from the background; the next sync from the panel starts it.
                }
            } else {
                app.stopService(intent)
                BridgePrefs.setClipboardState(app, R.string.bridge_state_off)
            }
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "clipboard-sync").apply { isDaemon = true } }
    @Volatile private var link: AgentLink? = null
    /** The computer clipboard version last taken, and the text last put on either side. */
    private var version: String? = null
    @Volatile private var lastText: String? = null
    private val clipboard by lazy { getSystemService(CLIPBOARD_SERVICE) as ClipboardManager }
    private val phoneChanged = ClipboardManager.OnPrimaryClipChangedListener { onPhoneClip() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.bridge_notification_channel), NotificationManager.IMPORTANCE_LOW))
        }
        state(R.string.bridge_state_waiting)
        clipboard.addPrimaryClipChangedListener(phoneChanged)
        worker.scheduleWithFixedDelay({ poll() }, 0, POLL_S, TimeUnit.SECONDS)
    }

    /** Each start (also after a change of computer) reads the selected computer afresh. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!BridgePrefs.clipboardEnabled(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            worker.execute {
                link?.close()
                link = AgentLink(this)
                version = null
            }
        } catch (_: RejectedExecutionException) { }
        return START_STICKY
    }

    override fun onDestroy() {
        clipboard.removePrimaryClipChangedListener(phoneChanged)
        worker.shutdownNow()
        link?.close()
        BridgePrefs.setClipboardState(this,
            if (BridgePrefs.clipboardEnabled(this)) R.string.bridge_state_stopped else R.string.bridge_state_off)
        super.onDestroy()
    }

    private fun poll() {
        val agent = link ?: return
        if (!BridgePrefs.clipboardEnabled(this)) {
            main.post { stopSelf() }
            return
        }
        val reply = try { agent.request("GET", "/api/clipboard") } catch (_: Exception) { null }
        val text = reply?.body?.use { it.bufferedReader().readText() }
        when (reply?.code) {
            200 -> {
                state(R.string.bridge_state_running)
                val json = runCatching { JSONObject(text ?: "") }.getOrNull() ?: return
                val fresh = json.optString("version")
                if (fresh == version) return
                val first = version == null
                version = fresh
                val computer = json.optString("text")
                // The computer's clipboard as it was when sync started is not copied over.
                if (!first && computer.isNotEmpty() && computer != lastText) {
                    lastText = computer
                    main.post { clipboard.setPrimaryClip(ClipData.newPlainText("PhoneBox", computer)) }
                }
            }
            403 -> state(R.string.bridge_state_mac_off)
            404 -> state(R.string.bridge_state_unsupported)
            else -> state(R.string.bridge_state_waiting)
        }
    }

    private fun onPhoneClip() {
        val text = try {
            clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        } catch (_: Exception) { null }
        if (text.isNullOrEmpty() || text == lastText || text.length > BridgeSend.MAX_CHARS) return
        lastText = text
        try {
            worker.execute { BridgeSend.post(this, "/api/clipboard", JSONObject().put("text", text).toString()) }
        } catch (_: RejectedExecutionException) { }
    }

    @Volatile private var shown = 0

    private fun state(resource: Int) {
        if (resource == shown) return
        shown = resource
        BridgePrefs.setClipboardState(this, resource)
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL)
            else @Suppress("DEPRECATION") Notification.Builder(this)
        val notification = builder.setSmallIcon(R.drawable.ic_tile)
            .setContentTitle(getString(R.string.bridge_notification_title))
            .setContentText(getString(resource))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }
}
