/*
 * Runs the admin /notice command and its tab completion. onCommand checks the admin permission,
 * lower-cases the first word (no words means help) and hands off to one private handler per
 * subcommand. Handlers check their arguments here, then call a plugin method with a success
 * callback and a Consumer<Throwable> from failure, so the reply appears only when the plugin runs
 * one of them. Every reply goes through send, which localizes it. sendProgress adds an early
 * "started" line only under database storage. parseAtLeast returns minimum - 1 for bad input, so
 * each caller rejects it with a single comparison.
 */
package com.talnolio.notice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /notice 관리자 명령과 탭 완성을 처리합니다. 모든 안내 문구는 보낼 때 현재 언어로 변환합니다.
 */
final class NoticeCommand implements CommandExecutor, TabCompleter {

    /**
     * Notices per list page; list derives both the page count and the slice of indexes from it.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * First-word completion candidates, offered in this order because matching keeps it; a name
     * here without a case in onCommand's switch would complete and then fall to the
     * unknown-command reply.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "status", "start", "stop", "reload", "list", "add", "set", "msgprefix", "remove",
            "clear", "migrate", "sync", "send", "prefix", "interval", "syncinterval", "shuffle",
            "console", "language");

    /**
     * All notice state, storage and settings live behind this reference; the command keeps no
     * state of its own.
     */
    private final NoticePlugin plugin;

    NoticeCommand(NoticePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true: every mistake gets its own answer instead of the plugin.yml usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any parsing, so a sender without it cannot even reach
        // help; the reply names the required permission.
        if (!sender.hasPermission(plugin.adminPermission())) {
            send(sender, "권한이 없습니다. (" + plugin.adminPermission() + ")");
            return true;
        }
        // Locale.ROOT keeps lower-casing independent of the server's default locale, so "HELP"
        // maps to "help" everywhere.
        String subcommand = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "help" -> help(sender, label);
            case "status" -> status(sender);
            // start and stop reply only through these callbacks, which the plugin runs when the
            // change has finished or failed.
            case "start" -> plugin.setBroadcastEnabled(true,
                    () -> send(sender, "자동 공지를 시작했습니다."), failure(sender, "자동 공지 시작"));
            case "stop" -> plugin.setBroadcastEnabled(false,
                    () -> send(sender, "자동 공지를 중지했습니다."), failure(sender, "자동 공지 중지"));
            case "reload" -> reload(sender);
            case "list" -> list(sender, label, args);
            case "add" -> add(sender, label, args);
            case "set" -> set(sender, label, args);
            case "msgprefix" -> messagePrefix(sender, label, args);
            case "remove" -> remove(sender, label, args);
            case "clear" -> clear(sender, label, args);
            case "migrate" -> migrate(sender, label, args);
            case "sync" -> sync(sender);
            case "send" -> broadcastNow(sender, label, args);
            case "prefix" -> prefix(sender, label, args);
            case "interval" -> interval(sender, label, args);
            case "syncinterval" -> syncInterval(sender, label, args);
            // The lower-cased name is passed on so one handler can tell the two settings apart.
            case "shuffle", "console" -> toggleSetting(sender, label, subcommand, args);
            case "language" -> language(sender, label, args);
            // args[0] exists here because an empty argument list was already turned into help; it
            // is echoed as typed, not lower-cased.
            default -> send(sender, "알 수 없는 명령입니다: " + args[0]);
        }
        return true;
    }

    /**
     * A sender without the admin permission gets nothing to complete.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the permission nothing is offered, so the subcommand list stays hidden.
        if (!sender.hasPermission(plugin.adminPermission()) || args.length == 0) {
            return List.of();
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            // The first word is completed by prefix, e.g. "s" gives status, start, stop, set,
            // sync, send, shuffle, syncinterval.
            return matching(SUBCOMMANDS, args[0]);
        }
        if (args.length == 2) {
            // Only a few subcommands have a fixed second word; numbers and free text get no
            // suggestions.
            return switch (subcommand) {
                case "shuffle", "console" -> matching(List.of("true", "false"), args[1]);
                case "language" -> matching(NoticeLanguage.supportedIds(), args[1]);
                case "clear" -> matching(List.of("confirm"), args[1]);
                case "migrate" -> matching(List.of("replace"), args[1]);
                default -> List.of();
            };
        }
        // Only "migrate replace" takes a third word, and its only option is confirm.
        if (args.length == 3 && subcommand.equals("migrate") && args[1].equalsIgnoreCase("replace")) {
            return matching(List.of("confirm"), args[2]);
        }
        return List.of();
    }

    private void help(CommandSender sender, String label) {
        send(sender, "Notice 관리자 도움말");
        send(sender, "상태/실행: /" + label + " status | start | stop | reload");
        send(sender, "목록: /" + label + " list [페이지]");
        send(sender, "편집: /" + label + " add <문구> | set <번호> <문구> | remove <번호>");
        send(sender, "전체 삭제: /" + label + " clear (확인 후 실행)");
        send(sender, "즉시 송출: /" + label + " send <문구>");
        send(sender, "표시: /" + label + " prefix <값> | msgprefix <번호> <값|clear>");
        send(sender, "주기/방식: /" + label + " interval <초> | shuffle <true|false>");
        send(sender, "DB: /" + label + " sync | syncinterval <분> | migrate [replace]");
        send(sender, "콘솔 출력: /" + label + " console <true|false>");
        send(sender, "언어: /" + label + " language <ko|en|zh-cn|ja|fr>");
    }

    private void status(CommandSender sender) {
        // Decides whether the database-only lines are shown.
        boolean database = plugin.storageMethod().isDatabase();
        String storageState = plugin.storageState();
        send(sender, "Notice " + plugin.pluginVersion() + " 상태");
        send(sender, "자동 송출: " + broadcastState(storageState));
        // Any storage state other than loading, ready or error is shown as stopped.
        send(sender, "저장소: " + plugin.storageMethod().displayName() + " · " + switch (storageState) {
            case "loading" -> "불러오는 중";
            case "ready" -> "정상";
            case "error" -> "오류";
            default -> "종료됨";
        });
        send(sender, "공지: " + plugin.messages().size() + "개 · " + plugin.intervalSeconds() + "초마다 · "
                + (plugin.isShuffleEnabled() ? "무작위" : "순차"));
        send(sender, "콘솔 동시 출력: " + (plugin.isConsoleOutputEnabled() ? "켜짐" : "꺼짐"));
        if (database) {
            send(sender, "DB 연결: " + (plugin.isDatabaseStoreReady() ? "준비됨" : "준비되지 않음"));
            // A sync in progress takes precedence; otherwise zero or fewer minutes reads as
            // automatic sync off.
            int minutes = plugin.databaseSyncIntervalMinutes();
            send(sender, "DB 동기화: " + (plugin.isDatabaseSyncInProgress() ? "지금 동기화 중"
                    : minutes <= 0 ? "자동 동기화 꺼짐" : minutes + "분마다"));
            // The pending-operation line is printed only when something is queued or running.
            if (plugin.pendingDatabaseOperations() > 0) {
                send(sender, "DB 작업: " + plugin.pendingDatabaseOperations() + "개 처리 중 또는 대기");
            }
        }
        send(sender, "언어: " + plugin.languageDisplayName());

        // At most one hint, the most pressing first.
        if (storageState.equals("error")) {
            send(sender, "복구: 서버 콘솔에서 원인을 확인하고 config.yml을 수정한 뒤 /notice reload");
        } else if (storageState.equals("loading")) {
            send(sender, "안내: 저장소를 불러오는 중입니다. 완료 후 다시 확인하세요.");
        } else if (!plugin.isEnabledInConfig()) {
            send(sender, "시작: /notice start");
        } else if (plugin.messages().isEmpty()) {
            send(sender, "첫 공지 추가: /notice add <문구>");
        }
    }

    /**
     * Checks run in order and the first match wins, so a running task reads as running even if the
     * config flag is off.
     */
    private String broadcastState(String storageState) {
        if (plugin.isBroadcastTaskRunning()) return "실행 중";
        if (!plugin.isEnabledInConfig()) return "꺼짐";
        if (storageState.equals("loading")) return "대기 중 (저장소 불러오는 중)";
        if (storageState.equals("error")) return "중지됨 (DB 연결 확인 필요)";
        if (plugin.messages().isEmpty()) return "대기 중 (등록된 공지 없음)";
        return "대기 중 (접속자가 생기면 시작)";
    }

    private void reload(CommandSender sender) {
        // Reload is refused while database work is pending; the sender sees the count and must run
        // it again later.
        int pending = plugin.pendingDatabaseOperations();
        if (pending > 0) {
            send(sender, "DB 작업 " + pending + "개가 끝난 뒤 /notice reload를 다시 실행하세요.");
            return;
        }
        send(sender, "설정과 저장소를 다시 불러오는 중입니다...");
        // The failure consumer is built once and reused inside the custom handler, which then adds
        // a next-step hint for database storage.
        Consumer<Throwable> reported = failure(sender, "설정 다시 불러오기");
        plugin.reloadNoticeConfig(() -> send(sender, "설정을 다시 불러왔습니다."), exception -> {
            reported.accept(exception);
            if (plugin.storageMethod().isDatabase()) {
                send(sender, "다음 단계: /notice status 확인 → DB 설정 수정 → /notice reload");
            }
        });
    }

    private void list(CommandSender sender, String label, String[] args) {
        if (args.length > 2) {
            send(sender, "사용법: /" + label + " list [페이지]");
            return;
        }
        int page = 1;
        if (args.length == 2) {
            // parseAtLeast returns 0 for non-numbers and for values below 1, so "abc", "0" and
            // "-2" all give the same error.
            page = parseAtLeast(args[1], 1);
            if (page < 1) {
                send(sender, "페이지는 1 이상의 정수여야 합니다.");
                return;
            }
        }
        // Fetched after argument checks, so a bad page argument is rejected even when the list is
        // empty.
        List<NoticeEntry> messages = plugin.messages();
        if (messages.isEmpty()) {
            send(sender, "등록된 공지가 없습니다.");
            send(sender, "추가: /" + label + " add <문구>");
            return;
        }
        // Ceiling division, for example 25 notices give (25 + 9) / 10 = 3 pages.
        int pages = (messages.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page > pages) {
            send(sender, "페이지 범위: 1 ~ " + pages);
            return;
        }
        send(sender, "공지 목록 " + page + "/" + pages + " (총 " + messages.size() + "개)");
        // For page 3 of 25 notices this loops over indexes 20 to 24 and prints them as numbers 21
        // to 25.
        int end = Math.min(messages.size(), page * PAGE_SIZE);
        for (int index = (page - 1) * PAGE_SIZE; index < end; index++) {
            NoticeEntry entry = messages.get(index);
            // Notice texts are shown as players see them, without localization.
            plugin.sendMessage(sender, (index + 1) + ". " + plugin.noticeText(entry.message(), entry.prefixOverride()));
        }
        // The navigation hint is printed only when there is more than one page.
        if (pages > 1) {
            send(sender, "다른 페이지: /" + label + " list <1~" + pages + ">");
        }
    }

    private void add(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            send(sender, "사용법: /" + label + " add <문구...>");
            return;
        }
        sendProgress(sender, "공지를 DB에 추가하는 중입니다...");
        // The callback receives the new total count of notices.
        plugin.addNoticeMessage(joined(args, 1),
                count -> send(sender, "공지를 추가했습니다. (총 " + count + "개)"), failure(sender, "공지 추가"));
    }

    private void set(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            send(sender, "사용법: /" + label + " set <번호> <문구...>");
            return;
        }
        // parseNoticeNumber has already replied when it returns 0; the upper bound is checked by
        // the plugin, which reports an out-of-range number through the failure consumer.
        int number = parseNoticeNumber(sender, args[1]);
        if (number < 1) {
            return;
        }
        sendProgress(sender, number + "번 공지를 DB에서 수정하는 중입니다...");
        plugin.setNoticeMessage(number, joined(args, 2),
                () -> send(sender, number + "번 공지를 수정했습니다."), failure(sender, "공지 수정"));
    }

    private void messagePrefix(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            send(sender, "사용법: /" + label + " msgprefix <번호> <prefix...|clear>");
            return;
        }
        int number = parseNoticeNumber(sender, args[1]);
        if (number < 1) {
            return;
        }
        // Everything after the number is the prefix, so it may contain spaces.
        String prefix = joined(args, 2);
        if (prefix.isBlank()) {
            send(sender, "prefix를 입력하세요. 삭제하려면 clear를 사용하세요.");
            return;
        }
        sendProgress(sender, number + "번 공지의 개별 prefix를 DB에 저장하는 중입니다...");
        // "clear" in any case is sent as null, which removes the notice's own prefix; a literal
        // prefix "clear" therefore cannot be stored.
        plugin.setNoticeMessagePrefix(number, prefix.equalsIgnoreCase("clear") ? null : prefix,
                () -> send(sender, number + "번 공지의 prefix를 변경했습니다."), failure(sender, "메시지 prefix 변경"));
    }

    private void remove(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            send(sender, "사용법: /" + label + " remove <번호>");
            return;
        }
        int number = parseNoticeNumber(sender, args[1]);
        if (number < 1) {
            return;
        }
        sendProgress(sender, number + "번 공지를 DB에서 삭제하는 중입니다...");
        // The callback receives the removed notice's text, which is echoed back.
        plugin.removeNoticeMessage(number,
                removed -> send(sender, number + "번 공지를 삭제했습니다: " + removed), failure(sender, "공지 삭제"));
    }

    private void clear(CommandSender sender, String label, String[] args) {
        // Only the exact second word confirm, ignoring case, counts; without it the command only
        // warns, e.g. "현재 공지 3개를…".
        boolean confirmed = args.length == 2 && args[1].equalsIgnoreCase("confirm");
        if (args.length > 2 || (args.length == 2 && !confirmed)) {
            send(sender, "사용법: /" + label + " clear [confirm]");
            return;
        }
        int count = plugin.messages().size();
        // With nothing to delete this ends here, even if confirm was given.
        if (count == 0) {
            send(sender, "삭제할 공지가 없습니다.");
            return;
        }
        if (!confirmed) {
            send(sender, "현재 공지 " + count + "개를 모두 삭제합니다. 이 작업은 되돌릴 수 없습니다.");
            send(sender, "계속하려면 /" + label + " clear confirm");
            return;
        }
        sendProgress(sender, "DB에서 모든 공지를 삭제하는 중입니다...");
        plugin.clearNoticeMessages(removed -> send(sender, "공지 " + removed + "개를 삭제했습니다."),
                failure(sender, "공지 전체 삭제"));
    }

    private void migrate(CommandSender sender, String label, String[] args) {
        if (!plugin.storageMethod().isDatabase()) {
            send(sender, "DB 저장 방식을 사용할 때만 사용할 수 있습니다.");
            return;
        }
        // Accepted forms: "migrate" appends the config notices, "migrate replace" only warns,
        // "migrate replace confirm" replaces; anything else gets a usage line.
        boolean replace = args.length >= 2 && args[1].equalsIgnoreCase("replace");
        if (args.length >= 2 && !replace) {
            send(sender, "사용법: /" + label + " migrate [replace [confirm]]");
            return;
        }
        if (replace && (args.length > 3 || (args.length == 3 && !args[2].equalsIgnoreCase("confirm")))) {
            send(sender, "사용법: /" + label + " migrate replace [confirm]");
            return;
        }
        if (replace && args.length == 2) {
            send(sender, "현재 DB 공지 " + plugin.messages().size() + "개를 config.yml의 공지로 교체합니다.");
            send(sender, "config.yml의 공지가 비어 있으면 DB를 변경하지 않습니다.");
            send(sender, "계속하려면 /" + label + " migrate replace confirm");
            return;
        }
        send(sender, replace ? "config.yml 공지로 DB 내용을 교체하는 중입니다..." : "config.yml 공지를 DB에 추가하는 중입니다...");
        // A count of 0 means config.yml had no notices; as the warning says, a replace then leaves
        // the database unchanged.
        plugin.migrateConfigMessagesToDatabase(replace, count -> {
            if (count == 0) {
                send(sender, "config.yml에 마이그레이션할 공지가 없습니다.");
            } else if (replace) {
                send(sender, "DB 공지를 " + count + "개로 교체했습니다.");
            } else {
                send(sender, "DB에 공지 " + count + "개를 추가했습니다.");
            }
        }, failure(sender, "공지 마이그레이션"));
    }

    private void sync(CommandSender sender) {
        if (!plugin.storageMethod().isDatabase()) {
            send(sender, "DB 저장 방식을 사용할 때만 사용할 수 있습니다.");
            return;
        }
        // A second manual sync is refused while one is running.
        if (plugin.isDatabaseSyncInProgress()) {
            send(sender, "DB 동기화가 이미 진행 중입니다. /notice status로 확인하세요.");
            return;
        }
        send(sender, "DB 동기화를 시작합니다...");
        // The total is read when the callback runs, so it counts the list after the sync.
        plugin.syncMessagesFromDatabaseAsync(
                () -> send(sender, "DB 동기화를 완료했습니다. (총 " + plugin.messages().size() + "개)"),
                failure(sender, "DB 동기화"));
    }

    private void broadcastNow(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            send(sender, "사용법: /" + label + " send <문구...>");
            return;
        }
        // Unlike the other edits, this broadcast runs synchronously, so its errors are caught here
        // and sent through the same failure consumer.
        try {
            plugin.broadcastNoticeMessage(joined(args, 1));
            send(sender, "공지를 즉시 송출했습니다.");
        } catch (RuntimeException exception) {
            failure(sender, "공지 즉시 송출").accept(exception);
        }
    }

    private void prefix(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            // With no argument the current raw prefix, with its '&' codes, is shown instead of
            // changing it.
            send(sender, "현재 prefix: " + plugin.prefixRaw());
            send(sender, "사용법: /" + label + " prefix <prefix...>");
            return;
        }
        sendProgress(sender, "공통 prefix를 DB에 저장하는 중입니다...");
        plugin.updatePrefix(joined(args, 1), () -> send(sender, "prefix를 변경했습니다."), failure(sender, "prefix 변경"));
    }

    private void interval(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            send(sender, "현재 interval: " + plugin.intervalSeconds() + "초");
            send(sender, "사용법: /" + label + " interval <초>");
            return;
        }
        // Intervals below one second, and non-numbers, become 0 and are rejected.
        int seconds = parseAtLeast(args[1], 1);
        if (seconds < 1) {
            send(sender, "초는 1 이상의 정수여야 합니다.");
            return;
        }
        sendProgress(sender, "송출 주기를 DB에 저장하는 중입니다...");
        plugin.updateIntervalSeconds(seconds,
                () -> send(sender, "interval을 " + seconds + "초로 변경했습니다."), failure(sender, "interval 변경"));
    }

    private void syncInterval(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            send(sender, "현재 DB sync interval: " + plugin.databaseSyncIntervalMinutes() + "분");
            send(sender, "사용법: /" + label + " syncinterval <분> (0=비활성화)");
            return;
        }
        // Zero is allowed here and, per the usage line, turns the automatic database sync off.
        int minutes = parseAtLeast(args[1], 0);
        if (minutes < 0) {
            send(sender, "분은 0 이상의 정수여야 합니다.");
            return;
        }
        sendProgress(sender, "DB 동기화 주기를 DB에 저장하는 중입니다...");
        plugin.updateSyncIntervalMinutes(minutes,
                () -> send(sender, "DB sync interval을 " + minutes + "분으로 변경했습니다."),
                failure(sender, "DB sync interval 변경"));
    }

    /**
     * shuffle and console differ only in their setting, texts and plug-in call.
     */
    private void toggleSetting(CommandSender sender, String label, String name, String[] args) {
        boolean shuffle = name.equals("shuffle");
        if (args.length < 2) {
            send(sender, "현재 " + name + ": "
                    + (shuffle ? plugin.isShuffleEnabled() : plugin.isConsoleOutputEnabled()));
            send(sender, "사용법: /" + label + " " + name + " <true|false>");
            return;
        }
        // Only true or false in any case is accepted; "yes" or "1" gets an error.
        if (!args[1].equalsIgnoreCase("true") && !args[1].equalsIgnoreCase("false")) {
            send(sender, "true 또는 false를 입력하세요.");
            return;
        }
        boolean value = args[1].equalsIgnoreCase("true");
        sendProgress(sender, (shuffle ? "무작위 송출 설정" : "콘솔 출력 설정") + "을 DB에 저장하는 중입니다...");
        // One success callback serves both settings, e.g. "shuffle을 true로 변경했습니다.".
        Runnable changed = () -> send(sender, name + "을 " + value + "로 변경했습니다.");
        if (shuffle) {
            plugin.updateShuffle(value, changed, failure(sender, "shuffle 변경"));
        } else {
            plugin.updateConsole(value, changed, failure(sender, "console 변경"));
        }
    }

    private void language(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            send(sender, "언어: " + plugin.languageDisplayName());
            send(sender, "언어: /" + label + " language <ko|en|zh-cn|ja|fr>");
            return;
        }
        // The id is not checked here; the plugin checks it, and the reply reads languageId after
        // the change.
        plugin.updateLanguage(args[1],
                () -> send(sender, "language를 " + plugin.languageId() + "로 변경했습니다."),
                failure(sender, "language 변경"));
    }

    /**
     * The plug-in's own messages for users are IllegalArgumentException and IllegalStateException,
     * so only those are shown; anything else goes to the server log.
     */
    private Consumer<Throwable> failure(CommandSender sender, String action) {
        return exception -> {
            // Only these two exception types carry text meant for the sender, so only their
            // messages are shown.
            if (exception instanceof IllegalArgumentException || exception instanceof IllegalStateException) {
                send(sender, action + "에 실패했습니다.");
                send(sender, exception.getMessage());
                return;
            }
            send(sender, action + "에 실패했습니다. 서버 콘솔을 확인하세요.");
            // Other failures are logged at WARNING with the stack trace, using the localized
            // action text.
            plugin.getLogger().log(Level.WARNING, plugin.localize(action + "에 실패했습니다."), exception);
        };
    }

    /**
     * Database writes finish later, so they say first that they have started.
     */
    private void sendProgress(CommandSender sender, String message) {
        // Under other storage methods the change completes without a progress line.
        if (plugin.storageMethod().isDatabase()) {
            send(sender, message);
        }
    }

    private void send(CommandSender sender, String message) {
        // Every command reply is localized; notice texts in list bypass this and go to
        // plugin.sendMessage directly.
        plugin.sendMessage(sender, plugin.localize(message));
    }

    /**
     * A notice's number for set, msgprefix and remove; 0 after telling the sender it is not one.
     */
    private int parseNoticeNumber(CommandSender sender, String raw) {
        // Any result below 1 means the sender has already been told why.
        int number = parseAtLeast(raw, 1);
        if (number < 1) {
            send(sender, "번호는 1 이상의 정수여야 합니다.");
        }
        return number;
    }

    /**
     * Returns the number, or minimum - 1 when the text is not an integer or lies below minimum.
     */
    private static int parseAtLeast(String raw, int minimum) {
        try {
            // Values outside the int range throw NumberFormatException and also return minimum -
            // 1; e.g. ("-3", 0) gives -1 and ("5", 1) gives 5.
            int value = Integer.parseInt(raw);
            return value >= minimum ? value : minimum - 1;
        } catch (NumberFormatException exception) {
            return minimum - 1;
        }
    }

    private static String joined(String[] args, int from) {
        // Rejoins the remaining words with single spaces, e.g. ["set", "2", "a", "b"] from 2 gives
        // "a b".
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private static List<String> matching(List<String> options, String typed) {
        // Only the typed text is lower-cased, so options must already be lower case; an empty
        // prefix matches every option.
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(lower)) {
                result.add(option);
            }
        }
        return result;
    }
}
