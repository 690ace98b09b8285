/*
 * STAND-IN for the PhoneBox agent that runs on the user's computer (a host these machines lack).
 * It is not the real agent: a small HTTPS server with a self-signed certificate that answers every
 * path the app calls, computing each answer from what it was sent and keeping what it received
 * (notifications, clipboard, shared text, trackpad moves) so that a run can show it.
 *
 * Wi-Fi side: a port whose requests carry a token issued by /api/pair/claim. USB side: a second port
 * (the app reaches it through its "base" setting) that trusts the first USB key it is shown, as the
 * agent does for a phone on its adb reverse port. The pairing link names a LAN address, which
 * LanProxy maps to this machine.
 */
package agent;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AgentStandIn implements AutoCloseable {
    public final String name;
    /** The LAN address the pairing link names; LanProxy maps it to this machine. */
    public final String lanHost;
    public final String fingerprint;
    public final String code;
    private final HttpsServer wifi;
    private final HttpsServer usb;

    // What the stand-in keeps; every field is guarded by this.
    private final Set<String> tokens = new HashSet<>();
    private String usbKey;
    private final Map<String, JSONObject> notifications = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> trackpadEvents = new ArrayList<>();
    private double pointerX, pointerY;
    private int clicks;
    private String clipboard = "";
    private int clipboardVersion;
    private final List<String> voiceRequests = new ArrayList<>();
    private final ArrayDeque<String[]> events = new ArrayDeque<>();
    private long eventId;

    /** The computer's own switches; a switched-off bridge answers 403. */
    public volatile boolean notificationsOn = true, clipboardOn = true, sendOn = true, locked;
    /** An APK to offer at /api/app/apk, or null for none. */
    public volatile File apk;

    public AgentStandIn(String name, String lanHost, int wifiPort, int usbPort) throws Exception {
        this.name = name;
        this.lanHost = lanHost;
        Identity identity = selfSigned();
        SSLContext tls = identity.tls();
        this.fingerprint = identity.fingerprint();
        this.code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
        wifi = server(tls, wifiPort, false);
        usb = server(tls, usbPort, true);
    }

    public int wifiPort() { return wifi.getAddress().getPort(); }
    public int usbPort() { return usb.getAddress().getPort(); }

    /** The link the computer shows for pairing, as the phone scans it. */
    public String pairingLink() {
        return "phonebox://pair?v=1&fp=" + fingerprint + "&port=" + wifiPort() + "&code=" + code
            + "&hosts=" + lanHost + "&name=" + name.replace(" ", "%20");
    }

    @Override public void close() {
        wifi.stop(0);
        usb.stop(0);
    }

    // ---- what a run can look at ----
    public synchronized List<JSONObject> notifications() { return new ArrayList<>(notifications.values()); }
    public synchronized List<String> received() { return new ArrayList<>(received); }
    public synchronized List<String> trackpadEvents() { return new ArrayList<>(trackpadEvents); }
    public synchronized List<String> voiceRequests() { return new ArrayList<>(voiceRequests); }
    public synchronized String clipboard() { return clipboard; }
    public synchronized String usbKey() { return usbKey; }
    public synchronized void setClipboard(String text) throws Exception {
        clipboard = text;
        clipboardVersion++;
        event("clipboard", new JSONObject().put("version", clipboardVersion).toString());
    }

    // ---- the certificate ----
    private record Identity(SSLContext tls, String fingerprint) { }

    /** A fresh EC key and self-signed certificate (made by the JDK's keytool), and its SHA-256. */
    private static Identity selfSigned() throws Exception {
        File dir = Files.createTempDirectory("agent-stand-in").toFile();
        File store = new File(dir, "agent.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "agent", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=PhoneBox agent stand-in", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", "stand-in", "-keypass", "stand-in")
            .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "stand-in".toCharArray()); }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, new SecureRandom());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("agent").getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        return new Identity(tls, hex.toString());
    }

    // ---- the servers ----
    private HttpsServer server(SSLContext tls, int port, boolean overUsb) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, overUsb ? "agent-usb" : "agent-wifi");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, overUsb);
            } catch (Exception e) {
                try { reply(exchange, 500, new JSONObject().put("error", String.valueOf(e))); } catch (Exception ignored) { }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange x, boolean overUsb) throws Exception {
        String path = x.getRequestURI().getPath();
        String method = x.getRequestMethod();
        if (!overUsb && path.equals("/api/pair/claim") && method.equals("POST")) {
            claim(x);
            return;
        }
        if (!authorized(x, overUsb)) {
            reply(x, 401, new JSONObject().put("error", "not paired"));
            return;
        }
        switch (method + " " + path) {
            case "GET /api/pair": reply(x, 200, pairing(newToken()).put("enabled", true)); break;
            case "GET /api/state": reply(x, 200, state()); break;
            case "GET /api/stream": stream(x); break;
            case "POST /api/trackpad": trackpad(body(x)); reply(x, 200, new JSONObject().put("ok", true)); break;
            case "POST /api/trackpad/stream": trackpadStream(x); break;
            case "GET /api/wake/macs": reply(x, 200, new JSONObject().put("macs", macs())); break;
            case "GET /api/app/apk": apk(x); break;
            case "POST /api/notifications": notification(x); break;
            case "GET /api/clipboard": clipboard(x); break;
            case "POST /api/clipboard": clipboardPost(x); break;
            case "POST /api/send": send(x); break;
            default:
                if (method.equals("POST") && path.startsWith("/api/ha/voice")) voice(x, path);
                else reply(x, 404, new JSONObject().put("error", "no such path").put("path", path));
        }
    }

    private synchronized boolean authorized(HttpExchange x, boolean overUsb) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return false;
        String presented = header.substring(7);
        if (!overUsb) return tokens.contains(presented);
        if (usbKey == null) usbKey = presented;
        return usbKey.equals(presented);
    }

    private synchronized String newToken() {
        byte[] raw = new byte[24];
        new SecureRandom().nextBytes(raw);
        String token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        tokens.add(token);
        return token;
    }

    private JSONObject pairing(String token) throws Exception {
        return new JSONObject().put("name", name).put("fingerprint", fingerprint)
            .put("hosts", new JSONArray().put(lanHost)).put("port", wifiPort()).put("token", token)
            .put("macs", macs());
    }

    private void claim(HttpExchange x) throws Exception {
        String offered = new JSONObject(body(x)).optString("code");
        if (!code.equals(offered)) {
            reply(x, 403, new JSONObject().put("error", "wrong code"));
            return;
        }
        event("paired", new JSONObject().put("model", String.valueOf(x.getRequestHeaders().getFirst("X-PhoneBox-Model"))).toString());
        reply(x, 200, pairing(newToken()));
    }

    /** The MACs of this machine's own interfaces that have one. */
    private static JSONArray macs() throws Exception {
        JSONArray out = new JSONArray();
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = nic.getHardwareAddress();
            if (nic.isLoopback() || mac == null || mac.length != 6) continue;
            StringBuilder text = new StringBuilder();
            for (byte b : mac) text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b));
            out.put(text.toString());
        }
        return out;
    }

    private synchronized JSONObject state() throws Exception {
        return new JSONObject().put("name", name).put("locked", locked)
            .put("pointer", new JSONObject().put("x", pointerX).put("y", pointerY).put("clicks", clicks))
            .put("notifications", notifications.size()).put("received", received.size())
            .put("clipboard", clipboard).put("lastEvent", eventId);
    }

    /** Keeps [kind] with its payload for the stream; each gets the next id. */
    private synchronized void event(String kind, String payload) {
        events.addLast(new String[] {String.valueOf(++eventId), kind, payload});
        while (events.size() > 100) events.removeFirst();
        notifyAll();
    }

    /** Server-sent events: missed ones after lastEventId, the state, then each new one. */
    private void stream(HttpExchange x) throws Exception {
        String query = x.getRequestURI().getRawQuery();
        long after = -1;
        if (query != null) for (String part : query.split("&")) {
            if (part.startsWith("lastEventId=")) after = Long.parseLong(URLDecoder.decode(part.substring(12), StandardCharsets.UTF_8));
        }
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        long sent = after;
        write(out, "event: state\ndata: " + state() + "\n\n");
        long until = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < until) {
            List<String[]> due = new ArrayList<>();
            synchronized (this) {
                for (String[] e : events) if (Long.parseLong(e[0]) > sent) due.add(e);
                if (due.isEmpty()) wait(2_000);
            }
            if (due.isEmpty()) {
                write(out, ": still here\n\n");
                continue;
            }
            for (String[] e : due) {
                write(out, "id: " + e[0] + "\nevent: " + e[1] + "\ndata: " + e[2] + "\n\n");
                sent = Long.parseLong(e[0]);
            }
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private synchronized void trackpad(String line) throws Exception {
        JSONObject e = new JSONObject(line);
        String type = e.optString("type");
        trackpadEvents.add(type);
        if (type.equals("move")) {
            pointerX += e.optDouble("dx", 0);
            pointerY += e.optDouble("dy", 0);
        } else if (type.equals("click") || type.equals("rightClick")) {
            clicks++;
        }
        event("trackpad", new JSONObject().put("type", type).put("x", pointerX).put("y", pointerY).toString());
    }

    /** The open trackpad request: one JSON event a line, applied as each line arrives. */
    private void trackpadStream(HttpExchange x) throws Exception {
        BufferedReader lines = new BufferedReader(new InputStreamReader(x.getRequestBody(), StandardCharsets.UTF_8));
        for (String line; (line = lines.readLine()) != null; ) if (!line.isBlank()) trackpad(line);
        reply(x, 200, new JSONObject().put("ok", true));
    }

    private void apk(HttpExchange x) throws Exception {
        File file = apk;
        if (file == null || !file.isFile()) {
            reply(x, 404, new JSONObject().put("error", "no app to offer"));
            return;
        }
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        x.sendResponseHeaders(200, file.length());
        try (OutputStream out = x.getResponseBody()) { Files.copy(file.toPath(), out); }
    }

    private void notification(HttpExchange x) throws Exception {
        if (!notificationsOn) {
            reply(x, 403, new JSONObject().put("error", "notifications are off"));
            return;
        }
        JSONObject n = new JSONObject(body(x));
        synchronized (this) {
            if (n.optString("event").equals("removed")) notifications.remove(n.optString("key"));
            else notifications.put(n.optString("key"), n);
        }
        event("notification", new JSONObject().put("event", n.optString("event")).put("key", n.optString("key"))
            .put("title", n.optString("title")).toString());
        reply(x, 200, new JSONObject().put("ok", true));
    }

    private void clipboard(HttpExchange x) throws Exception {
        if (!clipboardOn) { reply(x, 403, new JSONObject().put("error", "clipboard sync is off")); return; }
        synchronized (this) {
            reply(x, 200, new JSONObject().put("text", clipboard).put("version", String.valueOf(clipboardVersion)));
        }
    }

    private void clipboardPost(HttpExchange x) throws Exception {
        if (!clipboardOn) { reply(x, 403, new JSONObject().put("error", "clipboard sync is off")); return; }
        setClipboard(new JSONObject(body(x)).optString("text"));
        reply(x, 200, new JSONObject().put("ok", true));
    }

    private void send(HttpExchange x) throws Exception {
        if (!sendOn) { reply(x, 403, new JSONObject().put("error", "receiving text is off")); return; }
        String text = new JSONObject(body(x)).optString("text");
        if (text.length() > 1_000_000) { reply(x, 413, new JSONObject().put("error", "too large")); return; }
        synchronized (this) { received.add(text); }
        event("received", new JSONObject().put("chars", text.length()).toString());
        reply(x, 200, new JSONObject().put("ok", true));
    }

    /** The stand-in has no Home Assistant: it answers with what it understood of the request. */
    private void voice(HttpExchange x, String path) throws Exception {
        JSONObject request = new JSONObject(body(x));
        String text = request.optString("text");
        synchronized (this) { voiceRequests.add(text); }
        reply(x, 200, new JSONObject().put("path", path).put("speech", text.isEmpty() ? "I heard nothing." : "You said: " + text));
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange x, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        Headers headers = x.getResponseHeaders();
        headers.set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    /** Runs the stand-in on its own: prints the pairing link and waits. */
    public static void main(String[] args) throws Exception {
        String lanHost = System.getProperty("agent.lanHost", "10.0.2.2");
        AgentStandIn agent = new AgentStandIn(System.getProperty("agent.name", "Desk PC"), lanHost,
            Integer.getInteger("agent.port", 8766), Integer.getInteger("agent.usbPort", 8765));
        LanProxy proxy = new LanProxy(lanHost, Integer.getInteger("agent.proxyPort", 0));
        System.out.println("agent stand-in: Wi-Fi port " + agent.wifiPort() + ", USB port " + agent.usbPort()
            + ", LAN proxy port " + proxy.port());
        System.out.println("pairing link: " + agent.pairingLink());
        System.out.println("USB pin: " + agent.fingerprint);
        Thread.currentThread().join();
    }
}
