/*
 * Reads the next JSON number from a JsonReader and chooses the Number type to return.
 */
package sh.soluslabs.minecraft.velocity.shadow.gson;

import java.io.IOException;

import sh.soluslabs.minecraft.velocity.shadow.gson.stream.JsonReader;

public interface ToNumberStrategy {
  Number readNumber(JsonReader in) throws IOException;
}
