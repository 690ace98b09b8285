/*
 * Checks the main-thread watchdog and the file-descriptor census, first end to end through the
 * PhoneBox log tag and then with injected clocks, posters and readers. MainThreadWatchdog takes a
 * clock, a way to post a probe and a report sink. FdCensus reads a directory of descriptor links
 * through a resolver, and Watch decides when a count is worth reporting.
 */
package net.valneria.phonebox.deskpanel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Job 22: a stuck main thread and descriptor growth reported to the log. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest : AgentTestBase() {
    @Test
    fun stuckMainThreadIsLoggedWithItsStackAndDescriptors() {
        panel()
        ShadowLog.clear()
        // The main looper stays still while the clock moves: the watchdog's probe never runs.
        val end = System.currentTimeMillis() + 20_000
        fun logged(start: String) = ShadowLog.getLogsForTag("PhoneBox").firstOrNull { it.msg.startsWith(start) }
        // The stall report ends with a census of the open descriptors.
        while (logged("open file descriptors: ") == null && System.currentTimeMillis() < end) {
            // Each pass moves the emulated clock on by 11 seconds, and the real sleep gives
            // background work time to run.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
            Thread.sleep(1_000)
        }
        // The stall report must contain stack frames, which are lines starting with four spaces
        // and "at".
        assertTrue(logged("main thread silent for ")!!.msg.contains("\n    at "))
        assertTrue(logged("open file descriptors: ") != null)
    }

    @Test
    fun watchdogReportsOnceAStallAndResetsWhenTheProbeRuns() {
        var now = 0L
        val probes = ArrayList<Runnable>()
        val reports = ArrayList<Long>()
        // tick posts a probe and reports once that probe has stayed pending for longer than
        // stallMs.
        val watchdog = MainThreadWatchdog({ now }, { probes += it }, { reports += it }, stallMs = 100)
        watchdog.tick()
        now = 99; watchdog.tick()
        now = 150; watchdog.tick()
        now = 300; watchdog.tick()
        // At 99 the 100 ms limit is not yet reached, and at 150 one report is made with the value
        // 150. At 300 the same stall is not reported again, and no second probe is posted while
        // the first is still pending.
        assertEquals(listOf(150L), reports)
        assertEquals(1, probes.size)
        probes[0].run()
        watchdog.tick()
        // Running the probe ends the stall, so the next tick posts a new one.
        assertEquals(2, probes.size)
    }

    @Test
    fun censusCountsByKindAndWatchReportsAtSteps() {
        val dir = Files.createTempDirectory("fd").toFile()
        val targets = mapOf("0" to "socket:[1]", "1" to "pipe:[2]", "2" to "anon_inode:[eventfd]", "3" to "/dev/ashmem",
            "4" to "/dev/null", "5" to "anon_inode:[sync_file]", "6" to "/data/x", "7" to "gone", "8" to "socket:[3]")
        targets.keys.forEach { File(dir, it).createNewFile() }
        // The resolver throws for "gone", and that descriptor is counted as unknown instead of
        // failing the whole census.
        val counts = FdCensus.take(dir) { path -> targets.getValue(File(path).name).also { check(it != "gone") } }
        // The summary gives the total, then the kinds by count, highest first, with ties in name
        // order.
        assertEquals("9 (socket 2, device 1, eventfd 1, file 1, memory 1, pipe 1, sync 1, unknown 1)", FdCensus.summary(counts))
        // A missing directory gives an empty map.
        assertEquals(emptyMap<String, Int>(), FdCensus.take(File(dir, "missing")))
        assertEquals("epoll", FdCensus.kindOf("anon_inode:[eventpoll]"))
        assertEquals("dmabuf", FdCensus.kindOf("/dmabuf:"))

        val watch = FdCensus.Watch(first = 10)
        assertNull(watch.check(mapOf("file" to 9)))
        assertEquals("17 (file 17)", watch.check(mapOf("file" to 17)))
        // After 17 is reported over the first mark of 10, counts stay silent up to 509 and report
        // again at 510. The SDK 27 watch reports 500 at once, while the SDK 28 watch does not.
        assertNull(watch.check(mapOf("file" to 509)))
        assertEquals("510 (file 510)", watch.check(mapOf("file" to 510)))
        assertEquals("500 (file 500)", FdCensus.Watch.forSdk(27).check(mapOf("file" to 500)))
        assertNull(FdCensus.Watch.forSdk(28).check(mapOf("file" to 500)))
    }
}
