/*
 * Notices a main thread that stops answering. Each tick, run off the main thread, posts a probe to
 * the main thread unless one is still waiting; a probe that has waited STALL_MS or more is reported
 * once, with how long it has waited. A probe that runs clears the wait, and the next tick posts a new
 * one.
 */
package net.valneria.phonebox.deskpanel

/**
 * A main-thread watchdog: [uptime] is the clock, [post] puts a probe on the main thread and
 * [report] receives how long the main thread has been silent.
 */
class MainThreadWatchdog(
    private val uptime: () -> Long,
    private val post: (Runnable) -> Unit,
    private val report: (Long) -> Unit,
    private val stallMs: Long = STALL_MS,
) {
    private var postedAt: Long? = null
    private var reported = false

    fun tick() {
        val now = uptime()
        val silent = synchronized(this) {
            val since = postedAt
            if (since == null) {
                postedAt = now
                reported = false
                null
            } else if (!reported && now - since >= stallMs) {
                reported = true
                now - since
            } else {
                return
            }
        }
        if (silent != null) report(silent) else post(Runnable { synchronized(this) { postedAt = null } })
    }

    companion object {
        const val STALL_MS = 10_000L

        /** The thread's name and stack, one frame a line. */
        fun stack(thread: Thread): String =
            thread.name + "\n" + thread.stackTrace.joinToString("\n") { "    at $it" }
    }
}
