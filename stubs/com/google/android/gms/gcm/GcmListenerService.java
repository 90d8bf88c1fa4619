// A plain stand-in for Google Play services' GCM listener service, not the service: Google Play
// services calls onMessageReceived when a push arrives, and a subclass overrides it.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Unlike Google Play services' service, nothing here dispatches pushes; tests call
 * onMessageReceived directly.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
