// Stand-in for the pinyin search library's com.search.util.SearchUnitParser (no registry serves it): fills a
// SearchUnit's pinyin units, the toneless pinyin of each Chinese character (through pinyin4j) or the character.
package com.search.util;

import com.search.model.SearchUnit;

import net.sourceforge.pinyin4j.PinyinHelper;

public final class SearchUnitParser {
    private SearchUnitParser() {
    }

    public static void parse(SearchUnit unit) {
        unit.pinyinUnits.clear();
        for (char c : unit.baseData.toCharArray()) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
            unit.pinyinUnits.add(readings != null && readings.length > 0
                    ? readings[0].replaceAll("[0-9]", "") : String.valueOf(c));
        }
    }
}
