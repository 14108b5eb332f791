/*
 * Shared integration test for database storage. Subclasses supply the storage section of
 * config.yml, the port, the display name, a separate JDBC connection, qualified table names and
 * how to drop their storage. Each test drops storage, starts a StandInRun from a config with two
 * YAML notices and waits until it has loaded. It then sends console commands and checks the
 * replies, the table rows read back over the separate connection and what a StandInPlayer receives
 * as the server ticks. Afterwards the run is closed and the storage dropped again.
 */
package com.talnolio.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.talnolio.standin.StandInPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of a database storage, against the real server on this machine. Each test starts from
 * a database or schema of its own that does not exist yet.
 */
abstract class DatabaseStorageIT {
    /**
     * The system property notice.test.db-host overrides the host, which defaults to the loopback
     * address.
     */
    static final String HOST = System.getProperty("notice.test.db-host", "127.0.0.1");

    /**
     * A new JUnit temporary folder per test; it is passed to every StandInRun.start in that test.
     */
    @TempDir
    Path folder;
    /**
     * Reassigned when a test restarts the server, so stop closes whichever run is current.
     */
    StandInRun run;

    /**
     * The storage section of config.yml, pointing at the given port.
     */
    abstract String storageSection(int port);

    abstract int port();

    /**
     * The name the status shows, MariaDB or PostgreSQL.
     */
    abstract String displayName();

    /**
     * A connection of another writer, to the same database.
     */
    abstract Connection connect() throws SQLException;

    /**
     * The qualified SQL name of a table of the test's own database or schema.
     */
    abstract String table(String name);

    /**
     * Called both before and after each test.
     */
    abstract void dropStorage() throws SQLException;

    /**
     * The port is a parameter so a test can write a config that points at an unreachable port.
     */
    String config(int port) {
        return "prefix: '[P]'\ninterval: 5\nmessages:\n  - yaml one\n  - yaml two\n" + storageSection(port);
    }

    @BeforeEach
    void start() throws SQLException {
        // Dropping first removes anything an aborted earlier run left behind, so each test starts
        // from nothing.
        dropStorage();
        run = StandInRun.start(folder, config(port()));
        // Commands are sent only after loading, so status reads ready instead of loading.
        run.awaitLoaded();
    }

    @AfterEach
    void stop() throws SQLException {
        // The run is closed before the storage is dropped.
        run.close();
        dropStorage();
    }

    @Test
    void enableCreatesTheTablesAndTheSettingsRow() throws SQLException {
        List<String> status = run.console("notice status");
        // subList skips the version header. Zero notices, although the config lists two, shows
        // that database storage does not load the YAML notices on its own.
        assertEquals(List.of("자동 송출: 대기 중 (등록된 공지 없음)", "저장소: " + displayName() + " · 정상",
                "공지: 0개 · 5초마다 · 순차", "콘솔 동시 출력: 꺼짐", "DB 연결: 준비됨", "DB 동기화: 10분마다"),
                status.subList(1, 7));
        assertEquals(List.of(), rows());
        // Settings row: prefix and interval from the config, shuffle and console off, and a
        // 10-minute sync interval.
        assertEquals("[P]|5|false|false|10", settingsRow());
    }

    @Test
    void editsAreRowsThatSurviveAReloadAndARestart() throws SQLException {
        // consoleAwait also collects the reply that arrives later, so the progress line comes
        // first and the result second.
        assertEquals(List.of("공지를 DB에 추가하는 중입니다...", "공지를 추가했습니다. (총 1개)"), run.consoleAwait("notice add 첫 공지"));
        run.consoleAwait("notice add 둘째 공지");
        run.consoleAwait("notice add 셋째");
        assertEquals(List.of("2번 공지를 DB에서 수정하는 중입니다...", "2번 공지를 수정했습니다."), run.consoleAwait("notice set 2 둘째 수정"));
        assertEquals(List.of("1번 공지의 개별 prefix를 DB에 저장하는 중입니다...", "1번 공지의 prefix를 변경했습니다."),
                run.consoleAwait("notice msgprefix 1 &c[개별]"));
        assertEquals(List.of("3번 공지를 DB에서 삭제하는 중입니다...", "3번 공지를 삭제했습니다: 셋째"), run.consoleAwait("notice remove 3"));
        assertEquals(List.of("공통 prefix를 DB에 저장하는 중입니다...", "prefix를 변경했습니다."), run.consoleAwait("notice prefix &e[공통]"));
        assertEquals(List.of("송출 주기를 DB에 저장하는 중입니다...", "interval을 7초로 변경했습니다."), run.consoleAwait("notice interval 7"));
        assertEquals(List.of("무작위 송출 설정을 DB에 저장하는 중입니다...", "shuffle을 true로 변경했습니다."), run.consoleAwait("notice shuffle true"));
        assertEquals(List.of("콘솔 출력 설정을 DB에 저장하는 중입니다...", "console을 true로 변경했습니다."), run.consoleAwait("notice console true"));
        assertEquals(List.of("DB 동기화 주기를 DB에 저장하는 중입니다...", "DB sync interval을 3분으로 변경했습니다."),
                run.consoleAwait("notice syncinterval 3"));
        // Rows are in id order; a notice without its own prefix has a null override.
        assertEquals(List.of("첫 공지|&c[개별]", "둘째 수정|null"), rows());
        assertEquals("&e[공통]|7|true|true|3", settingsRow());

        // Shuffle goes off again so the first broadcast is notice 1; 7 * 20 ticks is one 7-second
        // interval at 20 ticks per second.
        run.consoleAwait("notice shuffle false");
        StandInPlayer alice = run.server.join("alice");
        run.server.tick(7 * 20);
        // The notice's own prefix replaces the common one, and its &c is rendered as §c.
        assertEquals(List.of("§c[개별] 첫 공지"), alice.received());

        assertEquals("설정을 다시 불러왔습니다.", run.consoleAwait("notice reload").get(1));
        run.close();
        // Started without a config string, so the values that follow must come back from the
        // database.
        run = StandInRun.start(folder);
        run.awaitLoaded();
        List<String> status = run.console("notice status");
        assertEquals(List.of("공지: 2개 · 7초마다 · 순차", "콘솔 동시 출력: 켜짐", "DB 연결: 준비됨", "DB 동기화: 3분마다"),
                status.subList(3, 7));
        // list shows each notice as players see it, with its own or the common prefix rendered.
        assertEquals(List.of("공지 목록 1/1 (총 2개)", "1. §c[개별] 첫 공지", "2. §e[공통] 둘째 수정"), run.console("notice list"));

        // Upper-case CLEAR still clears the override.
        run.consoleAwait("notice msgprefix 1 CLEAR");
        assertEquals(List.of("첫 공지|null", "둘째 수정|null"), rows());
    }

    @Test
    void migrateCopiesTheConfigNoticesAndClearEmptiesTheTable() throws SQLException {
        run.consoleAwait("notice add DB 공지");
        // The two YAML notices are appended after the existing row.
        assertEquals(List.of("config.yml 공지를 DB에 추가하는 중입니다...", "DB에 공지 2개를 추가했습니다."), run.consoleAwait("notice migrate"));
        assertEquals(List.of("DB 공지|null", "yaml one|null", "yaml two|null"), rows());

        assertEquals(List.of("현재 DB 공지 3개를 config.yml의 공지로 교체합니다.", "config.yml의 공지가 비어 있으면 DB를 변경하지 않습니다.",
                "계속하려면 /notice migrate replace confirm"), run.console("notice migrate replace"));
        assertEquals(List.of("사용법: /notice migrate replace [confirm]"), run.console("notice migrate replace now"));
        assertEquals(List.of("사용법: /notice migrate [replace [confirm]]"), run.console("notice migrate all"));
        // The warning and the two usage errors left all three rows in place.
        assertEquals(3, rows().size());
        assertEquals(List.of("config.yml 공지로 DB 내용을 교체하는 중입니다...", "DB 공지를 2개로 교체했습니다."),
                run.consoleAwait("notice migrate REPLACE confirm"));
        assertEquals(List.of("yaml one|null", "yaml two|null"), rows());

        assertEquals(List.of("DB에서 모든 공지를 삭제하는 중입니다...", "공지 2개를 삭제했습니다."), run.consoleAwait("notice clear confirm"));
        assertEquals(List.of(), rows());
    }

    @Test
    void syncPicksUpWhatAnotherWriterChanged() throws SQLException {
        run.consoleAwait("notice add 플러그인 공지");
        // Written over the separate connection, so the plugin sees it only after a sync.
        execute("INSERT INTO " + table("notice_messages") + " (message) VALUES ('SQL 공지')");
        execute("UPDATE " + table("notice_settings") + " SET interval_seconds = 9 WHERE id = 1");
        assertEquals(List.of("DB 동기화를 시작합니다...", "DB 동기화를 완료했습니다. (총 2개)"), run.consoleAwait("notice sync"));
        StandInPlayer alice = run.server.join("alice");
        // Two 9-second intervals, 2 * 9 * 20 ticks, broadcast both notices in order, with the
        // interval read from the synced settings.
        run.server.tick(2 * 9 * 20);
        assertEquals(List.of("[P] 플러그인 공지", "[P] SQL 공지"), alice.received());

        // The periodic sync, once a minute.
        run.consoleAwait("notice syncinterval 1");
        execute("INSERT INTO " + table("notice_messages") + " (message) VALUES ('주기 동기화 공지')");
        // One minute at 20 ticks per second; tickUntil keeps ticking until the asynchronous
        // periodic sync shows three notices.
        run.server.tick(60 * 20);
        run.tickUntil(() -> run.console("notice status").contains("공지: 3개 · 9초마다 · 순차"));
    }

    @Test
    void anUnreachableServerKeepsTheNoticesGoingAndAReloadRecovers() {
        run.consoleAwait("notice add 살아 있는 공지");
        StandInPlayer alice = run.server.join("alice");
        // Port 1 is unreachable, so the reload fails with a non-argument error and the sender is
        // pointed to the console.
        run.writeConfig(config(1));
        assertEquals(List.of("설정과 저장소를 다시 불러오는 중입니다...", "설정 다시 불러오기에 실패했습니다. 서버 콘솔을 확인하세요.",
                "다음 단계: /notice status 확인 → DB 설정 수정 → /notice reload"), run.consoleAwait("notice reload"));
        List<String> status = run.console("notice status");
        assertEquals("저장소: " + displayName() + " · 오류", status.get(2));
        assertEquals("DB 연결: 준비되지 않음", status.get(5));
        assertEquals("복구: 서버 콘솔에서 원인을 확인하고 config.yml을 수정한 뒤 /notice reload", status.get(status.size() - 1));
        // Writes are refused with a message meant for the sender, while the notices already loaded
        // stay in memory.
        assertEquals(List.of("공지 추가에 실패했습니다.", "DB 저장소가 준비되지 않았습니다."), run.console("notice add 쓰기").subList(1, 3));

        // One 5-second interval still delivers the notice loaded before the failure.
        run.server.tick(5 * 20);
        assertEquals(List.of("[P] 살아 있는 공지"), alice.received());

        // Pointing the config back at the real port and reloading brings the storage back to
        // ready.
        run.writeConfig(config(port()));
        assertEquals("설정을 다시 불러왔습니다.", run.consoleAwait("notice reload").get(1));
        assertEquals("저장소: " + displayName() + " · 정상", run.console("notice status").get(2));
    }

    @Test
    void aWrongNumberChangesNothingAndLeavesNoTransactionOpen() throws SQLException {
        run.consoleAwait("notice add 하나");
        run.consoleAwait("notice add 둘");
        // Out-of-range numbers fail with the plugin's own message and leave the rows unchanged.
        assertEquals(List.of("메시지 prefix 변경에 실패했습니다.", "해당 번호의 공지가 없습니다: 3"),
                run.consoleAwait("notice msgprefix 3 [x]").subList(1, 3));
        assertEquals(List.of("공지 수정에 실패했습니다.", "해당 번호의 공지가 없습니다: 3"), run.consoleAwait("notice set 3 x").subList(1, 3));
        assertEquals(List.of("공지 삭제에 실패했습니다.", "해당 번호의 공지가 없습니다: 5"), run.consoleAwait("notice remove 5").subList(1, 3));
        assertEquals(List.of("하나|null", "둘|null"), rows());

        // Another writer can still change every row, and so can the plug-in.
        execute("UPDATE " + table("notice_messages") + " SET message = CONCAT(message, '!')");
        // After the failed edits, neither the other writer's update nor this edit is blocked, so
        // no transaction was left open.
        assertEquals("2번 공지를 수정했습니다.", run.consoleAwait("notice set 2 둘 수정").get(1));
        assertEquals(List.of("하나!|null", "둘 수정|null"), rows());
    }

    /**
     * Each row reads as "message|prefix_override", where a missing override prints as null.
     */
    List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                     "SELECT message, prefix_override FROM " + table("notice_messages") + " ORDER BY id")) {
            while (result.next()) {
                rows.add(result.getString(1) + "|" + result.getString(2));
            }
        }
        return rows;
    }

    /**
     * The settings live in one row with id 1; assertTrue fails the test if it is missing.
     */
    String settingsRow() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT prefix, interval_seconds, shuffle, console, "
                     + "sync_interval_minutes FROM " + table("notice_settings") + " WHERE id = 1")) {
            assertTrue(result.next());
            return result.getString(1) + "|" + result.getInt(2) + "|" + result.getBoolean(3) + "|"
                    + result.getBoolean(4) + "|" + result.getInt(5);
        }
    }

    /**
     * Runs a statement as the other writer on its own connection, closed right after.
     */
    void execute(String sql) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
