/*
 * Joins a prefix and a message with at most one separating space, looking past trailing Minecraft
 * color codes to decide. combine asks prefixEndsWithWhitespaceAfterStrippingCodes, which calls
 * stripTrailingLegacyCode repeatedly to peel codes off the right end until none match. It then
 * tests the last remaining character. The character helpers are package-private and static.
 */
package com.talnolio.notice;

/**
 * 전역/개별 프리픽스와 공지 문구를 결합합니다.
 */
final class NoticeFormatter {

    private NoticeFormatter() {
    }

    /**
     * 빈 프리픽스를 건너뛰고, 마지막 보이는 문자가 공백이 아닐 때만 단일 공백을 삽입합니다.
     */
    static String combine(String prefixRaw, String messageRaw) {
        // Null inputs are treated as empty strings.
        String prefix = prefixRaw == null ? "" : prefixRaw;
        String message = messageRaw == null ? "" : messageRaw;
        // Only an empty prefix skips the space; a prefix made only of codes, such as "&a", strips
        // to length 0 and still gets a space.
        if (prefix.isEmpty()) {
            return message;
        }
        return prefixEndsWithWhitespaceAfterStrippingCodes(prefix)
                ? prefix + message
                : prefix + " " + message;
    }

    /**
     * 레거시/Hex 색상 코드를 가시 문자가 나올 때까지 제거하고 공백으로 끝나는지 반환합니다.
     */
    private static boolean prefixEndsWithWhitespaceAfterStrippingCodes(String prefixRaw) {
        int end = prefixRaw.length();

        // Each pass removes one code. For "[N] &l&a", end goes 8 to 6 to 4, then stops at ']', and
        // the space at index 3 means no extra space is added.
        while (end > 0) {
            int stripped = stripTrailingLegacyCode(prefixRaw, end);
            if (stripped == end) {
                break;
            }
            end = stripped;
        }

        // end of 0 means the prefix held only codes, which counts as not ending in whitespace.
        return end > 0 && Character.isWhitespace(prefixRaw.charAt(end - 1));
    }

    /**
     * {@code endExclusive} 직전 토큰이 레거시 색상 태그면 그 시작 위치를, 아니면 원본 끝 위치를 돌려줍니다.
     */
    private static int stripTrailingLegacyCode(String input, int endExclusive) {
        // The 14-character &x&R&R&G&G&B&B form is tried first; the two-character check would peel
        // the hex pairs one by one and then stop at "&x", because 'x' is not a legacy code.
        if (endExclusive >= 14) {
            char marker = input.charAt(endExclusive - 14);
            char x = input.charAt(endExclusive - 13);
            if ((marker == '&' || marker == '§') && (x == 'x' || x == 'X')) {
                boolean valid = true;
                for (int i = 0; i < 6; i++) {
                    // The six separator/digit pairs sit at offsets -12, -10, … -2 from the end.
                    int index = endExclusive - 12 + i * 2;
                    char separator = input.charAt(index);
                    char hex = input.charAt(index + 1);
                    if ((separator != '&' && separator != '§') || !isHexChar(hex)) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    return endExclusive - 14;
                }
            }
        }

        // The 8-character &#RRGGBB form.
        if (endExclusive >= 8) {
            char marker = input.charAt(endExclusive - 8);
            char hash = input.charAt(endExclusive - 7);
            if ((marker == '&' || marker == '§') && hash == '#'
                    && isHexSequence(input, endExclusive - 6, endExclusive)) {
                return endExclusive - 8;
            }
        }

        // A single & or § followed by 0-9, a-f, k-o or r, in either case.
        if (endExclusive >= 2) {
            char marker = input.charAt(endExclusive - 2);
            char code = input.charAt(endExclusive - 1);
            if ((marker == '&' || marker == '§') && isLegacyCodeChar(code)) {
                return endExclusive - 2;
            }
        }

        return endExclusive;
    }

    static boolean isLegacyCodeChar(char value) {
        if (value >= '0' && value <= '9') {
            return true;
        }
        char lower = Character.toLowerCase(value);
        return (lower >= 'a' && lower <= 'f')
                || (lower >= 'k' && lower <= 'o')
                || lower == 'r';
    }

    /**
     * An empty range returns true.
     */
    static boolean isHexSequence(String input, int startInclusive, int endExclusive) {
        for (int index = startInclusive; index < endExclusive; index++) {
            if (!isHexChar(input.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    static boolean isHexChar(char value) {
        if (value >= '0' && value <= '9') {
            return true;
        }
        char lower = Character.toLowerCase(value);
        return lower >= 'a' && lower <= 'f';
    }
}
