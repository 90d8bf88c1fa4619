package com.drasano.sdk;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class NotificationListener extends GcmListenerService {
    
    /*
     * Called when a new GCM message comes in; shows it as a notification
     * that opens the app's launcher activity when clicked.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
    	ApplicationInfo info = this.getApplicationInfo();
    	
    	// notification parameters
    	CharSequence title = data.getString("title");
    	// The title falls back from the "title" key to the notification title key, then to the app
    	// label.
    	if(title == null) title = data.getString("gcm.notification.title");
    	if(title == null) title = getPackageManager().getApplicationLabel(info);
    	
    	String message = data.getString("message");
    	// The message has no final fallback and may stay null, leaving the notification without
    	// body text.
    	if(message == null) message = data.getString("gcm.notification.body");
    	
        // get the notification manager
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // create the notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setDefaults(NotificationCompat.DEFAULT_ALL) // use all (ringtone, vibration, lights)
                        .setSmallIcon(info.icon)// use the application icon
                        .setContentTitle(title) // the title
                        .setContentText(message); // the text

        // create an intent to open the app's launcher activity when the notification is clicked
        android.content.Intent mainActivityIntent = new android.content.Intent();
        String packageName = getApplicationContext().getPackageName();
        // Assumes the package has a launcher activity, since getLaunchIntentForPackage returns
        // null otherwise.
        String mainActivityClassName = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();

        mainActivityIntent.setComponent(new ComponentName(packageName, mainActivityClassName));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and the fixed id 1 in
        // notify makes each message replace the previous notification.
        android.app.PendingIntent contentIntent = android.app.PendingIntent.getActivity(this,
                0, mainActivityIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        // notify the notification manager that a new event have occurred
        notificationManager.notify(1, mBuilder.build());
    }
}
