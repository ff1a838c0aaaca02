// Stand-in for Google Play Billing's Purchase (3.x shape, with getSku), written for this project from its callers.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        private PurchaseState() {}
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String sku;
    private final boolean acknowledged;

    Purchase(String sku, boolean acknowledged) {
        this.sku = sku;
        this.acknowledged = acknowledged;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + sku + "\"}";
    }

    /**
     * Fixed at PURCHASED; the library can report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getDeveloperPayload() {
        return "";
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Made from the sku; the library reads it from the JSON.
     */
    public String getPurchaseToken() {
        return "token-" + sku;
    }
}
