// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), the host that loads this
// plug-in. It holds the current activity and logs each message the engine would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
