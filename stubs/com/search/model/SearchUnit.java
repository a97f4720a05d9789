// Stand-in for the pinyin search library's com.search.model.SearchUnit (no registry serves it): a text to
// search, its pinyin reading (one unit per character, from SearchUnitParser), and the keyword last matched in it.
package com.search.model;

import java.util.ArrayList;
import java.util.List;

public class SearchUnit {
    public final String baseData;
    public final List<String> pinyinUnits = new ArrayList<>();
    public final StringBuffer matchedKeyword = new StringBuffer();

    public SearchUnit(String baseData) {
        this.baseData = baseData == null ? "" : baseData;
    }
}
