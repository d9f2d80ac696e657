/*
 * Builds the team-facing trip screens: a filtered, paged trip list, a driver view with offer tabs,
 * a read-only page for imported trips, and a trip detail page with fares, payments and office
 * actions. Entry points such as bookings, enquiries and detail set the filter or id and rebuild
 * the page through TeamScreen, which owns navigation, fetching and saving. The list and detail
 * pages register with the app inbox so incoming changes re-run list or reopen detail. Each button
 * that changes a trip hands the work to TripActions or posts directly, then reloads the affected
 * page. The filter, driving tab and last prompted arrival persist between page rebuilds.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.List;

import org.json.JSONObject;

/** Trip list, review, actions and payment recording for team members. */
final class TeamTrips {
    /**
     * Screen host that supplies page building, permission checks, GET and save helpers, and the
     * home screen used for the live map.
     */
    private final TeamScreen team;
    private final MainActivity app;
    private final AppUi ui;
    /**
     * Created with this instance so trip actions can call back into list and detail after they
     * finish.
     */
    private final TripActions actions;

    /**
     * Status filter for the non-driving list; bookings, enquiries, the office tabs and the filter
     * dialog change it, and it persists until one of them does again.
     */
    private String filter = "active";

    /**
     * Selected tab in the driver view, sent as the status parameter whenever the driving list is
     * loaded.
     */
    private String drivingTab = "new";
    /**
     * Key of the last arrival prompt, in the form id/version, so the same trip version never opens
     * the start screen twice in a row.
     */
    private String promptedArrival = "";

    /**
     * Borrows the activity and UI helper from the screen so every page shares the same context and
     * styling.
     */
    TeamTrips(TeamScreen screen) {
        team = screen;
        app = screen.app;
        ui = screen.ui;
        actions = new TripActions(screen, this);
    }

    /**
     * Accepts only the lowercase, hyphenated 8-4-4-4-12 hex form, so uppercase ids and ids without
     * hyphens fail; callers use it to skip pages and requests for rows that have no usable id.
     */
    static boolean validId(String id) {
        return id.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    /**
     * Builds the API path for a trip from its id field; a missing id yields the bare collection
     * path ending in a slash.
     */
    static String path(JSONObject summary) {
        return "mobile/trips/" + summary.optString("id");
    }

    void bookings() {
        filter = "active";
        list();
    }

    void enquiries() {
        // Office builds use the leads status and other builds use enquiry, matching the values
        // each build's own filter choices offer.
        filter = MainActivity.OFFICE ? "leads" : "enquiry";
        list();
    }

    void list() {
        // Returns without drawing anything when the user lacks trip access, leaving the current
        // page in place.
        if (!team.allowedTrips()) return;
        // Driving access switches both the tabs shown and the query, which then uses view=driving
        // and the driving tab in place of the status filter.
        boolean driving = team.ownDrivingAccess();
        String heading = MainActivity.OFFICE ? "Bookings" : driving ? "Trips" : "Assigned trips";
        LinearLayout page = team.page(heading, null);
        if (MainActivity.OFFICE) addOfficeTabs(page);
        else if (driving) addDrivingTabs(page);
        else ui.field(page, "View", ui.button(filterLabel(filter), false, this::filters));
        LinearLayout rows = ui.column();
        ui.add(page, rows, 7);
        team.show(page, "trips", null);
        // Builds the same string load uses for page 0, so the resource watched here matches the
        // one reported to the inbox after the first page arrives.
        String resource = "mobile/trips?" +
                (driving ? "view=driving&status=" + drivingTab : "status=" + filter) + "&page=0";
        // Registers list as the refresh action, so a change to this resource redraws the whole
        // page with the current filter or tab.
        app.inbox.watchResource(page, this::list, resource);
        load(page, rows, 0, driving);
    }

    private void addOfficeTabs(LinearLayout page) {
        HorizontalScrollView scroll = new HorizontalScrollView(app);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = ui.row();
        scroll.addView(tabs);
        String[][] options = {
                {"active", "Confirmed"}, {"requests", "Requests"}, {"leads", "Enquiries"},
                {"completed", "Closed"}, {"cancelled", "Cancelled"}, {"history", "Imported"}
        };
        for (String[] option : options) {
            boolean selected = option[0].equals(filter);
            // Each tab captures its own status value; tapping it stores that value as the filter
            // and rebuilds the page, which redraws the tabs with the new selection.
            Button button = ui.button(option[1], selected, () -> {
                filter = option[0];
                list();
            });
            button.setSelected(selected);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only tabs after the first get a start margin, so the row begins flush with the page
            // edge.
            if (tabs.getChildCount() > 0) layout.setMarginStart(ui.dp(5));
            tabs.addView(button, layout);
            if (selected) {
                // Deferred with post because the button has no position until layout runs; it then
                // scrolls so the selected tab starts 12dp in from the left, clamped at 0 for the
                // first tabs.
                scroll.post(() -> scroll.scrollTo(Math.max(0, button.getLeft() - ui.dp(12)), 0));
            }
        }
        ui.add(page, scroll, 8);
    }

    /**
     * Gives readable names to the statuses whose plain humanised form would be unclear, and falls
     * back to TeamScreen.human for every other value.
     */
    private static String filterLabel(String value) {
        switch (value) {
            case "active": return "Confirmed and upcoming";
            case "enquiry": return "Enquiries";
            case "history": return "Imported trips";
            default: return TeamScreen.human(value);
        }
    }

    private void filters() {
        // Office builds offer extra statuses, enquiry and imported history among them, while other
        // builds only see active, completed, cancelled and all.
        String[] values = MainActivity.OFFICE
                ? new String[]{"active", "enquiry", "completed", "cancelled", "history", "all"}
                : new String[]{"active", "completed", "cancelled", "all"};
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = filterLabel(values[i]);
        new AlertDialog.Builder(app).setTitle("Trip status")
                .setItems(labels, (d, which) -> {
                    filter = values[which];
                    list();
                }).show();
    }

    private void addDrivingTabs(LinearLayout page) {
        LinearLayout row = new LinearLayout(app);
        // Four tabs that share the row width equally through weight 1 and zero width; padding,
        // minimum width and text size are reduced so all four labels fit.
        for (String value : new String[]{"new", "closed", "rejected", "cancelled"}) {
            boolean selected = value.equals(drivingTab);
            Button button = ui.button(TeamScreen.human(value), selected, () -> {
                drivingTab = value;
                list();
            });
            button.setSelected(selected);
            button.setPadding(0, 0, 0, 0);
            button.setMinWidth(0);
            button.setTextSize(13);
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layout.setMarginStart(row.getChildCount() == 0 ? 0 : ui.dp(3));
            row.addView(button, layout);
        }
        ui.add(page, row, 4);
    }

    /**
     * Loads one page of trips into the given list and appends a load-more button when the server
     * reports hasMore, so later pages stack under earlier ones.
     */
    private void load(LinearLayout page, LinearLayout list, int pageNumber, boolean driving) {
        TextView loading = team.note(list, "Loading trips…");
        String path = "mobile/trips?" +
                (driving ? "view=driving&status=" + drivingTab : "status=" + filter) +
                "&page=" + pageNumber;
        team.get(list, loading, path, result -> {
            // Only the first page is reported to the inbox, because the watched resource string in
            // list names page 0.
            if (pageNumber == 0) app.inbox.receivedResource(page, path, result);
            // The loading note is removed only after the response arrives; the empty message
            // appears just when this page has no rows.
            List<JSONObject> trips = TeamScreen.rows(result, "trips");
            list.removeView(loading);
            if (trips.isEmpty()) ui.line(list, "No trips for this status.");
            for (JSONObject trip : trips) {
                if (driving) drivingCard(list, trip);
                else addTrip(list, trip);
            }
            if (result.optBoolean("hasMore")) {
                // The button starts with an empty action and gets its listener next, because that
                // listener must refer to the button to remove it before loading the next page.
                Button more = ui.button("Load more trips", false, () -> {});
                more.setOnClickListener(v -> {
                    list.removeView(more);
                    load(page, list, pageNumber + 1, driving);
                });
                ui.add(list, more, 10);
            }
        });
    }

    /**
     * Draws a driver-facing card for one offer or trip; its state field drives the label and the
     * accept or reject buttons, and its source decides which detail page it opens.
     */
    private void drivingCard(LinearLayout list, JSONObject trip) {
        String offerId = trip.optString("id");
        String rawStatus = trip.optString("state");
        LinearLayout card = ui.card();
        // Maps driver states to labels, for example offered becomes New offer and running becomes
        // On trip; any other state is humanised.
        String status = "offered".equals(rawStatus) ? "New offer"
                : "running".equals(rawStatus) ? "On trip"
                : "completed".equals(rawStatus) ? "Closed"
                : "imported".equals(rawStatus) ? "Imported trip" : TeamScreen.human(rawStatus);
        ui.add(card, ui.text(status, 13, AppUi.TEAL, true), 0);
        ui.add(card, ui.heading(trip.optString("reference"), 18), 5);
        String time = trip.optString("time");
        // The time is cut to at most five characters, so a value such as 09:30:00 is shown as
        // 09:30 IST, and an empty time leaves just the date.
        ui.line(card, trip.optString("date") + (time.isEmpty() ? ""
                : " · " + time.substring(0, Math.min(5, time.length())) + " IST"));
        ui.line(card, trip.optString("service"));
        ui.line(card, trip.optString("vehicle"));
        // When the server hides pickup details, neither the pickup nor the drop-off stop is drawn,
        // only a note.
        if (trip.optBoolean("pickupHidden")) {
            ui.line(card, "Pickup details available closer to departure.");
        } else {
            ui.routeStop(card, "Pickup", trip.optString("pickup"), true);
            ui.routeStop(card, "Drop-off", trip.optString("destination"), false);
        }
        // Only live trips get accept, reject, map and detail buttons; workbook rows only open the
        // imported-trip page, and rows from any other source get no button.
        if ("live".equals(trip.optString("source"))) {
            if ("offered".equals(rawStatus)) {
                LinearLayout actions = new LinearLayout(app);
                TextView note = team.note(card, "");
                for (String action : new String[]{"accept", "reject"}) {
                    // Accept is drawn highlighted and reject plain; the listener is set afterwards
                    // so it can reach the shared actions row.
                    Button button = ui.button(TeamScreen.human(action), "accept".equals(action), () -> {});
                    button.setOnClickListener(v -> {
                        // Both buttons are disabled before the request so the driver cannot send
                        // accept and reject together, and they are enabled again only on failure.
                        for (int i = 0; i < actions.getChildCount(); i++)
                            actions.getChildAt(i).setEnabled(false);
                        // Posts the chosen action with the assignedAt value the card was drawn
                        // with, and runs the request through app.async.
                        app.async(() -> app.api.post(path(trip) + "/" + action,
                                        DralevikApi.object("assignedAt", trip.optString("assignedAt"))),
                                ignored -> {
                                    // On success the offer notification is dismissed, and the list
                                    // is rebuilt only if this card's list is still on screen, so a
                                    // finished request does not replace a page the user has moved
                                    // on to.
                                    DriverOfferNotice.cancel(app, offerId);
                                    if (list.isAttachedToWindow()) list();
                                },
                                error -> {
                                    // Errors for a list that is no longer shown are dropped, and
                                    // buttons are not re-enabled for it.
                                    if (!list.isAttachedToWindow()) return;
                                    for (int i = 0; i < actions.getChildCount(); i++)
                                        actions.getChildAt(i).setEnabled(true);
                                    team.fail(card, note, error);
                                });
                    });
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    if (actions.getChildCount() > 0) layout.setMarginStart(ui.dp(6));
                    actions.addView(button, layout);
                }
                ui.add(card, actions, 5);
            }
            // The live map is offered when the booking status is confirmed and the driver state is
            // not overdue.
            if ("confirmed".equals(trip.optString("status")) && !"overdue".equals(rawStatus))
                ui.add(card, ui.button("Open live map", false,
                        () -> team.home.openOffer(offerId)), 6);
            ui.add(card, ui.button("View trip", false, () -> detail(offerId)), 6);
        } else if ("workbook".equals(trip.optString("source"))) {
            ui.add(card, ui.button("View imported trip", false, () -> workbook(trip)), 6);
        }
        ui.add(list, card, 8);
    }

    /**
     * Returns the formatted reservation end, in IST, only for enquiries whose reservedUntil is set
     * and still in the future; a past, missing or unparseable time gives the empty string, which
     * callers treat as not reserved.
     */
    private static String reservationDeadline(JSONObject trip) {
        if ("enquiry".equals(trip.optString("status")) && !trip.isNull("reservedUntil")) {
            try {
                Instant due = Instant.parse(trip.optString("reservedUntil"));
                if (due.isAfter(Instant.now()))
                    return TeamScreen.DISPLAY.withZone(BookScreen.IST).format(due) + " IST";
            } catch (DateTimeException ignored) {
            }
        }
        return "";
    }

    /**
     * Draws a booking card for the office and assigned-trip lists, choosing the status label,
     * title and destination from whichever fields the row carries.
     */
    void addTrip(LinearLayout list, JSONObject trip) {
        LinearLayout card = ui.card();
        String status = trip.optString("status");
        // A confirmed trip with a run object reads In progress, an enquiry with a future
        // reservation reads as awaiting advance, and every other status is humanised.
        if ("confirmed".equals(status) && trip.optJSONObject("run") != null) status = "In progress";
        else if (!reservationDeadline(trip).isEmpty()) status = "Reserved · awaiting advance";
        else status = TeamScreen.human(status);
        ui.add(card, ui.text(status, 13, AppUi.TEAL, true), 0);
        // The title falls back from customer to reference to pickup, and to Trip when all three
        // are empty.
        String title = trip.optString("customer", "");
        if (title.isEmpty()) title = trip.optString("reference", "");
        if (title.isEmpty()) title = trip.optString("pickup", "Trip");
        ui.add(card, ui.heading(title, 18), 6);
        ui.line(card, trip.optString("date") + " · " + trip.optString("time") + " IST");
        // The pickup stop is skipped when the pickup already became the title, so it is not shown
        // twice.
        if (!trip.optString("pickup").equals(title))
            ui.routeStop(card, "Pickup", trip.optString("pickup"), true);
        // Prefers drop and falls back to destination, so rows from either shape show a drop-off.
        String drop = trip.optString("drop", trip.optString("destination", ""));
        ui.routeStop(card, "Drop-off", drop, false);
        ui.line(card, trip.optString("vehicle"));
        String id = trip.optString("id");
        // Rows with a valid id open the live detail page; otherwise workbook rows open the
        // imported page, and any other row gets no button.
        if (validId(id)) ui.add(card, ui.button("View trip", false, () -> detail(id)), 10);
        else if ("workbook".equals(trip.optString("source")))
            ui.add(card, ui.button("View imported trip", false, () -> workbook(trip)), 10);
        ui.add(list, card, 9);
    }

    /**
     * Shows an imported trip from the row data already loaded, with no further request; going back
     * returns to the list.
     */
    private void workbook(JSONObject trip) {
        LinearLayout page = team.page(
                trip.optString("reference", "Imported trip"), this::list);
        ui.line(page, trip.optString("customer"));
        ui.line(page, trip.optString("date") + " · " + trip.optString("time"));
        ui.line(page, trip.optString("pickup"));
        ui.line(page, trip.optString("destination"));
        ui.line(page, trip.optString("vehicle"));
        ui.line(page, trip.optString("driver"));
        // Kilometres and end time appear only when present and not JSON null.
        if (!trip.isNull("kilometres"))
            ui.line(page, "Kilometres " + trip.optString("kilometres"));
        if (!trip.isNull("endTime"))
            ui.line(page, "Closed " + trip.optString("endTime"));
        team.show(page, "trips", this::list);
    }

    void detail(String id) {
        // Invalid ids and users without trip access are ignored, so no page or request is made for
        // them.
        if (!validId(id) || !team.allowedTrips()) return;
        LinearLayout page = team.page("Trip details", this::list);
        TextView loading = team.note(page, "Loading trip…");
        team.show(page, "trips", this::list);
        // A response without a trip object leaves the loading page as it is.
        team.get(page, loading, "mobile/trips/" + id, result -> {
            JSONObject trip = result.optJSONObject("trip");
            if (trip != null) render(trip);
        });
    }

    /** Opens the start screen once per trip and version, only while the given view is visible and no text field has focus. */
    void promptNewArrival(String id, String version, View visibleParent) {
        // Combining id and version means a newer version of the same trip can prompt again while
        // the same version cannot.
        String marker = id + "/" + version;
        // The prompt is skipped when the parent view is detached or hidden, the app is in the
        // background, a text field has focus, or this marker was already shown.
        if (!visibleParent.isAttachedToWindow() || !visibleParent.isShown() || !app.isForeground()
                || app.getCurrentFocus() instanceof EditText
                || marker.equals(promptedArrival)) return;
        // The marker is stored before opening the screen, so a repeat call with the same id and
        // version returns at once.
        promptedArrival = marker;
        pickupStart(id);
    }

    /**
     * Fetches the trip again before starting, because the start flow needs current data to confirm
     * the trip can still be driven.
     */
    void pickupStart(String id) {
        if (!validId(id) || !team.allowedTrips()) return;
        LinearLayout page = team.page("Start trip", () -> detail(id));
        TextView loading = team.note(page, "Loading pickup details…");
        team.show(page, "trips", () -> detail(id));
        team.get(page, loading, "mobile/trips/" + id, result -> {
            JSONObject trip = result.optJSONObject("trip");
            // Starts only when the user may drive it, it is confirmed and no run exists yet; in
            // every other case the detail page is shown in its place.
            if (trip != null && trip.optBoolean("canDrive")
                    && "confirmed".equals(trip.optString("status")) && trip.isNull("run")) {
                actions.start(trip);
            } else detail(id);
        });
    }

    /**
     * Builds the full trip page: status line, plan card with stops and distances, payment card,
     * then driving and office actions gated by status, flags and permissions.
     */
    private void render(JSONObject trip) {
        String id = trip.optString("id");
        LinearLayout page = team.page(trip.optString("reference"), this::list);
        // Shared refresh action that refetches this trip; the route preview and inbox use it, and
        // so do the advance request and the payment callbacks.
        Runnable reopen = () -> detail(id);
        String status = trip.optString("status");
        boolean running = trip.optJSONObject("run") != null;
        boolean confirmed = "confirmed".equals(status), enquiry = "enquiry".equals(status);
        String reserved = reservationDeadline(trip);
        // A running confirmed trip reads In progress; otherwise a live reservation overrides the
        // humanised status, such as Cab reserved until the formatted time.
        String label = running && confirmed ? "In progress"
                : reserved.isEmpty() ? TeamScreen.human(status) : "Cab reserved until " + reserved;
        // Date and time are joined with T into one timestamp before formatting.
        ui.line(page, label + " · " + TeamScreen.displayTime(trip.optString("date") + "T"
                + trip.optString("time")));
        if (!reserved.isEmpty())
            ui.line(page, "Payment confirms this booking automatically.");
        // The journey panel is attached only outside office builds, for drivers of confirmed or
        // completed trips.
        if (!MainActivity.OFFICE && trip.optBoolean("canDrive") && (confirmed || "completed".equals(status)))
            JourneyUi.attach(app, page, path(trip) + "/journey", false, false);
        LinearLayout plan = ui.card();
        ui.add(plan, ui.heading("Pickup", 17), 0);
        ui.line(plan, trip.optString("pickup"));
        String drop = trip.optString("drop");
        if (!drop.isEmpty()) {
            ui.add(plan, ui.heading("Drop-off", 17), 9);
            ui.line(plan, drop);
        }
        // Each day lists its stop addresses under its date; days without stops are skipped,
        // heading included.
        for (JSONObject day : TeamScreen.rows(trip, "days")) {
            List<JSONObject> stops = TeamScreen.rows(day, "stops");
            if (stops.isEmpty()) continue;
            ui.add(plan, ui.heading(day.optString("date"), 15), 8);
            for (JSONObject stop : stops) ui.line(plan, stop.optString("address"));
        }
        ui.line(plan, trip.optString("vehicle") + (trip.optString("driver").isEmpty()
                ? "" : " · " + trip.optString("driver")));
        // The positioning estimate drives the distance lines; without it showTripDistances draws
        // nothing, fare lines included.
        JSONObject estimate = trip.optJSONObject("positioning");
        for (JSONObject usage : TeamScreen.rows(trip, "usageRows"))
            ui.line(plan, usage.optString("label") + " · " + usage.optString("value"));
        showTripDistances(plan, estimate, trip.optJSONObject("actuals"),
                trip.optJSONObject("distanceFare"));
        String phone = trip.optString("phone");
        if (!phone.isEmpty())
            ui.add(plan, ui.button("Call trip contact", false, () -> app.dial(phone)), 8);
        LinearLayout routeBox = ui.column();
        // The route button appears only when routeLinks has entries; the preview loads into
        // routeBox, so it shows inside the plan card.
        if (trip.optJSONArray("routeLinks") != null && trip.optJSONArray("routeLinks").length() > 0)
            ui.add(routeBox, ui.button("View planned route", false, () ->
                    RoutePreview.loadForTrip(app, routeBox, path(trip) + "/route",
                            "trips", reopen)), 8);
        ui.add(plan, routeBox, 0);
        ui.add(page, plan, 12);

        String customer = trip.optString("customer");
        if (!customer.isEmpty()) ui.line(page, "Guest · " + customer);
        // The payment card is drawn only when at least one of fare, guest due or own amount is
        // set, so trips without money data skip it.
        if (!trip.isNull("farePaise") || !trip.isNull("guestDuePaise") || !trip.isNull("ownAmountPaise")) {
            LinearLayout money = ui.card();
            ui.add(money, ui.heading("Trip payments", 18), 0);
            moneyLine(money, "Fare", trip, "farePaise");
            moneyLine(money, "Your trip earnings", trip, "ownAmountPaise");
            // Office users see corporate terms: credit with its day count, or payment due at trip
            // end.
            if (MainActivity.OFFICE && trip.optBoolean("corporate"))
                ui.line(money, "credit".equals(trip.optString("companyTerms"))
                        ? "Company credit · " + trip.optInt("creditDays") + " days"
                        : "Company payment due at trip end");
            moneyLine(money, "Booking advance", trip, "guestAdvancePaise");
            moneyLine(money, "Collected", trip, "receivedPaise");
            if (!trip.isNull("guestDuePaise"))
                ui.add(money, ui.text("Guest balance " + AppUi.money(trip.optLong("guestDuePaise")),
                        17, AppUi.TEAL, true), 8);
            JSONObject advance = trip.optJSONObject("advance");
            // The remaining advance line comes from the nested advance object, not from the trip's
            // own fields.
            if (advance != null) moneyLine(money, "Required advance remaining", advance, "duePaise");
            for (JSONObject transfer : TeamScreen.rows(trip, "advanceTransfers"))
                ui.line(money, "Owner bank advance · " + AppUi.money(transfer.optLong("amountPaise"))
                        + " · " + transfer.optString("status")
                        + (transfer.isNull("bankReference") ? "" : " · " + transfer.optString("bankReference")));
            if (trip.optBoolean("canRequestPart"))
                ui.add(money, ui.button("Ask guest to pay Dralevik", false,
                        () -> actions.requestPart(trip)), 8);
            if (trip.has("partnerAdvance"))
                ui.add(money, ui.button("Record advance to owner", false,
                        () -> actions.ownerAdvance(trip)), 8);
            // Collection needs canCollect, then either a positive guest balance or an enquiry, and
            // then a confirmed or completed trip, or an enquiry in an office build.
            if (trip.optBoolean("canCollect") && (trip.optLong("guestDuePaise") > 0 || enquiry)
                    && (confirmed || "completed".equals(status)
                    || enquiry && MainActivity.OFFICE))
                ui.add(money, ui.button(trip.optBoolean("partPayments") ? "Record part-payment"
                        : enquiry ? "Record advance" : "Record payment", false,
                        () -> actions.collect(trip)), 10);
            ui.add(page, money, 10);
        }

        // Driving actions apply only to confirmed trips the user may drive; a running trip offers
        // finish or review, and office users can start or enter readings.
        if (confirmed && trip.optBoolean("canDrive")) {
            if (running) {
                ui.line(page, "Opened " + TeamScreen.displayTime(
                        trip.optJSONObject("run").optString("startedAt")));
                TextView note = team.note(page, "");
                // While endedAt is null the driver finishes the trip; after it is set the same
                // button reviews fare and payment.
                ui.add(page, ui.button(trip.isNull("endedAt") ? "Finish driving"
                        : "Review fare and payment", true, () -> actions.finish(trip, note)), 9);
            } else {
                if (MainActivity.OFFICE)
                    ui.add(page, ui.button("Start trip", true, () -> actions.start(trip)), 9);
                if (MainActivity.OFFICE)
                    ui.add(page, ui.button("Enter actual trip readings", false,
                            () -> actions.complete(trip)), 8);
            }
            // Expense slips appear once the trip has ended and the trip allows at least one
            // expense kind.
            if (!trip.isNull("endedAt") && !TripActions.expenseKinds(trip).isEmpty())
                ui.add(page, ui.button("Expense slips", false, () -> actions.receipts(trip)), 8);
        }
        if (trip.optBoolean("canRelease"))
            ui.add(page, ui.button("Release trip", false,
                    () -> actions.reason(trip, "release", "Release this assignment")), 8);

        // Dispatch tools are for office users with dispatch permission on confirmed trips; the PIN
        // button is left out once a run has started.
        if (MainActivity.OFFICE && confirmed && team.allowed("dispatch")) {
            TextView note = team.note(page, "");
            if (!running)
                ui.add(page, ui.button("Show passenger pickup PIN", false, () -> team.get(page, note,
                        path(trip) + "/journey", result -> {
                            // The PIN is used only when the journey phase is arrived and is
                            // exactly four digits; otherwise the dialog explains it appears after
                            // arrival.
                            String pin = "arrived".equals(result.optString("phase"))
                                    ? result.optString("pickupPin") : "";
                            new AlertDialog.Builder(app).setTitle("Passenger pickup PIN")
                                    .setMessage(pin.matches("[0-9]{4}")
                                            ? pin + "\n\nGive this code directly to the passenger."
                                            : "The pickup PIN is available after the driver arrives.")
                                    .setPositiveButton("Done", null).show();
                        })), 8);
            ui.add(page, ui.button(trip.isNull("driverId") ? "Assign vehicle" : "Change vehicle", false,
                    () -> actions.assign(trip)), 8);
            ui.add(page, ui.button("Set road charges", false,
                    () -> actions.roadPolicy(trip)), 8);
            // Copies the server-prepared driver message when one is available, else notes that
            // none is needed.
            ui.add(page, ui.button("Driver details for customer", false, () -> team.get(page, note,
                    path(trip) + "/driver-message", result -> {
                        if (result.optBoolean("available")) {
                            team.copy("Dralevik driver details", result.optString("message"));
                        } else note.setText("No manual driver message is needed for this trip.");
                    })), 8);
        }
        // Advance handling is for office users who can book an enquiry that carries an advance
        // object.
        if (MainActivity.OFFICE && enquiry && team.canBook()) {
            JSONObject advance = trip.optJSONObject("advance");
            if (advance != null) {
                long due = advance.optLong("duePaise");
                // Without a cab reservation the payment options are shown directly on the page.
                boolean urgent = reserved.isEmpty();
                LinearLayout alternatives = urgent ? page : ui.column();
                if (!urgent) {
                    Button options = ui.button("Other payment options", false, () -> {});
                    alternatives.setVisibility(View.GONE);
                    options.setOnClickListener(v -> alternatives.setVisibility(
                            alternatives.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
                    ui.add(page, options, 8);
                    ui.add(page, alternatives, 0);
                }
                TextView note = team.note(alternatives, "");
                if (due > 0) {
                    // The request counts as already issued when the amount due equals the last
                    // requested amount, so for example due 50000 paise with a 50000 request
                    // disables the button.
                    boolean issued = due == trip.optLong("advanceRequestPaise");
                    Button request = ui.button(issued ? "Advance requested"
                            : "Request advance · " + AppUi.money(due), false, () -> {});
                    request.setEnabled(!issued);
                    // Saves against the trip's version and reopens the page on success, so the
                    // button label reflects the new request.
                    request.setOnClickListener(v -> team.save(request, note,
                            path(trip) + "/request-advance", TeamScreen.version(trip),
                            ignored -> reopen.run()));
                    ui.add(alternatives, request, 8);
                }
                // Confirming is offered when nothing is due, or when the advance may be waived, in
                // which case it reads Confirm without advance.
                if (due == 0 || advance.optBoolean("canWaive")) {
                    // The confirm button is highlighted only when the options are shown inline, as
                    // with no reservation.
                    Button confirm = ui.button(due > 0 ? "Confirm without advance" : "Confirm booking",
                            urgent, () -> {});
                    confirm.setOnClickListener(v -> actions.confirmBooking(trip, confirm, note));
                    ui.add(alternatives, confirm, 8);
                }
            }
        }
        // Office users with dispatch permission can cancel confirmed trips and enquiries, giving a
        // reason through TripActions.
        if (MainActivity.OFFICE && (confirmed || enquiry) && team.allowed("dispatch"))
            ui.add(page, ui.button("Cancel trip", false,
                    () -> actions.reason(trip, "cancel", "Cancel trip")), 8);
        // The page is shown first and then watched, so inbox changes to this trip call reopen and
        // refetch it.
        team.show(page, "trips", this::list);
        app.inbox.watch(page, reopen);
    }

    /**
     * Writes distance lines: passenger km, empty km, rounded pricing km and the fare's distance
     * breakdown; nothing is drawn without an estimate.
     */
    void showTripDistances(LinearLayout plan, JSONObject estimate,
                           JSONObject actual, JSONObject fare) {
        if (estimate == null) return;
        // Actual km replaces the planned passenger distance once actuals carry a non-null totalKm.
        boolean actualKnown = actual != null && !actual.isNull("totalKm");
        ui.line(plan, (actualKnown ? "Actual passenger distance · " + actual.optString("totalKm")
                : "Planned passenger distance · " + estimate.optString("passengerKm")) + " km");
        String direction = estimate.optString("direction");
        // The empty leg is labelled by direction, either before pickup or after drop, with a
        // generic label for any other value.
        String label = "before_pickup".equals(direction) ? "Empty drive to pickup"
                : "after_drop".equals(direction) ? "Empty return after drop" : "Empty drive";
        ui.line(plan, label + " · " + estimate.optString("km") + " km");
        // With rounded legs the passenger km is rounded up, so 12.3 actual km shows as 13
        // passenger, followed by the billed empty km.
        if (estimate.optBoolean("roundLegs"))
            ui.line(plan, "Vehicle km for pricing · "
                    + (long) Math.ceil(actualKnown ? actual.optDouble("totalKm")
                    : estimate.optDouble("passengerKm")) + " passenger + "
                    + estimate.optLong("billedKm") + " empty");
        // The fare breakdown is drawn only when a distance fare object is present.
        if (fare == null) return;
        ui.line(plan, "Passenger km in the booked fare · "
                + fare.optString("bookedPassengerKm") + " km");
        if (fare.optDouble("quotedExtraKm", 0) > 0)
            ui.line(plan, "Extra distance already in the quote · "
                    + fare.optString("quotedExtraKm") + " km");
        if (fare.optDouble("hourKm", 0) > 0)
            ui.line(plan, "Distance included with extra hours · "
                    + fare.optString("hourKm") + " km");
        String tax = fare.optBoolean("beforeTax") ? " before GST" : "";
        String rate = AppUi.money(fare.optLong("ratePaise")) + "/km";
        // A null additionalKm shows only the rate, zero shows 0 km with no charge, and any other
        // value shows km times rate with the charged amount, for example 5 km × the rate = the
        // additional distance total.
        if (fare.isNull("additionalKm"))
            ui.line(plan, "Extra distance rate · " + rate + tax);
        else if (fare.optDouble("additionalKm") == 0)
            ui.line(plan, "Distance beyond booked fare · 0 km · " + AppUi.money(0));
        else ui.line(plan, "Distance beyond booked fare · "
                + fare.optString("additionalKm") + " km × " + rate + " = "
                + AppUi.money(fare.optLong("additionalDistancePaise")) + tax);
        // Extra duty time is listed only when it adds a positive charge.
        if (fare.optLong("additionalDutyPaise") > 0)
            ui.line(plan, "Extra duty time · "
                    + AppUi.money(fare.optLong("additionalDutyPaise")) + tax);
    }

    /**
     * Adds a labelled money line only when the field is present and not JSON null, so absent
     * amounts leave no zero line.
     */
    void moneyLine(LinearLayout card, String label, JSONObject trip, String field) {
        if (!trip.isNull(field))
            ui.line(card, label + " · " + AppUi.money(trip.optLong(field)));
    }
}
