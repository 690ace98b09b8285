/*
 * Classifies a NotificationInfo as send, send as missed call, or skip. decide runs fixed stages in
 * order: it rejects this app's own notifications, group summaries and empty text. Next, a call
 * card from an in-call UI can pass on the dialer's permission. Then comes the app allowlist
 * through appAllowed, and finally the category rules. gatePackage reuses IN_CALL_UIS to pick which
 * package a decision is checked against.
 */
package net.valneria.phonebox.deskpanel

import android.app.Notification

/**
 * Decides whether a notification is forwarded to the desk, from its package,
 * flags, category and text.
 *
 * This is allowlist-only: an app's notifications are forwarded when it is in
 * the allowed set, or when every app is allowed.
 */
class NotificationFilter(
    private val allowed: () -> Set<String>,
    /** This app's own package, whose notifications are never forwarded. */
    private val ownPackage: String,
    /**
     * The default dialer's package. A call notification posted by an in-call
     * UI passes when this dialer is allowed.
     */
    private val dialer: () -> String? = { null },
    /**
     * Whether every app's notifications may be forwarded, not just the ones
     * individually ticked.
     */
    private val allApps: () -> Boolean = { false },
) {
    enum class Decision {
        /** Forward as-is. */
        SEND,
        /** Forward as a missed-call notification. */
        SEND_AS_MISSED_CALL,
        /** Do not forward. */
        SKIP,
    }

    // Text is checked with isBlank, so a notification whose title and text are only whitespace is
    // also skipped.
    fun decide(n: NotificationInfo): Decision {
        // Never this app's own notifications, and never group summaries.
        if (n.pkg == ownPackage || n.groupSummary) return Decision.SKIP
        // A notification with nothing to show is not worth a frame.
        if (n.title.isBlank() && n.text.isBlank()) return Decision.SKIP

        // A call card from an in-call UI is answered for the default dialer; the call rule below
        // still applies to it.
        var forDialer = false
        if (n.category == Notification.CATEGORY_CALL && n.callStyle && n.pkg in IN_CALL_UIS) {
            val dialer = dialer()
            // If the dialer is unknown or not allowed, the card falls through, and the in-call
            // UI's own package must then be allowed.
            forDialer = dialer != null && dialer in allowed()
        }
        // For example, with allApps off and allowed = {a}, a notification from b stops here.
        if (!forDialer && !appAllowed(allApps(), allowed(), n.pkg)) return Decision.SKIP

        // Missed calls are sent even when ongoing; notifications in other non-call categories are
        // skipped while ongoing.
        return when (n.category) {
            Notification.CATEGORY_MISSED_CALL -> Decision.SEND_AS_MISSED_CALL
            // A call goes only while it is incoming or can be answered.
            Notification.CATEGORY_CALL ->
                if (!n.callStyleIncoming && !n.hasAnswerAction) Decision.SKIP else Decision.SEND
            else -> if (n.ongoing) Decision.SKIP else Decision.SEND
        }
    }

    companion object {
        /** Packages that post call notifications on behalf of the default dialer. */
        val IN_CALL_UIS: Set<String> = setOf("com.samsung.android.incallui")
    }
}

/**
 * Whether an app's notifications may be forwarded at all: every app when
 * [allApps] is on, otherwise only the allowed ones.
 */
internal fun appAllowed(allApps: Boolean, allowed: Set<String>, pkg: String): Boolean =
    allApps || pkg in allowed

/**
 * The package to answer for: the default dialer when an in-call UI posted the
 * notification and a dialer is known, otherwise the posting package.
 */
internal fun gatePackage(defaultDialer: String?, postingPackage: String): String =
    if (postingPackage in NotificationFilter.IN_CALL_UIS && defaultDialer != null) {
        // Only an in-call UI package is replaced, and only by a known dialer; with a null dialer
        // the posting package is returned as it is.
        defaultDialer
    } else {
        postingPackage
    }
