package com.elvavo.contact.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class Pinyin {

    /**
     * Replaces each Chinese character with its pinyin spelling and copies other characters
     * unchanged. A null input returns null.
     */
    public static String convert(final String str) {
        if (str == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        char ch;
        for (int j = 0; j < str.length(); ++j) {
            ch = str.charAt(j);
            if (isChinese(ch)) {
                // U+3007 lies outside the lookup range, so it gets a fixed spelling instead.
                if (ch == '\u3007') {
                    result.append("LING");
                } else {
                    result.append(toPinyin(ch));
                }
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    public static boolean isChinese(char c) {
        // A character counts as Chinese only if it is in U+4E00..U+9FA5 and has a reading, or is
        // U+3007.
        return ('\u4e00' <= c && c <= '\u9fa5' && toPinyin(c) != null) || '\u3007' == c;
    }

    /**
     * The first reading of a Chinese character in upper case without tone, with "V" for u-umlaut
     * (for example LV); null when the character has none.
     */
    private static String toPinyin(char ch) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
            return (readings == null || readings.length == 0) ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}
