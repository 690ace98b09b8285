package net.valneria.phonebox.deskpanel

/**
 * The activity-tick policy as a pure, Android-free decision.
 */
object StandbyPolicy {
    /** Whether a tick is allowed: only in "data" mode with the host neither alive nor locked. */
    fun tickOnHostAnswer(
        mode: String,
        hostAlive: Boolean,
        hostLocked: Boolean,
    ): Boolean = mode == "data" && !hostAlive && !hostLocked
}
