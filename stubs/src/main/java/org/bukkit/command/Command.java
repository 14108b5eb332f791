// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.command;

/**
 * A command that plugin.yml declares.
 */
public class Command {
}
