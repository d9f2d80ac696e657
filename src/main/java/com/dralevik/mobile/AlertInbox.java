package com.dralevik.mobile;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

// Interim skeleton: replaced by the full alert inbox.
final class AlertInbox {
    private final MainActivity app;
    AlertInbox(MainActivity app) { this.app = app; }
    View tools(boolean light) { return new TextView(app); }
    void paint() {}
    void reset() {}
    void pause() {}
    void scope(boolean company) {}
    void resume() {}
    void poll() {}
    void mark(String event, boolean company) {}
    void show(boolean company, int page) {}
    void watch(View view, Runnable refresh) {}
    void watchResource(View view, Runnable refresh, String path) {}
    void receivedResource(View view, String path, JSONObject value) {}
}
