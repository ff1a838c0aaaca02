// Stand-in for Google Play Billing's PurchasesUpdatedListener (3.x shape), written for this project from its callers.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
