// Stand-in for the server API: only the members the plug-in calls. Not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nested key-value settings read and written by dotted paths such as storage.mariadb.port. A value
 * keeps the type the file gave it: 30 is an int, "30" a string.
 */
public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();

    /**
     * Values come only from root: no defaults are consulted, unlike Bukkit, where get and the
     * typed getters such as getInt and getBoolean fall back to values from addDefault or
     * setDefaults.
     */
    public Object get(String path) {
        Object current = root;
        for (String key : path.split("\\.", -1)) {
            if (!(current instanceof Map<?, ?> section)) {
                return null;
            }
            current = section.get(key);
        }
        return current;
    }

    /**
     * Creates the sections on the way. A null value removes the key.
     */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.", -1);
        Map<String, Object> section = root;
        for (int index = 0; index < keys.length - 1; index++) {
            Object child = section.get(keys[index]);
            if (!(child instanceof Map<?, ?>)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(keys[index], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public boolean isList(String path) {
        return get(path) instanceof List<?>;
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null ? fallback : value.toString();
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public List<?> getList(String path, List<?> fallback) {
        return get(path) instanceof List<?> list ? list : fallback;
    }

    /**
     * Strings, numbers and booleans of the list as text; other elements are left out.
     */
    public List<String> getStringList(String path) {
        // A Character element is left out in this stub, unlike Bukkit's getStringList, which keeps
        // every primitive wrapper, Character included, as text.
        List<String> result = new ArrayList<>();
        for (Object value : getList(path, List.of())) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                result.add(value.toString());
            }
        }
        return result;
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws IOException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
