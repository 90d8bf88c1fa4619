/*
 * Checks, under Robolectric, that a push handed to NotificationListener's onMessageReceived
 * becomes one posted notification. setUp creates the service and keeps the shadow of its
 * NotificationManager. receive packs alternating key and value strings into a Bundle, delivers it,
 * asserts that exactly one notification exists and returns the one with id 1. assertTexts reads
 * the title and text back from the notification extras. The tests check which Bundle keys supply
 * the title and text, and which icon and activity the notification uses.
 */
package com.drasano.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.privolin.game.q5.Q5MainActivity;
import com.privolin.game.q5.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    private NotificationListener service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // create() runs onCreate, so the service has a context before getSystemService is called
        // on it.
        service = Robolectric.buildService(NotificationListener.class).create().get();
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification receive(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException at i
        // + 1; ("title", "Siege", "message", "x") makes two puts.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived("sender", data);
        // Asserting size 1 on every call means a second message must replace the first under id 1
        // rather than add another notification.
        assertEquals(1, notifications.size());
        return notifications.getNotification(1);
    }

    private static void assertTexts(Notification notification, String title, String text) {
        // String.valueOf turns a missing extra into "null", so the assertion fails with a readable
        // mismatch instead of a NullPointerException.
        assertEquals(title, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void messageShowsAsNotificationThatOpensTheGame() {
        // Both "title" and "gcm.notification.title" are present, and the plain "title" key must
        // win.
        Notification notification = receive("title", "Siege", "message", "Your castle is under attack", "gcm.notification.title", "other");
        assertTexts(notification, "Siege", "Your castle is under attack");
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        assertEquals(Q5MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void titleAndTextFallBackAndEachMessageReplacesTheLast() {
        assertTexts(receive("gcm.notification.title", "Harvest", "gcm.notification.body", "Crops are ready"),
                "Harvest", "Crops are ready");
        // With no title key at all, the app name becomes the title; because receive asserts size 1
        // again, this also proves the replacement.
        assertTexts(receive("message", "A new day"), service.getString(R.string.app_name), "A new day");
    }
}
