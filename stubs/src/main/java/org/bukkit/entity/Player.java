// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    /**
     * Folia only: the scheduler of the region that holds the player.
     */
    EntityScheduler getScheduler();
}
