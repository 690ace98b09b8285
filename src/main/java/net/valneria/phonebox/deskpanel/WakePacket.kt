/*
 * Builds and sends Wake-on-LAN packets. macsFrom parses, normalises and caps configured MACs,
 * linksOnOwnNetwork keeps the links that contain a given IPv4 host, and burst sends the packet
 * from build for each MAC on each kept link. Sending, pausing and failure reporting are passed in,
 * and the object holds no mutable state.
 */
package net.valneria.phonebox.deskpanel

import java.net.Inet4Address
import java.net.InetAddress
import org.json.JSONArray

/**
 * Wake-on-LAN: MAC parsing, the magic packet, and the rules for which links and networks a wake
 * goes out on. The sending itself is passed in, so everything here is plain JVM code.
 */
object WakePacket {

    const val PORT = 9

    /** Parses `AA:BB:CC:DD:EE:FF`, `AA-BB-CC-DD-EE-FF` or the bare twelve hex digits. */
    fun parseMac(text: String): ByteArray? {
        // Separators are stripped anywhere, so mixed forms like "AABB:CC-DDEEFF" also parse.
        val hex = text.trim().replace(":", "").replace("-", "")
        if (hex.length != 12 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            return null
        }
        // Each pair of hex digits becomes one byte; "FF" gives the byte -1.
        val mac = ByteArray(6) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        // All zeros and all ones are reserved: no NIC answers to them, so a packet addressed to
        // either can only be a wake nobody is listening for.
        return when {
            mac.all { it == 0.toByte() } -> null
            mac.all { it == 0xFF.toByte() } -> null
            else -> mac
        }
    }

    /** Upper-case, colon-separated. */
    fun format(mac: ByteArray): String =
        mac.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }

    private const val MAX_MACS = 4

    /** Valid MACs from the list, deduplicated and capped; null when none survive. */
    fun macsFrom(list: JSONArray?): List<String>? {
        if (list == null) return null
        // Example: ["aa-bb-cc-dd-ee-ff", "AA:BB:CC:DD:EE:FF", "junk"] yields one entry, because
        // both forms format the same; distinct runs before take, so duplicates never use up the
        // cap.
        return (0 until list.length())
            .mapNotNull { parseMac(list.optString(it)) }
            .map { format(it) }
            .distinct()
            .take(MAX_MACS)
            .ifEmpty { null }
    }

    /** The four octets, or null for anything that is not a plain dotted quad. */
    private fun ipv4Literal(text: String): Inet4Address? {
        val parts = text.trim().split('.')
        if (parts.size != 4) return null
        // Each part must be one to three ASCII digits with a value of at most 255; the return
        // inside the lambda leaves ipv4Literal, so a single bad part rejects the whole string.
        val octets = parts.map { part ->
            part.takeIf { it.isNotEmpty() && it.length <= 3 && it.all { c -> c in '0'..'9' } }
                ?.toInt()?.takeIf { it <= 255 } ?: return null
        }
        return InetAddress.getByAddress(octets.map(Int::toByte).toByteArray()) as Inet4Address
    }

    /**
     * The links a wake may go out on: those that contain at least one of [hosts] parsed as a dotted
     * quad. When none of [hosts] parse, no link is returned.
     */
    fun linksOnOwnNetwork(hosts: List<String>, links: List<LanLink>): List<LanLink> {
        val addresses = hosts.mapNotNull(::ipv4Literal)
        return links.filter { link -> addresses.any(link::contains) }
    }

    private const val BROADCAST = "255.255.255.255"

    /**
     * Sends the packet for every MAC on every link, to the limited broadcast and to the link's own
     * broadcast, in three rounds separated by [pause]. Returns how many sends succeeded; an
     * interrupted pause ends the burst early.
     */
    fun burst(
        macs: List<ByteArray>,
        links: List<LanLink>,
        send: (LanLink, InetAddress, ByteArray) -> Unit,
        pause: () -> Unit = { Thread.sleep(100) },
        failed: (Exception) -> Unit = {},
    ): Int {
        val broadcast = InetAddress.getByName(BROADCAST)
        var sent = 0
        // The pause runs only before the second and third rounds, so the default adds about 200
        // ms.
        repeat(3) { round ->
            if (round > 0) {
                try {
                    pause()
                } catch (_: InterruptedException) {
                    return sent
                }
            }
            for (link in links) {
                for (mac in macs) {
                    // A link with no broadcast of its own gets only the limited broadcast; with 2
                    // links each having one, and 1 MAC, a round makes 4 sends and a full burst 12.
                    val packet = build(mac)
                    for (where in listOfNotNull(broadcast, link.broadcast)) {
                        try {
                            send(link, where, packet)
                            sent++
                        } catch (e: Exception) {
                            failed(e)
                        }
                    }
                }
            }
        }
        return sent
    }

    /** Tries [bound]; when it throws, reports the failure and sends through [fromAddress] instead. */
    fun sendWithFallback(
        bound: () -> Unit,
        fromAddress: () -> Unit,
        failed: (Exception) -> Unit = {},
    ) {
        try {
            bound()
        } catch (e: Exception) {
            failed(e)
            // fromAddress runs only after bound threw; an exception from fromAddress reaches the
            // caller.
            fromAddress()
        }
    }

    /**
     * The network whose candidate carries the link's address on the link's own interface, or null.
     */
    fun <N> networkOwning(link: LanLink, networks: List<NetCandidate<N>>): N? =
        networks
            .firstOrNull { link.address in it.addresses && it.interfaceName == link.name }
            ?.network

    /** The magic packet: six `0xFF` bytes followed by the MAC sixteen times, 102 bytes. */
    fun build(mac: ByteArray): ByteArray {
        // The whole array starts as 0xFF, so only the MAC copies are written: slot 0 fills bytes
        // 6–11 and slot 15 fills bytes 96–101.
        val packet = ByteArray(6 + 16 * 6) { 0xFF.toByte() }
        for (slot in 0 until 16) {
            System.arraycopy(mac, 0, packet, 6 + slot * 6, 6)
        }
        return packet
    }
}
