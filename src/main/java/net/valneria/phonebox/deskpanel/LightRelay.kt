/*
 * Rate-limits light-sensor readings to the page: a reading goes out at once when the last one sent
 * is at least MIN_GAP_MS old; otherwise the newest reading is held and handed out by flush once the
 * gap has passed. The caller supplies the times.
 */
package net.valneria.phonebox.deskpanel

/** Light readings for the page, at most one per [minGapMs]. */
class LightRelay(private val minGapMs: Long = MIN_GAP_MS) {
    private var sentAt: Long? = null
    private var held: Float? = null

    /** True when [lux] may go out now (it is recorded as sent); false holds it for [flush]. */
    @Synchronized
    fun offer(lux: Float, at: Long): Boolean {
        val last = sentAt
        if (last == null || at - last >= minGapMs) {
            sentAt = at
            held = null
            return true
        }
        held = lux
        return false
    }

    /** When the held reading may go out; null with nothing held. */
    @Synchronized
    fun dueAt(): Long? = if (held == null) null else (sentAt ?: 0L) + minGapMs

    /** The held reading once it is due (recorded as sent), else null. */
    @Synchronized
    fun flush(at: Long): Float? {
        val due = dueAt() ?: return null
        if (at < due) return null
        return held.also {
            held = null
            sentAt = at
        }
    }

    companion object {
        const val MIN_GAP_MS = 1_000L
    }
}
