// Stand-in for the Baidu map SDK's MapStatusUpdate, written for this project from its callers.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
