/*
 * Main plugin class that keeps the notice list and settings in memory and broadcasts one notice to
 * online players on a repeating global task. Settings come either from config.yml or from a
 * database store reached through the storage controller. A reload bumps a generation counter,
 * stops both tasks and applies the new configuration: at once for YAML, or later when the
 * asynchronous database load finishes. Asynchronous results come back through completeOnMain onto
 * the global thread, and they are dropped when the generation they captured is out of date. Each
 * edit is checked, then either written to config.yml (with the in-memory value rolled back if the
 * save fails) or run as a counted database operation. The new list or settings are applied only
 * after the write succeeds.
 */
package com.talnolio.notice;

import com.talnolio.notice.storage.DatabaseSettings;
import com.talnolio.notice.storage.DatabaseStorageController;
import com.talnolio.notice.storage.DatabaseStore;
import com.talnolio.notice.storage.StorageMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NoticePlugin extends JavaPlugin {

    /**
     * Returned by adminPermission so that other classes can check it.
     */
    private static final String PERMISSION_ADMIN = "notice.admin";

    /**
     * Created in onEnable, then closed and set to null in onDisable.
     */
    private volatile DatabaseStorageController storageController;

    /**
     * Null before onEnable and after onDisable, so the sending helpers check for null before using
     * it.
     */
    private volatile NoticeScheduler scheduler;
    /**
     * Non-null only while the repeating broadcast is scheduled; startIfNeeded checks it so that a
     * second task is never started.
     */
    private volatile NoticeScheduler.Task broadcastTask;
    private volatile NoticeScheduler.Task databaseSyncTask;

    /**
     * Language and localizer are always replaced together; Korean is used until a configuration is
     * applied.
     */
    private volatile NoticeLanguage language = NoticeLanguage.KOREAN;
    private volatile NoticeLocalizer localizer = new NoticeLocalizer(NoticeLanguage.KOREAN);

    private volatile boolean enabled;
    private volatile boolean shuffle;
    private volatile boolean consoleOutput;
    /**
     * Seconds between broadcasts; startIfNeeded converts this to ticks at 20 ticks per second.
     */
    private volatile int intervalSeconds = 30;
    /**
     * Minutes between database syncs; a value of zero or less disables the periodic sync task.
     */
    private volatile int databaseSyncIntervalMinutes = 10;
    private volatile String prefixRaw = "";
    /**
     * Replaced as a whole with an immutable copy and never changed in place, so a reader always
     * sees a consistent list.
     */
    private volatile List<NoticeEntry> messages = List.of();
    /**
     * Last applied settings; a database sync passes them to loadState as defaults.
     */
    private volatile NoticeSettings currentSettings = new NoticeSettings("", 30, false, false, 10);
    private volatile StorageMethod storageMethod = StorageMethod.YAML;
    /**
     * Starts as LOADING, so no broadcast can start before the first configuration has been
     * applied.
     */
    private volatile StorageState storageState = StorageState.LOADING;
    private volatile DatabaseSettings databaseSettings;

    /**
     * Round-robin cursor used when shuffle is off; it is reset to 0 whenever it falls outside the
     * current list.
     */
    private int nextIndex = 0;
    /**
     * Incremented on every successful parse in a reload and on disable; asynchronous callbacks
     * capture this value and discard their result if it has changed.
     */
    private long configurationGeneration;
    /**
     * Identifies the newest sync request; invalidateDatabaseSync bumps it so that an older sync
     * callback returns without doing anything.
     */
    private long databaseSyncGeneration;
    private boolean databaseSyncInProgress;
    /**
     * Database operations submitted but not yet completed; reloadNoticeConfig refuses to run while
     * this is above zero.
     */
    private int pendingDatabaseOperations;
    /**
     * Becomes true after the first configuration is applied; it decides whether a failed reload
     * leaves the ERROR state alone and whether broadcasting resumes on the old data.
     */
    private boolean hasLoadedState;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when it is missing, so that loadConfigurationFromDisk
        // has a file to read.
        saveDefaultConfig();
        this.scheduler = new NoticeScheduler(this);
        this.storageController = new DatabaseStorageController(getLogger());

        NoticeCommand noticeCommand = new NoticeCommand(this);
        // Enabling fails at once if the command is not declared, instead of failing later with a
        // null executor.
        PluginCommand command = Objects.requireNonNull(
                getCommand("notice"),
                "command 'notice' not registered in plugin.yml"
        );
        command.setExecutor((sender, ignored, label, args) -> {
            // On Folia, non-console commands are handed over to the global region thread
            if (scheduler.isFolia() && !(sender instanceof ConsoleCommandSender)) {
                // The arguments are copied for the deferred task, and true is returned at once, so
                // any usage output has to come from NoticeCommand itself.
                String[] copiedArgs = args.clone();
                scheduler.executeGlobal(() -> noticeCommand.onCommand(sender, ignored, label, copiedArgs));
                return true;
            }
            return noticeCommand.onCommand(sender, ignored, label, args);
        });
        command.setTabCompleter(noticeCommand);
        Bukkit.getPluginManager().registerEvents(new NoticePlayerListener(this), this);

        // The first load uses the normal reload path; with database storage, the log line appears
        // only after the asynchronous load completes.
        reloadNoticeConfig(() -> getLogger().info(localize("공지 설정을 불러왔습니다. storage=" + storageMethod.id())),
                exception -> getLogger().log(Level.SEVERE, localize("공지 설정을 불러오지 못했습니다."), exception));
    }

    @Override
    public void onDisable() {
        // The state is set to CLOSED and the generation bumped first, so late asynchronous
        // callbacks discard their results and startIfNeeded refuses to run; tasks are cancelled
        // before the controller is closed.
        storageState = StorageState.CLOSED;
        configurationGeneration++;
        invalidateDatabaseSync();
        stopBroadcastTask();
        stopDatabaseSyncTask();
        if (storageController != null) {
            storageController.close();
            storageController = null;
        }
        // With no scheduler, sendMessage sends directly and executeGlobal does nothing.
        this.scheduler = null;
    }

    public String adminPermission() { return PERMISSION_ADMIN; }
    public String pluginVersion() { return getDescription().getVersion(); }
    public String languageId() { return language.id(); }
    public String languageDisplayName() { return localizer.displayName(); }
    public String localize(String message) { return localizer.localize(message); }

    public void sendMessage(CommandSender target, String message) {
        // A player gets the message through the entity scheduler; any other sender, or any send
        // made when no scheduler exists, is handled on the calling thread.
        if (target instanceof Player player && scheduler != null) {
            scheduler.executeEntity(player, () -> player.sendMessage(message));
            return;
        }
        target.sendMessage(message);
    }
    public void executeGlobal(Runnable action) {
        // The action is silently dropped when the plugin is disabled or has no scheduler.
        if (scheduler != null && isEnabled()) scheduler.executeGlobal(action);
    }
    public void executeGlobalLater(Runnable action, long delayTicks) {
        if (scheduler != null && isEnabled()) scheduler.runGlobalLater(action, delayTicks);
    }
    public StorageMethod storageMethod() { return storageMethod; }
    public String storageState() { return storageState.id; }
    public boolean isDatabaseStoreReady() {
        // All four conditions must hold, including a controller that is ready for exactly the
        // current settings; every database operation and sync checks this first.
        return storageMethod.isDatabase()
                && storageState == StorageState.READY
                && storageController != null
                && storageController.isReadyFor(databaseSettings);
    }
    public int databaseSyncIntervalMinutes() { return databaseSyncIntervalMinutes; }
    public boolean isEnabledInConfig() { return enabled; }
    public boolean isShuffleEnabled() { return shuffle; }
    public boolean isConsoleOutputEnabled() { return consoleOutput; }
    public int intervalSeconds() { return intervalSeconds; }
    public String prefixRaw() { return prefixRaw; }
    public List<NoticeEntry> messages() { return messages; }
    public boolean isBroadcastTaskRunning() { return broadcastTask != null; }
    boolean isDatabaseSyncInProgress() { return databaseSyncInProgress; }
    int pendingDatabaseOperations() { return pendingDatabaseOperations; }

    public void reloadNoticeConfig(Runnable onSuccess, Consumer<Throwable> onFailure) {
        // A reload would change the generation and make pending results be rejected, so it is
        // refused until those operations finish.
        if (pendingDatabaseOperations > 0) {
            notifyFailure(onFailure, new IllegalStateException("진행 중인 DB 작업이 끝난 뒤 다시 시도하세요."));
            return;
        }

        NoticeConfiguration requested;
        try {
            // The file is parsed into a separate configuration first, and getConfig is refreshed
            // only after parsing succeeds, so a broken file leaves the current state unchanged.
            requested = loadConfigurationFromDisk();
            reloadConfig();
        } catch (Exception exception) {
            // The ERROR state is set only when nothing was ever loaded, so an earlier working
            // state stays as it was.
            if (!hasLoadedState) storageState = StorageState.ERROR;
            notifyFailure(onFailure, exception);
            return;
        }

        // Results of older reloads are discarded when the generation no longer matches
        long requestGeneration = ++configurationGeneration;
        // Pending syncs are invalidated and both tasks stopped before the fields change, so
        // nothing runs on a half-applied configuration.
        invalidateDatabaseSync();
        stopDatabaseSyncTask();
        stopBroadcastTask();
        storageMethod = requested.storageMethod();
        storageState = StorageState.LOADING;
        databaseSettings = requested.databaseSettings();

        // YAML is applied synchronously: the controller is deactivated, the file's messages and
        // settings take effect, and the state becomes READY before the callback runs.
        if (requested.storageMethod() == StorageMethod.YAML) {
            storageController.deactivate();
            applyLoadedConfiguration(requested, requested.settings(), requested.yamlMessages());
            storageState = StorageState.READY;
            hasLoadedState = true;
            startIfNeeded();
            notifySuccess(onSuccess);
            return;
        }

        // The file's settings are passed as defaults; the returned state carries the stored
        // settings and messages, and these are what get applied.
        CompletableFuture<DatabaseStore.StoredNoticeState> future =
                storageController.configure(requested.databaseSettings(), requested.settings());
        completeOnMain(future, loaded -> {
            // A newer reload or a disable has happened since this request, so its result is
            // ignored.
            if (requestGeneration != configurationGeneration) return;
            applyLoadedConfiguration(requested, loaded.settings(), loaded.messages());
            storageState = StorageState.READY;
            hasLoadedState = true;
            startDatabaseSyncTaskIfNeeded();
            startIfNeeded();
            notifySuccess(onSuccess);
        }, exception -> {
            if (requestGeneration != configurationGeneration) return;
            // Tasks were stopped above, so with earlier data present, broadcasting resumes on the
            // messages and settings that were already applied.
            storageState = StorageState.ERROR;
            if (hasLoadedState) startIfNeeded();
            notifyFailure(onFailure, exception);
        });
    }

    public void setBroadcastEnabled(boolean value, Runnable onSuccess, Consumer<Throwable> onFailure) {
        // The previous value is kept so that the in-memory config can be restored if the save
        // fails, keeping it equal to the file on disk.
        Object previous = getConfig().get("enabled");
        getConfig().set("enabled", value);
        try {
            saveConfigurationFile();
            // The field changes only after a successful save; restarting the task makes enabling
            // take effect now, while disabling leaves it stopped because startIfNeeded returns
            // early.
            enabled = value;
            stopBroadcastTask();
            startIfNeeded();
            notifySuccess(onSuccess);
        } catch (Exception exception) {
            getConfig().set("enabled", previous);
            notifyFailure(onFailure, exception);
        }
    }

    public void updateLanguage(String requestedLanguage, Runnable onSuccess, Consumer<Throwable> onFailure) {
        NoticeLanguage requested;
        try {
            // Any RuntimeException raised while parsing the requested id is passed to onFailure,
            // and nothing is saved.
            requested = NoticeLanguage.parse(requestedLanguage);
        } catch (RuntimeException exception) {
            notifyFailure(onFailure, exception);
            return;
        }

        Object previous = getConfig().get("language");
        getConfig().set("language", requested.id());
        try {
            saveConfigurationFile();
            language = requested;
            localizer = new NoticeLocalizer(requested);
            notifySuccess(onSuccess);
        } catch (Exception exception) {
            getConfig().set("language", previous);
            notifyFailure(onFailure, exception);
        }
    }

    public void addNoticeMessage(String message, Consumer<Integer> onSuccess, Consumer<Throwable> onFailure) {
        try {
            NoticeEntry.requireValidMessage(message);
        } catch (RuntimeException exception) {
            notifyFailure(onFailure, exception);
            return;
        }
        // YAML path: the list is copied, the message appended and the result persisted; the new
        // size is reported, which is also the number of the new notice, for example 4 after 3.
        if (storageMethod == StorageMethod.YAML) {
            List<NoticeEntry> updated = new ArrayList<>(messages);
            updated.add(new NoticeEntry(message, null));
            persistYamlMessages(updated, () -> onSuccess.accept(updated.size()), onFailure);
            return;
        }
        // Database path: the store returns the full updated list, which replaces messages.
        executeDatabase(store -> store.addMessage(message, null), updated -> {
            applyLoadedMessages(updated);
            onSuccess.accept(updated.size());
        }, onFailure);
    }

    public void setNoticeMessage(int index1Based, String message, Runnable onSuccess, Consumer<Throwable> onFailure) {
        try {
            NoticeEntry.requireValidMessage(message);
        } catch (RuntimeException exception) {
            notifyFailure(onFailure, exception);
            return;
        }
        if (storageMethod == StorageMethod.YAML) {
            try {
                // Checked against the in-memory list, for example index 0 with 3 notices fails
                // with the range message; the exception is caught below.
                requireIndex(index1Based, messages.size());
                List<NoticeEntry> updated = new ArrayList<>(messages);
                updated.set(index1Based - 1, new NoticeEntry(message, null));
                persistYamlMessages(updated, onSuccess, onFailure);
            } catch (RuntimeException exception) {
                notifyFailure(onFailure, exception);
            }
            return;
        }
        // In database mode, the index is checked by the store rather than here.
        executeDatabase(store -> store.setMessage(index1Based, message), updated -> {
            applyLoadedMessages(updated);
            onSuccess.run();
        }, onFailure);
    }

    public void setNoticeMessagePrefix(int index1Based, String prefixOverride, Runnable onSuccess,
                                       Consumer<Throwable> onFailure) {
        // Only message texts are written to YAML, so a per-message prefix could not be persisted
        // there.
        if (storageMethod == StorageMethod.YAML) {
            notifyFailure(onFailure, new IllegalStateException("YAML 모드에서는 메시지별 prefix를 지원하지 않습니다."));
            return;
        }
        executeDatabase(store -> store.setMessagePrefix(index1Based, prefixOverride), updated -> {
            applyLoadedMessages(updated);
            onSuccess.run();
        }, onFailure);
    }

    public void removeNoticeMessage(int index1Based, Consumer<String> onSuccess, Consumer<Throwable> onFailure) {
        if (storageMethod == StorageMethod.YAML) {
            try {
                requireIndex(index1Based, messages.size());
                List<NoticeEntry> updated = new ArrayList<>(messages);
                // The removed text is captured before persisting so that the callback can report
                // it.
                String removed = updated.remove(index1Based - 1).message();
                persistYamlMessages(updated, () -> onSuccess.accept(removed), onFailure);
            } catch (RuntimeException exception) {
                notifyFailure(onFailure, exception);
            }
            return;
        }
        executeDatabase(store -> store.removeMessage(index1Based), result -> {
            applyLoadedMessages(result.messages());
            onSuccess.accept(result.removedMessage());
        }, onFailure);
    }

    public void clearNoticeMessages(Consumer<Integer> onSuccess, Consumer<Throwable> onFailure) {
        if (storageMethod == StorageMethod.YAML) {
            // The size is read before the list is replaced, so the callback reports how many
            // notices were cleared.
            int removed = messages.size();
            persistYamlMessages(List.of(), () -> onSuccess.accept(removed), onFailure);
            return;
        }
        executeDatabase(DatabaseStore::clearMessages, result -> {
            applyLoadedMessages(result.messages());
            onSuccess.accept(result.removedCount());
        }, onFailure);
    }

    public void migrateConfigMessagesToDatabase(boolean replace, Consumer<Integer> onSuccess,
                                                Consumer<Throwable> onFailure) {
        // Works only in database mode; the texts are read from the in-memory config, not from the
        // messages field.
        if (!storageMethod.isDatabase()) {
            notifyFailure(onFailure,
                    new IllegalStateException("DB 저장 방식을 사용할 때만 사용할 수 있습니다."));
            return;
        }

        List<String> yamlMessages;
        try {
            yamlMessages = readConfiguredMessageTexts();
        } catch (RuntimeException exception) {
            notifyFailure(onFailure, exception);
            return;
        }

        // An empty list reports success with 0 without contacting the database or checking that it
        // is ready.
        if (yamlMessages.isEmpty()) {
            onSuccess.accept(0);
            return;
        }

        executeDatabase(store -> store.migrateMessages(yamlMessages, replace), result -> {
            applyLoadedMessages(result.messages());
            onSuccess.accept(result.migratedCount());
        }, onFailure);
    }

    public void updatePrefix(String prefix, Runnable onSuccess, Consumer<Throwable> onFailure) {
        NoticeSettings updated;
        try {
            // A RuntimeException from building settings with the new prefix is reported, and
            // nothing is saved; all other fields keep their current values.
            updated = new NoticeSettings(prefix, intervalSeconds, shuffle, consoleOutput,
                    databaseSyncIntervalMinutes);
        } catch (RuntimeException exception) {
            notifyFailure(onFailure, exception);
            return;
        }
        updateSettings("prefix", prefix, updated, onSuccess, onFailure);
    }

    public void updateIntervalSeconds(int seconds, Runnable onSuccess, Consumer<Throwable> onFailure) {
        NoticeSettings updated;
        try {
            updated = new NoticeSettings(prefixRaw, seconds, shuffle, consoleOutput,
                    databaseSyncIntervalMinutes);
        } catch (RuntimeException exception) {
            notifyFailure(onFailure, exception);
            return;
        }
        updateSettings("interval", seconds, updated, onSuccess, onFailure);
    }

    public void updateShuffle(boolean value, Runnable onSuccess, Consumer<Throwable> onFailure) {
        // Boolean settings are built without a try block, unlike the string and number updates.
        NoticeSettings updated = new NoticeSettings(prefixRaw, intervalSeconds, value, consoleOutput,
                databaseSyncIntervalMinutes);
        updateSettings("shuffle", value, updated, onSuccess, onFailure);
    }

    public void updateConsole(boolean value, Runnable onSuccess, Consumer<Throwable> onFailure) {
        NoticeSettings updated = new NoticeSettings(prefixRaw, intervalSeconds, shuffle, value,
                databaseSyncIntervalMinutes);
        updateSettings("console", value, updated, onSuccess, onFailure);
    }

    public void updateSyncIntervalMinutes(int minutes, Runnable onSuccess, Consumer<Throwable> onFailure) {
        NoticeSettings updated;
        try {
            updated = new NoticeSettings(prefixRaw, intervalSeconds, shuffle, consoleOutput, minutes);
        } catch (RuntimeException exception) {
            notifyFailure(onFailure, exception);
            return;
        }
        // In YAML mode, the sync interval is stored under this nested key.
        updateSettings("storage.mariadb.sync-interval-minutes", minutes, updated, onSuccess, onFailure);
    }

    public void syncMessagesFromDatabaseAsync(Runnable onSuccess, Consumer<Throwable> onFailure) {
        if (!isDatabaseStoreReady()) {
            notifyFailure(onFailure, new IllegalStateException("DB 저장소가 준비되지 않았습니다."));
            return;
        }
        if (databaseSyncInProgress) {
            notifyFailure(onFailure, new IllegalStateException("DB 동기화가 이미 진행 중입니다."));
            return;
        }

        // The flag, a new sync generation, the current configuration generation and the defaults
        // are all captured before the load is submitted.
        databaseSyncInProgress = true;
        long syncGeneration = ++databaseSyncGeneration;
        long requestConfigurationGeneration = configurationGeneration;
        NoticeSettings syncDefaults = currentSettings;
        CompletableFuture<DatabaseStore.StoredNoticeState> future =
                storageController.execute(databaseSettings, store -> store.loadState(syncDefaults));
        completeOnMain(future, loaded -> {
            // A newer sync or an invalidation superseded this one; invalidation already cleared
            // the flag, so nothing is touched here.
            if (syncGeneration != databaseSyncGeneration) return;
            databaseSyncInProgress = false;
            // A reload happened after the sync started, so its data may belong to other storage
            // and is rejected.
            if (requestConfigurationGeneration != configurationGeneration) {
                notifyFailure(onFailure, new IllegalStateException("설정이 변경되어 DB 동기화 결과를 적용하지 않았습니다."));
                return;
            }
            // Settings are applied before messages, so a restarted broadcast already uses the new
            // interval and prefix.
            applySettings(loaded.settings());
            applyLoadedMessages(loaded.messages());
            notifySuccess(onSuccess);
        }, exception -> {
            if (syncGeneration != databaseSyncGeneration) return;
            databaseSyncInProgress = false;
            notifyFailure(onFailure, exception);
        });
    }

    public void startIfNeeded() {
        // Both READY and ERROR allow a start, so an earlier loaded list keeps being broadcast
        // after a failed reload.
        if (broadcastTask != null
                || storageState == StorageState.LOADING
                || storageState == StorageState.CLOSED
                || !enabled
                || messages.isEmpty()
                || Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        // For example, 30 seconds gives 600 ticks, and the first broadcast comes after one full
        // period, not at once.
        long periodTicks = intervalSeconds * 20L;
        broadcastTask = scheduler.runGlobalRepeating(this::broadcastOnce, periodTicks, periodTicks);
    }

    public void stopBroadcastTask() {
        if (broadcastTask != null) {
            broadcastTask.cancel();
            broadcastTask = null;
        }
    }

    public void broadcastOnce() {
        // The task stops itself when there is nothing to send or nobody to receive it, and
        // startIfNeeded must run again to resume.
        if (!enabled || messages.isEmpty() || Bukkit.getOnlinePlayers().isEmpty()) {
            stopBroadcastTask();
            return;
        }
        broadcastNoticeEntry(pickNextMessage());
    }

    public void broadcastNoticeMessage(String messageRaw) {
        // A manual broadcast ignores the enabled flag and the task and always uses the global
        // prefix.
        NoticeEntry.requireValidMessage(messageRaw);
        broadcastText(noticeText(messageRaw, null));
    }

    public String noticeText(String messageRaw, String prefixOverride) {
        // The entry chooses between its override and the global prefix; NoticeText then builds the
        // final line.
        String effectivePrefix = new NoticeEntry(messageRaw, prefixOverride).effectivePrefix(prefixRaw);
        return NoticeText.render(effectivePrefix, messageRaw);
    }

    private void broadcastNoticeEntry(NoticeEntry entry) {
        broadcastText(noticeText(entry.message(), entry.prefixOverride()));
    }

    private void broadcastText(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each player gets the message on their own entity scheduler; the console copy is sent
            // from the current thread.
            scheduler.executeEntity(player, () -> player.sendMessage(message));
        }
        if (consoleOutput) Bukkit.getConsoleSender().sendMessage(message);
    }

    private NoticeEntry pickNextMessage() {
        // Broadcast callers check for emptiness first, so this only catches direct misuse.
        if (messages.isEmpty()) throw new IllegalStateException("공지 목록이 비어 있습니다.");
        if (shuffle) {
            // Shuffle picks uniformly at random each time, so the same notice can appear twice in
            // a row.
            return messages.get(ThreadLocalRandom.current().nextInt(messages.size()));
        }
        // The list may have shrunk since the last pick. For example, with 3 notices and the cursor
        // at 2, the third one is returned and the cursor wraps to 0.
        if (nextIndex < 0 || nextIndex >= messages.size()) nextIndex = 0;
        NoticeEntry selected = messages.get(nextIndex);
        nextIndex = (nextIndex + 1) % messages.size();
        return selected;
    }

    private void updateSettings(String yamlPath, Object yamlValue, NoticeSettings updated,
                                Runnable onSuccess, Consumer<Throwable> onFailure) {
        // YAML path: the value is set, saved and applied, and it is rolled back in memory if the
        // save fails.
        if (storageMethod == StorageMethod.YAML) {
            Object previous = getConfig().get(yamlPath);
            getConfig().set(yamlPath, yamlValue);
            try {
                saveConfigurationFile();
                applySettings(updated);
                notifySuccess(onSuccess);
            } catch (Exception exception) {
                getConfig().set(yamlPath, previous);
                notifyFailure(onFailure, exception);
            }
            return;
        }
        // The store saves the settings off-thread, and the same object is then applied on the
        // global thread.
        executeDatabase(store -> {
            store.updateSettings(updated);
            return updated;
        }, persisted -> {
            applySettings(persisted);
            onSuccess.run();
        }, onFailure);
    }

    private void persistYamlMessages(List<NoticeEntry> updated, Runnable onSuccess,
                                     Consumer<Throwable> onFailure) {
        // YAML edits are refused unless the storage is READY, for example while a reload is still
        // loading.
        if (storageState != StorageState.READY) {
            notifyFailure(onFailure, new IllegalStateException("YAML 저장소가 준비되지 않았습니다."));
            return;
        }
        List<String> previous = getConfig().getStringList("messages");
        // Only message texts are written, so any prefix overrides are not stored in YAML.
        List<String> values = updated.stream().map(NoticeEntry::message).toList();
        getConfig().set("messages", values);
        try {
            saveConfigurationFile();
            applyLoadedMessages(updated);
            notifySuccess(onSuccess);
        } catch (Exception exception) {
            getConfig().set("messages", previous);
            notifyFailure(onFailure, exception);
        }
    }

    private <T> void executeDatabase(DatabaseStorageController.StorageOperation<T> operation,
                                     Consumer<T> onSuccess,
                                     Consumer<Throwable> onFailure) {
        if (!isDatabaseStoreReady()) {
            notifyFailure(onFailure, new IllegalStateException("DB 저장소가 준비되지 않았습니다."));
            return;
        }
        // The generation and settings are captured at submission time; the counter goes up here
        // and down in both callbacks.
        long requestGeneration = configurationGeneration;
        DatabaseSettings expectedSettings = databaseSettings;
        pendingDatabaseOperations++;
        CompletableFuture<T> future = storageController.execute(expectedSettings, operation);
        completeOnMain(future, result -> {
            pendingDatabaseOperations--;
            // Only apply the result if the storage configuration did not change meanwhile
            if (requestGeneration != configurationGeneration
                    || !storageMethod.isDatabase()
                    || !expectedSettings.equals(databaseSettings)) {
                notifyFailure(onFailure, new IllegalStateException("저장소 설정이 변경되어 결과를 적용하지 않았습니다."));
                return;
            }
            // The result is applied only when the storage method, settings and generation are all
            // unchanged.
            onSuccess.accept(result);
        }, exception -> {
            pendingDatabaseOperations--;
            notifyFailure(onFailure, exception);
        });
    }

    private NoticeConfiguration loadConfigurationFromDisk() throws Exception {
        // The file is read directly, not through getConfig, so a parse error is raised before the
        // in-memory config is replaced.
        File configFile = new File(getDataFolder(), "config.yml");
        YamlConfiguration loaded = new YamlConfiguration();
        loaded.load(configFile);
        return NoticeConfiguration.fromConfig(loaded);
    }

    private void saveConfigurationFile() throws Exception {
        getConfig().save(new File(getDataFolder(), "config.yml"));
    }

    private List<String> readConfiguredMessageTexts() {
        // A missing key gives an empty list; a non-string entry fails with its index, and each
        // text must pass message validation.
        List<?> configured = getConfig().getList("messages", List.of());
        List<String> result = new ArrayList<>(configured.size());
        for (int index = 0; index < configured.size(); index++) {
            Object value = configured.get(index);
            if (!(value instanceof String message)) {
                throw new IllegalArgumentException(
                        "messages[" + index + "] 값은 문자열이어야 합니다.");
            }
            result.add(NoticeEntry.requireValidMessage(message));
        }
        return List.copyOf(result);
    }

    private void applyLoadedConfiguration(NoticeConfiguration configuration,
                                          NoticeSettings settings,
                                          List<NoticeEntry> loadedMessages) {
        // Language, enabled and messages are assigned first, then settings; applySettings may
        // restart tasks, but a reload had already stopped them.
        language = configuration.language();
        localizer = new NoticeLocalizer(language);
        enabled = configuration.enabled();
        messages = List.copyOf(loadedMessages);
        normalizeNextIndex();
        applySettings(settings);
    }

    private void applyLoadedMessages(List<NoticeEntry> loadedMessages) {
        messages = List.copyOf(loadedMessages);
        normalizeNextIndex();
        // An empty list stops the broadcast; otherwise startIfNeeded does nothing if a task is
        // already running.
        if (messages.isEmpty()) {
            stopBroadcastTask();
        } else {
            startIfNeeded();
        }
    }

    private void applySettings(NoticeSettings settings) {
        // The changes are detected before assignment, because later steps restart tasks only when
        // an interval actually changed.
        boolean intervalChanged = intervalSeconds != settings.intervalSeconds();
        boolean syncIntervalChanged = databaseSyncIntervalMinutes != settings.syncIntervalMinutes();

        prefixRaw = settings.prefix();
        intervalSeconds = settings.intervalSeconds();
        shuffle = settings.shuffle();
        consoleOutput = settings.consoleOutput();
        databaseSyncIntervalMinutes = settings.syncIntervalMinutes();
        currentSettings = settings;

        // Only an interval change needs a restart; the prefix, shuffle and console settings are
        // read on each broadcast.
        if (intervalChanged) {
            stopBroadcastTask();
            startIfNeeded();
        }
        // Limited to READY, so that during a reload the completion callback starts the sync task
        // instead.
        if (syncIntervalChanged && storageState == StorageState.READY) {
            stopDatabaseSyncTask();
            startDatabaseSyncTaskIfNeeded();
        }
    }

    private void startDatabaseSyncTaskIfNeeded() {
        stopDatabaseSyncTask();
        if (!isDatabaseStoreReady() || databaseSyncIntervalMinutes <= 0) return;
        // For example, 10 minutes gives 10 × 60 × 20 = 12000 ticks between syncs.
        long periodTicks = databaseSyncIntervalMinutes * 60L * 20L;
        databaseSyncTask = scheduler.runGlobalRepeating(
                () -> syncMessagesFromDatabaseAsync(null, exception -> getLogger().log(Level.WARNING,
                        localize("DB 주기 동기화에 실패했습니다."), exception)),
                periodTicks,
                periodTicks
        );
    }

    private void stopDatabaseSyncTask() {
        if (databaseSyncTask != null) {
            databaseSyncTask.cancel();
            databaseSyncTask = null;
        }
    }

    private void invalidateDatabaseSync() {
        // Bumping the generation makes any in-flight sync callback return early, and clearing the
        // flag lets a new sync start at once.
        databaseSyncGeneration++;
        databaseSyncInProgress = false;
    }

    private void normalizeNextIndex() {
        if (nextIndex < 0 || nextIndex >= messages.size()) nextIndex = 0;
    }

    private static void requireIndex(int index1Based, int size) {
        // The range is 1-based and inclusive; an empty list gets its own message instead of an
        // impossible range like 1 ~ 0.
        if (index1Based >= 1 && index1Based <= size) return;
        if (size == 0) throw new IllegalArgumentException("공지 목록이 비어 있습니다.");
        throw new IllegalArgumentException("번호 범위: 1 ~ " + size);
    }

    private <T> void completeOnMain(CompletableFuture<T> future, Consumer<T> onSuccess,
                                    Consumer<Throwable> onFailure) {
        // whenComplete runs on whichever thread completes the future, so callbacks are moved to
        // the global thread before they touch plugin state.
        future.whenComplete((result, failure) -> runOnMainThread(() -> {
            if (failure == null) {
                onSuccess.accept(result);
            } else {
                notifyFailure(onFailure, unwrap(failure));
            }
        }));
    }

    private void runOnMainThread(Runnable action) {
        // After disable, completions are dropped and none of their callbacks run.
        if (!isEnabled()) return;
        scheduler.executeGlobal(action);
    }

    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        // Nested CompletionException wrappers are peeled off so that callers see the underlying
        // cause; a wrapper with no cause is returned as it is.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static void notifySuccess(Runnable callback) {
        // Null callbacks are allowed and skipped, as with the periodic sync's success callback.
        if (callback != null) callback.run();
    }

    private static void notifyFailure(Consumer<Throwable> callback, Throwable throwable) {
        if (callback != null) callback.accept(throwable);
    }

    /**
     * The id strings are what storageState() reports to callers.
     */
    private enum StorageState {
        LOADING("loading"),
        READY("ready"),
        ERROR("error"),
        CLOSED("closed");

        private final String id;

        StorageState(String id) {
            this.id = id;
        }
    }
}
