// Part of the stand-in server: its console. Not a real server.
package com.talnolio.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * java -jar notice-server-stub.jar [--folia] PLUGIN.jar, in the folder that gets plugins/. The main
 * thread ticks 20 times a second and runs the lines read from standard input between ticks; the
 * end of the input stops the server like stop. --folia starts it in Folia mode.
 */
public final class StandInMain {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private StandInMain() {
    }

    public static void main(String[] args) throws Exception {
        boolean folia = args.length == 2 && args[0].equals("--folia");
        if (args.length != (folia ? 2 : 1) || !Files.isRegularFile(Path.of(args[args.length - 1]))) {
            System.err.println("Usage: java -jar notice-server-stub.jar [--folia] <plugin.jar>");
            System.exit(2);
        }
        Path jar = Path.of(args[args.length - 1]);
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), folia, System.out::println);
        server.load(jar);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                System.err.println("Console input failed: " + exception);
            }
            lines.add("stop");
        }, "Console-Reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (server.isRunning()) {
            for (String line; server.isRunning() && (line = lines.poll()) != null; ) {
                server.runLine(line);
            }
            if (!server.isRunning()) {
                break;
            }
            server.tick();
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            }
        }
        System.exit(0);
    }
}
