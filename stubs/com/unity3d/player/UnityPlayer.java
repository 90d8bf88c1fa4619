// A plain stand-in for the Unity engine's player, not the engine: it holds the current activity
// and logs each message that the engine would hand to a game object's method.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /**
     * Only logs the call, where Unity delivers it to the game object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
