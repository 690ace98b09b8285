/*
 * Tallies this process's open descriptors by kind and turns the tally into a report line. take
 * lists the descriptor directory, resolves each entry through readLink and buckets the target with
 * kindOf. The resulting map goes either straight to summary or to a Watch, which formats it only
 * once the total has crossed its moving threshold. Both take parameters can be replaced, so the
 * counting can run against any directory and link reader.
 */
package net.valneria.phonebox.deskpanel

import android.system.Os
import java.io.File

/**
 * Counts the process's open file descriptors by what they point at.
 *
 * A process that leaks descriptors runs steadily until it reaches the limit
 * and stops working, with nothing else failing first.
 *
 * The targets under /proc/self/fd look like `socket:[184221]`, `anon_inode:[eventfd]`,
 * `/dev/graphics/fb0` — the prefix says what kind.
 */
object FdCensus {

    /**
     * What the kernel calls the descriptor, as a short word for it.
     */
    fun kindOf(target: String): String = when {
        target.startsWith("socket:") -> "socket"
        target.startsWith("pipe:") -> "pipe"
        // Bracket characters are stripped from both ends, so `anon_inode:[eventfd]` yields
        // `eventfd`; any inode name not listed here becomes anon.
        target.startsWith("anon_inode:") -> when (target.removePrefix("anon_inode:").trim('[', ']')) {
            "eventfd" -> "eventfd"
            "eventpoll" -> "epoll"
            "dmabuf" -> "dmabuf"
            "sync_file", "sync_fence" -> "sync"
            else -> "anon"
        }
        // This test must stay above the general /dev/ branch, or `/dev/ashmem` targets would be
        // counted as device.
        target.startsWith("/dev/ashmem") || target.startsWith("/memfd:") -> "memory"
        target.startsWith("/dmabuf") -> "dmabuf"
        target.startsWith("/dev/") -> "device"
        else -> "file"
    }

    /**
     * Every open descriptor of this process, counted by kind.
     *
     * A descriptor whose target cannot be read is counted as "unknown". A
     * directory that cannot be listed gives an empty map.
     */
    fun take(
        dir: File = File("/proc/self/fd"),
        readLink: (String) -> String = { Os.readlink(it) },
    ): Map<String, Int> {
        val counts = HashMap<String, Int>()
        val names = dir.list() ?: return counts
        for (name in names) {
            val kind = try {
                // Any exception from readLink, such as an entry closed after the listing was
                // taken, lands in the unknown bucket instead of ending the census.
                kindOf(readLink(File(dir, name).path))
            } catch (_: Exception) {
                "unknown"
            }
            counts[kind] = (counts[kind] ?: 0) + 1
        }
        return counts
    }

    /**
     * `"470 (dmabuf 154, pipe 150, socket 146, anon 18, eventfd 2)"`.
     *
     * Biggest first, ties by name.
     */
    fun summary(counts: Map<String, Int>): String {
        val total = counts.values.sum()
        // Entries sort by count descending, then by kind name, so {pipe 3, socket 3, file 1} gives
        // "7 (pipe 3, socket 3, file 1)", and an empty map gives "0 ()".
        return "$total (${counts.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).joinToString(", ") { "${it.key} ${it.value}" }})"
    }

    /**
     * Reports once the process is holding at least this many, and again every
     * [REPORT_STEP] after.
     */
    const val FIRST_REPORT = 1000

    /** How far it must climb again after a report before the next one. */
    const val REPORT_STEP = 500

    /**
     * Reports the total when it reaches the next threshold, then moves the
     * threshold past it. Returns null while the total stays below it.
     */
    class Watch(first: Int = FIRST_REPORT) {
        private var next = first

        @Synchronized
        fun check(counts: Map<String, Int>): String? {
            val total = counts.values.sum()
            if (total < next) return null
            // The threshold advances in whole steps until it is above the total. At 1730 it goes
            // 1000, 1500, 2000, so a jump over several steps gives one report, and the next comes
            // only at 2000.
            while (next <= total) next += REPORT_STEP
            return summary(counts)
        }

        companion object {
            /**
             * Until Android 9 an app may hold only 1024 descriptors, so the first report comes at
             * half of [FIRST_REPORT] there; later releases allow far more.
             */
            fun forSdk(sdkInt: Int): Watch = Watch(if (sdkInt < 28) FIRST_REPORT / 2 else FIRST_REPORT)
        }
    }
}
