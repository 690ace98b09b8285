package net.valneria.phonebox.deskpanel

/** One entry of a phone player's queue, keyed by the player's queue id. */
data class QueueEntry(val id: Long, val title: String, val artist: String)
