// Stand-in for the Baidu search SDK's GeoCoder, written for this project from its callers: reverse geocoding
// is handed on to android.location.Geocoder (BD-09 in, converted to WGS-84 for the lookup).
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.CoordTrans;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {}

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Looks the point up at once and reports to the listener (RESULT_NOT_FOUND when nothing is known). */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        Context context = SDKInitializer.getAppContext();
        if (context != null && option.location != null) {
            LatLng wgs = CoordTrans.bdToWgs(option.location.latitude, option.location.longitude);
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(wgs.latitude, wgs.longitude, 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : a.getFeatureName();
                    result.address = line != null ? line : "";
                    PoiInfo poi = new PoiInfo();
                    poi.name = result.address;
                    poi.city = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
                    result.poiList = new ArrayList<>();
                    result.poiList.add(poi);
                    result.error = SearchResult.ERRORNO.NO_ERROR;
                }
            } catch (IOException | IllegalArgumentException e) {
                // no geocoder service or network: reported as not found
            }
        }
        if (listener != null) listener.onGetReverseGeoCodeResult(result);
        return true;
    }
}
