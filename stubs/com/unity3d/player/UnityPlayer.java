/*
 * Stand-in for Unity's player (the Unity engine is not rebuilt here): UnitySendMessage writes one
 * log line per message, naming the game object, the method and the message, which is how a run or
 * a test sees what the game receives.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
