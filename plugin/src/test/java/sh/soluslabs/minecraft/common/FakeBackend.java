/*
 * Runs a JDK HttpServer on a free loopback port with one handler for every path. The handler reads
 * the body, records the path, the Authorization and X-SolusLabs-Protocol headers and the body,
 * then replies with the current status and answer(body). Tests change status and answer between
 * calls while the handler runs on the server's threads, hence the volatile fields and the
 * copy-on-write list.
 */
package sh.soluslabs.minecraft.common;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** A loopback backend that records each request and answers with the status and body a test sets. */
public final class FakeBackend implements AutoCloseable {
  public record Request(String path, String authorization, String protocol, String body) {}

  public final List<Request> requests = new CopyOnWriteArrayList<>();
  public volatile int status = 200;
  // Maps a request body to the response body.
  public volatile Function<String, String> answer = body -> "{}";
  private final HttpServer server;

  public FakeBackend() throws IOException {
    // Port 0 has the OS pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // The raw path keeps percent-encoding, so a test sees %20 exactly as sent.
      requests.add(new Request(exchange.getRequestURI().getRawPath(),
          exchange.getRequestHeaders().getFirst("Authorization"),
          exchange.getRequestHeaders().getFirst("X-SolusLabs-Protocol"), body));
      byte[] bytes = answer.apply(body).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Settings for this backend: a server id and secret, then the given key-value pairs. */
  public IntegrationConfig config(String... pairs) {
    Map<String, String> values = new HashMap<>(Map.of("api-url", url(), "server-id", "srv", "server-secret", "secret"));
    // Later pairs override the three defaults, and an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pairs.length; i += 2) {
      values.put(pairs[i], pairs[i + 1]);
    }
    return IntegrationConfig.from(values);
  }

  public long count(String pathEnd) {
    // Counts by path suffix, so "/heartbeat" matches any server id.
    return requests.stream().filter(request -> request.path().endsWith(pathEnd)).count();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
