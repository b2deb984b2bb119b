/*
 * Creates a TypeAdapter for a requested type using the given Gson instance.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

import sh.soluslabs.minecraft.velocity.shadow.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
