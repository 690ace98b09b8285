/*
 * Gates search starts one network at a time: mayStart compares the caller's time with the last
 * start recorded by started plus a wait set by the miss count, and finished updates that count.
 */
package net.valneria.phonebox.deskpanel

/**
 * Paces searches per network: a search may start [FIRST_WAIT_MS] after the last one started,
 * the wait doubles with each miss after the first up to [LONGEST_WAIT_MS], and a find or a
 * change of network resets the count. The caller supplies the time.
 */
class SearchBackOff {
    private var network: String? = null
    private var misses = 0
    private var last = Long.MIN_VALUE / 2

    fun mayStart(network: String, nowMs: Long): Boolean {
        if (network != this.network) {
            this.network = network
            misses = 0
        }
        return nowMs - last >= waitMs(misses)
    }

    fun started(nowMs: Long) {
        last = nowMs
    }

    fun finished(network: String, found: Boolean) {
        if (found || network != this.network) {
            this.network = network
            misses = 0
        }
        if (!found) misses++
    }

    companion object {
        const val FIRST_WAIT_MS = 45_000L
        const val LONGEST_WAIT_MS = 600_000L

        fun waitMs(misses: Int): Long {
            // Misses 0 and 1 wait 45 s, 2 waits 90 s, 3 waits 180 s, 4 waits 360 s, and 5 or more
            // would reach 720 s but are capped at 600 s.
            val powers = (misses - 1).coerceIn(0, 4)
            return (FIRST_WAIT_MS shl powers).coerceAtMost(LONGEST_WAIT_MS)
        }
    }
}
