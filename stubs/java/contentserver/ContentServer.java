/*
 * STAND-IN: the content servers the app's track arrays name (a podcast host, a Shoutcast radio
 * station's /7.html status page and a file host) can't be had here. This small HTTP server, on
 * 127.0.0.1 port 8765, serves the files of a folder in their place (by default stubs/content:
 * podcast.xml, 7.html, live and the audio files). Only the tests and the start example run it.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ContentServer {

    public static final int PORT = 8765;

    private final HttpServer server;

    private ContentServer(HttpServer server) {
        this.server = server;
    }

    /** Serves stubs/content of the project. */
    public static ContentServer start() throws IOException {
        return start(new File("stubs/content"));
    }

    /** Serves the files below root; a path with no file answers 404. */
    public static ContentServer start(final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return new ContentServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/html");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return name.endsWith(".wav") ? "audio/wav" : "audio/mpeg";
    }
}
