// Stand-in for the Baidu map SDK's BitmapDescriptor (here: a drawable resource id), written for this project from its callers.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
