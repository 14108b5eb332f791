/*
 * Runs every store task on one daemon thread and replaces the active store only after a candidate
 * has initialized, created its settings row and loaded state. A generation counter links the
 * calls: configure, deactivate and close increment it, while execute only reads it. A queued task
 * whose captured value is no longer current fails with a cancellation and does not touch a newer
 * store. Store and settings are volatile so that isReadyFor can read them from any thread.
 */
package com.talnolio.notice.storage;

import com.talnolio.notice.NoticeSettings;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single-thread coordinator for database work. A new store only replaces the
 * active one after it has been initialized and loaded successfully.
 */
public final class DatabaseStorageController implements AutoCloseable {
    private final Logger logger;
    private final ExecutorService executor;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Each task runs only if the generation it captured still equals this value.
     */
    private final AtomicLong generation = new AtomicLong(0L);

    private volatile DatabaseStore store;
    private volatile DatabaseSettings activeSettings;

    public DatabaseStorageController(Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
        // The daemon flag stops a pending task from keeping the JVM alive, and uncaught errors are
        // logged.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "Notice-Storage");
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((ignored, exception) ->
                    logger.log(Level.SEVERE, "저장소 작업 스레드에서 처리되지 않은 오류가 발생했습니다.", exception));
            return thread;
        };
        this.executor = Executors.newSingleThreadExecutor(factory);
    }

    public CompletableFuture<DatabaseStore.StoredNoticeState> configure(DatabaseSettings requestedSettings, NoticeSettings defaults) {
        Objects.requireNonNull(requestedSettings, "requestedSettings");
        Objects.requireNonNull(defaults, "defaults");
        // Incrementing on the caller's thread supersedes earlier queued requests: if configure(A)
        // takes 1 and configure(B) takes 2 before A runs, A fails ensureCurrent(1) and only B
        // builds a store.
        long requestGeneration = this.generation.incrementAndGet();

        return submit(() -> {
            ensureCurrent(requestGeneration);
            DatabaseStore current = this.store;
            // Reusing a ready store with equal settings only reloads state, so repeated calls do
            // not reconnect.
            if (current != null && current.isReady() && requestedSettings.equals(this.activeSettings)) {
                return current.loadState(defaults);
            }

            DatabaseStore candidate = createStore(requestedSettings);
            try {
                candidate.initialize();
                candidate.ensureSettingsRowExists(defaults);
                DatabaseStore.StoredNoticeState loaded = candidate.loadState(defaults);
                // Checked again after the slow setup because a newer request or close may have
                // arrived; failing here reaches the catch and closes the candidate.
                ensureCurrent(requestGeneration);

                DatabaseStore previous = this.store;
                this.store = candidate;
                this.activeSettings = requestedSettings;
                if (previous != null && previous != candidate) {
                    previous.close();
                }
                // A close that ran after the check above missed the new store, so it is closed here.
                if (this.closed.get()) {
                    closeActiveStore();
                }
                return loaded;
            } catch (Exception exception) {
                candidate.close();
                throw exception;
            }
        });
    }

    public <T> CompletableFuture<T> execute(DatabaseSettings expectedSettings, StorageOperation<T> operation) {
        Objects.requireNonNull(expectedSettings, "expectedSettings");
        Objects.requireNonNull(operation, "operation");
        // Reads without incrementing, so operations do not cancel each other, but a configure,
        // deactivate or close issued later cancels this one.
        long requestGeneration = this.generation.get();
        return submit(() -> {
            ensureCurrent(requestGeneration);
            DatabaseStore current = this.store;
            // Requiring equal settings keeps an operation meant for one database from running
            // against another.
            if (current == null || !current.isReady() || !expectedSettings.equals(this.activeSettings)) {
                throw new IllegalStateException("DB 저장소가 준비되지 않았습니다.");
            }
            return operation.execute(current);
        });
    }

    /**
     * Reads the fields without queuing, so the answer is a snapshot that a queued task may change
     * right afterwards.
     */
    public boolean isReadyFor(DatabaseSettings expectedSettings) {
        DatabaseStore current = this.store;
        return !this.closed.get()
                && current != null
                && current.isReady()
                && expectedSettings != null
                && expectedSettings.equals(this.activeSettings);
    }

    public void deactivate() {
        long requestGeneration = this.generation.incrementAndGet();
        try {
            this.executor.execute(() -> {
                // Skipped when a later configure already holds a newer generation, so it cannot
                // close the store that request builds.
                if (requestGeneration != this.generation.get()) {
                    return;
                }
                closeActiveStore();
            });
        } catch (RejectedExecutionException ignored) {
            // After shutdown the executor rejects tasks, so the store is closed at once on the
            // calling thread.
            closeActiveStore();
        }
    }

    @Override
    public void close() {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        // Tasks still queued then run, fail ensureCurrent and so complete their futures.
        this.generation.incrementAndGet();
        this.executor.shutdown();
        // Does not wait for the worker; a configure that finishes later sees the closed flag and
        // closes its new store itself.
        closeActiveStore();
    }

    private DatabaseStore createStore(DatabaseSettings settings) {
        if (settings instanceof MariaDbSettings mariaDb) {
            return new MariaDbStoreAdapter(new MariaDbMessageStore(this.logger, mariaDb));
        }
        if (settings instanceof PostgresSettings postgres) {
            return new PostgresMessageStore(this.logger, postgres);
        }
        throw new IllegalArgumentException("지원하지 않는 DB 설정입니다: " + settings.getClass().getName());
    }

    /**
     * Checked exceptions are wrapped in CompletionException with the original as the cause; when
     * closed or rejected, an already-failed future is returned instead of throwing.
     */
    private <T> CompletableFuture<T> submit(CheckedSupplier<T> supplier) {
        if (this.closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("저장소 작업기가 종료되었습니다."));
        }
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return supplier.get();
                } catch (Exception exception) {
                    throw new CompletionException(exception);
                }
            }, this.executor);
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    private void ensureCurrent(long requestGeneration) {
        if (this.closed.get() || requestGeneration != this.generation.get()) {
            throw new CancellationException("저장소 설정이 변경되어 작업이 취소되었습니다.");
        }
    }

    private void closeActiveStore() {
        DatabaseStore previous = this.store;
        // Clearing the fields before closing means later lookups no longer find the store.
        this.store = null;
        this.activeSettings = null;
        if (previous != null) {
            previous.close();
        }
    }

    @FunctionalInterface
    private interface CheckedSupplier<T> {
        T get() throws Exception;
    }

    @FunctionalInterface
    public interface StorageOperation<T> {
        T execute(DatabaseStore store) throws Exception;
    }
}
