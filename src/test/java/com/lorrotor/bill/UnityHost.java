package com.lorrotor.bill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.StoreAccount;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.unity3d.player.UnityPlayer;

import gameserver.PaymentServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Joins the payment manager as the engine does: an Activity as UnityPlayer.currentActivity, and
 * UnityChatPlugin.HttpHost at the payment server stand-in. The manager's state is static, so each
 * host starts a new one.
 */
class UnityHost {
    final Activity activity;
    final PaymentServer server;
    final PaymentManagerGooglePlay manager;

    UnityHost() throws Exception {
        PaymentManagerGooglePlay._instance = null;
        Field currentOrderId = PaymentManagerGooglePlay.class.getDeclaredField("currentOrderId");
        currentOrderId.setAccessible(true);
        currentOrderId.set(null, "");
        StoreAccount.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        server = new PaymentServer();
        UnityChatPlugin.HttpHost = server.url();
        manager = PaymentManagerGooglePlay.getSingleton();
    }

    /** Runs the main looper, background HTTP included, until the manager rests. */
    void awaitIdle() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int state = manager.getState();
            if (state == PaymentManagerGooglePlay.STATE_IDLE || state == PaymentManagerGooglePlay.STATE_NONE) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the manager is still busy in state " + manager.getState());
    }

    /** What reached the engine, as the UnityPlayer stand-in logged it. */
    List<String> engineMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
