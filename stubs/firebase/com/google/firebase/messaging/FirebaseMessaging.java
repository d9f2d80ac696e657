// Stand-in for the push service's client library. The token is issued once for this install and
// project and kept in the app's preferences; no message ever arrives from Google's servers.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * This stub gives the instance even with no default app and lets getToken fail instead; the
     * real getInstance throws IllegalStateException then.
     */
    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        FirebaseApp app;
        try { app = FirebaseApp.getInstance(); } catch (IllegalStateException error) { return Task.failed(error); }
        SharedPreferences store = app.getApplicationContext().getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String key = "token:" + app.getOptions().getProjectId();
        String token = store.getString(key, "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
            store.edit().putString(key, token).apply();
        }
        return Task.done(token);
    }
}
