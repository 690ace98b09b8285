/*
 * Rate-limits refreshes per string key. A grant is recorded only when it is allowed, so refused
 * calls never push the window forward.
 */
package net.valneria.phonebox.deskpanel

/**
 * Keeps an [everyMs] floor between refreshes of the same key.
 */
class RefreshThrottle(private val everyMs: Long) {

    private val lastGranted = HashMap<String, Long>()

    /** True when [key] may be refreshed at [nowMs]; records the grant. */
    @Synchronized
    fun allow(key: String, nowMs: Long): Boolean {
        val last = lastGranted[key]
        // With everyMs 1000 and a grant at 5000, a call at 5999 is refused and a call at 6000 is
        // allowed.
        if (last != null && nowMs - last < everyMs) return false
        lastGranted[key] = nowMs
        return true
    }
}
