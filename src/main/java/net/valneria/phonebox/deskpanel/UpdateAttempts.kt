/*
 * Tracks one update slot through idle, running, installing and confirm phases, and copies a stream
 * under a byte cap and a deadline. begin hands out a rising token, and installing, confirming and
 * end act only on the latest token, so calls from a superseded attempt fall through. All state is
 * read and written under the instance lock.
 */
package net.valneria.phonebox.deskpanel

import java.io.InputStream
import java.io.OutputStream

/**
 * Hands out one token per update attempt, so a superseded attempt can tell it is no longer the
 * current one. A running attempt holds the slot for [runningStaleMs] and an installing one for
 * [installingMs]; after that a new attempt may take over.
 */
class UpdateAttempts(
    private val runningStaleMs: Long,
    private val installingMs: Long,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Only RUNNING and INSTALLING hold the slot in begin, so a new attempt can replace one in
     * CONFIRM at once.
     */
    enum class Phase { IDLE, RUNNING, INSTALLING, CONFIRM }

    private var phase = Phase.IDLE
    private var token = 0
    private var startedAt = 0L

    val current: Phase @Synchronized get() = phase

    /** Claims the single update slot, or `null` while a live one already holds it. */
    @Synchronized fun begin(): Int? {
        val t = now()
        // Example: with runningStaleMs 60000 and a start at 1000, begin returns null until now
        // reaches 61000 and takes over from then on.
        if (phase == Phase.RUNNING && t - startedAt < runningStaleMs) return null
        if (phase == Phase.INSTALLING && t - startedAt < installingMs) return null
        phase = Phase.RUNNING
        startedAt = t
        // Tokens start at 1, so a token of 0 means none was handed out yet, which isCurrent relies
        // on.
        return ++token
    }

    /** Moves the current running attempt to installing; ignored for any other attempt or phase. */
    @Synchronized fun installing(attempt: Int) {
        if (attempt != token || phase != Phase.RUNNING) return
        phase = Phase.INSTALLING
        // The clock restarts here, so installingMs is measured from the switch to installing, not
        // from begin.
        startedAt = now()
    }

    /** Marks the current attempt as waiting on the confirmation dialog. */
    @Synchronized fun confirming(attempt: Int): Boolean {
        if (attempt != token) return false
        phase = Phase.CONFIRM
        return true
    }

    @Synchronized fun end(attempt: Int): Boolean {
        if (attempt != token) return false
        phase = Phase.IDLE
        startedAt = 0
        return true
    }

    /**
     * Whether [attempt] is the current one. While no attempt has begun yet, the first positive value
     * seen is adopted as the current one.
     */
    @Synchronized fun isCurrent(attempt: Int): Boolean {
        if (token == 0 && attempt > 0) token = attempt
        return attempt == token
    }

    /** The attempt id only while the confirmation dialog owns the slot; `null` otherwise. */
    @Synchronized fun confirmingAttempt(): Int? = if (phase == Phase.CONFIRM) token else null
}

/**
 * Copies an HTTP body to [out] with a hard byte ceiling and a wall-clock deadline.
 * Returns false when either limit trips or when [stop] turns true.
 */
fun copyApkBody(
    body: InputStream,
    out: OutputStream,
    maxBytes: Long,
    deadline: Long,
    now: () -> Long = System::currentTimeMillis,
    stop: () -> Boolean,
): Boolean {
    val buffer = ByteArray(65536)
    var received = 0L
    while (true) {
        val read = body.read(buffer)
        if (read < 0) return true
        received += read
        // The chunk that pushes the count past maxBytes is never written; stop and the deadline
        // are checked once per read of up to 64 KiB.
        if (received > maxBytes || stop() || now() > deadline) return false
        out.write(buffer, 0, read)
    }
}
