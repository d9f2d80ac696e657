/*
 * Remembers which business workspace the user chose, agency ("agent") or company ("corporate"), in
 * private preferences under "role", and sends navigation to the matching sign-in, account or
 * bookings screen. Changing the role clears the push token, unregisters the old token on the
 * server when signed in, and re-registers push for a non-empty role. The chooser shows a bundled
 * HTML page with network loads blocked and turns taps on its two known links into a role choice.
 */
package com.dralevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BusinessScreen {
    private final MainActivity app;
    private final SharedPreferences preferences;

    BusinessScreen(MainActivity activity) {
        app = activity;
        preferences = activity.getSharedPreferences("business-workspace", Activity.MODE_PRIVATE);
    }

    /**
     * Static so callers without an instance can read the role; an empty string means no workspace
     * has been chosen.
     */
    static String workspace(Context context) {
        return context.getSharedPreferences("business-workspace", Activity.MODE_PRIVATE)
                .getString("role", "");
    }

    private void setWorkspace(String value) {
        // Saving the same role again is skipped, so the push token is not needlessly cleared and
        // re-registered.
        if (value.equals(workspace(app))) return;
        String token = app.push.clear();
        preferences.edit().putString("role", value).apply();
        // The old token is unregistered only when there was one and a session exists; success and
        // failure are both ignored.
        if (!token.isEmpty() && app.api.hasSession()) {
            app.async(() -> { app.push.unregister(token); return true; }, ignored -> { },
                    error -> { });
        }
        if (!value.isEmpty()) app.push.refresh(true);
    }

    boolean agency() {
        return "agent".equals(preferences.getString("role", ""));
    }

    /**
     * Order of checks: no role goes to the chooser, no session goes to business sign-in for that
     * role, otherwise the agency or company account opens.
     */
    void enter() {
        if (preferences.getString("role", "").isEmpty()) chooser();
        else if (!app.api.hasSession()) app.businessSignIn(agency());
        else if (agency()) app.showAgencyAccount();
        else app.showCompanyAccount();
    }

    void restorePaymentWorkspace(String account) {
        if ("corporate".equals(account) || "agent".equals(account)) setWorkspace(account);
    }

    void bookings() {
        // Missing session or role sends the user through enter(); company users get their account
        // screen, which has no separate bookings list here.
        if (!app.api.hasSession() || workspace(app).isEmpty()) enter();
        else if (agency()) app.showAgencyBookings();
        else app.showCompanyAccount();
    }

    void chooser() {
        // The role is cleared before choosing, so leaving the chooser leaves no workspace
        // selected.
        setWorkspace("");
        LinearLayout holder = app.ui.column();
        WebView chooser = new WebView(app);
        chooser.getSettings().setAllowContentAccess(false);
        chooser.getSettings().setBlockNetworkLoads(true);
        chooser.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true for every request stops the WebView from navigating anywhere.
                // Only the two exact main-frame URLs below select a role, and all other links do
                // nothing.
                if (!request.isForMainFrame()) return true;
                String target = request.getUrl().toString();
                if ("https://www.dralevik.com/account/?app=corporate".equals(target))
                    select("corporate");
                else if ("https://www.dralevik.com/travel-agent/".equals(target))
                    select("agent");
                return true;
            }
        });
        chooser.loadUrl("file:///android_asset/business/index.html");
        holder.addView(chooser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        app.show(holder, "workspace-chooser", null);
    }

    private void select(String role) {
        setWorkspace(role);
        enter();
    }

    void account() {
        if (!app.api.hasSession()) {
            enter();
            return;
        }
        AppUi ui = app.ui;
        LinearLayout page = ui.column();
        String name = app.accountName();
        // Without a stored account name, the heading falls back to a generic label for the current
        // role.
        ui.add(page, ui.heading(name.isEmpty() ? agency() ? "Travel agency" : "Company" : name, 28), 0);
        ui.add(page, ui.button("Account settings", false, app::accountSettings), 18);
        ui.add(page, ui.button("Notifications", false, app::notificationSettings), 8);
        ui.add(page, ui.button("Switch workspace", false, this::chooser), 8);
        TextView status = ui.text("", 15, AppUi.MUTED, false);
        // The status text view is passed to signOut so it can report progress or errors on this
        // page.
        ui.add(page, ui.button("Sign out", false, () -> app.signOut(page, status)), 8);
        ui.add(page, status, 8);
        app.show(page, "account", this::enter);
    }
}
