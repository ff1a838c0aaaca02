// Stand-in for the Baidu map SDK's OverlayOptions (base of marker and circle options), written for this project from its callers.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    OverlayOptions() {}
}
