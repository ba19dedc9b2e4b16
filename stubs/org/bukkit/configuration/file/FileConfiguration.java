// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.util.*;

/**
 * An interface here; in Bukkit this is an abstract class.
 */
public interface FileConfiguration {
    Map<?, ?> root();

    private Object get(String path) {
        Object value = root();
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value;
    }

    default String getString(String path, String def) { return Objects.toString(get(path), def); }

    default int getInt(String path, int def) { return get(path) instanceof Number value ? value.intValue() : def; }

    default boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
}
