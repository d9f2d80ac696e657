/*
 * Builds the travel agency account screen in one column. Signed-out users get sign-in and
 * registration buttons. For signed-in users the screen fetches customer/agency, and the response
 * picks one of four layouts: booking actions for an active agency, a waiting notice for a pending
 * one, a registration form when only a verified email exists, or a link to account settings. Every
 * async callback first checks that the column is still attached, so results that arrive after the
 * user navigates away are dropped.
 */
package com.dralevik.mobile;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Travel agency account screen. */
final class AgencyScreen {
    private final MainActivity app;
    private final AppUi ui;

    AgencyScreen(MainActivity app) {
        this.app = app;
        this.ui = app.ui;
    }

    void open() {
        LinearLayout c = ui.column();
        TextView heading = ui.heading("Travel agency", 27);
        ui.add(c, heading, 0);
        // The column is shown before any network work, so guests and the loading text appear at
        // once.
        app.show(c, "account", app::showAccount);
        if (!app.api.hasSession()) {
            guest(c);
            return;
        }
        TextView loading = ui.text("Loading agency account…", 15, AppUi.MUTED, false);
        ui.add(c, loading, 12);
        app.async(() -> app.api.get("customer/agency"), result -> {
            if (!c.isAttachedToWindow()) return;
            c.removeView(loading);
            JSONObject agency = result.optJSONObject("agency");
            // An agency counts as usable only when the response also has active set to true; if
            // active is false or missing, the agency falls to the pending branch.
            if (agency != null && result.optBoolean("active")) {
                heading.setText(agency.optString("name"));
                ui.line(c, agency.optString("email"));
                ui.add(c, ui.button("Book for a customer", true, () -> app.newAgencyTrip(agency.optString("name"))), 14);
                ui.add(c, ui.button("Agency bookings", false, app::showAgencyBookings), 8);
            } else if (agency != null) {
                ui.line(c, "Your agency registration is awaiting activation.");
            } else if (!result.isNull("verifiedEmail") && !result.optString("verifiedEmail").isEmpty()) {
                registration(c, result.optString("verifiedEmail"));
            } else {
                ui.line(c, "Verify an email on your Dralevik account to register your agency.");
                ui.add(c, ui.button("Open account settings", true, app::accountSettings), 10);
            }
        }, error -> {
            if (!c.isAttachedToWindow()) return;
            // An unauthorized error means the session is gone, so the guest buttons replace the
            // loading line. Other errors show their message and offer a retry that rebuilds the
            // whole screen through open.
            if (MainActivity.unauthorized(error)) {
                c.removeView(loading);
                guest(c);
            } else {
                loading.setText(MainActivity.message(error));
                ui.add(c, ui.button("Try again", false, this::open), 8);
            }
        });
    }

    private void guest(LinearLayout c) {
        ui.line(c, "Use your Dralevik email to register your agency or manage your customer bookings.");
        ui.add(c, ui.button("Travel agent sign-in", true, () -> app.agentSignIn(false)), 14);
        ui.add(c, ui.button("Register as a travel agent", false, () -> app.agentSignIn(true)), 8);
    }

    private void registration(LinearLayout c, String email) {
        ui.line(c, "Verified email · " + email);
        EditText name = ui.edit("Agency name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 120);
        ui.field(c, "Agency name", name);
        TextView status = ui.text("", 14, AppUi.MUTED, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(c, status, 5);
        // The button starts with an empty action and gets its real listener below, because that
        // listener must refer to submit itself to disable it.
        Button submit = ui.button("Register agency", true, () -> {});
        submit.setOnClickListener(v -> {
            String value = name.getText().toString().trim();
            // A trimmed name shorter than two characters, such as " A ", is rejected here without
            // a request.
            if (value.length() < 2) {
                name.setError("Enter your agency name.");
                return;
            }
            app.hideKeyboard();
            // Disabling submit blocks duplicate posts. It is enabled again only after a non-auth
            // error, since success rebuilds the screen through open.
            submit.setEnabled(false); status.setText("Registering agency…");
            app.async(() -> app.api.post("customer/agency", DralevikApi.object("name", value, "email", email)),
                    result -> { if (c.isAttachedToWindow()) open(); },
                    error -> {
                        if (!c.isAttachedToWindow()) return;
                        if (MainActivity.unauthorized(error)) app.agentSignIn(false);
                        else { submit.setEnabled(true); status.setText(MainActivity.message(error)); }
                    });
        });
        ui.add(c, submit, 10);
    }
}
