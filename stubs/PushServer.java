/*
 * A stand-in for the push back end, which can't be had here: a small working push server on the
 * JDK alone, answering the requests that MKeyNetwork sends (register, alt, pol).
 *
 * Run it from the project's root: java stubs/PushServer.java [manifest]
 * It listens on the port and path of DHPUSH_SERIVCEURI in src/main/AndroidManifest.xml. Each line
 * typed on its standard input is one message object (msg, custom, group or cmd), queued for every
 * registered token.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
    private static final String HEARTBEAT = "{\"type\":\"hb\",\"content\":\"yes\"}\r\n";

    /** What the server keeps for one registered token. */
    private static class Client {
        final List<String> mQueued = new ArrayList<>(); // messages not yet polled
        final BlockingQueue<String> mBeats = new LinkedBlockingQueue<>(); // heartbeats for alt
    }

    private static final Map<String, Client> sClients = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get(
                args.length > 0 ? args[0] : "src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"DHPUSH_SERIVCEURI\"\\s+android:value=\"([^\"]+)\"")
                .matcher(manifest);
        if (!m.find()) {
            throw new IllegalArgumentException("no DHPUSH_SERIVCEURI in the manifest");
        }
        URI uri = URI.create(m.group(1));
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        // alt requests stay open, so each exchange gets a thread of its own
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(uri.getPath(), PushServer::handle);
        server.start();
        System.out.println("push server on " + uri + "; type one message object a line");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().isEmpty()) {
                continue;
            }
            for (Client client : sClients.values()) {
                synchronized (client.mQueued) {
                    client.mQueued.add(line.trim());
                }
                client.mBeats.add(HEARTBEAT);
            }
            System.out.println("queued for " + sClients.size() + " token(s)");
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String action = form.get("action");
        String token = form.get("token");
        System.out.println(action + " token=" + token);
        Client client = token == null ? null : sClients.get(token);
        if ("register".equals(action)) {
            if (form.get("appid") == null) {
                reply(exchange, 200, "{\"status\":2}");
            } else if (token == null) {
                reply(exchange, 200, "{\"status\":1}");
            } else {
                boolean known = sClients.putIfAbsent(token, new Client()) != null;
                reply(exchange, 200, "{\"status\":" + (known ? 1003 : 0) + "}");
            }
        } else if ("alt".equals(action)) {
            if (client == null) {
                reply(exchange, 403, "unknown token");
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(client.mBeats.take().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                System.out.println("alt closed token=" + token);
            }
        } else if ("pol".equals(action)) {
            if (client == null) {
                reply(exchange, 200, "{\"type\":\"cmd\",\"content\":\"reg\"}");
                return;
            }
            String messages;
            synchronized (client.mQueued) {
                messages = client.mQueued.isEmpty() ? "{}" : String.join("\r\n", client.mQueued);
                client.mQueued.clear();
            }
            reply(exchange, 200, messages);
        } else {
            reply(exchange, 400, "unknown action");
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
