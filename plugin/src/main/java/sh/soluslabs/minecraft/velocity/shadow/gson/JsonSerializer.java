/*
 * Converts a T to a JsonElement, given its declared type and a context for nested values.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
