// Stand-in for the server API: only the members the plug-in and the stand-in server call. Not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A FileConfiguration kept as YAML through SnakeYAML.
 */
public class YamlConfiguration extends FileConfiguration {

    /**
     * A missing or unreadable file gives an empty configuration; the error is logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            if (file.exists()) {
                configuration.load(file);
            }
        } catch (IOException exception) {
            Logger.getLogger(YamlConfiguration.class.getName())
                    .log(Level.SEVERE, "Could not load " + file, exception);
        }
        return configuration;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setSplitLines(false);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
        return yaml.dump(root);
    }

    /**
     * Replaces every value with the file's. Text that is not YAML, or whose top level is not a
     * mapping, fails with an IOException and leaves the values as they were.
     */
    @Override
    public void loadFromString(String contents) throws IOException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException exception) {
            throw new IOException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (loaded != null && !(loaded instanceof Map<?, ?>)) {
            throw new IOException("Invalid YAML: the top level is not a mapping");
        }
        root.clear();
        if (loaded != null) {
            root.putAll(stringKeys((Map<?, ?>) loaded));
        }
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map<?, ?> section ? stringKeys(section) : value));
        return result;
    }
}
