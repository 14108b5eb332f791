// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
