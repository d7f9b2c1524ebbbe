/*
 * Stand-in for the game's server, which is not part of this source: a small HTTP server on this
 * machine. A POST to the login path is answered with reply.json from the folder beside this file,
 * any other POST with an empty body, and GET gamedatas/<path> with that file from the folder.
 * Every POST's path and body are kept, in order.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameServer {
    public static final File FOLDER = new File("stubs/standin/server");

    /** Each POST received, as "path?body". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public GameServer(int port, final String loginPath) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, loginPath));
        server.start();
    }

    private void answer(HttpExchange exchange, String loginPath) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status = 200;
        if (exchange.getRequestMethod().equals("POST")) {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(path + "?" + request);
            System.out.println("server: POST " + path + " " + request);
            if (path.equals(loginPath)) {
                body = Files.readAllBytes(new File(FOLDER, "reply.json").toPath());
            }
        } else {
            File file = new File(FOLDER, path.replaceFirst("^/gamedatas/", ""));
            if (path.startsWith("/gamedatas/") && !path.contains("..") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
            }
            System.out.println("server: GET " + path + " " + status);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
