package com.talnolio.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.talnolio.standin.StandInPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in on the stand-in server in Folia mode, where the server's own scheduler is refused:
 * everything the plug-in schedules goes through the global region and the players' schedulers.
 */
class FoliaModeIT {
    private static final String GLOBAL = "Global Region Thread";
    private static final String REGION = "Region Thread";

    @TempDir
    Path folder;
    StandInRun run;
    StandInPlayer alice;

    @BeforeEach
    void start() {
        // An interval of 3 seconds is 60 ticks, and console true echoes every notice to the
        // console as well.
        run = StandInRun.startFolia(folder, "interval: 3\nconsole: true\nprefix: '[N]'\nmessages:\n  - 하나\n  - 둘\n");
        alice = run.joinOp("alice");
        // The join event on the players' region, then the start it hands to the global region.
        run.server.tick(2);
    }

    @AfterEach
    void stop() {
        run.close();
        // Checked after close, so warnings logged during shutdown also fail the test.
        assertTrue(run.output.stream().noneMatch(line -> line.startsWith("[SEVERE]") || line.startsWith("[WARNING]")),
                String.join("\n", run.output));
    }

    @Test
    void theBroadcastRunsOnTheGlobalRegionAndReachesPlayersOnTheirRegion() {
        // 2 × 3 × 20 = 120 ticks, which is two 60-tick periods, so each notice goes out once and
        // in order.
        run.server.tick(2 * 3 * 20);
        assertEquals(List.of("[N] 하나", "[N] 둘"), alice.received());
        assertEquals(List.of(REGION, REGION), alice.receivedThreads());
        assertEquals(List.of("[N] 하나", "[N] 둘"), run.server.getConsoleSender().received());
        assertEquals(List.of(GLOBAL, GLOBAL), run.server.getConsoleSender().receivedThreads());
    }

    @Test
    void aPlayersCommandRunsOnTheGlobalRegion() {
        // Alice gets two lines here, the broadcast and then the command's answer; subList(1, 2)
        // picks the answer.
        assertEquals(List.of("공지를 즉시 송출했습니다."), run.asAwait(alice, "/notice send 지금").subList(1, 2));
        assertEquals(List.of("[N] 지금"), run.server.getConsoleSender().received());
        assertEquals(List.of(GLOBAL), run.server.getConsoleSender().receivedThreads());
        assertEquals(List.of(REGION, REGION), alice.receivedThreads());

        // A player line without the leading slash is accepted as the same command.
        assertEquals(List.of("공지를 추가했습니다. (총 3개)"), run.asAwait(alice, "notice add 셋"));
        // consoleUntil stops at the language line, which ends the status output; only the first
        // two lines are checked here.
        assertEquals(List.of("Notice 1.0.0 상태", "자동 송출: 실행 중"),
                run.consoleUntil("notice status", line -> line.startsWith("언어")).subList(0, 2));
    }

    @Test
    void anIntervalChangeRestartsTheRepeatingTaskAndStopCancelsIt() {
        // With a 1-second interval, the 40 ticks that follow hold two periods, so the restarted
        // task sends both notices starting from the first.
        assertEquals(List.of("interval을 1초로 변경했습니다."), run.asAwait(alice, "notice interval 1"));
        int before = alice.received().size();
        run.server.tick(2 * 20);
        assertEquals(List.of("[N] 하나", "[N] 둘"), StandInRun.since(alice.received(), before));

        assertEquals(List.of("자동 공지를 중지했습니다."), run.asAwait(alice, "notice stop"));
        int stopped = alice.received().size();
        // 100 ticks after stop add nothing to what alice has received.
        run.server.tick(5 * 20);
        assertEquals(stopped, alice.received().size());
    }
}
