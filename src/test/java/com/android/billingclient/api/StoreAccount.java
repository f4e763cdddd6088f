package com.android.billingclient.api;

import java.util.List;

/**
 * Test-only access to the store stand-in's account: the switch to paying, and purchases made
 * before the test that are still owned.
 */
public class StoreAccount {
    public static void reset() {
        BillingClient.owned.clear();
        BillingClient.paying = false;
    }

    public static void pay() {
        BillingClient.paying = true;
    }

    public static Purchase own(String packageName, String productId) {
        return BillingClient.buy(packageName, productId, null);
    }

    public static List<Purchase> owned() {
        return BillingClient.owned;
    }
}
