// Stand-in for the Baidu search SDK's ReverseGeoCodeOption, written for this project from its callers.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;

    /** The point, in BD-09 like the rest of the map. */
    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }
}
