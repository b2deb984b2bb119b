/*
 * Talks to the backend over HTTP/1.1 and turns its JSON replies into plugin objects. authorize and
 * heartbeat each build a JSON body and pass it to send. send adds the bearer secret and protocol
 * header and waits with a bounded timeout. It turns transport errors, non-2xx statuses and
 * unparseable bodies into a BackendException wrapped in CompletionException. parseDecision maps an
 * authorization reply to an AuthDecision, while the heartbeat reply body is dropped. The shared
 * IntegrationConfig supplies the base URL, server id, secret and timeouts.
 */
package sh.soluslabs.minecraft.common;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import sh.soluslabs.minecraft.velocity.shadow.gson.Gson;
import sh.soluslabs.minecraft.velocity.shadow.gson.JsonObject;
import sh.soluslabs.minecraft.velocity.shadow.gson.JsonParser;

/** Minimal client for the backend authorization and heartbeat endpoints. */
public final class ApiClient {
  /**
   * Sent on every request as the X-SolusLabs-Protocol header and echoed back in HeartbeatResult.
   */
  public static final String PROTOCOL_VERSION = "1";

  private final IntegrationConfig config;
  private final HttpClient http;
  private final Gson gson = new Gson();

  public ApiClient(IntegrationConfig config) {
    this.config = config;
    // The connect timeout reuses the per-request timeout, so one configured duration bounds both
    // connecting and each request.
    this.http = HttpClient
        .newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(config.requestTimeout())
        .build();
  }

  public CompletableFuture<AuthDecision> authorize(UUID uuid, String username, String networkId) {
    JsonObject body = new JsonObject();
    body.addProperty("minecraft_uuid", uuid.toString());
    body.addProperty("server_id", config.serverId());
    // A null or blank username is left out of the body rather than sent empty.
    if (username != null && !username.isBlank()) {
      body.addProperty("minecraft_username", username);
    }
    return send("/api/v1/minecraft/authorize", "POST", body).thenApply(this::parseDecision);
  }

  public CompletableFuture<HeartbeatResult> heartbeat(
      String platform, String platformVersion, String serverName, int players) {
    JsonObject body = new JsonObject();
    body.addProperty("plugin_version", BuildInfo.VERSION);
    body.addProperty("platform", platform);
    body.addProperty("platform_version", platformVersion);
    body.addProperty("server_name", serverName);
    body.addProperty("players", players);
    // The server id is percent-encoded because it becomes a path segment. The reply body is
    // ignored, and the result only carries the local protocol version.
    return send("/api/v1/minecraft/servers/" + encode(config.serverId()) + "/heartbeat", "POST", body)
        .thenApply(ignored -> new HeartbeatResult(PROTOCOL_VERSION));
  }

  private AuthDecision parseDecision(JsonObject json) {
    // A missing allow field counts as false.
    boolean allow = json.has("allow") && json.get("allow").getAsBoolean();
    String reason = string(json, "reason");
    JsonObject challenge = json.has("challenge") && json.get("challenge").isJsonObject()
        ? json.getAsJsonObject("challenge")
        : null;
    String url = challenge == null ? null : string(challenge, "url");
    Instant expires = null;
    String expiresText = challenge == null ? null : string(challenge, "expires_at");
    if (expiresText != null) {
      try {
        expires = Instant.parse(expiresText);
      } catch (Exception ignored) {
        // An unparseable expiry is ignored; the challenge stays usable.
      }
    }
    // A backend TTL wins when present and is floored at zero, so -5 becomes 0. Otherwise the
    // configured authenticated TTL in seconds is used, and AuthService caps the value again.
    long ttl = json.has("cache_ttl_seconds")
        ? Math.max(0, json.get("cache_ttl_seconds").getAsLong())
        : config.authenticatedCacheTtl().toSeconds();
    // allow overrides everything else. Otherwise a challenge URL turns a refusal into CHALLENGE:
    // allow false with challenge.url set gives CHALLENGE, and with no URL it gives DENY.
    AuthDecision.Result result = allow
        ? AuthDecision.Result.ALLOW
        : url != null ? AuthDecision.Result.CHALLENGE : AuthDecision.Result.DENY;
    return new AuthDecision(result, reason, url, expires, ttl, null);
  }

  private CompletableFuture<JsonObject> send(String path, String method, JsonObject body) {
    // IntegrationConfig strips trailing slashes from apiUrl, so each path starts with its own
    // slash.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(config.apiUrl() + path))
        .timeout(config.requestTimeout())
        .header("Authorization", "Bearer " + config.serverSecret())
        .header("Accept", "application/json")
        .header("X-SolusLabs-Protocol", PROTOCOL_VERSION);
    if (body != null) {
      request.header("Content-Type", "application/json")
          .method(method, HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
    } else {
      request.method(method, HttpRequest.BodyPublishers.noBody());
    }
    // Also bounds the asynchronous wait slightly beyond the request timeout.
    return http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
        .orTimeout(config.requestTimeout().toMillis() + 250L, TimeUnit.MILLISECONDS)
        .handle((response, error) -> {
          // Transport errors and the orTimeout expiry (2500 ms + 250 = 2750 ms with the default
          // timeout) arrive here. The two-argument constructor marks them as transient
          // BackendExceptions.
          if (error != null) {
            throw new CompletionException(new BackendException("SolusLabs API unavailable", error));
          }
          int status = response.statusCode();
          // Any status outside 200–299 fails. Only 5xx is marked transient, and that flag decides
          // whether AuthService may fall back to a cached or fail-open decision.
          if (status < 200 || status >= 300) {
            // Line breaks and tabs become spaces and the text is cut to 256 characters, so the
            // message stays one bounded line.
            String detail = response.body() == null
                ? ""
                : response.body().replaceAll("[\\r\\n\\t]", " ").trim();
            if (detail.length() > 256) {
              detail = detail.substring(0, 256);
            }
            throw new CompletionException(new BackendException(
                "SolusLabs API returned HTTP " + status + (detail.isEmpty() ? "" : ": " + detail),
                status,
                status >= 500));
          }
          try {
            // A body that is valid JSON but not an object also throws here, because
            // getAsJsonObject rejects arrays and primitives. Both cases are reported as
            // non-transient.
            return JsonParser.parseString(response.body()).getAsJsonObject();
          } catch (RuntimeException parseError) {
            throw new CompletionException(new BackendException("Invalid JSON from SolusLabs API", parseError, false));
          }
        });
  }

  private static String string(JsonObject json, String key) {
    // An absent key and a JSON null both yield null.
    return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
  }

  private static String encode(String value) {
    // URLEncoder applies form encoding, which turns a space into '+' and a literal '+' into %2B.
    // Replacing '+' with %20 therefore affects only spaces and keeps the value correct as a path
    // segment.
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  public record HeartbeatResult(String protocolVersion) {}

  private static final class BuildInfo {
    /**
     * Reported as plugin_version in each heartbeat.
     */
    private static final String VERSION = "0.1.0";
  }
}
