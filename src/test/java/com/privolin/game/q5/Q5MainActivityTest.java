/*
 * Checks Q5MainActivity as the app's launcher activity. It must become the current activity for
 * Unity and for itself, and fan every lifecycle callback out to registered SDKLifeCallback
 * listeners in registration order. Its visible flag must follow window focus and pause, and
 * restartGame must schedule a relaunch alarm and end the process. SDKCallback must format messages
 * for Unity as JSON. The launch helper is shared with PermissionRequestTest, and Recorder writes
 * each event, prefixed with its own name, into one shared list so that order across listeners can
 * be compared.
 */
package com.privolin.game.q5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;

import com.privolin.game.lifecallback.SDKLifeCallback;
import com.privolin.game.utils.SDKCallback;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Q5MainActivityTest {

    /** Starts the app's launcher activity as Android does, from the manifest's launch intent. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // Bugly's handler would end the test JVM on any later uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launch intent, so setUp's cast fails if the
        // launcher is not Q5MainActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate and resume, as a real
        // launch would.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private Q5MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = (Q5MainActivity) launch().get();
    }

    @Test
    public void launcherStartsQ5MainActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, Q5MainActivity.getCurrentActivity());
    }

    private static class Recorder implements SDKLifeCallback {
        private final String name;
        private final List<String> calls;

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        private void add(String event) {
            calls.add(name + " " + event);
        }

        public void onConfigurationChanged(Configuration newConfig) { add("config " + newConfig.fontScale); }
        /**
         * data.getAction() throws on a null intent; driveThroughAllEvents always passes one.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) { add("result " + requestCode + " " + resultCode + " " + data.getAction()); }
        public void onNewIntent(Intent intent) { add("intent " + intent.getAction()); }
        public void onDestroy() { add("destroy"); }
        public void onPause() { add("pause"); }
        public void onResume() { add("resume"); }
        public void onStart() { add("start"); }
        public void onStop() { add("stop"); }
        public void onRestart() { add("restart"); }
        public void onWindowFocusChanged(boolean hasFocus) { add("focus " + hasFocus); }
    }

    private static void driveThroughAllEvents(Q5MainActivity activity) {
        // A copy keeps the activity's own configuration unchanged, and fontScale 2 makes the event
        // show up as "config 2.0".
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.fontScale = 2f;
        activity.onConfigurationChanged(config);
        // RESULT_OK is -1, which is why the expected entry reads "result 7 -1 result".
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent("result"));
        activity.onNewIntent(new Intent("push"));
        // The lifecycle methods are called directly rather than through the controller, so each
        // event reaches each listener exactly once.
        activity.onStart();
        activity.onResume();
        activity.onWindowFocusChanged(true);
        activity.onPause();
        activity.onStop();
        activity.onRestart();
        activity.onDestroy();
    }

    @Test
    public void lifecycleEventsReachEveryRegistrationInOrder() throws Exception {
        List<String> calls = new ArrayList<>();
        Recorder a = new Recorder("A", calls);
        activity.setListener(a);
        activity.setListener(new Recorder("B", calls));
        // Registering a twice is kept: every event must arrive as A, B, A, so duplicates are
        // neither dropped nor reordered.
        activity.setListener(a);

        driveThroughAllEvents(activity);

        List<String> expected = new ArrayList<>();
        for (String event : Arrays.asList("config 2.0", "result 7 -1 result", "intent push", "start", "resume",
                "focus true", "pause", "stop", "restart", "destroy")) {
            expected.addAll(Arrays.asList("A " + event, "B " + event, "A " + event));
        }
        assertEquals(expected, calls);

        // With no listener registered the same events fail nowhere.
        driveThroughAllEvents((Q5MainActivity) launch().get());
    }

    @Test
    public void visibleOnlyWhileTheWindowHasFocusSincePause() {
        // Gaining focus makes the activity visible; pausing clears that, and resume alone does not
        // restore it until focus returns.
        activity.onWindowFocusChanged(true);
        assertTrue(Q5MainActivity.isActivityVisible());
        activity.onPause();
        assertFalse(Q5MainActivity.isActivityVisible());
        activity.onResume();
        assertFalse(Q5MainActivity.isActivityVisible());
    }

    private void assertRestartScheduled(long before, int delay) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The alarm time falls between the two clock reads plus the delay; with before 1000 and
        // delay 200, it must lie between 1200 and now + 200.
        assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Q5MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clearing the killed processes lets the second restart be checked from a clean state.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void restartSchedulesTheLaunchIntentAndEndsTheProcess() {
        long before = System.currentTimeMillis();
        activity.restartGame();
        // Without an argument, restartGame must use a 200 ms delay.
        assertRestartScheduled(before, 200);

        before = System.currentTimeMillis();
        activity.restartGame(1000);
        assertRestartScheduled(before, 1000);
    }

    @Test
    public void unityCallbackSendsJsonToTheConfiguredObject() {
        // The arguments are the code, the eventType and the message, and the JSON must list
        // eventType, code and message in that order, sent to the default GameManager receiver.
        SDKCallback.unityCallback4QSDK(-1, 1000, "bye");
        assertEquals("GameManager.OnQSdkCallback({\"eventType\":1000,\"code\":-1,\"message\":\"bye\"})",
                ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }
}
