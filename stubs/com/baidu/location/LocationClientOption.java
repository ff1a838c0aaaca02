// Stand-in for the Baidu location SDK's LocationClientOption, written for this project from its callers.
package com.baidu.location;

public final class LocationClientOption {
    /** Kept for the callers; the stand-in always asks the GPS, network and fused providers. */
    public boolean openGps;
    /** "bd09ll" (BD-09), "gcj02" (GCJ-02), anything else: WGS-84 as the device reports it. */
    public String coorType = "gcj02";
    int scanSpan;

    /** Milliseconds between reports while started; below 1000 the client reports once. */
    public void setScanSpan(int millis) {
        scanSpan = millis;
    }
}
