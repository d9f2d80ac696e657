/*
 * Builds a card of views under a parent layout for a booking's assigned vehicle and driver, then
 * refills it from a booking detail JSON on each update call. The constructor lays the views out
 * once, either stacked in the card or, when wide, with the text details beside a small vehicle
 * photo, and leaves everything hidden. update reads several alternative keys, shows or hides each
 * part, and returns whether any assignment data was found. The phone number, the last requested
 * photo urls and their request times persist between calls, so the call button uses the latest
 * number and photos are requested again only when a url changes or a retry is due.
 */
package com.dralevik.mobile;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** Assigned vehicle and driver display for a booking. */
final class AssignedCabCard {
    private final MainActivity app;
    private final LinearLayout card;
    private final LinearLayout plateGroup;
    private final TextView plate;
    private final TextView vehicle;
    private final LinearLayout driverRow;
    private final ImageView portrait;
    private final TextView driver;
    private final ImageView cab;
    private final Button call;
    /**
     * Times of the last photo requests, taken from SystemClock.elapsedRealtime and compared in
     * needsRetry.
     */
    private long portraitAttempt;
    private long cabAttempt;
    /**
     * Read by the call button's handler at click time; empty means a click dials nothing.
     */
    private String phone = "";
    /**
     * Urls last passed to ProfilePhotos.show. Because they start empty, an empty url on the first
     * update triggers no request.
     */
    private String portraitUrl = "";
    private String cabUrl = "";

    AssignedCabCard(MainActivity app, LinearLayout parent) { this(app, parent, false); }

    AssignedCabCard(MainActivity app, LinearLayout parent, boolean wide) {
        this.app = app;
        AppUi ui = app.ui;
        card = ui.column(); ui.add(parent, card, 6);
        ui.add(card, ui.heading("Your assigned cab", 19), 0);
        // When not wide, both names refer to the card itself, so every part stacks in one column;
        // when wide, a details column sits in a row beside the vehicle photo.
        LinearLayout arrangement = wide ? ui.row() : card, details = wide ? ui.column() : card;
        if (wide) { arrangement.setGravity(Gravity.CENTER_VERTICAL); ui.add(card, arrangement, 6); ui.wide(arrangement, details, 0); }
        plateGroup = ui.column(); ui.add(details, plateGroup, wide ? 0 : 8);
        ui.add(plateGroup, ui.text("Vehicle registration", 13, AppUi.MUTED, false), 0);
        plate = ui.text("", 26, AppUi.INK, true);
        plate.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        ui.add(plateGroup, plate, 1);
        vehicle = ui.text("", 17, AppUi.INK, true); ui.add(details, vehicle, 4);
        driverRow = ui.row(); driverRow.setGravity(Gravity.CENTER_VERTICAL); ui.add(card, driverRow, 8);
        portrait = new ImageView(app); portrait.setContentDescription("Driver photo");
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        portrait.setBackground(ui.rounded(AppUi.LIGHT_TEAL, 0, 28));
        portrait.setClipToOutline(true);
        var portraitParams = new LinearLayout.LayoutParams(ui.dp(54), ui.dp(54));
        portraitParams.rightMargin = ui.dp(12); driverRow.addView(portrait, portraitParams);
        driver = ui.text("", 17, AppUi.INK, true); driverRow.addView(driver);
        cab = new ImageView(app); cab.setContentDescription("Assigned vehicle photo");
        if (wide) {
            cab.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cab.setBackground(ui.rounded(AppUi.LIGHT_TEAL, 0, 12));
            cab.setClipToOutline(true);
            var cabParams = new LinearLayout.LayoutParams(ui.dp(85), ui.dp(72));
            cabParams.setMarginStart(ui.dp(8)); arrangement.addView(cab, cabParams);
        } else {
            cab.setAdjustViewBounds(true); cab.setMaxHeight(ui.dp(170));
            cab.setScaleType(ImageView.ScaleType.FIT_CENTER); ui.add(card, cab, 8);
        }
        call = ui.button("Call driver", false, () -> { if (!phone.isEmpty()) app.dial(phone); });
        ui.add(card, call, 6);
        // Everything starts hidden until update finds assignment data.
        portrait.setVisibility(View.GONE); cab.setVisibility(View.GONE); card.setVisibility(View.GONE);
    }

    /**
     * A missing object, a missing key or a JSON null all give "", so callers only ever test for
     * emptiness.
     */
    private static String text(JSONObject object, String name) { return object == null || object.isNull(name) ? "" : object.optString(name, "").trim(); }
    private static String prefer(String first, String fallback) { return first.isEmpty() ? fallback : first; }
    /**
     * A retry needs a url, a view that still has no drawable, and at least 30 seconds since the
     * last attempt.
     */
    private static boolean needsRetry(ImageView view, String url, long elapsed) { return !url.isEmpty() && view.getDrawable() == null && elapsed >= 30000; }

    boolean update(JSONObject detail) {
        var vehicleObject = detail.optJSONObject("vehicle");
        // Flat top-level keys win; the nested vehicle object is only a fallback.
        String make = prefer(text(detail, "vehicleMake"), text(vehicleObject, "make"));
        String model = prefer(text(detail, "vehicleModel"), text(vehicleObject, "model"));
        String registration = prefer(text(detail, "vehicleRegistration"), text(vehicleObject, "registration"));
        String driverFirstName = text(detail, "driverFirstName");
        // Without a first-name key, the first whitespace-separated word of the full driver name is
        // used, so "First Last" gives "First".
        if (driverFirstName.isEmpty()) { String name = text(detail, "driver"); if (!name.isEmpty()) driverFirstName = name.split("\\s+", 2)[0]; }
        // Prefixes the make unless the model already equals it or starts with it plus a space,
        // ignoring case: make "Toyota" and model "Innova" give "Toyota Innova". An empty model
        // with a make becomes just the make after trimming, so the label fallback below only runs
        // when both are empty.
        if (!make.isEmpty() && !model.equalsIgnoreCase(make) && !model.toLowerCase(Locale.ROOT).startsWith(make.toLowerCase(Locale.ROOT) + " ")) model = (make + " " + model).trim();
        if (model.isEmpty()) {
            // The label is split at its last " · "; the part before becomes the model and the part
            // after, skipping the three separator characters, fills the registration only if that
            // is still empty. A label without the separator becomes the model unless it equals the
            // registration.
            String label = text(detail, "vehicleLabel"); int separator = label.lastIndexOf(" \u00b7 ");
            if (separator >= 0) { model = label.substring(0, separator).trim(); registration = prefer(registration, label.substring(separator + 3).trim()); }
            else if (!label.equals(registration)) model = label;
        }
        String driverPhotoUrl = text(detail, "driverPhoto");
        String vehiclePhotoUrl = text(detail, "vehiclePhoto");
        // Any one of these five values makes the card count as assigned; a phone number alone does
        // not.
        boolean assigned = !(driverFirstName.isEmpty() && model.isEmpty() && registration.isEmpty() && driverPhotoUrl.isEmpty() && vehiclePhotoUrl.isEmpty());
        card.setVisibility(assigned ? View.VISIBLE : View.GONE);
        plateGroup.setVisibility(registration.isEmpty() ? View.GONE : View.VISIBLE); plate.setText(registration);
        vehicle.setText(model); vehicle.setVisibility(model.isEmpty() ? View.GONE : View.VISIBLE);
        driver.setText(driverFirstName.isEmpty() ? "" : "Driver \u00b7 " + driverFirstName); driver.setVisibility(driverFirstName.isEmpty() ? View.GONE : View.VISIBLE);
        // The row stays visible when only a photo url exists, so the portrait can show without a
        // name.
        driverRow.setVisibility(driverFirstName.isEmpty() && driverPhotoUrl.isEmpty() ? View.GONE : View.VISIBLE);
        phone = text(detail, "driverPhone"); call.setVisibility(phone.isEmpty() ? View.GONE : View.VISIBLE);
        long now = SystemClock.elapsedRealtime();
        // A request is made only on a changed url or a due retry, so repeated updates with an
        // unchanged, loaded photo do nothing.
        if (!driverPhotoUrl.equals(portraitUrl) || needsRetry(portrait, driverPhotoUrl, now - portraitAttempt)) { portraitUrl = driverPhotoUrl; portraitAttempt = now; ProfilePhotos.show(app, portrait, driverPhotoUrl); }
        if (!vehiclePhotoUrl.equals(cabUrl) || needsRetry(cab, vehiclePhotoUrl, now - cabAttempt)) { cabUrl = vehiclePhotoUrl; cabAttempt = now; ProfilePhotos.show(app, cab, vehiclePhotoUrl); }
        return assigned;
    }
}
