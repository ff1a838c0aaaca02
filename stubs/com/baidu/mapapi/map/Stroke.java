// Stand-in for the Baidu map SDK's Stroke (outline width in pixels and colour), written for this project from its callers.
package com.baidu.mapapi.map;

public final class Stroke {
    final int width;
    final int color;

    public Stroke(int width, int color) {
        this.width = width;
        this.color = color;
    }
}
