// Stand-in for Google Play Billing's BillingClient (3.x shape), written for this project from its callers.
// Billing is not rebuilt: it always answers unpaid. Only test code may turn on paidForTests.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** TESTS ONLY: when true the store reports "pay_forever" as owned and purchases succeed.
     *  No production code, setting, start-up path or file sets this. */
    public static volatile boolean paidForTests = false;

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        private BillingResponseCode() {}
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
        private SkuType() {}
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /** Unpaid: an empty list. With paidForTests: the one-time product, purchased and acknowledged. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (paidForTests && SkuType.INAPP.equals(skuType)) {
            list.add(new Purchase("pay_forever", true));
        }
        return new Purchase.PurchasesResult(list);
    }

    /** Answers every asked id with its details and a price string. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku, params.type));
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    /** Unpaid: the flow ends as cancelled by the user, with no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (listener != null) {
            if (paidForTests) {
                List<Purchase> list = new ArrayList<>();
                list.add(new Purchase(params.skuDetails.getSku(), false));
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = paidForTests ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }
}
