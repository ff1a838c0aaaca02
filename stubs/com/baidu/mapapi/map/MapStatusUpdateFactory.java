// Stand-in for the Baidu map SDK's MapStatusUpdateFactory, written for this project from its callers.
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {}

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
