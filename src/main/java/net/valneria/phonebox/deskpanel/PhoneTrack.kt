package net.valneria.phonebox.deskpanel

/**
 * One now-playing entry. Positions and durations are in milliseconds.
 */
data class PhoneTrack(
    val pkg: String,
    val app: String,
    val title: String,
    val artist: String,
    val album: String,
    val playing: Boolean,
    val posMs: Long,
    val durMs: Long,
    val canSeek: Boolean,
    val rate: Double,
    val artId: Int,
)
