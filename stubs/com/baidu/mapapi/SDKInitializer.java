// Stand-in for the Baidu map SDK's SDKInitializer, written for this project from its callers (not rebuilt: a plain stand-in).
// It keeps the application context, which the stand-in's geocoder and suggestion search use.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {
    private static Context appContext;

    private SDKInitializer() {}

    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /** Results of the stand-in are always BD-09 (BD09LL), the only type the app sets. */
    public static void setCoordType(CoordType type) {
    }

    public static void setHttpsEnable(boolean enable) {
    }

    /** The context given to initialize, or null before it; used by the stand-in's search classes. */
    public static Context getAppContext() {
        return appContext;
    }
}
