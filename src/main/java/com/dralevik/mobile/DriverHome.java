/*
 * Drives the driver's home screen: a full-height map with a scrolling bottom sheet for the current
 * trip, plus a bottom dialog for new trip offers. refresh polls mobile/driver-home every 7 seconds
 * while the screen is attached and the app is in the foreground, and also on inbox events; lookup
 * fetches one trip by id. Results land in trip, after which paint rebuilds the sheet, renderMap
 * rebuilds the map and present raises the offer dialog. The generation and request counters drop
 * late async results after clear or a newer call, and loading, saving and again keep fetches from
 * overlapping with accept and reject posts.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class DriverHome {
    final TeamScreen team;
    final MainActivity app;
    final AppUi ui;

    private LinearLayout screen;
    private LinearLayout sheet;
    private FrameLayout mapWorkspace;
    private FleetMap map;
    private TextView message;
    private Button approachDisplay;
    /**
     * The trip currently painted, or null when idle; replaced by refresh, lookup and presentOffer,
     * and its state is patched in place after an accept.
     */
    private JSONObject trip;
    /**
     * Identity of the map last built by renderMap; a differing key forces a rebuild, and resetting
     * it to "" forces one on the next paint.
     */
    private String mapKey = "";
    /**
     * Trip key that the stored approach preview and road choice belong to; when paint sees a
     * different key, both are reset.
     */
    private String approachKey = "";
    /**
     * The driver's road-or-street choice for the approach view: null until chosen, and treated as
     * street unless TRUE.
     */
    private Boolean approachMapRoad;
    /**
     * Whether road view is currently on screen, so the toggle flips what is shown rather than the
     * stored choice.
     */
    private boolean approachMapShows;
    private boolean saving;
    private boolean loading;
    /**
     * Set when a refresh is asked for while a fetch or post is running; the finishing callback
     * then runs refresh once more.
     */
    private boolean again;
    /**
     * True once any home payload has arrived; before that, the idle sheet says trips are still
     * being checked.
     */
    private boolean opened;
    /**
     * Bumped by clear; every async callback compares its captured copy and exits if the screen was
     * torn down since.
     */
    private int generation;
    /**
     * Token of the latest fetch; each new fetch or post takes a higher value, so older fetch
     * results are ignored.
     */
    private int request;
    private String stamp = "";
    /**
     * Keys (id/assignedAt) of offers already prompted, kept in insertion order so the oldest can
     * be evicted at 64 entries.
     */
    private final LinkedHashSet<String> handled =
            new LinkedHashSet<>();
    private AlertDialog offerDialog;
    /**
     * Trip id the driver opened explicitly; while non-empty, refresh asks the server for that trip
     * instead of the default one.
     */
    private String selectedTrip = "";

    DriverHome(TeamScreen team) {
        this.team = team;
        app = team.app;
        ui = team.ui;
    }

    boolean visible() {
        return screen != null && screen.isAttachedToWindow();
    }

    /**
     * Dismisses the dialog and stops the poll, then bumps both counters so every response still in
     * flight is discarded when it arrives.
     */
    void clear() {
        if (offerDialog != null) {
            offerDialog.dismiss();
            offerDialog = null;
        }
        if (screen != null) screen.removeCallbacks(poll);
        generation++;
        request++;
        trip = null;
        screen = null;
        stamp = "";
        handled.clear();
        selectedTrip = "";
        mapKey = "";
        saving = false;
        loading = false;
        again = false;
        opened = false;
    }

    /**
     * With a prefetched home payload, the trip is painted at once and its offer raised; without
     * one, the screen starts in the checking state and fetches.
     */
    void initial(JSONObject home) {
        selectedTrip = "";
        if (home != null) {
            opened = true;
            trip = home.optJSONObject("trip");
        }
        show(false);
        if (home != null) present();
        else refresh();
    }

    void open() {
        selectedTrip = "";
        show(true);
    }

    /**
     * Invalid ids fall back to the plain home screen; a valid id clears the current trip so
     * nothing stale shows while that trip is looked up.
     */
    void openOffer(String id) {
        if (!TeamTrips.validId(id)) {
            open();
            return;
        }
        selectedTrip = id;
        trip = null;
        show(false);
        lookup(id, true);
    }

    /**
     * The id is looked up without being selected, so it takes over the sheet only if it turns out
     * to be an offer.
     */
    void incoming(String id) {
        lookup(id, false);
    }

    private void lookup(String id, boolean selected) {
        // Skipped while a post is running; respond refreshes when it finishes.
        if (!team.drives() || saving) return;
        final int shown = generation;
        // Taking a new request token makes any refresh already in flight discard its result.
        final int call = request + 1;
        request = call;
        loading = true;
        app.async(() -> app.api.get("mobile/driver-home?trip=" + id),
                home -> {
                    if (shown != generation || request != call) return;
                    loading = false;
                    JSONObject offer = home.optJSONObject("trip");
                    // A missing trip means the offer is gone, so its notice is cancelled, the
                    // selection is dropped if it pointed here, and the default home reloads.
                    if (offer == null) {
                        DriverOfferNotice.cancel(app, id);
                        if (id.equals(selectedTrip)) selectedTrip = "";
                        refresh();
                        return;
                    }
                    // A refresh asked for while this lookup was loading runs now.
                    if (again) { again = false; refresh(); }
                    if (selected || "offered".equals(state(offer))) {
                        // An unselected offer that arrives while the driver views another trip
                        // only raises the dialog and leaves the sheet on the selected trip.
                        if (!selected && !selectedTrip.isEmpty()
                                && !selectedTrip.equals(id)) {
                            presentOffer(offer);
                            return;
                        }
                        trip = offer;
                        opened = true;
                        if (visible()) paint();
                        present();
                    }
                },
                error -> {
                    if (shown != generation || request != call) return;
                    loading = false;
                    if (visible()) team.fail(screen, message, error);
                });
    }

    private void show(boolean notice) {
        // Nothing is built for a user who does not drive; screen stays null, so visible() stays
        // false.
        if (team.drives()) {
        screen = ui.column();

        FrameLayout area = new FrameLayout(app);
        mapWorkspace = new FrameLayout(app);
        area.addView(mapWorkspace, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sheet = ui.card();
        ScrollView workSheet = new ScrollView(app) {
            @Override
            protected void onMeasure(int width, int height) {
                // The sheet may grow to at most 44% of the map area, but never below ui.dp(120): a
                // 1000 px area gives 1000 * 44 / 100 = 440 px, which is used unless ui.dp(120) is
                // larger.
                int size = Math.max(ui.dp(120), area.getHeight() * 44 / 100);
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST));
            }
        };
        workSheet.addView(sheet);
        FrameLayout.LayoutParams sheetSize = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        sheetSize.setMargins(ui.dp(8), 0, ui.dp(8), ui.dp(18));
        area.addView(workSheet, sheetSize);
        screen.addView(area, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(480)));
        team.show(screen, "home", null);
        ScrollView viewport = app.drivingViewport();
        View.OnLayoutChangeListener fit = (view, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                           oldBottom) -> {
            // Keeps the map area as tall as the viewport minus ui.dp(8), but at least 1 px; for
            // example, bottom 900, top 0 and ui.dp(8) of 24 give 876. The area is replaced only
            // when the height differs.
            int height = Math.max(1, bottom - top - ui.dp(8));
            if (area.getLayoutParams().height != height) {
                area.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height));
                workSheet.requestLayout();
            }
        };
        View.OnLayoutChangeListener reserve = (view, left, top, right, bottom, oldLeft,
                                               oldTop, oldRight, oldBottom) -> {
            // Passes the sheet's current height plus ui.dp(26) to the map each time the sheet is
            // laid out.
            if (map != null) map.bottomInset(bottom - top + ui.dp(26));
        };
        workSheet.addOnLayoutChangeListener(reserve);
        viewport.addOnLayoutChangeListener(fit);
        // Applies the fit once with the viewport's present height instead of waiting for its next
        // layout.
        fit.onLayoutChange(viewport, 0, 0, 0, viewport.getHeight(), 0, 0, 0, 0);
        screen.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                // The viewport outlives this screen, so its listener is removed on detach, and the
                // poll stops here too.
                viewport.removeOnLayoutChangeListener(fit);
                view.removeCallbacks(poll);
            }
        });
        screen.postDelayed(poll, 7000);

        // Cleared so that paint builds a fresh map inside the new workspace.
        mapKey = "";
        paint();
        // Inbox events refresh the screen between polls.
        app.inbox.watch(screen, this::refresh);
        if (notice) refresh();
        }
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the screen is gone; in the background the poll keeps ticking
            // but does not fetch.
            if (!visible()) return;
            if (app.isForeground()) refresh();
            screen.postDelayed(this, 7000);
        }
    };

    void refresh() {
        if (!team.drives() || !app.api.hasSession()) return;
        // Only one fetch or post runs at a time; a request made in the meantime is remembered in
        // again.
        if (loading || saving) {
            again = true;
            return;
        }
        loading = true;
        final int call = request + 1;
        request = call;
        final int shown = generation;
        final String detail = selectedTrip;
        app.async(() -> app.api.get("mobile/driver-home"
                        + (detail.isEmpty() ? "" : "?trip=" + detail)),
                home -> {
                    if (call != request || shown != generation) return;
                    loading = false;
                    // Captured before opened is set, so the first payload always paints.
                    boolean firstLoad = !opened;
                    opened = true;
                    JSONObject next = home.optJSONObject("trip");
                    // String.valueOf compares the JSON text, and two nulls match as "null". An
                    // identical trip skips the repaint but still goes through present, which
                    // ignores offers that were already handled.
                    boolean unchanged = String.valueOf(next)
                            .equals(String.valueOf(trip));
                    if (next == null && !detail.isEmpty()
                            && detail.equals(selectedTrip)) {
                        // A requested assignment closed; resume the live duty
                        // screen instead of showing a stale selected trip.
                        selectedTrip = "";
                        again = true;
                    }
                    trip = next;
                    if (!unchanged || firstLoad) {
                        if (visible()) paint();
                    }
                    present();
                    if (again) {
                        again = false;
                        refresh();
                    }
                },
                error -> {
                    if (call != request || shown != generation) return;
                    loading = false;
                    // Dropping again after an error keeps a queued refresh from retrying at once;
                    // the poll tries again later.
                    again = false;
                    if (visible()) team.fail(screen, message, error);
                });
    }

    private static String state(JSONObject trip) {
        return trip == null ? "" : trip.optString("state");
    }

    /**
     * Identifies one assignment of a trip: id "t1" with assignedAt "A" gives "t1/A", so a
     * reassigned trip gets a new key.
     */
    private static String key(JSONObject trip) {
        return trip == null ? "" : trip.optString("id") + "/" + trip.optString("assignedAt");
    }

    private String pickupSummary(JSONObject trip) {
        // The pickup counts as visible when the flag is absent; a hidden pickup shows only the
        // area, joined with " · ".
        if (trip.optBoolean("pickupVisible", true))
            return trip.optString("pickup");
        String area = trip.optString("area");
        return (area.isEmpty() ? "" : area + " · ") + "Exact pickup available closer to departure";
    }

    private String approachSummary(JSONObject trip) {
        // Needs both values. Distances under 1000 m stay in metres, and longer ones are shown in
        // km with one decimal: 3400 m and 12 minutes give "3.4 km · 12 min to pickup".
        if (trip.isNull("etaMinutes") || trip.isNull("distanceMeters")) return "";
        int meters = trip.optInt("distanceMeters");
        String distance = meters < 1000 ? meters + " m"
                : String.format(Locale.getDefault(), "%.1f km", meters / 1000.0);
        return distance + " · " + trip.optInt("etaMinutes") + " min to pickup";
    }

    private void present() {
        presentOffer(trip);
    }

    private void presentOffer(JSONObject offer) {
        // The dialog opens only for an offered trip, only while the app is in the foreground with
        // focus, and once per assignment key.
        if (!"offered".equals(state(offer))
                || !app.isForeground()
                || !app.hasWindowFocus()
                || handled.contains(key(offer))) return;
        // Evicts the oldest key once 64 are held, so a very old assignment could prompt again.
        if (handled.size() >= 64)
            handled.remove(handled.iterator().next());
        handled.add(key(offer));
        DriverOfferNotice.ring(app, offer.optString("id"), offer.optString("assignedAt"));
        // When the screen is not showing and no trip is selected, the offer becomes the current
        // trip and the screen is built behind the dialog.
        if (!visible() && selectedTrip.isEmpty()) {
            trip = offer;
            show(false);
        }
        // Only one offer dialog is kept; a newer offer replaces the one that is open.
        if (offerDialog != null) offerDialog.dismiss();
        LinearLayout content = ui.column();
        ui.pad(content, 20, 16, 20, 14);
        content.setBackground(ui.rounded(AppUi.WHITE, 0, 20));
        offerInfo(content, offer);
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setView(content).create();
        offerDialog = dialog;
        ui.add(content, ui.button("Accept trip", true, () -> {
            dialog.dismiss();
            respond(offer, true, null);
        }), 10);
        LinearLayout decisions = ui.row();
        ui.wide(decisions, ui.button("Reject", false, () -> {
            dialog.dismiss();
            respond(offer, false, null);
        }), 0);
        // Later only closes the dialog. The key stays handled, so the same assignment does not pop
        // up again, while the sheet still offers Accept and Reject if it shows that trip.
        ui.wide(decisions, ui.button("Later", false, dialog::dismiss), 8);
        ui.add(content, decisions, 6);
        dialog.show();
        // Styled after show so the dialog sits full width at the bottom over a transparent
        // background.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void offerInfo(LinearLayout parent, JSONObject offer) {
        String approach = approachSummary(offer);
        String time = TeamScreen.displayTime(offer.optString("date") + "T"
                + offer.optString("time"));
        ui.add(parent, ui.text("NEW TRIP REQUEST", 13, AppUi.TEAL, true), 0);
        // The heading prefers the distance and ETA line; without it, the formatted time becomes
        // the heading instead of being appended to the service line.
        ui.add(parent, ui.heading(approach.isEmpty() ? time : approach, 20), 5);
        ui.routeStop(parent, "Pickup", pickupSummary(offer), true);
        // The drop-off is withheld while the pickup is hidden.
        if (offer.optBoolean("pickupVisible", true) && !offer.isNull("destination"))
            ui.routeStop(parent, "Drop-off", offer.optString("destination"), false);
        ui.line(parent, offer.optString("service")
                + (approach.isEmpty() ? "" : " · " + time));
    }

    private void paint() {
        stamp = key(trip);
        boolean pickupShown = trip != null && trip.optBoolean("pickupVisible", true);
        // A new assignment or a hidden pickup drops the stored preview and road choice, so neither
        // carries over.
        if (!approachKey.equals(stamp) || !pickupShown) {
            approachKey = stamp;
            approachPreview = null;
            approachMapRoad = null;
        }
        renderMap();
        // For a running trip, the approach comes from renderMap's route fetch or from journeyMap.
        // The trip's own approachRoute is applied only before the trip runs, and a hidden pickup
        // clears it.
        if (!pickupShown || !"running".equals(state(trip)))
            showApproach(pickupShown ? trip.optJSONObject("approachRoute") : null);
        sheet.removeAllViews();
        // Drag handle at the top of the sheet.
        View grip = new View(app);
        grip.setBackground(ui.rounded(AppUi.LINE, 0, 4));
        LinearLayout.LayoutParams gripSize =
                new LinearLayout.LayoutParams(ui.dp(38), ui.dp(4));
        gripSize.gravity = Gravity.CENTER_HORIZONTAL;
        gripSize.bottomMargin = ui.dp(10);
        sheet.addView(grip, gripSize);
        boolean offer = "offered".equals(state(trip));
        if (trip == null) {
            // Idle heading: "Checking trips…" until the first payload arrives, then wording that
            // depends on DriverDutyService.onDuty().
            ui.add(sheet, ui.heading(
                    opened ? DriverDutyService.onDuty()
                            ? "Waiting for trips" : "You’re off duty" : "Checking trips…", 24), 0);
            ui.line(sheet, opened ? DriverDutyService.onDuty()
                    ? "New trip requests appear here."
                    : "Going off duty pauses today’s new pickups until you go on duty again. Apply for leave to block future dates." : "");
        } else {
            if (offer) {
                offerInfo(sheet, trip);
            } else {
                ui.add(sheet, ui.text("running".equals(state(trip)) ? "TRIP IN PROGRESS" : "ACCEPTED TRIP", 13,
                        AppUi.TEAL, true), 0);
                String time = TeamScreen.displayTime(trip.optString("date") + "T"
                        + trip.optString("time"));
                String approach = approachSummary(trip);
                ui.add(sheet, ui.heading(approach.isEmpty() ? time : approach, 20), 5);
                ui.routeStop(sheet, "Pickup", pickupSummary(trip), true);
                if (!trip.isNull("destination"))
                    ui.routeStop(sheet, "Drop-off", trip.optString("destination"), false);
                ui.line(sheet, trip.optString("service")
                        + (approach.isEmpty() ? "" : " · " + time));
            }
            JSONObject shown = trip;
            if (offer) {
                // The button is created with an empty action, then given a listener that passes
                // the button itself, so respond can disable and relabel it. While saving, it is
                // shown disabled.
                Button acceptButton = ui.button(saving ? "Accepting…" : "Accept trip", true,
                        () -> {});
                acceptButton.setEnabled(!saving);
                acceptButton.setOnClickListener(view -> respond(shown, true, acceptButton));
                LinearLayout actions = ui.row();
                // Weights 2 and 1 give Accept two thirds of the row and Reject one third.
                actions.addView(acceptButton, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 2));
                LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                second.setMarginStart(ui.dp(8));
                actions.addView(ui.button("Reject", false, () -> respond(shown, false, null)), second);
                ui.add(sheet, actions, 8);
            }
            if (!offer)
                JourneyUi.driverHome(app, sheet, TeamTrips.path(shown) + "/journey", this::journeyMap);
            ui.add(sheet, ui.button("View trip details", false,
                    () -> team.trips.detail(shown.optString("id"))), 6);
        }
        // message is recreated on every paint, and failures are written into the latest one.
        message = team.note(sheet, "");
    }

    private void respond(JSONObject selected, boolean accept, Button button) {
        if (saving) return;
        saving = true;
        // Clearing loading and bumping request drops any fetch in flight, so it cannot overwrite
        // the trip while the decision is pending; the callbacks check only generation.
        loading = false;
        request++;
        int shown = generation;
        if (button != null) {
            button.setEnabled(false);
            button.setText("Saving…");
        }
        app.async(() -> app.api.post(TeamTrips.path(selected)
                        + (accept ? "/accept" : "/reject"),
                DralevikApi.object("assignedAt", selected.optString("assignedAt"))),
                result -> {
                    if (shown != generation) return;
                    saving = false;
                    DriverOfferNotice.cancel(app, selected.optString("id"));
                    // Applies only if the sheet still shows the same assignment: a reject clears
                    // it, and an accept copies the returned state into it. A reply without a state
                    // leaves the trip as it was.
                    if (key(selected).equals(key(trip))) {
                        if (!accept) {
                            trip = null;
                            if (selectedTrip.equals(selected.optString("id"))) selectedTrip = "";
                        } else {
                            try {
                                trip.put("state", result.getString("state"));
                            } catch (Exception ignoredError) {
                            }
                        }
                        if (visible()) paint();
                    }
                    app.toast(accept ? "Trip accepted" : "Trip rejected");
                    // Any queued refresh is dropped and exactly one fresh fetch follows.
                    again = false;
                    refresh();
                },
                error -> {
                    if (shown != generation) return;
                    saving = false;
                    again = false;
                    if (visible()) {
                        // Repainting with saving false restores enabled buttons before the error
                        // is written into the new message view.
                        paint();
                        team.fail(screen, message, error);
                    }
                    refresh();
                });
    }

    void locationChanged(Location location) {
        // Position updates go only to a map that is attached.
        if (!visible() || map == null || !map.isAttachedToWindow()) return;
        map.updatePosition(location);
    }

    /**
     * Receives the journey panel's latest data, which may be null.
     */
    private void journeyMap(JSONObject data) {
        if (!visible() || map == null || pins == null) return;
        // Removes the previous passenger pin before adding the current one. The list is the same
        // one handed to the FleetMap constructor, and refreshJourney follows the edit.
        pins.removeIf(pin -> "Passenger".equals(pin.optString("journeyMarker")));
        JSONObject passengerLocation = data == null ? null : data.optJSONObject("passengerLocation");
        if (passengerLocation != null) {
            pins.add(DralevikApi.object("journeyMarker", "Passenger", "name", "Shared passenger location",
                    "location", passengerLocation, "status", "reserved"));
        }
        // The pickup counts as disclosed only if both the trip and the journey data allow it, each
        // defaulting to true.
        boolean pickupDisclosed = trip != null && trip.optBoolean("pickupVisible", true)
                && (data == null || data.optBoolean("pickupVisible", true));
        // The journey's own approachRoute wins. Without one, the trip's route is used unless the
        // journey phase is running. A hidden pickup clears the route, and a disclosed running
        // journey without a route keeps what is shown.
        if (pickupDisclosed && data != null && data.optJSONObject("approachRoute") != null) {
            showApproach(data.optJSONObject("approachRoute"));
        } else if (pickupDisclosed && (data == null
                || !"running".equals(data.optString("phase")))) {
            showApproach(trip == null ? null : trip.optJSONObject("approachRoute"));
        } else if (!pickupDisclosed) {
            showApproach(null);
        }
        map.refreshJourney();
    }

    private void showApproach(JSONObject preview) {
        // Stored before the null checks, so the toggle and the background-failure handler can
        // reapply it after a map rebuild.
        approachPreview = preview;
        // Road view needs a non-empty paths array.
        boolean hasRoad = preview != null && preview.optJSONArray("paths") != null
                && preview.optJSONArray("paths").length() > 0;
        if (map == null || approachDisplay == null) return;
        // Street view is the default: null and FALSE both mean street.
        boolean useRoad = Boolean.TRUE.equals(approachMapRoad);
        approachMapShows = useRoad;
        map.streetRoute(preview);
        map.road(hasRoad ? preview : null);
        map.showRoad(hasRoad && useRoad);
        // The button names the view it switches to and is hidden when there is no road route; the
        // attribution text follows the view shown.
        approachDisplay.setText(useRoad ? "Street map" : "Road route");
        approachDisplay.setVisibility(hasRoad ? View.VISIBLE : View.GONE);
        approachNotice.setText(hasRoad && useRoad
                ? "Google Maps" : "© OpenStreetMap contributors");
    }

    /**
     * Pins of the current map, null until renderMap first runs, so journeyMap does nothing before
     * then.
     */
    private List<JSONObject> pins;
    private TextView approachNotice;

    /**
     * The idle wording depends on duty, so only an idle screen is repainted, with the map key
     * reset to force a new map.
     */
    void dutyChanged() {
        if (visible() && trip == null) {
            mapKey = "";
            paint();
        }
    }

    private void renderMap() {
        boolean running = "running".equals(state(trip));
        // For example, trip id "t1", assignedAt "A", not running, pickupVisible true, pickupLat
        // "1.5" and pickupLng "2" give "t1/A/pickuptrue1.52"; with no trip the key is "idle". Any
        // change rebuilds the map and its pins.
        String desired = trip == null ? "idle"
                : key(trip) + (running ? "/on-trip" : "/pickup")
                + trip.optBoolean("pickupVisible")
                + trip.optString("pickupLat") + trip.optString("pickupLng");
        if (desired.equals(mapKey)) return;
        mapKey = desired;
        mapWorkspace.removeAllViews();
        pins = new ArrayList<>();
        // Start from the newest recent fix across the location providers.
        LocationManager manager =
                app.getSystemService(LocationManager.class);
        // Without a manager or permission, or on a SecurityException, the map gets no driver pin.
        if (manager != null && DeviceLocation.allowed(app)) try {
            Location lastKnown = null;
            for (String provider : DeviceLocation.PROVIDERS) {
                Location value = manager.getLastKnownLocation(provider);
                // Keeps the newest fix by elapsed realtime among those that DeviceLocation.recent
                // accepts with 300000.
                if (DeviceLocation.recent(value, 300000)
                        && (lastKnown == null
                        || value.getElapsedRealtimeNanos()
                        > lastKnown.getElapsedRealtimeNanos())) {
                    lastKnown = value;
                }
            }
            if (lastKnown != null)
                pins.add(DralevikApi.object("self", true,
                        "journeyMarker", "Driver", "status", "free",
                        "location", DralevikApi.object(
                                "lat", lastKnown.getLatitude(),
                                "lng", lastKnown.getLongitude())));
        } catch (SecurityException ignored) {
        }
        // The pickup pin is always added and the drop-off pin only while running; a point whose
        // lat or lng is absent or JSON null is skipped.
        if (trip != null) for (String type : running
                ? new String[]{"pickup", "drop"} : new String[]{"pickup"})
            if (!trip.isNull(type + "Lat") && !trip.isNull(type + "Lng"))
                pins.add(DralevikApi.object("journeyMarker",
                        "pickup".equals(type) ? "Pickup" : "Drop-off",
                        "status", "pickup".equals(type) ? "free" : "on_trip",
                        "location", DralevikApi.object("lat",
                                trip.optDouble(type + "Lat"),
                                "lng", trip.optDouble(type + "Lng"))));
        map = new FleetMap(app, pins, null);
        map.setContentDescription("Trip map");
        mapWorkspace.addView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        approachNotice = ui.text("© OpenStreetMap contributors", 11,
                AppUi.INK, false);
        approachNotice.setBackgroundColor(AppUi.WHITE);
        mapWorkspace.addView(approachNotice, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        FleetMap current = map;
        // A background failure on this map switches the approach view to street; failures from a
        // map that has since been replaced are ignored.
        current.onBackgroundFailure = ignored -> {
            if (map != current) return;
            approachMapRoad = false;
            showApproach(approachPreview);
        };
        approachDisplay = ui.button("Road route", false, () -> {
            // Flips relative to what is shown rather than the stored choice, so the first tap from
            // the null default picks road.
            approachMapRoad = !approachMapShows;
            showApproach(approachPreview);
        });
        FrameLayout.LayoutParams toggle = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        toggle.setMargins(ui.dp(6), ui.dp(6), ui.dp(6), 0);
        mapWorkspace.addView(approachDisplay, toggle);
        // Reapplies the stored preview to the new map and toggle.
        showApproach(approachPreview);
        if (running) {
            FrameLayout area = mapWorkspace;
            String tripId = trip.optString("id");
            String shown = desired;
            // For a running trip, the route is fetched separately. The answer is applied only if
            // the same workspace and map key are still current, and errors are ignored.
            app.mapAsync(() -> app.api.get("mobile/trips/" + tripId + "/route"),
                    response -> {
                        if (area == mapWorkspace && visible() && shown.equals(mapKey)
                                && response.optJSONObject("preview") != null) {
                            showApproach(response.optJSONObject("preview"));
                        }
                    },
                    error -> { });
        }
    }

    /**
     * The last approach route passed to showApproach, reused whenever the map is rebuilt or the
     * view is toggled.
     */
    private JSONObject approachPreview;
}
