/*
 * Checks AuthService's cache and outage handling against a FakeBackend, asserting both the
 * decision and how many requests reached the backend. A 1-second authenticated TTL plus a 1100 ms
 * sleep expires an entry. Setting backend.status afterwards turns the next call into an outage or
 * a rejection.
 */
package sh.soluslabs.minecraft.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AuthServiceTest {
  /**
   * The configured TTL caps these 600 seconds, so with cache-authenticated-ttl 1 an allow is kept
   * for min(600, 1) = 1 second.
   */
  private static final String ALLOW = "{\"allow\": true, \"cache_ttl_seconds\": 600}";
  private final FakeBackend backend;

  AuthServiceTest() throws Exception {
    backend = new FakeBackend();
  }

  @AfterEach
  void close() {
    backend.close();
  }

  private static AuthDecision authorize(AuthService auth, UUID uuid) {
    // The name is always Alice, so only the UUID in the body tells players apart.
    return auth.authorize(uuid, "Alice", null).join();
  }

  // An allow is cached for min(backend TTL, configured TTL); a deny is not cached.
  @Test
  void allowsAreCachedWithinTheCappedTtl() throws Exception {
    AuthService auth = new AuthService(backend.config("cache-authenticated-ttl", "1"));
    UUID allowed = UUID.randomUUID();
    backend.answer = body -> body.contains(allowed.toString()) ? ALLOW : "{\"allow\": false, \"reason\": \"minecraft_banned\"}";
    authorize(auth, allowed);
    authorize(auth, allowed);
    assertEquals(1, backend.requests.size());
    Thread.sleep(1100);
    // 1.1 s later the 1-second entry has expired, so this call goes to the backend again.
    authorize(auth, allowed);
    assertEquals(2, backend.requests.size());
    UUID denied = UUID.randomUUID();
    authorize(auth, denied);
    assertEquals("minecraft_banned", authorize(auth, denied).reason());
    // Two allow requests plus two deny requests: the second deny was not served from a cache, and
    // its reason still reaches the caller.
    assertEquals(4, backend.requests.size());
  }

  // During an outage an expired allow is reused within the outage TTL; others follow the failure mode.
  @Test
  void outagesFollowTheFailureMode() throws Exception {
    AuthService closed = new AuthService(backend.config("cache-authenticated-ttl", "1"));
    AuthService open = new AuthService(backend.config("failure-mode", "open"));
    UUID known = UUID.randomUUID();
    backend.answer = body -> ALLOW;
    authorize(closed, known);
    Thread.sleep(1100);
    backend.status = 503;
    // The allow expired about 100 ms earlier, which is within the outage TTL, so it is reused with
    // no reason attached.
    AuthDecision reused = authorize(closed, known);
    assertEquals(AuthDecision.Result.ALLOW, reused.result());
    assertNull(reused.reason());
    assertEquals(AuthDecision.deny("backend_unavailable"), authorize(closed, UUID.randomUUID()));
    AuthDecision failOpen = authorize(open, UUID.randomUUID());
    assertEquals(AuthDecision.Result.ALLOW, failOpen.result());
    assertEquals("backend_unavailable_fail_open", failOpen.reason());
  }

  // A 4xx is never overridden, not by a cached allow and not by fail-open.
  @Test
  void rejectionsAreNeverOverridden() throws Exception {
    AuthService auth = new AuthService(backend.config("cache-authenticated-ttl", "1", "failure-mode", "open"));
    UUID known = UUID.randomUUID();
    backend.answer = body -> ALLOW;
    authorize(auth, known);
    Thread.sleep(1100);
    backend.status = 401;
    // A 401 gives backend_rejected even with an expired allow cached and the failure mode open.
    assertEquals(AuthDecision.deny("backend_rejected"), authorize(auth, known));
  }

  // A heartbeat answered 4xx drops every cached allow; a 5xx keeps them.
  @Test
  void rejectedHeartbeatEmptiesTheCache() {
    AuthService auth = new AuthService(backend.config());
    UUID known = UUID.randomUUID();
    // Authorize bodies contain minecraft_uuid and heartbeat bodies don't, so a heartbeat is
    // answered with {}.
    backend.answer = body -> body.contains("minecraft_uuid") ? ALLOW : "{}";
    authorize(auth, known);
    backend.status = 503;
    assertThrows(CompletionException.class, () -> auth.heartbeat("velocity", "3.4", "Velocity", 0).join());
    backend.status = 200;
    authorize(auth, known);
    // Still one authorize request: the 5xx heartbeat left the cached allow in place.
    assertEquals(1, backend.count("/authorize"));
    backend.status = 401;
    assertThrows(CompletionException.class, () -> auth.heartbeat("velocity", "3.4", "Velocity", 0).join());
    backend.status = 200;
    authorize(auth, known);
    // The 401 heartbeat emptied the cache, so this authorize reached the backend.
    assertEquals(2, backend.count("/authorize"));
  }
}
