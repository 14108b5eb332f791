// Part of the stand-in server: the console, which has every permission. Not a real server.
package com.talnolio.standin;

import java.util.function.Consumer;

import org.bukkit.command.ConsoleCommandSender;

/**
 * Prints what it receives as it is.
 */
public final class ConsoleSender extends StandInRecipient implements ConsoleCommandSender {

    ConsoleSender(Consumer<String> out) {
        super(out, "");
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
