// Part of the stand-in server: the console, which has every permission. Not a real server.
package com.talnolio.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.command.ConsoleCommandSender;

/**
 * Prints what it receives as it is.
 */
public final class ConsoleSender implements ConsoleCommandSender {
    private final Consumer<String> out;
    private final List<String> received = new CopyOnWriteArrayList<>();

    ConsoleSender(Consumer<String> out) {
        this.out = out;
    }

    /**
     * Every message received so far, oldest first.
     */
    public List<String> received() {
        return List.copyOf(received);
    }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        out.accept(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
