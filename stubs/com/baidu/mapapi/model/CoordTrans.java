// Helper of the Baidu SDK stand-in (not an SDK class): WGS-84 <-> BD-09 with the published GCJ-02 formulas,
// so that the stand-in's location and search results come in the BD-09 coordinates the app expects.
package com.baidu.mapapi.model;

public final class CoordTrans {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private CoordTrans() {}

    public static LatLng wgsToGcj(double lat, double lng) {
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        dLat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        dLng += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLng += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLng += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = dLng * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lng + dLng);
    }

    public static LatLng wgsToBd(double lat, double lng) {
        LatLng g = wgsToGcj(lat, lng);
        double z = Math.sqrt(g.longitude * g.longitude + g.latitude * g.latitude) + 0.00002 * Math.sin(g.latitude * X_PI);
        double theta = Math.atan2(g.latitude, g.longitude) + 0.000003 * Math.cos(g.longitude * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    public static LatLng bdToWgs(double lat, double lng) {
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double gLat = z * Math.sin(theta), gLng = z * Math.cos(theta);
        // GCJ-02 has no closed inverse: a few fixed-point steps reach well under a metre.
        double wLat = gLat, wLng = gLng;
        for (int i = 0; i < 4; i++) {
            LatLng g = wgsToGcj(wLat, wLng);
            wLat -= g.latitude - gLat;
            wLng -= g.longitude - gLng;
        }
        return new LatLng(wLat, wLng);
    }
}
