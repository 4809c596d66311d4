package uk.talvodex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server for the tests, on localhost: it records each request as
 * "METHOD uri body" and gives every one the same answer.
 */
class RecordingServer implements AutoCloseable {
    /** An answer that fails the status-and-type rule, as every server in the tests gives. */
    static final String REFUSED = "{\"status\":0,\"type\":0}";

    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    RecordingServer(int status, String answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add((exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body).trim());
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url() { return "http://localhost:" + server.getAddress().getPort(); }

    @Override
    public void close() { server.stop(0); }
}
