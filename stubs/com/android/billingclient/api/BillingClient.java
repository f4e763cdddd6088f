// Stand-in for the store's billing client (com.android.billingclient.api). The real library talks to
// the store app's billing service on a device, which these machines lack. This one answers as a store
// account that does not pay: setup succeeds, product details come from catalog.properties beside
// this file, owned purchases start empty, and every purchase flow ends as cancelled by the user.
// Callbacks arrive on the main thread, as the store's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    // The account's purchases outlive each client, as they do in the store. Each is owned until
    // consumed.
    static final List<Purchase> owned = new ArrayList<Purchase>();
    // Whether the account pays in the purchase flow. Nothing outside the tests sets it.
    static boolean paying = false;
    private static final Properties catalog = new Properties();

    static {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.properties")) {
            catalog.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("catalog.properties is missing", e);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        for (QueryProductDetailsParams.Product product : params.products) {
            String price = catalog.getProperty(product.productId);
            if (price != null) {
                found.add(new ProductDetails(product.productId, price));
            }
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> purchases = new ArrayList<Purchase>(owned);
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final boolean consumed = connected && owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        mainHandler.post(() -> consumeListener.onConsumeResponse(
                result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    /**
     * Opens the flow for the first product. It ends as already owned while an unconsumed purchase of
     * it exists, else as cancelled unless the account pays.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> bought = null;
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        if (code == BillingResponseCode.USER_CANCELED && paying) {
            code = BillingResponseCode.OK;
            bought = Collections.singletonList(buy(activity.getPackageName(), productId, params.obfuscatedAccountId));
        }
        final BillingResult flowResult = result(code);
        final List<Purchase> purchases = bought;
        mainHandler.post(() -> listener.onPurchasesUpdated(flowResult, purchases));
        return result(BillingResponseCode.OK);
    }

    /**
     * Records a new owned purchase. The stand-in holds no store key, so its signature is the
     * SHA-256 digest of the purchase's JSON.
     */
    static Purchase buy(String packageName, String productId, String obfuscatedAccountId) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .put("quantity", 1)
                    .toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("utf-8"));
            Purchase purchase = new Purchase(json, Base64.getEncoder().encodeToString(digest));
            owned.add(purchase);
            return purchase;
        } catch (JSONException | NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private BillingResult result(int code) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected.");
        }
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Response code " + code);
    }
}
