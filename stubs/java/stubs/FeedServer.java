package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the news site, which can't be reached here: serves the RSS files and images of
 * stubs/feeds over HTTP on localhost:8089, where the app's link_* strings point.
 * Run alone with: java stubs/java/stubs/FeedServer.java
 */
public class FeedServer {

    public static final int PORT = 8089;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Feeds served on http://localhost:" + PORT + "/");
    }

    /** Starts serving in the background; does nothing when the stand-in already serves. */
    public static void start() throws IOException {
        Path root = Paths.get("stubs", "feeds").toAbsolutePath().normalize();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String type = file.toString().endsWith(".png") ? "image/png" : "application/rss+xml; charset=UTF-8";
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
    }
}
