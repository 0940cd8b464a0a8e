/*
 * Maps CJK ideographs in U+4E00–U+9FA5 to Pinyin syllables from PinyinData.PINYIN_TABLE and passes
 * every other character through unchanged; '〇' (U+3007) is special-cased as "LING". Each
 * character's table index is a 9-bit number stored in packed byte arrays, split into three chunks
 * of 7000 characters.
 */
package com.elvavo.contact.pinyin;

/**
 * Convert characters into Pinyin.
 */
public final class Pinyin {
    private Pinyin() {}

    public static String toPinyin(final String str) {
        if (str == null) {
            return null;
        }

        StringBuilder pinyinBuilder = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            char chinese = str.charAt(i);

            if (isChinese(chinese)) {
                if (chinese == '〇') {
                    pinyinBuilder.append("LING");
                } else {
                    pinyinBuilder.append(PinyinData.PINYIN_TABLE[getPinyinIndex(chinese)]);
                }
            } else {
                pinyinBuilder.append(chinese);
            }
        }

        return pinyinBuilder.toString();
    }

    public static String toPinyin(final char ch) {
        return (isChinese(ch))
                ? (ch == '〇')
                ? "LING"
                : PinyinData.PINYIN_TABLE[getPinyinIndex(ch)]
                : String.valueOf(ch);
    }

    public static boolean isChinese(final char ch) {
        // The range is checked before getPinyinIndex is called, so out-of-range characters never
        // reach the tables; an index of 0 is treated as non-Chinese.
        return (ch >= 0x4e00 && ch <= 0x9fa5 && (getPinyinIndex(ch) > 0))
                || ch == 0x3007;
    }

    private static int getPinyinIndex(final char ch) {
        int chAsInt = ch - 0x4e00;

        // U+9FA5 is offset 20901, so it lands in the third chunk at 20901 - 14000 = 6901.
        if (chAsInt >= 0 && chAsInt < 7000) {
            return readPinyinIndex(PinyinCode1.HIGH_BITS, PinyinCode1.LOW_BYTES, chAsInt);
        } else if (7000 <= chAsInt && chAsInt < 14000) {
            return readPinyinIndex(PinyinCode2.HIGH_BITS, PinyinCode2.LOW_BYTES, chAsInt - 7000);
        } else {
            return readPinyinIndex(PinyinCode3.HIGH_BITS, PinyinCode3.LOW_BYTES, chAsInt - 14000);
        }
    }

    // The low 8 bits come from lowBytes, the 9th bit is packed into highBits (one bit per character).
    private static short readPinyinIndex(byte[] highBits, byte[] lowBytes, int chAsInt) {
        // For offset 10, bitIdx is 1 and bitMod is 2, so bit 2 of highBits[1] (via BIT_MASKS[2])
        // decides whether 0x100 is added, giving indices 0–511.
        int bitIdx = chAsInt / 8;
        int bitMod = chAsInt % 8;
        short result = (short) (lowBytes[chAsInt] & 0xff);

        if ((highBits[bitIdx] & PinyinData.BIT_MASKS[bitMod]) != 0) {
            result |= 0x100;
        }

        return result;
    }
}
