/*
 * Keeps the latest alert list for one workspace scope and mirrors its unread count onto every bell
 * made by tools(). Lists arrive by poll (on resume, every 60 s while running, and whenever a bell
 * is attached), by show, and as the server's reply to a read mark. All of them pass through
 * received, which repaints the bells and, when the list holds an alert the previous list lacked,
 * runs the single screen watch. A generation counter tags each request, so replies that land after
 * reset or a scope change are discarded.
 */
package com.dralevik.mobile;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alerts bell and list. Alerts come from the server under customer/ in this build and mobile/ in the team builds
 * (the same switch as the push-device path), for the company or the agency workspace in business builds. The server
 * keeps which alerts this account has read; the latest list is kept here for the bells' unread badges.
 */
final class AlertInbox {
    /**
     * Alert times are shown in BookScreen.IST with the zone label written literally; show falls
     * back to the raw string when parsing fails.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("d MMM, h:mm a 'IST'", Locale.ENGLISH).withZone(BookScreen.IST);
    private final MainActivity app;
    /** Every bell made by tools(); one that no screen holds any more drops out once it is collected. */
    private final Set<FrameLayout> bells = Collections.newSetFromMap(new WeakHashMap<>());
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Each tick polls, then re-arms itself through schedule, so polling repeats every 60 s until
     * pause clears running.
     */
    private final Runnable tick = () -> { poll(); schedule(); };
    /**
     * Always replaced as a whole, never appended to; paint counts every entry without a true
     * "read" as unread.
     */
    private List<JSONObject> alerts = new ArrayList<>();
    /**
     * company is the current scope. loaded stays false until the first list for that scope
     * arrives, so that first list never counts as news. running gates the timer.
     */
    private boolean company, loaded, running;
    /** Bumped by reset and a change of scope, so answers for the old workspace are dropped. */
    private int generation;
    /**
     * The one watch: the view it belongs to, what to run, and, for watchResource, the path and the
     * last payload string the screen reported for it.
     */
    private View watched;
    private Runnable refresh;
    private String resource, payload;

    AlertInbox(MainActivity app) { this.app = app; }

    /**
     * Team builds always use mobile/alerts with no query. Customer builds use customer/alerts plus
     * ?account=corporate for company, ?account=agent for an agency business account, else nothing;
     * for example, a customer build with company false and an agency account gives
     * customer/alerts?account=agent.
     */
    private String path(boolean company) {
        String scope = !MainActivity.CUSTOMER ? "" : company ? "?account=corporate"
                : MainActivity.BUSINESS && app.business.agency() ? "?account=agent" : "";
        return (MainActivity.CUSTOMER ? "customer/" : "mobile/") + "alerts" + scope;
    }

    /** A bell with an unread badge, opening the list; light is for a dark header. It loads the alerts each time it appears. */
    View tools(boolean light) {
        AppUi ui = app.ui;
        FrameLayout bell = ui.iconTile("alert", light ? Color.TRANSPARENT : AppUi.LIGHT_TEAL, light ? AppUi.WHITE : AppUi.TEAL, 44);
        bell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        bell.setFocusable(true);
        // The badge is added as the tile's second child, which is why paint reads child index 1;
        // paint also fills its text.
        TextView badge = ui.text("", 11, AppUi.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(ui.dp(18));
        ui.pad(badge, 4, 0, 4, 0);
        badge.setBackground(ui.rounded(0xffd0342c, 0, 9));
        bell.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ui.dp(18), Gravity.TOP | Gravity.END));
        // company is read at click time, so the list opens in whatever scope is current then, not
        // the scope when the bell was built.
        bell.setOnClickListener(view -> show(company, 0));
        bell.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Every attach triggers a fetch, so a bell that reappears on a new screen refreshes
            // itself.
            @Override public void onViewAttachedToWindow(View view) { poll(); }

            @Override public void onViewDetachedFromWindow(View view) { }
        });
        bells.add(bell);
        paint(bell);
        return bell;
    }

    void paint() { for (FrameLayout bell : bells) paint(bell); }

    private void paint(FrameLayout bell) {
        int unread = 0;
        for (JSONObject alert : alerts) if (!alert.optBoolean("read")) unread++;
        TextView badge = (TextView) bell.getChildAt(1);
        // The label is capped: 12 unread shows "9+", and zero hides the badge.
        badge.setText(unread > 9 ? "9+" : String.valueOf(unread));
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        bell.setContentDescription(unread > 0 ? "Alerts · " + unread + " unread" : "Alerts");
        // Without a session the bell is hidden whatever the count.
        bell.setVisibility(app.api.hasSession() ? View.VISIBLE : View.GONE);
    }

    /** Forgets the alerts, the scope and the watch, and stops the timer (sign-out). */
    void reset() {
        // Invalidates replies still in flight for the ended session.
        generation++;
        alerts = new ArrayList<>();
        loaded = false;
        company = false;
        watched = null;
        pause();
        paint();
    }

    void pause() {
        running = false;
        timer.removeCallbacks(tick);
    }

    void resume() {
        running = true;
        poll();
        schedule();
    }

    private void schedule() {
        // Clearing first keeps at most one pending tick, even when resume is called repeatedly.
        timer.removeCallbacks(tick);
        if (running) timer.postDelayed(tick, 60_000);
    }

    /** company: the company workspace's alerts; otherwise the agency's in business builds, else the account's own. */
    void scope(boolean company) {
        // The same scope keeps the current list; only a real switch clears it and bumps
        // generation.
        if (this.company == company) return;
        this.company = company;
        generation++;
        alerts = new ArrayList<>();
        loaded = false;
        paint();
    }

    void poll() {
        if (!app.api.hasSession()) return;
        // Captured so that a reply landing after reset or a scope switch is ignored. Errors are
        // dropped, and the next tick tries again.
        int asked = generation;
        app.async(() -> app.api.get(path(company)), result -> { if (asked == generation) received(TeamScreen.rows(result, "alerts")); }, error -> { });
    }

    /** New alerts after the first load reach the watch; team builds also hand every list to their own alert memory. */
    private void received(List<JSONObject> list) {
        // An alert is keyed by id plus time, so a known id with a new time counts as new. For
        // example, old {a/1} and new {a/1, b/2} make news true, but only once loaded is set.
        Set<String> known = new HashSet<>();
        for (JSONObject alert : alerts) known.add(alert.optString("id") + "/" + alert.optString("time"));
        boolean news = false;
        for (JSONObject alert : list) news |= loaded && !known.contains(alert.optString("id") + "/" + alert.optString("time"));
        alerts = list;
        loaded = true;
        paint();
        // Team builds pass every received list on, including the first one, which never counts as
        // news here.
        if (!MainActivity.CUSTOMER && app.team() != null) app.team().alerts.observe(list);
        if (news) changed();
    }

    /** Marks a pushed event's alerts read here and on the server. */
    void mark(String event, boolean company) {
        if (event == null || event.isEmpty() || !app.api.hasSession()) return;
        // The local mark applies only when the event's scope is the current one; the server call
        // is sent either way.
        if (company == this.company) for (JSONObject alert : alerts) if (event.equals(alert.optString("event"))) read(alert);
        paint();
        // The server's reply replaces the local list through received, so the server's read state
        // has the last word.
        send(company, DralevikApi.object("event", event));
    }

    private void send(boolean company, JSONObject body) {
        int asked = generation;
        app.async(() -> app.api.post(path(company), body), result -> {
            // Both the generation and the scope must still match, because a mark for the other
            // workspace returns that workspace's list.
            if (asked == generation && company == this.company) received(TeamScreen.rows(result, "alerts"));
        }, error -> { });
    }

    private static void read(JSONObject alert) {
        try {
            // The key is a fixed non-null name, so the checked exception is wrapped rather than
            // handled.
            alert.put("read", true);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** The alert list, shown at scroll; opening an alert marks it read and opens its trip or the company account. */
    void show(boolean company, int scroll) {
        // Switching scope first, if needed, clears the list and bumps generation, so the fetch
        // below carries the new generation.
        scope(company);
        AppUi ui = app.ui;
        LinearLayout page = ui.column();
        ui.add(page, ui.heading("Alerts", 27), 0);
        TextView status = ui.text("Loading alerts…", 15, AppUi.MUTED, false);
        ui.add(page, status, 12);
        app.show(page, 1, scroll);
        int asked = generation;
        app.async(() -> app.api.get(path(company)), result -> {
            List<JSONObject> list = TeamScreen.rows(result, "alerts");
            // The bells update only if no reset or scope change happened meanwhile, but the page
            // still renders this list if it is on screen.
            if (asked == generation) received(list);
            if (!page.isAttachedToWindow()) return;
            status.setText(list.isEmpty() ? "No alerts yet." : "");
            status.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            for (JSONObject alert : list) {
                String when = alert.optString("time");
                try {
                    // Times that don't parse as an instant are shown as received.
                    when = TIME.format(Instant.parse(when));
                } catch (RuntimeException ignored) { }
                ui.add(page, ui.iconLabel("alert", alert.optString("title"), (alert.optBoolean("read") ? "" : "New · ") + when
                        + "\n" + alert.optString("body"), () -> open(alert, company)), 8);
            }
        }, error -> { if (page.isAttachedToWindow()) status.setText(MainActivity.message(error)); });
    }

    private void open(JSONObject alert, boolean company) {
        String trip = alert.optString("bookingId");
        read(alert);
        // The stored list may come from a newer fetch than the page's, so matching stored entries
        // are marked by id as well as the clicked object.
        for (JSONObject kept : alerts) if (kept.optString("id").equals(alert.optString("id"))) read(kept);
        paint();
        // The server's answer then refreshes the list through send.
        send(company, DralevikApi.object("id", alert.optString("id")));
        // Company billing events open the company account. An alert without a valid trip id
        // reopens this list at the current scroll. Otherwise the trip opens in the team trip
        // detail, the agency trip, or the customer trip, chosen by build and scope.
        if (alert.optString("event").startsWith("billing-company-")) app.showCompanyAccount();
        else if (!TeamTrips.validId(trip)) show(company, app.drivingViewport().getScrollY());
        else if (!MainActivity.CUSTOMER) app.team().trips.detail(trip);
        else if (MainActivity.BUSINESS && !company && app.business.agency()) app.agencyTrip(trip);
        else app.customerTrip(trip, company);
    }

    /** Runs refresh when new alerts arrive while view is on screen. One watch at a time: a new one replaces the last. */
    void watch(View view, Runnable refresh) { watchResource(view, refresh, null); }

    /** Like watch, but refresh runs only when the resource at path differs from what the screen last received of it. */
    void watchResource(View view, Runnable refresh, String path) {
        // A new watch also forgets the previous payload. The null payload never equals a fetched
        // body, so the first news runs refresh unless receivedResource reported first.
        watched = view;
        this.refresh = refresh;
        resource = path;
        payload = null;
    }

    void receivedResource(View view, String path, JSONObject value) {
        // Only the watched view's report for its own path is stored; reports from replaced watches
        // are ignored.
        if (view == watched && path.equals(resource)) payload = value.toString();
    }

    private void changed() {
        // Snapshotted so the async comparison uses the watch as it stood when the news arrived.
        View view = watched;
        Runnable run = refresh;
        String path = resource, known = payload;
        // With no watch, or a detached view, the news is dropped rather than queued.
        if (view == null || !view.isAttachedToWindow()) return;
        if (path == null) run.run();
        else app.async(() -> app.api.get(path).toString(), now -> {
            // Refresh runs only if the same view is still watched and on screen and the fetched
            // body's string differs from the stored payload.
            if (view == watched && view.isAttachedToWindow() && !now.equals(known)) run.run();
        }, error -> { });
    }
}
