// Part of the stand-in server: a player who is online. Not a real server.
package com.talnolio.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Prints what it receives with its name. Its permissions are the defaults plugin.yml gives.
 */
public final class StandInPlayer implements Player {
    private final String name;
    private final Consumer<String> out;
    private final BiPredicate<StandInPlayer, String> permissionDefaults;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean op;

    StandInPlayer(String name, Consumer<String> out, BiPredicate<StandInPlayer, String> permissionDefaults) {
        this.name = name;
        this.out = out;
        this.permissionDefaults = permissionDefaults;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    void setOp(boolean value) {
        op = value;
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
        out.accept("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissionDefaults.test(this, permission);
    }
}
