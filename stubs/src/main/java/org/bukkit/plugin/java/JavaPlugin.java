// Stand-in for the server API: only the members the plug-in and the stand-in server call. Not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in's main class. The server creates it, hands it its description, data folder and
 * logger through init, and then enables it.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private volatile boolean enabled;
    private FileConfiguration config;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        for (String name : description.getCommands()) {
            commands.put(name, new PluginCommand());
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * The flag changes first, so the plug-in counts as enabled while onEnable runs and as
     * disabled while onDisable runs.
     */
    public final void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        if (value) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /**
     * Null for a command that plugin.yml does not declare.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /**
     * Copies the config.yml inside the plug-in's jar to the data folder, unless one is there.
     */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (resource == null) {
                throw new IllegalArgumentException("config.yml is not in the plug-in's jar");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(resource, target.toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + target, exception);
        }
    }
}
