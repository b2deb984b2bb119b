/*
 * Lets callers choose fields and whole classes to leave out of JSON conversion.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

public interface ExclusionStrategy {
  boolean shouldSkipField(FieldAttributes f);
  boolean shouldSkipClass(Class<?> clazz);
}
