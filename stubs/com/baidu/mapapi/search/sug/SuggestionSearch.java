// Stand-in for the Baidu search SDK's SuggestionSearch, written for this project from its callers: the keyword
// (within the city) is handed on to android.location.Geocoder and the places found come back in BD-09.
package com.baidu.mapapi.search.sug;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.CoordTrans;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuggestionSearch {
    private static final int MAX_RESULTS = 10;
    private OnGetSuggestionResultListener listener;

    private SuggestionSearch() {}

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    /** Looks the keyword up at once and reports to the listener (an empty list when nothing is found). */
    public boolean requestSuggestion(SuggestionSearchOption option) {
        SuggestionResult result = new SuggestionResult();
        result.suggestions = new ArrayList<>();
        Context context = SDKInitializer.getAppContext();
        if (context != null && option.keyword != null && !option.keyword.isEmpty()) {
            String query = option.city != null && !option.city.isEmpty() ? option.keyword + ", " + option.city : option.keyword;
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocationName(query, MAX_RESULTS);
                if (found != null) {
                    for (Address a : found) {
                        if (!a.hasLatitude() || !a.hasLongitude()) continue;
                        SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                        info.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                        info.key = a.getFeatureName() != null ? a.getFeatureName() : (info.address != null ? info.address : option.keyword);
                        info.city = a.getLocality();
                        info.tag = "";
                        info.pt = CoordTrans.wgsToBd(a.getLatitude(), a.getLongitude());
                        result.suggestions.add(info);
                    }
                }
                if (!result.suggestions.isEmpty()) result.error = SearchResult.ERRORNO.NO_ERROR;
            } catch (IOException | IllegalArgumentException e) {
                // no geocoder service or network: reported as an empty result
            }
        }
        if (listener != null) listener.onGetSuggestionResult(result);
        return true;
    }
}
