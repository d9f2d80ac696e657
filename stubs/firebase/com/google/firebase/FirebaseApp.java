// Stand-in for the push service's client library: the default app with its options.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) { this.context = context; this.options = options; }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized.");
        return instance;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance != null) throw new IllegalStateException("Default FirebaseApp already exists.");
        instance = new FirebaseApp(context, options);
        return instance;
    }

    /**
     * Gives back the context passed to initializeApp as it is, while the real FirebaseApp keeps
     * that context's application context.
     */
    public Context getApplicationContext() { return context; }

    public FirebaseOptions getOptions() { return options; }

    public void delete() { synchronized (FirebaseApp.class) { if (instance == this) instance = null; } }
}
