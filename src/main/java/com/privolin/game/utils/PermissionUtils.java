/*
 * Requests Android runtime permissions one at a time, each identified by its index in
 * requestPermissions, and reports progress through a PermissionGrant listener. requestPermission
 * checks the current grant and calls the listener at once if it is held. Otherwise it shows a
 * rationale dialog whose allow button asks the system, or asks directly, keeping a per-permission
 * flag in the "permissionList" preferences to tell a first request from a repeat. The system's
 * answer comes back into requestPermissionsResult, which calls the listener on a grant and on a
 * denial shows the rationale again or a dialog leading to the system settings screen. Declining
 * any of these dialogs exits the process.
 */
package com.privolin.game.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.privolin.game.q5.R;

public class PermissionUtils {
    private static final String TAG = PermissionUtils.class.getSimpleName();

    //Unity 申请权限列表
    private final static String requestPermissions[] = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_SETTINGS
    };

    /**
     * Builds a non-cancelable dialog from HTML text: the positive button runs the given listener,
     * the negative button ends the process with System.exit(0).
     */
    private static void showMessage(Activity context, String msg, String title, String leftBtn, String rightBtn, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        Spanned message;
        // The flagged Html.fromHtml overload is used above API 24; API 24 and earlier take the
        // single-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            message = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY);
        } else {
            message = Html.fromHtml(msg);
        }
        builder.setMessage(message).setTitle(title)
                .setCancelable(false)
                .setPositiveButton(leftBtn, listener)
                .setNegativeButton(rightBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
        // The button exists only once the dialog is shown, so its color is set after show().
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    }

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    /**
     * Returns without any callback on a null activity, an index outside requestPermissions, or a
     * failed grant check. When the permission is already held, permissionGrant is called
     * synchronously within this call.
     */
    public static void requestPermission(final Activity activity, final int requestCode, final PermissionGrant permissionGrant) {
        if (null == activity) {
            return;
        }
        Log.i(TAG, "===requestPermission requestCode:" + requestCode);
        if (requestCode < 0 || requestCode >= requestPermissions.length) {
            Log.w(TAG, "requestPermission illegal requestCode:" + requestCode);
            return;
        }
        final String requestPermission = requestPermissions[requestCode];

        Log.i(TAG, "=====Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        // Below API 23 permissions are granted at install, so Unity is told everything is granted;
        // permissionGrant is not called, so a caller's remaining indexes are skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onGrantedAll();
        } else {
            //检查权限
            int checkSelfPermission;
            try {
                // Write settings is granted on its own settings screen, and only canWrite reads
                // that grant.
                checkSelfPermission = Manifest.permission.WRITE_SETTINGS.equals(requestPermission)
                        ? (Settings.System.canWrite(activity) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED)
                        : ActivityCompat.checkSelfPermission(activity, requestPermission);
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException:" + e.getMessage());
                return;
            }

            Log.i(TAG, "=====checkSelfPermission:" + checkSelfPermission);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {

                //第一次权限申请
                SharedPreferences configSP = activity.getApplication().getSharedPreferences("permissionList", Context.MODE_PRIVATE);
                boolean isFirstPermission = configSP.getBoolean(requestPermission, true);
                // Cases: a first request (flag true) shows the rationale dialog; a repeat where
                // the system offers no rationale asks the system directly; a repeat where it
                // offers one shows the dialog again.
                if (!isFirstPermission && !ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {
                    Log.i(TAG, "====shouldShowRequestPermissionRationale false===");
                    //在为步及拒绝提示申请过权限 可以直接调用权限请求接口
                    ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, requestCode);
                } else {
                    SharedPreferences.Editor editor = configSP.edit();
                    editor.putBoolean(requestPermission, false);
                    // commit writes synchronously, so the flag is stored before the dialog
                    // appears.
                    editor.commit();
                    Log.i(TAG, "====shouldShowRequestPermissionRationale true===");
                    shouldShowRationale(activity, requestCode, requestPermission);
                }
            } else {
                Log.i(TAG, "=====grant success===");
                permissionGrant.onPermissionGranted(requestCode);
            }
        }
    }

    /**
     * From API 23 the package manager's grant state decides; below that the only check is trying
     * to record.
     */
    public static boolean checkRecordPermission(Activity activity) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = activity.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } else {
            Log.d(TAG, "use checkAudioPermission for below SDK 23");
            result = checkAudioPermission();
        }
        return result;
    }

    /**
     * 用于检测是否具有录音权限 (适用于23以下)
     */
    private static boolean checkAudioPermission() {
        // Probes the microphone at 44100 Hz, mono, 16-bit: the recorder gets 100 times the minimum
        // buffer, must start and report RECORDSTATE_RECORDING, and one read of a minimum-sized
        // buffer must return more than zero samples. Each failing step releases the recorder,
        // stopping it first once started, and returns false.
        int bufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        @SuppressLint("MissingPermission") AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 100);
        short[] point = new short[bufferSize];
        int readSize = 0;
        try {
            audioRecord.startRecording();//检测是否可以进入初始状态
        } catch (Exception e) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
                Log.d(TAG, "checkAudioPermission无法进入录音初始状态");
            }
            return false;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                Log.d(TAG, "checkAudioPermission录音机被占用");
            }
            return false;
        } else {
            readSize = audioRecord.read(point, 0, point.length);
            if (readSize <= 0) {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                }
                Log.d(TAG, "checkAudioPermission1录音的结果为空");
                return false;
            }
        }
        if (audioRecord != null) {
            // A successful read ends here: the recorder is stopped and released before returning
            // true.
            audioRecord.stop();
            audioRecord.release();
            return true;
        }

        return false;
    }

    /**
     * The positive button opens this app's system settings page for action and then exits. The
     * game then starts fresh after the user changes the setting.
     */
    private static void openSettingActivity(Activity activity, String msg, String title, String ok, String cancel, String action) {
        showMessage(activity, msg, title, ok, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 跳入当前App设置界面：
                Intent intent = new Intent();
                intent.setAction(action);
                Log.d(TAG, "getPackageName(): " + activity.getPackageName());

                // Builds package:<package name>, so the settings screen opens for this app.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                System.exit(0);
            }
        });
    }

    private static void shouldShowRationale(final Activity activity, final int requestCode, final String requestPermission) {
        Log.i(TAG, "====show rational ==");
        // Both arrays are indexed by requestCode, so the message shows the permission's display
        // name in bold and its hint below it.
        String[] mPermissionsHintArray = activity.getResources().getStringArray(R.array.permissions);
        String[] mPermissionsArray = activity.getResources().getStringArray(R.array.real_perm);
        String msg = String.format("<b>%s</b><br/>%s<br/>", mPermissionsArray[requestCode], mPermissionsHintArray[requestCode]);
        showMessage(activity, msg, activity.getString(R.string.warning), activity.getString(R.string.allow), activity.getString(R.string.deny), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Allowing re-issues the system request with the same code, so the answer comes
                // back into requestPermissionsResult for the same index; denying exits through
                // showMessage.
                ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, requestCode);
                Log.d(TAG, "showMessage requestPermissions:" + requestPermission);
            }
        });
    }

    public static void onGrantedAll() {
        // Sends code SUCCESS (0) and event type PERMISSION_GRANTED (10001) to the Unity receiver
        // held in SDKCallback.
        SDKCallback.unityCallback4QSDK(SDKStatusCode.SUCCESS, SDKStatusCode.PERMISSION_GRANTED, "permissions are all granted");
    }

    /**
     * The requestCode must again be a valid index, since the permission name is looked up from it
     * rather than read from permissions.
     */
    public static void requestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, PermissionGrant permissionGrant) {
        if (null == activity) {
            return;
        }
        if (requestCode < 0 || requestCode >= requestPermissions.length) {
            Log.w(TAG, "requestPermissionsResult illegal requestCode:" + requestCode);
            return;
        }
        final String requestPermission = requestPermissions[requestCode];

        Log.i(TAG, "onRequestPermissionsResult requestCode:" + requestCode + ",permissions:" + permissions.toString() + ",grantResults:" + grantResults.toString() + ",length:" + grantResults.length);
        // Only a single-entry result that is granted counts; an empty result, as from an
        // interrupted request, takes the denial path.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "===onRequestPermissionsResult PERMISSION_GRANTED");
            permissionGrant.onPermissionGranted(requestCode);
        } else {
            Log.i(TAG, "===onRequestPermissionsResult PERMISSION NOT GRANTED:" + requestCode);

            // With a rationale available the explanation dialog is shown again; without one the
            // user is sent toward the settings screen instead of being asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {
                Log.i(TAG, "====11221shouldShowRequestPermissionRationale true===");
                shouldShowRationale(activity, requestCode, requestPermission);
            } else {
                Log.i(TAG, "====112211shouldShowRequestPermissionRationale false===");
                String[] mPermissionsArray = activity.getResources().getStringArray(R.array.real_perm);
                openSettingActivity(activity, activity.getString(R.string.should) + mPermissionsArray[requestCode] + activity.getString(R.string.add_permission), activity.getString(R.string.warning), activity.getString(R.string.setting), activity.getString(R.string.deny),
                        Manifest.permission.WRITE_SETTINGS.equals(requestPermission) ? Settings.ACTION_MANAGE_WRITE_SETTINGS : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            }
        }
    }
}
