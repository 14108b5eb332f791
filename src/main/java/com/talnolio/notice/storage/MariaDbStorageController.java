/*
 * Runs all MariaDB work on one daemon thread and manages the lifetime of the current
 * MariaDbMessageStore. configure builds and initializes a candidate store, swaps it in and closes
 * the old one; execute runs caller operations only against a ready store whose settings match. A
 * generation counter shared by every task cancels stale work: configure, deactivate and close
 * increment it, and a queued task whose captured number no longer matches throws
 * CancellationException. store and activeSettings are volatile because isReadyFor reads them from
 * other threads, and close clears them on the calling thread.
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

public final class MariaDbStorageController implements AutoCloseable {
  private final Logger logger;
  private final ExecutorService executor;
  /**
   * Set once by close; submit checks it to fail fast, and ensureCurrent checks it inside tasks.
   */
  private final AtomicBoolean closed = new AtomicBoolean(false);
  private final AtomicLong generation = new AtomicLong(0L);

  private volatile MariaDbMessageStore store;
  private volatile MariaDbSettings activeSettings;

  public MariaDbStorageController(Logger logger) {
    this.logger = Objects.requireNonNull(logger, "logger");
    // The thread is a daemon, so it does not keep the JVM alive. supplyAsync already routes task
    // exceptions into the returned future, so the handler mainly sees failures from the plain
    // Runnable queued by deactivate.
    ThreadFactory threadFactory = runnable -> {
      Thread thread = new Thread(runnable, "Notice-Storage");
      thread.setDaemon(true);
      thread.setUncaughtExceptionHandler((ignored, exception) -> logger.log(
          Level.SEVERE,
          "저장소 작업 스레드에서 처리되지 않은 오류가 발생했습니다.",
          exception));
      return thread;
    };
    // With a single thread, tasks run one at a time in submission order, so store swaps and
    // operations never interleave.
    this.executor = Executors.newSingleThreadExecutor(threadFactory);
  }

  public CompletableFuture<MariaDbMessageStore.StoredNoticeState> configure(
      MariaDbSettings requestedSettings,
      NoticeSettings defaults) {
    Objects.requireNonNull(requestedSettings, "requestedSettings");
    Objects.requireNonNull(defaults, "defaults");
    // Incrementing here cancels earlier configure and execute tasks still in the queue. For
    // example, calls stamped 1 and 2: task 1 runs, sees 2 and throws, so only task 2 swaps stores.
    long requestGeneration = generation.incrementAndGet();
    return submit(() -> {
      ensureCurrent(requestGeneration);
      MariaDbMessageStore current = store;
      // Same settings on a ready store skip reconnecting and only reload the stored state.
      if (current != null && current.isReady() && requestedSettings.equals(activeSettings)) {
        return current.loadState(defaults);
      }

      MariaDbMessageStore candidate = new MariaDbMessageStore(logger, requestedSettings);
      try {
        candidate.initialize();
        candidate.ensureSettingsRowExists(defaults);
        MariaDbMessageStore.StoredNoticeState loaded = candidate.loadState(defaults);

        // 동기화가 취소되면 후보 연결만 닫고 기존 저장소를 건드리지 않습니다.
        ensureCurrent(requestGeneration);

        MariaDbMessageStore previous = store;
        store = candidate;
        activeSettings = requestedSettings;
        if (previous != null && previous != candidate) {
          previous.close();
        }
        // A close that ran after the check above missed the new store, so it is closed here.
        if (closed.get()) {
          closeStoreImmediately();
        }
        return loaded;
      } catch (Exception exception) {
        candidate.close();
        throw exception;
      }
    });
  }

  public <T> CompletableFuture<T> execute(
      MariaDbSettings expectedSettings,
      StorageOperation<T> operation) {
    Objects.requireNonNull(expectedSettings, "expectedSettings");
    Objects.requireNonNull(operation, "operation");
    // execute reads the generation without incrementing it. It therefore cancels nothing, but any
    // later configure, deactivate or close cancels it.
    long requestGeneration = generation.get();
    return submit(() -> {
      ensureCurrent(requestGeneration);
      MariaDbMessageStore current = store;
      // The settings check keeps an operation meant for one configuration from running against a
      // store that was swapped to another.
      if (current == null || !current.isReady() || !expectedSettings.equals(activeSettings)) {
        throw new IllegalStateException("MariaDB 저장소가 준비되지 않았습니다.");
      }
      return operation.execute(current);
    });
  }

  /**
   * Reads the volatile fields directly without going through the executor, so the answer can lag
   * behind a task that is still queued.
   */
  public boolean isReadyFor(MariaDbSettings expectedSettings) {
    MariaDbMessageStore current = store;
    return !closed.get()
        && current != null
        && current.isReady()
        && expectedSettings != null
        && expectedSettings.equals(activeSettings);
  }

  /**
   * The queued teardown skips itself if a newer request arrived, leaving that request in control.
   * If the executor is already shut down, the store is closed on the calling thread instead.
   */
  public void deactivate() {
    long requestGeneration = generation.incrementAndGet();
    try {
      executor.execute(() -> {
        if (requestGeneration != generation.get()) {
          return;
        }
        MariaDbMessageStore previous = store;
        store = null;
        activeSettings = null;
        if (previous != null) {
          previous.close();
        }
      });
    } catch (RejectedExecutionException ignored) {
      closeStoreImmediately();
    }
  }

  @Override
  public void close() {
    // compareAndSet makes repeated close calls no-ops.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    // Bumped so tasks still in the queue run, fail ensureCurrent and complete their futures.
    generation.incrementAndGet();
    // shutdown still lets queued tasks run so that their futures complete, and the store is then
    // closed on this thread without waiting for the worker.
    executor.shutdown();
    closeStoreImmediately();
  }

  /**
   * Checked exceptions are wrapped in CompletionException so the future fails with the original
   * cause. A RejectedExecutionException covers a shutdown that races past the closed check.
   */
  private <T> CompletableFuture<T> submit(CheckedSupplier<T> supplier) {
    if (closed.get()) {
      return CompletableFuture.failedFuture(new IllegalStateException("저장소 작업기가 종료되었습니다."));
    }
    try {
      return CompletableFuture.supplyAsync(() -> {
        try {
          return supplier.get();
        } catch (Exception exception) {
          throw new CompletionException(exception);
        }
      }, executor);
    } catch (RejectedExecutionException exception) {
      return CompletableFuture.failedFuture(exception);
    }
  }

  private void ensureCurrent(long requestGeneration) {
    if (closed.get() || requestGeneration != generation.get()) {
      throw new CancellationException("저장소 설정이 변경되어 작업이 취소되었습니다.");
    }
  }

  /**
   * The fields are cleared before close runs, so concurrent readers see null rather than a store
   * that is shutting down.
   */
  private void closeStoreImmediately() {
    MariaDbMessageStore previous = store;
    store = null;
    activeSettings = null;
    if (previous != null) {
      previous.close();
    }
  }

  @FunctionalInterface
  private interface CheckedSupplier<T> {
    T get() throws Exception;
  }

  /**
   * The operation receives the current store on the worker thread, and whatever it throws fails
   * the future returned by execute.
   */
  @FunctionalInterface
  public interface StorageOperation<T> {
    T execute(MariaDbMessageStore store) throws Exception;
  }
}
