/*
 * Restores push alert state through PushAlerts whenever the application process starts.
 */
package com.dralevik.mobile;

import android.app.Application;

public final class DralevikApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        PushAlerts.restore(this);
    }
}
