/*
 * Sells one-time in-app products through the Play Billing client, with a game server that issues
 * order ids and delivers items. doInit connects the client; doPayment asks the server for an order
 * id and launches the billing flow; onPurchasesUpdated passes each finished purchase to
 * processPurchase, which posts it to the server and then consumes it. A single _state field
 * serializes this work: most entry points only act when it is STATE_IDLE. Work that arrives at
 * another time waits in _pendingPurchaseList or _pendingPaymentDataList until
 * processPendingPurchaseOrPayment runs after a consume or after setup. Game order ids are kept in
 * private shared preferences, keyed by store order id, so a delivery can still carry one later.
 */
package com.lorrotor.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lorrotor.androidplugin.UnityApplication;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.androidplugin.Utility;
import com.lorrotor.androidplugin.network.Http;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getSingleton. It registers itself in doInit as the
 * billing client's purchase listener, so results of launched billing flows arrive in
 * onPurchasesUpdated.
 */
public class PaymentManagerGooglePlay implements PurchasesUpdatedListener {
    /**
     * Name of the private SharedPreferences file used by CacheGameOrderId,
     * RemoveGameOrderIdFromCache and GetGameOrderIdFromCache.
     */
    private static final String GOOGLE_PAYMENT_CACHE = "GooglePaymentCache";
    /**
     * The STATE_ values are only ever compared for equality, never ordered, so their numbers carry
     * no sequence. setState picks a progress message or a dialog dismissal from them.
     */
    public static final int STATE_GETTING_INVENTORY = 3;
    /**
     * Server error code that checkServerResponse reports with the same message as
     * GIAP_ERROR_DELIVER_ERROR.
     */
    public static final int ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID = 62;
    public static final int STATE_CHECKING_PAYMENT_RESULT = 7;


    public static final int STATE_PURCHASING_IAP_ITEM = 6;
    public static final int STATE_GETTING_PAYMENT_ORDER = 5;
    public static final int STATE_CONSUMING_ITEM = 4;
    public static final int STATE_NONE = 0;
    public static final int STATE_INITING = 1;
    public static final int STATE_DELIVERING_GAME_ITEM = 8;
    public static final int STATE_IDLE = 9;
    public static final int RC_REQUEST = 11211;
    static final String TAG = "GPBV3";
    /**
     * JSON key every server reply must carry. 0 means success; other values are mapped to messages
     * in checkServerResponse.
     */
    static final String SERVER_ERROR_CODE_NAME = "error_code";
    //Server error code
    public static final int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1; //Bad client
    public static final int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
    public static final int GIAP_ERROR_DELIVER_ERROR = 3;
    public static final int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4; //Server side can not make order
    /**
     * Created on the first getSingleton call and then reused.
     */
    protected static PaymentManagerGooglePlay _instance = null;
    /**
     * The three URL_ values are sent as the "r" query parameter of POST requests to
     * UnityChatPlugin.HttpHost.
     */
    private static String URL_GETKEY = "pay/google/getkey";
    private static String URL_REQUEST = "pay/google/getorderid";
    private static String URL_DELIVER = "pay/google/deliver";
    /**
     * Static hand-off slot: doPayment stores the server's order id here, and the next
     * processPurchase takes it, caches it and resets it to empty.
     */
    private static String currentOrderId = "";
    protected ProgressDialog _progressDlg = null;
    /**
     * Read together with _isSupport: _isInited true with _isSupport false means billing was found
     * unavailable, and doPayment, processPurchase and the pending-queue runner refuse work in that
     * case.
     */
    protected Boolean _isInited = false;
    protected Boolean _isSupport = false;
    protected String _publicKey = null;
    /**
     * Shared step marker. Any value other than STATE_IDLE makes processPurchase queue its
     * purchase, makes doPayment report busy, and stops the pending runner and getSkuDetail.
     */
    protected int _state = STATE_NONE;
    protected Activity _parentActvity = null;
    /**
     * Purchases that arrived while another step was running. They are drained one per call by
     * processPendingPurchaseOrPayment and replaced wholesale by each inventory result.
     */
    protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();
    /**
     * Request bodies for doPayment that were deferred because billing had to be initialised first.
     */
    protected List<String> _pendingPaymentDataList = new ArrayList<String>();
    /**
     * Delivery attempts per store order id. Example: the first attempt stores 1 and the sixth
     * stores 6; a seventh call sees 6 > 5 and skips delivery, so one purchase gets at most six
     * attempts. Entries are never removed here.
     */
    protected HashMap<String, Integer> _purchaseRetryInfo = new HashMap<String, Integer>();
    BillingClient mBillingClient = null;
    /**
     * Product id to ProductDetails. Filled by the bulk details query in queryInventoryCB1 and by
     * the single lookup in doPayment, so a later payment for the same product skips the lookup.
     */
    HashMap<String, ProductDetails> mProductDetailsCache = new HashMap<String, ProductDetails>();

    /**
     * Set by doPayment. onPurchasesUpdated uses its negation as the show-progress flag, so
     * purchases started from the pending queue run without dialogs.
     */
    boolean mIsFromPending = false;
    /**
     * mItemId, mItemName and mItemPrice come from setPayItemInfo and are reported through
     * UnityApplication.application.paid after a successful delivery, whatever product was actually
     * bought.
     */
    private String mItemId = "";
    private String mItemName = "";
    private double mItemPrice = 0;
    /**
     * Product ids queued by getSkuDetail. They are consumed by the next queryInventory and cleared
     * only after a successful details query.
     */
    private ArrayList<String> moreSkus = new ArrayList<String>();


    /**
     * Private, so getSingleton is the only way to obtain an instance.
     */
    private PaymentManagerGooglePlay() {
    }

    public static PaymentManagerGooglePlay getSingleton() {
        if (_instance == null) {
            _instance = new PaymentManagerGooglePlay();
        }
        return _instance;
    }

    public int getState() {
        return _state;
    }

    /**
     * Stores the state and then drives the progress dialog. INITING, DELIVERING, ORDERING,
     * CONSUMING and GETTING_INVENTORY only change the text of a dialog that already exists,
     * because setProgressMessage never creates one. Every other state, including IDLE, NONE and
     * PURCHASING, dismisses it.
     */
    public void setState(int newState) {
        _state = newState;
        if (newState == STATE_INITING) {
            setProgressMessage(getString("payment_state_initing"));
        } else if (newState == STATE_DELIVERING_GAME_ITEM) {
            setProgressMessage(getString("payment_state_delivering"));
        } else if (newState == STATE_GETTING_PAYMENT_ORDER) {
            setProgressMessage(getString("payment_state_ordering"));
        } else if (newState == STATE_CONSUMING_ITEM) {
            setProgressMessage(getString("payment_state_consuming"));
        } else if (newState == STATE_GETTING_INVENTORY) {
            setProgressMessage(getString("payment_state_query_inventory"));
        } else {
            removeProgressDlg();
        }
    }

    public boolean isSupport() {
        return _isSupport;
    }

    /**
     * Always logs the message. A dialog is shown only once an activity has been supplied through
     * init or reInit. The work is posted to the UI thread of UnityPlayer.currentActivity, the
     * dialog is built on _parentActvity, and any failure to show it is ignored.
     */
    private void complain(final String message) {
        Log.e(TAG, message);
        if (null == _parentActvity) {
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder bld =
                            new AlertDialog.Builder(_parentActvity);
                    bld.setMessage(message);
                    bld.setNeutralButton("OK", null);
                    Log.d(TAG, "Showing alert dialog: " + message);
                    bld.create().show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The null check runs on the caller's thread, while creation happens later on the UI thread.
     * The dismiss listener clears the field, so after any dismissal a later call can create a
     * fresh dialog.
     */
    protected void showProcessDlg() {
        if (null == _progressDlg && _parentActvity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The dialog is created without a message; text appears only when a later
                    // setState call sets one.
                    _progressDlg = new ProgressDialog(_parentActvity);
                    _progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            _progressDlg = null;
                        }
                    });
                    try {
                        _progressDlg.show();
                    } catch (Throwable t) {
                    }
                }
            });
        }
    }

    /**
     * Posted to the UI thread, so it runs after any creation already queued by showProcessDlg.
     */
    protected void removeProgressDlg() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (null != _progressDlg) {
                    try {
                        _progressDlg.dismiss();
                    } catch (Throwable t) {

                    }
                    _progressDlg = null;
                }
            }
        });
    }

    /**
     * Does nothing when no dialog is open; the message is not kept for a dialog created later.
     */
    protected void setProgressMessage(final String msg) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (_progressDlg != null) {
                    _progressDlg.setMessage(msg);
                }
            }
        });
    }

    /**
     * Looks up a localised string through Utility.getString. Without an activity it returns the
     * key wrapped as text, for example "payment_busy" becomes "String(payment_busy)", so messages
     * stay readable before init.
     */
    private String getString(String key, Object... formatArgs) {
        if (_parentActvity != null) {
            return Utility.getString(_parentActvity, key, formatArgs);
        }
        return "String(" + key + ")";
    }

    /**
     * Returns 0 when the reply is usable: -1 if error_code is absent, -2 if it is non-zero, -3 if
     * a required field is missing. Example: {"error_code":0,"orderId":"a"} checked for orderId and
     * item returns -3. With logOnly true, no dialog is shown and only the code is returned.
     */
    public int checkServerResponse(JSONObject json, String logPrefix, String[] fields, boolean logOnly) {
        if (!json.has(SERVER_ERROR_CODE_NAME)) {
            if (!logOnly) complain(logPrefix + ":" + getString("payment_server_reponse_malformat"));
            return -1;
        }
        int error_code = json.optInt(SERVER_ERROR_CODE_NAME);
        if (0 != error_code) {
            if (!logOnly) {
                switch (error_code) {
                    case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
                        complain(getString("payment_bad_client"));
                        break;
                    case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
                        complain(getString("payment_order_failed"));
                        break;
                    case GIAP_ERROR_DELIVER_VERIFY_FAILED:
                        complain(getString("payment_deliver_verification_failed"));
                        break;
                    case GIAP_ERROR_DELIVER_ERROR:
                        complain(getString("payment_deliver_failed"));
                        break;
                    case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
                        complain(getString("payment_deliver_failed"));
                        break;
                    default:
                        complain(logPrefix + ":" + getString("payment_server_reponse_error_code", error_code));
                        break;
                }
            }
            return -2;
        }
        for (int i = 0; i < fields.length; i++) {
            if (!json.has(fields[i])) {
                if (!logOnly) complain(logPrefix + ":" + getString("payment_server_reponse_missing_field", fields[i]));
                return -3;
            }
        }
        return 0;
    }

    /**
     * Starts at most one queued task per call and returns true if it did. Queued purchases come
     * before queued payments. It runs only when idle, so the chain moves forward from the consume
     * callback and from billing setup, each time one step finishes.
     */
    public boolean processPendingPurchaseOrPayment(Boolean isShowProgress) {
        if (!_isSupport && _isInited) {
            Log.d(TAG, "processPendingPurchase Your phone is not support Google Billing.");
            return false;

        }
        if (getState() != STATE_IDLE) {
            Log.d(TAG, "processPendingPurchase is not inited ");
            return false;
        }

        if (!_pendingPurchaseList.isEmpty()) {
            Log.d(TAG, "process next pending purchase");
            Purchase pendingPurchase = _pendingPurchaseList.get(0);
            _pendingPurchaseList.remove(0);
            processPurchase(pendingPurchase, isShowProgress);
            return true;
        } else if (!_pendingPaymentDataList.isEmpty()) {
            String productID = _pendingPaymentDataList.get(0);
            _pendingPaymentDataList.remove(0);
            // Re-run with fromPending false, so the order step shows its progress dialog and the
            // resulting purchase shows progress too.
            doPayment(productID, false);
            return true;
        }
        return false;
    }

    /**
     * Called from onPostExecute, which runs on the main thread. OK re-runs delivery for the same
     * purchase with progress shown, which counts as another attempt in _purchaseRetryInfo.
     */
    protected void showPurchaseErrorDlg(final Purchase purchase, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_parentActvity);
        builder.setMessage(getString("payment_deliver_failed") + " : " + message);
        builder.setPositiveButton(getString("app_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                processPurchase(purchase, true);
            }
        }).setNegativeButton(getString("app_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * Always refreshes the activity used for dialogs and the billing client. Connection starts
     * only if setup has not completed and is not already under way.
     */
    public void init(Activity parentActivity) {
        _parentActvity = parentActivity;
        if (!_isInited && getState() != STATE_INITING) {
            doInit(false);
        }
    }

    //If something is failed during init, we must clean all resource holded by billing helper
    protected void cleanBillingHelper() {
        if (null != mBillingClient) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        this.setState(STATE_NONE);
    }

    /**
     * Does no work and always reports the result as handled; purchase results reach this class
     * through onPurchasesUpdated instead.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult handled by IABUtil.");
        return true;

    }

    /**
     * Shows the billing library's debug message as the user-facing text.
     */
    protected void complainIAbResult(BillingResult result) {
        complain(result.getDebugMessage());
    }

    /**
     * Consuming the token lets the same one-time product be bought again. The callback returns to
     * idle and starts the next queued task whether or not the consume succeeded, so one failed
     * consume does not stall the queue.
     */
    protected void consumePurchase(final Purchase purchase, final boolean isShowProgress) {
        setState(STATE_CONSUMING_ITEM);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                setState(STATE_IDLE);
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // if we were disposed of in the meantime, quit.
                if (mBillingClient == null) return;

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, " consumption OK " + result.toString());
                } else {
                    Log.d(TAG, "Error while consuming: " + result);
                }
                Log.i(TAG, "try to process next task");
                processPendingPurchaseOrPayment(false);

                Log.d(TAG, "End consumption flow.");
            }
        });
    }

    /**
     * Delivery pipeline for one purchase: guard checks, retry counting, building the JSON body, a
     * background POST to URL_DELIVER, then consume and notify on the main thread.
     */
    protected void processPurchase(final Purchase purchase, final boolean isShowProgress) {
        if (null == mBillingClient || (!_isSupport && _isInited)) {
            // not inited or not supported
            complain(getString("payment_not_support"));
            return;
        }
        // While another step runs, the purchase is parked; processPendingPurchaseOrPayment picks
        // it up once the state returns to idle.
        if (getState() != STATE_IDLE) {
            _pendingPurchaseList.add(purchase);
            return;
        }
        // Over the attempt limit: the error is shown only when this was the last queued task and
        // progress is wanted. The queue runner is posted to the UI thread so the remaining tasks
        // still proceed.
        if (_purchaseRetryInfo.containsKey(purchase.getOrderId()) && _purchaseRetryInfo.get(purchase.getOrderId()) > 5) {
            Log.i(TAG, " purchase is retry too much times " + purchase);
            if (_pendingPurchaseList.isEmpty() && _pendingPaymentDataList.isEmpty() && isShowProgress) {
                complain(getString("payment_retry_too_much"));
            }
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    processPendingPurchaseOrPayment(isShowProgress);
                }
            });

            return;
        } else if (_purchaseRetryInfo.containsKey(purchase.getOrderId())) {
            _purchaseRetryInfo.put(purchase.getOrderId(), _purchaseRetryInfo.get(purchase.getOrderId()) + 1);
        } else {
            _purchaseRetryInfo.put(purchase.getOrderId(), 1);
        }
        // Switching away from idle makes any purchase arriving during the POST go to the pending
        // list.
        setState(STATE_DELIVERING_GAME_ITEM);
        final JSONObject jo = new JSONObject();
        try {
            jo.put("purchaseData", purchase.getOriginalJson());
            jo.put("signature", purchase.getSignature());
            // The game order id comes from doPayment. It is cached under the store's order id and
            // cleared, so no other purchase sends it and a delivery after a restart still can. When
            // it is empty, the cached value is looked up instead.
            if (currentOrderId != null && currentOrderId.length() > 0) {
                jo.put("obfuscatedAccountId", currentOrderId);
                CacheGameOrderId(purchase.getOrderId(), currentOrderId);
                currentOrderId = "";
            } else {
                String cachedOrderId = GetGameOrderIdFromCache(purchase.getOrderId());
                if (cachedOrderId != null && cachedOrderId.length() > 0) {
                    jo.put("obfuscatedAccountId", cachedOrderId);
                }
            }
            // The uin, Adjust and isSOHA token fields are added only when their sources give a
            // value, so the server must treat them as optional.
            if (UnityChatPlugin.isSOHA) {
                jo.put("sohaToken", UnityChatPlugin.GetSohaAccessToken());
            }

            if (Adjust.getAdid() != null) {
                jo.put("adjustADID", Adjust.getAdid());
            }

            if (UnityChatPlugin.uin != null) {
                jo.put("uin", UnityChatPlugin.uin);
            }

            // Only logged; the value sent to the server comes from currentOrderId or the
            // preference cache above.
            if (purchase.getAccountIdentifiers() != null) {
                Log.d(TAG, "accountid: " + purchase.getAccountIdentifiers().getObfuscatedAccountId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "generating deliver params failed:" + e.getMessage());
        }

        Log.d(TAG, "Process Purchase :" + jo.toString());
        if (isShowProgress) {
            showProcessDlg();
        }
        // doInBackground runs off the main thread, and onPostExecute runs on the main thread with
        // its result. A network or parse failure yields null, which leaves the purchase unconsumed
        // so the next inventory query finds it again.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... args) {
                try {
                    String response = new Http.HttpBuilder(UnityChatPlugin.HttpHost)
                            .queryString("r", URL_DELIVER)
                            .body(jo.toString().getBytes(Charset.forName("utf-8")))    // encode using utf-8
                            .post();
                    return new JSONObject(response);
                } catch (Exception e) {
                    Log.e(TAG, "delivering faild " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                // Returns to idle before consuming so consumePurchase and the queue runner are not
                // blocked by the delivery state.
                setState(STATE_IDLE);
                if (null == mBillingClient) {
                    return;
                }
                if (null == json) {
                    Log.d(TAG, "purcahse json is null");
                    return;
                }
                //will notify after delivered
                consumePurchase(purchase, isShowProgress);

                // logOnly is true, so server errors show a dialog only through
                // showPurchaseErrorDlg, and only when progress is wanted.
                if (checkServerResponse(json, "Deliver", new String[]{}, true) != 0) {
                    if (isShowProgress) {
                        int error_code = json.optInt(SERVER_ERROR_CODE_NAME);
                        showPurchaseErrorDlg(purchase, "error code " + error_code);
                    }

                    return;
                }
                Log.d(TAG, "Verify and deliver success : " + purchase + ", result: " + json);


                String remark = json.optString("remark");
                // One success notification per product in the purchase, each carrying the server's
                // remark text, which may be empty.
                List<String> skus = purchase.getProducts();
                for (String sku : skus) {
                    UnityChatPlugin.notifyPaySuccess(sku, remark);
                }
                UnityApplication.application.paid(mItemId, mItemName, 1, mItemPrice);
                // The cached game order id is removed only after a successful delivery; failed
                // deliveries keep it for a later retry.
                RemoveGameOrderIdFromCache(purchase.getOrderId());
                if (isShowProgress) {
                    Toast.makeText(_parentActvity.getApplicationContext(), getString("paymet_done_ok"), Toast.LENGTH_LONG).show();
                }

            }
        }.execute();

    }

    /**
     * Restarts billing only from a fully torn-down state, meaning no client and STATE_NONE, as
     * left by cleanBillingHelper or dispose. Unlike init, it skips setup when a client object
     * still exists.
     */
    public void reInit(Activity parentActivity) {
        _parentActvity = parentActivity;
        if (!_isInited && mBillingClient == null && getState() == STATE_NONE) {
            doInit(false);
        }
    }

    /**
     * Builds a billing client with pending purchases enabled for one-time products and connects it
     * asynchronously. A successful setup marks billing supported and either runs a queued task or
     * queries the inventory. A failed setup tears the client down so doPayment can try again. A
     * thrown error marks billing unsupported for good.
     */
    protected void doInit(final Boolean isShowProgress) {
        // Once billing is known to be unsupported, no further setup is attempted.
        if (_isInited && !_isSupport) {
            return;
        }
        JSONObject initJson = new JSONObject();
        try {
            initJson.put("packageName", _parentActvity.getApplicationContext().getPackageName());
        } catch (JSONException e1) {
        }
        setState(STATE_INITING);
        try {
            PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();

            mBillingClient = BillingClient.newBuilder(_parentActvity)
                    .setListener(this)
                    .enablePendingPurchases(params)
                    .build();

            if (isShowProgress) {
                showProcessDlg();
            }
            mBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                    // Set to idle before the result check so the queue runner and queryInventory
                    // are allowed to start.
                    setState(STATE_IDLE);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        _isInited = true;
                        // if we were disposed of in the meantime, quit.
                        if (mBillingClient == null) return;
                        _isSupport = true;
                        Log.d(TAG, "Setup successful. ");
                        // nothing pending: query the inventory
                        if (!processPendingPurchaseOrPayment(isShowProgress)) {
                            queryInventory(isShowProgress);
                        }
                    } else {
                        Log.e(TAG, "Setup failed. Response code: " + billingResult.getResponseCode());
                        // Leaves state NONE with no client, which is the condition under which
                        // doPayment and reInit retry setup.
                        cleanBillingHelper();

                        if (isShowProgress) {
                            complainIAbResult(billingResult);
                        }


                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only _isInited is reset; the client is kept, so a later init call builds a
                    // new client through doInit.
                    _isInited = false;
                }
            });

        } catch (Throwable e) {
            // we do not support in app billing
            _isInited = true;
            _isSupport = false;
            e.printStackTrace();
            removeProgressDlg();
        }
    }

    /**
     * Public trigger for an inventory refresh. It does nothing silently unless billing is ready
     * and idle.
     */
    public void QueryInventory() {
        if (_isInited && _isSupport) {
            if (getState() == STATE_IDLE) {
                queryInventory(false);
            }
        }
    }

    /**
     * Replaces the queue with the fresh list of unconsumed purchases. Only the first one starts
     * delivery; the rest are queued because the state is no longer idle. Example: three owned
     * purchases give one POST now and two entries in _pendingPurchaseList, run one after each
     * consume.
     */
    protected void queryInventoryCB2(final boolean isShowProgress, List<Purchase> purchases) {
        Log.d(TAG, "Initial inventory query finished; "
                + " Not comsumed Pachase Size: " + (purchases != null ? purchases.size() : 0));
        _pendingPurchaseList.clear();
        if (purchases != null && !purchases.isEmpty()) {
            for (Purchase p : purchases) {
                processPurchase(p, isShowProgress);
            }
        } else {
            Log.i(TAG, "try to process next task after init");
        }
    }

    /**
     * Requests details for every id in moreSkus, caches them, reports their prices, and then
     * fetches owned purchases again for delivery. The billing callbacks run later, so the try
     * block only covers exceptions thrown while the request is being issued.
     */
    protected void queryInventoryCB1(final boolean isShowProgress) {
        try {

            List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
            for (String sku : moreSkus) {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

                products.add(product);
            }


            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(
                                BillingResult billingResult,
                                QueryProductDetailsResult queryProductDetailsResult) {
                            setState(STATE_IDLE);

                            // if we were disposed of in the meantime, quit.
                            if (mBillingClient == null) {
                                return;
                            }

                            // Any response other than OK leaves the requested ids and the cache
                            // untouched.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                // handle error
                                complainIAbResult(billingResult);
                                return;
                            }
                            if ((queryProductDetailsResult == null) || queryProductDetailsResult.getProductDetailsList() == null ||
                                    queryProductDetailsResult.getProductDetailsList().size() <= 0) {
                                // handle error
                                Log.e(TAG, "Production List is empty");
                                return;
                            }

                            Log.d(TAG, "Query inventory was successful.");

                            // Newer details replace any older entry for the same product id.
                            for (ProductDetails details : queryProductDetailsResult.getProductDetailsList()) {
                                if (mProductDetailsCache.containsKey(details.getProductId())) {
                                    mProductDetailsCache.remove(details.getProductId());
                                }
                                mProductDetailsCache.put(details.getProductId(), details);
                            }

                            {
                                // collect the formatted price of each requested item
                                HashMap<String, String> skuPrices = new HashMap<String, String>();
                                // Only requested ids that now have cached details are reported. An
                                // id without a one-time offer is reported with an empty price
                                // string.
                                for (int i = 0; i < moreSkus.size(); ++i) {
                                    final String id = moreSkus.get(i);
                                    ProductDetails detail = mProductDetailsCache.get(id);
                                    if (detail != null) {
                                        String price = detail.getOneTimePurchaseOfferDetails() != null ? detail.getOneTimePurchaseOfferDetails().getFormattedPrice() : "";
                                        Log.d("tttt", id + "=" + price);
                                        skuPrices.put(id, price);
                                    }
                                }
                                if (!skuPrices.isEmpty()) {
                                    UnityChatPlugin.onGetSkuDetailPrice(skuPrices);
                                }
                            }

                            // Reached only on a successful, non-empty result, so the ids stay
                            // queued for the next query after a failure.
                            moreSkus.clear();

                            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                            mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                                // get user's owned items and re-verify it to server
                                @Override
                                public void onQueryPurchasesResponse(
                                        BillingResult billingResult,
                                        List<Purchase> purchases) {

                                    queryInventoryCB2(isShowProgress, purchases);

                                }
                            });
                        }
                    });
        } catch (IllegalStateException e) {
            complain(getString("payment_busy"));
        }

    }

    /**
     * Fetches owned one-time purchases. Any queued product ids take the details path in
     * queryInventoryCB1; otherwise the purchases found here are delivered at once.
     */
    protected void queryInventory(final boolean isShowProgress) {
        Log.d(TAG, "Querying inventory.");
        if (isShowProgress) {
            showProcessDlg();
        }
        // Blocks doPayment and other queries until one of the callbacks sets idle again.
        setState(STATE_GETTING_INVENTORY);
        try {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            // With requested ids, the call leads into the product-details query, and owned
            // purchases are delivered from the second query in queryInventoryCB1. With none, the
            // purchases returned here are delivered.
            mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(
                        BillingResult billingResult,
                        List<Purchase> purchases) {
                    if (moreSkus.size() > 0) {
                        queryInventoryCB1(isShowProgress);
                    } else {
                        // Idle must be set before queryInventoryCB2 so its first purchase is
                        // delivered rather than queued.
                        setState(STATE_IDLE);
                        queryInventoryCB2(isShowProgress, purchases);
                    }
                }
            });
        } catch (IllegalStateException ee) {
            complain(getString("payment_busy"));
        }
    }

    /**
     * Launches the purchase screen for one product, with the game's order id attached as the
     * flow's account identifier. The outcome arrives in onPurchasesUpdated. The state stays
     * PURCHASING, which dismisses the progress dialog.
     */
    public void lauchBillingFlowMe(ProductDetails details, String orderId) {
        setState(STATE_PURCHASING_IAP_ITEM);
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(details)
                        .build();
        productDetailsParamsList.add(productDetailsParams);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(orderId)
                .build();
        setState(STATE_PURCHASING_IAP_ITEM);
        mBillingClient.launchBillingFlow(_parentActvity, billingFlowParams);
    }

    /**
     * Unparsable or null prices fall back to 0. Example: "4.99" stores 4.99, while "abc" logs an
     * error and stores 0.
     */
    public void setPayItemInfo(String itemId, String itemName, String itemPrice) {
        mItemId = itemId;
        mItemName = itemName;
        try {
            mItemPrice = Double.parseDouble(itemPrice);
        } catch (Exception ex) {
            Log.e(TAG, "parse double value error for > " + itemPrice);
            mItemPrice = 0;
        }
    }


    /**
     * The data string is posted unchanged as the UTF-8 body to URL_REQUEST. The server must answer
     * with orderId and item, and item is the product id passed to the billing flow.
     */
    public void doPayment(final String data, Boolean fromPending) {
        Log.i(TAG, "GooglePaymentManager.java.doPayment() with string " + data);

        if (!_isSupport && _isInited) {
            complain(getString("payment_not_support"));
            return;
        }
        // First payment after a failed or missing setup: the request is queued and setup is
        // started with progress shown, and a successful setup replays it through
        // processPendingPurchaseOrPayment.
        if (!fromPending && (mBillingClient == null && getState() == STATE_NONE)) {
            _pendingPaymentDataList.add(data);
            Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
            showProcessDlg();
            doInit(true);
            return;
        }

        // Only one payment or delivery step at a time; a second request while busy is rejected,
        // not queued.
        if (getState() != STATE_IDLE) {
            complain(getString("payment_busy"));
            return;
        }

        if (!fromPending) {
            showProcessDlg();
        }
        mIsFromPending = fromPending;

        setState(STATE_GETTING_PAYMENT_ORDER);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... args) {
                try {
                    String response = new Http.HttpBuilder(UnityChatPlugin.HttpHost)
                            .queryString("r", URL_REQUEST)
                            .body(data.getBytes("utf-8"))    // encode using utf-8
                            .post();
                    return new JSONObject(response);
                } catch (Exception e) {
                    Log.e(TAG, "get order id failed " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                if (null == json) {
                    setState(STATE_IDLE);
                    complain(getString("payment_order_null_json"));
                    return;
                }

                // Requires both orderId and item in addition to a zero error_code; any failure
                // returns to idle with a dialog already shown.
                if (checkServerResponse(json, getString("payment_step_order"), new String[]{"orderId", "item"}, false) != 0) {
                    setState(STATE_IDLE);
                    return;
                }
                final String skuId = json.optString("item");
                final String orderId = json.optString("orderId");
                // Stored before the billing flow starts so the purchase that comes back can carry
                // it to the server.
                currentOrderId = orderId;
                ProductDetails details = mProductDetailsCache.get(skuId);
                Log.d(TAG, "launchBillingFlow for " + skuId);
                if (details != null) {
                    lauchBillingFlowMe(details, orderId);
                } else {
                    List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();

                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

                    products.add(product);

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(products)
                                    .build();
                    Log.d(TAG, "cache missing , queryProductDetailsAsync for " + skuId);
                    setState(STATE_GETTING_INVENTORY);
                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(
                                        BillingResult billingResult,
                                        QueryProductDetailsResult queryProductDetailsResult) {
                                    setState(STATE_IDLE);
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        Log.e(TAG, "query:" + billingResult.getDebugMessage());
                                        complainIAbResult(billingResult);
                                        return;
                                    }
                                    // Uses the first returned entry only when its id matches the
                                    // requested one; any other answer ends the payment with a
                                    // dialog.
                                    if ((queryProductDetailsResult != null) && queryProductDetailsResult.getProductDetailsList().size() > 0 &&
                                            queryProductDetailsResult.getProductDetailsList().get(0).getProductId().equals(skuId)) {
                                        ProductDetails details = queryProductDetailsResult.getProductDetailsList().get(0);
                                        mProductDetailsCache.put(skuId, details);
                                        lauchBillingFlowMe(details, orderId);
                                    } else {
                                        Log.e(TAG, "Query Production from Google end up with  Emtpy response");
                                        complain("Query Production from Google end up with  Emtpy response");
                                    }
                                }

                            });
                }
            }
        }.execute();

    }

    /**
     * Ends the connection and resets the flags so that a later init or reInit performs a full
     * setup again.
     */
    public void dispose() {
        cleanBillingHelper();
        setState(STATE_NONE);
        _isInited = false;
    }

    /**
     * Ids are always queued, even when no query can run now. A blocked call leaves them for the
     * next queryInventory, for example the one that follows setup when no task is pending.
     */
    public void getSkuDetail(ArrayList<String> skus) {
        moreSkus.addAll(skus);
        Log.d(TAG, "_isSupport=" + _isSupport + " _isInited=" + _isInited);
        // Add more sku for query
        if (!_isSupport && _isInited) {
            return;
        }
        if (getState() != STATE_IDLE) {
            return;
        }
        queryInventory(false);
    }

    /**
     * Receives the outcome of every billing flow launched by lauchBillingFlowMe. Success delivers
     * each purchase, a cancel notifies the game, an already-owned item triggers an inventory
     * refresh, and other codes show the library's message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Returns to idle first so processPurchase delivers instead of queueing, and so the dialog
        // from the payment step is dismissed.
        setState(STATE_IDLE);
        if (billingResult == null) {
            // A null result or a null purchase list is reported to the game as a cancellation,
            // using product id "cancelled" and remark "0".
            UnityChatPlugin.notifyPaySuccess("cancelled", "0");
            Log.d(TAG, "Pay Purchase finished: billingResult  is null");
            return;
        }
        if (purchases == null) {
            UnityChatPlugin.notifyPaySuccess("cancelled", "0");
            Log.d(TAG, "[doPayment] Purchase finished, billingResult : " + billingResult.toString() + " | purchase :  is null");
            Log.d(TAG, "billingResult.getResponseCode : " + billingResult.getResponseCode());
            return;
        }


        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "onPurchases ok");
            for (Purchase purchase : purchases) {
                List<String> skus = purchase.getProducts();
                for (String sku : skus) {
                    Log.e(TAG, "processPurchase for " + sku);
                }
                // Each purchase goes through delivery; all but the first are queued because
                // delivery moves the state off idle.
                processPurchase(purchase, !mIsFromPending);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            UnityChatPlugin.notifyPaySuccess("cancelled", "0");
            // Handle an error caused by a user cancelling the purchase flow.
            Log.e(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Refreshing the inventory finds the owned, unconsumed purchase and delivers it, after
            // which the consume frees the product for buying again.
            Log.e(TAG, "onPurchasesUpdated() - ITEM_ALREADY_OWNED queryInventory");
            // items already owned by the customer: query them again
            queryInventory(!mIsFromPending);
        } else {
            Log.e(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
            complainIAbResult(billingResult);
        }
    }

    /**
     * Writes with commit, which waits for the write to finish, so the mapping is on disk before
     * the delivery POST starts. Any error is ignored.
     */
    public void CacheGameOrderId(String billOrderId, String gameOrderId) {
        try {
            UnityPlayer.currentActivity.getSharedPreferences(GOOGLE_PAYMENT_CACHE, Context.MODE_PRIVATE)
                    .edit().putString(billOrderId, gameOrderId).commit();
        } catch (Throwable t) {

        }
    }

    /**
     * Called only after a successful delivery; any error is ignored.
     */
    public void RemoveGameOrderIdFromCache(String billOrderId) {
        try {
            UnityPlayer.currentActivity.getSharedPreferences(GOOGLE_PAYMENT_CACHE, Context.MODE_PRIVATE)
                    .edit().remove(billOrderId).commit();
        } catch (Throwable t) {

        }
    }

    /**
     * Returns an empty string when no entry exists or the read fails, which processPurchase treats
     * as having no game order id.
     */
    public String GetGameOrderIdFromCache(String billOrderId) {
        String gameOrderId = "";
        try {
            gameOrderId = UnityPlayer.currentActivity.getSharedPreferences(GOOGLE_PAYMENT_CACHE, Context.MODE_PRIVATE)
                    .getString(billOrderId, "");
        } catch (Throwable t) {

        }
        return gameOrderId;
    }

    /**
     * Only logs the call.
     */
    public void TriggerGPGInAppOffer() {
        Log.e(TAG, "TriggerGPGInAppOffer()");
    }

}
