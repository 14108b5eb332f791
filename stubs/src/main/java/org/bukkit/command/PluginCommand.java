// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.command;

import java.util.List;

/**
 * A plug-in's command: the server hands what a sender types to its executor and tab completer.
 */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /**
     * Without an executor the command does nothing and reports false, as an unhandled command.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (tabCompleter == null) {
            return List.of();
        }
        List<String> completions = tabCompleter.onTabComplete(sender, this, alias, args);
        return completions == null ? List.of() : completions;
    }
}
