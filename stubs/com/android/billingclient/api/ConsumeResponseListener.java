// Stand-in for the store's billing library (com.android.billingclient.api), which needs the store app on a device. See BillingClient.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
