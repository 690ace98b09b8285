/*
 * Caches a reachability answer so callers can skip probing while it is fresh. Callers ask
 * decide(), and on null they probe and report ok() or down(). Each of those sets its own deadline
 * and zeroes the other, and unsure() drops only an ok. All methods synchronize on the instance.
 */
package net.valneria.phonebox.deskpanel

import android.os.SystemClock

/**
 * Remembers the last probe answer for a while: an ok holds for [okForMs], a down for
 * [downForMs]. Times come from [clock], monotonic by default.
 */
class UsbHealth(
    private val okForMs: Long = 10_000,
    private val downForMs: Long = 15_000,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() }
) {
    private var downUntil = 0L
    private var okUntil = 0L

    /** True while an ok is remembered, false while a down is, null when a probe is needed. */
    @Synchronized
    fun decide(): Boolean? {
        val now = clock()
        return when {
            // With the defaults, down() at time 1000 makes decide return false until 16000 and
            // null from then on.
            now < okUntil -> true
            now < downUntil -> false
            else -> null
        }
    }

    /** The destination answered. */
    @Synchronized
    fun ok() {
        okUntil = clock() + okForMs
        downUntil = 0
    }

    /** The destination did not answer. */
    @Synchronized
    fun down() {
        downUntil = clock() + downForMs
        okUntil = 0
    }

    /** Forgets a remembered ok; a remembered down stays. */
    @Synchronized
    fun unsure() {
        okUntil = 0
    }
}
