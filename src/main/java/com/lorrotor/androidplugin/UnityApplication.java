package com.lorrotor.androidplugin;

import android.app.Application;
import android.util.Log;

public class UnityApplication extends Application {
    static final String TAG = "UnityApplication";
    public static UnityApplication application = null;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    /**
     * Records a delivered sale. No analytics SDK is linked, so the sale is logged.
     */
    public void paid(String itemId, String itemName, int count, double price) {
        Log.i(TAG, "paid " + itemId + " (" + itemName + ") x" + count + " at " + price);
    }
}
