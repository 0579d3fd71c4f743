package com.elvavo.contact.pinyin;

public final class Pinyin {

    /**
     * Replaces each Chinese character with its table spelling and copies other characters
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
                    result.append(PinyinData.PINYIN_TABLE[getCodeIndex(ch)]);
                }
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    public static boolean isChinese(char c) {
        // A character counts as Chinese only if it is in U+4E00..U+9FA5 and has a nonzero table
        // index, or is U+3007.
        return ('\u4e00' <= c && c <= '\u9fa5' && getCodeIndex(c) > 0) || '\u3007' == c;
    }

    private static int getCodeIndex(char ch) {
        // Codes are split over three tables of 7000 entries each. For example, ip 7005 reads entry
        // 5 of the second table.
        int ip = (int) ch - 0x4e00;
        if (ip >= 0 && ip < 7000) {
            return (int) lookupCode(PinyinCode1.HIGH_BITS, PinyinCode1.LOW_BYTES, ip);
        } else if (7000 <= ip && ip < 14000) {
            return lookupCode(PinyinCode2.HIGH_BITS, PinyinCode2.LOW_BYTES, ip - 7000);
        } else {
            return lookupCode(PinyinCode3.HIGH_BITS, PinyinCode3.LOW_BYTES, ip - 14000);
        }
    }

    /**
     * Builds a 9-bit code from a low byte plus one high bit from the bit table. For example, ip 10
     * uses byte 1, bit 2, and the result is in 0..511.
     */
    private static short lookupCode(byte[] idxTable, byte[] dataTable, int ip) {
        int idxByte = ip / 8;
        int idxBit = ip % 8;
        short code = (short) (dataTable[ip] & 0xff);
        if ((idxTable[idxByte] & PinyinData.BIT_MASKS[idxBit]) != 0) {
            code |= 0x100;
        }
        return code;
    }
}
