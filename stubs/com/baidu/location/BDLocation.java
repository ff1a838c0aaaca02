// Stand-in for the Baidu location SDK's BDLocation, written for this project from its callers.
package com.baidu.location;

public final class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float direction;

    BDLocation(double latitude, double longitude, float radius, float direction) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.direction = direction;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    /** Bearing in degrees. */
    public float getDirection() {
        return direction;
    }

    /** No reverse lookup is made for a fix, so the city is unknown. */
    public String getCity() {
        return null;
    }
}
