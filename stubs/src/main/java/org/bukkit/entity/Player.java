// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
