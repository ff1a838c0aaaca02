// Stand-in for the Baidu search SDK's SuggestionResult, written for this project from its callers.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {
    List<SuggestionInfo> suggestions;

    public List<SuggestionInfo> getAllSuggestions() {
        return suggestions;
    }

    public static class SuggestionInfo {
        public String key;
        public String address;
        public String tag;
        public String city;
        /** BD-09. */
        public LatLng pt;
    }
}
