/*
 * Maps a reflected Java field to the name it gets in JSON.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
  String translateName(Field f);
}
