/*
 * Records player connection, join, session, quit and playtime events on a Spigot server and passes
 * each one as a hand-built JSON string to an EventUploader. The Bukkit event handlers fill
 * per-player maps keyed by player UUID: the session id, the normalized login hostname, a playtime
 * baseline and the last upload time. A repeating task reads those maps to send playtime deltas,
 * and quit clears them. Every use of the uploader goes through uploaderLock, because a reload can
 * replace it while events are being submitted. The /teltevik command checks permissions, then runs
 * the status, test or reload action.
 */
package com.teltevik.spigot;

import com.teltevik.common.EventUploader;
import com.teltevik.common.HostnameNormalizer;
import com.teltevik.common.TeltevikCommands;

import java.io.File;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class TeltevikSpigot extends JavaPlugin implements Listener {
    /**
     * Player UUID to current session UUID; an entry exists only between join and quit, and the
     * playtime task skips players without one.
     */
    private final Map<UUID, UUID> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, String> hosts = new ConcurrentHashMap<>();
    /**
     * Playtime, in seconds, seen at the last check; it is the baseline for the next delta.
     */
    private final Map<UUID, Integer> lastPlaytimeSeconds = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPlaytimeUploadMs = new ConcurrentHashMap<>();
    /**
     * Players already reported as a first join while the plugin runs, so a second join before
     * hasPlayedBefore turns true is reported as returning; entries are never removed.
     */
    private final Set<UUID> seen = ConcurrentHashMap.newKeySet();
    /**
     * Guards the uploader field, which reloadTeltevik can replace from the command thread.
     */
    private final Object uploaderLock = new Object();
    private EventUploader uploader;

    @Override public void onEnable() {
        saveDefaultConfig();
        uploader = new EventUploader(config());
        getServer().getPluginManager().registerEvents(this, this);
        // Runs on the main thread every 1200 ticks (60 s at 20 ticks per second), first after one
        // period; the per-player interval, never below 60 s, decides who actually uploads.
        getServer().getScheduler().runTaskTimer(this, () -> {
            for (Player player : getServer().getOnlinePlayers()) {
                UUID session = sessions.get(player.getUniqueId());
                if (session == null || !getConfig().getBoolean("tracking.playtime", true)) continue;
                long intervalMs = playtimeIntervalSeconds() * 1000L;
                long lastUpload = lastPlaytimeUploadMs.getOrDefault(player.getUniqueId(), 0L);
                // With the default 300 s interval, intervalMs is 300000, so a player whose last
                // upload was 120 s ago is skipped.
                if (System.currentTimeMillis() - lastUpload < intervalMs) continue;
                // the statistic is counted in ticks (20 per second)
                int seconds = Math.max(0, player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20);
                // With no baseline, the current value is used, which gives a delta of 0 on first
                // sight.
                int previous = lastPlaytimeSeconds.getOrDefault(player.getUniqueId(), seconds);
                int delta = Math.max(0, seconds - previous);
                lastPlaytimeSeconds.put(player.getUniqueId(), seconds);
                // The upload time moves only when a delta is sent, so a player with no gain is
                // checked again on the next run; e.g. baseline 600 and stat 900 sends 300.
                if (delta <= 0) continue;
                lastPlaytimeUploadMs.put(player.getUniqueId(), System.currentTimeMillis());
                // The metadata is a fragment without braces; event wraps it in an object.
                submit(event("PLAYTIME_UPDATE", session, player.getUniqueId(), player.getName(), hosts.get(player.getUniqueId()), null, "\"playtimeSeconds\":" + delta));
            }
        }, 1200L, 1200L);
        PluginCommand command = getCommand("teltevik");
        // getCommand returns null when the command is not declared, and then no executor is set.
        if (command != null) command.setExecutor((sender, cmd, label, args) -> executeCommand(sender, args));
    }

    /**
     * The uploader is null if onEnable did not get far enough to create it.
     */
    @Override public void onDisable() { if (uploader != null) uploader.close(); }

    @EventHandler public void login(PlayerLoginEvent event) {
        // The hostname is kept for the later join and quit events; the attempt gets a fresh random
        // session id because no session exists yet.
        String host = HostnameNormalizer.normalize(event.getHostname());
        hosts.put(event.getPlayer().getUniqueId(), host);
        if (getConfig().getBoolean("tracking.connection-attempts", true)) submit(event("CONNECTION_ATTEMPT", UUID.randomUUID(), event.getPlayer().getUniqueId(), event.getPlayer().getName(), host, null, null));
    }

    @EventHandler public void join(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID session = UUID.randomUUID();
        sessions.put(player.getUniqueId(), session);
        // Setting the baseline and upload time at join means the first playtime update counts only
        // this session and waits a full interval.
        lastPlaytimeSeconds.put(player.getUniqueId(), Math.max(0, player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20));
        lastPlaytimeUploadMs.put(player.getUniqueId(), System.currentTimeMillis());
        String host = hosts.get(player.getUniqueId());
        // The && short-circuits, so seen is only touched for players who have not played before.
        boolean first = !player.hasPlayedBefore() && seen.add(player.getUniqueId());
        if (getConfig().getBoolean("tracking.joins", true)) submit(event(first ? "FIRST_JOIN" : "RETURNING_JOIN", session, player.getUniqueId(), player.getName(), host, null, "\"firstJoinHint\":" + first + ",\"minecraftVersion\":\"" + escape(getServer().getBukkitVersion()) + "\""));
        if (getConfig().getBoolean("tracking.sessions", true)) submit(event("SESSION_STARTED", session, player.getUniqueId(), player.getName(), host, null, null));
    }

    @EventHandler public void quit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // State is removed before the null check so it is cleared even when no session was
        // recorded.
        UUID session = sessions.remove(player.getUniqueId());
        lastPlaytimeSeconds.remove(player.getUniqueId());
        lastPlaytimeUploadMs.remove(player.getUniqueId());
        if (session == null) return;
        // The hostname is only read here; the session-ended event below removes it.
        if (getConfig().getBoolean("tracking.player-quit", true)) submit(event("PLAYER_QUIT", session, player.getUniqueId(), player.getName(), hosts.get(player.getUniqueId()), null, null));
        if (getConfig().getBoolean("tracking.sessions", true)) submit(event("SESSION_ENDED", session, player.getUniqueId(), player.getName(), hosts.remove(player.getUniqueId()), null, null));
    }

    private EventUploader.Config config() {
        return config(getConfig());
    }

    private EventUploader.Config config(FileConfiguration source) {
        return new EventUploader.Config(source.getString("api.base-url", "https://events.example"), source.getString("api.server-id", ""), source.getString("api.api-key", ""), source.getString("api.request-signing-secret", ""), getDataFolder().toPath(), source.getInt("upload.batch-size", 100), source.getInt("upload.flush-interval-seconds", 10), source.getInt("upload.retry-interval-seconds", 30), source.getInt("upload.maximum-local-queue-size", 50000), source.getBoolean("upload.persist-queue-to-disk", true), source.getInt("api.connect-timeout-ms", 5000), source.getInt("api.read-timeout-ms", 10000), source.getBoolean("debug", false), getDescription().getVersion());
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text.
     */
    private boolean executeCommand(CommandSender sender, String[] args) {
        if (!canUseBase(sender)) {
            sender.sendMessage("You do not have permission to use that Teltevik command.");
            return true;
        }
        // A null action means the arguments matched no known subcommand.
        TeltevikCommands.Action action = TeltevikCommands.action(args);
        if (action == null) {
            sender.sendMessage("Usage: /teltevik [status|test|reload]");
            return true;
        }
        if (!canUse(sender, action)) {
            sender.sendMessage("You do not have permission to use that Teltevik command.");
            return true;
        }
        switch (action) {
            case STATUS -> sender.sendMessage(statusMessage());
            case TEST -> {
                submit(event("CUSTOM", UUID.randomUUID(), null, null, null, null, "\"test\":true,\"plugin\":\"spigot\""));
                sender.sendMessage("Teltevik test event queued.");
            }
            case RELOAD -> sender.sendMessage(reloadTeltevik());
            default -> { }
        }
        return true;
    }

    private boolean canUseBase(CommandSender sender) {
        // Non-player senders such as the console are always allowed.
        return !(sender instanceof Player) || sender.hasPermission("teltevik.command");
    }

    private boolean canUse(CommandSender sender, TeltevikCommands.Action action) {
        return !(sender instanceof Player) || (sender.hasPermission("teltevik.command") && sender.hasPermission(TeltevikCommands.permission(action)));
    }

    private int playtimeIntervalSeconds() {
        // Clamps the setting to 60..3600 seconds; e.g. 30 becomes 60 and 7200 becomes 3600.
        return Math.max(60, Math.min(3600, getConfig().getInt("tracking.playtime-interval-seconds", 300)));
    }

    private String statusMessage() {
        synchronized (uploaderLock) {
            return uploader == null
                    ? "Teltevik is not ready."
                    : TeltevikCommands.status(getDescription().getVersion(), uploader.queued(), uploader.lastSuccess(), uploader.failures());
        }
    }

    private String reloadTeltevik() {
        try {
            File file = new File(getDataFolder(), "config.yml");
            if (!file.exists()) saveDefaultConfig();
            // Reads the file into a fresh configuration and validates it before reloadConfig, so
            // if validation throws, the live config and uploader stay as they were.
            EventUploader.Config nextConfig = config(YamlConfiguration.loadConfiguration(file));
            EventUploader.validateConfig(nextConfig);
            reloadConfig();
            synchronized (uploaderLock) {
                // Replaces the field with the result of reconfigure, or creates an uploader if
                // none exists.
                uploader = uploader == null ? new EventUploader(nextConfig) : uploader.reconfigure(nextConfig);
                uploader.heartbeatAsync();
            }
            return "Teltevik config reloaded.";
        } catch (Exception error) {
            getLogger().warning("Teltevik config reload failed: " + error.getMessage());
            return "Teltevik config reload failed. Fix config.yml and try again.";
        }
    }

    private void submit(String json) {
        synchronized (uploaderLock) {
            // Events submitted while no uploader exists are dropped.
            if (uploader != null) uploader.submit(json);
        }
    }

    /**
     * Builds the JSON by concatenation: username, hostname, backend and version go through escape,
     * metadata is inserted raw and must already be valid members, and optional fields are left out
     * when null or turned off in config.
     */
    private String event(String type, UUID session, UUID player, String username, String hostname, String backend, String metadata) {
        return "{"
                + "\"id\":\"" + UUID.randomUUID() + "\","
                + "\"type\":\"" + type + "\","
                + "\"occurredAt\":\"" + Instant.now() + "\","
                + "\"sessionId\":\"" + session + "\""
                + (player == null ? "" : ",\"playerUuid\":\"" + player + "\"")
                + (player == null || !getConfig().getBoolean("privacy.send-player-username", true) ? "" : ",\"username\":\"" + escape(username) + "\"")
                + (hostname == null || !getConfig().getBoolean("tracking.hostname", true) ? "" : ",\"hostname\":\"" + escape(hostname) + "\"")
                + (backend == null ? "" : ",\"backendServer\":\"" + escape(backend) + "\"")
                + ",\"pluginVersion\":\"" + escape(getDescription().getVersion()) + "\""
                + (metadata == null ? "" : ",\"metadata\":{" + metadata + "}")
                + "}";
    }

    private static String escape(String value) { return EventUploader.jsonEscape(value); }
}
