// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}
