// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    ConsoleCommandSender getConsoleSender();

    boolean isPrimaryThread();

    BukkitScheduler getScheduler();
}
