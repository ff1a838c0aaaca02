// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (3.x shape), written for this project from its callers.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
