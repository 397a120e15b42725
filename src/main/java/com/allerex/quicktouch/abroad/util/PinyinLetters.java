package com.allerex.quicktouch.abroad.util;

import android.content.Context;

/**
 * Search keys from the text HanziToPinyin.convert gives: the initials keep the first letter of
 * each converted syllable and every other character as it is ("\u00A0wei\u00A0\u00A0xin\u00A0"
 * gives "wx", "Maps" stays "Maps"); the full pinyin joins the syllables ("weixin").
 */
public class PinyinLetters {

    private static final char SEP = HanziToPinyin.SEPARATOR;

    public static String getInitials(String converted) {
        if (converted == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean inSyllable = false;
        boolean first = false;
        for (int i = 0; i < converted.length(); i++) {
            char c = converted.charAt(i);
            if (c == SEP) {
                inSyllable = !inSyllable;
                first = inSyllable;
                continue;
            }
            if (!inSyllable) {
                sb.append(c);
            } else if (first) {
                sb.append(c);
                first = false;
            }
        }
        return sb.toString();
    }

    public static String getFullPinyin(String converted) {
        if (converted == null) {
            return "";
        }
        return converted.replace(String.valueOf(SEP), "");
    }

    /**
     * The full pinyin of a text that may still hold Chinese characters (it is converted first).
     * A character pinyin4j has no reading for stays in the result; see isIncomplete.
     */
    public static String lookup(Context context, String text) {
        return getFullPinyin(HanziToPinyin.convert(text));
    }

    /** True when the text is empty or still holds a Chinese character without its pinyin. */
    public static boolean isIncomplete(String pinyin) {
        if (pinyin == null || pinyin.length() == 0) {
            return true;
        }
        for (int i = 0; i < pinyin.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(pinyin.charAt(i));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
                return true;
            }
        }
        return false;
    }
}
