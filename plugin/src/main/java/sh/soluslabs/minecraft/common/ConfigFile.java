/*
 * Reads a whole file and turns each meaningful line into one map entry of trimmed key and value,
 * with no sections, nesting or escapes. A line without a colon stops the load with an exception
 * that names the file and the one-based line number. An unreadable file surfaces as the
 * IOException from Files.readAllLines.
 */
package sh.soluslabs.minecraft.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the flat "key: value" settings file that the plugin writes. */
public final class ConfigFile {
  private ConfigFile() {}

  public static Map<String, String> load(Path path) throws IOException {
    List<String> lines = Files.readAllLines(path);
    Map<String, String> values = new HashMap<>();
    for (int index = 0; index < lines.size(); index++) {
      // Leading indentation is ignored, and blank lines and # comments are skipped.
      String line = lines.get(index).trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // Split at the first colon, so a URL value keeps its own colons.
      int colon = line.indexOf(':');
      if (colon < 0) {
        throw new IllegalArgumentException(
            path.getFileName() + " line " + (index + 1) + " is not 'key: value': " + line);
      }
      String value = line.substring(colon + 1).trim();
      // A value in double quotes loses the quotes.
      if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      // A key that appears twice keeps the value from its later line.
      values.put(line.substring(0, colon).trim(), value);
    }
    return values;
  }
}
