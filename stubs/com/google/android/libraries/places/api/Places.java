// Stand-in for the Google Places SDK's Places entry point, written for this project from its callers.
// The app only initialises it (its place search goes over HTTP), so there is nothing to set up.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private Places() {}

    public static void initialize(Context context, String apiKey) {
    }
}
