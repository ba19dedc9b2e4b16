// Bukkit API stand-in.
package org.bukkit.command;

public class PluginCommand {
    /**
     * Bukkit uses CommandExecutor instead.
     */
    public interface Executor {
        boolean onCommand(CommandSender sender, PluginCommand command, String label, String[] args);
    }

    public Executor executor;

    public void setExecutor(Executor executor) { this.executor = executor; }
}
