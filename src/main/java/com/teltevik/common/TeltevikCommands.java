/*
 * Maps exactly one argument, case-insensitively, to an action, or gives null for any other word or
 * count, and builds that action's permission node (RELOAD gives teltevik.command.reload) and the
 * status line.
 */
package com.teltevik.common;

import java.time.Instant;

public final class TeltevikCommands {
    public enum Action { STATUS, TEST, RELOAD }

    public static Action action(String[] args) {
        for (Action action : Action.values()) if (args.length == 1 && action.name().equalsIgnoreCase(args[0])) return action;
        return null;
    }

    public static String permission(Action action) { return "teltevik.command." + action.name().toLowerCase(); }

    public static String status(String version, int queued, Instant lastSuccess, int failures) {
        return "Teltevik " + version + ": " + queued + " queued, last success " + (lastSuccess == null ? "never" : lastSuccess) + ", " + failures + " failures in a row";
    }
}
