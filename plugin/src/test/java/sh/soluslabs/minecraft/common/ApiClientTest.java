/*
 * Checks ApiClient against a FakeBackend on loopback. Each test sets the backend's status and its
 * body function, makes one call, and then inspects either the decoded AuthDecision or the
 * BackendException, plus the path, headers and JSON body that the backend recorded. JUnit creates
 * a new instance for each test method, so every test gets its own backend and client, and the
 * backend is stopped after each one.
 */
package sh.soluslabs.minecraft.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApiClientTest {
  private static final UUID PLAYER = UUID.fromString("11111111-2222-3333-4444-555555555555");
  private final FakeBackend backend;
  private final ApiClient client;

  ApiClientTest() throws Exception {
    backend = new FakeBackend();
    client = new ApiClient(backend.config());
  }

  @AfterEach
  void close() {
    backend.close();
  }

  private AuthDecision authorize(String answer) {
    backend.answer = body -> answer;
    // With a blank name and a null last argument, the request body carries only minecraft_uuid and
    // server_id, as authorizeSendsCredentialsAndBody checks.
    return client.authorize(PLAYER, " ", null).join();
  }

  private static BackendException failure(CompletableFuture<?> future) {
    // get() wraps the future's failure in ExecutionException, and the cast fails the test with
    // ClassCastException if the cause is any other type.
    return (BackendException) assertThrows(ExecutionException.class, future::get).getCause();
  }

  @Test
  void authorizeSendsCredentialsAndBody() {
    assertEquals(AuthDecision.Result.ALLOW, authorize("{\"allow\": true, \"cache_ttl_seconds\": 600}").result());
    FakeBackend.Request request = backend.requests.get(0);
    assertEquals("/api/v1/minecraft/authorize", request.path());
    // The token is the server-secret that FakeBackend.config sets.
    assertEquals("Bearer secret", request.authorization());
    assertEquals(ApiClient.PROTOCOL_VERSION, request.protocol());
    assertEquals("{\"minecraft_uuid\":\"" + PLAYER + "\",\"server_id\":\"srv\"}", request.body());
  }

  @Test
  void decisionsAreParsed() {
    AuthDecision deny = authorize("{\"allow\": false, \"reason\": \"minecraft_banned\"}");
    assertEquals(AuthDecision.Result.DENY, deny.result());
    assertEquals("minecraft_banned", deny.reason());
    AuthDecision challenge = authorize("{\"allow\": false, \"challenge\": {\"url\": \"https://x.example/link/1\","
        + " \"expires_at\": \"2026-12-15T10:00:00Z\"}}");
    assertEquals(AuthDecision.Result.CHALLENGE, challenge.result());
    assertEquals("x.example/link/1", challenge.displayChallengeUrl());
    assertEquals(Instant.parse("2026-12-15T10:00:00Z"), challenge.expiresAt());
    // Allow wins over a challenge, a negative TTL becomes 0 and a bad expiry is ignored.
    AuthDecision allow = authorize("{\"allow\": true, \"cache_ttl_seconds\": -5,"
        + " \"challenge\": {\"url\": \"https://x.example\", \"expires_at\": \"soon\"}}");
    assertEquals(AuthDecision.Result.ALLOW, allow.result());
    assertEquals(0, allow.cacheTtlSeconds());
    assertNull(allow.expiresAt());
  }

  @Test
  void heartbeatEncodesTheServerIdAndSendsItsDetails() {
    new ApiClient(backend.config("server-id", "my server")).heartbeat("velocity", "3.4", "Velocity", 7).join();
    // The space is percent-encoded in the path, and the backend records the raw path, so %20 is
    // seen exactly as sent.
    assertEquals("/api/v1/minecraft/servers/my%20server/heartbeat", backend.requests.get(0).path());
    assertEquals("{\"plugin_version\":\"0.1.0\",\"platform\":\"velocity\",\"platform_version\":\"3.4\","
        + "\"server_name\":\"Velocity\",\"players\":7}", backend.requests.get(0).body());
  }

  // Only a 5xx or an unreachable backend is transient; a 4xx and a body that is not JSON are not.
  @Test
  void failuresAreClassified() {
    backend.status = 503;
    backend.answer = body -> "down\r\n\tnow " + "x".repeat(300);
    BackendException outage = failure(client.authorize(PLAYER, "Alice", null));
    assertTrue(outage.transientFailure());
    assertEquals(503, outage.status());
    // CR, LF and tab each become a space, and the message keeps 256 characters of the body: "down
    // now " is 11 characters, so 245 of the 300 x's remain.
    assertEquals("SolusLabs API returned HTTP 503: " + ("down   now " + "x".repeat(300)).substring(0, 256), outage.getMessage());
    backend.status = 403;
    assertFalse(failure(client.heartbeat("velocity", "3.4", "Velocity", 0)).transientFailure());
    backend.status = 200;
    backend.answer = body -> "<html>";
    // A 200 whose body is not JSON also fails, but as a permanent failure.
    assertFalse(failure(client.authorize(PLAYER, "Alice", null)).transientFailure());
    backend.close();
    // With the backend stopped the connection fails, and that counts as transient.
    assertTrue(failure(client.authorize(PLAYER, "Alice", null)).transientFailure());
  }
}
