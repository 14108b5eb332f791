// Stand-in for the server API: only the members the plug-in and the stand-in server call. Not the real API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * What a plug-in's plugin.yml says: its name, version, main class, commands and permissions.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Object> commands;
    private final Map<String, Object> permissions;

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> root)) {
            throw new IllegalArgumentException("plugin.yml is not a mapping");
        }
        this.name = required(root, "name");
        this.version = required(root, "version");
        this.main = required(root, "main");
        this.commands = section(root, "commands");
        this.permissions = section(root, "permissions");
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Set<String> getCommands() {
        return commands.keySet();
    }

    /**
     * The default of a declared permission: true, false, op or not op. Undeclared ones are op.
     */
    public String getPermissionDefault(String permission) {
        Object declared = permissions.get(permission);
        if (declared instanceof Map<?, ?> values && values.get("default") != null) {
            return String.valueOf(values.get("default"));
        }
        return "op";
    }

    private static String required(Map<?, ?> root, String key) {
        Object value = root.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return String.valueOf(value);
    }

    private static Map<String, Object> section(Map<?, ?> root, String key) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root.get(key) instanceof Map<?, ?> values) {
            values.forEach((entryKey, value) -> result.put(String.valueOf(entryKey), value));
        }
        return result;
    }
}
