// Stand-in for the Baidu search SDK's OnGetSuggestionResultListener, written for this project from its callers.
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
    void onGetSuggestionResult(SuggestionResult result);
}
