package net.valneria.phonebox.deskpanel

/**
 * What the last drain did — the one thing worth telling the user about.
 */
enum class NotificationOutcome {
    /** Nothing has been drained yet this process. */
    NONE,

    /** Written into a connected desk. */
    OK,

    /** The Mac's switch is off; nothing was sent. */
    MAC_OFF,

    /** The Mac could not be reached; the unsent notifications were put back. */
    UNREACHABLE,
}
