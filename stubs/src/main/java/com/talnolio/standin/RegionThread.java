// Part of the stand-in server: in Folia mode, a region's thread of its own. Not a real server.
package com.talnolio.standin;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs its tick loop's ticks on its own thread; the server's tick waits for each.
 */
final class RegionThread {
    final TickLoop loop;
    private final ExecutorService executor;
    private volatile Thread thread;

    RegionThread(String name, TickLoop loop) {
        this.loop = loop;
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread created = new Thread(runnable, name);
            created.setDaemon(true);
            thread = created;
            return created;
        });
    }

    void tick() {
        try {
            executor.submit(loop::tick).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        } catch (ExecutionException exception) {
            throw new IllegalStateException(exception.getCause());
        }
    }

    boolean isCurrent() {
        return Thread.currentThread() == thread;
    }

    void shutdown() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }
}
