// Part of the stand-in server: a player who is online. Not a real server.
package com.talnolio.standin;

import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.entity.Player;

/**
 * Prints what it receives after its name. Its permissions are the defaults plugin.yml gives.
 */
public final class StandInPlayer extends StandInRecipient implements Player {
    private final String name;
    private final BiPredicate<StandInPlayer, String> permissionDefaults;
    private final EntityScheduler scheduler;
    private volatile boolean op;
    private volatile boolean online = true;

    StandInPlayer(String name, Consumer<String> out, BiPredicate<StandInPlayer, String> permissionDefaults,
                  Function<StandInPlayer, EntityScheduler> schedulers) {
        super(out, "[" + name + "] ");
        this.name = name;
        this.permissionDefaults = permissionDefaults;
        this.scheduler = schedulers.apply(this);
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

    boolean isOnline() {
        return online;
    }

    void setOffline() {
        online = false;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissionDefaults.test(this, permission);
    }

    /**
     * Folia mode only; elsewhere the server has no region schedulers.
     */
    @Override
    public EntityScheduler getScheduler() {
        if (scheduler == null) {
            throw new UnsupportedOperationException("Entity schedulers exist only in Folia mode");
        }
        return scheduler;
    }
}
