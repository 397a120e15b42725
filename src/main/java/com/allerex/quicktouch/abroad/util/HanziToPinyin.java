package com.allerex.quicktouch.abroad.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Turns the Chinese characters of a text into pinyin through pinyin4j. Each character that has a
 * reading becomes its first reading, lower case and without tone, written between two
 * SEPARATOR characters; everything else (Latin letters, digits, signs) is kept as it is, so a
 * Latin label is its own pinyin. Example: "QQ音乐" gives "QQ\u00A0yin\u00A0\u00A0yue\u00A0".
 * PinyinLetters reads this form back.
 */
public class HanziToPinyin {

    /** Marks the bounds of one character's syllable. */
    public static final char SEPARATOR = '\u00A0';

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** Returns "" for null. */
    public static String convert(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String syllable = toPinyin(c);
            if (syllable != null) {
                sb.append(SEPARATOR).append(syllable).append(SEPARATOR);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The first reading of a Chinese character, or null when it has none. */
    static String toPinyin(char c) {
        if (c < 0x3400) {
            return null;
        }
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (readings != null && readings.length > 0 && readings[0].length() > 0) {
                return readings[0];
            }
        } catch (Exception e) {
            // BadHanyuPinyinOutputFormatCombination cannot happen with the format above
        }
        return null;
    }
}
