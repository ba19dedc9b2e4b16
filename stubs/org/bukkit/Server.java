// Bukkit API stand-in and server (see README).
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Runnable> timers = new ArrayList<>();
    private final Map<String, Player> online = new HashMap<>();
    private final Set<String> joined = new HashSet<>();
    private final File folder;
    private JavaPlugin plugin;

    public Server(File folder) { this.folder = folder; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.start();
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("stop"); ) {
            try {
                server.run(line);
            } catch (ExecutionException error) {
                System.out.println(error.getCause());
            }
        }
        server.stop();
    }

    public void start() throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(getClass().getResourceAsStream("/plugin.yml")));
        JavaPlugin created = (JavaPlugin) Class.forName(description.getString("main", null)).getConstructor().newInstance();
        created.init(this, description, new File(folder, "plugins/" + description.getString("name", null)));
        main.submit(() -> {
            try {
                created.onEnable();
                plugin = created;
            } catch (RuntimeException error) {
                System.out.println("Could not enable: " + error);
                created.onDisable();
            }
        }).get();
        main.scheduleAtFixedRate(() -> {
            online.values().forEach(player -> player.playTicks++);
            timers.forEach(Runnable::run);
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    /** runs a console line on the main thread; gives what it told */
    public String run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        return main.submit(() -> {
            switch (words[0]) {
                case "join" -> {
                    Player player = new Player(words[1], !joined.add(words[1]));
                    callEvent(new PlayerLoginEvent(player, words.length > 2 ? words[2] : "localhost:25565"));
                    online.put(words[1], player);
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> callEvent(new PlayerQuitEvent(online.remove(words[1])));
                case "perm" -> online.get(words[1]).permissions.add(words[2]);
                case "as" -> { return command(online.get(words[1]), Arrays.copyOfRange(words, 2, words.length)); }
                default -> { return command(new CommandSender("CONSOLE"), words); }
            }
            return null;
        }).get();
    }

    public void stop() throws Exception {
        main.submit(() -> { if (plugin != null) plugin.onDisable(); }).get();
        main.shutdown();
    }

    /**
     * Returns the server itself, while Bukkit returns a separate PluginManager; likewise
     * getScheduler, which in Bukkit gives a BukkitScheduler.
     */
    public Server getPluginManager() { return this; }

    public Server getScheduler() { return this; }

    public Collection<Player> getOnlinePlayers() { return online.values(); }

    /**
     * A fixed string; in Bukkit this reports the running server's version.
     */
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }

    /**
     * Ignores the plugin argument, unlike Bukkit, which ties each listener to its plugin.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

    /**
     * Returns nothing and ignores the plugin, while Bukkit returns a cancellable BukkitTask.
     */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        long[] tick = {-delayTicks};
        timers.add(() -> { if (++tick[0] >= 0 && tick[0] % periodTicks == 0) task.run(); });
    }

    private void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
            }
        }
    }

    private String command(CommandSender sender, String[] words) {
        PluginCommand command = plugin == null ? null : plugin.getCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return sender.told;
    }
}
