/*
 * Stand-in for the shop's update server, which can't be had here. It serves /app-update.json as
 * {"revision": "<64 lowercase hex>"}, the SHA-256 of a file read afresh on every request, so
 * changing that file publishes a new website revision.
 * Run: java stubs/UpdateServer.java FILE [PORT]   (port 8765 unless given; loopback only)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public final class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path content = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app-update.json", exchange -> {
            byte[] body;
            int status = 200;
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(content));
                body = ("{\"revision\":\"" + HexFormat.of().formatHex(hash) + "\"}").getBytes(StandardCharsets.UTF_8);
            } catch (Exception unreadable) {
                status = 503;
                body = ("{\"error\":\"cannot read " + content + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("Update server: http://127.0.0.1:" + port + "/app-update.json (revision of " + content + ")");
    }
}
