// Part of the stand-in server: the console or a player, as one who receives messages. Not a real server.
package com.talnolio.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

/**
 * Prints each message it receives after its line prefix, and keeps it with the name of the thread
 * that sent it.
 */
public abstract class StandInRecipient implements CommandSender {
    private final Consumer<String> out;
    private final String linePrefix;
    private final List<String> received = new ArrayList<>();
    private final List<String> receivedThreads = new ArrayList<>();

    StandInRecipient(Consumer<String> out, String linePrefix) {
        this.out = out;
        this.linePrefix = linePrefix;
    }

    /**
     * Every message received so far, oldest first.
     */
    public synchronized List<String> received() {
        return List.copyOf(received);
    }

    /**
     * The thread each message of received() came on, in the same order.
     */
    public synchronized List<String> receivedThreads() {
        return List.copyOf(receivedThreads);
    }

    @Override
    public void sendMessage(String message) {
        synchronized (this) {
            received.add(message);
            receivedThreads.add(Thread.currentThread().getName());
        }
        out.accept(linePrefix + message);
    }
}
