/*
 * Watches the phone's active media sessions and keeps a callback on each one. On every change it
 * picks one session through PhoneMediaModel.pick, builds a PhoneTrack from it and passes its JSON
 * to onChange when PhoneMediaModel.worthSending allows. sync posts start or stop to the main
 * thread; start registers the session listener, and adopt replaces the held controllers, whose
 * callbacks update their own Held entry and call refresh. The non-volatile fields are written on
 * the main looper, while current, art, queue, playQueued and control read volatile snapshots and
 * can run elsewhere. Album art is encoded on one background executor and handed back to the main
 * thread; the volume methods use AudioManager directly and share no state with the session side.
 */
package net.valneria.phonebox.deskpanel

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

/**
 * Phone-side now-playing monitor. While [BridgePrefs.phoneMediaEnabled] is on and
 * [PhoneNotificationListener] is connected, this enumerates the phone's active
 * media sessions through [MediaSessionManager] and reacts to active-session
 * changes and per-session `MediaController` callbacks, rebuilding a single
 * "now playing" [PhoneTrack] on every change.
 *
 * Album art is re-encoded to a small base64 JPEG data URL and delivered under
 * its own id. The chosen session can also be driven remotely: play/pause, skip,
 * seek, skipping to a queue item and reading the queue.
 *
 * Every exception from the media and audio APIs is swallowed.
 *
 * While off there are no listeners: [sync] only `start()`s when enabled and
 * connected, and `stop()`s otherwise, which unregisters everything.
 */
object PhoneMediaMonitor {

    /**
     * Every listener and callback registration, and every posted art result, goes through this
     * handler, so the plain fields are only touched on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Receives every now-playing JSON change, on the main thread. */
    @Volatile
    var onChange: ((String) -> Unit)? = null
        set(value) {
            field = value
            // refresh returns early until start has set a context, so a receiver set before media
            // is running gets nothing here.
            if (value != null) onMain { refresh() }   // publish the CURRENT state ASAP
        }

    /**
     * A single thread runs encodes one at a time, in the order coverFor submits them.
     */
    private val encoder = Executors.newSingleThreadExecutor()   // off-main album art encoding
    /**
     * Replaced as a whole by adopt and emptied by release; refresh builds its facts list in this
     * order, so the index from pick maps straight back into it.
     */
    private var held: List<Held> = emptyList()
    @Volatile private var chosen: MediaController? = null
    @Volatile private var queueReading: QueueReading? = null
    /**
     * A track of null means nothing is playing. Track and capture time sit in one object, so a
     * reader on another thread never pairs a track with another track's time.
     */
    @Volatile private var reading = Reading(null, 0)
    /**
     * Cache of source labels filled by label; stop does not clear it.
     */
    private val labels = HashMap<String, String>()
    private var manager: MediaSessionManager? = null
    private var sessionsListener: MediaSessionManager.OnActiveSessionsChangedListener? = null
    private var context: Context? = null
    // ── album-art delivery ────────────────────────────────────────────────────
    // These fields are touched only on [main], except [artData] and [artId],
    // which are read from other threads. The generation counter drops encodes
    // for tracks that have already been replaced.
    private var coverGen = 0
    private var artKey = ""
    /**
     * Records whether the cover for artKey had a bitmap, so that a later refresh with the same key
     * restarts encoding only when a bitmap first appears.
     */
    private var artHadBitmap = false
    @Volatile private var artData: String? = null
    /**
     * Counts successful encodes. The published id is artSeq plus one million, so the first cover
     * gets 1_000_001 and an id is never 0, which art and the track JSON treat as no art.
     */
    private var artSeq = 0
    @Volatile private var artId = 0

    /**
     * Last-known now-playing as JSON, with its position rolled forward to "now".
     * [reading] is a single swapped reference, so this may be called off the
     * main thread.
     */
    fun current(): String {
        // Read once into a local so the track and its capture time come from the same snapshot
        // even if refresh swaps reading meanwhile.
        val r = reading
        return PhoneMediaModel.json(
            PhoneMediaModel.advance(r.track, r.at, SystemClock.elapsedRealtime()))
    }

    /**
     * Album art for id [id] as a data URL. A stale id or a track without art
     * both answer "".
     */
    fun art(id: Int): String = if (id != 0 && id == artId) artData ?: "" else ""

    private fun onMain(block: () -> Unit) {
        // Runs inline when already on the main looper, so the stop() inside start() finishes
        // before start goes on; from other threads the block is posted.
        if (Looper.myLooper() == main.looper) block() else main.post(block)
    }

    /** Re-evaluate after any relevant setting/connection change. */
    fun sync(app: Context) {
        // Both conditions are read on the caller's thread before posting, so the decision reflects
        // the state at the time of the call.
        val want = BridgePrefs.phoneMediaEnabled(app) && PhoneNotificationListener.connected
        val component = ComponentName(app, PhoneNotificationListener::class.java)
        onMain {
            // The application context is stored, not the caller's, because context outlives this
            // call.
            if (want) start(app.applicationContext, component) else stop()
        }
    }

    // ── lifecycle (main thread) ───────────────────────────────────────────────

    private fun start(app: Context, component: ComponentName) {
        // context and sessionsListener are set only after registration succeeds, so a start that
        // failed part way does not count as running.
        if (context != null && sessionsListener != null) return   // already running
        stop()
        try {
            val mgr = app.getSystemService(Context.MEDIA_SESSION_SERVICE)
                // Without the service, start returns with everything already cleared by the stop
                // above.
                as? MediaSessionManager ?: return
            val listener = MediaSessionManager.OnActiveSessionsChangedListener { list ->
                adopt(list ?: emptyList())
            }
            // The callback arrives on main; the component names the notification listener whose
            // access lets this process read other apps' sessions.
            mgr.addOnActiveSessionsChangedListener(listener, component, main)
            context = app
            manager = mgr
            sessionsListener = listener
            // The listener fires only on later changes, so the current list is adopted here;
            // context is assigned first because refresh returns early without it.
            adopt(mgr.getActiveSessions(component))   // initial snapshot
        } catch (_: SecurityException) {
            // Undo whatever part of registration succeeded, leaving the object stopped.
            stop()
        } catch (_: Exception) {
            stop()
        }
    }

    /**
     * Callable from any thread; all clearing happens on main together with the other writers of
     * these fields.
     */
    fun stop() = onMain {
        try {
            sessionsListener?.let { l -> manager?.removeOnActiveSessionsChangedListener(l) }
        } catch (_: Exception) {}
        sessionsListener = null
        manager = null
        context = null
        release()
        chosen = null
        queueReading = null
        // Only a stop that clears a real track publishes, so repeated stops stay silent.
        val had = reading.track != null
        reading = Reading(null, 0)
        coverGen++                      // invalidate any in-flight cover encode
        artKey = ""; artHadBitmap = false; artData = null; artId = 0
        if (had) publish("null")        // tell the receiver nothing is playing any more
    }

    private fun release() {
        // Each unregister is wrapped on its own, so one dead controller does not keep the rest
        // registered.
        for (h in held) try { h.controller.unregisterCallback(h.callback) } catch (_: Exception) {}
        held = emptyList()
    }

    // ── session handling ──────────────────────────────────────────────────────

    private fun adopt(controllers: List<MediaController>) {
        // Every previous callback is dropped before new ones are added, even for sessions that are
        // still in the new list.
        release()
        held = controllers.map { controller ->
            Held(controller).also { h ->
                try {
                    // Initial values are read once here; callbacks then overwrite single fields.
                    // Separate try blocks let a failed queue read keep the state and metadata.
                    h.state = controller.playbackState
                    h.metadata = controller.metadata
                } catch (_: Exception) {}
                try {
                    h.queue = entries(controller.queue)
                    h.queueTitle = PhoneMediaModel.cut(controller.queueTitle?.toString())
                } catch (_: Exception) {}
                // Each callback closes over its own Held, changes only that entry and then calls
                // refresh, on main because of the handler passed at registration.
                h.callback = object : MediaController.Callback() {
                    override fun onPlaybackStateChanged(state: PlaybackState?) {
                        h.state = state; refresh()
                    }
                    override fun onMetadataChanged(md: MediaMetadata?) {
                        h.metadata = md; refresh()
                    }
                    override fun onQueueChanged(q: MutableList<MediaSession.QueueItem>?) {
                        h.queue = entries(q); refresh()
                    }
                    override fun onQueueTitleChanged(title: CharSequence?) {
                        h.queueTitle = PhoneMediaModel.cut(title?.toString()); refresh()
                    }
                    override fun onSessionDestroyed() {
                        // A destroyed session is left in held but reads as STATE_NONE with no
                        // title at the next pick; its queue title is kept.
                        h.state = null; h.metadata = null; h.queue = emptyList(); refresh()
                    }
                }
                // If registration fails, the entry stays with its initial snapshot and gets no
                // later updates.
                try { controller.registerCallback(h.callback, main) } catch (_: Exception) {}
            }
        }
        // Runs for an empty list too, so the last session vanishing leads to a null track being
        // published.
        refresh()
    }

    // ── snapshot → model → JSON → publish(dedup) ──────────────────────────────

    private fun entries(queue: MutableList<MediaSession.QueueItem>?): List<QueueEntry> =
        (queue ?: emptyList<MediaSession.QueueItem>()).map { q ->
            QueueEntry(
                id = q.queueId,
                title = PhoneMediaModel.cut(q.description?.title?.toString()),
                artist = PhoneMediaModel.cut(q.description?.subtitle?.toString()))
        }

    /**
     * The title decides both the track title and whether a session counts as titled in the facts
     * given to pick.
     */
    private fun titleOf(md: MediaMetadata?): String =
        PhoneMediaModel.cut(
            md?.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))

    private fun refresh() {
        // Not started, so there is nothing to rebuild.
        val app = context ?: return
        if (onChange == null) return   // no receiver wired
        // A missing playback state counts as STATE_NONE for both the playing and paused flags.
        val facts = held.map { h ->
            SessionFacts(h.controller.packageName,
                         PhoneMediaModel.isPlaying(h.state?.state ?: PlaybackState.STATE_NONE),
                         PhoneMediaModel.isPaused(h.state?.state ?: PlaybackState.STATE_NONE),
                         titleOf(h.metadata).isNotEmpty())
        }
        // Our own package name is passed so the model can tell our sessions apart.
        val idx = PhoneMediaModel.pick(app.packageName, facts)
        // A negative index means no session was picked; chosen, queueReading and the track then
        // all become null.
        val picked = if (idx >= 0) held[idx] else null
        chosen = picked?.controller
        // Queue snapshot of the same chosen session.
        queueReading = picked?.let { h ->
            QueueReading(h.controller, h.queue, h.queueTitle,
                         h.state?.activeQueueItemId ?: -1L)
        }
        val track = picked?.let {
            // A throw while building is treated like nothing playing.
            try { build(app, it) } catch (_: Exception) { null }
        }
        val t = SystemClock.elapsedRealtime()
        // reading changes only when a send happens, so its capture time stays that of the last
        // published track, which current rolls forward from.
        if (!PhoneMediaModel.worthSending(reading.track, reading.at, track, t)) return
        reading = Reading(track, t)
        publish(PhoneMediaModel.json(track))
    }

    /**
     * Runs on the caller's thread; every caller here is on main.
     */
    private fun publish(json: String) { onChange?.invoke(json) }

    private fun build(app: Context, h: Held): PhoneTrack {
        val md = h.metadata
        val st = h.state
        val title = titleOf(md)
        val artist = PhoneMediaModel.cut(
            md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE))
        val album = PhoneMediaModel.cut(md?.getString(MediaMetadata.METADATA_KEY_ALBUM))
        val playing = PhoneMediaModel.isPlaying(st?.state ?: PlaybackState.STATE_NONE)
        // A missing duration reads as 0, which also disables seeking below.
        val dur = PhoneMediaModel.duration(md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L)
        // Without a playback state the position is -1 and its timestamp 0; speed defaults to 1.0.
        val rawPos = st?.position ?: -1L
        val posAt = st?.lastPositionUpdateTime ?: 0L
        val pos = PhoneMediaModel.position(rawPos, posAt, SystemClock.elapsedRealtime(),
                                           st?.playbackSpeed ?: 1.0f, playing, dur)
        // rawPos is -1 whenever st is null, so by the time the !! runs st is present. Seeking
        // needs a known duration, a known position and ACTION_SEEK_TO.
        val seek = dur > 0 && rawPos >= 0 &&
            (st!!.actions and PlaybackState.ACTION_SEEK_TO) != 0L
        val pkg = h.controller.packageName
        // coverFor runs last because it may reset the art fields and schedule an encode for the
        // new key.
        return PhoneTrack(pkg, label(app, pkg), title, artist, album, playing, pos, dur, seek,
                          PhoneMediaModel.rate(st?.playbackSpeed ?: 1.0f),
                          coverFor(pkg, title, artist, album, md))
    }

    /**
     * Returns the art id to stamp into the current track JSON: 0 until the
     * cover has been encoded, then a fresh id.
     *
     *  - The key is package + title + artist + album; a repeated key keeps the
     *    current id unless a bitmap has appeared where there was none.
     *  - Encoding runs on [encoder]; the result is dropped if the track changed
     *    meanwhile, otherwise it is stored behind a new id and [refresh] runs.
     */
    private fun coverFor(pkg: String, title: String, artist: String, album: String,
                         md: MediaMetadata?): Int {
        // For example "pkg|Song|Artist|Album"; any change in these four fields counts as a new
        // cover.
        val key = "$pkg|$title|$artist|$album"
        val bmp = try {
            md?.getBitmap(MediaMetadata.METADATA_KEY_ART)
                ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: md?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
        } catch (_: Exception) { null }
        // Same key with no bitmap before and none now keeps id 0; same key once a bitmap was seen
        // keeps the current id even if the bitmap differs. Only a bitmap appearing for a key that
        // had none falls through.
        if (key == artKey && (artHadBitmap || bmp == null)) return artId
        // Raising the generation makes every encode still in flight fail the check when it is
        // posted back.
        val gen = ++coverGen
        artKey = key
        artHadBitmap = bmp != null
        artData = null; artId = 0            // the NEW track's art starts empty
        if (bmp == null) return 0            // no real art yet
        // The bitmap is used by reference on the encoder thread; src is never recycled by encode.
        encoder.execute {
            val data = encode(bmp)
            main.post {
                if (gen != coverGen || key != artKey) return@post   // track moved on — drop it
                artData = data
                // A failed encode leaves the id at 0, so art answers "" for it.
                artId = if (data == null) 0 else ++artSeq + PhoneMediaModel.ART_ID_BASE
                // The refresh rebuilds the track; coverFor then takes its early return and stamps
                // the new id into the JSON.
                if (artId != 0) refresh()
            }
        }
        return 0
    }

    /**
     * Bitmap → small base64 JPEG data URL, on the [encoder] thread. Hardware
     * bitmaps (API 26+) are copied into software ARGB_8888 first; the image is
     * scaled so the longest edge is ≤256 px. Every recycle is in a finally,
     * every failure returns null.
     */
    private fun encode(src: Bitmap): String? {
        // A recycled or empty source yields no art.
        if (src.isRecycled || src.width <= 0 || src.height <= 0) return null
        var soft: Bitmap? = null
        var scaled: Bitmap? = null
        return try {
            // Only the copy made here is put in soft, so the recycle below never touches src.
            val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                           src.config == Bitmap.Config.HARDWARE) {
                (src.copy(Bitmap.Config.ARGB_8888, false) ?: return null).also { soft = it }
            } else src
            val longest = maxOf(base.width, base.height)
            val img = if (longest <= 256) base else {
                // Integer scaling keeps the aspect ratio: 1000×500 becomes 256×128, and 3000×10
                // becomes 256×0, raised to 256×1 by the lower bound.
                Bitmap.createScaledBitmap(base, (base.width * 256 / longest).coerceAtLeast(1),
                                          (base.height * 256 / longest).coerceAtLeast(1), true)
                    .also { if (it !== base && it !== src) scaled = it }
            }
            val out = ByteArrayOutputStream()
            // JPEG at quality 80; empty output counts as failure, the same as a false from
            // compress.
            if (img.compress(Bitmap.CompressFormat.JPEG, 80, out) && out.size() > 0)
                "data:image/jpeg;base64," +
                    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            else null
        } catch (_: Exception) {
            null
        } finally {
            // Recycles only the intermediate bitmaps made in this method, whether or not encoding
            // succeeded.
            scaled?.recycle()
            soft?.recycle()
        }
    }

    /** Friendly source label via the app's label, cached per package. */
    private fun label(app: Context, pkg: String): String = labels.getOrPut(pkg) {
        try {
            // If the lookup throws, the package name itself becomes the label and is cached as
            // well.
            app.packageManager.getApplicationLabel(
                app.packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Exception) { pkg }
    }

    // ── volume (STREAM_MUSIC) ─────────────────────────────────────────────────
    // Every call is try/catch-wrapped.
    private fun audio(app: Context) =
        app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Current music volume as the media-volume JSON; `null` if the stream is
     *  unreadable. */
    fun audioJson(app: Context): String {
        return try {
            val am = audio(app)
            val volume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Before API 23 there is no mute query, so a volume of 0 counts as muted.
            val muted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.isStreamMute(AudioManager.STREAM_MUSIC) else volume == 0
            PhoneMediaModel.audioJson(
                volume,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                muted)
        } catch (_: Exception) { "null" }
    }

    /** Set music volume to [percent]%; returns whether it was applied. */
    fun setVolume(app: Context, percent: Int): Boolean {
        return try {
            val am = audio(app)
            // PhoneMediaModel.volumeStep turns the percentage into a stream index using the
            // stream's maximum.
            val step = PhoneMediaModel.volumeStep(
                percent, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
            am.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0)   // 0 = no system UI
            true
        } catch (_: Exception) { false }
    }

    /** Toggle mute on the music stream; returns whether it was applied. */
    fun toggleMute(app: Context): Boolean {
        return try {
            // ADJUST_TOGGLE_MUTE needs API 23; earlier versions return false without changing the
            // volume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audio(app).adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0)
                true
            } else false
        } catch (_: Exception) { false }
    }

    // ── queue ─────────────────────────────────────────────────────────────────

    /**
     * The chosen session's queue as JSON, framed against the current track, or
     * the empty-queue document while media is off / nothing plays.
     */
    fun queue(): String {
        val r = queueReading
        val t = reading.track
        // Both the queue snapshot and a published track are required; otherwise the empty document
        // uses an active id of 0.
        return if (r == null || t == null) PhoneMediaModel.queueJson(null, null, 0L, emptyList())
               else PhoneMediaModel.queueJson(t, r.title, r.activeId, r.entries)
    }

    /**
     * Jump to queue item [id] on the chosen session; returns whether the command
     * was accepted. An id not in the current snapshot is ignored.
     */
    fun playQueued(id: Long): Boolean {
        val r = queueReading ?: return false
        // Checked against the cached snapshot, so an id from an older queue list is refused
        // without reaching the session.
        if (r.entries.none { it.id == id }) return false
        return try {
            r.controller.transportControls.skipToQueueItem(id)
            true
        } catch (_: Exception) { false }
    }

    // ── reverse control ───────────────────────────────────────────────────────

    /**
     * Route a command to the session [refresh] last chose.
     *
     *  - `playpause` is status-based: playing → pause, otherwise → play.
     *  - The rest map onto [MediaController.TransportControls].
     *
     * Returns `false` for an invalid command, no chosen session, or a throw.
     */
    fun control(cmd: String, ms: Long): Boolean {
        if (!PhoneMediaModel.validAction(cmd)) return false
        val c = chosen ?: return false
        return try {
            val t = c.transportControls
            when (cmd) {
                "playpause" -> {
                    // Reads the controller's live state, not the cached reading, so the toggle
                    // follows the session's own current state.
                    val playing = PhoneMediaModel.isPlaying(
                        c.playbackState?.state ?: PlaybackState.STATE_NONE)
                    if (playing) t.pause() else t.play()
                }
                "next" -> t.skipToNext()
                "prev" -> t.skipToPrevious()
                "seek" -> {
                    // The duration comes from the last published track; ms is used only by seek.
                    val dur = reading.track?.durMs ?: 0L
                    t.seekTo(PhoneMediaModel.seekTarget(ms, dur))
                }
                else -> {}
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** One live session's state; the controller is held only while [start]ed. */
    private class Held(val controller: MediaController) {
        /**
         * Set by adopt and by this entry's callbacks on main, and read by refresh and build.
         */
        var state: PlaybackState? = null
        var metadata: MediaMetadata? = null
        var queue: List<QueueEntry> = emptyList()
        var queueTitle = ""
        /**
         * Assigned in adopt before registration; release later uses it to unregister.
         */
        lateinit var callback: MediaController.Callback
    }

    /** The chosen session's queue snapshot. */
    private class QueueReading(val controller: MediaController,
                               val entries: List<QueueEntry>,
                               val title: String, val activeId: Long)

    /** The last now-playing reading. [at] is the capture time; [current] advances
     *  [track]'s position from it. */
    private class Reading(val track: PhoneTrack?, val at: Long)
}
