// Stand-in for the push service's client library: whoever plays the push service's part hands
// the token and data messages to these callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    /**
     * Binding gives null in this stub, while the real service returns its own binder.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
