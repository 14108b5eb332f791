package com.talnolio.notice;

/**
 * 프리픽스와 공지 문구를 결합하고 '&' 색상 코드를 클라이언트가 표시하는 '§' 형식으로 바꿉니다.
 */
final class NoticeText {

    private NoticeText() {
    }

    /**
     * NoticeFormatter가 인식하는 레거시, &x&r&r&g&g&b&b, &#rrggbb 코드만 변환하고, 그 밖의 '&'는 그대로 둡니다.
     */
    static String render(String prefixRaw, String messageRaw) {
        String combined = NoticeFormatter.combine(prefixRaw, messageRaw);
        StringBuilder rendered = new StringBuilder(combined.length());
        int index = 0;
        while (index < combined.length()) {
            char current = combined.charAt(index);
            int consumed = current == '&' ? appendColorCode(combined, index, rendered) : 0;
            if (consumed == 0) {
                rendered.append(current);
                consumed = 1;
            }
            index += consumed;
        }
        return rendered.toString();
    }

    /**
     * {@code start}의 '&'로 시작하는 코드를 '§' 형식으로 붙이고 그 길이를, 코드가 아니면 0을 돌려줍니다.
     */
    private static int appendColorCode(String input, int start, StringBuilder rendered) {
        // The longest form is tried first, as in NoticeFormatter: "&x&f&f&0&0&0&0" is 14 chars and
        // its separators may be '&' or '§'.
        if (start + 14 <= input.length() && Character.toLowerCase(input.charAt(start + 1)) == 'x'
                && isSeparatedHex(input, start + 2)) {
            rendered.append("§x");
            for (int i = 0; i < 6; i++) {
                rendered.append('§').append(Character.toLowerCase(input.charAt(start + 3 + i * 2)));
            }
            return 14;
        }

        // "&#ff0000" becomes "§x§f§f§0§0§0§0".
        if (start + 8 <= input.length() && input.charAt(start + 1) == '#' && NoticeFormatter.isHexSequence(input, start + 2, start + 8)) {
            rendered.append("§x");
            for (int i = 0; i < 6; i++) {
                rendered.append('§').append(Character.toLowerCase(input.charAt(start + 2 + i)));
            }
            return 8;
        }

        if (start + 2 <= input.length() && NoticeFormatter.isLegacyCodeChar(input.charAt(start + 1))) {
            rendered.append('§').append(Character.toLowerCase(input.charAt(start + 1)));
            return 2;
        }
        return 0;
    }

    private static boolean isSeparatedHex(String input, int start) {
        for (int i = 0; i < 6; i++) {
            char separator = input.charAt(start + i * 2);
            if ((separator != '&' && separator != '§') || !NoticeFormatter.isHexChar(input.charAt(start + i * 2 + 1))) {
                return false;
            }
        }
        return true;
    }
}
