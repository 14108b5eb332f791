// Stand-in for the Folia API: only the members the plug-in looks up. Not the real API.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the thread of the region that holds an entity, such as a player.
 */
public interface EntityScheduler {
    /**
     * Runs run after the delay while the entity is still there, else retired when given. Returns
     * false, scheduling nothing, when the entity is already gone.
     */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
}
