/*
 * Runs the shared database storage tests against MariaDB, with the plug-in creating a database of
 * its own through create-database. The overrides supply the config section, a JDBC connection,
 * backtick-quoted table names and a drop of the whole database. The extra tests hold the settings
 * table under another connection's WRITE lock so the plug-in's work waits. They cover a superseded
 * reload, a refused second sync, and queued work that ends when the storage closes.
 */
package com.talnolio.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import com.talnolio.notice.storage.DatabaseStorageController;
import com.talnolio.notice.storage.MariaDbSettings;
import com.talnolio.notice.storage.MariaDbStorageController;
import com.talnolio.notice.storage.StorageMethod;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * MariaDB storage in a database of its own, which the plug-in creates. The rules that do not
 * depend on the database's SQL are tested here only.
 */
class MariaDbStorageIT extends DatabaseStorageIT {
    /**
     * The port comes from the system property notice.test.mariadb-port and defaults to 3306.
     */
    private static final int PORT = Integer.getInteger("notice.test.mariadb-port", 3306);
    private static final String DATABASE = "notice_it";

    @Override
    String storageSection(int port) {
        // The test config text must keep the exact form "create-database: true", because one test
        // edits the config by replacing that text.
        return "storage:\n  method: mariadb\n  mariadb:\n    host: " + HOST + "\n    port: " + port
                + "\n    database: " + DATABASE + "\n    username: root\n    password: ''\n    create-database: true\n";
    }

    @Override
    int port() {
        return PORT;
    }

    @Override
    String displayName() {
        return "MariaDB";
    }

    @Override
    Connection connect() throws SQLException {
        // The URL names no database, since the database may not exist yet; table() qualifies every
        // name instead.
        return DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/", "root", "");
    }

    @Override
    String table(String name) {
        // For example, table("notice_settings") gives `notice_it`.`notice_settings`.
        return "`" + DATABASE + "`.`" + name + "`";
    }

    @Override
    void dropStorage() throws SQLException {
        // IF EXISTS lets the drop succeed when the database was never created, and the drop
        // removes the database's tables with it.
        execute("DROP DATABASE IF EXISTS `" + DATABASE + "`");
    }

    @Test
    void aReloadSupersededByAnotherIsDropped() throws SQLException {
        try (Connection lock = lockSettingsTable()) {
            // The first reload needs a new store, whose setup waits for the lock.
            run.writeConfig(config(PORT).replace("create-database: true", "create-database: true\n    maximum-pool-size: 2"));
            run.console("notice reload");
            // The second reload is issued while the first is still blocked, and it restores the
            // original settings.
            run.writeConfig(config(PORT));
            run.console("notice reload");
            lock.createStatement().execute("UNLOCK TABLES");
        }
        run.tickUntil(() -> run.server.getConsoleSender().received().contains("설정을 다시 불러왔습니다."));
        // Forty more ticks give the superseded reload time to report anything late before the
        // count is taken.
        run.server.tick(40);
        List<String> received = run.server.getConsoleSender().received();
        // Exactly one reload-done line shows that the first reload was dropped, not finished a
        // second time.
        assertEquals(1, received.stream().filter(line -> line.equals("설정을 다시 불러왔습니다.")).count());
        assertTrue(received.stream().noneMatch(line -> line.contains("실패")), String.join("\n", received));
        // Index 2 of the status output is the storage line.
        assertEquals("저장소: MariaDB · 정상", run.console("notice status").get(2));
    }

    @Test
    void aSecondSyncIsRefusedWhileOneRuns() throws SQLException {
        try (Connection lock = lockSettingsTable()) {
            run.console("notice sync");
            // Index 6 of the status output is the DB sync line; while the lock is held, the first
            // sync cannot finish.
            assertEquals("DB 동기화: 지금 동기화 중", run.console("notice status").get(6));
            assertEquals(List.of("DB 동기화가 이미 진행 중입니다. /notice status로 확인하세요."), run.console("notice sync"));
            lock.createStatement().execute("UNLOCK TABLES");
        }
        run.tickUntil(() -> run.server.getConsoleSender().received().contains("DB 동기화를 완료했습니다. (총 0개)"));
        // Once the sync completes, the sync line goes back to the periodic schedule.
        assertEquals("DB 동기화: 10분마다", run.console("notice status").get(6));
    }

    @Test
    void closingTheStorageEndsTheWorkStillQueued() throws Exception {
        // Settings and defaults are built from the same config text the plug-in reads, without a
        // server, so both controllers can be driven directly.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(config(PORT));
        MariaDbSettings settings = MariaDbSettings.fromConfig(yaml);
        NoticeSettings defaults = NoticeSettings.fromConfig(yaml, StorageMethod.MARIADB);
        DatabaseStorageController controller = new DatabaseStorageController(Logger.getLogger("test"));
        MariaDbStorageController mariaDbController = new MariaDbStorageController(Logger.getLogger("test"));
        List<CompletableFuture<?>> queued;
        try (Connection lock = lockSettingsTable()) {
            // Each configure waits for the lock, so the work behind it is still queued at close.
            controller.configure(settings, defaults);
            mariaDbController.configure(settings, defaults);
            // Each loadState is queued behind a configure that is blocked on the lock.
            queued = List.of(controller.execute(settings, store -> store.loadState(defaults)),
                    mariaDbController.execute(settings, store -> store.loadState(defaults)));
            // Both controllers close while the lock is still held, so their queued work has not
            // run yet.
            controller.close();
            mariaDbController.close();
            lock.createStatement().execute("UNLOCK TABLES");
        }
        for (CompletableFuture<?> future : queued) {
            // The 10-second bound keeps a future that never completes from hanging the test; each
            // must fail with a CancellationException as its cause.
            ExecutionException failure = assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS));
            assertInstanceOf(CancellationException.class, failure.getCause());
        }
    }

    /**
     * Another writer's lock, which keeps the plug-in from reading or writing the settings table
     * until it ends.
     */
    private Connection lockSettingsTable() throws SQLException {
        Connection connection = connect();
        // A WRITE lock blocks every other session from reading or writing the table until UNLOCK
        // TABLES or until this connection closes.
        connection.createStatement().execute("LOCK TABLES " + table("notice_settings") + " WRITE");
        return connection;
    }
}
