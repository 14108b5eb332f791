/*
 * Holds one notice text and an optional prefix, both passed through the public static validators
 * in the compact constructor. A blank prefix is stored as null, which makes effectivePrefix fall
 * back to the caller's global prefix.
 */
package com.talnolio.notice;

import java.util.Objects;

/**
 * 하나의 공지 문구와 선택적 전용 프리픽스입니다.
 */
public record NoticeEntry(String message, String prefixOverride) {

    public static final int MAX_MESSAGE_LENGTH = 4096;
    public static final int MAX_PREFIX_LENGTH = 256;

    public NoticeEntry {
        // Null throws NullPointerException; blank text or text longer than 4096 characters throws
        // IllegalArgumentException.
        message = requireValidMessage(message);
        prefixOverride = normalizePrefixOverride(prefixOverride);
    }

    /**
     * 개별 프리픽스가 존재하면 우선 적용하고, 없으면 전역 프리픽스를 사용합니다.
     */
    public String effectivePrefix(String defaultPrefix) {
        if (prefixOverride != null && !prefixOverride.isBlank()) {
            return prefixOverride;
        }
        // A null global prefix becomes "", so the result is never null.
        return defaultPrefix == null ? "" : defaultPrefix;
    }

    public static String requireValidMessage(String message) {
        Objects.requireNonNull(message, "message");
        if (message.isBlank()) {
            throw new IllegalArgumentException("공지 문구는 비어 있을 수 없습니다.");
        }
        if (message.length() > MAX_MESSAGE_LENGTH) {
            throw new IllegalArgumentException("공지 문구는 "
                    + MAX_MESSAGE_LENGTH + "자를 초과할 수 없습니다.");
        }
        return message;
    }

    /**
     * 전용 프리픽스의 빈값은 전역 프리픽스 사용을 뜻하므로 null로 정규화합니다.
     */
    public static String normalizePrefixOverride(String prefixOverride) {
        if (prefixOverride == null || prefixOverride.isBlank()) {
            return null;
        }
        // The length is checked only after the blank check, so a 300-space string becomes null
        // instead of failing.
        if (prefixOverride.length() > MAX_PREFIX_LENGTH) {
            throw new IllegalArgumentException("prefix는 "
                    + MAX_PREFIX_LENGTH + "자를 초과할 수 없습니다.");
        }
        return prefixOverride;
    }
}
