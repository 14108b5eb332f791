package com.talnolio.notice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.talnolio.standin.StandInPlayer;
import com.talnolio.standin.StandInServer;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The packaged plug-in jar loaded by the stand-in server in a folder of the test's own, driven
 * through the lines an admin types. Ticks are advanced by the test, not by the clock.
 */
final class StandInRun implements AutoCloseable {
    private static final Path JAR = Path.of(System.getProperty("notice.jar", "target/notice-1.0.0.jar"));

    final List<String> output = new CopyOnWriteArrayList<>();
    final StandInServer server;
    private final Path folder;

    private StandInRun(Path folder, String configYaml, boolean folia) {
        this.folder = folder;
        try {
            if (configYaml != null) {
                Files.createDirectories(configFile().getParent());
                Files.writeString(configFile(), configYaml, StandardCharsets.UTF_8);
            }
            this.server = new StandInServer(folder, folia, output::add);
            server.load(JAR);
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Starts with the config.yml the plug-in writes itself.
     */
    static StandInRun start(Path folder) {
        return new StandInRun(folder, null, false);
    }

    static StandInRun start(Path folder, String configYaml) {
        return new StandInRun(folder, configYaml, false);
    }

    /**
     * The stand-in server in Folia mode, with the given config.yml.
     */
    static StandInRun startFolia(Path folder, String configYaml) {
        return new StandInRun(folder, configYaml, true);
    }

    /**
     * Types a console line and returns what the console received for it, without ticking.
     */
    List<String> console(String line) {
        int before = server.getConsoleSender().received().size();
        server.runLine(line);
        return since(server.getConsoleSender().received(), before);
    }

    /**
     * Types a console line, then ticks until the console has received a line that passes done;
     * returns all the console received meanwhile.
     */
    List<String> consoleUntil(String line, Predicate<String> done) {
        int before = server.getConsoleSender().received().size();
        server.runLine(line);
        tickUntil(() -> since(server.getConsoleSender().received(), before).stream().anyMatch(done));
        return since(server.getConsoleSender().received(), before);
    }

    /**
     * Types a console line and ticks until its answer has come: a line that is not a progress
     * line ending in "...".
     */
    List<String> consoleAwait(String line) {
        return consoleUntil(line, answer -> !answer.endsWith("..."));
    }

    /**
     * Ticks until the first load of the storage has succeeded or failed.
     */
    void awaitLoaded() {
        tickUntil(() -> output.stream().anyMatch(line -> line.contains("[Notice] 공지 설정을 불러")));
    }

    /**
     * Types a line as a player and returns what that player received for it.
     */
    List<String> as(StandInPlayer player, String line) {
        int before = player.received().size();
        server.runLine("as " + player.getName() + " " + line);
        return since(player.received(), before);
    }

    /**
     * Types a line as a player and ticks until the player has received an answer.
     */
    List<String> asAwait(StandInPlayer player, String line) {
        int before = player.received().size();
        server.runLine("as " + player.getName() + " " + line);
        tickUntil(() -> player.received().size() > before);
        return since(player.received(), before);
    }

    StandInPlayer joinOp(String name) {
        StandInPlayer player = server.join(name);
        server.op(name);
        return player;
    }

    /**
     * Ticks, with short pauses for work on other threads, until the condition holds.
     */
    void tickUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out; output so far:\n" + String.join("\n", output));
            }
            server.tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new AssertionError(exception);
            }
        }
    }

    Path configFile() {
        return folder.resolve("plugins/Notice/config.yml");
    }

    YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(configFile().toFile());
    }

    void writeConfig(String yaml) {
        try {
            Files.writeString(configFile(), yaml, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static <T> List<T> since(List<T> all, int from) {
        return List.copyOf(all.subList(from, all.size()));
    }

    @Override
    public void close() {
        server.stop();
    }
}
