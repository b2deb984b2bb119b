/*
 * Holds the plugin settings and rejects invalid ones at construction. from reads a string map,
 * applying defaults, trimming values and parsing numbers. The compact constructor then normalizes
 * the URL and enforces HTTPS except for local HTTP. It also rejects missing or placeholder
 * credentials and checks duration ranges. Any violation surfaces as an IllegalArgumentException
 * naming the setting.
 */
package sh.soluslabs.minecraft.common;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Parsed plugin settings with validated constraints. */
public record IntegrationConfig(
    String apiUrl,
    String serverId,
    String serverSecret,
    IntegrationConfig.FailureMode failureMode,
    Duration authenticatedCacheTtl,
    Duration outageCacheTtl,
    Duration requestTimeout,
    Duration heartbeatInterval,
    boolean allowOfflineMode
) {
  /**
   * Parsing ignores case, so Open and CLOSED both work; any other value throws with a message
   * naming the setting.
   */
  public enum FailureMode { CLOSED, OPEN; static FailureMode parse(String value) {
    try {
      return FailureMode.valueOf(value.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException error) {
      throw new IllegalArgumentException("failure-mode must be closed or open", error);
    }
  }}

  public IntegrationConfig {
    // Trailing slashes are stripped so API paths can be appended directly.
    apiUrl = Objects.requireNonNull(apiUrl, "apiUrl").replaceAll("/+$", "");
    URI uri;
    try {
      uri = URI.create(apiUrl);
    } catch (IllegalArgumentException error) {
      throw new IllegalArgumentException("apiUrl must be a valid URL", error);
    }
    if (!"https".equalsIgnoreCase(uri.getScheme())
        && !("http".equalsIgnoreCase(uri.getScheme()) && isLocal(uri.getHost()))) {
      throw new IllegalArgumentException("apiUrl must use HTTPS (HTTP is allowed only for localhost development)");
    }
    serverId = require(serverId, "serverId");
    serverSecret = require(serverSecret, "serverSecret");
    failureMode = Objects.requireNonNull(failureMode, "failureMode");
    // The authenticated TTL must be positive, while the outage TTL may be zero, which turns off
    // stale reuse in AuthService.
    if (authenticatedCacheTtl.isNegative() || authenticatedCacheTtl.isZero()) {
      throw new IllegalArgumentException("authenticatedCacheTtl must be positive");
    }
    if (outageCacheTtl.isNegative()) {
      throw new IllegalArgumentException("outageCacheTtl cannot be negative");
    }
    if (requestTimeout.isNegative() || requestTimeout.isZero()) {
      throw new IllegalArgumentException("requestTimeout must be positive");
    }
    if (heartbeatInterval.isNegative() || heartbeatInterval.isZero()) {
      throw new IllegalArgumentException("heartbeatInterval must be positive");
    }
  }

  public static IntegrationConfig from(Map<String, String> values) {
    String api = value(values, "api-url", "https://backend.example");
    // The empty defaults mean a missing server-id or server-secret fails in require instead of
    // passing unnoticed.
    String serverId = value(values, "server-id", "");
    String secret = value(values, "server-secret", "");
    FailureMode mode = FailureMode.parse(value(values, "failure-mode", "closed"));
    // request-timeout-ms is read in milliseconds and the other durations in seconds; the defaults
    // are 2500 ms, 300 s, 60 s and 30 s.
    return new IntegrationConfig(
        api,
        serverId,
        secret,
        mode,
        Duration.ofSeconds(number(values, "cache-authenticated-ttl", 300)),
        Duration.ofSeconds(number(values, "cache-outage-ttl", 60)),
        Duration.ofMillis(number(values, "request-timeout-ms", 2500)),
        Duration.ofSeconds(number(values, "heartbeat-interval", 30)),
        Boolean.parseBoolean(value(values, "allow-offline-mode", "false"))
    );
  }

  private static String value(Map<String, String> values, String key, String fallback) {
    String value = values.get(key);
    // Blank values count as missing and take the fallback, and other values are trimmed.
    return value == null || value.isBlank() ? fallback : value.trim();
  }

  private static long number(Map<String, String> values, String key, long fallback) {
    try {
      // The fallback goes through value as text, so a missing key parses the default. A
      // non-numeric value such as 5s throws with a message naming the key.
      return Long.parseLong(value(values, key, Long.toString(fallback)));
    } catch (NumberFormatException error) {
      throw new IllegalArgumentException(key + " must be a number", error);
    }
  }

  private static String require(String value, String key) {
    // Rejects blank values and the placeholders replace-me (in any case) and '...'. Accepted
    // values are returned trimmed.
    if (value == null || value.isBlank() || value.equalsIgnoreCase("replace-me") || value.equals("...")) {
      throw new IllegalArgumentException(key + " must contain a generated SolusLabs credential");
    }
    return value.trim();
  }

  private static boolean isLocal(String host) {
    // URI.getHost() returns IPv6 literals in brackets.
    return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "::1".equals(host)
        || "[::1]".equals(host);
  }
}
