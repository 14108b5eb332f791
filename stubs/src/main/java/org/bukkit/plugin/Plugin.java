// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.plugin;

public interface Plugin {
    boolean isEnabled();
}
