/*
 * Holds PostgreSQL connection settings that have already been checked. fromConfig reads each key
 * from a Bukkit FileConfiguration through readString and readInt, which use the default when a key
 * is absent. The compact constructor then trims, normalizes and range-checks every component, so
 * an instance exists only if all of them pass. Table, schema and database names are limited to
 * ASCII letters, digits and underscores. The host is limited to a small character set, and
 * toString masks the password.
 */
package com.talnolio.notice.storage;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * PostgreSQL 저장소 설정입니다.
 *
 * <p>접속 설정은 config에서 읽으며, 비밀번호는 문자열로 로그에 노출하지 않습니다.
 */
public record PostgresSettings(
        String host,
        int port,
        String database,
        String schema,
        String table,
        String settingsTable,
        String username,
        String password,
        String sslMode,
        int connectTimeoutMs,
        int socketTimeoutMs,
        int maximumPoolSize
) implements DatabaseSettings {

    /**
     * Length cap shared by database, schema, table and settings-table names; 63 matches
     * PostgreSQL's default maximum identifier length.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 63;

    /**
     * Reassigning the parameters stores the trimmed or normalized values as the record components;
     * the first failed check throws IllegalArgumentException naming its config key.
     */
    public PostgresSettings {
        host = requireValidHost(host);
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("storage.postgresql.port 값은 1~65535 범위여야 합니다.");
        }
        database = requireValidIdentifier(database, "storage.postgresql.database");
        schema = requireValidIdentifier(schema, "storage.postgresql.schema");
        table = requireValidIdentifier(table, "storage.postgresql.table");
        settingsTable = requireValidIdentifier(settingsTable, "storage.postgresql.settings-table");
        // Runs after both names are trimmed and compares them ignoring case, so "Notice" and
        // "notice" are rejected as the same name.
        if (table.equalsIgnoreCase(settingsTable)) {
            throw new IllegalArgumentException("메시지 테이블과 설정 테이블은 서로 다른 이름이어야 합니다.");
        }
        username = requireNonBlank(username, "storage.postgresql.username", 128);
        // A null password becomes the empty string instead of failing; unlike other strings, it is
        // neither trimmed nor length-checked.
        password = password == null ? "" : password;
        sslMode = normalizeSslMode(sslMode);
        if (connectTimeoutMs < 250 || connectTimeoutMs > 60_000) {
            throw new IllegalArgumentException("storage.postgresql.connect-timeout-ms 값은 250~60000 범위여야 합니다.");
        }
        if (socketTimeoutMs < 1_000 || socketTimeoutMs > 300_000) {
            throw new IllegalArgumentException("storage.postgresql.socket-timeout-ms 값은 1000~300000 범위여야 합니다.");
        }
        if (maximumPoolSize < 1 || maximumPoolSize > 10) {
            throw new IllegalArgumentException("storage.postgresql.maximum-pool-size 값은 1~10 범위여야 합니다.");
        }
    }

    /**
     * Each key falls back to its default only when absent; a key that is present but has the wrong
     * type throws instead.
     */
    public static PostgresSettings fromConfig(FileConfiguration config) {
        return new PostgresSettings(
                readString(config, "storage.postgresql.host", "localhost"),
                readInt(config, "storage.postgresql.port", 5432),
                readString(config, "storage.postgresql.database", "notice"),
                readString(config, "storage.postgresql.schema", "public"),
                readString(config, "storage.postgresql.table", "notice_messages"),
                readString(config, "storage.postgresql.settings-table", "notice_settings"),
                readString(config, "storage.postgresql.username", "notice"),
                readString(config, "storage.postgresql.password", ""),
                readString(config, "storage.postgresql.ssl-mode", "prefer"),
                readInt(config, "storage.postgresql.connect-timeout-ms", 5000),
                readInt(config, "storage.postgresql.socket-timeout-ms", 10_000),
                readInt(config, "storage.postgresql.maximum-pool-size", 4)
        );
    }

    @Override
    public StorageMethod method() {
        return StorageMethod.POSTGRESQL;
    }

    @Override
    public String toString() {
        // Lists every component except the password, which becomes fixed text so logging the
        // settings does not reveal it.
        return "PostgresSettings[host=" + host
                + ", port=" + port
                + ", database=" + database
                + ", schema=" + schema
                + ", table=" + table
                + ", settingsTable=" + settingsTable
                + ", username=" + username
                + ", password=<redacted>"
                + ", sslMode=" + sslMode
                + ", connectTimeoutMs=" + connectTimeoutMs
                + ", socketTimeoutMs=" + socketTimeoutMs
                + ", maximumPoolSize=" + maximumPoolSize + "]";
    }

    /**
     * The contains check comes first so that only missing keys use the fallback; a present
     * non-string value, such as a bare number for host, throws rather than being converted.
     */
    private static String readString(FileConfiguration config, String path, String fallback) {
        if (!config.contains(path)) {
            return fallback;
        }
        if (!config.isString(path)) {
            throw new IllegalArgumentException(path + " 값은 문자열이어야 합니다.");
        }
        return config.getString(path, fallback);
    }

    private static int readInt(FileConfiguration config, String path, int fallback) {
        if (!config.contains(path)) {
            return fallback;
        }
        // A quoted "5000" or a decimal 5000.0 fails here, because only a plain integer value
        // passes isInt.
        if (!config.isInt(path)) {
            throw new IllegalArgumentException(path + " 값은 정수여야 합니다.");
        }
        return config.getInt(path);
    }

    /**
     * Trims the value and caps it at 255 chars. Character.isLetterOrDigit also accepts non-ASCII
     * letters and digits, unlike the identifier check.
     */
    private static String requireValidHost(String raw) {
        String value = requireNonBlank(raw, "storage.postgresql.host", 255);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean valid = Character.isLetterOrDigit(c)
                    || c == '.'
                    || c == '-'
                    || c == '_'
                    || c == ':'
                    || c == '['
                    || c == ']';
            if (!valid) {
                throw new IllegalArgumentException("storage.postgresql.host 값에 허용되지 않는 문자가 있습니다.");
            }
        }
        // Any colon requires the value to be wrapped in brackets, so "[::1]" passes while "::1"
        // and "db:5432" are rejected; a port must go in the separate port key.
        if (value.indexOf(':') >= 0 && (!value.startsWith("[") || !value.endsWith("]"))) {
            throw new IllegalArgumentException("IPv6 주소는 대괄호로 감싸야 합니다.");
        }
        return value;
    }

    /**
     * Trimmed, capped at MAX_IDENTIFIER_LENGTH and restricted to ASCII, e.g. "notice_messages"
     * passes while "notice-messages" fails on the hyphen.
     */
    private static String requireValidIdentifier(String raw, String path) {
        String value = requireNonBlank(raw, path, MAX_IDENTIFIER_LENGTH);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean valid = ('a' <= c && c <= 'z')
                    || ('A' <= c && c <= 'Z')
                    || ('0' <= c && c <= '9')
                    || c == '_';
            if (!valid) {
                throw new IllegalArgumentException(path + " 값에는 영문자, 숫자, 밑줄만 사용할 수 있습니다.");
            }
        }
        return value;
    }

    /**
     * The blank check happens before trimming, and the length is measured after it, e.g. "  notice
     * " returns "notice" and is counted as 6 chars.
     */
    private static String requireNonBlank(String raw, String path, int maximumLength) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException(path + " 값은 비어 있을 수 없습니다.");
        }
        String value = raw.trim();
        if (value.length() > maximumLength) {
            throw new IllegalArgumentException(path + " 값은 " + maximumLength + "자를 초과할 수 없습니다.");
        }
        return value;
    }

    private static String normalizeSslMode(String raw) {
        // Null falls back to "prefer", but an empty or whitespace value reaches the switch as ""
        // and throws; " Verify-Full " becomes "verify-full".
        String value = raw == null ? "prefer" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "disable", "allow", "prefer", "require", "verify-ca", "verify-full" -> value;
            default -> throw new IllegalArgumentException("storage.postgresql.ssl-mode 값은 disable, allow, prefer, require, verify-ca, verify-full 중 하나여야 합니다.");
        };
    }
}
