// Stand-in for Google Play Billing's SkuDetailsResponseListener (3.x shape), written for this project from its callers.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
