// Stand-in for the pinyin search library's search unit (com.search.model.SearchUnit): a text, its
// pinyin forms (made by SearchUnitParser) and the part that a search matched.
package com.search.model;

import java.util.ArrayList;
import java.util.List;

public class SearchUnit {
    public final String baseData;
    /** Full pinyin of each character (the character itself when it has none). */
    public final List<String> pinyins = new ArrayList<>();
    public final StringBuffer matchedKeyword = new StringBuffer();

    public SearchUnit(String baseData) {
        this.baseData = baseData == null ? "" : baseData;
    }
}
