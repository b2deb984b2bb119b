/*
 * Supplies a new object of the given type during JSON deserialization.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
  T createInstance(Type type);
}
