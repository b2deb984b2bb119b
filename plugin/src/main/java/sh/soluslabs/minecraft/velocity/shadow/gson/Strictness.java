/*
 * Three parsing strictness levels, ordered from lenient to strict.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

public enum Strictness {
  LENIENT,
  LEGACY_STRICT,
  STRICT
}
