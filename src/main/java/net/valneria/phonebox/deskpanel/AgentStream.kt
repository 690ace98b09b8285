/*
 * Keeps one long-lived server-sent event connection to the agent open through AgentLink, parses
 * its frames into an event name and a payload, and hands them to deliver. start spawns a single
 * daemon worker running loop. The worker opens a request, publishes the body as current, and reads
 * frames until end of stream, a stop or a Wi-Fi rotation. It then sleeps for the time retryWait
 * gives and reconnects. running, generation, current and thread are shared with stop under gate,
 * and every delivery and cursor update rechecks the worker's generation under that lock.
 */
package net.valneria.phonebox.deskpanel

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap

/**
 * A server-sent event stream from the agent, read through [AgentLink]. It
 * reconnects with backoff, resumes from the last event id per computer, and
 * keeps at most one worker and one open stream at any time.
 *
 * Shutdown and replacement are one generation step under one lock, so only the
 * worker matching the current generation can reconnect, and nothing is
 * delivered after it stops.
 */
class AgentStream(
    private val link: AgentLink,
    private val path: String = "/api/stream",
    private val readTimeoutMs: Int = 8_000,
    private val retryMinMs: Long = 2_000L,
    private val retryMaxMs: Long = 2_000L,
    private val refusedRetryMs: Long = 2_000L,
    /** Called with the HTTP status, or null, when a connection attempt fails. */
    private val onFailure: ((Int?) -> Unit)? = null,
    private val rotateOnWifi: Boolean = true,
    private val wifiRotateMs: Long = WIFI_ROTATE_MS,
    /** The last event ids, kept per computer. */
    private val eventIds: EventIds? = null,
    /** Event name, payload. */
    private val deliver: (String, String) -> Unit
) {

    /**
     * The last event id seen per computer, so that a cursor for one computer
     * never resumes another.
     */
    class EventIds {
        /**
         * A concurrent map, so ids can be read and written without holding gate.
         */
        private val ids = ConcurrentHashMap<String, String>()
        fun get(computer: String): String? = ids[computer]
        fun set(computer: String, id: String) {
            ids[computer] = id
        }

        /**
         * Drops every cursor, so lookups return null for all computers afterwards.
         */
        fun clear() = ids.clear()
    }

    /**
     * Lock guarding running, generation, current and thread; it is also held around every
     * delivery, so a stop cannot interleave with one.
     */
    private val gate = Any()
    private var thread: Thread? = null

    @Volatile
    private var running = false

    /**
     * Advanced under the gate on every start and stop. A worker is valid only
     * while its generation is current, so a worker that was asked to stop cannot
     * keep reconnecting against a later start. Checks read through one
     * definition ([active]); the counter only changes under the gate.
     */
    @Volatile
    private var generation = 0

    /**
     * The body of the open session, kept so that stop can close it from its own thread.
     */
    @Volatile
    private var current: Closeable? = null

    /** Whether this worker may still reconnect: that is, it has not been stopped or replaced. */
    private fun active(gen: Int) = running && gen == generation

    fun start() {
        // The thread is built and recorded under the lock but started only after the lock is
        // released; a second start while running returns without creating anything.
        val worker = synchronized(gate) {
            if (running) return
            running = true
            val gen = ++generation
            Thread({ loop(gen) }, "agent-stream").apply {
                isDaemon = true
            }.also { thread = it }
        }
        worker.start()
    }

    fun stop() {
        // Bumping generation invalidates the current worker even if a later start sets running
        // back to true before that worker notices.
        val (stream, live) = synchronized(gate) {
            running = false
            generation++
            val taken = current to thread
            current = null
            thread = null
            taken
        }
        // The stream is closed and the thread interrupted outside the lock; close errors are
        // ignored, and the interrupt wakes a worker that is sleeping between retries.
        try {
            stream?.close()
        } catch (e: Exception) {
        }
        live?.interrupt()
    }

    /**
     * deliver runs while gate is held, so a stop blocks until an in-flight delivery finishes.
     */
    private fun dispatch(gen: Int, event: String, data: String) {
        // Re-checked under the gate, per event: a stop ends the session
        // immediately, even when the reader stayed open.
        synchronized(gate) { if (active(gen)) deliver(event, data) }
    }

    private fun loop(gen: Int) {
        // Counts consecutive failed attempts for the exponential backoff and is reset by any
        // session that opened.
        var failures = 0
        while (active(gen)) {
            var stream: Closeable? = null
            var opened = false
            var openFailed = false
            var failedStatus: Int? = null
            try {
                // The link receives a lookup from computer to saved event id; a null request is
                // treated as an offline failure and goes through the retry path.
                val request = link.stream(path, readTimeoutMs) { eventIds?.get(it) }
                    ?: throw IOException("offline")
                val route = request.route
                val reply = request.reply
                val computer = request.computer
                // A non-200 reply is closed unread, and its status is kept for onFailure and for
                // the 403 case of retryWait.
                if (reply.code != 200) {
                    failedStatus = reply.code
                    reply.body.close()
                    throw IOException("HTTP ${reply.code}")
                }
                // Publish the stream under the gate, then re-check: a stop can
                // advance the generation before this one is published. A stream
                // that lost that race is closed without ever being read, so it
                // can neither deliver nor be left open next to the worker that
                // replaced it.
                synchronized(gate) {
                    if (active(gen)) {
                        current = reply.body
                        stream = reply.body
                        opened = true
                    }
                }
                if (!opened) {
                    reply.body.close()
                    synchronized(gate) { if (current === stream) current = null }
                    return
                }
                BufferedReader(InputStreamReader(reply.body, Charsets.UTF_8)).use { reader ->
                    if (!active(gen)) return
                    // The route is only known once the request has returned, so it
                    // is reported in a local "open" event of this stream's own.
                    dispatch(gen, "open", """{"route":"${route.name.lowercase()}"}""")
                    // Session start time, which drives the Wi-Fi rotation check.
                    val openedAt = System.currentTimeMillis()
                    val data = StringBuilder()
                    var event = "message"
                    var lastId: String? = null
                    // Publishes one frame under the gate: a stop during the frame
                    // ends it before its cursor advances, so a superseded stream
                    // cannot persist an id it did not deliver.
                    fun endFrame(endingEvent: String, lines: String?, id: String?) {
                        synchronized(gate) {
                            if (!active(gen)) return
                            if (lines != null) deliver(endingEvent, lines)
                            // One update per frame, so the cursor and the delivery
                            // cannot disagree.
                            if (id != null) eventIds?.set(computer, id)
                        }
                    }
                    while (active(gen)) {
                        val line = reader.readLine() ?: break
                        // A stop during that read ends the session.
                        if (!active(gen)) break
                        when {
                            // A frame ends at the blank line; consecutive blank
                            // lines only flush the one that was open.
                            line.isEmpty() -> {
                                // A frame with only an id advances the cursor without delivering
                                // anything, and a frame with neither data nor an id does nothing.
                                // Example: the lines "data: a", "id: 7" and a blank line deliver
                                // message with payload a and then store 7.
                                if (data.isNotEmpty() || lastId != null) {
                                    endFrame(event, data.toString().ifEmpty { null }, lastId)
                                }
                                event = "message"
                                data.setLength(0)
                                lastId = null
                                // Rotation is between events, never in the middle
                                // of one frame's lines.
                                if (rotateOnWifi &&
                                    route == AgentLink.Route.WIFI &&
                                    System.currentTimeMillis() - openedAt > wifiRotateMs
                                ) {
                                    break
                                }
                            }
                            // Unrecognized lines, including comment lines that start with a colon,
                            // match no branch and are ignored; consecutive data lines are appended
                            // with no separator.
                            line.startsWith("event:") -> event = line.substring(6).trim()
                            line.startsWith("data:") -> data.append(line.substring(5).trimStart())
                            line.startsWith("id:") -> parseEventId(line)?.let { lastId = it }
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception before publication counts as a failed open, while one during
                // reading still counts as a session that opened.
                openFailed = !opened
            } finally {
                // Forget this worker's stream unless a stop already took it.
                synchronized(gate) { if (current === stream) current = null }
            }
            // Only a session that opened reports its close.
            if (opened) dispatch(gen, "close", "{}")
            // Only failures before opening reach onFailure, and only while this worker is still
            // current.
            when {
                opened -> failures = 0
                openFailed -> synchronized(gate) { if (active(gen)) onFailure?.invoke(failedStatus) }
            }
            // failures is read before it is incremented, so the first failure waits minMs shl 0,
            // which equals minMs.
            val wait = retryWait(
                opened = opened,
                failedWith = failedStatus,
                failures = failures,
                minMs = retryMinMs,
                maxMs = retryMaxMs,
                refusedMs = refusedRetryMs
            )
            if (!opened) failures++
            if (!active(gen)) return
            // Interrupted by a stop.
            try {
                // A stop's interrupt ends the sleep early, and the loop check then exits.
                Thread.sleep(wait)
            } catch (e: InterruptedException) {
            }
        }
    }

    companion object {
        /** Over Wi-Fi, a stream is reopened between events after this long. */
        const val WIFI_ROTATE_MS = 60_000L

        /**
         * An opened stream reconnects almost immediately; a 403 waits
         * [refusedMs]; any other failure backs off exponentially up to [maxMs].
         */
        fun retryWait(
            opened: Boolean,
            failedWith: Int?,
            failures: Int,
            minMs: Long,
            maxMs: Long,
            refusedMs: Long
        ): Long {
            // After a session that opened, the next attempt follows after 300 ms.
            if (opened) return 300
            if (failedWith == 403) return refusedMs
            // The shift is capped at 16 so it cannot grow without bound. Example: with minMs 500,
            // maxMs 8000 and failures 3, the wait is min(8000, 4000) = 4000; with failures 5 it is
            // min(8000, 16000) = 8000.
            return minOf(maxMs, minMs shl minOf(failures, 16))
        }

        /**
         * The id of an "id:" line when it is 1 to 18 digits; anything else is
         * ignored.
         */
        fun parseEventId(line: String): String? {
            if (!line.startsWith("id:")) return null
            // Only one optional space after the colon is dropped, as in SSE.
            val raw = line.substring(3).removePrefix(" ")
            // Example: "id: 42" yields 42, while "id:  42" keeps a leading space and is rejected;
            // 18 digits always fit in a Long.
            return raw.takeIf { it.length in 1..18 && it.all { char -> char in '0'..'9' } }
        }
    }
}
