/*
 * Builds the plugin's notice settings from a Bukkit FileConfiguration and checks them. fromConfig
 * reads the top-level keys through strict helpers. Each helper returns a default when its key is
 * absent and throws IllegalArgumentException when the key holds the wrong type. Timing and prefix
 * fields are handed to NoticeSettings. Database fields go to the settings type for the chosen
 * storage method. The compact constructor repeats the count and storage checks, so instances built
 * directly keep the same rules as ones read from config.
 */
package com.talnolio.notice;

import com.talnolio.notice.storage.DatabaseSettings;
import com.talnolio.notice.storage.MariaDbSettings;
import com.talnolio.notice.storage.PostgresSettings;
import com.talnolio.notice.storage.StorageMethod;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * YAML에서 읽은 Notice 설정의 불변 모델입니다.
 */
public record NoticeConfiguration(
        boolean enabled,
        NoticeLanguage language,
        StorageMethod storageMethod,
        NoticeSettings settings,
        List<NoticeEntry> yamlMessages,
        MariaDbSettings mariaDbSettings,
        PostgresSettings postgresSettings) {

    /**
     * Upper bound on the messages list, enforced both while reading config and in the constructor.
     */
    public static final int MAX_MESSAGES = 10_000;

    public NoticeConfiguration {
        // The size check comes before the copy, so an oversized list fails before any copy is
        // built.
        if (yamlMessages.size() > MAX_MESSAGES) {
            throw new IllegalArgumentException("messages는 "
                    + MAX_MESSAGES + "개를 초과할 수 없습니다.");
        }
        // List.copyOf gives an unmodifiable list and rejects null elements, so later changes to
        // the caller's list do not show through.
        yamlMessages = List.copyOf(yamlMessages);

        // Only the settings for the selected method are required; the other database's settings
        // may be null, as fromConfig leaves them.
        if (storageMethod == StorageMethod.MARIADB && mariaDbSettings == null) {
            throw new IllegalArgumentException("MariaDB 설정이 없습니다.");
        }
        if (storageMethod == StorageMethod.POSTGRESQL && postgresSettings == null) {
            throw new IllegalArgumentException("PostgreSQL 설정이 없습니다.");
        }
    }

    /**
     * config.yml의 타입과 범위를 검증하며 설정 모델을 생성합니다.
     */
    public static NoticeConfiguration fromConfig(FileConfiguration config) {
        boolean enabled = readBoolean(config, "enabled", true);
        NoticeLanguage language = NoticeLanguage.parse(
                readString(config, "language", NoticeLanguage.KOREAN.id()));
        StorageMethod storageMethod = StorageMethod.parse(
                readString(config, "storage.method", "yaml"));
        // The storage method is passed so NoticeSettings reads the sync interval from the matching
        // database section.
        NoticeSettings settings = NoticeSettings.fromConfig(config, storageMethod);
        List<NoticeEntry> yamlMessages = readMessages(config);
        // A database section is parsed only when its method is active, so a malformed section for
        // an unused database does not stop loading.
        MariaDbSettings mariaDbSettings = storageMethod == StorageMethod.MARIADB
                ? MariaDbSettings.fromConfig(config)
                : null;
        PostgresSettings postgresSettings = storageMethod == StorageMethod.POSTGRESQL
                ? PostgresSettings.fromConfig(config)
                : null;

        return new NoticeConfiguration(
                enabled,
                language,
                storageMethod,
                settings,
                yamlMessages,
                mariaDbSettings,
                postgresSettings);
    }

    /**
     * 선택된 원격 저장소 설정입니다. YAML 모드에서는 {@code null}입니다.
     */
    public DatabaseSettings databaseSettings() {
        // The switch has no default, so it covers every StorageMethod constant; YAML yields null,
        // and callers must check for it.
        return switch (storageMethod) {
            case YAML -> null;
            case MARIADB -> mariaDbSettings;
            case POSTGRESQL -> postgresSettings;
        };
    }

    private static List<NoticeEntry> readMessages(FileConfiguration config) {
        // A missing key means there are no YAML messages, not an error.
        if (!config.contains("messages")) {
            return List.of();
        }
        if (!config.isList("messages")) {
            throw new IllegalArgumentException("messages 값은 문자열 목록이어야 합니다.");
        }
        // The fallback is not reached once isList has passed; the size is checked here so an
        // oversized list fails before any entry is built.
        List<?> configured = config.getList("messages", List.of());
        if (configured.size() > MAX_MESSAGES) {
            throw new IllegalArgumentException("messages는 "
                    + MAX_MESSAGES + "개를 초과할 수 없습니다.");
        }
        List<NoticeEntry> messages = new ArrayList<>(configured.size());
        for (int index = 0; index < configured.size(); index++) {
            Object value = configured.get(index);
            // Any non-string element, including a YAML null, throws; for example ["hi", 5] fails
            // at messages[1].
            if (!(value instanceof String message)) {
                throw new IllegalArgumentException("messages[" + index
                        + "] 값은 문자열이어야 합니다.");
            }
            // YAML entries carry no per-message prefix; NoticeEntry still rejects blank or
            // overlong text.
            messages.add(new NoticeEntry(message, null));
        }
        return messages;
    }

    /**
     * An absent key yields the fallback, but a present non-string value such as a number throws
     * instead of being coerced.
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

    /**
     * A string such as "yes" is rejected rather than read as a boolean.
     */
    private static boolean readBoolean(FileConfiguration config, String path, boolean fallback) {
        if (!config.contains(path)) {
            return fallback;
        }
        if (!config.isBoolean(path)) {
            throw new IllegalArgumentException(path + " 값은 true 또는 false여야 합니다.");
        }
        return config.getBoolean(path);
    }
}
