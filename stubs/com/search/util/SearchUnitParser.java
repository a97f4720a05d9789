// Stand-in for the pinyin search library's parser (com.search.util.SearchUnitParser): fills a
// SearchUnit with the pinyin of its text (pinyin4j).
package com.search.util;

import com.search.model.SearchUnit;

import net.sourceforge.pinyin4j.PinyinHelper;

public final class SearchUnitParser {
    private SearchUnitParser() {
    }

    public static void parse(SearchUnit unit) {
        unit.pinyins.clear();
        for (int i = 0; i < unit.baseData.length(); i++) {
            char c = unit.baseData.charAt(i);
            String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
            unit.pinyins.add(py != null && py.length > 0 ? py[0].replaceAll("[0-9]", "") : String.valueOf(c));
        }
    }
}
