// Stands in for the backend sign-in service that the plugin calls: authorize and heartbeat over HTTP, on loopback only.
// Usage: java stubs/backend/Backend.java <port> <server-id> <server-secret> <players file>
// The players file holds "<uuid> <state>" lines and is read at each request; "linked" is allowed and any other state is the refusal reason.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    private static final Pattern HEARTBEAT = Pattern.compile("/api/v1/minecraft/servers/([^/]+)/heartbeat");
    private static final Map<String, Link> links = new ConcurrentHashMap<>();

    private record Link(String uuid, Instant expiresAt) {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String serverId = args[1], secret = args[2];
        Path players = Path.of(args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getRawPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean authorized = ("Bearer " + secret).equals(exchange.getRequestHeaders().getFirst("Authorization"));
                Matcher heartbeat = HEARTBEAT.matcher(path);
                if (exchange.getRequestMethod().equals("GET") && path.startsWith("/link/")) {
                    Link link = links.remove(path.substring("/link/".length()));
                    if (link == null || link.expiresAt().isBefore(Instant.now())) { answer(exchange, 404, "text/plain", "This link is unknown or has expired.", path); return; }
                    Files.writeString(players, link.uuid() + " linked\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    answer(exchange, 200, "text/plain", "Linked " + link.uuid() + ". You can join now.", path);
                } else if (!authorized) {
                    answer(exchange, 401, "application/json", "{\"error\": \"unauthorized\"}", path);
                } else if (path.equals("/api/v1/minecraft/authorize")) {
                    String uuid = field(body, "minecraft_uuid");
                    if (!serverId.equals(field(body, "server_id"))) { answer(exchange, 401, "application/json", "{\"error\": \"unknown server\"}", path); return; }
                    if (uuid == null) { answer(exchange, 400, "application/json", "{\"error\": \"minecraft_uuid is required\"}", path); return; }
                    String state = states(players).get(uuid);
                    if ("linked".equals(state)) answer(exchange, 200, "application/json", "{\"allow\": true, \"cache_ttl_seconds\": 600}", path + " " + uuid);
                    else if (state != null) answer(exchange, 200, "application/json", "{\"allow\": false, \"reason\": \"" + state + "\"}", path + " " + uuid);
                    else {
                        String code = UUID.randomUUID().toString().replace("-", "");
                        Link link = new Link(uuid, Instant.now().plusSeconds(600));
                        links.put(code, link);
                        answer(exchange, 200, "application/json", "{\"allow\": false, \"reason\": \"link_required\", \"challenge\": {\"url\": \"http://127.0.0.1:" + port
                                + "/link/" + code + "\", \"expires_at\": \"" + link.expiresAt() + "\"}}", path + " " + uuid);
                    }
                } else if (heartbeat.matches()) {
                    if (!serverId.equals(URLDecoder.decode(heartbeat.group(1), StandardCharsets.UTF_8))) { answer(exchange, 404, "application/json", "{\"error\": \"unknown server\"}", path); return; }
                    answer(exchange, 200, "application/json", "{}", path + " plugin " + field(body, "plugin_version") + ", platform " + field(body, "platform") + " " + field(body, "platform_version") + " on " + field(body, "server_name"));
                } else {
                    answer(exchange, 404, "application/json", "{\"error\": \"not found\"}", path);
                }
            }
        });
        server.start();
        System.out.println("Backend stand-in for server " + serverId + " on http://127.0.0.1:" + port);
    }

    /** Reads a string field of the flat JSON bodies the plugin sends. */
    private static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The last line for a UUID wins, so an appended "linked" overrides an earlier state. */
    private static Map<String, String> states(Path players) throws IOException {
        Map<String, String> states = new HashMap<>();
        if (Files.exists(players)) for (String line : Files.readAllLines(players)) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2) states.put(words[0], words[1]);
        }
        return states;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body, String what) throws IOException {
        System.out.println(Instant.now() + " " + exchange.getRequestMethod() + " " + what + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
