/*
 * Stand-in podcast server, for the host and the tests only (not packaged in the app): real HTTP
 * on localhost serving the files of one folder under /podcast/. In feed.xml, "@BASE@" becomes the
 * folder's URL, so episode links point back at this server.
 */
package org.ralvetra.podcast.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PodcastServer {
    private final HttpServer server;
    private final String base;
    private volatile File folder;

    public PodcastServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + port + "/podcast";
        server.createContext("/podcast/", this::serve);
        server.start();
    }

    /**
     * Serves another folder from now on, e.g. a changed feed.
     */
    public void setFolder(File folder) {
        this.folder = folder;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/podcast/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (name.endsWith(".xml")) {
            body = new String(body, StandardCharsets.UTF_8).replace("@BASE@", base).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml; charset=utf-8";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
