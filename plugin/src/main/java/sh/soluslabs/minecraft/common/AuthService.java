/*
 * Answers authorization requests from an in-memory per-player cache and calls ApiClient only when
 * no unexpired entry exists. Only ALLOW decisions are cached. On failure, fallback chooses between
 * an outright deny, a stale cached decision inside the outage window, a fail-open allow, or a
 * deny, based on whether the failure is transient and on failureMode. A non-transient heartbeat
 * failure clears the whole cache.
 */
package sh.soluslabs.minecraft.common;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Caches authorization decisions and coordinates asynchronous backend calls. */
public final class AuthService {
  private final IntegrationConfig config;
  private final ApiClient api;
  private final ConcurrentMap<UUID, Entry> cache = new ConcurrentHashMap<>();

  public AuthService(IntegrationConfig config) {
    this.config = config;
    this.api = new ApiClient(config);
  }

  public CompletableFuture<AuthDecision> authorize(UUID uuid, String username, String networkId) {
    Entry cached = cache.get(uuid);
    long now = System.currentTimeMillis();
    // A hit returns at once with no backend call, and an entry stops matching at its expiresAt
    // millisecond.
    if (cached != null && cached.expiresAt() > now) {
      return CompletableFuture.completedFuture(cached.decision());
    }
    return api.authorize(uuid, username, networkId)
        .thenApply(decision -> {
          if (decision.allowed()) {
            // A positive backend TTL is used but never above the configured one. With a config of
            // 300 s, a backend 600 gives 300000 ms, 120 gives 120000 ms, and 0 falls back to
            // 300000 ms. Expiry counts from when the request started.
            long ttlMillis = Math.min(
                decision.cacheTtlSeconds() > 0
                    ? decision.cacheTtlSeconds()
                    : config.authenticatedCacheTtl().toSeconds(),
                config.authenticatedCacheTtl().toSeconds()) * 1000L;
            cache.put(uuid, new Entry(decision, now + ttlMillis));
          }
          return decision;
        })
        .exceptionally(error -> fallback(uuid, error));
  }

  private AuthDecision fallback(UUID uuid, Throwable error) {
    Entry cached = cache.get(uuid);
    long now = System.currentTimeMillis();
    Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
    // A non-transient backend failure is never overridden by cached or fail-open decisions.
    if (cause instanceof BackendException backend && !backend.transientFailure()) {
      return AuthDecision.deny("backend_rejected");
    }
    // A stale entry is reused until its expiry plus outageCacheTtl, so an entry that expired 30 s
    // ago still passes with a 60 s outage TTL. An outage TTL of zero disables this reuse.
    if (cached != null
        && config.outageCacheTtl().toMillis() > 0
        && now <= cached.expiresAt() + config.outageCacheTtl().toMillis()) {
      return cached.decision();
    }
    if (config.failureMode() == IntegrationConfig.FailureMode.OPEN) {
      return new AuthDecision(AuthDecision.Result.ALLOW, "backend_unavailable_fail_open", null, null,
          config.outageCacheTtl().toSeconds(), null);
    }
    String reason = cause instanceof BackendException
        ? "backend_unavailable"
        : "authorization_error";
    return AuthDecision.deny(reason);
  }

  public CompletableFuture<ApiClient.HeartbeatResult> heartbeat(
      String platform, String version, String serverName, int players) {
    return api.heartbeat(platform, version, serverName, players)
        .whenComplete((ignored, error) -> {
          if (error == null) {
            return;
          }
          Throwable cause = error instanceof CompletionException && error.getCause() != null
              ? error.getCause()
              : error;
          // A non-transient heartbeat failure drops all cached decisions.
          if (cause instanceof BackendException backend && !backend.transientFailure()) {
            invalidateAll();
          }
        });
  }

  public void invalidate(UUID uuid) {
    cache.remove(uuid);
  }

  public void invalidateAll() {
    cache.clear();
  }

  private record Entry(AuthDecision decision, long expiresAt) {}
}
