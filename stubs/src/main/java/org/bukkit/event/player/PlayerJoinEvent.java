// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.event.player;

/**
 * Fired by the server when a player joins.
 */
public final class PlayerJoinEvent {
}
