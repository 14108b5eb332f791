/*
 * Runs the plug-in with the YAML storage it configures on first start, and drives it through
 * console and player command lines. The tests check the answers, the saved config.yml and what
 * players receive as ticks advance. Each test starts from a fresh temporary folder, so three
 * sample notices and a 30-second interval are the starting state. Some tests close and restart in
 * the same folder to show that settings persist. Covered: broadcast order and pausing while nobody
 * is online, console echo, shuffle, editing and setting commands with their error answers, reload,
 * permissions, tab completion and language.
 */
package com.talnolio.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.talnolio.standin.StandInPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in with storage.method yaml, started from the config.yml it writes itself.
 */
class YamlStorageIT {
    /**
     * The three sample notices as rendered with the default prefix, in the order the sequential
     * broadcast sends them.
     */
    private static final String FIRST = "§6[공지]§r §a서버에 오신 것을 환영합니다!";
    private static final String SECOND = "§6[공지]§r §e규칙을 지켜 주세요. 도움이 필요하면 관리자를 찾아 주세요.";
    private static final String THIRD = "§6[공지]§r §b공지는 /notice 명령으로 관리할 수 있습니다.";
    /**
     * 30 seconds at 20 ticks per second gives 600 ticks.
     */
    private static final int DEFAULT_PERIOD_TICKS = 30 * 20;

    @TempDir
    Path folder;
    StandInRun run;

    @BeforeEach
    void start() {
        // No config text is passed, so the plug-in writes its own config.yml.
        run = StandInRun.start(folder);
    }

    @AfterEach
    void stop() {
        run.close();
    }

    @Test
    void enablesWritesItsConfigAndLoadsTheSampleNotices() {
        assertTrue(Files.exists(run.configFile()));
        assertEquals("yaml", run.config().getString("storage.method", null));
        assertEquals(List.of(
                "Notice 1.0.0 상태",
                "자동 송출: 대기 중 (접속자가 생기면 시작)",
                "저장소: YAML · 정상",
                "공지: 3개 · 30초마다 · 순차",
                "콘솔 동시 출력: 꺼짐",
                "언어: 한국어 (ko)"), run.console("notice status"));
    }

    @Test
    void broadcastsInOrderWhilePlayersAreOnlineAndResumesOnJoin() {
        StandInPlayer alice = run.server.join("alice");
        // With one tick left in the period nothing has arrived; the first notice comes on tick 600
        // and the second on tick 1200.
        run.server.tick(DEFAULT_PERIOD_TICKS - 1);
        assertEquals(List.of(), alice.received());
        run.server.tick(1);
        run.server.tick(DEFAULT_PERIOD_TICKS);
        assertEquals(List.of(FIRST, SECOND), alice.received());
        // Console echo is off by default, so the console receives nothing.
        assertEquals(List.of(), run.server.getConsoleSender().received());

        run.server.quit("alice");
        // With nobody online, three full periods pass without advancing the broadcast.
        run.server.tick(3 * DEFAULT_PERIOD_TICKS);
        assertEquals("대기 중 (접속자가 생기면 시작)", run.console("notice status").get(1).substring("자동 송출: ".length()));

        StandInPlayer bob = run.server.join("bob");
        // Bob's join restarts the broadcast at once, without any tick.
        assertEquals("자동 송출: 실행 중", run.console("notice status").get(1));
        run.server.tick(2 * DEFAULT_PERIOD_TICKS);
        // The broadcast resumes at the third notice, where it stopped, and then wraps to the
        // first.
        assertEquals(List.of(THIRD, FIRST), bob.received());
    }

    @Test
    void consoleEchoAndShuffleChangeTheBroadcast() {
        StandInPlayer alice = run.server.join("alice");
        // The value is accepted regardless of case and saved as the boolean true.
        assertEquals(List.of("console을 true로 변경했습니다."), run.console("notice console TRUE"));
        assertEquals(true, run.config().get("console"));
        run.server.tick(DEFAULT_PERIOD_TICKS);
        assertEquals(List.of(FIRST), alice.received());
        // Index 0 is the command's answer, so the echoed notice is the console's second line.
        assertEquals(FIRST, run.server.getConsoleSender().received().get(1));

        assertEquals(List.of("shuffle을 true로 변경했습니다."), run.console("notice shuffle true"));
        assertEquals(true, run.config().get("shuffle"));
        // A 1-second interval is 20 ticks, so the next 600 ticks give 30 broadcasts.
        run.console("notice interval 1");
        run.server.tick(30 * 20);
        // The first line was sent before shuffle was turned on.
        List<String> shuffled = alice.received().subList(1, alice.received().size());
        assertEquals(30, shuffled.size());
        assertTrue(Set.of(FIRST, SECOND, THIRD).containsAll(shuffled));
        // This is what sequential order would have sent next: SECOND, THIRD, FIRST, repeating.
        List<String> inOrder = new ArrayList<>();
        for (int index = 0; index < 30; index++) {
            inOrder.add(List.of(SECOND, THIRD, FIRST).get(index % 3));
        }
        assertNotEquals(inOrder, shuffled);

        // Only true or false is accepted; "yes" gets an answer and no change.
        assertEquals(List.of("true 또는 false를 입력하세요."), run.console("notice shuffle yes"));
        // Without a value, the command shows the current setting and its usage.
        assertEquals(List.of("현재 console: true", "사용법: /notice console <true|false>"), run.console("notice console"));
    }

    @Test
    void editingCommandsChangeConfigAndBroadcast() {
        // Everything after "add " is kept as typed, including & codes and the double space, and
        // stored raw.
        assertEquals(List.of("공지를 추가했습니다. (총 4개)"), run.console("notice add &c점검 안내  두 칸"));
        assertEquals(List.of("2번 공지를 수정했습니다."), run.console("notice set 2 규칙 변경"));
        assertEquals(List.of("1번 공지를 삭제했습니다: &a서버에 오신 것을 환영합니다!"), run.console("notice remove 1"));
        // The set replaced the second notice and the removal of the first moved every later notice
        // up by one.
        assertEquals(List.of("규칙 변경", "&b공지는 /notice 명령으로 관리할 수 있습니다.", "&c점검 안내  두 칸"),
                run.config().getStringList("messages"));
        // The list renders each stored notice with the prefix, numbered from 1.
        assertEquals(List.of(
                "공지 목록 1/1 (총 3개)",
                "1. §6[공지]§r 규칙 변경",
                "2. " + THIRD,
                "3. §6[공지]§r §c점검 안내  두 칸"), run.console("notice list"));

        StandInPlayer alice = run.server.join("alice");
        run.server.tick(DEFAULT_PERIOD_TICKS);
        assertEquals(List.of("§6[공지]§r 규칙 변경"), alice.received());

        // Wrong input is answered and changes nothing.
        assertEquals(List.of("사용법: /notice add <문구...>"), run.console("notice add"));
        assertEquals(List.of("공지 추가에 실패했습니다.", "공지 문구는 비어 있을 수 없습니다."), run.console("notice add "));
        // 0 fails the number check itself, while 4 passes it and fails the 1 to 3 range.
        assertEquals(List.of("번호는 1 이상의 정수여야 합니다."), run.console("notice set 0 x"));
        assertEquals(List.of("공지 수정에 실패했습니다.", "번호 범위: 1 ~ 3"), run.console("notice set 4 x"));
        assertEquals(List.of("사용법: /notice remove <번호>"), run.console("notice remove"));
        assertEquals(List.of("페이지 범위: 1 ~ 1"), run.console("notice list 2"));
        assertEquals(List.of("페이지는 1 이상의 정수여야 합니다."), run.console("notice list x"));
        assertEquals(3, run.config().getStringList("messages").size());

        // Clear without confirm only warns, another word gets the usage, and confirm works in any
        // case.
        assertEquals(List.of("현재 공지 3개를 모두 삭제합니다. 이 작업은 되돌릴 수 없습니다.", "계속하려면 /notice clear confirm"),
                run.console("notice clear"));
        assertEquals(List.of("사용법: /notice clear [confirm]"), run.console("notice clear now"));
        assertEquals(3, run.config().getStringList("messages").size());
        assertEquals(List.of("공지 3개를 삭제했습니다."), run.console("notice clear CONFIRM"));
        assertEquals(List.of(), run.config().getStringList("messages"));
        assertEquals(List.of("삭제할 공지가 없습니다."), run.console("notice clear confirm"));
        assertEquals(List.of("등록된 공지가 없습니다.", "추가: /notice add <문구>"), run.console("notice list"));
        assertEquals("첫 공지 추가: /notice add <문구>", last(run.console("notice status")));
        // With no notices, two periods send nothing, so alice still has only the earlier notice.
        run.server.tick(2 * DEFAULT_PERIOD_TICKS);
        assertEquals(1, alice.received().size());
        // The second line of the answer explains that the list is empty.
        assertEquals(List.of("공지 목록이 비어 있습니다."), run.console("notice remove 1").subList(1, 2));
    }

    @Test
    void listPagesByTen() {
        // The 3 samples plus 9 added give 12 notices.
        for (int index = 4; index <= 12; index++) {
            run.console("notice add 공지 " + index);
        }
        List<String> first = run.console("notice list");
        assertEquals("공지 목록 1/2 (총 12개)", first.get(0));
        // The first page has 12 lines: a header, ten entries and a footer.
        assertEquals(12, first.size());
        assertEquals("다른 페이지: /notice list <1~2>", last(first));
        assertEquals(List.of("공지 목록 2/2 (총 12개)", "11. §6[공지]§r 공지 11", "12. §6[공지]§r 공지 12",
                "다른 페이지: /notice list <1~2>"), run.console("notice list 2"));
        // A second argument gets the usage.
        assertEquals(List.of("사용법: /notice list [페이지]"), run.console("notice list 1 2"));
    }

    @Test
    void settingCommandsChangeConfigAndBroadcast() {
        StandInPlayer alice = run.server.join("alice");
        // The trailing space stays in the saved prefix, and &#FF0000 renders in the §x form.
        assertEquals(List.of("prefix를 변경했습니다."), run.console("notice prefix &#FF0000[알림] "));
        assertEquals("&#FF0000[알림] ", run.config().getString("prefix", null));
        assertEquals(List.of("현재 prefix: &#FF0000[알림] ", "사용법: /notice prefix <prefix...>"), run.console("notice prefix"));

        assertEquals(List.of("interval을 5초로 변경했습니다."), run.console("notice interval 5"));
        assertEquals(5, run.config().get("interval"));
        // The 5-second interval is 100 ticks, and the restarted task sends the first notice after
        // one period.
        run.server.tick(5 * 20);
        assertEquals(List.of("§x§f§f§0§0§0§0[알림] §a서버에 오신 것을 환영합니다!"), alice.received());
        assertEquals(List.of("초는 1 이상의 정수여야 합니다."), run.console("notice interval 0"));
        // 86401 passes the number check but exceeds the 1 to 86400 second limit.
        assertEquals(List.of("interval 변경에 실패했습니다.", "interval은 1~86400초여야 합니다."), run.console("notice interval 86401"));
        assertEquals(List.of("현재 interval: 5초", "사용법: /notice interval <초>"), run.console("notice interval"));

        // The sync interval is accepted in YAML mode and saved under
        // storage.mariadb.sync-interval-minutes; the usage marks 0 as disabling it.
        assertEquals(List.of("DB sync interval을 0분으로 변경했습니다."), run.console("notice syncinterval 0"));
        assertEquals(0, run.config().get("storage.mariadb.sync-interval-minutes"));
        assertEquals(List.of("분은 0 이상의 정수여야 합니다."), run.console("notice syncinterval -1"));
        assertEquals(List.of("현재 DB sync interval: 0분", "사용법: /notice syncinterval <분> (0=비활성화)"),
                run.console("notice syncinterval"));

        // The settings survive a restart.
        run.close();
        run = StandInRun.start(folder);
        // Index 3 of the status output shows that the 5-second interval survived the restart.
        assertEquals("공지: 3개 · 5초마다 · 순차", run.console("notice status").get(3));
        assertEquals("현재 prefix: &#FF0000[알림] ", run.console("notice prefix").get(0));
    }

    @Test
    void startStopAndSend() {
        StandInPlayer alice = run.server.join("alice");
        assertEquals(List.of("자동 공지를 중지했습니다."), run.console("notice stop"));
        // Stop persists the state as enabled false.
        assertEquals(false, run.config().get("enabled"));
        run.server.tick(2 * DEFAULT_PERIOD_TICKS);
        assertEquals(List.of(), alice.received());
        List<String> status = run.console("notice status");
        assertEquals("자동 송출: 꺼짐", status.get(1));
        assertEquals("시작: /notice start", last(status));

        // Send works while the broadcast is stopped and uses the prefix.
        assertEquals(List.of("공지를 즉시 송출했습니다."), run.console("notice send &l지금 재시작합니다"));
        assertEquals(List.of("§6[공지]§r §l지금 재시작합니다"), alice.received());
        assertEquals(List.of("사용법: /notice send <문구...>"), run.console("notice send"));

        assertEquals(List.of("자동 공지를 시작했습니다."), run.console("notice start"));
        assertEquals(true, run.config().get("enabled"));
        run.server.tick(DEFAULT_PERIOD_TICKS);
        // After start, the next period sends the first notice again.
        assertEquals(FIRST, last(alice.received()));
    }

    @Test
    void reloadAppliesTheFileAndABrokenFileKeepsTheRunningNotices() {
        StandInPlayer alice = run.server.join("alice");
        // The new file has one notice, the prefix "[N]" and a 10-second interval, which is 200
        // ticks.
        run.writeConfig("interval: 10\nprefix: '[N]'\nmessages:\n  - 다시 읽은 공지\n");
        // The progress line and the done line both come back without any tick, so a YAML reload
        // finishes within the command.
        assertEquals(List.of("설정과 저장소를 다시 불러오는 중입니다...", "설정을 다시 불러왔습니다."), run.console("notice reload"));
        run.server.tick(10 * 20);
        assertEquals(List.of("[N] 다시 읽은 공지"), alice.received());

        // A quoted "30" is a string and is refused, because interval must be an integer.
        run.writeConfig("interval: \"30\"\nmessages: [x]\n");
        assertEquals(List.of("설정과 저장소를 다시 불러오는 중입니다...", "설정 다시 불러오기에 실패했습니다.", "interval 값은 정수여야 합니다."),
                run.console("notice reload"));
        // A file that does not parse gets a generic answer, and the details go to the log as a
        // warning.
        run.writeConfig("messages: [unclosed\n");
        assertEquals(List.of("설정과 저장소를 다시 불러오는 중입니다...", "설정 다시 불러오기에 실패했습니다. 서버 콘솔을 확인하세요."),
                run.console("notice reload"));
        assertTrue(run.output.stream().anyMatch(line -> line.startsWith("[WARNING] [Notice] 설정 다시 불러오기에 실패했습니다.")));

        run.server.tick(10 * 20);
        // After both failed reloads, the notice from the last good reload is still broadcast.
        assertEquals(List.of("[N] 다시 읽은 공지", "[N] 다시 읽은 공지"), alice.received());
        assertEquals("저장소: YAML · 정상", run.console("notice status").get(2));
    }

    @Test
    void databaseCommandsAreRefusedInYamlStorage() {
        assertEquals(List.of("DB 저장 방식을 사용할 때만 사용할 수 있습니다."), run.console("notice migrate"));
        assertEquals(List.of("DB 저장 방식을 사용할 때만 사용할 수 있습니다."), run.console("notice sync"));
        // Per-message prefixes are refused in YAML mode, while the argument checks still answer
        // first.
        assertEquals(List.of("메시지 prefix 변경에 실패했습니다.", "YAML 모드에서는 메시지별 prefix를 지원하지 않습니다."),
                run.console("notice msgprefix 1 [!]"));
        assertEquals(List.of("사용법: /notice msgprefix <번호> <prefix...|clear>"), run.console("notice msgprefix 1"));
        // A trailing space gives an empty prefix, which is refused with a pointer to clear.
        assertEquals(List.of("prefix를 입력하세요. 삭제하려면 clear를 사용하세요."), run.console("notice msgprefix 1 "));
    }

    @Test
    void helpAndUnknownSubcommands() {
        List<String> help = run.console("notice");
        // The help has 11 lines and ends with the language line; "HELP" in any case gives the same
        // output.
        assertEquals(11, help.size());
        assertEquals("Notice 관리자 도움말", help.get(0));
        assertEquals("언어: /notice language <ko|en|zh-cn|ja|fr>", last(help));
        assertEquals(help, run.console("notice HELP"));
        assertEquals(List.of("알 수 없는 명령입니다: bogus"), run.console("notice bogus"));
    }

    @Test
    void onlyAdminsMayRunOrCompleteTheCommand() {
        StandInPlayer bob = run.server.join("bob");
        // A player without op is refused and gets no completions, and the notices stay at three.
        assertEquals(List.of("권한이 없습니다. (notice.admin)"), run.as(bob, "/notice clear confirm"));
        assertEquals(List.of(), run.server.complete(bob, "notice "));
        assertEquals(3, run.config().getStringList("messages").size());

        run.server.op("bob");
        assertEquals(List.of("공지 3개를 삭제했습니다."), run.as(bob, "/notice clear confirm"));
    }

    @Test
    void tabCompletesSubcommandsAndTheirWords() {
        // Completions are filtered by the typed start of each word.
        assertEquals(List.of("sync", "syncinterval"), run.server.complete(run.server.getConsoleSender(), "notice sy"));
        assertEquals(List.of("true", "false"), run.server.complete(run.server.getConsoleSender(), "notice console "));
        assertEquals(List.of("false"), run.server.complete(run.server.getConsoleSender(), "notice shuffle F"));
        assertEquals(NoticeLanguage.supportedIds(), run.server.complete(run.server.getConsoleSender(), "notice language "));
        assertEquals(List.of("confirm"), run.server.complete(run.server.getConsoleSender(), "notice clear "));
        assertEquals(List.of("replace"), run.server.complete(run.server.getConsoleSender(), "notice migrate "));
        assertEquals(List.of("confirm"), run.server.complete(run.server.getConsoleSender(), "notice migrate replace c"));
        // Free text has no suggestions.
        assertEquals(List.of(), run.server.complete(run.server.getConsoleSender(), "notice add "));
        StandInPlayer admin = run.joinOp("alice");
        // The order status, start, stop is the plug-in's own, not alphabetical.
        assertEquals(List.of("status", "start", "stop"), run.server.complete(admin, "notice st"));
    }

    @Test
    void languageSwitchesEveryAnswer() {
        StandInPlayer admin = run.joinOp("alice");
        // The language is saved to config.yml, and every later answer uses it.
        assertEquals(List.of("Language changed to en."), run.as(admin, "notice language en"));
        assertEquals("en", run.config().get("language"));
        assertEquals(List.of("Notice 1.0.0 status", "Automatic broadcast: running", "Storage: YAML · ready",
                "Notices: 3 · every 30 seconds · sequential", "Console output: disabled", "Language: English (en)"),
                run.as(admin, "notice status"));
        assertEquals(List.of("editing a notice failed.", "Number range: 1-3"), run.as(admin, "notice set 9 x"));

        assertEquals(List.of("Langue définie sur fr."), run.as(admin, "notice language fr"));
        // An unknown language id is refused in the current language, and the answer lists the
        // supported ids.
        assertEquals(List.of("Échec de modification de la langue.",
                        "language doit être l’une des valeurs suivantes : ko, en, zh-cn, ja ou fr."),
                run.as(admin, "notice language xx"));
        assertEquals(List.of("语言已更改为 zh-cn。"), run.as(admin, "notice language zh-cn"));

        // The language is read again on the next start.
        run.close();
        // Restarting in the same folder reads the saved language back.
        run = StandInRun.start(folder);
        assertEquals("语言：简体中文 (zh-cn)", last(run.console("notice status")));
    }

    private static String last(List<String> lines) {
        // This throws on an empty list, so every caller passes output it expects to be non-empty.
        return lines.get(lines.size() - 1);
    }
}
