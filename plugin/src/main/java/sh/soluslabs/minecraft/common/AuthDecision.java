/*
 * Immutable outcome of an authorization check: ALLOW, DENY or CHALLENGE, plus an optional reason,
 * challenge link, expiry, cache lifetime and policy version.
 */
package sh.soluslabs.minecraft.common;

import java.time.Instant;

public record AuthDecision(
    AuthDecision.Result result, String reason, String challengeUrl, Instant expiresAt, long cacheTtlSeconds, String policyVersion) {
  public enum Result { ALLOW, DENY, CHALLENGE }
  public boolean allowed() { return result == Result.ALLOW; }
  public boolean requiresChallenge() { return result == Result.CHALLENGE; }
  public String displayChallengeUrl() { return challengeUrl == null ? null : challengeUrl.replaceFirst("^https?://", ""); }
  public static AuthDecision allow(long ttlSeconds, String policyVersion) {
    return new AuthDecision(Result.ALLOW, null, null, null, ttlSeconds, policyVersion);
  }
  public static AuthDecision deny(String reason) {
    return new AuthDecision(Result.DENY, reason, null, null, 0, null);
  }
}
