/*
 * Checks that NoticeText.render turns & colour and format codes in the prefix and message into §,
 * lowering upper-case codes. It also checks that &#RRGGBB and mixed &x/§ runs become the §x form,
 * while malformed ampersands stay as typed.
 */
package com.talnolio.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NoticeTextTest {

    @Test
    void rendersEveryColourFormNoticeFormatterRecognises() {
        assertEquals("§6[공지]§r §aHello", NoticeText.render("&6[공지]&R", "&AHello"));
        assertEquals("§x§f§f§0§0§0§0Red", NoticeText.render("", "&#FF0000Red"));
        assertEquals("§x§1§2§a§b§c§dMix", NoticeText.render(null, "&x&1&2§a&b&c&dMix"));
        assertEquals("[N] §lBold", NoticeText.render("[N] &l", "Bold"));
    }

    @Test
    void leavesEveryOtherAmpersand() {
        // An incomplete &x run keeps its &x, while its single digit still converts on its own.
        assertEquals("A & B &z &#12345 &x§1&", NoticeText.render("", "A & B &z &#12345 &x&1&"));
        assertEquals("&#GG0000 &x§1§2 §k", NoticeText.render("", "&#GG0000 &x&1&2 &k"));
    }
}
