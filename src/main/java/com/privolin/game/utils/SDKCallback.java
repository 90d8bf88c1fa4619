/*
 * Packs code, eventType and message into a JSON object and sends it with UnitySendMessage to the
 * game object and method named by the two static fields. These start as GameManager and
 * OnQSdkCallback; Q5MainActivity.requestPermission replaces them. A JSON error is only printed,
 * and nothing is sent.
 */
package com.privolin.game.utils;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKCallback {
    public static final String TAG = "Q5MainActivity";

    public static void unityCallback4QSDK(int code, int eventType, String message) {
        try {
            JSONObject resultJson = new JSONObject();
            resultJson.put("eventType", eventType);
            resultJson.put("code", code);
            resultJson.put("message", message);
            Log.d(TAG, "OnQSDkCallback json is: " + resultJson.toString());
            UnityPlayer.UnitySendMessage(objectNameOfQSDK, methodNameOfQSDK, resultJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //设置回调函数接收方法名字
    public static String objectNameOfQSDK = "GameManager";
    public static String methodNameOfQSDK = "OnQSdkCallback";
}
