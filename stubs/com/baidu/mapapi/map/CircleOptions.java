// Stand-in for the Baidu map SDK's CircleOptions (radius in metres), written for this project from its callers.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
    LatLng center;
    int fillColor;
    Stroke stroke;
    int radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public CircleOptions radius(int metres) {
        this.radius = metres;
        return this;
    }
}
