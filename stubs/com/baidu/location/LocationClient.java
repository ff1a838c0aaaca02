// Stand-in for the Baidu location SDK's LocationClient, written for this project from its callers (the location
// service is not rebuilt): it reports the device's last known fix from Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.CoordTrans;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    /** Delivers the newest fix (if any) to the listeners, then repeats every scan span while started. */
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            BDLocation location = lastLocation();
            if (location != null) {
                for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    /** Reports on the main thread, after the caller returns, as the SDK does. */
    public void start() {
        if (started) return;
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    private BDLocation lastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider on this device
            }
        }
        if (best == null) return null;
        LatLng p;
        if ("bd09ll".equalsIgnoreCase(option.coorType)) {
            p = CoordTrans.wgsToBd(best.getLatitude(), best.getLongitude());
        } else if ("gcj02".equalsIgnoreCase(option.coorType)) {
            p = CoordTrans.wgsToGcj(best.getLatitude(), best.getLongitude());
        } else {
            p = new LatLng(best.getLatitude(), best.getLongitude());
        }
        return new BDLocation(p.latitude, p.longitude, best.getAccuracy(), best.getBearing());
    }
}
