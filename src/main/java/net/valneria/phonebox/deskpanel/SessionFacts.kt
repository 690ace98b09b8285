package net.valneria.phonebox.deskpanel

/**
 * Value bundling a package name with three playback flags.
 */
data class SessionFacts(val pkg: String, val playing: Boolean, val paused: Boolean, val hasTitle: Boolean)
