/*
 * Turns media-session facts and phone track snapshots into control decisions and hand-built JSON
 * strings, holding no mutable state beyond constants. pick chooses which exported session to
 * follow. position and advance extrapolate a track's position from elapsed time through rate.
 * worthSending uses the same kind of extrapolation to tell a real change from the position simply
 * moving on. json, audioJson and queueJson build the output text, escaping strings with quote;
 * queueJson also bounds the queue's free text with cut and its rows with queueWindow.
 */
package net.valneria.phonebox.deskpanel

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure, Android-free logic for phone media control: which session is "the
 * current one", how the playback position is extrapolated, the queue window,
 * seek clamping, volume scaling and JSON escaping.
 */
object PhoneMediaModel {
    // PlaybackState.STATE_* values, mirrored so this file stays framework-free.
    const val STATE_PAUSED = 2
    const val STATE_PLAYING = 3
    const val STATE_BUFFERING = 6

    /** Upper bound on text kept per field, so an oversized title can't bloat the output. */
    private const val MAX_TEXT = 300

    /**
     * Choose the index of the session to control, given exported session facts.
     * Sessions of our own package and sessions without a title are skipped.
     * Preference: an actively PLAYING session beats a merely PAUSED one; -1 when
     * none qualifies.
     */
    fun pick(own: String, sessions: List<SessionFacts>): Int {
        // Filtering indices rather than sessions keeps the returned value usable as an index into
        // the caller's list, and list order decides ties.
        val eligible =
            sessions.indices.filter { i ->
                sessions[i].pkg != own && sessions[i].hasTitle
            }
        // A playing session anywhere in the list wins over a paused one that comes earlier; e.g.
        // own "a", sessions [b paused, c playing] gives 1.
        val playing = eligible.firstOrNull { sessions[it].playing }
        if (playing != null) return playing
        // An eligible session that is neither playing nor paused is never chosen.
        return eligible.firstOrNull { sessions[it].paused } ?: -1
    }

    /**
     * Extrapolate a track's position at [nowMs] from the position reported at
     * [updatedAtMs]. Only a PLAYING track advances; a negative position gives 0,
     * and a non-positive or invalid speed counts as 1x. The result is clamped
     * into `[0, durMs]` when the duration is known.
     */
    fun position(
        positionMs: Long,
        updatedAtMs: Long,
        nowMs: Long,
        speed: Float,
        playing: Boolean,
        durMs: Long,
    ): Long {
        // A negative reported position short-circuits to 0 before any extrapolation or duration
        // clamp.
        if (positionMs < 0L) return 0L
        // A zero or negative update time, or a clock that has not moved past it, adds nothing;
        // e.g. pos 10000, updated 1000, now 3000, speed 1.5 gives adv 3000 and out 13000, which a
        // 12000 ms duration clamps to 12000.
        val adv =
            if (playing && updatedAtMs > 0L && nowMs > updatedAtMs) {
                ((nowMs - updatedAtMs).toDouble() * rate(speed)).toLong()
            } else {
                0L
            }
        val out = max(0L, positionMs + adv)
        // A duration of 0 or less is unknown, so there is no upper bound then.
        return if (durMs > 0) min(durMs, out) else out
    }

    /** Moves a playing track's position forward by the time elapsed since [atMs]. */
    fun advance(
        t: PhoneTrack?,
        atMs: Long,
        nowMs: Long,
    ): PhoneTrack? {
        // Returns the same instance untouched for null, paused tracks, or a clock that has not
        // advanced.
        if (t == null || !t.playing || nowMs <= atMs) return t
        // t.rate is narrowed to Float so the 1x fallback of rate(Float) applies; e.g. posMs 5000,
        // 2000 ms elapsed at rate 2.0 gives 9000.
        val p = t.posMs + ((nowMs - atMs).toDouble() * rate(t.rate.toFloat())).toLong()
        // copy keeps every other field and changes only the position.
        return t.copy(posMs = if (t.durMs > 0L) min(t.durMs, p) else p)
    }

    /** Playback speed, falling back to 1x when it is not a positive finite number. */
    fun rate(speed: Float): Double = if (speed > 0f && !speed.isInfinite() && !speed.isNaN()) speed.toDouble() else 1.0

    /** Seek target clamped to `[0, durMs]` when the duration is known. */
    fun seekTarget(
        ms: Long,
        durMs: Long,
    ): Long = if (durMs > 0L) ms.coerceIn(0L, durMs) else max(0L, ms)

    /** Duration as reported: never negative, 0 = unknown. */
    fun duration(durMs: Long): Long = if (durMs <= 0L) 0L else durMs

    /** Whether a state is a paused-ish state (paused or buffering). */
    fun isPaused(state: Int): Boolean = state == STATE_PAUSED || state == STATE_BUFFERING

    /** Whether a state is "playing". */
    fun isPlaying(state: Int): Boolean = state == STATE_PLAYING

    /** Bound a single text field. */
    fun cut(text: String?): String {
        // Null and whitespace-only input both become an empty string.
        val t = (text ?: "").trim()
        // Truncation counts UTF-16 chars, keeping the first 300.
        return if (t.length > MAX_TEXT) t.substring(0, MAX_TEXT) else t
    }

    /** The live track as JSON (`"phone": true`). */
    fun json(t: PhoneTrack?): String {
        // A null track becomes the bare JSON literal null, not a quoted string.
        if (t == null) return "null"
        // Booleans and longs are appended unquoted. The rate goes through the private
        // rate(Double), so the output never holds NaN or Infinity, which JSON cannot express.
        return StringBuilder(256)
            .append("{\"phone\":true")
            .append(",\"app\":").append(quote(t.app))
            .append(",\"title\":").append(quote(t.title))
            .append(",\"artist\":").append(quote(t.artist))
            .append(",\"album\":").append(quote(t.album))
            .append(",\"playing\":").append(t.playing)
            .append(",\"posMs\":").append(t.posMs)
            .append(",\"durMs\":").append(t.durMs)
            .append(",\"artId\":").append(t.artId)
            .append(",\"canSeek\":").append(t.canSeek)
            .append(",\"playbackRate\":").append(rate(t.rate))
            .append(",\"ageMs\":0}")
            .toString()
    }

    /**
     * The meaningful-change rule: an update is worth sending when anything but
     * the position changed, or when the position is more than 1.5 s away from
     * what extrapolation predicts (a real seek).
     */
    fun worthSending(
        prev: PhoneTrack?,
        prevAtMs: Long,
        next: PhoneTrack?,
        nowMs: Long,
    ): Boolean {
        // When either side is null, send exactly when they differ: null to a track or a track to
        // null sends, and null to null does not.
        if (prev == null || next == null) return prev != next
        // Both tracks are compared with position zeroed, so any difference outside posMs sends at
        // once.
        if (prev.copy(posMs = 0L) != next.copy(posMs = 0L)) return true
        // A negative elapsed time counts as 0. prev.rate is used as is here, without the 1x
        // fallback; e.g. pos 10000 playing at 1.0, 4000 ms later predicts 14000.
        val extrapolated =
            prev.posMs + if (prev.playing) ((nowMs - prevAtMs).coerceAtLeast(0L) * prev.rate).toLong() else 0L
        // Continuing that example, a next position of 14800 is 800 off and is not sent, while
        // 60000 is and is.
        return abs(extrapolated - next.posMs) > 1500L
    }

    /**
     * This Double overload returns text for json, separate from the public rate(Float) that
     * returns a number.
     */
    private fun rate(r: Double): String = if (r > 0.0 && !r.isInfinite() && !r.isNaN()) r.toString() else "1.0"

    /** Maximum queue entries in one window (see [queueWindow]). */
    const val MAX_QUEUE = 100

    /** Rows kept before the active one in a windowed view. */
    private const val QUEUE_BEFORE = 10

    const val ART_ID_BASE = 1_000_000

    /**
     * The `[start, end)` slice of a `size`-entry queue to send. Keeps at most
     * [MAX_QUEUE] rows, starting [QUEUE_BEFORE] rows before [active] where
     * the queue allows it.
     *
     * @param active index of the active entry, or -1 when it is unknown —
     *   then the head is served.
     */
    fun queueWindow(size: Int, active: Int): IntRange {
        // Queues of 100 entries or fewer are sent whole, whatever the active index.
        if (size <= MAX_QUEUE) return 0 until size
        // For size 250: active 5 gives start 0, active 120 gives 110, and active 245 is clamped to
        // 150 so the window ends exactly at 250.
        val start =
            if (active < 0) 0 else (active - QUEUE_BEFORE).coerceIn(0, size - MAX_QUEUE)
        // Past that size the window is always exactly MAX_QUEUE rows and never runs past the
        // queue's end.
        return start until start + MAX_QUEUE
    }

    /**
     * Parse a queue id of at most 20 digits or '-'; null means the id is
     * malformed.
     */
    fun queueId(text: String?): Long? {
        val s = (text ?: "").trim()
        // '-' passes this filter anywhere, and 20 characters fit the longest signed Long.
        if (s.isEmpty() || s.length > 20 || s.any { !it.isDigit() && it != '-' }) return null
        // toLongOrNull still returns null for shapes like "-" or "1-2" and for values outside the
        // Long range.
        return s.toLongOrNull()
    }

    /** True for the supported transport actions. */
    fun validAction(action: String): Boolean =
        action == "playpause" || action == "next" || action == "prev" || action == "seek"

    /** Device media volume as a panel percentage (0–100); 0 when the stream reports no range. */
    fun volumePercent(
        volume: Int,
        max: Int,
    ): Int =
        if (max > 0) {
            // E.g. volume 7 of max 15 gives 700/15 = 46.67, rounded to 47; a volume above max
            // reads as 100.
            Math.round(volume.coerceIn(0, max) * 100f / max)
        } else {
            0
        }

    /** A panel percentage (0–100) to a raw stream step (0–[max]). */
    fun volumeStep(
        percent: Int,
        max: Int,
    ): Int =
        if (max > 0) Math.round(percent.coerceIn(0, 100) * max / 100f).coerceIn(0, max) else 0

    /** The audio state of the device stream as JSON — a percentage plus mute. */
    fun audioJson(
        volume: Int,
        max: Int,
        muted: Boolean,
    ): String = "{\"volume\":${volumePercent(volume, max)},\"muted\":$muted,\"canControl\":true,\"phone\":true}"

    /**
     * The queue as JSON: the track, the queue title, the active entry's id
     * (null when it is not in [items]), the total count, and the id-keyed rows
     * of the window around the active entry.
     */
    fun queueJson(
        t: PhoneTrack?,
        queueTitle: String?,
        activeId: Long,
        items: List<QueueEntry>,
    ): String {
        // Without a track the queue is not described at all.
        if (t == null) return "{\"none\":true}"
        // ai is -1 when activeId is not among the items; then the head of the queue is served and
        // "active" is null.
        val ai = items.indexOfFirst { it.id == activeId }
        // Initial capacity only, sized from the row count; the builder grows if needed.
        val sb = StringBuilder(min(items.size, MAX_QUEUE) * 96 + 256)
        // Only the queue title and the rows go through cut here.
        sb.append("{\"app\":").append(quote(t.app))
            .append(",\"title\":").append(quote(t.title))
            .append(",\"artist\":").append(quote(t.artist))
            .append(",\"playing\":").append(t.playing)
            .append(",\"queueTitle\":").append(quote(cut(queueTitle)))
            .append(",\"active\":").append(if (ai < 0) "null" else quote(activeId.toString()))
            .append(",\"total\":").append(items.size)
            .append(",\"items\":[")
        var first = true
        // queueWindow is bounded by items.size, so every i is a valid index.
        for (i in queueWindow(items.size, ai)) {
            val e = items[i]
            if (!first) sb.append(',')
            first = false
            // Ids are written as JSON strings, the same form as the quoted active id.
            sb.append("{\"id\":").append(quote(e.id.toString()))
                .append(",\"title\":").append(quote(cut(e.title)))
                .append(",\"artist\":").append(quote(cut(e.artist)))
                .append('}')
        }
        return sb.append("]}").toString()
    }

    /** JSON string: quotes, backslashes, and control characters escaped; other text passes through. */
    fun quote(s: String): String {
        val sb = StringBuilder(s.length + 2).append('"')
        for (c in s) {
            when {
                // Quote, backslash, newline, carriage return and tab get their short escapes.
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c.code < 0x20 ||
                    c.code == 0x2028 ||
                    c.code == 0x2029
                -> sb.append("\\u").append("%04x".format(c.code))
                else -> sb.append(c)
            }
        }
        return sb.append('"').toString()
    }
}
