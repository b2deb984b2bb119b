/*
 * Lets shared code log through whichever platform logger is supplied.
 */
package sh.soluslabs.minecraft.common;

/** Platform logging bridge. */
public interface Log {
  void info(String message);
  void warn(String message);
  void error(String message, Throwable error);
}
