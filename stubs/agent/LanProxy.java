/*
 * STAND-IN for the local network between the phone and the computer. The app pairs only with
 * private LAN addresses; here the agent stand-in runs on this machine's loopback. LanProxy is an
 * HTTP CONNECT proxy (the JVM's https.proxyHost / https.proxyPort settings point the app at it)
 * that carries connections for the one LAN address the pairing link names to the same port on
 * this machine, and refuses every other address. TLS passes through untouched, so the app's
 * certificate pinning is checked against the agent itself.
 */
package agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class LanProxy implements AutoCloseable {
    private final String lanHost;
    private final ServerSocket server;

    public LanProxy(String lanHost, int port) throws IOException {
        this.lanHost = lanHost;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "lan-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    /** Points this JVM's HTTPS connections at the proxy, as a phone's proxy setting would. */
    public void install() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port()));
    }

    @Override public void close() throws IOException { server.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "lan-proxy-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            String request = head(in);
            String[] words = request.split(" ");
            OutputStream out = client.getOutputStream();
            int colon = words.length > 1 ? words[1].lastIndexOf(':') : -1;
            if (!words[0].equals("CONNECT") || colon < 0 || !words[1].substring(0, colon).equals(lanHost)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int port = Integer.parseInt(words[1].substring(colon + 1));
            try (Socket agent = new Socket(InetAddress.getLoopbackAddress(), port)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread up = new Thread(() -> pipe(in, agent), "lan-proxy-up");
                up.setDaemon(true);
                up.start();
                pipe(agent.getInputStream(), client);
            } catch (IOException e) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception ignored) {
            // The connection ended.
        }
    }

    /** The request line; the header lines after it are read and dropped. */
    private static String head(InputStream in) throws IOException {
        StringBuilder all = new StringBuilder();
        while (!all.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            all.append((char) b);
        }
        return all.substring(0, all.indexOf("\r\n"));
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // One side closed.
        }
    }
}
