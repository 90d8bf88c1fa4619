/*
 * Events a Q5MainActivity listener receives; the activity calls each method on every registered
 * listener, in registration order, after its own super call.
 */
package com.privolin.game.lifecallback;

import android.content.Intent;
import android.content.res.Configuration;

public interface SDKLifeCallback {
    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onDestroy();

    void onPause();

    void onResume();

    void onStart();

    void onStop();

    void onRestart();

    void onWindowFocusChanged(boolean hasFocus);
}
