/*
 * A loopback HTTP server for tests. A single handler on "/" answers each request with the current
 * status and body fields, and records the method, raw query, body and X-SIGNATURE header of the
 * latest request. Tests create it, point a client at url(path), and close it through
 * AutoCloseable.
 */
package testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A loopback server that answers every request with the status and body set last, and keeps what it was sent. */
public final class ReplyServer implements AutoCloseable {

    /**
     * volatile because the handler runs on a server thread while the test thread sets and reads
     * these fields.
     */
    public volatile int status = 200;
    public volatile String body = "";
    /**
     * Overwritten on every request, so only the latest request is kept; these are null before the
     * first request, and signature is null when the header is absent.
     */
    public volatile String method;
    public volatile String query;
    public volatile String received;
    public volatile String signature;

    private final HttpServer server;

    public ReplyServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            signature = exchange.getRequestHeaders().getFirst("X-SIGNATURE");
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 declares no response body; 0 would ask for a chunked one.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
