// Stand-in for the Baidu map SDK's BaiduMap, written for this project from its callers (no tiles are rendered):
// it keeps the camera, the map type and the overlays, and reports long-presses at a LatLng.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final MapView view;
    private final List<OverlayOptions> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(0, 0), 12f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapLongClickListener longClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
        view.invalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus s = update.status;
        status = new MapStatus(s.target != null ? s.target : status.target, Float.isNaN(s.zoom) ? status.zoom : s.zoom);
        view.invalidate();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    /** The markers and circles on the map, in the order added. */
    public List<OverlayOptions> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    /** Reports a long-press at point to the registered listener (MapView's touch handling calls this; tests may too). */
    public void performLongClick(LatLng point) {
        if (longClickListener != null) longClickListener.onMapLongClick(point);
    }
}
