package sh.soluslabs.minecraft.common;

/** Failure reported by, or while reaching, the backend. */
public final class BackendException extends RuntimeException {
  /**
   * HTTP status code, or 0 when no response was received.
   */
  private final int status;
  private final boolean transientFailure;

  /** Creates an HTTP failure; only transient status codes are eligible for fail-open handling. */
  public BackendException(String message, int status, boolean transientFailure) {
    super(message);
    this.status = status;
    this.transientFailure = transientFailure;
  }

  /** Creates a transport failure; an unknown network exception is treated as transient. */
  public BackendException(String message, Throwable cause) {
    this(message, cause, true);
  }

  /**
   * Lets failures without a status, such as invalid JSON, be marked non-transient.
   */
  public BackendException(String message, Throwable cause, boolean transientFailure) {
    super(message, cause);
    this.status = 0;
    this.transientFailure = transientFailure;
  }

  public int status() {
    return status;
  }

  /** Whether this failure may use the configured fail-open or a bounded stale allow. */
  public boolean transientFailure() {
    return transientFailure;
  }
}
