// Stand-in for the store's billing library (com.android.billingclient.api), which needs the store app on a device. See BillingClient.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        // The stand-in sells one-time products only, so every query is for that type.
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
