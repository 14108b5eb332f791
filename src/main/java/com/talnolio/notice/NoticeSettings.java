/*
 * Holds the broadcast interval, global prefix, shuffle and console flags, and remote sync
 * interval, and checks their ranges in the compact constructor. fromConfig reads each key through
 * typed helpers. Each helper returns a default when its key is absent and throws when the type or
 * range is wrong. The sync-interval path is picked by storage method. The constructor repeats the
 * range checks, so direct construction obeys the same limits.
 */
package com.talnolio.notice;

import com.talnolio.notice.storage.StorageMethod;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * 공지 간격, 전역 프리픽스, 콘솔 출력 여부, 원격 동기화 주기를 보관합니다.
 */
public record NoticeSettings(
        String prefix,
        int intervalSeconds,
        boolean shuffle,
        boolean consoleOutput,
        int syncIntervalMinutes) {

    /**
     * One day in seconds.
     */
    public static final int MAX_INTERVAL_SECONDS = 86_400;
    /**
     * One week in minutes (7 × 24 × 60).
     */
    public static final int MAX_SYNC_INTERVAL_MINUTES = 10_080;

    public NoticeSettings {
        // A null prefix becomes "", which NoticeFormatter.combine treats as no prefix.
        prefix = prefix == null ? "" : prefix;
        if (prefix.length() > NoticeEntry.MAX_PREFIX_LENGTH) {
            throw new IllegalArgumentException("prefix는 "
                    + NoticeEntry.MAX_PREFIX_LENGTH + "자를 초과할 수 없습니다.");
        }
        if (intervalSeconds < 1 || intervalSeconds > MAX_INTERVAL_SECONDS) {
            throw new IllegalArgumentException("interval은 1~"
                    + MAX_INTERVAL_SECONDS + "초여야 합니다.");
        }
        // Zero is accepted at the lower end here, unlike the interval, which must be at least 1.
        if (syncIntervalMinutes < 0 || syncIntervalMinutes > MAX_SYNC_INTERVAL_MINUTES) {
            throw new IllegalArgumentException("sync-interval-minutes는 0~"
                    + MAX_SYNC_INTERVAL_MINUTES + "분이어야 합니다.");
        }
    }

    public static NoticeSettings fromConfig(FileConfiguration config, StorageMethod storageMethod) {
        String prefix = readString(config, "prefix", "");
        int intervalSeconds = readInt(config, "interval", 30, 1, MAX_INTERVAL_SECONDS);
        boolean shuffle = readBoolean(config, "shuffle", false);
        boolean consoleOutput = readBoolean(config, "console", false);
        // Every method other than POSTGRESQL, including YAML, reads the MariaDB path, so in YAML
        // mode a value under storage.mariadb is still type- and range-checked.
        String syncPath = storageMethod == StorageMethod.POSTGRESQL
                ? "storage.postgresql.sync-interval-minutes"
                : "storage.mariadb.sync-interval-minutes";
        // Defaults to 10 minutes when the key is absent.
        int syncMinutes = readInt(config, syncPath, 10, 0, MAX_SYNC_INTERVAL_MINUTES);

        return new NoticeSettings(prefix, intervalSeconds, shuffle, consoleOutput, syncMinutes);
    }

    private static String readString(FileConfiguration config, String path, String fallback) {
        if (!config.contains(path)) {
            return fallback;
        }
        if (!config.isString(path)) {
            throw new IllegalArgumentException(path + " 값은 문자열이어야 합니다.");
        }
        return config.getString(path, fallback);
    }

    private static int readInt(
            FileConfiguration config,
            String path,
            int fallback,
            int minimum,
            int maximum) {
        if (!config.contains(path)) {
            return fallback;
        }
        // isInt rejects values such as the string "30" or 30.5 instead of converting them.
        if (!config.isInt(path)) {
            throw new IllegalArgumentException(path + " 값은 정수여야 합니다.");
        }

        int value = config.getInt(path);
        // Example: "interval: 0" passes the type check but fails here, because the minimum is 1.
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(path + " 값은 "
                    + minimum + "~" + maximum + " 범위여야 합니다.");
        }
        return value;
    }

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
