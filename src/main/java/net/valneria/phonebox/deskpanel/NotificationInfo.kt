package net.valneria.phonebox.deskpanel

/** Facts about one notification, already pulled out of the messy Android types. */
data class NotificationInfo(
    val pkg: String,
    /** The notification's key. */
    val key: String,
    val ongoing: Boolean,
    val groupSummary: Boolean,
    val category: String?,
    /** Is this a CallStyle incoming-call notification? */
    val callStyleIncoming: Boolean,
    /** Does it carry an answer action? */
    val hasAnswerAction: Boolean,
    val title: String,
    val text: String,
    /** Posting time. */
    val time: Long,
    /** Carries a CallStyle template at all. */
    val callStyle: Boolean = false,
)
