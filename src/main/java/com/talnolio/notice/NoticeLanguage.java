/*
 * Maps a configured language name to one of five languages. parse trims the value, lowercases it
 * with Locale.ROOT and turns underscores into hyphens, then matches it against canonical ids and
 * aliases.
 */
package com.talnolio.notice;

import java.util.List;
import java.util.Locale;

/**
 * 플러그인 메시지에 사용하는 언어입니다.
 */
public enum NoticeLanguage {
    KOREAN("ko"),
    ENGLISH("en"),
    CHINESE_SIMPLIFIED("zh-cn"),
    JAPANESE("ja"),
    FRENCH("fr");

    private final String id;

    NoticeLanguage(String id) {
        this.id = id;
    }

    /**
     * config.yml에서 사용하는 언어 식별자입니다.
     */
    public String id() {
        return id;
    }

    /**
     * 표준 식별자와 별칭을 언어로 변환합니다. 값이 비어 있으면 한국어를 사용합니다.
     */
    public static NoticeLanguage parse(String raw) {
        // Null or blank falls back to Korean; any other unmatched value throws.
        if (raw == null || raw.isBlank()) {
            return KOREAN;
        }

        // Example: " EN_us " becomes "en-us", which gives ENGLISH; Locale.ROOT keeps the
        // lowercasing independent of the server's default locale.
        return switch (raw.trim().toLowerCase(Locale.ROOT).replace('_', '-')) {
            case "ko", "ko-kr", "korean", "한국어" -> KOREAN;
            case "en", "en-us", "en-gb", "english" -> ENGLISH;
            case "zh", "zh-cn", "zh-hans", "chinese", "simplified-chinese", "简体中文" -> CHINESE_SIMPLIFIED;
            case "ja", "ja-jp", "japanese", "日本語" -> JAPANESE;
            case "fr", "fr-fr", "fr-ca", "french", "français", "francais" -> FRENCH;
            // The error lists only the canonical ids, joined in declaration order.
            default -> throw new IllegalArgumentException("language 값은 "
                    + String.join(" 또는 ", supportedIds()) + " 중 하나여야 합니다.");
        };
    }

    /**
     * 표준 식별자만 선언 순서대로 반환합니다.
     */
    public static List<String> supportedIds() {
        return List.of(KOREAN.id, ENGLISH.id, CHINESE_SIMPLIFIED.id, JAPANESE.id, FRENCH.id);
    }
}
