// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.command;

import java.util.List;

@FunctionalInterface
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
