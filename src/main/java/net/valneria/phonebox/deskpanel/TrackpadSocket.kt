/*
 * Keeps one long request open to the active computer over Wi-Fi and writes each trackpad event into
 * it as a JSON line: a chunked POST to /api/trackpad/stream on the pinned connection, which the
 * agent reads line by line as the chunks arrive. One writer thread opens, writes and closes, so the
 * events keep their order. send answers false while no request is open for the active computer
 * (and starts opening one), so the caller sends that event another way.
 */
package net.valneria.phonebox.deskpanel

import java.io.OutputStream
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

/** Trackpad events to the active computer over one open request. */
class TrackpadSocket(private val link: AgentLink) {

    private class Open(val pc: String, val connection: HttpsURLConnection, val out: OutputStream)

    private val writer = Executors.newSingleThreadExecutor { Thread(it, "trackpad-socket").apply { isDaemon = true } }
    @Volatile private var open: Open? = null
    @Volatile private var opening = false

    /** Queues the event on the open request; false when none is open for the active computer. */
    fun send(type: String, dx: Float, dy: Float, delta: Float): Boolean {
        val pc = link.activePc() ?: return false
        val current = open
        if (current == null || current.pc != pc.id) {
            connect(pc)
            return false
        }
        val line = ("{\"type\":\"$type\",\"dx\":$dx,\"dy\":$dy,\"delta\":$delta}\n").toByteArray(Charsets.UTF_8)
        return try {
            writer.execute {
                try {
                    current.out.write(line)
                    current.out.flush()
                } catch (_: Exception) {
                    // The request broke: the next event opens a new one.
                    drop(current)
                }
            }
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    private fun connect(pc: AgentLink.Pc) {
        if (opening) return
        opening = true
        try {
            writer.execute {
                try {
                    open?.let { drop(it) }
                    val host = link.hostsOf(pc).getOrNull(link.preferredHost) ?: pc.hosts.firstOrNull()
                    if (host != null) {
                        val c = (URL("https://$host:${pc.port}/api/trackpad/stream").openConnection()
                            as HttpsURLConnection).apply {
                            sslSocketFactory = link.getPinnedFactory(pc.id)
                            hostnameVerifier = HostnameVerifier { _, _ -> true }
                            connectTimeout = 1_500
                            instanceFollowRedirects = false
                            requestMethod = "POST"
                            doOutput = true
                            setChunkedStreamingMode(0)
                            setRequestProperty("Content-Type", "application/x-ndjson")
                            setRequestProperty("Authorization", "Bearer ${pc.token}")
                        }
                        open = Open(pc.id, c, c.outputStream)
                    }
                } catch (_: Exception) {
                    // Not reachable now; events go the other way until a later send opens it.
                } finally {
                    opening = false
                }
            }
        } catch (_: RejectedExecutionException) {
            opening = false
        }
    }

    private fun drop(which: Open) {
        if (open === which) open = null
        try { which.out.close(); which.connection.responseCode } catch (_: Exception) { }
        which.connection.disconnect()
    }

    /** Ends the open request, if any; a later send opens a new one. */
    fun close() {
        val current = open ?: return
        open = null
        try { writer.execute { drop(current) } } catch (_: RejectedExecutionException) { }
    }
}
