/*
 * Callback a custom serializer uses to convert nested objects, optionally with an explicit type.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
  public JsonElement serialize(Object src);
  public JsonElement serialize(Object src, Type typeOfSrc);
}
