/*
 * Converts a JsonElement to T, delegating nested values to the context; throws JsonParseException
 * on bad input.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
