/*
 * Runs AgentStream against a paired agent and puts every delivered (event, data) pair into a
 * queue. next() drains that queue, skipping other event names, and fails after 10 seconds without
 * a match. The live test stops and restarts the stream to check two things: that the shared
 * EventIds keeps the last id per computer, and that a clipboard change made while stopped still
 * arrives after the reconnect. Unit tests cover id parsing, retry waits and RefreshThrottle.
 */
package net.valneria.phonebox.deskpanel

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: the live stream from /api/stream, resumed per computer after a reconnect. */
@RunWith(RobolectricTestRunner::class)
class StreamTest : AgentTestBase() {
    private val events = LinkedBlockingQueue<Pair<String, String>>()

    private fun next(name: String): String {
        while (true) {
            val (event, data) = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name event")
            if (event == name) return data
        }
    }

    @Test
    fun deliversEventsAndResumesAfterTheLastId() {
        pair()
        val link = AgentLink(app)
        val ids = AgentStream.EventIds()
        // Retry waits fixed at 100 ms keep reconnects quick. The EventIds instance passed in is
        // what carries the last id from one start() to the next.
        val stream = AgentStream(link, retryMinMs = 100, retryMaxMs = 100, eventIds = ids) { e, d -> events.add(e to d) }
        try {
            stream.start()
            assertEquals("""{"route":"wifi"}""", next("open"))
            assertEquals("Desk PC", JSONObject(next("state")).getString("name"))
            agent.setClipboard("one")
            next("clipboard")
            // The id is stored under the stream's lock just after the delivery, so it is read after stop().
            stream.stop()
            val computer = link.activePc()!!.id
            val seen = ids.get(computer)!!
            events.clear()
            // This second change raises the clipboard version to 2 while no stream is open. It
            // must be replayed from the stored id.
            agent.setClipboard("two")
            stream.start()
            next("open")
            // The event sent while the stream was down arrives after the reconnect.
            assertEquals(2, JSONObject(next("clipboard")).getInt("version"))
            stream.stop()
            assertTrue(ids.get(computer)!!.toLong() > seen.toLong())
        } finally {
            stream.stop()
            link.close()
        }
        events.clear()
        // 300 ms spans three of the 100 ms retry waits, so a stream still running after stop()
        // would have had time to deliver an event.
        Thread.sleep(300)
        assertTrue("nothing is delivered after stop", events.isEmpty())
    }

    @Test
    fun eventIdsAndRetryWaits() {
        // An id takes at most one space after the colon and digits only. Two spaces, a letter, or
        // the 19-digit value all give null.
        assertEquals("42", AgentStream.parseEventId("id: 42"))
        assertEquals("7", AgentStream.parseEventId("id:7"))
        assertNull(AgentStream.parseEventId("id:  42"))
        assertNull(AgentStream.parseEventId("id: 1234567890123456789"))
        assertNull(AgentStream.parseEventId("id: 4a"))
        // Worked waits with a 500 minimum and an 8000 maximum: a true first argument gives a fixed
        // 300, and a 403 gives the last argument, 9000, even at attempt 0. Attempt 3 after a 500
        // gives 500 × 2³ = 4000, and attempt 40 is capped at 8000.
        assertEquals(300, AgentStream.retryWait(true, null, 5, 500, 8000, 9000))
        assertEquals(9000, AgentStream.retryWait(false, 403, 0, 500, 8000, 9000))
        assertEquals(4000, AgentStream.retryWait(false, 500, 3, 500, 8000, 9000))
        assertEquals(8000, AgentStream.retryWait(false, null, 40, 500, 8000, 9000))
    }

    @Test
    fun refreshThrottleKeepsItsFloorPerKey() {
        // Floor of 1000 ms per key: "a" at 5000 passes, and 5999 is 999 later and refused. "b" has
        // its own clock. 6000 is exactly 1000 later and passes, and 6500 is refused because the
        // 6000 call restarted the wait.
        val throttle = RefreshThrottle(1000)
        assertTrue(throttle.allow("a", 5000))
        assertFalse(throttle.allow("a", 5999))
        assertTrue(throttle.allow("b", 5999))
        assertTrue(throttle.allow("a", 6000))
        assertFalse(throttle.allow("a", 6500))
    }
}
