/*
 * Callback a custom deserializer uses to turn a nested element into a typed value.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
  <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
