package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play Billing library's client, which no registry reached here serves.
 * There is no store behind it: it answers unpaid. No purchase is owned and every billing flow ends
 * with the listener hearing BILLING_UNAVAILABLE and no purchase. Only a test's own call adds to
 * ownedPurchases or drops the service with serviceConnected.
 */
public class BillingClient {
    /** Purchases this device's account owns; the app never adds to it. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    /** When false, the billing service is lost as soon as a connection starts. */
    public static boolean serviceConnected = true;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (!serviceConnected) {
            stateListener.onBillingServiceDisconnected();
            return;
        }
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(ownedPurchases));
    }

    /**
     * Always reports BILLING_UNAVAILABLE and shows nothing, unlike Play Billing, which opens the
     * purchase screen.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    public void endConnection() {
        ready = false;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }
}
