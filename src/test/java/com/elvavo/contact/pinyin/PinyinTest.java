package com.elvavo.contact.pinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Contact names are sorted by their pinyin: Han characters (all three table parts) become syllables. */
public class PinyinTest {

    @Test
    public void hanCharactersBecomeSyllablesOthersStay() {
        // 中 (U+4E2D, part 1), 王 (U+738B, part 2), 龙 (U+9F99, part 3), 〇
        assertEquals("ZHONGWANGLONGLING a1", Pinyin.toPinyin("中王龙〇 a1"));
        assertFalse(Pinyin.isChinese('A'));
    }
}
