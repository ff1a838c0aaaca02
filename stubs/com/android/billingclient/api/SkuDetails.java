// Stand-in for Google Play Billing's SkuDetails (3.x shape), written for this project from its callers.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return "Premium (" + sku + ")";
    }

    /** A fixed price string; the store is not reached. */
    public String getPrice() {
        return "$0.99";
    }

    public String getSubscriptionPeriod() {
        if (!BillingClient.SkuType.SUBS.equals(type)) return "";
        return sku.contains("year") ? "P1Y" : "P1M";
    }

    public String getFreeTrialPeriod() {
        return "";
    }
}
