// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit;

import java.util.Collection;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    ConsoleCommandSender getConsoleSender();

    boolean isPrimaryThread();

    /**
     * Refused on a Folia server, which has no main thread.
     */
    BukkitScheduler getScheduler();

    /**
     * Folia only.
     */
    GlobalRegionScheduler getGlobalRegionScheduler();
}
