/*
 * Hosts the Unity player and relays activity events to listeners added with setListener, each
 * after the activity's own super call. It also drives a chained permission request:
 * requestPermission parses a '#'-separated list of indexes into codes and asks PermissionUtils for
 * the first one. mPermissionGrant then advances begin_index on every grant until the list runs
 * out, and Unity is told all were granted. restartGame relaunches the app after a delay.
 */
package com.privolin.game.q5;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.privolin.game.lifecallback.SDKLifeCallback;
import com.privolin.game.utils.PermissionUtils;
import com.privolin.game.utils.SDKCallback;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class Q5MainActivity extends UnityPlayerActivity {

    private static final String TAG = "Q5MainActivity";

    /**
     * False after onPause and set true only when the window gains focus; onResume alone does not
     * set it, and losing focus without a pause leaves it true.
     */
    private static boolean mIsActivityVisible = false;
    /**
     * Set in onCreate to the newest instance; no lifecycle method here resets it.
     */
    private static Activity mCurrentActivity = null;
    /**
     * Permission indexes as strings, shared by requestPermission and mPermissionGrant; static, so
     * a new request replaces any sequence in progress.
     */
    private static String[] codes = new String[0];
    /**
     * Index into codes of the permission now being requested.
     */
    private static int begin_index = 0;
    /**
     * PermissionUtils calls this when the permission at the current index is already held or has
     * just been granted; the requestCode argument is not read, only begin_index drives the chain.
     * Trace for codes {"0","2"}: a grant moves begin_index to 1 and requests index 2, the next
     * grant moves it to 2, which equals the length, so onGrantedAll runs. A denial never reaches
     * here, so the chain waits at the same index.
     */
    private static PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            begin_index++;
            if (begin_index < codes.length) {
                // The listener is static, so it reaches the activity through
                // UnityPlayer.currentActivity rather than an instance.
                PermissionUtils.requestPermission(UnityPlayer.currentActivity, Integer.parseInt(codes[begin_index]), mPermissionGrant);
            } else {
                Log.i(TAG, "==opened all permissions");
                PermissionUtils.onGrantedAll();
            }
        }
    };
    //Bugly init id
    public static final String ANDROID_APPID = "YOUR_BUGLY_APP_ID";
    /**
     * Stays null until the first setListener call, which is why every forwarding method checks for
     * null.
     */
    private List<SDKLifeCallback> mSDKCallList = null;


    /**
     * SDK生命周期回调
     */
    public void setListener(SDKLifeCallback callback) {
        Log.d(TAG, "setListener");
        if (mSDKCallList == null) {
            mSDKCallList = new ArrayList<>();
        }
        // Duplicates are not filtered: a callback added twice receives each event twice.
        mSDKCallList.add(callback);
        Log.d(TAG, "sdk call list length is: " + mSDKCallList.size());
    }


    public static boolean isActivityVisible() {
        return mIsActivityVisible;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "activity onCreate");
        CrashReport.initCrashReport(getApplicationContext(), ANDROID_APPID, false);
        mCurrentActivity = this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "activity onConfigurationChanged");
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "activity onDestroy");
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onDestroy();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "activity onNewIntent");
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onNewIntent(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "activity onPause");
        mIsActivityVisible = false;
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "activity onResume");
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onResume();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "activity onActivityResult");
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "activity onRestart");
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onRestart();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "activity onStart");
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onStart();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "activity onStop");
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onStop();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "activity onRequestPermissionsResult");
        // Passing the same mPermissionGrant means a grant reported by the system continues the
        // chain just as an already-held permission does.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "activity onWindowFocusChanged");
        if (hasFocus) {
            mIsActivityVisible = true;
        }
        if (mSDKCallList != null) {
            for (int index = 0; index < mSDKCallList.size(); index++) {
                mSDKCallList.get(index).onWindowFocusChanged(hasFocus);
            }
        }
    }

    /**
     * 依次申请 codeList（以 # 分隔的权限序号）中的权限
     */
    public void requestPermission(String codeList, String gameObject, String methodName) {
        Log.d(TAG, "requestPermission, codeList: " + codeList + "; gameObject: " + gameObject + "; methodName: " + methodName);
        // The Unity receiver named here is used later by onGrantedAll when the whole list has been
        // granted.
        SDKCallback.objectNameOfQSDK = gameObject;
        SDKCallback.methodNameOfQSDK = methodName;
        Log.d(TAG, "requestPermission codeList is : " + codeList);
        // For "1#4" codes becomes {"1","4"}; each entry is parsed with Integer.parseInt only when
        // it is reached.
        codes = codeList.split("#");
        // Resetting to zero lets Unity start a fresh sequence even if an earlier one stopped on a
        // denial.
        begin_index = 0;
        PermissionUtils.requestPermission(UnityPlayer.currentActivity, Integer.parseInt(codes[begin_index]), mPermissionGrant);
    }

    public boolean checkRecordPermission() {
        return PermissionUtils.checkRecordPermission(UnityPlayer.currentActivity);
    }

    public void restartGame() {
        // Default delay of 200 ms before the relaunch alarm fires.
        restartGame(200);
    }

    public void restartGame(int delay) {
        try {
            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, mStartActivity, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC alarm on wall-clock time: the system fires the launch intent delay milliseconds
            // from now, after this process has been killed below.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);
            this.finish();
            // Finishing and then killing the process leaves only the pending alarm to start the
            // app again.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            // Any exception from building or scheduling the intent is only logged, and the game
            // keeps running.
            Log.e("Exit Error", e.getMessage());
        }

    }

}
