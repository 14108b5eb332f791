// Part of the stand-in server: the tasks of one thread, run tick by tick. Not a real server.
package com.talnolio.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Tasks may be scheduled from any thread; they run only in tick(), on the thread that calls it.
 * A delay below one tick counts as one, so a task never runs inside the call that scheduled it.
 */
final class TickLoop {
    private final Queue<ScheduledRun> incoming = new ConcurrentLinkedQueue<>();
    private final List<ScheduledRun> tasks = new ArrayList<>();
    private final BiConsumer<ScheduledRun, Throwable> onError;
    private volatile long currentTick;

    TickLoop(BiConsumer<ScheduledRun, Throwable> onError) {
        this.onError = onError;
    }

    ScheduledRun schedule(Plugin plugin, Runnable action, long delay, long period) {
        return schedule(plugin, ignored -> action.run(), delay, period);
    }

    ScheduledRun schedule(Plugin plugin, Consumer<ScheduledRun> action, long delay, long period) {
        ScheduledRun run = new ScheduledRun(plugin, action, currentTick + Math.max(1L, delay), period);
        incoming.add(run);
        return run;
    }

    void tick() {
        currentTick++;
        for (ScheduledRun run; (run = incoming.poll()) != null; ) {
            tasks.add(run);
        }
        for (ScheduledRun run : List.copyOf(tasks)) {
            if (run.isCancelled() || run.nextTick > currentTick) {
                continue;
            }
            try {
                run.action.accept(run);
            } catch (RuntimeException | Error exception) {
                onError.accept(run, exception);
            }
            if (run.period > 0) {
                run.nextTick = currentTick + run.period;
            } else {
                run.cancel();
            }
        }
        tasks.removeIf(ScheduledRun::isCancelled);
    }

    void cancelAll(Plugin plugin) {
        tasks.forEach(run -> {
            if (run.plugin == plugin) {
                run.cancel();
            }
        });
        incoming.forEach(run -> {
            if (run.plugin == plugin) {
                run.cancel();
            }
        });
    }
}
