/*
 * The notifications waiting to go to the computer, with a mark that says which drain owns them.
 * Every add, clear and mark moves the mark on, so a drain holding an older mark knows newer work
 * replaced it. All methods lock the instance, which callers also hold around compound steps.
 */
package net.valneria.phonebox.deskpanel

/** Items waiting to be sent, each kept at most [maxAgeMs] from when it was added. */
class DeliveryQueue<T>(
    private val maxAgeMs: Long = 10 * 60_000L,
    private val capacity: Int = 100,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** One waiting item and when it was added. */
    class Entry<T>(val item: T, val at: Long)

    private val entries = ArrayDeque<Entry<T>>()
    private var current = 0

    /** Queues [item] (the oldest goes past [capacity]) and returns the mark that now owns the queue. */
    @Synchronized
    fun add(item: T): Int {
        entries.addLast(Entry(item, now()))
        while (entries.size > capacity) entries.removeFirst()
        return ++current
    }

    /** Claims the queue for a new drain: older marks are no longer current. */
    @Synchronized
    fun mark(): Int = ++current

    @Synchronized
    fun isCurrent(mark: Int): Boolean = mark == current

    /** Drops everything while [mark] is current; false, dropping nothing, otherwise. */
    @Synchronized
    fun clearIfCurrent(mark: Int): Boolean {
        if (mark != current) return false
        entries.clear()
        return true
    }

    /** Takes everything while [mark] is current; null otherwise. */
    @Synchronized
    fun takeIfCurrent(mark: Int): List<Entry<T>>? {
        if (mark != current) return null
        return entries.toList().also { entries.clear() }
    }

    /** Whether [entry] is young enough to be worth sending. */
    fun isFresh(entry: Entry<T>): Boolean = now() - entry.at <= maxAgeMs

    /** Drops everything and ends every drain. */
    @Synchronized
    fun clear() {
        entries.clear()
        current++
    }

    /** Puts [unsent] back in front, in order, while [mark] is current; true when it did. */
    @Synchronized
    fun restore(unsent: List<Entry<T>>, mark: Int): Boolean {
        if (mark != current) return false
        unsent.asReversed().forEach { entries.addFirst(it) }
        while (entries.size > capacity) entries.removeLast()
        return true
    }
}
