/*
 * Exercises ConfigFile.load and IntegrationConfig.from together by writing config.yml into a fresh
 * temporary folder and parsing it. It covers the template written by ExampleProxy, a filled file,
 * and bad files, which are checked by their exact error messages.
 */
package sh.soluslabs.minecraft.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import example.ExampleProxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
  @TempDir Path dir;

  private IntegrationConfig parse(String text) throws Exception {
    Path file = dir.resolve("config.yml");
    Files.writeString(file, text);
    return IntegrationConfig.from(ConfigFile.load(file));
  }

  // The template that the plugin writes parses, and is refused only for its placeholders.
  @Test
  void templateIsRefusedOnlyForItsPlaceholders() throws Exception {
    // Constructing the proxy on the empty folder writes the template, and its console output is
    // discarded.
    new ExampleProxy(dir, true, line -> {});
    Map<String, String> values = ConfigFile.load(dir.resolve("config.yml"));
    assertEquals("https://auth-api.example", values.get("api-url"));
    IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> IntegrationConfig.from(values));
    assertEquals("serverId must contain a generated SolusLabs credential", error.getMessage());
    values.put("server-id", "srv");
    values.put("server-secret", "secret");
    // Once both credentials are filled, the template parses, with a 60-second outage cache TTL.
    assertEquals(Duration.ofSeconds(60), IntegrationConfig.from(values).outageCacheTtl());
  }

  @Test
  void filledFileParses() throws Exception {
    // Covers a comment line, a blank line, indentation, trailing slashes, a quoted value with a
    // space and a mixed-case mode.
    IntegrationConfig config = parse("# settings\n\n  api-url: http://127.0.0.1:8085//\nserver-id: \"my server\"\n"
        + "server-secret: s3cret\nfailure-mode: Open\n");
    // Both trailing slashes are removed, and plain HTTP passes because the host is loopback.
    assertEquals("http://127.0.0.1:8085", config.apiUrl());
    assertEquals("my server", config.serverId());
    assertEquals(IntegrationConfig.FailureMode.OPEN, config.failureMode());
    // The file sets no timeout, so 2500 ms is the default.
    assertEquals(Duration.ofMillis(2500), config.requestTimeout());
  }

  @Test
  void badFilesAndValuesAreRefused() {
    String base = "server-id: srv\nserver-secret: secret\n";
    Map<String, String> cases = Map.of(
        base + "no colon here\n", "config.yml line 3 is not 'key: value': no colon here",
        base + "api-url: http://backend.example\n", "apiUrl must use HTTPS (HTTP is allowed only for localhost development)",
        base + "cache-outage-ttl: soon\n", "cache-outage-ttl must be a number",
        base + "failure-mode: maybe\n", "failure-mode must be closed or open",
        base + "cache-authenticated-ttl: 0\n", "authenticatedCacheTtl must be positive");
    cases.forEach((text, message) ->
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> parse(text)).getMessage()));
  }
}
