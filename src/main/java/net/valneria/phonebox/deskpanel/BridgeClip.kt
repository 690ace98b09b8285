/*
 * Shortens a text for the confirmation dialog: at most MAX_LINES lines and MAX_CHARS characters are
 * shown, and the rest is counted in characters and in lines not shown at all.
 */
package net.valneria.phonebox.deskpanel

object BridgeClip {
    const val MAX_LINES = 12
    const val MAX_CHARS = 600

    /** What the dialog shows, and how much of the text it leaves out. */
    class Preview(val shown: String, val moreChars: Int, val moreLines: Int)

    fun preview(text: String): Preview {
        val lines = text.split('\n')
        var shown = lines.take(MAX_LINES).joinToString("\n").take(MAX_CHARS)
        // A cut never splits a surrogate pair.
        if (shown.length < text.length && shown.lastOrNull()?.isHighSurrogate() == true) shown = shown.dropLast(1)
        val moreChars = text.length - shown.length
        val moreLines = if (moreChars == 0) 0 else lines.size - (shown.count { it == '\n' } + 1)
        return Preview(shown, moreChars, moreLines)
    }
}
