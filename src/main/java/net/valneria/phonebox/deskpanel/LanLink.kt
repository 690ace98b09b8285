package net.valneria.phonebox.deskpanel

import java.net.Inet4Address
import java.net.InetAddress

/**
 * One IPv4 address of the phone on a local interface: the address, the subnet's broadcast address
 * when it has one, the interface name and the prefix length.
 */
data class LanLink(
    val address: Inet4Address,
    val broadcast: InetAddress?,
    val name: String,
    val prefixLength: Int,
) {
    /** Whether [host] lies in this link's subnet; e.g. 192.168.1.7/24 contains 192.168.1.200. */
    fun contains(host: Inet4Address): Boolean {
        if (prefixLength !in 0..32) return false
        val mask = if (prefixLength == 0) 0 else -1 shl (32 - prefixLength)
        return (bits(address) and mask) == (bits(host) and mask)
    }

    private fun bits(a: Inet4Address): Int =
        a.address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }
}
