// Bukkit API stand-in.
package org.bukkit.plugin;

import java.util.Map;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Bukkit's is a class.
 */
public record PluginDescriptionFile(Map<?, ?> root) implements FileConfiguration {
    public String getVersion() { return getString("version", null); }
}
