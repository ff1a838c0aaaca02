// Stand-in for Google Play Billing's BillingClientStateListener (3.x shape), written for this project from its callers.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
