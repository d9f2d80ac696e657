/*
 * Forwards Firebase Cloud Messaging events to PushAlerts: each new registration token goes to
 * renew, and each received message's data map goes to receive.
 */
package com.dralevik.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class DralevikPushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushAlerts.renew(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushAlerts.receive(this, message.getData());
    }
}
