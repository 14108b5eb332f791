// Part of the stand-in server: a scheduled task of the tick loop. Not a real server.
package com.talnolio.standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One task: it runs at its tick and then, with a period, every period ticks until cancelled.
 */
final class ScheduledRun implements BukkitTask {
    final Plugin plugin;
    final Runnable action;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    ScheduledRun(Plugin plugin, Runnable action, long nextTick, long period) {
        this.plugin = plugin;
        this.action = action;
        this.nextTick = nextTick;
        this.period = period;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
