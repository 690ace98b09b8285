package net.valneria.phonebox.deskpanel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.webkit.WebViewCompat
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP access to the user's computers, trying USB first and Wi-Fi second.
 *
 * Computers are remembered: pairing one switches to it but keeps the others.
 * Exactly one is active at a time: that is the machine the buttons point at.
 */
@Suppress("TooManyFunctions")
class AgentLink(private val context: Context) {

    enum class Route { USB, WIFI, NONE }

    /** One computer this phone has been paired with. */
    class Pc(
        val id: String,
        val name: String,
        val hosts: List<String>,
        val port: Int,
        val token: String,
        /** The computer's MACs, as reported by the computer itself. */
        val macs: List<String> = emptyList(),
    ) {
        fun json(): JSONObject = JSONObject().put("id", id).put("name", name)
            .put("hosts", JSONArray(hosts)).put("port", port).put("token", token)
            .put("macs", JSONArray(macs))
        companion object {
            fun from(j: JSONObject): Pc = Pc(
                j.getString("id"), j.optString("name"),
                j.getJSONArray("hosts").let { a -> (0 until a.length()).map { a.getString(it) } },
                j.getInt("port"), j.getString("token"),
                j.optJSONArray("macs")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?: emptyList())
        }
    }

    /** A pairing link scanned at a computer. */
    class PairLink(
        val pc: String,
        val fingerprint: String,
        val port: Int,
        val hosts: List<String>,
        val code: String,
    ) {
        /** The first eight characters of the fingerprint, upper-cased, in two groups of four. */
        val check: String get() = fingerprint.take(8).uppercase().chunked(4).joinToString(" ")

        companion object {
            private val FINGERPRINT = Regex("[0-9a-f]{64}")
            private val CODE = Regex("[A-Za-z0-9]{6,64}")

            /** True for private IPv4 addresses (10/8, 172.16/12, 192.168/16) and 100.64/10. */
            fun isLocalAddress(host: String): Boolean {
                val parts = host.split('.')
                if (parts.size != 4) return false
                val n = parts.map { s ->
                    s.toIntOrNull()?.takeIf { s.length in 1..3 && it in 0..255 } ?: return false
                }
                return n[0] == 10 || (n[0] == 172 && n[1] in 16..31) ||
                        (n[0] == 192 && n[1] == 168) || (n[0] == 100 && n[1] in 64..127)
            }

            /**
             * Reads a pairing link, either the https page or the phonebox:// scheme;
             * null when it is not a valid one.
             *
             * It carries no token. The phone redeems the code over a connection
             * pinned to the link's fingerprint.
             */
            fun parse(uri: Uri?): PairLink? {
                if (uri == null) return null
                val query = when {
                    uri.scheme == "https" && uri.host == "pairing-page.example" &&
                        uri.path?.startsWith("/phonebox/pair") == true -> uri.encodedFragment
                    uri.scheme == "phonebox" && uri.host == "pair" -> uri.encodedQuery
                    else -> null
                } ?: return null
                val params = query.splitToSequence('&').mapNotNull {
                    val i = it.indexOf('=')
                    if (i <= 0) null else it.substring(0, i) to Uri.decode(it.substring(i + 1))
                }.toMap()
                if (params["v"] != "1") return null
                val fp = params["fp"]?.lowercase() ?: return null
                if (!FINGERPRINT.matches(fp)) return null
                val port = params["port"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
                val code = params["code"]?.takeIf { CODE.matches(it) } ?: return null
                val hosts = (params["hosts"] ?: "").split(',').map { it.trim() }
                    .filter(::isLocalAddress).take(8).ifEmpty { return null }
                val name = (params["name"] ?: "").filter { it.code >= 32 }.take(64)
                    .ifBlank { "your computer" }
                return PairLink(name, fp, port, hosts, code)
            }
        }
    }

    private val prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    /** Every computer this phone has been paired with. */
    @Volatile private var pcs: List<Pc> = loadPcs()

    /** Which of them the buttons point at. */
    @Volatile private var activeId: String? = prefs.getString("active", null)

    private fun loadPcs(): List<Pc> {
        // Migrates the single-computer layout into the list.
        if (!prefs.contains("pcs") && prefs.getBoolean("enabled", false)) {
            val fp = prefs.getString("fingerprint", null)
            val tok = prefs.getString("token", null)
            if (fp != null && tok != null) {
                val pc = Pc(fp, prefs.getString("name", "") ?: "",
                    prefs.getString("hosts", "")!!.split(',').filter { it.isNotBlank() },
                    prefs.getInt("port", 8766), tok)
                prefs.edit().clear()
                    .putString("pcs", JSONArray().put(pc.json()).toString())
                    .putString("active", fp).apply()
            }
        }
        return try {
            val arr = JSONArray(prefs.getString("pcs", "[]"))
            (0 until arr.length()).mapNotNull { runCatching { Pc.from(arr.getJSONObject(it)) }.getOrNull() }
        } catch (_: Exception) { emptyList() }
    }

    private fun savePcs(list: List<Pc>, active: String?) {
        pcs = list; activeId = active
        prefs.edit().putString("pcs", JSONArray(list.map { it.json() }).toString())
            .putString("active", active).apply()
    }

    /** The computer the buttons point at, if any remembered one exists. */
    internal fun activePc(): Pc? = pcs.find { it.id == activeId } ?: pcs.firstOrNull()

    internal fun getPinnedFactory(pin: String): SSLSocketFactory = pinnedFactory(pin)

    /** The remembered computers as JSON, marking the active one. */
    fun pcsJson(): String {
        val active = activePc()?.id
        val arr = JSONArray()
        val looks = JSONObject(prefs.getString("looks", "{}") ?: "{}")
        for (p in pcs) arr.put(JSONObject().put("id", p.id).put("name", p.name)
            .put("active", p.id == active).put("look", looks.optJSONObject(p.id) ?: JSONObject.NULL))
        return arr.toString()
    }

    /** Points the remote at another computer without removing the first. */
    fun select(id: String): Boolean {
        synchronized(pcsLock) {
            if (pcs.none { it.id == id }) return false
            savePcs(pcs, id)
            factory = null; preferredHost = 0; trackpadSocket.close()
            return true
        }
    }

    /** Forgets a computer; another one inherits the remote if it was the active one. */
    fun forget(id: String) {
        synchronized(pcsLock) {
            val left = pcs.filter { it.id != id }
            savePcs(left, if (activeId == id) left.firstOrNull()?.id else activeId)
            trackpadSocket.close()
        }
    }

    @Volatile private var factory: Pair<String, SSLSocketFactory?>? = null
    @Volatile private var usbFactory: Pair<String, SSLSocketFactory?>? = null

    /** Index into the active computer's hosts of the address that worked last. */
    @Volatile internal var preferredHost: Int = 0
    @Volatile var route: Route = Route.NONE; private set

    /** Sent with every request as X-PhoneBox-* headers; not authentication. */
    private val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    private val deviceId: String = MessageDigest.getInstance("SHA-256")
        .digest((Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown")
            .toByteArray()).take(6).joinToString("") { "%02x".format(it) }

    /** Printable-ASCII manufacturer and model, at most 40 characters. */
    private val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        .filter { it.code in 32..126 }.trim().take(40)

    /** Printable-ASCII WebView package and version, at most 80 characters; empty when unknown. */
    private val webViewInfo: String = runCatching {
        WebViewCompat.getCurrentWebViewPackage(context)
            ?.let { "${it.packageName}/${it.versionName ?: ""}" }
            ?.filter { it.code in 32..126 }?.trim()?.take(80)
    }.getOrNull().orEmpty()

    // Runs the fire-and-forget work: the trackpad fallback, MAC refresh,
    // pairing re-check and wake packets.
    private val background = Executors.newSingleThreadExecutor()

    // Trackpad events go over TrackpadSocket. On USB, or when the socket
    // cannot send, they fall back to HTTP with one request in flight;
    // consecutive moves or scrolls are merged into the pending tail.
    val trackpadSocket = TrackpadSocket(this)
    private class TrackpadEvent(val type: String, var dx: Float, var dy: Float, var delta: Float)
    private val pendingEvents = ArrayDeque<TrackpadEvent>()
    // Rate-limits MAC refreshes per computer.
    private val refreshThrottle = RefreshThrottle(600_000)
    private val trackpadLock = Any()
    // Guards every read-modify-write of the computer list.
    private val pcsLock = Any()
    private var closed = false
    private var inFlight = false

    // When the pairing re-check was last started; at most once a minute.
    @Volatile private var lastPair = 0L

    // Remembers whether the USB endpoint answered, so not every request probes it.
    private val usbHealth = UsbHealth()
    // Paces the automatic searches per network.
    private val searchBackOff = SearchBackOff()
    // The address last found for a computer, read from the preferences once per computer asked.
    private val foundHost = LookupOnce { id -> hostMap("found").optString(id).ifEmpty { null } }
    // Automatic searches run only while the panel is in front.
    @Volatile private var searching = false

    fun close() {
        synchronized(pcsLock) { closed = true }
        trackpadSocket.close()
        background.shutdownNow()
    }

    /**
     * A GET with the longer stream read timeout, USB first, then Wi-Fi.
     * Null when neither answers.
     */
    fun stream(path: String): Pair<Route, Reply>? {
        usb("GET", path, STREAM_READ_TIMEOUT)?.let { route = Route.USB; return Route.USB to it }
        wifi("GET", path, STREAM_READ_TIMEOUT)?.let {
            route = Route.WIFI
            return Route.WIFI to it
        }
        return null
    }

    /** An open stream: the route it came over, the reply, and the computer it belongs to. */
    class StreamRequest(val route: Route, val reply: Reply, val computer: String)

    /**
     * A GET of [path] with [readTimeout], USB first, then Wi-Fi, resuming after the event id that
     * [lastEventId] gives for the computer. Null when neither answers.
     */
    fun stream(path: String, readTimeout: Int, lastEventId: (String) -> String?): StreamRequest? {
        val computer = activePc()?.id ?: "usb"
        val resume = lastEventId(computer)?.let { path + "?lastEventId=" + Uri.encode(it) } ?: path
        usb("GET", resume, readTimeout)?.let { route = Route.USB; return StreamRequest(Route.USB, it, computer) }
        wifi("GET", resume, readTimeout)?.let { route = Route.WIFI; return StreamRequest(Route.WIFI, it, computer) }
        route = Route.NONE
        maybeSearch()
        return null
    }

    /** A response to hand back to the WebView (status + MIME + stream + headers). */
    @Suppress("unused")
    class Reply(val code: Int, val contentType: String?, val body: InputStream,
                val headers: Map<String, String> = emptyMap())

    /**
     * One request, best route first. When nothing answers it returns a 503
     * with an offline error.
     */
    @Suppress("LongMethod")
    fun request(method: String, pathAndQuery: String): Reply =
        request(method, pathAndQuery, null, null)

    fun request(method: String, pathAndQuery: String, readTimeout: Int): Reply =
        request(method, pathAndQuery, null, null, readTimeout)

    @Suppress("ReturnCount")
    fun request(method: String, pathAndQuery: String,
                body: ByteArray?, contentType: String?, readTimeout: Int = 4_000): Reply {
        usb(method, pathAndQuery, readTimeout, body, contentType)?.let {
            route = Route.USB; maybePair(); return it
        }
        wifi(method, pathAndQuery, readTimeout, body, contentType)?.let {
            route = Route.WIFI; maybeRefreshMacs(); return it
        }
        route = Route.NONE
        maybeSearch()
        val off = """{"error":"offline"}"""
        return Reply(503, "application/json", off.byteInputStream())
    }

    fun sendTrackpad(type: String, dx: Float, dy: Float, delta: Float) {
        if (route == Route.USB || !trackpadSocket.send(type, dx, dy, delta)) {
            coalesceHttpTrackpad(type, dx, dy, delta)
        }
    }

    private fun coalesceHttpTrackpad(type: String, dx: Float, dy: Float, delta: Float) {
        synchronized(trackpadLock) {
            if (inFlight) {
                val tail = pendingEvents.peekLast()
                if (tail != null && tail.type == type && (type == "move" || type == "scroll")) {
                    tail.dx += dx; tail.dy += dy; tail.delta += delta
                } else pendingEvents.addLast(TrackpadEvent(type, dx, dy, delta))
                return
            }
            inFlight = true
        }
        dispatchHttpTrackpad(type, dx, dy, delta)
    }

    private fun dispatchHttpTrackpad(type: String, dx: Float, dy: Float, delta: Float) {
        try {
            background.execute {
                try {
                    val body = ("{\"type\":\"" + type + "\",\"dx\":" + dx + ",\"dy\":" + dy + ",\"delta\":" + delta + "}")
                        .toByteArray(Charsets.UTF_8)
                    request("POST", "/api/trackpad", body, "application/json")
                        .also { try { it.body.close() } catch (_: Exception) { /* the HTTP fallback is best-effort */ } }
                } finally {
                    val next = synchronized(trackpadLock) {
                        val e = pendingEvents.pollFirst()
                        if (e == null) inFlight = false
                        e
                    }
                    if (next != null) dispatchHttpTrackpad(next.type, next.dx, next.dy, next.delta)
                }
            }
        } catch (_: RejectedExecutionException) { synchronized(trackpadLock) { inFlight = false } }
    }
    private fun usb(
        method: String,
        pathAndQuery: String,
        readTimeout: Int = 4_000,
        body: ByteArray? = null,
        contentType: String? = null,
    ): Reply? = try {
        if (!usbReachable()) null else {
            val reply = send(usbConnection(pathAndQuery).apply { connectTimeout = 400 },
                method, readTimeout, body, contentType)
            // 401: the USB key is not accepted, so fall through to Wi-Fi.
            if (reply.code == 401) { reply.body.close(); null } else reply
        }
    } catch (_: Exception) { usbHealth.unsure(); null /* not reachable over USB */ }

    /** The USB base: [USB_BASE] unless the "base" setting of the usb preferences names another. */
    private val usbBase: Uri get() = Uri.parse(
        context.getSharedPreferences("usb", Context.MODE_PRIVATE).getString("base", null) ?: USB_BASE)

    /** Whether the USB endpoint answers with the pinned certificate; a fresh answer is reused. */
    private fun usbReachable(): Boolean {
        val pin = UsbKey.pin(context) ?: return false
        usbHealth.decide()?.let { return it }
        val base = usbBase
        val up = UsbProbe.check(usbSocketFactory(pin), base.host!!, base.port) == UsbProbe.Result.REACHABLE
        if (up) usbHealth.ok() else usbHealth.down()
        return up
    }

    private fun usbSocketFactory(pin: String): SSLSocketFactory =
        usbFactory?.takeIf { it.first == pin }?.second ?: pinnedFactory(pin).also { usbFactory = pin to it }

    /** An HTTPS connection to the USB endpoint, pinned to the USB pin and carrying the USB key. */
    private fun usbConnection(pathAndQuery: String): HttpURLConnection {
        val pin = UsbKey.pin(context) ?: throw IOException("no USB pin yet")
        val socketFactory = usbSocketFactory(pin)
        return (URL(usbBase.toString() + pathAndQuery).openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = socketFactory
            hostnameVerifier = HostnameVerifier { _, _ -> true }
            setRequestProperty("Authorization", "Bearer ${UsbKey.get(context)}")
        }
    }

    /**
     * Tries each of the computer's addresses in turn, pinned to its
     * fingerprint. Without a fixed [target] the active computer is used and
     * the address that answered is remembered for next time.
     */
    @Suppress("ReturnCount", "LongMethod")
    private fun wifi(
        method: String,
        pathAndQuery: String,
        readTimeout: Int = 4_000,
        body: ByteArray? = null,
        contentType: String? = null,
        target: Pc? = null,
    ): Reply? {
        val pc = target ?: activePc() ?: return null
        val pcHosts = hostsOf(pc)
        if (pcHosts.isEmpty()) return null
        val f = factory?.takeIf { it.first == pc.id }?.second
            ?: pinnedFactory(pc.id).also { factory = pc.id to it }
        for (i in pcHosts.indices.sortedWith { a, b ->
            // Without a fixed target, the address that worked last goes first.
            when {
                target != null || preferredHost !in pcHosts.indices -> a.compareTo(b)
                a == preferredHost -> -1
                b == preferredHost -> 1
                else -> a.compareTo(b)
            }
        }) {
            try {
                val conn = (URL("https://${pcHosts[i]}:${pc.port}$pathAndQuery").openConnection()
                        as HttpsURLConnection).apply {
                    sslSocketFactory = f
                    hostnameVerifier = HostnameVerifier { _, _ -> true }
                    connectTimeout = 1_500
                    setRequestProperty("Authorization", "Bearer ${pc.token}")
                }
                val reply = send(conn, method, readTimeout, body, contentType)
                if (target == null) preferredHost = i
                return reply
            } catch (_: Exception) { /* try next, then go without */ }
        }
        return null
    }

    /** Runs [exchange], disconnecting when it fails. */
    @Suppress("LongMethod", "ReturnCount")
    private fun send(c: HttpURLConnection, method: String,
                     readTimeout: Int = 4_000, body: ByteArray? = null,
                     contentType: String? = null): Reply =
        try {
            exchange(c, method, readTimeout, body, contentType)
        } catch (e: Exception) {
            c.disconnect()
            throw e
        }

    @Suppress("TooGenericExceptionCaught")
    private fun exchange(
        c: HttpURLConnection, method: String, readTimeout: Int,
        body: ByteArray?, contentType: String?,
    ): Reply {
        val mutation = method == "POST"
        c.instanceFollowRedirects = false
        c.requestMethod = method
        c.setRequestProperty("X-PhoneBox-App", appVersion)
        c.setRequestProperty("X-PhoneBox-Device", deviceId)
        c.setRequestProperty("X-PhoneBox-Model", deviceModel)
        if (webViewInfo.isNotEmpty()) c.setRequestProperty("X-PhoneBox-WebView", webViewInfo)
        // A POST waits longer, and once sent it is not retried: it may
        // already have run, so a lost answer is reported as unknown.
        c.readTimeout = if (mutation) 30_000 else readTimeout
        c.useCaches = false
        if (method == "POST") {
            c.doOutput = true
            body?.let {
                contentType?.let { ct -> c.setRequestProperty("Content-Type", ct) }
                c.setFixedLengthStreamingMode(it.size)
                c.outputStream.write(it)
            } ?: c.setFixedLengthStreamingMode(0)
            c.outputStream.close()
        }
        val code = try { c.responseCode } catch (e: IOException) {
            if (!mutation) throw e
            c.disconnect()
            val unknown = """{"ok":false,"error":"The command result is unknown; check the computer before retrying"}"""
            return Reply(504, "application/json", unknown.byteInputStream())
        }
        if (code !in 100..599 || code in 300..399) {
            try { (if (code >= 400) c.errorStream else c.inputStream)?.close() }
            catch (_: Exception) { /* already dead */ }
            c.disconnect()
            return Reply(502, "application/json", """{"error":"unexpected response"}""".byteInputStream())
        }
        return Reply(code, c.contentType,
            (if (code >= 400) c.errorStream else c.inputStream) ?: ByteArrayInputStream(ByteArray(0)),
            c.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(", ") })
    }

    /**
     * Asks the active computer for its MACs in the background, over the same
     * pinned Wi-Fi connection, at most as often as [refreshThrottle] allows.
     */
    private fun maybeRefreshMacs() {
        val pc = activePc() ?: return
        if (!refreshThrottle.allow(pc.id, System.currentTimeMillis())) return
        try { background.execute { try { refreshMacs(pc) } catch (_: Exception) { /* best-effort */ } } }
        catch (_: RejectedExecutionException) { /* closed */ }
    }

    @Suppress("NestedBlockDepth", "TooGenericExceptionCaught")
    private fun refreshMacs(pc: Pc) {
        val reply = wifi(
            "GET",
            "/api/wake/macs",
            4_000,
            target = pc,
        ) ?: return
        if (reply.code != 200) { reply.body.close(); return }
        val fresh = reply.body.use {
            WakePacket.macsFrom(JSONObject(it.bufferedReader().readText()).optJSONArray("macs"))
        } ?: return
        synchronized(pcsLock) {
            val stored = pcs.find { it.id == pc.id } ?: return
            if (!closed && stored.macs != fresh) {
                savePcs(pcs.map { if (it.id == pc.id)
                    Pc(it.id, it.name, it.hosts, it.port, it.token, fresh) else it }, activeId)
            }
        }
    }

    /** Site-local IPv4 addresses on the phone's up, non-loopback Wi-Fi interfaces. */
    private fun lanLinks(): List<LanLink> = try {
        (NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList())
            .filter { it.isUp && !it.isLoopback &&
                (it.name.startsWith("wlan") || it.name.startsWith("eth")) }
            .flatMap { nic ->
                nic.interfaceAddresses.mapNotNull { ia ->
                    val v4 = ia.address as? Inet4Address ?: return@mapNotNull null
                    if (!v4.isSiteLocalAddress) return@mapNotNull null
                    LanLink(v4, ia.broadcast, nic.name, ia.networkPrefixLength.toInt())
                }
            }
    } catch (_: Exception) {
        emptyList()
    }

    /** The Network that owns [link], or null when none can be named. */
    private fun networkOwning(link: LanLink): Network? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val candidates = cm.allNetworks.map {
            val props = cm.getLinkProperties(it)
            NetCandidate(it, props?.interfaceName,
                props?.linkAddresses?.map { a -> a.address } ?: emptyList())
        }
        WakePacket.networkOwning(link, candidates)
    } catch (_: Exception) {
        null
    }

    /**
     * Every address that is on one of the computer's networks, paired with
     * the Network to broadcast through. Resolved fresh every time.
     */
    private fun wakeTargets(pc: Pc): List<Pair<LanLink, Network>> {
        if (Build.VERSION.SDK_INT < 22) return emptyList()   // no per-network binding before 5.1
        return WakePacket.linksOnOwnNetwork(pc.hosts, lanLinks()).mapNotNull { l ->
            networkOwning(l)?.let { l to it }
        }
    }

    /** True when the active computer has MACs and there is a network to broadcast on. */
    fun canWake(): Boolean {
        val pc = activePc() ?: return false
        return pc.macs.isNotEmpty() && wakeTargets(pc).isNotEmpty()
    }

    /**
     * Sends the magic packets for computer [id] in the background. Returns
     * false when there is nothing to send or nowhere to send it.
     */
    fun wake(id: String): Boolean {
        val pc = pcs.find { it.id == id } ?: return false
        val macs = pc.macs.mapNotNull(WakePacket::parseMac)
        val targets = wakeTargets(pc)
        if (macs.isEmpty() || targets.isEmpty()) return false
        val sockets = targets.toMap()
        return try {
            background.execute {
                WakePacket.burst(macs, targets.map { it.first }, send = { l, dst, packet ->
                    DatagramSocket().use { s ->
                        if (Build.VERSION.SDK_INT >= 22) sockets.getValue(l).bindSocket(s)
                        s.broadcast = true
                        s.send(DatagramPacket(packet, packet.size, dst, WakePacket.PORT))
                    }
                })
            }
            true
        } catch (_: RejectedExecutionException) { false }
    }

    fun pairedPc(): String? = activePc()?.name

    /** What the connection settings show for the active computer; null when none is paired. */
    class ConnectionInfo(val id: String, val name: String, val manual: List<String>,
                         val paired: List<String>, val found: String?)

    fun connectionInfo(): ConnectionInfo? {
        val pc = activePc() ?: return null
        return ConnectionInfo(pc.id, pc.name, manualHosts(pc.id), pc.hosts, foundHost.get(pc.id))
    }

    /** Whether a computer that does not answer is looked for on the network by itself. */
    var autoSearch: Boolean
        get() = prefs.getBoolean("autoSearch", true)
        set(on) { prefs.edit().putBoolean("autoSearch", on).apply() }

    /** The panel is in front ([on]) or not; automatic searches only run while it is. */
    fun setSearchesAutomatically(on: Boolean) { searching = on }

    private fun hostMap(key: String) = JSONObject(prefs.getString(key, "{}") ?: "{}")

    private fun manualHosts(id: String): List<String> =
        hostMap("manual").optJSONArray(id)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

    /** Manual, then found, then paired addresses, each once. */
    internal fun hostsOf(pc: Pc): List<String> =
        (manualHosts(pc.id) + listOfNotNull(foundHost.get(pc.id)) + pc.hosts).distinct()

    /**
     * Stores the comma- or space-separated addresses of [text] as computer [id]'s manual hosts and
     * returns them; empty text clears them. Null, storing nothing, when one is not a host name or
     * address, or when there are more than eight.
     */
    fun setManualHosts(id: String, text: String): List<String>? {
        val hosts = text.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (hosts.size > 8 || hosts.any { !HOST.matches(it) }) return null
        synchronized(pcsLock) {
            if (pcs.none { it.id == id }) return null
            prefs.edit().putString("manual", hostMap("manual").put(id, JSONArray(hosts)).toString()).apply()
            preferredHost = 0
        }
        return hosts
    }

    /** Stores an icon name and a #RRGGBB colour for computer [id]; false for anything else. */
    fun setLook(id: String, icon: String, color: String): Boolean {
        if (!LOOK_ICON.matches(icon) || !LOOK_COLOR.matches(color)) return false
        synchronized(pcsLock) {
            if (pcs.none { it.id == id }) return false
            val look = JSONObject().put("icon", icon).put("color", color.uppercase())
            prefs.edit().putString("looks", hostMap("looks").put(id, look).toString()).apply()
        }
        return true
    }

    /**
     * Looks for computer [id] on the phone's own networks: every address of each Wi-Fi or Ethernet
     * subnet (at most its /24) is probed for the computer's pinned certificate. The first that
     * answers is remembered and returned; null when none does. Blocks.
     */
    fun discover(id: String): String? {
        val pc = pcs.find { it.id == id } ?: return null
        val factory = pinnedFactory(pc.id)
        val candidates = lanLinks().flatMap { link ->
            val own = link.address.address
            val prefix = maxOf(link.prefixLength, 24)
            val base = ((own[0].toInt() and 0xff) shl 24) or ((own[1].toInt() and 0xff) shl 16) or
                ((own[2].toInt() and 0xff) shl 8) or (own[3].toInt() and 0xff)
            val mask = -1 shl (32 - prefix)
            ((base and mask) + 1 until (base and mask) + (1 shl (32 - prefix)) - 1)
                .filter { it != base }
                .map { a -> "${a ushr 24 and 0xff}.${a ushr 16 and 0xff}.${a ushr 8 and 0xff}.${a and 0xff}" }
        }.distinct()
        if (candidates.isEmpty()) return null
        val pool = Executors.newFixedThreadPool(32)
        return try {
            val found = java.util.concurrent.ExecutorCompletionService<String?>(pool)
            candidates.forEach { host ->
                found.submit { host.takeIf { UsbProbe.check(factory, it, pc.port, 300, 1500) == UsbProbe.Result.REACHABLE } }
            }
            candidates.asSequence().map { found.take().get() }.firstOrNull { it != null }
                ?.also { host ->
                    prefs.edit().putString("found", hostMap("found").put(id, host).toString()).commit()
                    foundHost.forget()
                    preferredHost = 0
                }
        } finally {
            pool.shutdownNow()
        }
    }

    /**
     * After the active computer did not answer: with searches on, a search on the current network
     * starts when [searchBackOff] allows it.
     */
    private fun maybeSearch() {
        val pc = activePc() ?: return
        if (!searching || !autoSearch) return
        val network = lanLinks().joinToString(",") { "${it.address.hostAddress}/${it.prefixLength}" }
        if (network.isEmpty()) return
        val now = System.currentTimeMillis()
        synchronized(searchBackOff) {
            if (!searchBackOff.mayStart(network, now)) return
            searchBackOff.started(now)
        }
        try {
            background.execute {
                val host = try { discover(pc.id) } catch (_: Exception) { null }
                synchronized(searchBackOff) { searchBackOff.finished(network, host != null) }
            }
        } catch (_: RejectedExecutionException) { /* closed */ }
    }

    private fun maybePair() {
        val now = System.currentTimeMillis()
        if (now - lastPair < 60_000) return
        lastPair = now
        try {
            // The pairing state is re-read over USB.
            background.execute {
                try { refreshPairing(usbConnection("/api/pair")) } catch (_: Exception) { /* best-effort */ }
            }
        } catch (_: RejectedExecutionException) { /* closed */ }
    }

    private fun refreshPairing(c: HttpURLConnection) =
        try { readPairing(c) } finally { c.disconnect() }

    @Suppress("NestedBlockDepth")
    private fun readPairing(c: HttpURLConnection) {
        c.instanceFollowRedirects = false
        c.connectTimeout = 800
        c.readTimeout = 3_000
        c.responseCode.let { if (it != 200) { try { (if (it >= 400) c.errorStream else c.inputStream)?.close() } catch (_: Exception) { } ; return } }
        val json = JSONObject(c.inputStream.use { it.bufferedReader().readText() })
        val name = json.optString("name")
        if (json.optBoolean("enabled")) {
            val hosts = json.getJSONArray("hosts")
            val fingerprint = json.getString("fingerprint")
            val fresh = WakePacket.macsFrom(json.optJSONArray("macs"))
            synchronized(pcsLock) {
                if (closed) return
                val paired = Pc(fingerprint, name,
                    (0 until hosts.length()).map { hosts.getString(it) }, json.getInt("port"),
                    json.getString("token"),
                    // A response that omits the MACs keeps the ones already known.
                    fresh ?: (pcs.find { it.id == fingerprint }?.macs ?: emptyList()))
                savePcs((pcs.filter { it.id != paired.id && (name.isEmpty() || it.name != name) }) + paired,
                    paired.id)
            }
        } else if (name.isNotEmpty()) {
            synchronized(pcsLock) {
                // Pairing is off on the computer reporting this name: forget
                // every entry with that name.
                val kept = pcs.filter { it.name != name }
                if (closed || kept.size == pcs.size) return
                savePcs(kept, kept.find { it.id == activeId }?.id ?: kept.firstOrNull()?.id)
            }
        }
    }

    private fun pinnedFactory(pin: String): SSLSocketFactory {
        // Trusts only a server certificate whose SHA-256 fingerprint is the pin.
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                throw CertificateException("client certificates are not accepted")
            }

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val leaf = chain.firstOrNull() ?: throw CertificateException("no certificate")
                val fp = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    .joinToString("") { b -> ((b.toInt() and 0xff) or 0x100).toString(16).substring(1) }
                if (!fp.equals(pin, ignoreCase = true)) {
                    throw CertificateException("certificate does not match the pin")
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        return SSLContext.getInstance("TLS")
            .apply { init(null, arrayOf<TrustManager>(tm), SecureRandom()) }.socketFactory
    }

    sealed class PairFailure {
        data class WrongCertificate(val pc: String) : PairFailure()
        data class CodeRejected(val pc: String) : PairFailure()
        data class Unreachable(val pc: String, val hosts: List<String>) : PairFailure()
        data class BadAnswer(val pc: String, val code: Int) : PairFailure()

        fun message(context: Context): String = when (this) {
            is WrongCertificate -> context.getString(R.string.pair_failed_certificate)
            is CodeRejected -> context.getString(R.string.pair_failed_code, pc)
            is Unreachable -> context.getString(R.string.pair_failed_unreachable, pc, hosts.joinToString())
            is BadAnswer -> context.getString(R.string.pair_failed_answer, pc, code)
        }
    }

    /**
     * Claims the computer the link came from. The connection is pinned to
     * the fingerprint in the link rather than to whatever certificate
     * answers.
     */
    @Suppress("TooGenericExceptionCaught", "NestedBlockDepth", "ReturnCount", "LongMethod")
    fun claim(link: PairLink): PairFailure? {
        val f = pinnedFactory(link.fingerprint)
        var last: PairFailure? = PairFailure.Unreachable(link.pc, link.hosts)
        for (host in link.hosts) {
            try {
                val c = (URL("https://$host:${link.port}/api/pair/claim").openConnection()
                    as HttpsURLConnection).apply {
                    instanceFollowRedirects = false
                    sslSocketFactory = f
                    hostnameVerifier = HostnameVerifier { _, _ -> true }
                    connectTimeout = 3_000
                    readTimeout = 8_000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-PhoneBox-Model", deviceModel)
                }
                c.outputStream.use { it.write(JSONObject().put("code", link.code).toString().toByteArray()) }
                val code = c.responseCode
                when (code) {
                    200 -> {
                        val json = JSONObject(c.inputStream.use { it.bufferedReader().readText() })
                        // The certificate has to be the one the link named:
                        // without this, a swapped certificate would be
                        // remembered and pinned for good.
                        if (!json.optString("fingerprint").equals(link.fingerprint, ignoreCase = true))
                            return PairFailure.WrongCertificate(link.pc)
                        val hosts = json.optJSONArray("hosts")
                            ?.let { a -> (0 until a.length()).map { a.getString(it) } }
                            ?.filter { PairLink.isLocalAddress(it) }?.ifEmpty { link.hosts } ?: link.hosts
                        val fresh = WakePacket.macsFrom(json.optJSONArray("macs"))
                        synchronized(pcsLock) {
                            val id = link.fingerprint.lowercase()
                            val paired = Pc(id, link.pc, hosts,
                                json.optInt("port", link.port), json.getString("token"),
                                fresh ?: (pcs.find { it.id == id }?.macs ?: emptyList()))
                            savePcs(pcs.filter { it.id != paired.id } + paired, paired.id)
                            factory = null; preferredHost = 0
                        }
                        return null
                    }
                    403 -> return PairFailure.CodeRejected(link.pc)
                    else -> last = PairFailure.BadAnswer(link.pc, code)
                }
            } catch (_: SSLException) {
                // The certificate did not match the link; another address may still answer.
                last = PairFailure.WrongCertificate(link.pc)
            } catch (_: Exception) {
                // unreachable through this address, try the next
            }
        }
        return last
    }

    companion object {
        private const val USB_BASE = "https://127.0.0.1:8765"
        // Read timeout for streamed bodies.
        private const val STREAM_READ_TIMEOUT = 8_000
        private val HOST = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,62})(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,62}))*")
        private val LOOK_ICON = Regex("[a-z0-9-]{1,32}")
        private val LOOK_COLOR = Regex("#[0-9A-Fa-f]{6}")

        /**
         * The read timeout for a panel request: the page's timeout header in milliseconds, kept
         * within 1 to 60 s; without one, the stream's for /api/stream and 4 s for the rest.
         */
        fun panelReadTimeout(header: String?, path: String): Int =
            header?.trim()?.toIntOrNull()?.coerceIn(1_000, 60_000)
                ?: if (path.startsWith("/api/stream")) STREAM_READ_TIMEOUT else 4_000
    }
}
