// Part of the stand-in server: a scheduled task of a tick loop. Not a real server.
package com.talnolio.standin;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One task: it runs at its tick and then, with a period, every period ticks until cancelled. The
 * action is handed the task itself, as Folia's schedulers do.
 */
final class ScheduledRun implements BukkitTask, ScheduledTask {
    final Plugin plugin;
    final Consumer<ScheduledRun> action;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    ScheduledRun(Plugin plugin, Consumer<ScheduledRun> action, long nextTick, long period) {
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
