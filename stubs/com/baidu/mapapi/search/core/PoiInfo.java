// Stand-in for the Baidu search SDK's PoiInfo, written for this project from its callers.
package com.baidu.mapapi.search.core;

public class PoiInfo {
    public String name;
    public String city;
}
