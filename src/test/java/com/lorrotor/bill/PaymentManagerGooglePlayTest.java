package com.lorrotor.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StoreAccount;
import com.lorrotor.sog.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerGooglePlayTest {
    private UnityHost host;
    private PaymentManagerGooglePlay manager;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        manager = host.manager;
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private void start() throws Exception {
        manager.init(host.activity);
        host.awaitIdle();
    }

    /**
     * Must match the logged engine message character for character, with sku before remark as
     * notifyPaySuccess puts them.
     */
    private String paySuccess(String sku, String remark) {
        return "UnityChatPlugin.OnPaySuccess({\"sku\":\"" + sku + "\",\"remark\":\"" + remark + "\"})";
    }

    /**
     * getMessage gives a CharSequence. String.valueOf turns it into a String, so assertEquals
     * compares text and not object types.
     */
    private String alertMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** An owned, unconsumed purchase whose game order id the server issued and the cache holds. */
    private Purchase ownedWithCachedOrder(String productId) {
        Purchase purchase = StoreAccount.own(host.activity.getPackageName(), productId);
        // Stores the server-issued order id under the store's order id, as if the order had been
        // made before the purchase.
        manager.CacheGameOrderId(purchase.getOrderId(), host.server.newOrder(productId));
        return purchase;
    }

    @Test
    public void startBillingThenDisposeAndReInit() throws Exception {
        start();
        assertTrue(manager.isSupport());
        assertEquals(PaymentManagerGooglePlay.STATE_IDLE, manager.getState());
        // Kept so the test can check that reInit builds a new client, not the disposed one.
        BillingClient first = manager.mBillingClient;

        manager.dispose();
        assertNull(manager.mBillingClient);
        assertEquals(PaymentManagerGooglePlay.STATE_NONE, manager.getState());

        manager.reInit(host.activity);
        host.awaitIdle();
        assertNotNull(manager.mBillingClient);
        assertNotSame(first, manager.mBillingClient);
        assertEquals(PaymentManagerGooglePlay.STATE_IDLE, manager.getState());
    }

    @Test
    public void priceLookupReportsTheIdsTheStoreKnows() throws Exception {
        start();
        manager.getSkuDetail(new ArrayList<String>(Arrays.asList("gem_pack_small", "gem_pack_large", "unknown")));
        host.awaitIdle();

        assertEquals(1, host.engineMessages().size());
        String message = host.engineMessages().get(0);
        String report = "UnityChatPlugin.OnGetSkuDetailPrice(";
        assertTrue(message, message.startsWith(report));
        // Strips the report prefix and the closing parenthesis, leaving the JSON object of id to
        // formatted price.
        JSONObject prices = new JSONObject(message.substring(report.length(), message.length() - 1));
        assertEquals(2, prices.length());
        assertEquals("US$0.99", prices.getString("gem_pack_small"));
        assertEquals("US$19.99", prices.getString("gem_pack_large"));
    }

    @Test
    public void paidPurchaseIsDeliveredAndConsumed() throws Exception {
        // Set before start so the purchase flow ends as paid with a new owned purchase, not as
        // cancelled.
        StoreAccount.pay();
        start();
        manager.setPayItemInfo("gem_pack_small", "Gems", "0.99");
        manager.doPayment("{\"item\":\"gem_pack_small\"}", false);
        host.awaitIdle();

        // The game order id expected for the only order made in this test. The queued test expects
        // the same value for its first order.
        String orderId = "GO1001";
        assertEquals(Collections.singletonList(paySuccess("gem_pack_small", orderId)), host.engineMessages());
        // The count of 1 and the price string set through setPayItemInfo print as "x1 at 0.99".
        assertEquals("paid gem_pack_small (Gems) x1 at 0.99", ShadowLog.getLogsForTag("UnityApplication").get(0).msg);
        assertEquals(host.activity.getString(R.string.paymet_done_ok), ShadowToast.getTextOfLatestToast());
        // Empty means the delivered purchase was consumed from the store account.
        assertTrue(StoreAccount.owned().isEmpty());
    }

    @Test
    public void cancelledPurchaseReachesTheEngine() throws Exception {
        start();
        // Without StoreAccount.pay the flow ends as cancelled, which reaches the engine as sku
        // "cancelled" with remark "0".
        manager.doPayment("{\"item\":\"gem_pack_small\"}", false);
        host.awaitIdle();

        assertEquals(Collections.singletonList(paySuccess("cancelled", "0")), host.engineMessages());
    }

    @Test
    public void queryInventoryRestoresAnOwnedPurchaseWithItsCachedOrder() throws Exception {
        start();
        Purchase purchase = ownedWithCachedOrder("gem_pack_medium");
        // Read before QueryInventory, because delivery clears the cache entry (checked below as
        // "").
        String gameOrderId = manager.GetGameOrderIdFromCache(purchase.getOrderId());

        manager.QueryInventory();
        host.awaitIdle();

        assertEquals(Collections.singletonList(paySuccess("gem_pack_medium", gameOrderId)), host.engineMessages());
        assertTrue(StoreAccount.owned().isEmpty());
        assertEquals("", manager.GetGameOrderIdFromCache(purchase.getOrderId()));
    }

    @Test
    public void checkServerResponseCodesAndMessages() throws Exception {
        start();
        String[] fields = {"orderId"};
        // An empty reply gives -1 and a malformed-reply alert prefixed with the label "Order".
        assertEquals(-1, manager.checkServerResponse(new JSONObject(), "Order", fields, false));
        assertEquals("Order:" + host.activity.getString(R.string.payment_server_reponse_malformat), alertMessage());

        // Each known server error code maps to its own message, shown without the label, and gives
        // -2.
        int[][] codes = {
                {PaymentManagerGooglePlay.GIAP_ERROR_REQUEST_KEY_BAD_CLIENT, R.string.payment_bad_client},
                {PaymentManagerGooglePlay.GIAP_ERROR_DELIVER_VERIFY_FAILED, R.string.payment_deliver_verification_failed},
                {PaymentManagerGooglePlay.GIAP_ERROR_DELIVER_ERROR, R.string.payment_deliver_failed},
                {PaymentManagerGooglePlay.GIAP_ERROR_CAN_NOT_MAKE_ORDER, R.string.payment_order_failed},
                {PaymentManagerGooglePlay.ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID, R.string.payment_deliver_failed},
        };
        for (int[] code : codes) {
            JSONObject reply = new JSONObject().put("error_code", code[0]);
            assertEquals(-2, manager.checkServerResponse(reply, "Order", fields, false));
            assertEquals(host.activity.getString(code[1]), alertMessage());
        }
        // An unknown code such as 99 still gives -2, with a labelled generic message that includes
        // the code.
        assertEquals(-2, manager.checkServerResponse(new JSONObject().put("error_code", 99), "Order", fields, false));
        assertEquals("Order:" + host.activity.getString(R.string.payment_server_reponse_error_code, 99), alertMessage());

        // Code 0 with a required field absent gives -3 and names the field. With every field
        // present it gives 0.
        assertEquals(-3, manager.checkServerResponse(new JSONObject().put("error_code", 0), "Order", fields, false));
        assertEquals("Order:" + host.activity.getString(R.string.payment_server_reponse_missing_field, "orderId"), alertMessage());
        assertEquals(0, manager.checkServerResponse(new JSONObject().put("error_code", 0).put("orderId", "1"), "Order", fields, false));
    }

    @Test
    public void orderErrorLeavesTheManagerIdleForTheNextPayment() throws Exception {
        start();
        // "{}" names no item, so the order fails. The manager must still return to idle so the
        // next payment below runs.
        manager.doPayment("{}", false);
        host.awaitIdle();
        assertEquals(PaymentManagerGooglePlay.STATE_IDLE, manager.getState());
        assertEquals(host.activity.getString(R.string.payment_order_failed), alertMessage());

        manager.doPayment("{\"item\":\"gem_pack_small\"}", false);
        host.awaitIdle();
        assertEquals(Collections.singletonList(paySuccess("cancelled", "0")), host.engineMessages());
    }

    @Test
    public void deliveryErrorOffersRetriesUpToSixAttempts() throws Exception {
        start();
        // No game order id is cached for this purchase, so the server refuses each delivery.
        Purchase purchase = StoreAccount.own(host.activity.getPackageName(), "gem_pack_small");
        manager.processPurchase(purchase, true);
        host.awaitIdle();
        // The expected text is the delivery-failed string followed by the server's error code.
        String retry = host.activity.getString(R.string.payment_deliver_failed) + " : error code 2";
        // Six retry dialogs in a row are expected, each clicked. After the sixth click the dialog
        // reports too many retries.
        for (int attempt = 2; attempt <= 7; attempt++) {
            assertEquals(retry, alertMessage());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.awaitIdle();
        }
        assertEquals(host.activity.getString(R.string.payment_retry_too_much), alertMessage());
        // No delivery succeeded, so nothing reached the engine.
        assertTrue(host.engineMessages().isEmpty());
    }

    @Test
    public void queuedPaymentAndPurchasesAreServedWhenIdle() throws Exception {
        StoreAccount.pay();
        start();
        // A payment asked for without a client is queued while setup runs again.
        manager.dispose();
        // The manager has no client after dispose, yet this payment is expected to complete and
        // reach the engine.
        manager.doPayment("{\"item\":\"gem_pack_small\"}", false);
        host.awaitIdle();

        // The second owned purchase arrives while the first is delivered, and waits its turn. Each
        // sends its own cached order, not the one of the payment before.
        Purchase first = ownedWithCachedOrder("gem_pack_medium");
        Purchase second = ownedWithCachedOrder("gem_pack_large");
        String firstOrder = manager.GetGameOrderIdFromCache(first.getOrderId());
        String secondOrder = manager.GetGameOrderIdFromCache(second.getOrderId());
        manager.QueryInventory();
        host.awaitIdle();
        // The order is the queued payment first, then the two owned purchases in turn, each with
        // its own cached order id.
        assertEquals(Arrays.asList(paySuccess("gem_pack_small", "GO1001"), paySuccess("gem_pack_medium", firstOrder),
                paySuccess("gem_pack_large", secondOrder)), host.engineMessages());
        assertTrue(StoreAccount.owned().isEmpty());
    }
}
