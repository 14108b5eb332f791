/*
 * Names the supported storage backends, each with a lowercase id and a display name, and turns
 * storage.method text into a constant. parse matches several aliases per backend without regard to
 * case. It returns YAML for null or blank input and throws for any other unknown value.
 */
package com.talnolio.notice.storage;

import java.util.Locale;

/**
 * 저장 방식 식별자입니다.
 */
public enum StorageMethod {
    YAML("yaml", "YAML"),
    MARIADB("mariadb", "MariaDB"),
    POSTGRESQL("postgresql", "PostgreSQL");

    private final String id;
    private final String displayName;

    StorageMethod(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * True for MARIADB and POSTGRESQL, the two constants other than YAML.
     */
    public boolean isDatabase() {
        return this != YAML;
    }

    public static StorageMethod parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return YAML;
        }
        // Locale.ROOT keeps the result the same under any default locale; in a Turkish locale,
        // "CONFIG" would otherwise lowercase with a dotless i and fail to match.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "yaml", "yml", "config" -> YAML;
            case "mariadb", "mysql" -> MARIADB;
            case "postgresql", "postgres", "pgsql", "pg", "pgdb" -> POSTGRESQL;
            default -> throw new IllegalArgumentException("지원하지 않는 storage.method 값입니다: " + raw);
        };
    }
}
