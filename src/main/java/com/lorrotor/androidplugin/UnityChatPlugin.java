package com.lorrotor.androidplugin;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the values the engine sets and sends the plug-in's reports back to the engine.
 */
public class UnityChatPlugin {
    static final String UNITY_OBJECT = "UnityChatPlugin";
    // The game server's base address; requests add their route as the "r" query parameter.
    public static String HttpHost = "";
    public static String uin = null;
    public static boolean isSOHA = false;
    public static String sohaAccessToken = "";

    public static String GetSohaAccessToken() {
        return sohaAccessToken;
    }

    public static void notifyPaySuccess(String sku, String remark) {
        JSONObject message = new JSONObject();
        try {
            message.put("sku", sku);
            message.put("remark", remark);
        } catch (JSONException e) {
        }
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnPaySuccess", message.toString());
    }

    public static void onGetSkuDetailPrice(HashMap<String, String> prices) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnGetSkuDetailPrice", new JSONObject(prices).toString());
    }
}
