package net.valneria.phonebox.deskpanel

import java.net.InetAddress

/** A network the phone has, with its interface name and addresses, as a wake goes out through it. */
data class NetCandidate<N>(val network: N, val interfaceName: String?, val addresses: List<InetAddress>)
