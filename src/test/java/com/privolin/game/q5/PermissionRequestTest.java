/*
 * Drives Q5MainActivity.requestPermission through its dialogs and the system permission request
 * under Robolectric, then checks what reaches Unity through the stub UnityPlayer's log. The first
 * argument is a '#'-separated list of indices into the real_perm and permissions string arrays;
 * the other two name the Unity object and method that receive the result. The helpers assert the
 * rationale dialog for an index, press its allow button and check the system request that follows,
 * and answer that request by feeding back a result intent, as the system screen would. Each test
 * starts from a freshly launched activity, and restoreUnityReceiver puts back the static receiver
 * names afterwards.
 */
package com.privolin.game.q5;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Process;

import com.privolin.game.utils.SDKCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    /**
     * Captured when the test instance is built, before any test runs, so that restoreUnityReceiver
     * can put back the receiver that other tests' expected messages name.
     */
    private final String defaultObject = SDKCallback.objectNameOfQSDK;
    private final String defaultMethod = SDKCallback.methodNameOfQSDK;
    private Q5MainActivity activity;
    private Resources res;

    @Before
    public void setUp() throws Exception {
        activity = (Q5MainActivity) Q5MainActivityTest.launch().get();
        res = activity.getResources();
    }

    @After
    public void restoreUnityReceiver() {
        SDKCallback.objectNameOfQSDK = defaultObject;
        SDKCallback.methodNameOfQSDK = defaultMethod;
    }

    /**
     * Checks that the latest dialog is showing and that its title, message and both button labels
     * match the given string resources, then returns it so the caller can press a button.
     */
    private AlertDialog assertDialog(String message, int title, int positive, int negative) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(res.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(res.getString(positive), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(res.getString(negative), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    private AlertDialog assertRationale(int index) {
        // The message is the real_perm entry, a newline, the permissions entry and another
        // newline, all at the same index.
        String expected = res.getStringArray(R.array.real_perm)[index] + "\n" + res.getStringArray(R.array.permissions)[index] + "\n";
        return assertDialog(expected, R.string.warning, R.string.allow, R.string.deny);
    }

    private AlertDialog assertMicrophoneRationale() {
        // Index 2 is the one that allow expects to become a RECORD_AUDIO request.
        return assertRationale(2);
    }

    private void allow(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work posted by the click before the recorded request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code equals the permission index, 2 here.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);
    }

    /** Answers the pending system request as the system's permission screen does. */
    private void answer(int result) {
        // Robolectric records the permission request as an activity started for result; taking it
        // both yields the intent to answer and consumes it, so the next call sees the next
        // request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The platform Activity reads the names and results extras from this intent and passes
        // them to onRequestPermissionsResult.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void grantedSequenceReportsToTheGivenUnityObject() {
        // Holding READ_PHONE_STATE beforehand lets index 0 pass without a dialog, so the first
        // dialog shown is the microphone rationale.
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        activity.requestPermission("0#2", "Lobby", "OnPermission");

        allow(assertMicrophoneRationale());
        // Nothing is reported to Unity while the system request is still pending.
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
        answer(PackageManager.PERMISSION_GRANTED);

        // Once every permission is held, one message goes to the Unity object and method given in
        // the call, with eventType 10001 and code 0.
        assertEquals("Lobby.OnPermission({\"eventType\":10001,\"code\":0,\"message\":\"permissions are all granted\"})",
                ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void denialsShowTheRationaleAgainThenTheSettingsDialog() {
        activity.requestPermission("2", "Lobby", "OnPermission");
        AlertDialog first = assertMicrophoneRationale();
        allow(first);

        // With a rationale still offered, a denial must bring up a new rationale dialog, not reuse
        // the old one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        answer(PackageManager.PERMISSION_DENIED);
        AlertDialog again = assertMicrophoneRationale();
        assertNotSame(first, again);
        allow(again);

        // An interrupted request comes back with empty arrays: it counts as a denial.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AlertDialog interrupted = assertMicrophoneRationale();
        assertNotSame(again, interrupted);
        allow(interrupted);

        // Once the system offers no rationale, a denial leads to the settings dialog, whose
        // positive button is the setting label.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        answer(PackageManager.PERMISSION_DENIED);
        String name = res.getStringArray(R.array.real_perm)[2];
        AlertDialog settings = assertDialog(res.getString(R.string.should) + name + res.getString(R.string.add_permission),
                R.string.warning, R.string.setting, R.string.deny);

        // Asked before and no rationale offered: the system request goes out without a dialog.
        activity.requestPermission("2", "Lobby", "OnPermission");
        // The settings dialog is still the latest, so no dialog was built for this request.
        assertSame(settings, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
    }

    @Test
    public void writeSettingsFollowsTheGrantOnItsSettingsScreen() {
        // The user grants it on its own settings screen, as an app op that no runtime check reads.
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Index 5 is judged by the WRITE_SETTINGS app op, so MODE_ERRORED makes it look ungranted
        // and shows its rationale.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity.requestPermission("5", "Lobby", "OnPermission");
        assertRationale(5);
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());

        // With the op allowed, the same call reports to Unity straight away, exactly once.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.requestPermission("5", "Lobby", "OnPermission");
        assertEquals(1, ShadowLog.getLogsForTag("UnityPlayer").size());
    }

    @Test
    public void codeOutOfRangeAsksForNothing() {
        // Index 9 lies beyond the arrays, so the call must show no dialog, send no request and
        // report nothing.
        activity.requestPermission("9", "Lobby", "OnPermission");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
    }

    @Test
    public void recordPermissionFollowsTheGrant() {
        // Robolectric grants the app every permission that its manifest requests.
        assertTrue(activity.checkRecordPermission());
        // Removing RECORD_AUDIO from the manifest's requested list is what revokes it here, since
        // Robolectric's grant follows that list.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.remove(RECORD_AUDIO);
        info.requestedPermissions = requested.toArray(new String[0]);
        assertFalse(activity.checkRecordPermission());
    }
}
