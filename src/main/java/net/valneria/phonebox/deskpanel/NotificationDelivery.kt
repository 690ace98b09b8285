/*
 * Drains the pending-notification queue one batch at a time, each batch identified by an int mark
 * from the queue. drain checks for a stale mark and both switches before taking items. It then
 * rechecks the phone switch, the mark and the app gate for each item. The send runs outside the
 * queue lock, but its result is handled under that lock, so no newer batch can slip in between the
 * mark check and the queue change.
 */
package net.valneria.phonebox.deskpanel

/**
 * Decides what is done with the notifications waiting on the phone, and does
 * it: the switches are read at send time, and a batch that newer work has
 * replaced stops.
 *
 * What state the switches are in, whether a notification may be forwarded,
 * and how to send one are all arguments.
 */
class NotificationDelivery(
    /** Gate-passed notifications that have not been sent. */
    private val queue: DeliveryQueue<Pending>,
    /** Forwarding at all, read at send time. */
    private val phoneSwitchOn: () -> Boolean,
    /** Forwarding this app's notifications, read at send time. */
    private val appAllowed: (String) -> Boolean,
    /** The Mac's switch, read at send time. */
    private val macSwitchOn: () -> Boolean,
    private val send: (String) -> SendResult,
    /** What happened to this batch, for the status row. */
    private val onOutcome: (NotificationOutcome) -> Unit,
    /** A definite "off" from the Mac. */
    private val markMacOff: () -> Unit,
    /** Confirmation that the Mac is on. */
    private val markMacOn: () -> Unit,
) {
    class Pending(val pkg: String, val body: String)

    /**
     * Sends everything queued under [mark], in order, stopping as soon as the
     * mark is no longer current.
     *
     * Returns false, except after a send that could not reach the Mac, where
     * it returns what putting the unsent items back into the queue returned.
     */
    fun drain(mark: Int = queue.mark()): Boolean {
        // A stale mark means newer work already owns the queue, so it is left alone.
        if (!queue.isCurrent(mark)) return false
        if (!phoneSwitchOn()) {
            queue.clearIfCurrent(mark)
            return false
        }
        if (!macSwitchOn()) {
            // Dropped, and reported only if this batch was still the current one.
            synchronized(queue) {
                if (queue.clearIfCurrent(mark)) onOutcome(NotificationOutcome.MAC_OFF)
            }
            return false
        }
        // A null from takeIfCurrent ends the drain with nothing sent.
        val items = queue.takeIfCurrent(mark) ?: return false
        for ((index, entry) in items.withIndex()) {
            if (!phoneSwitchOn()) {
                // Forwarding was turned off mid-batch: nothing more goes out.
                queue.clearIfCurrent(mark)
                return false
            }
            // Re-checked per item, for the same reason as the switch.
            if (!queue.isCurrent(mark)) return false
            // Stale items, and items whose app is no longer allowed, are dropped silently, with no
            // outcome reported.
            if (!queue.isFresh(entry) || !appAllowed(entry.item.pkg)) continue

            // The send runs without holding the queue lock.
            val result = send(entry.item.body)
            synchronized(queue) {
                // Newer work may have replaced this batch while the send was in flight.
                if (!queue.isCurrent(mark)) return false
                when (result) {
                    SendResult.OK -> {
                        markMacOn()
                        // OK is reported for each item sent, so the status row follows every
                        // delivery.
                        onOutcome(NotificationOutcome.OK)
                    }
                    SendResult.OFF -> {
                        // This clears the whole queue, not only this mark's items.
                        queue.clear()
                        markMacOff()
                        onOutcome(NotificationOutcome.MAC_OFF)
                        return false
                    }
                    // Too large for this body; the rest still goes.
                    SendResult.TOO_LARGE -> {}
                    SendResult.UNREACHABLE, SendResult.UNKNOWN, SendResult.PAIR_AGAIN -> {
                        onOutcome(NotificationOutcome.UNREACHABLE)
                        // The item that failed and everything after it go back,
                        // in their order.
                        return queue.restore(items.drop(index), mark)
                    }
                }
            }
        }
        return false
    }
}
