// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.io.*;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public record YamlConfiguration(Map<?, ?> root) implements FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        // Throws on read errors, where Bukkit logs them and returns an empty configuration.
        try (InputStream in = new FileInputStream(file)) {
            return new YamlConfiguration(new Yaml().load(in));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
