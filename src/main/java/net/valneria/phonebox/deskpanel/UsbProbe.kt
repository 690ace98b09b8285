/*
 * Sorts a host and port into reachable, refused or stalled within about connectMs plus
 * handshakeMs. check opens a plain socket, maps a connect timeout to STALLED and any other connect
 * error to REFUSED, then layers TLS over that same socket and treats any handshake error as
 * STALLED.
 */
package net.valneria.phonebox.deskpanel

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Probes a host: a TCP connect with a timeout, then a TLS handshake over that connection.
 */
object UsbProbe {

    enum class Result {
        /** Connected and completed the handshake. */
        REACHABLE,
        /** The connect failed. */
        REFUSED,
        /** The connect timed out, or the handshake failed or timed out. */
        STALLED,
    }

    fun check(
        factory: SSLSocketFactory,
        host: String,
        port: Int,
        connectMs: Int = 400,
        handshakeMs: Int = 1500
    ): Result {
        val plain = Socket()
        return try {
            try {
                plain.connect(InetSocketAddress(host, port), connectMs)
            } catch (e: SocketTimeoutException) {
                return Result.STALLED
            } catch (e: Exception) {
                return Result.REFUSED
            }
            try {
                // The read timeout on the underlying socket bounds each wait for the peer during
                // the handshake, so a silent peer ends as STALLED after 1500 ms by default.
                plain.soTimeout = handshakeMs
                val ssl = factory.createSocket(plain, host, port, false) as SSLSocket
                ssl.use { it.startHandshake() }
                Result.REACHABLE
            } catch (e: Exception) {
                Result.STALLED
            }
        } finally {
            // The TLS socket is layered without autoClose, so the plain socket is closed here.
            try { plain.close() } catch (e: Exception) {}
        }
    }
}
