/*
 * Shows one trip's pickup and progress controls and polls the trip endpoint again seven seconds
 * after each read while the card is attached, until the trip is completed or cancelled. Each
 * response goes through render, which sets the title, progress text, PIN label and card
 * visibility. It hands map work to displayMaps, drawMap and drawApproach, and rebuilds the action
 * buttons only when a signature of the relevant flags changes. Button actions go through send,
 * which bumps a generation counter so in-flight reads are discarded, posts the action and then
 * reads at once. The static factories pick the layout: driver dashboard, attached trip, customer
 * workspace with a viewport-sized stage, or token-based guest.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pickup, trip progress, rating and emergency controls for drivers, passengers and guests. */
final class JourneyUi {
    private final MainActivity app;
    private final AppUi ui;
    /**
     * Endpoint for every read and action. Replacing "/journey" with "/route" also gives the
     * planned-route lookup.
     */
    private final String path;
    private final boolean passenger;
    /**
     * Compact cards never call drawMap, so they show no fleet map of their own.
     */
    private final boolean compact;
    /**
     * A plain column for compact or passenger trips, otherwise a card. Hiding it hides the whole
     * trip block.
     */
    private final LinearLayout card;
    private final TextView title;
    private final TextView progress;
    /**
     * Created lazily by drawMap and reused while the marker count stays the same.
     */
    private FleetMap map;
    private final LinearLayout mapArea;
    private final LinearLayout approachArea;
    /**
     * When non-null, every request becomes a POST that carries this token.
     */
    private final String guestToken;
    /**
     * Taken from the path in the constructor, and an empty string when the path has fewer than
     * three segments.
     */
    private final String tripId;
    private final LinearLayout actions;
    private final TextView message;
    /**
     * Non-null only for the customer workspace, which switches the constructor to the stage
     * layout. The nullable fields below follow from it.
     */
    private final LinearLayout navigation;
    private final ScrollView viewport;
    private final LinearLayout stage;
    private final FrameLayout mapHost;
    private final Button switchMap;
    private final AssignedCabCard assignment;
    private final TextView pinLabel;
    /**
     * Exists only for signed-in passengers, never for guests.
     */
    private PassengerPickupSharing passengerShare;
    /**
     * Set only by driverHome. It receives every rendered view, or null after a failed read, and
     * its presence suppresses drawApproach.
     */
    private Consumer<JSONObject> homeMap;
    /**
     * Last rendered view. A failed read sets it to null, so map toggles and late callbacks do
     * nothing until the next successful read.
     */
    private JSONObject currentView;
    /**
     * Explicit street/road choice by the user. Null means no choice yet, and it is reset whenever
     * the phase is not approaching.
     */
    private Boolean streetChoice;
    private boolean showStreet;
    /**
     * Set when the road-route preview reports a failure for a passenger with no explicit choice.
     * It forces the street map.
     */
    private boolean failedBasemap;
    /**
     * Key of the approach content last drawn, so an identical route is not rebuilt on every poll.
     */
    private String drawnPath = "";
    // Signature of the controls last built; they are rebuilt only when it changes.
    private String controlsKey = "";
    // Bumped for every request so that responses of superseded reads are ignored.
    private int generation;
    /**
     * True while a read is in flight, which stops overlapping reads. send clears it when it
     * supersedes that read.
     */
    private boolean reading;
    /**
     * True while an action POST is in flight. Reads scheduled meanwhile are postponed.
     */
    private boolean busy;
    /**
     * Last canSos value. While true, a failed read keeps the existing buttons instead of swapping
     * in the 112-only fallback.
     */
    private boolean emergencyAvailable;
    /**
     * True while the emergency dialog is showing. It holds back the driver's PIN prompt.
     */
    private boolean emergencyOpen;
    /**
     * Fetched at most once per JourneyUi while the trip is running. nextPlannedCheck spaces out
     * attempts to one per minute of elapsedRealtime.
     */
    private JSONObject plannedRoute;
    private boolean loadingPlannedRoute;
    private long nextPlannedCheck;

    /**
     * Re-fits the stage whenever the viewport or the navigation bar changes its layout.
     */
    private final View.OnLayoutChangeListener resize =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> sizeStage();

    private JourneyUi(final MainActivity activity, final LinearLayout parent, String journeyPath, boolean passengerTrip, boolean compactTrip, String sharedToken, LinearLayout tripWorkspace) {
        app = activity;
        ui = activity.ui;
        path = journeyPath;
        passenger = passengerTrip;
        compact = compactTrip;
        guestToken = sharedToken;
        // The split limit of 4 keeps everything past the fourth slash inside the last part. Guest
        // paths "guest-checkout/42/pickup" give parts[1] = "42"; other paths use the third
        // segment.
        String[] parts = journeyPath.split("/", 4);
        tripId = parts.length >= 3 ? parts[sharedToken == null ? 2 : 1] : "";
        card = compact || passenger ? ui.column() : ui.card();
        title = ui.heading("Your trip", 20);
        progress = ui.text("", 15, AppUi.INK, false);
        mapArea = ui.column();
        approachArea = ui.column();
        actions = ui.column();
        message = ui.text("", 14, AppUi.MUTED, false);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Passengers get a nested card for text and controls, while drivers write straight into
        // card.
        LinearLayout details = passenger ? ui.card() : card;
        navigation = tripWorkspace;
        viewport = tripWorkspace == null ? null : activity.customerTripViewport();
        stage = tripWorkspace == null ? null : ui.column();
        mapHost = tripWorkspace == null ? null : new FrameLayout(activity);
        // Without a workspace, passengers stack map, approach and details in that order. Drivers
        // get map and approach added after the details further down.
        if (navigation == null) {
            switchMap = null;
            if (passenger) {
                ui.add(card, mapArea, 0);
                ui.add(card, approachArea, 0);
                ui.add(card, details, 8);
            }
        } else {
            // The stage holds mapHost with weight 1 above the details. mapArea and approachArea
            // both fill mapHost, so whichever one displayMaps shows takes the whole area.
            ui.add(card, stage, 0);
            stage.addView(mapHost, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            mapHost.addView(mapArea, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mapHost.addView(approachArea, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mapHost.setVisibility(View.GONE);
            ui.add(stage, details, 0);
            // Flips relative to what is shown now, making streetChoice non-null. That choice then
            // overrides the default until the phase leaves approaching.
            switchMap = ui.button("Street map", false, () -> {
                streetChoice = !showStreet;
                if (currentView != null) displayMaps(currentView);
            });
            ui.wide(navigation, switchMap, 8);
            switchMap.setVisibility(View.GONE);
        }
        ui.add(details, title, 0);
        ui.add(details, progress, 4);
        // This local shadows the field until it is assigned just below.
        TextView pinLabel = ui.text("", 22, AppUi.INK, true);
        pinLabel.setLetterSpacing(0.05f);
        ui.pad(pinLabel, 12, 8, 12, 8);
        pinLabel.setBackground(ui.rounded(AppUi.LIGHT_TEAL, 0, 12f));
        pinLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(details, pinLabel, 8);
        pinLabel.setVisibility(View.GONE);
        this.pinLabel = pinLabel;
        // Only passengers get an assignment card. render checks passenger before calling it.
        assignment = passenger ? new AssignedCabCard(activity, details, true) : null;
        if (!passenger) {
            ui.add(card, mapArea, 0);
            ui.add(card, approachArea, 0);
        }
        // With a workspace, buttons and messages sit under the stage in card rather than inside
        // the scrolling details.
        LinearLayout controlsParent = navigation == null ? details : card;
        ui.add(controlsParent, actions, 4);
        ui.add(controlsParent, message, 4);
        message.setVisibility(View.GONE);
        ui.add(parent, card, navigation == null ? (compact ? 2 : 10) : 0);
        // Attaching starts polling and resize tracking. Detaching cancels the pending read, stops
        // passenger sharing and drops the resize listeners. read and later also check attachment,
        // so polling stays idle while detached.
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) {
                if (viewport != null) {
                    viewport.addOnLayoutChangeListener(resize);
                    navigation.addOnLayoutChangeListener(resize);
                }
                attached.post(next);
            }

            @Override public void onViewDetachedFromWindow(View detached) {
                detached.removeCallbacks(next);
                if (passengerShare != null) passengerShare.stop();
                if (viewport != null) {
                    viewport.removeOnLayoutChangeListener(resize); navigation.removeOnLayoutChangeListener(resize);
                }
            }
        });
        // Clearing controlsKey forces the next render to rebuild the buttons, so the share button
        // label follows the sharing state.
        if (passenger && sharedToken == null) {
            passengerShare = new PassengerPickupSharing(activity, path, card, () -> {
                controlsKey = ""; if (card.isAttachedToWindow() && currentView != null) render(currentView);
            });
        }
        // A card that is already attached gets no attach callback for that attachment, so the same
        // start-up work is done here.
        if (card.isAttachedToWindow()) {
            if (viewport != null) {
                viewport.addOnLayoutChangeListener(resize); navigation.addOnLayoutChangeListener(resize);
            }
            card.post(next);
        }
    }

    /**
     * A compact driver card with no map of its own. Views are forwarded to the dashboard's map
     * through the consumer.
     */
    static void driverHome(MainActivity activity, LinearLayout dashboard,
            String path, Consumer<JSONObject> mapUpdate) {
        JourneyUi journey = new JourneyUi(activity, dashboard, path, false, true, null, null);
        journey.homeMap = mapUpdate;
    }

    static void attach(MainActivity driverActivity, LinearLayout parent, String journeyPath,
            boolean passengerTrip, boolean compactTrip) {
        new JourneyUi(driverActivity, parent, journeyPath, passengerTrip,
                compactTrip, null, null);
    }

    /**
     * Fills the assignment card from the dashboard data at once, before the first poll returns.
     */
    static void customer(MainActivity activity, LinearLayout page, String path,
            JSONObject dashboard, LinearLayout workspace) {
        new JourneyUi(activity, page, path, true, false, null, workspace)
                .assignment.update(dashboard);
    }

    /**
     * The path is built so that tripId parsing with a token picks the given id back out.
     */
    static void guest(MainActivity activity, LinearLayout parent, String tripId, String token) {
        new JourneyUi(activity, parent, "guest-checkout/" + tripId + "/pickup", true, false, token, null);
    }

    /**
     * While the map host is visible, the stage takes the viewport height minus the navigation
     * height, for example 1800 − 300 = 1500 px. Otherwise it wraps its content.
     */
    private void sizeStage() {
        if (viewport == null || stage == null) return;
        int target = mapHost.getVisibility() == View.VISIBLE ?
                viewport.getHeight() - navigation.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
        // A non-positive height means layout has not happened yet, so it is skipped. WRAP_CONTENT
        // is negative, hence the exclusion.
        if (target <= 0 && target != ViewGroup.LayoutParams.WRAP_CONTENT) return;
        ViewGroup.LayoutParams params = stage.getLayoutParams();
        // Setting layout params only on change avoids a relayout loop, since this runs from layout
        // listeners.
        if (params != null && params.height != target) { params.height = target; stage.setLayoutParams(params); }
    }

    /**
     * Signed-in requests use GET for a null body and POST otherwise. Guest requests are always
     * POSTs with the token put into the body, including the caller's body object.
     */
    private JSONObject request(JSONObject body) throws Exception {
        if (guestToken == null) {
            return body == null ? app.api.get(path) : app.api.post(path, body);
        }
        if (body == null) body = new JSONObject();
        body.put("token", guestToken);
        return app.api.post(path, body);
    }

    private void status(String value) {
        message.setText(value); message.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A single Runnable instance, so removeCallbacks can cancel what postDelayed queued.
     */
    private final Runnable next = this::read;

    /**
     * Removing first keeps at most one pending read queued.
     */
    private void later() {
        card.removeCallbacks(next);
        if (card.isAttachedToWindow()) {
            card.postDelayed(next, 7000);
        }
    }

    private void read() {
        // Detached cards stop polling altogether, and a read already in flight is not duplicated.
        if (!card.isAttachedToWindow() || reading) {
            return;
        }
        // In the background, or during an action, the read is only deferred by seven seconds.
        if (!app.isForeground() || busy) {
            later();
            return;
        }
        reading = true;
        final int requestId = ++generation;
        app.async(() -> request(null), view -> {
            // A newer read or an action has bumped generation since this request, so its result is
            // stale. reading is left as it is, because the newer request owns it.
            if (requestId != generation) {
                return;
            }
            reading = false;
            if (!card.isAttachedToWindow()) {
                return;
            }
            if (busy) {
                later();
                return;
            }
            render(view);
            String phase = view.optString("phase");
            // Completed and cancelled trips are final, so polling stops after rendering them.
            if (!"completed".equals(phase) && !"cancelled".equals(phase)) {
                later();
            }
        }, error -> {
            if (requestId != generation) {
                return;
            }
            reading = false;
            if (!card.isAttachedToWindow()) {
                return;
            }
            if (error instanceof DralevikApi.RequestError
                    && (((DralevikApi.RequestError) error).status == 403
                    || ((DralevikApi.RequestError) error).status == 404)) {
                // 403 and 404 hide the card and schedule no further reads.
                card.setVisibility(View.GONE);
                return;
            }
            progress.setVisibility(View.VISIBLE);
            progress.setText("Trip updates unavailable. Reconnecting…");
            // The "offline" key keeps repeated failures from rebuilding the fallback. render never
            // produces that key, so the next successful read rebuilds the real controls.
            if (!emergencyAvailable && !"offline".equals(controlsKey)) {
                actions.removeAllViews();
                controlsKey = "offline";
                ui.add(actions, ui.button("Call 112 · Emergency services", false, JourneyUi.this::dialEmergency), 8);
            }
            // Clears every map surface and forwards null to the home map, so no stale driver
            // position stays on screen while disconnected.
            drawApproach(null);
            mapArea.setVisibility(View.GONE);
            pinLabel.setVisibility(View.GONE);
            currentView = null;
            if (homeMap != null) homeMap.accept(null);
            markers.clear();
            if (map != null) {
                map.invalidate();
            }
            if (mapHost != null) {
                mapHost.setVisibility(View.GONE);
                switchMap.setVisibility(View.GONE);
                sizeStage();
            }
            later();
        });
    }

    private void render(JSONObject view) {
        currentView = view;
        if (passengerShare != null && passengerShare.active()
                && !view.optBoolean("canSharePassenger")) passengerShare.stop();
        if (homeMap != null) homeMap.accept(view);
        String phase = view.optString("phase");
        boolean approaching = "approaching".equals(phase);
        boolean running = "running".equals(phase);
        boolean complete = "completed".equals(phase);
        boolean arrived = "arrived".equals(phase);
        boolean canArrive = approaching && view.optBoolean("canArrive");
        boolean requiresPin = view.optBoolean("requiresPin");
        // Only drivers can start. They may start once arrived, or while assigned or approaching
        // when no PIN is required. For example, with requiresPin true and phase approaching, the
        // start button waits for arrival.
        boolean canStart = !passenger && (arrived ||
                (!requiresPin && ("assigned".equals(phase) || approaching)));
        boolean canDepart = view.optBoolean("canDepart");
        boolean emergency = emergencyAvailable = view.optBoolean("canSos");
        boolean ratingAllowed = view.optBoolean("canRate");
        String pin = arrived && passenger ? text(view, "pickupPin") : "";
        // The assignment card's own answer also counts as a reason to keep the card visible.
        boolean assigned = passenger && assignment.update(view);
        // The card hides when none of these states or permissions apply, for example for an
        // unassigned trip without a rating.
        card.setVisibility(assigned || canDepart || canArrive || emergency || ratingAllowed ||
                canStart || approaching || arrived || running || !pin.isEmpty() ||
                !view.isNull("rating") ? View.VISIBLE : View.GONE);
        title.setText(arrived ? (passenger ? "Your driver has arrived" : "At pickup")
                : approaching ? (passenger ? "Your driver is on the way" : "Heading to pickup")
                : running ? "Trip in progress" : complete ? "Trip rating"
                : (passenger ? "Your pickup" : "Pickup"));
        if (approaching) {
            // With etaMinutes 4 and distanceMeters 1500 this yields "4 min to pickup · 1.5 km
            // away". A negative eta is shown as 0 min.
            String distance = view.isNull("distanceMeters") ? "" : distance(view.optLong("distanceMeters"));
            String eta = view.isNull("etaMinutes") ? "" : Math.max(0, view.optInt("etaMinutes")) + " min";
            List<String> parts = new ArrayList<>();
            if (!eta.isEmpty()) parts.add(eta + " to pickup");
            if (!distance.isEmpty()) parts.add(distance + " away");
            if (parts.isEmpty()) parts.add(view.optJSONObject("location") == null ?
                    "Waiting for a current driver location" : "Driver location updated");
            progress.setText(String.join(" · ", parts));
        } else if (arrived && passenger) {
            // Only a four-digit PIN counts. Any other value falls back to the waiting message and
            // hides the PIN label.
            progress.setText(pin.matches("[0-9]{4}") ? "Share the PIN with your driver when you meet." : "Your driver is waiting at pickup.");
            if (guestToken != null) PickupArrivalNotice.guestRing(app, tripId, text(view, "arrivedAt"));
            else PickupArrivalNotice.ring(app, tripId, text(view, "arrivedAt"), path.contains("account=corporate"));
        } else {
            progress.setText("");
        }
        progress.setVisibility(progress.length() > 0 ? View.VISIBLE : View.GONE);
        pinLabel.setText(pin.matches("[0-9]{4}") ? "Pickup PIN   " + pin : "");
        pinLabel.setVisibility(pinLabel.length() > 0 ? View.VISIBLE : View.GONE);
        displayMaps(view);
        // Signed-in passengers have the arrival notice dismissed once the trip is running,
        // completed or cancelled.
        if (passenger && guestToken == null && (running || complete || "cancelled".equals(phase))) {
            PickupArrivalNotice.dismiss(app, tripId);
        }
        // Covers every input the buttons depend on, including duty state and the rating text. A
        // change in any of them rebuilds the buttons, which also re-enables them after an action.
        String key = phase + "|" + canArrive + "|" + canStart + "|" + requiresPin + "|" + canDepart +
                "|" + emergency + "|" + ratingAllowed + "|" + text(view, "rating") +
                "|" + DriverDutyService.onDuty() + "|" + view.optBoolean("canSharePassenger");
        if (!controlsKey.equals(key)) {
            controlsKey = key;
            actions.removeAllViews();
            if (canDepart && !passenger) {
                ui.add(actions, ui.button("Heading to pickup", true, this::depart), 8);
            }
            if (canArrive && !passenger) {
                ui.add(actions, ui.button("Arrived at pickup", true,
                        () -> send(DralevikApi.object("action", "arrive"), "Arrival recorded", null)), 8);
            }
            if (canStart) {
                ui.add(actions, ui.button(requiresPin ? "Enter passenger PIN and start trip" : "Start trip", true, this::startPickup), 8);
            }
            // The location-share button is offered only to drivers who are not already on duty.
            if ((approaching || arrived) && !passenger && !DriverDutyService.onDuty()) {
                ui.add(actions, ui.button("Share driver location", false, app::enableJourneyLocation), 7);
            }
            if (passengerShare != null && view.optBoolean("canSharePassenger")) {
                ui.add(actions, ui.button(passengerShare.active() ?
                        "Stop sharing my location" : "Share my live location with driver", false,
                        passengerShare::toggle), 7);
            }
            if (ratingAllowed && view.isNull("rating")) {
                ui.add(actions, ui.button(passenger ? "Rate your driver" : "Rate the rider", true, this::rate), 8);
            }
            if (!view.isNull("rating")) ui.line(actions, "Your rating · " + view.optInt("rating") + " / 5");
            if (emergency) {
                ui.add(actions, ui.button("Emergency help", false, this::emergency), 8);
            }
        }
        // Drivers at pickup with a PIN requirement are prompted after layout on each render, but
        // not while the emergency dialog is open.
        if (arrived && !passenger && requiresPin) {
            String arrivedAt = text(view, "arrivedAt");
            card.post(() -> {
                if (!emergencyOpen) app.team().trips.promptNewArrival(tripId, arrivedAt, card);
            });
        }
    }

    private void displayMaps(JSONObject view) {
        String phase = view.optString("phase");
        boolean approaching = "approaching".equals(phase);
        boolean arrived = "arrived".equals(phase);
        boolean running = "running".equals(phase);
        // A route is used only while approaching and only when the view carries a driver location.
        JSONObject route = approaching && !view.isNull("location") ?
                view.optJSONObject("approachRoute") : null;
        boolean hasRoute = route != null && route.optJSONArray("paths") != null &&
                !route.optJSONArray("paths").optString(0).isEmpty();
        if (!approaching) { streetChoice = null; failedBasemap = false; }
        // With a route and no explicit choice the street map is shown. Choosing the road route
        // sticks unless its basemap failed. Without a route showStreet is false.
        showStreet = hasRoute && (streetChoice == null || streetChoice || failedBasemap);
        // Passengers also see the map in the assigned phase when SOS is available.
        boolean showMap = approaching || arrived || running ||
                (passenger && "assigned".equals(phase) && view.optBoolean("canSos"));
        // Passengers see either the road route or the street map, not both.
        boolean roadRouteOnly = passenger && hasRoute && !showStreet;
        // Signed-in passengers on a running trip have the planned route fetched.
        if (running && passenger && guestToken == null) loadRunningRoute();
        if (!compact) {
            drawMap(view, showMap && !roadRouteOnly);
            // The fleet map draws the approach route while approaching and the planned route while
            // running.
            if (map != null) map.streetRoute(approaching ? route : running ? plannedRoute : null);
        }
        if (homeMap == null) drawApproach(hasRoute ? route : null);
        if (mapHost != null) {
            // In the workspace, approachArea shows only in road-route mode, and mapHost is visible
            // if either area is.
            approachArea.setVisibility(hasRoute && !showStreet ? View.VISIBLE : View.GONE);
            mapHost.setVisibility(mapArea.getVisibility() == View.VISIBLE ||
                    approachArea.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            switchMap.setText(showStreet ? "Road route" : "Street map");
            switchMap.setVisibility(hasRoute ? View.VISIBLE : View.GONE);
            sizeStage();
        }
    }

    private void loadRunningRoute() {
        // Skips the fetch when a route is already held, a request is in flight, or the retry time
        // has not come yet.
        if (plannedRoute != null || loadingPlannedRoute ||
                SystemClock.elapsedRealtime() < nextPlannedCheck) return;
        loadingPlannedRoute = true;
        nextPlannedCheck = SystemClock.elapsedRealtime() + 60000;
        app.mapAsync(() -> app.api.get(path.replace("/journey", "/route")), data -> {
            // The response is kept only if the trip is still running and the card attached. Errors
            // just clear the flag, so a retry can follow a minute later.
            loadingPlannedRoute = false; if (!card.isAttachedToWindow() || currentView == null ||
                    !"running".equals(currentView.optString("phase"))) return;
            plannedRoute = data.optJSONObject("preview"); if (plannedRoute != null) displayMaps(currentView);
        }, error -> loadingPlannedRoute = false);
    }

    /**
     * isNull covers both a missing key and JSON null, so callers get "" rather than the text
     * "null".
     */
    private static String text(JSONObject source, String key) {
        return source.isNull(key) ? "" : source.optString(key, "");
    }

    /**
     * 999 gives "999 m" and 1500 gives "1.5 km" in the default locale's number format. Negative
     * values show as "0 m".
     */
    private static String distance(long meters) {
        return meters < 1000 ? Math.max(0, meters) + " m"
                : String.format(Locale.getDefault(), "%.1f km", meters / 1000.0);
    }

    /**
     * Refilled in place on every draw and cleared on failed reads. The same instance is passed to
     * each new FleetMap.
     */
    private final List<JSONObject> markers = new ArrayList<>();

    private void drawMap(JSONObject view, boolean visible) {
        // The driver location is ignored in the assigned phase, so only the pickup marker is shown
        // then.
        JSONObject location = "assigned".equals(view.optString("phase")) ? null
                : view.optJSONObject("location");
        JSONObject pickup = view.optJSONObject("pickup");
        if (!visible || (location == null && pickup == null)) {
            mapArea.setVisibility(View.GONE);
            return;
        }
        mapArea.setVisibility(View.VISIBLE);
        int previous = markers.size();
        markers.clear();
        boolean running = "running".equals(view.optString("phase"));
        JSONArray points = plannedRoute == null ? null
                : plannedRoute.optJSONArray("pins");
        // The drop-off is the last pin of the planned route, used only while running and only when
        // the route has at least two pins.
        JSONObject destination = running && points != null && points.length() >= 2
                ? points.optJSONObject(points.length() - 1) : null;
        if (destination != null) markers.add(DralevikApi.object("status", "on_trip",
                "location", destination, "name", "Drop-off", "journeyMarker", "Drop-off"));
        // The pickup marker is dropped once the trip is running.
        if (pickup != null && !running) markers.add(DralevikApi.object("status", "free", "location", pickup,
                "name", "Pickup", "journeyMarker", "Pickup"));
        if (location != null) markers.add(DralevikApi.object("status", "on_trip", "location", location,
                "name", "Driver", "journeyMarker", "Driver"));
        // In the workspace a height of 0 together with weight 1 fills the host. Otherwise the map
        // is 176 dp for an arrived passenger, 238 dp for other passenger phases and 230 dp for
        // drivers.
        int height = mapHost != null ? 0 : ui.dp(passenger && "arrived".equals(view.optString("phase")) ? 176 : (passenger ? 238 : 230));
        // The same marker count lets the map refresh in place, while a different count rebuilds it
        // together with the attribution line.
        if (map != null && previous == markers.size()) {
            if (map.getLayoutParams().height != height) map.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            map.refreshJourney();
        } else {
            mapArea.removeAllViews();
            map = new FleetMap(app, markers, null);
            map.setContentDescription(location == null ? "Pickup location" :
                    "Pickup and live driver location");
            mapArea.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height,
                    mapHost != null ? 1f : 0f));
            ui.add(mapArea, ui.text("© OpenStreetMap contributors", 12, AppUi.MUTED,
                    false), 3);
        }
    }

    private void drawApproach(JSONObject route) {
        String pathValue = route == null || route.optJSONArray("paths") == null ?
                "" : route.optJSONArray("paths").optString(0);
        JSONObject driver = currentView == null ? null : currentView.optJSONObject("location");
        // The key joins the path, the display mode and the driver coordinates, so the preview
        // redraws when the driver moves. An empty path gives an empty key.
        String key = pathValue.isEmpty() ? "" : pathValue + "|" + showStreet + "|" +
                (driver == null ? "" : driver.optDouble("lat") + "," + driver.optDouble("lng"));
        if (key.equals(drawnPath)) return;
        drawnPath = key;
        approachArea.removeAllViews();
        // The area has just been cleared, so no route leaves it empty.
        if (pathValue.isEmpty()) return;
        if (!showStreet) {
            if (!passenger) ui.add(approachArea, ui.heading("Road route to pickup", 18), 8);
            LinearLayout.LayoutParams mapParams = mapHost != null ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(passenger ? 278 : 220));
            approachArea.addView(RoutePreview.map(app, route, true,
                    () -> { if (passenger && streetChoice == null && currentView != null) {
                        failedBasemap = true; displayMaps(currentView);
                    } }), mapParams);
            if (!route.isNull("mapImage")) ui.line(approachArea, "A · Driver    B · Pickup");
        }
        // Without a workspace the toggle sits here, because switchMap exists only in the workspace
        // layout.
        if (passenger && mapHost == null)
            ui.add(approachArea, ui.button(showStreet ? "Show road route" : "Show street map",
                    false, () -> { streetChoice = !showStreet; if (currentView != null) displayMaps(currentView); }), 4);
        // route is non-null here, since an empty path already returned above. Turn-by-turn steps
        // are offered only to drivers.
        JSONArray steps = route.optJSONArray("roadInstructions");
        if (!passenger && steps != null && steps.length() > 0) {
            String[] labels = new String[steps.length()];
            for (int i = 0; i < steps.length(); i++) labels[i] = steps.optString(i);
            ui.add(approachArea, ui.button("Directions to pickup", false,
                    () -> new AlertDialog.Builder(app).setTitle("Directions to pickup")
                            .setItems(labels, null).setNegativeButton("Close", null).show()), 5);
        }
    }

    private void startPickup() {
        app.team().trips.pickupStart(tripId);
    }

    private void depart() {
        send(DralevikApi.object("action", "depart"), "Heading to pickup", null);
    }

    /**
     * Closing the dialog by any path clears emergencyOpen and reads at once, so a held-back PIN
     * prompt can appear.
     */
    private void emergency() {
        emergencyOpen = true;
        new AlertDialog.Builder(app).setTitle("Emergency help")
                .setItems(new String[]{"Alert Dralevik dispatch", "Call 112 · Emergency services"}, (dialog, which) -> {
                    if (which == 0) {
                        send(DralevikApi.object("action", "sos"), "Emergency alert sent to Dralevik dispatch.", null);
                    } else {
                        dialEmergency();
                    }
                }).setNegativeButton("Cancel", null)
                .setOnDismissListener(dialog -> {
                    emergencyOpen = false;
                    if (card.isAttachedToWindow()) card.post(next);
                }).show();
    }

    /**
     * ACTION_DIAL opens the dialer with 112 filled in and leaves placing the call to the user.
     */
    private void dialEmergency() {
        app.open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")));
    }

    private void rate() {
        String[] labels = {"1 star", "2 stars", "3 stars", "4 stars", "5 stars"};
        // The list index 0–4 maps to stars 1–5.
        new AlertDialog.Builder(app).setTitle(passenger ? "Rate your driver" : "Rate the rider")
                .setItems(labels, (dialog, which) -> send(
                        DralevikApi.object("action", "rate", "stars", which + 1), "Rating saved.", null))
                .setNegativeButton("Cancel", null).show();
    }

    private void send(final JSONObject body, final String done, final Runnable onDone) {
        // One action at a time. Taps while busy are ignored.
        if (busy) return;
        busy = true;
        // Bumping generation drops any in-flight read. Clearing reading and the queued read lets
        // the read after the action run.
        generation++;
        reading = false;
        card.removeCallbacks(next);
        for (int i = 0; i < actions.getChildCount(); i++) {
            actions.getChildAt(i).setEnabled(false);
        }
        status("Sending…");
        app.async(() -> request(body), ignored -> {
            busy = false;
            if (!card.isAttachedToWindow()) return;
            // An empty key makes the following render rebuild the buttons, which replaces the
            // disabled ones.
            controlsKey = "";
            status(done);
            if (onDone != null) {
                onDone.run();
            }
            read();
        }, error -> {
            busy = false;
            if (!card.isAttachedToWindow()) return;
            // On failure the existing buttons are re-enabled and the error is shown, with polling
            // resuming after the usual delay.
            for (int i = 0; i < actions.getChildCount(); i++) {
                actions.getChildAt(i).setEnabled(true);
            }
            status(MainActivity.message(error));
            later();
        });
    }
}
