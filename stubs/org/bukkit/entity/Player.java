// Bukkit API stand-in.
package org.bukkit.entity;

import java.util.*;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    public final Set<String> permissions = new HashSet<>();
    private final boolean playedBefore;
    public int playTicks;

    public Player(String name, boolean playedBefore) {
        super(name);
        this.playedBefore = playedBefore;
    }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(getName().getBytes()); }

    public boolean hasPlayedBefore() { return playedBefore; }

    /**
     * Returns the tick counter for any statistic, unlike Bukkit.
     */
    public int getStatistic(Statistic statistic) { return playTicks; }

    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
}
