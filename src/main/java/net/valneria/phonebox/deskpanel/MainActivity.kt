/*
 * Runs a single full-screen WebView panel that is served from packaged assets through
 * WebViewAssetLoader. Requests the page makes under /agent/ are passed on to AgentLink, and the
 * page reaches phone features through the key-checked Bridge object. Results, stream events,
 * sensor readings and key presses go back to the page as evaluateJavascript calls on the UI
 * thread, each guarded by the destroyed flag. A standby monitor watches power, USB data and agent
 * answers, and holds or releases FLAG_KEEP_SCREEN_ON after a grace period. onCreate must create
 * link before stream, the WebView and any AppUpdate, because each of them dereferences it;
 * onResume starts the stream and sensors, onPause stops them and onDestroy tears everything down.
 */
package net.valneria.phonebox.deskpanel

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.AlarmClock
import android.text.InputType
import android.text.format.DateFormat
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The activity is also its own SensorEventListener, so onResume registers `this` for light and
 * proximity readings and onPause and onDestroy unregister it.
 */
class MainActivity : Activity(), SensorEventListener {
    /**
     * Stays null when the WebView cannot be constructed, in which case onCreate shows a text
     * failure screen; hasWeb is the check that callers use before touching it.
     */
    private var web: WebView? = null
    private val hasWeb get() = web != null

    private val panelPreferences: SharedPreferences by lazy {
        getSharedPreferences("panel-ui", MODE_PRIVATE)
    }

    /**
     * Dialog strings come from a context whose locale is the language the panel stored through
     * setLanguage, so pairing and connection dialogs match the panel. With no stored tag (the
     * "auto" choice stores null) the activity itself is used and the system locale applies.
     */
    private val pairingContext: Context
        get() {
            val tag = panelPreferences.getString("language", null) ?: return this
            val configuration = Configuration(resources.configuration)
            configuration.setLocale(Locale.forLanguageTag(tag))
            return createConfigurationContext(configuration)
        }

    /**
     * Accepts "auto" or two lowercase letters, optionally followed by a hyphen and two to four
     * letters, so "de", "pt-BR" and "zh-Hant" pass while "eng" or "EN" are rejected before
     * anything is stored.
     */
    private val panelLanguageTag = Regex("""auto|[a-z]{2}(-[A-Za-z]{2,4})?""")
    /**
     * State of the one-time localStorage move: 0 means idle, 1 means the https copy of the move
     * page is loading and is to be read, and 2 means the http copy is loading and is to be
     * written.
     */
    private var storageMove = 0
    /**
     * Holds the JavaScript-encoded result read from the old origin's localStorage; the literal
     * text "null" means nothing was read, and the value is spliced directly into the restore
     * script.
     */
    private var movedStorage = "null"

    /**
     * Owner must start with a letter or digit and may have up to 38 more letters, digits or
     * hyphens; the repository name is 1 to 100 letters, digits, dots, underscores or hyphens, so
     * "octo/cat.js" passes and "octo/a b" fails.
     */
    private val gitHubRepo = Regex("""[A-Za-z0-9](?:[A-Za-z0-9-]{0,38})/[A-Za-z0-9._-]{1,100}""")

    /**
     * Dictation reports back by handing over ready-made script text, which is evaluated in the
     * panel unless the activity has been destroyed.
     */
    private val dictation by lazy { Dictation(this) { script ->
        if (!destroyed) web!!.evaluateJavascript(script, null)
    } }
    /**
     * Kept as a Lazy object rather than only a delegate, so onPause, onDestroy and stopHaVoice can
     * ask isInitialized() and never create the speech engine just to stop it; the speaking flag is
     * written into the script as a bare true or false.
     */
    private val haVoiceTtsLazy = lazy { HaVoiceTts(this) { speaking ->
        runOnUiThread {
            if (!destroyed) {
                web!!.evaluateJavascript(
                    "window.onHaVoiceSpeechChanged && window.onHaVoiceSpeechChanged($speaking)",
                    null
                )
            }
        }
    } }
    private val haVoiceTts by haVoiceTtsLazy
    /**
     * Lock object for haVoiceRequests; the map is touched both by bridge calls and by the worker
     * threads that finish requests.
     */
    private val haVoiceRequestGate = Any()
    /**
     * Maps each page-chosen request id to its running task, so a later cancel can interrupt it and
     * the worker can tell whether it is still wanted.
     */
    private val haVoiceRequests = mutableMapOf<Int, Future<*>>()
    /**
     * Cached pool, so several voice posts can wait on the network at once; daemon threads keep it
     * from holding the process open.
     */
    private val haVoiceExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "ha-voice-request").apply { isDaemon = true }
    }

    /**
     * Ids of zero or below are never stored by postHaVoice, so they are ignored here. Removing the
     * entry before cancel(true) means a worker that still finishes finds no entry and delivers no
     * result.
     */
    private fun cancelHaVoiceRequest(requestId: Int) {
        if (requestId <= 0) return
        synchronized(haVoiceRequestGate) {
            haVoiceRequests.remove(requestId)?.cancel(true)
        }
    }

    /**
     * Used on pause and destroy; every in-flight request is interrupted and the map is emptied, so
     * late workers see their entry missing and post nothing to the page.
     */
    private fun cancelHaVoiceRequests() {
        synchronized(haVoiceRequestGate) {
            haVoiceRequests.values.forEach { it.cancel(true) }
            haVoiceRequests.clear()
        }
    }

    /**
     * Written from the bridge thread by setVolumeKeys and read on the UI thread by
     * dispatchKeyEvent, hence volatile.
     */
    @Volatile private var volumeKeysFlipPages = true

    private var link: AgentLink? = null
    private var stream: AgentStream? = null

    private val sensors by lazy { getSystemService(SENSOR_SERVICE) as SensorManager? }
    /**
     * Null until the first proximity reading, so that first reading always differs and is sent to
     * the page.
     */
    private var near: Boolean? = null
    /**
     * Throttles light readings: offer decides whether a value goes out now, and dueAt and flush
     * hand back held values later.
     */
    private val light = LightRelay()
    private val sensorHandler = Handler(Looper.getMainLooper())
    /**
     * One reusable runnable, so removeCallbacks(lightFlush) reliably drops any pending delayed
     * flush before a new one is scheduled.
     */
    private val lightFlush = Runnable { flushLight() }
    private val torch by lazy { Torch(applicationContext) }

    private var mouseAsFinger = false

    /**
     * HTTP is allowed because the panel itself loads from the http asset origin; /assets/ serves
     * packaged files and /phoneicons/ serves icons from the PhoneApps icon folder.
     */
    private val assetLoader by lazy {
        WebViewAssetLoader.Builder()
            .setHttpAllowed(true)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/phoneicons/", PhoneApps.IconHandler(PhoneApps.iconDir(this)))
            .build()
    }

    /**
     * Lazy, so the app list is only built when the page first asks for it; every change is
     * announced to the page as a 'phoneapps' DOM event.
     */
    private val phoneAppsLazy = lazy {
        PhoneApps(this) {
            runOnUiThread {
                if (!destroyed) web!!.evaluateJavascript("window.dispatchEvent(new Event('phoneapps'))", null)
            }
        }
    }
    private val phoneApps: PhoneApps by phoneAppsLazy

    /**
     * Registers the static state callback first and then builds the updater, which needs link, so
     * this must not be touched before onCreate has set link. State text is quoted with
     * JSONObject.quote so it arrives as a JavaScript string.
     */
    private val appUpdateLazy = lazy {
        AppUpdate.onState = { state ->
            runOnUiThread {
                if (!destroyed) web!!.evaluateJavascript(
                    "window.onAppUpdate && window.onAppUpdate(${JSONObject.quote(state)})", null)
            }
        }
        AppUpdate(this, link!!)
    }

    /**
     * Both flags are read from bridge, worker and stream threads, hence volatile; destroyed is set
     * first in onDestroy so in-flight callbacks stop touching the WebView.
     */
    @Volatile private var destroyed = false
    @Volatile private var resumed = false

    /**
     * Standby mode is "off", "power" or "data"; applyStandbySetting never stores any other value.
     */
    @Volatile private var standbyMode = "off"
    /**
     * Time in milliseconds that the chosen signal must stay lost before the screen is released;
     * set from seconds clamped to 3..600.
     */
    @Volatile private var standbyGraceMs = 30_000L
    @Volatile private var standbyPlugged = true
    /**
     * True while the host is judged present; only standbyReconcile and applyStandbySetting change
     * it, and the keep-screen-on flag follows it.
     */
    @Volatile private var standbyHostAlive = true
    @Volatile private var standbyHostLocked = false
    /**
     * Elapsed-realtime moment the signal was first seen lost, or 0 while it is present.
     */
    @Volatile private var standbyLostSince = 0L
    /**
     * Elapsed-realtime moment of the last successful answer from the agent; in "data" mode this is
     * what decides presence.
     */
    @Volatile private var standbyAgentDataAt = 0L
    @Volatile private var standbyUsbLink = false
    /**
     * Elapsed-realtime moment an agentWake intent arrived, or 0; keyguard dismissal is only
     * allowed within standbyAgentWakeWindowMs of it.
     */
    @Volatile private var standbyAgentWakeAt = 0L
    @Volatile private var standbyFromAgent = false
    /**
     * Separate from destroyed so standby code can stop on its own flag; set in onDestroy before
     * the executors are shut down.
     */
    @Volatile private var standbyDestroyed = false
    private val standbyAgentWakeWindowMs = 15_000L

    /**
     * Tick spacing while the host is present (2 s) and while it is gone (15 s); in "data" mode 12
     * s without an agent answer counts as a lost signal.
     */
    private val standbyHealthPollMs = 2_000L
    private val standbyPollMs = 15_000L
    private val standbySilenceMs = 12_000L
    private val standbyHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so probes run one after another and never pile up.
     */
    private val standbyProbes = Executors.newSingleThreadExecutor()
    /**
     * Scheduled thread that runs the descriptor census every minute and the main-thread watchdog
     * every five seconds.
     */
    private val fdChecks: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var standbyPowerReceiver: BroadcastReceiver? = null
    private var standbyUsbReceiver: BroadcastReceiver? = null
    private var standbyScreenReceiver: BroadcastReceiver? = null

    /**
     * Random per activity instance; the page only learns it through panelBootstrap in the top
     * frame, and every Bridge method compares it before doing anything.
     */
    private val bridgeKey = UUID.randomUUID().toString()

    /**
     * One pass re-reads the USB link, re-judges presence and probes the agent while the host is
     * gone, then schedules itself again. Callers always remove pending ticks before posting a new
     * one, so only one chain runs; for example, while present the next pass follows 2 s later,
     * while gone 15 s later.
     */
    private val standbyTick = object : Runnable {
        override fun run() {
            if (standbyDestroyed || standbyMode == "off") return
            standbyUsbLink = standbyReadUsbLink()
            standbyReconcile()
            if (!standbyHostAlive) standbyProbe()
            standbyHandler.postDelayed(this, if (standbyHostAlive) standbyHealthPollMs else standbyPollMs)
        }
    }

    /**
     * The screen is kept on whenever standby is off or the host is present; it is released only
     * when standby is on and the host has been judged gone.
     */
    private fun standbyApplyKeepAwake() {
        if (standbyMode == "off" || standbyHostAlive) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        window.decorView.requestLayout()
    }

    /**
     * Unknown modes become "off" and the grace period is clamped, e.g. graceSec 1 becomes 3 s and
     * 900 becomes 600 s; an unchanged setting returns without touching anything. A real change
     * restarts from "host present" on the handler thread, and either stops monitoring or starts it
     * for the new mode.
     */
    private fun applyStandbySetting(mode: String, graceSec: Int) {
        if (standbyDestroyed) return
        val cleanMode = when (mode.trim().lowercase()) {
            "power" -> "power"
            "data" -> "data"
            else -> "off"
        }
        val grace = graceSec.coerceIn(3, 600)
        if (cleanMode == standbyMode && grace * 1_000L == standbyGraceMs) return

        standbyMode = cleanMode
        standbyGraceMs = grace * 1_000L
        standbyFromAgent = true
        Log.i("PhoneBox", "power standby: mode=$standbyMode grace=${grace}s")
        standbyHandler.post {
            standbyHostAlive = true
            standbyLostSince = 0L
            standbyApplyKeepAwake()
            if (standbyMode == "off") {
                standbyHandler.removeCallbacks(standbyTick)
                standbyUnregisterReceivers()
            } else {
                standbyStartMonitoring()
            }
        }
    }

    /**
     * Only an actual change is acted on; with standby on, a fresh tick is posted at once so the
     * lock is reflected without waiting for the next poll.
     */
    private fun applyHostLocked(locked: Boolean) {
        if (standbyDestroyed || locked == standbyHostLocked) return
        standbyHostLocked = locked
        Log.i("PhoneBox", "power standby: the computer is ${if (locked) "locked" else "unlocked"}")
        if (standbyMode == "off") return
        standbyHandler.post {
            standbyHandler.removeCallbacks(standbyTick)
            standbyHandler.post(standbyTick)
        }
    }

    /**
     * Counts as plugged when any plug source is reported or the battery says charging or full; a
     * missing intent gives unknown status and source 0, hence false.
     */
    private fun standbyPluggedFrom(battery: Intent?): Boolean {
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            ?: BatteryManager.BATTERY_STATUS_UNKNOWN
        val source = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        return source != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * Passing a null receiver returns the last sticky USB_STATE broadcast without registering
     * anything; either the "configured" or the "connected" extra counts as a data link, and any
     * failure reads as no link.
     */
    private fun standbyReadUsbLink(): Boolean = try {
        val state = registerReceiver(null, IntentFilter("android.hardware.usb.action.USB_STATE"))
        state != null &&
            (state.getBooleanExtra("configured", false) ||
                state.getBooleanExtra("connected", false))
    } catch (_: Exception) {
        false
    }

    /**
     * Returns early if any receiver is already held, so repeated starts do not register twice.
     */
    private fun standbyRegisterReceivers() {
        if (standbyPowerReceiver != null || standbyUsbReceiver != null || standbyScreenReceiver != null) return

        // ACTION_BATTERY_CHANGED also fires for level and temperature changes, so only a change in
        // plugged state triggers a new tick.
        standbyPowerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val nowPlugged = standbyPluggedFrom(intent)
                if (nowPlugged == standbyPlugged) return
                standbyPlugged = nowPlugged
                Log.i("PhoneBox", "power standby: USB charge -> $standbyPlugged")
                standbyHandler.removeCallbacks(standbyTick)
                standbyHandler.post(standbyTick)
            }
        }
        standbyUsbReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val connected = intent?.getBooleanExtra("configured", false) == true ||
                    intent?.getBooleanExtra("connected", false) == true
                if (connected == standbyUsbLink) return
                standbyUsbLink = connected
                Log.i("PhoneBox", "power standby: USB data link -> $standbyUsbLink")
                standbyHandler.removeCallbacks(standbyTick)
                standbyHandler.post(standbyTick)
            }
        }
        // Screen off clears the agent-wake stamp so an old wake cannot dismiss the keyguard later;
        // screen on, with standby active, tries to dismiss the keyguard and re-judges presence
        // immediately.
        standbyScreenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    standbyAgentWakeAt = 0L
                    return
                }
                if (standbyMode == "off") return
                standbyDismissKeyguard()
                standbyHandler.removeCallbacks(standbyTick)
                standbyHandler.post(standbyTick)
            }
        }
        val screenActions = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // From API 33 a receiver registered at runtime must state whether it is exported; these
        // only need system broadcasts, so they are registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(standbyPowerReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), RECEIVER_NOT_EXPORTED)
            registerReceiver(standbyUsbReceiver, IntentFilter("android.hardware.usb.action.USB_STATE"), RECEIVER_NOT_EXPORTED)
            registerReceiver(standbyScreenReceiver, screenActions, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(standbyPowerReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            registerReceiver(standbyUsbReceiver, IntentFilter("android.hardware.usb.action.USB_STATE"))
            registerReceiver(standbyScreenReceiver, screenActions)
        }
        // Initial values are read after registration so the first tick starts from the current
        // plug and USB state instead of the field defaults.
        standbyPlugged = standbyPluggedFrom(
            registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        )
        standbyUsbLink = standbyReadUsbLink()
    }

    /**
     * Each unregister is wrapped separately so one failure does not skip the others; clearing the
     * fields lets standbyRegisterReceivers register again later.
     */
    private fun standbyUnregisterReceivers() {
        runCatching { standbyPowerReceiver?.let { unregisterReceiver(it) } }
        runCatching { standbyUsbReceiver?.let { unregisterReceiver(it) } }
        runCatching { standbyScreenReceiver?.let { unregisterReceiver(it) } }
        standbyPowerReceiver = null
        standbyUsbReceiver = null
        standbyScreenReceiver = null
    }

    /**
     * Returns early after destroy or with standby off; otherwise registers the receivers and
     * restarts the tick chain with an immediate pass.
     */
    private fun standbyStartMonitoring() {
        if (standbyDestroyed || standbyMode == "off") return
        standbyRegisterReceivers()
        standbyHandler.removeCallbacks(standbyTick)
        standbyHandler.post(standbyTick)
    }

    /**
     * Worked case with "data" mode and a 30 s grace period: the agent last answers at t=0, at t=12
     * s the silence limit is reached and that tick only records standbyLostSince, and the first
     * tick at or after 30 s later releases the screen. Any tick that sees the signal again clears
     * the loss and, if the host had been released, holds the screen and brings the panel forward.
     */
    private fun standbyReconcile() {
        // A locked computer counts as gone; otherwise the chosen signal decides.
        val signalSaysAlive = !standbyHostLocked && when (standbyMode) {
            "power" -> standbyPlugged
            "data" -> SystemClock.elapsedRealtime() - standbyAgentDataAt < standbySilenceMs
            else -> true
        }
        if (signalSaysAlive) {
            standbyLostSince = 0L
            if (!standbyHostAlive) {
                standbyHostAlive = true
                Log.i("PhoneBox", "power standby: the computer is back -> holding the screen")
                standbyApplyKeepAwake()
                standbyWakePanel()
            }
            return
        }
        if (standbyLostSince == 0L) { standbyLostSince = SystemClock.elapsedRealtime(); return }
        if (standbyHostAlive && SystemClock.elapsedRealtime() - standbyLostSince >= standbyGraceMs) {
            standbyHostAlive = false
            Log.i("PhoneBox", "power standby: $standbyMode says the computer is gone -> releasing the screen")
            standbyApplyKeepAwake()
        }
    }

    /**
     * Called from the stream and from proxied replies under 400, on whatever thread they run;
     * StandbyPolicy decides whether this answer needs an immediate tick instead of waiting for the
     * next poll.
     */
    private fun markHostAnswer() {
        if (standbyDestroyed) return
        standbyAgentDataAt = SystemClock.elapsedRealtime()
        if (StandbyPolicy.tickOnHostAnswer(standbyMode, standbyHostAlive, standbyHostLocked)) {
            standbyHandler.removeCallbacks(standbyTick)
            standbyHandler.post(standbyTick)
        }
    }

    /**
     * After onDestroy's shutdownNow, execute throws RejectedExecutionException; that and the
     * destroyed check make late probes a silent no-op.
     */
    private fun standbyExecute(task: Runnable) {
        if (standbyDestroyed) return
        try { standbyProbes.execute(task) }
        catch (_: RejectedExecutionException) { }
    }

    /**
     * The reply body is closed at once because only the status matters; a status under 400 counts
     * as an answer, while errors and exceptions leave the host marked as gone.
     */
    private fun standbyProbe() = standbyExecute {
        try {
            val reply = link!!.request("GET", "/api/state")
            reply.body.use { }
            if (reply.code < 400) markHostAnswer()
        } catch (_: Exception) {
        }
    }

    /**
     * Only intents carrying the agentWake extra start the short window in which the keyguard may
     * be dismissed.
     */
    private fun standbyNoteAgentWake(intent: Intent?) {
        if (intent?.getBooleanExtra("agentWake", false) == true) {
            standbyAgentWakeAt = SystemClock.elapsedRealtime()
            standbyDismissKeyguard()
        }
    }

    /**
     * Worked case: a wake stamped at 100 s still allows dismissal at 110 s but not at 116 s, and
     * never while standby is off or the host is judged gone.
     */
    private fun standbyMayDismissKeyguard(): Boolean {
        val at = standbyAgentWakeAt
        return standbyMode != "off" && standbyHostAlive && at != 0L &&
            SystemClock.elapsedRealtime() - at < standbyAgentWakeWindowMs
    }

    /**
     * requestDismissKeyguard exists from API 26, so older devices skip it; failures are only
     * logged.
     */
    private fun standbyDismissKeyguard() {
        if (!standbyMayDismissKeyguard() || Build.VERSION.SDK_INT < 26) return
        try {
            (getSystemService(KEYGUARD_SERVICE) as? KeyguardManager)
                ?.requestDismissKeyguard(this, null)
        } catch (e: Exception) {
            Log.w("PhoneBox", "keyguard dismiss failed: $e")
        }
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings this existing activity forward, so the request
     * arrives in onNewIntent instead of creating a second panel.
     */
    private fun standbyWakePanel() {
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        standbyDismissKeyguard()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        link = AgentLink(this)

        // The companion's AtomicBoolean lets only the first activity in the process log the
        // previous run, even across recreations.
        if (lastRunLogged.compareAndSet(false, true)) {
            Thread({ logLastRun() }, "fd-last-run").apply { isDaemon = true }.start()
        }

        fdChecks.scheduleWithFixedDelay({ checkFds() }, 1, 1, TimeUnit.MINUTES)

        // The watchdog reads uptime, posts its probe to the main looper and reports stalls through
        // logStall; its tick runs every 5 s on the fdChecks thread, and runCatching keeps a
        // failing tick from ending the schedule.
        val watchdog = MainThreadWatchdog(
            { SystemClock.uptimeMillis() },
            { standbyHandler.post(it) },
            { logStall(it) },
        )
        fdChecks.scheduleWithFixedDelay(
            { runCatching { watchdog.tick() } },
            5_000, 5_000, TimeUnit.MILLISECONDS,
        )
        // Every stream event counts as a host answer for standby; event name and data are quoted
        // so they reach the page as JavaScript strings.
        stream = AgentStream(link!!, retryMaxMs = PANEL_STREAM_RETRY_MAX_MS, deliver = { event, data ->
            markHostAnswer()
            val script = "window.onAgentStream && window.onAgentStream(${JSONObject.quote(event)}, ${JSONObject.quote(data)})"
            runOnUiThread {
                if (!destroyed) web!!.evaluateJavascript(script, null)
            }
        })
        val fresh = createPanelWebView()
        if (fresh == null) {
            showWebViewFailure()
            return
        }
        web = fresh
        setContentView(fresh)
        // Until the localStorage move has succeeded once, the move pages are loaded first and the
        // panel itself is loaded at the end of the move.
        if (panelPreferences.getBoolean(STORAGE_MOVED, false)) loadPanel() else moveStorage()
        hideSystemUi()
        // A restored instance skips the launch intent, so recreating the activity does not replay
        // an old agent wake.
        if (savedInstanceState == null) {
            standbyNoteAgentWake(intent)
        }
        handlePairingLink(intent)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun createPanelWebView(): WebView? {
        // Any exception while constructing the WebView is logged and returns null, so the caller
        // can show the failure screen instead of crashing.
        val wv = try {
            WebView(this)
        } catch (e: Exception) {
            Log.e("PhoneBox", "WebView failed to start", e)
            return null
        }

        wv.setBackgroundColor(Color.BLACK)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // No HTTP cache and a fixed text zoom of 100, so the system font scale does not resize
            // the panel layout.
            cacheMode = WebSettings.LOAD_NO_CACHE
            textZoom = 100
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        wv.isVerticalScrollBarEnabled = false
        wv.isHorizontalScrollBarEnabled = false
        wv.isHapticFeedbackEnabled = false

        wv.webChromeClient = ConsoleLogClient()
        wv.webViewClient = object : WebViewClient() {
            // WebView calls this off the UI thread, which lets proxy block on the network. Order
            // of checks: /agent/ paths are proxied only for panel requests, /phoneicons/ only for
            // panel GETs, local script files get a JavaScript MIME type, document types are
            // refused outside the main frame, unknown asset-host paths get 403, and other hosts
            // fall through with null.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url
                if (url.host == ASSET_HOST && url.path?.startsWith("/agent/") == true) {
                    return if (fromPanel(request)) proxy(request) else forbidden()
                }
                if (url.host == ASSET_HOST && url.path?.startsWith("/phoneicons/") == true &&
                    (request.method != "GET" || !fromPanel(request))) {
                    return forbidden()
                }
                val local = assetLoader.shouldInterceptRequest(url)
                if (local != null && url.path?.endsWith(".js") == true) {
                    local.mimeType = "text/javascript"
                }
                if (local != null && !request.isForMainFrame && local.mimeType in DOCUMENT_TYPES) {
                    return forbidden()
                }

                if (local == null && url.host == ASSET_HOST) return forbidden()
                return local
            }

            // Both page start and finish hand over the key, because without document-start script
            // support the key can only be injected after the document exists.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                giveKey(view, url)
            }

            // While a storage move is running, page finishes drive the move steps instead of the
            // usual key and theme updates.
            override fun onPageFinished(view: WebView, url: String?) {
                if (storageMove != 0) moveStorageStep(view, url)
                else {
                    giveKey(view, url)
                    notifySystemTheme(view)
                }
            }

            // Returning true tells the WebView the app has handled the renderer loss, so the
            // process is not killed; the panel is rebuilt in a fresh WebView.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w("PhoneBox", "panel renderer gone: rebuilding the WebView")
                recoverPanelWebView(view)
                return true
            }
        }
        // The document-start script is limited to the http panel origin, so the https move page
        // never receives the bridge key.
        if (documentStartKey) WebViewCompat.addDocumentStartJavaScript(wv, panelBootstrap(), setOf(PANEL_ORIGIN))
        if (Build.VERSION.SDK_INT >= 26) {
            wv.setDefaultFocusHighlightEnabled(false)
        }
        // Exposed to page script as window.Android; calls arrive on a WebView background thread,
        // and each method checks the key first.
        wv.addJavascriptInterface(Bridge(), "Android")
        WebView.setWebContentsDebuggingEnabled(false)
        return wv
    }

    private fun showWebViewFailure() {
        setContentView(TextView(this).apply {
            text = getString(R.string.webview_failed)
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.BLACK)
            textSize = 20f
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
        })
    }

    private fun recoverPanelWebView(gone: WebView) {
        // Only the WebView currently shown is rebuilt, and never during or after teardown; the new
        // view loads the panel directly rather than rerunning a storage move.
        if (destroyed || isFinishing || isDestroyed || gone !== web) return
        (gone.parent as? ViewGroup)?.removeView(gone)
        gone.destroy()
        val fresh = createPanelWebView() ?: return showWebViewFailure()
        web = fresh
        setContentView(fresh)
        hideSystemUi()
        standbyApplyKeepAwake()
        loadPanel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        standbyNoteAgentWake(intent)
        handlePairingLink(intent)
    }

    private fun handlePairingLink(intent: Intent?) {
        // Anything that PairLink.parse rejects is ignored; the intent's data is cleared so the
        // same link is not offered again on a later pass.
        // The agent hands over the pin of its USB certificate the same way it wakes the panel.
        intent?.getStringExtra("usbPin")?.let { UsbKey.setPin(this, it) }
        val link = AgentLink.PairLink.parse(intent?.data) ?: return
        intent?.data = null
        val context = pairingContext
        AlertDialog.Builder(this)
            .setTitle(context.getString(R.string.pair_title))
            .setMessage(
                context.getString(
                    R.string.pair_message,
                    link.pc,
                    link.hosts.joinToString(", "),
                    link.port,
                    link.check,
                )
            )
            .setPositiveButton(context.getString(R.string.pair_positive)) { _, _ -> pair(link, context) }
            .setNegativeButton(context.getString(R.string.pair_negative), null)
            .setOnDismissListener { hideSystemUi() }
            .show()
            .pairingButtons(context)
    }

    /**
     * Mirrors the dialog for right-to-left panel languages and keeps button labels in their
     * written case instead of all caps.
     */
    private fun AlertDialog.pairingButtons(context: Context) = apply {
        window?.decorView?.layoutDirection = context.resources.configuration.layoutDirection
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).forEach { which ->
            getButton(which)?.isAllCaps = false
        }
    }

    /**
     * With no paired computer only a notice is shown; otherwise the form lists name, paired hosts,
     * the found host and the current route, and lets the user edit manual hosts, toggle automatic
     * search or search now.
     */
    private fun showConnectionSettings() {
        if (isFinishing || isDestroyed) return
        val context = pairingContext
        val info = link!!.connectionInfo()
        if (info == null) {
            AlertDialog.Builder(this)
                .setTitle(context.getString(R.string.conn_title))
                .setMessage(context.getString(R.string.conn_not_paired))
                .setPositiveButton(context.getString(R.string.ok), null)
                .setOnDismissListener { hideSystemUi() }
                .show()
                .pairingButtons(context)
            return
        }
        val none = context.getString(R.string.conn_none)
        val route = when (link!!.route) {
            AgentLink.Route.USB -> "USB"
            AgentLink.Route.WIFI -> "Wi-Fi"
            AgentLink.Route.NONE -> context.getString(R.string.conn_route_none)
        }
        // 20 dp of padding converted to pixels, e.g. 40 px at density 2.0.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val field = EditText(this).apply {
            setText(info.manual.joinToString(", "))
            hint = context.getString(R.string.conn_hint)
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        column.addView(TextView(context).apply {
            text = context.getString(
                R.string.conn_message, info.name.ifBlank { "PC" },
                info.paired.joinToString(", ").ifBlank { none },
                info.found ?: none, route,
            )
        })
        column.addView(field)
        column.addView(CheckBox(this).apply {
            text = context.getString(R.string.conn_auto)
            isChecked = link!!.autoSearch
            setOnCheckedChangeListener { _, checked -> link!!.autoSearch = checked }
        })
        column.addView(TextView(context).apply {
            text = context.getString(R.string.conn_auto_hint)
            alpha = 0.7f
        })
        // Restarts the stream so new host settings take effect, starting it again only while the
        // activity is resumed.
        fun restart() {
            stream!!.stop()
            if (resumed) stream!!.start()
        }
        AlertDialog.Builder(this)
            .setTitle(context.getString(R.string.conn_title))
            .setView(ScrollView(this).apply { addView(column) })
            .setPositiveButton(context.getString(R.string.conn_save)) { _, _ ->
                val saved = link!!.setManualHosts(info.id, field.text.toString())
                Toast.makeText(
                    context,
                    context.getString(if (saved == null) R.string.conn_invalid else R.string.conn_saved),
                    Toast.LENGTH_LONG,
                ).show()
                if (saved != null) restart()
            }
            .setNeutralButton(context.getString(R.string.conn_search)) { _, _ ->
                Toast.makeText(context, context.getString(R.string.conn_searching), Toast.LENGTH_LONG).show()
                // Discovery blocks, so it runs on its own thread, and its result is shown only if
                // the activity is still alive.
                Thread {
                    val host = link!!.discover(info.id)
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        Toast.makeText(
                            context,
                            if (host != null) context.getString(R.string.conn_found, host)
                            else context.getString(R.string.conn_not_found),
                            Toast.LENGTH_LONG,
                        ).show()
                        if (host != null) restart()
                    }
                }.start()
            }
            .setNegativeButton(context.getString(R.string.pair_negative), null)
            .setOnDismissListener { hideSystemUi() }
            .show()
            .pairingButtons(context)
            .getButton(DialogInterface.BUTTON_NEUTRAL)
            ?.isAllCaps = false
    }

    /**
     * Claiming blocks, so it runs on a plain thread; a null failure means success, after which the
     * bridge follows the new computer as on a selection, the stream restarts and the page reloads.
     */
    private fun pair(link: AgentLink.PairLink, context: Context) {
        Toast.makeText(context, context.getString(R.string.pair_progress, link.pc), Toast.LENGTH_SHORT).show()
        Thread {
            var claimed: AgentLink.PairFailure? = null
            if (PhoneNotificationListener.changeComputer { claimed = this.link!!.claim(link); claimed == null })
                ClipboardService.sync(applicationContext)
            val failure = claimed
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (failure == null) {
                    Toast.makeText(context, context.getString(R.string.pair_done, link.pc), Toast.LENGTH_LONG).show()
                    stream!!.stop()
                    if (resumed) stream!!.start()
                    if (hasWeb) web!!.reload()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(context.getString(R.string.pair_failed_title))
                        .setMessage(failure.message(context))
                        .setPositiveButton(context.getString(R.string.ok), null)
                        .setOnDismissListener { hideSystemUi() }
                        .show()
                        .pairingButtons(context)
                }
            }
        }.start()
    }

    /**
     * Requests made by the panel's own code carry PANEL_HEADER (name compared without case); plain
     * GETs to the READ_ONLY_IMAGES paths also pass, since an image element sends no custom header.
     */
    private fun fromPanel(req: WebResourceRequest): Boolean {
        if (req.requestHeaders.keys.any { it.equals(PANEL_HEADER, true) }) return true
        return req.method == "GET" && req.url.path in READ_ONLY_IMAGES
    }

    /**
     * Strips the /agent prefix and keeps the query, so /agent/api/state?x=1 becomes
     * /api/state?x=1; the optional timeout header is passed to AgentLink.panelReadTimeout with the
     * path.
     */
    private fun proxy(req: WebResourceRequest): WebResourceResponse {
        val path = req.url.encodedPath!!.removePrefix("/agent") +
            (req.url.encodedQuery?.let { "?$it" } ?: "")
        val timeoutMs = req.requestHeaders.entries
            .firstOrNull { it.key.equals(TIMEOUT_HEADER, true) }?.value
        val r = link!!.request(req.method, path, AgentLink.panelReadTimeout(timeoutMs, path))
        if (r.code < 400) markHostAnswer()
        val type = r.contentType ?: "application/octet-stream"
        val mime = type.substringBefore(';').trim()
        // For "text/html; charset=utf-8" the MIME type is text/html and the charset utf-8; without
        // a charset parameter null is passed.
        val charset = if (type.contains("charset=")) type.substringAfter("charset=").trim() else null
        // Redirects and codes outside 100..599 are answered as 502, so 302 becomes 502 while 204
        // and 404 pass unchanged.
        val status = if (r.code !in 100..599) 502 else if (r.code in 300..399) 502 else r.code
        // Responses start with no-store, and only the headers in PASSED_HEADERS are copied from
        // the agent.
        val headers = NO_STORE.toMutableMap()
        r.headers.forEach { (name, value) ->
            if (name.lowercase() in PASSED_HEADERS) headers[name] = value
        }
        // Image routes get a sandboxing Content-Security-Policy and nosniff unless the agent
        // already sent its own, so an image response opened as a document cannot run script.
        if (req.url.path in READ_ONLY_IMAGES) {
            if (headers.keys.none { it.equals("Content-Security-Policy", true) }) {
                headers["Content-Security-Policy"] = "default-src 'none'; style-src 'unsafe-inline'; sandbox"
            }
            if (headers.keys.none { it.equals("X-Content-Type-Options", true) }) {
                headers["X-Content-Type-Options"] = "nosniff"
            }
        }
        return WebResourceResponse(mime, charset, status, if (status < 400) "OK" else "Error", headers, r.body)
    }

    /**
     * API 30 and later hide the bars through WindowInsetsController with swipe-to-show; older
     * versions use the immersive sticky flags.
     */
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.run {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Dialogs and system bars take focus away; hiding again when focus returns keeps the panel
     * full screen.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    // A plain left-button mouse is replayed as a finger so the panel sees taps and drags.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The choice is made on ACTION_DOWN: if the secondary or tertiary button is held the
        // gesture passes unchanged, otherwise every event until UP or CANCEL is resent as a
        // finger.
        if (Build.VERSION.SDK_INT >= 23 && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            if (event.actionMasked == MotionEvent.ACTION_DOWN)
                mouseAsFinger = (event.buttonState and (MotionEvent.BUTTON_SECONDARY or MotionEvent.BUTTON_TERTIARY)) == 0
            if (!mouseAsFinger) return super.dispatchTouchEvent(event)
            return try {
                sendAsFinger(event, event.action)
            } finally {
                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL)
                    mouseAsFinger = false
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Copies every pointer with its tool type changed to finger and the source set to touchscreen;
     * button state is passed as 0, and the copy is recycled after dispatch.
     */
    private fun sendAsFinger(event: MotionEvent, action: Int): Boolean {
        val pointerCount = event.pointerCount
        val properties = Array(pointerCount) { MotionEvent.PointerProperties() }.apply {
            for (index in indices) {
                event.getPointerProperties(index, this[index])
                this[index].toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coords = Array(pointerCount) { MotionEvent.PointerCoords() }.apply {
            for (index in indices) event.getPointerCoords(index, this[index])
        }
        val copy = MotionEvent.obtain(event.downTime, event.eventTime, action, pointerCount, properties, coords,
            event.metaState, 0, event.xPrecision, event.yPrecision, event.deviceId, event.edgeFlags,
            InputDevice.SOURCE_TOUCHSCREEN, event.flags)
        return try { super.dispatchTouchEvent(copy) } finally { copy.recycle() }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // While a mouse gesture is being replayed, primary-button press and release events are
        // consumed. A release while buttonState still shows a pressed button ends the gesture with
        // a synthetic ACTION_UP.
        if (Build.VERSION.SDK_INT >= 23 && mouseAsFinger && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE &&
            (event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS || event.actionMasked == MotionEvent.ACTION_BUTTON_RELEASE) &&
            event.actionButton == MotionEvent.BUTTON_PRIMARY) {
            if (event.actionMasked == MotionEvent.ACTION_BUTTON_RELEASE && event.buttonState != 0) {
                mouseAsFinger = false
                sendAsFinger(event, MotionEvent.ACTION_UP)
            }
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * VolumeKeys.page turns the key and the current rotation into a page direction, or null. When
     * page flipping is on, both down and up are consumed so the volume does not change, and only
     * the first down without repeat reaches the page.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val page = if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            VolumeKeys.page(event.keyCode, displayRotation()) else null
        if (page != null && volumeKeysFlipPages && hasWeb) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                web!!.evaluateJavascript("window.onAndroidKey && window.onAndroidKey('$page')", null)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Display rotation comes from the activity's display on API 30 and later, falling back to
     * ROTATION_0, and from the default display before that.
     */
    private fun displayRotation(): Int = if (Build.VERSION.SDK_INT >= 30) display?.rotation ?: Surface.ROTATION_0 else {
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.rotation
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!hasWeb) {
            super.onBackPressed()
            return
        }
        web!!.evaluateJavascript("window.onAndroidBack && window.onAndroidBack()", null)
    }

    /**
     * Runs each minute on the fdChecks thread and stores "millis summary" in preferences so the
     * next launch can log it; fdWatch returns a warning only for counts it flags.
     */
    private fun checkFds() {
        runCatching {
            val snapshot = FdCensus.take()
            panelPreferences.edit().putString(FD_CENSUS_KEY, "${System.currentTimeMillis()} ${FdCensus.summary(snapshot)}").apply()

            fdWatch.check(snapshot)?.let { warning ->
                Log.w("PhoneBox", "open file descriptors: $warning")
            }
        }
    }

    /**
     * Logs the main thread stack, every thread whose name starts with "JavaBridge", and a fresh
     * descriptor census; runCatching keeps logging errors away from the watchdog.
     */
    private fun logStall(silentMs: Long) {
        runCatching {
            Log.w("PhoneBox", "main thread silent for ${silentMs / 1000} s\n${MainThreadWatchdog.stack(Looper.getMainLooper().thread)}")
            Thread.getAllStackTraces().keys
                .filter { it.name.startsWith("JavaBridge") }
                .forEach { Log.w("PhoneBox", "page bridge: ${MainThreadWatchdog.stack(it)}") }

            Log.w("PhoneBox", "open file descriptors: ${FdCensus.summary(FdCensus.take())}")
        }
    }

    /**
     * From API 30 the single most recent exit reason of this package is logged; the stored census
     * text is split at the first space into a time and a summary.
     */
    private fun logLastRun() {
        runCatching {
            if (Build.VERSION.SDK_INT >= 30) {
                val am = getSystemService(ActivityManager::class.java)
                am?.getHistoricalProcessExitReasons(packageName, 0, 1)?.firstOrNull()?.let { exit ->
                    Log.i("PhoneBox", "previous run ended: reason ${exit.reason}, ${exit.description ?: "no description"}")
                }
            }
            panelPreferences.getString(FD_CENSUS_KEY, null)?.let { stored ->
                val at = stored.substringBefore(' ').toLongOrNull()
                val whenSuffix = if (at != null) " (${Date(at)})" else ""
                Log.i("PhoneBox", "last descriptor count$whenSuffix: ${stored.substringAfter(' ')}")
            }
        }
    }

    /**
     * Forwards configuration changes as a theme notice so the page can follow day and night
     * changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (destroyed || !hasWeb) return
        notifySystemTheme(web!!)
    }

    private fun notifySystemTheme(view: WebView) {
        view.evaluateJavascript("window.onAndroidTheme && window.onAndroidTheme()", null)
    }

    /**
     * Clipboard sync runs even without a WebView; everything after needs one, including setting
     * resumed. With standby on, a fresh tick re-judges presence at once after returning to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()

        ClipboardService.sync(applicationContext)
        if (!hasWeb) return
        resumed = true
        AppUpdate.onPanelResumed()

        if (standbyMode != "off") {
            standbyHandler.removeCallbacks(standbyTick)
            standbyHandler.post(standbyTick)
        }
        standbyDismissKeyguard()
        web!!.onResume()
        web!!.evaluateJavascript("window.onAppPause && window.onAppPause(false)", null)
        notifySystemTheme(web!!)
        link!!.setSearchesAutomatically(true)
        stream!!.start()

        // Listens for phone media changes only while resumed, and sends the current state right
        // away, or "null" when the feature is off in BridgePrefs.
        PhoneMediaMonitor.onChange = { json -> pushPhoneMedia(json) }
        pushPhoneMedia(
            if (BridgePrefs.phoneMediaEnabled(applicationContext)) PhoneMediaMonitor.current() else "null",
        )
        hideSystemUi()
        sensors?.getDefaultSensor(Sensor.TYPE_LIGHT)?.let { sensors?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let { sensors?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    /**
     * Request code 41 is the one the dictation permission result is matched against; a missing
     * result counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 41) dictation.onPermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    private fun pushPhoneMedia(json: String) {
        if (!destroyed && hasWeb) {
            web!!.evaluateJavascript("window.onPhoneMedia && window.onPhoneMedia(${JSONObject.quote(json)})", null)
        }
    }

    override fun onPause() {
        // Clearing resumed and turning the torch off under the torch lock means setTorch cannot
        // switch it on in between.
        synchronized(torch) { resumed = false; torch.set(false) }
        cancelHaVoiceRequests()
        link!!.setSearchesAutomatically(false)
        PhoneMediaMonitor.onChange = null
        dictation.cancel(0)
        if (haVoiceTtsLazy.isInitialized()) haVoiceTts.stop()
        sensors?.unregisterListener(this)
        sensorHandler.removeCallbacks(lightFlush)
        // The stream is stopped while paused, and the page is told it is paused before the WebView
        // itself pauses.
        stream!!.stop()
        if (hasWeb) {
            web!!.evaluateJavascript("window.onAppPause && window.onAppPause(true)", null)
            web!!.onPause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // destroyed is set first so callbacks already queued skip the WebView; receivers are
        // unregistered one by one with runCatching, and the executors are shut down so later
        // submissions are rejected.
        destroyed = true
        resumed = false
        cancelHaVoiceRequests()
        haVoiceExecutor.shutdownNow()
        PhoneMediaMonitor.onChange = null
        standbyDestroyed = true
        standbyHandler.removeCallbacks(standbyTick)
        runCatching { standbyPowerReceiver?.let { unregisterReceiver(it) } }
        runCatching { standbyUsbReceiver?.let { unregisterReceiver(it) } }
        runCatching { standbyScreenReceiver?.let { unregisterReceiver(it) } }
        standbyProbes.shutdownNow()
        fdChecks.shutdownNow()
        dictation.cancel(0)
        // Lazy helpers are closed only if they were ever created, so teardown never builds them.
        if (haVoiceTtsLazy.isInitialized()) haVoiceTts.destroy()
        if (phoneAppsLazy.isInitialized()) phoneApps.close()
        if (appUpdateLazy.isInitialized()) {
            AppUpdate.onState = null
            appUpdateLazy.value.close()
        }
        sensors?.unregisterListener(this)
        sensorHandler.removeCallbacks(lightFlush)
        stream!!.stop()
        link!!.trackpadSocket.close()
        link!!.close()
        if (hasWeb) {
            (web!!.parent as? ViewGroup)?.removeView(web)
            web!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * Light readings pass through LightRelay: those it accepts go out now and cancel a pending
     * flush, others schedule one. Proximity counts as near below the smaller of 5 and the sensor's
     * range, so on a binary sensor with range 1, 0 is near and 1 is far, and only changes are
     * sent.
     */
    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_LIGHT -> {
                val now = e.values[0]
                val at = SystemClock.elapsedRealtime()
                if (light.offer(now, at)) {
                    sensorHandler.removeCallbacks(lightFlush)
                    sendLight(now)
                } else {
                    scheduleLightFlush(at)
                }
            }
            Sensor.TYPE_PROXIMITY -> {
                val now = e.values[0] < minOf(5f, e.sensor.maximumRange)
                if (now == near) return
                near = now
                web!!.evaluateJavascript("window.onAndroidSensor && window.onAndroidSensor('proximity', $now)", null)
            }
            else -> {}
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private fun sendLight(lux: Float) {
        if (!destroyed && hasWeb) web!!.evaluateJavascript("window.onAndroidSensor && window.onAndroidSensor('light', $lux)", null)
    }

    /**
     * Replaces any pending flush with one at LightRelay's due time, clamped at zero delay; with
     * nothing due nothing is scheduled.
     */
    private fun scheduleLightFlush(now: Long) {
        sensorHandler.removeCallbacks(lightFlush)
        light.dueAt()?.let { sensorHandler.postDelayed(lightFlush, maxOf(0L, it - now)) }
    }

    /**
     * A due value is sent; if none was ready, the flush is rescheduled for the next due time.
     */
    private fun flushLight() {
        val at = SystemClock.elapsedRealtime()
        val lux = light.flush(at)
        if (lux != null) sendLight(lux) else scheduleLightFlush(at)
    }

    inner class Bridge {
        /**
         * Only these gesture names are forwarded to the agent; any other type is dropped.
         */
        private val validTrackpadTypes = setOf(
            "move", "click", "rightClick", "mousedown", "mouseup", "scroll", "hscroll",
            "swipe3up", "swipe3down", "swipe3left", "swipe3right",
            "swipe4up", "swipe4down", "swipe4left", "swipe4right", "spread", "pinch"
        )

        /**
         * Every bridge method starts with this comparison, so script that does not hold bridgeKey
         * gets only the neutral return value.
         */
        private fun ok(key: String) = key == bridgeKey

        private fun phoneMediaOn(): Boolean = BridgePrefs.phoneMediaEnabled(applicationContext)

        @JavascriptInterface
        fun phoneMedia(key: String): String =
            if (ok(key) && phoneMediaOn()) PhoneMediaMonitor.current() else "null"

        @JavascriptInterface
        fun phoneMediaArt(key: String, id: Int): String =
            if (ok(key) && phoneMediaOn()) PhoneMediaMonitor.art(id) else ""

        @JavascriptInterface
        fun phoneAudio(key: String): String =
            if (ok(key) && phoneMediaOn()) PhoneMediaMonitor.audioJson(applicationContext) else "null"

        @JavascriptInterface
        fun phoneVolume(key: String, percent: Int): Boolean =
            ok(key) && phoneMediaOn() && PhoneMediaMonitor.setVolume(applicationContext, percent)

        @JavascriptInterface
        fun phoneMute(key: String): Boolean =
            ok(key) && phoneMediaOn() && PhoneMediaMonitor.toggleMute(applicationContext)

        /**
         * Non-finite positions such as NaN or Infinity are sent as 0 ms.
         */
        @JavascriptInterface
        fun phoneMediaControl(key: String, action: String, ms: Double): Boolean =
            ok(key) && phoneMediaOn() &&
                PhoneMediaMonitor.control(action, if (ms.isFinite()) ms.toLong() else 0L)

        @JavascriptInterface
        fun phoneQueue(key: String): String =
            if (ok(key) && phoneMediaOn()) PhoneMediaMonitor.queue() else "null"

        /**
         * PhoneMediaModel.queueId returns null for an id it does not accept, and the call then
         * returns false.
         */
        @JavascriptInterface
        fun phoneQueuePlay(key: String, id: String): Boolean {
            if (!ok(key) || !phoneMediaOn()) return false
            val qid = PhoneMediaModel.queueId(id) ?: return false
            return PhoneMediaMonitor.playQueued(qid)
        }

        /**
         * NaN and infinite deltas are turned into 0 before reaching the agent.
         */
        @JavascriptInterface
        fun trackpad(key: String, type: String, dx: Float, dy: Float, delta: Float) {
            if (!ok(key) || type !in validTrackpadTypes) return
            link!!.sendTrackpad(type, dx.nanAsZero(), dy.nanAsZero(), delta.nanAsZero())
        }

        @JavascriptInterface
        fun setLanguage(key: String, tag: String) {
            if (!ok(key) || !panelLanguageTag.matches(tag)) return
            // "auto" stores null so the system locale is used; a few bare tags are mapped to
            // regional ones, e.g. "zh" to "zh-CN" and "pt" to "pt-PT", and other tags are stored
            // as given.
            val value: String? = when (tag) {
                "auto" -> null
                "zh" -> "zh-CN"
                "zh-Hant" -> "zh-TW"
                "pt" -> "pt-PT"
                else -> tag
            }
            if (panelPreferences.getString("language", null) != value) {
                panelPreferences.edit().putString("language", value).apply()
            }
        }

        /**
         * Negative values hand brightness back to the system; others are clamped to 0.01..1, so 0
         * becomes 0.01 and 2 becomes 1.
         */
        @JavascriptInterface
        fun setBrightness(key: String, value: Float) {
            if (!ok(key)) return
            runOnUiThread {
                window.attributes = window.attributes.apply {
                    screenBrightness = if (value < 0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    else value.coerceIn(0.01f, 1f)
                }
            }
        }

        /**
         * Switching off is always attempted, but switching on requires the activity to be resumed;
         * the lock pairs with onPause so the torch cannot be left on after pausing.
         */
        @JavascriptInterface
        fun setTorch(key: String, on: Boolean): Boolean {
            if (!ok(key)) return false
            synchronized(torch) {
                return (!on || resumed) && torch.set(on)
            }
        }

        /**
         * A single 14 ms pulse at default strength when the device has a vibrator.
         */
        @JavascriptInterface
        fun haptic(key: String) {
            if (!ok(key)) return
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator? ?: return
            if (!vibrator.hasVibrator()) return
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(14, VibrationEffect.DEFAULT_AMPLITUDE))
            } else @Suppress("DEPRECATION") run { vibrator.vibrate(14) }
        }

        @JavascriptInterface
        fun buzz(key: String, pattern: String) {
            if (!ok(key)) return
            vibratePattern(pattern, 0)
        }

        @JavascriptInterface
        fun buzzAtStrength(key: String, pattern: String, percent: Int) {
            // Strength outside 1..100 is ignored entirely rather than clamped.
            if (ok(key) && percent in 1..100) vibratePattern(pattern, percent)
        }

        /**
         * Entries that are not whole numbers are skipped, so "0, 40, x, 60" gives [0, 40, 60]. The
         * pattern alternates off and on, starting with off, so even entries get amplitude 0; the
         * level rounds percent to 0..255, e.g. 50% gives (12750+50)/100 = 128 and 1% gives 3.
         * Without amplitude control, or with percent 0, the default strength is used.
         */
        private fun vibratePattern(pattern: String, percent: Int) {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator? ?: return
            val values = pattern.split(',')
                .mapNotNull { it.trim().toLongOrNull() }
                .toLongArray()
            if (!vibrator.hasVibrator() || values.isEmpty()) return
            if (Build.VERSION.SDK_INT >= 26) {
                val effect = if (percent > 0 && vibrator.hasAmplitudeControl()) {
                    val level = (percent * 255 + 50) / 100
                    val amplitudes = IntArray(values.size) { if (it % 2 == 0) 0 else level }
                    VibrationEffect.createWaveform(values, amplitudes, -1)
                } else {
                    VibrationEffect.createWaveform(values, -1)
                }
                vibrator.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(values, -1)
            }
        }

        @JavascriptInterface
        fun setStandby(key: String, mode: String, graceSec: Int) {
            if (!ok(key)) return
            applyStandbySetting(mode, graceSec)
        }

        @JavascriptInterface
        fun setHostLocked(key: String, locked: Boolean) {
            if (!ok(key)) return
            applyHostLocked(locked)
        }

        /**
         * Reads the sticky battery broadcast. Level becomes a percentage, e.g. level 45 of scale
         * 50 gives 90, and a missing level gives -1. Temperature arrives in tenths of a degree, so
         * 315 becomes 31.5, and usb is null when USB state cannot be read.
         */
        @JavascriptInterface
        fun battery(key: String): String {
            if (!ok(key)) return "{}"
            val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            val temp = (intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0
            val source = when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> "ac"
                BatteryManager.BATTERY_PLUGGED_USB -> "usb"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
                else -> ""
            }
            val usb = try {
                registerReceiver(null, IntentFilter("android.hardware.usb.action.USB_STATE"))?.let {
                    JSONObject()
                        .put("connected", it.getBooleanExtra("connected", false))
                        .put("configured", it.getBooleanExtra("configured", false))
                        .put("adb", it.getBooleanExtra("adb", false))
                }
            } catch (_: Exception) {
                null
            }
            return JSONObject()
                .put("level", if (level >= 0) level * 100 / scale else -1)
                .put("plugged", plugged != 0)
                .put("temp", temp)
                .put("source", source)
                .put("usb", usb ?: JSONObject.NULL)
                .toString()
        }

        /**
         * Returns the route name in lower case, e.g. "usb", "wifi" or "none".
         */
        @JavascriptInterface
        fun transport(key: String): String =
            if (ok(key)) link!!.route.name.lowercase() else ""

        @JavascriptInterface
        fun setVolumeKeys(key: String, enabled: Boolean) {
            if (ok(key)) volumeKeysFlipPages = enabled
        }

        /**
         * A wrong key answers true instead of the real setting.
         */
        @JavascriptInterface
        fun is24Hour(key: String): Boolean =
            if (!ok(key)) true else DateFormat.is24HourFormat(this@MainActivity)

        @JavascriptInterface
        fun sensors(key: String): String {
            if (!ok(key)) return "{}"
            return JSONObject()
                .put("light", sensors?.getDefaultSensor(Sensor.TYPE_LIGHT) != null)
                .put("proximity", sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null)
                .toString()
        }

        @JavascriptInterface
        fun openBridge(key: String) {
            if (!ok(key)) return
            runOnUiThread {
                startActivity(Intent(this@MainActivity, BridgeActivity::class.java))
            }
        }

        @JavascriptInterface
        fun openPhoneMedia(key: String) {
            if (!ok(key)) return
            runOnUiThread {
                startActivity(
                    Intent(this@MainActivity, BridgeActivity::class.java)
                        .putExtra("mediaOnly", true),
                )
            }
        }

        /**
         * Zero or negative numbers and names ending in "/." or "/.." are refused. For "owner/repo"
         * and 12 the pull-request page is opened in a browsable app, and true is returned once the
         * start is posted, even if no app then handles it.
         */
        @JavascriptInterface
        fun openGitHubPullRequest(key: String, repo: String, number: Int): Boolean {
            if (!ok(key) || number <= 0 || !gitHubRepo.matches(repo) ||
                repo.endsWith("/.") || repo.endsWith("/..")) return false
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/$repo/pull/$number"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            runOnUiThread {
                try { startActivity(intent) }
                catch (_: ActivityNotFoundException) { return@runOnUiThread }
            }
            return true
        }

        /**
         * Returns {"at": trigger time in epoch milliseconds} for the next alarm clock, or "null"
         * when none is set.
         */
        @JavascriptInterface
        fun nextAlarm(key: String): String {
            if (!ok(key)) return "null"
            val alarm = getSystemService(ALARM_SERVICE) as? AlarmManager ?: return "null"
            return alarm.nextAlarmClock?.let {
                JSONObject().put("at", it.triggerTime).toString()
            } ?: "null"
        }

        @JavascriptInterface
        fun openAlarms(key: String, create: Boolean): Boolean {
            if (!ok(key)) return false
            // When showing alarms, the clock app's own show intent for the next alarm is tried
            // first; otherwise, or when it fails, the generic show or create action is started. A
            // toast reports no clock app, and a SecurityException is ignored.
            val pending = if (!create) {
                (getSystemService(ALARM_SERVICE) as? AlarmManager)
                    ?.nextAlarmClock?.showIntent
            } else null
            val fallback = Intent(if (create) AlarmClock.ACTION_SET_ALARM else AlarmClock.ACTION_SHOW_ALARMS)
            runOnUiThread {
                if (pending != null && sendAlarmShowIntent(pending)) {
                    return@runOnUiThread
                }
                try {
                    startActivity(fallback)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, R.string.no_clock_app, Toast.LENGTH_SHORT).show()
                } catch (_: SecurityException) {
                }
            }
            return true
        }

        @JavascriptInterface
        fun setPinned(key: String, on: Boolean) {
            if (!ok(key)) return
            // A task locked by lock-task mode is left untouched; only screen pinning is toggled,
            // and only when it differs from the request.
            runOnUiThread {
                val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                val locked = if (Build.VERSION.SDK_INT >= 23) {
                    when (am.lockTaskModeState) {
                        ActivityManager.LOCK_TASK_MODE_PINNED -> true
                        ActivityManager.LOCK_TASK_MODE_LOCKED -> return@runOnUiThread
                        else -> false
                    }
                } else {
                    @Suppress("DEPRECATION") am.isInLockTaskMode
                }
                try {
                    if (on && !locked) startLockTask()
                    else if (!on && locked) stopLockTask()
                } catch (_: Exception) {
                }
            }
        }

        @JavascriptInterface
        fun pcs(key: String): String = if (!ok(key)) "[]" else link!!.pcsJson()

        @JavascriptInterface
        fun setPcLook(key: String, id: String, icon: String, color: String): Boolean =
            ok(key) && link!!.setLook(id, icon, color)

        @JavascriptInterface
        fun connectionSettings(key: String) {
            if (ok(key)) runOnUiThread { showConnectionSettings() }
        }

        @JavascriptInterface
        fun selectPc(key: String, id: String) {
            // changeComputer runs the selection and its false result ends the call; on success the
            // clipboard sync follows the new computer, and the stream and page restart on the UI
            // thread.
            if (!ok(key)) return
            if (!PhoneNotificationListener.changeComputer { link!!.select(id) }) return
            bridgeFollowsComputer()
            runOnUiThread {
                if (this@MainActivity.isFinishing || isDestroyed) return@runOnUiThread
                stream!!.stop()
                if (resumed) stream!!.start()
                if (hasWeb) web!!.reload()
            }
        }

        /**
         * The forget result is not checked: the block always reports true, and the clipboard sync
         * runs afterwards.
         */
        @JavascriptInterface
        fun forgetPc(key: String, id: String) {
            if (!ok(key)) return
            PhoneNotificationListener.changeComputer {
                link!!.forget(id)
                true
            }
            bridgeFollowsComputer()
        }

        private fun bridgeFollowsComputer() {
            ClipboardService.sync(applicationContext)
        }

        @JavascriptInterface
        fun canWake(key: String): Boolean =
            ok(key) && link!!.canWake()

        @JavascriptInterface
        fun wakePc(key: String, id: String): Boolean =
            ok(key) && link!!.wake(id)

        @JavascriptInterface
        fun setOrientation(key: String, mode: String) {
            if (!ok(key)) return
            runOnUiThread {
                // Anything other than "portrait" or "auto" locks to sensor landscape; the
                // orientation is only set when it differs, to avoid a needless request.
                val locked = when (mode) {
                    "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    "auto" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                if (requestedOrientation != locked) requestedOrientation = locked
            }
        }

        /**
         * Enables or disables the HomeAlias component, which decides whether the panel is offered
         * as a home screen; DONT_KILL_APP keeps the app running during the change.
         */
        @JavascriptInterface
        fun setHomeScreen(key: String, on: Boolean) {
            if (!ok(key)) return
            val alias = ComponentName(this@MainActivity, "$packageName.HomeAlias")
            val want = if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            if (packageManager.getComponentEnabledSetting(alias) != want) {
                packageManager.setComponentEnabledSetting(alias, want, PackageManager.DONT_KILL_APP)
            }
        }

        /**
         * Only an explicit night-no mode counts as light; undefined night mode is reported as
         * dark.
         */
        @JavascriptInterface
        fun systemTheme(key: String): String = when {
            !ok(key) -> ""
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO -> "light"
            else -> "dark"
        }

        @JavascriptInterface
        fun version(key: String): String =
            if (!ok(key)) "" else packageManager.getPackageInfo(packageName, 0).versionName ?: ""

        @JavascriptInterface
        fun canListen(key: String): Boolean =
            ok(key) && dictation.available()

        /**
         * The language is cut to 20 characters of letters, digits and hyphens before use; a wrong
         * key returns 0 instead of a session id.
         */
        @JavascriptInterface
        fun listen(key: String, lang: String, offline: Boolean): Int {
            if (!ok(key)) return 0
            return dictation.start(lang.take(20).filter { it.isLetterOrDigit() || it == '-' }, offline)
        }

        @JavascriptInterface
        fun stopListening(key: String, id: Int) {
            if (ok(key) && id > 0) dictation.stop(id)
        }

        @JavascriptInterface
        fun cancelListening(key: String, id: Int) {
            if (ok(key) && id > 0) dictation.cancel(id)
        }

        @JavascriptInterface
        fun postHaVoice(
            key: String,
            requestId: Int,
            pathAndQuery: String,
            body: String,
            timeout: Int,
        ): Boolean {
            if (!ok(key) || destroyed || !resumed ||
                !HaVoiceRequest.accepted(requestId, pathAndQuery, body, timeout)) return false
            return try {
                synchronized(haVoiceRequestGate) {
                    haVoiceRequests[requestId] = haVoiceExecutor.submit(Runnable {
                        // Status 0 with an empty body tells the page the request itself failed.
                        val result = try {
                            val reply = link!!.request(
                                "POST", pathAndQuery,
                                body.toByteArray(Charsets.UTF_8),
                                "application/json", timeout,
                            )
                            val text = try {
                                reply.body.bufferedReader().use { it.readText().take(65_536) }
                            } catch (_: Exception) { "" }
                            reply.code to text
                        } catch (_: Exception) { 0 to "" }
                        val completed = synchronized(haVoiceRequestGate) {
                            haVoiceRequests.remove(requestId) != null
                        }
                        if (completed && !destroyed && resumed) {
                            val script = HaVoiceRequest.resultScript(requestId, result.first, result.second)
                            runOnUiThread {
                                if (!destroyed && resumed && hasWeb) {
                                    web!!.evaluateJavascript(script, null)
                                }
                            }
                        }
                    })
                }
                true
            } catch (_: RejectedExecutionException) {
                false
            }
        }

        @JavascriptInterface
        fun cancelHaVoice(key: String, requestId: Int) {
            if (ok(key)) cancelHaVoiceRequest(requestId)
        }

        /**
         * State is checked again on the UI thread, because the activity may have paused or been
         * destroyed between the bridge call and the posted run.
         */
        @JavascriptInterface
        fun speakHaVoice(key: String, text: String, lang: String): Boolean {
            if (!ok(key) || destroyed || !resumed) return false
            runOnUiThread {
                if (ok(key) && !destroyed && resumed) {
                    haVoiceTts.speak(
                        text,
                        lang.take(20).filter { it.isLetterOrDigit() || it == '-' },
                    )
                }
            }
            return true
        }

        /**
         * Never creates the speech engine just to stop it.
         */
        @JavascriptInterface
        fun stopHaVoice(key: String) {
            runOnUiThread {
                if (ok(key) && haVoiceTtsLazy.isInitialized()) {
                    haVoiceTts.stop()
                }
            }
        }

        @JavascriptInterface
        fun phoneApps(key: String): String {
            if (!ok(key)) return "[]"
            return livePhoneApps()?.list() ?: "[]"
        }

        @JavascriptInterface
        fun launchApp(key: String, pkg: String): Boolean {
            if (!ok(key)) return false
            val apps = livePhoneApps() ?: return false
            return apps.launch(pkg)
        }

        /**
         * Creating the updater happens on the UI thread, and only while the activity is alive.
         */
        @JavascriptInterface
        fun updateApp(key: String) {
            if (!ok(key)) return
            runOnUiThread {
                if (!destroyed) appUpdateLazy.value.start()
            }
        }
    }

    /**
     * The lazy PhoneApps may be created during a call that races onDestroy; if destroy happened
     * meanwhile, the fresh instance is closed and null returned.
     */
    private fun livePhoneApps(): PhoneApps? {
        if (destroyed) return null
        return phoneApps.also { apps ->
            if (destroyed) {
                apps.close()
                return null
            }
        }
    }

    /**
     * Covers infinities as well as NaN, since only finite values are kept.
     */
    private fun Float.nanAsZero(): Float = if (isFinite()) this else 0f

    /**
     * Feature detection is done once, and an exception from the check counts as unsupported.
     */
    private val documentStartKey by lazy {
        runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) }
            .getOrDefault(false)
    }

    /**
     * Only the top window receives the key and language list, so framed documents on the same
     * origin do not get them. Languages come from the full locale list on API 24 and later,
     * otherwise from the single locale.
     */
    private fun panelBootstrap(): String {
        val currentConfiguration = resources.configuration
        val languages = JSONArray().apply {
            if (Build.VERSION.SDK_INT >= 24) {
                val locales = currentConfiguration.locales
                for (index in 0 until locales.size()) put(locales[index].toLanguageTag())
            } else {
                @Suppress("DEPRECATION")
                put(currentConfiguration.locale.toLanguageTag())
            }
        }
        return "if(window.top===window){" +
            "window.__phoneboxKey='$bridgeKey';" +
            "window.__phoneboxLanguages=$languages;" +
            "}"
    }

    /**
     * The move starts on the https copy of the move page, whose localStorage is the one being
     * carried over.
     */
    private fun moveStorage() {
        storageMove = 1
        web!!.loadUrl("https://${ASSET_HOST}/assets/www/storage-move.html")
    }

    /**
     * Step 1 reads every key of the https origin's localStorage as a JSON string, then loads the
     * http copy. Step 2 writes the entries there, skipping keys already marked done so an
     * interrupted move can resume. It keeps existing values unless an earlier attempt failed, in
     * which case it overwrites. Success is recorded only when data was read and the script
     * returned true; otherwise the failure flag makes the next launch try again, and the panel
     * loads either way.
     */
    private fun moveStorageStep(view: WebView, url: String?) {
        if (storageMove == 1 && url?.startsWith("https://${ASSET_HOST}/") == true) {
            storageMove = 2
            view.evaluateJavascript("JSON.stringify(Object.fromEntries(Object.keys(localStorage).map((k) => [k, localStorage.getItem(k)])))") { stored ->
                if (destroyed) return@evaluateJavascript
                movedStorage = stored ?: "null"
                view.loadUrl("http://${ASSET_HOST}/assets/www/storage-move.html")
            }
        } else if (storageMove == 2 && url?.startsWith("http://${ASSET_HOST}/") == true) {
            storageMove = 0
            val overwrite = panelPreferences.getBoolean(STORAGE_MOVE_FAILED, false)
            view.evaluateJavascript(
                """(() => { try { const old = JSON.parse($movedStorage) || {}; const done = new Set(JSON.parse(localStorage.getItem('$MOVED_KEYS') || '[]')); for (const [k, v] of Object.entries(old)) {  if (k === '$MOVED_KEYS' || done.has(k)) continue;  if ($overwrite || localStorage.getItem(k) === null) localStorage.setItem(k, v);  done.add(k); localStorage.setItem('$MOVED_KEYS', JSON.stringify([...done])); } localStorage.removeItem('$MOVED_KEYS'); return true; } catch (_) { return false; } })()""") { completed ->
                if (destroyed) return@evaluateJavascript
                if (movedStorage != "null" && completed == "true")
                    panelPreferences.edit().putBoolean(STORAGE_MOVED, true).apply()
                else
                    panelPreferences.edit().putBoolean(STORAGE_MOVE_FAILED, true).apply()
                loadPanel()
            }
        }
    }

    /**
     * Only used when document-start scripts are unsupported, and only on the http panel origin, so
     * other pages never receive the key.
     */
    private fun giveKey(view: WebView, url: String?) {
        if (documentStartKey || url?.startsWith("http://${ASSET_HOST}/") != true) return
        view.evaluateJavascript(panelBootstrap(), null)
    }

    /**
     * From API 34 sending a PendingIntent to start an activity needs options that allow a
     * background activity start; any exception returns false so the caller falls back to the
     * generic alarm action.
     */
    private fun sendAlarmShowIntent(show: PendingIntent): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= 34) {
                show.send(
                    this,
                    0,
                    null,
                    null,
                    null,
                    null,
                    ActivityOptions.makeBasic()
                        .setPendingIntentBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                        )
                        .toBundle(),
                )
            } else {
                show.send()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun loadPanel() =
        web!!.loadUrl("http://${ASSET_HOST}/assets/www/index.html")

    companion object {

        const val PANEL_STREAM_RETRY_MAX_MS = 30_000L

        // WebViewAssetLoader's default domain; the panel is served from its http form and the
        // storage-move page also uses https.
        private const val ASSET_HOST = "appassets.androidplatform.net"
        private const val PANEL_ORIGIN = "http://$ASSET_HOST"
        // Header that the panel's own requests carry so fromPanel can tell them apart; the timeout
        // header's value is passed to AgentLink.panelReadTimeout.
        private const val PANEL_HEADER = "X-PhoneBox-Panel"
        private const val TIMEOUT_HEADER = "X-PhoneBox-Timeout"
        private const val STORAGE_MOVED = "storage-moved-to-http"
        private const val STORAGE_MOVE_FAILED = "storage-move-to-http-failed"
        private const val FD_CENSUS_KEY = "fd-census"
        private const val MOVED_KEYS = "phonebox-storage-move-done"
        // Lives in the companion so it is shared by every activity instance in the process.
        private val lastRunLogged = AtomicBoolean(false)
        private val fdWatch = FdCensus.Watch.forSdk(Build.VERSION.SDK_INT)
        private val NO_STORE = mapOf("Cache-Control" to "no-store")
        // A function rather than a value, because each response needs its own fresh body stream.
        private fun forbidden() = WebResourceResponse(
            "text/plain", "utf-8", 403, "Forbidden", NO_STORE, ByteArrayInputStream(ByteArray(0)),
        )
        // Image routes that may be fetched by a plain GET without PANEL_HEADER; proxy also hardens
        // their responses with a sandbox policy.
        private val READ_ONLY_IMAGES = setOf(
            "/agent/api/art",
            "/agent/api/controls/radio-logo",
            "/agent/api/apps/icon",
            "/agent/api/discord/img",
            "/agent/api/shortcuts/icon",
            "/agent/api/steam/cover",
            "/agent/api/wallpaper",
        )
        private val PASSED_HEADERS = setOf(
            "content-security-policy",
            "x-content-type-options",
        )
        // MIME types treated as documents, which are refused when requested outside the main
        // frame.
        private val DOCUMENT_TYPES = setOf(
            "text/html", "application/xhtml+xml", "image/svg+xml", "text/xml", "application/xml",
        )
    }
}
