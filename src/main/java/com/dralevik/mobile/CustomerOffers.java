/*
 * Shows current offers in a vertical list that reloads itself. A reload is scheduled whenever the
 * view is attached or its window becomes visible, and is repeated every 60 seconds after that. A
 * generation counter discards responses from any request that was superseded or whose view was
 * detached. In standalone mode, loading, empty and error states show a message; when embedded,
 * those states hide the view.
 */
package com.dralevik.mobile;

import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomerOffers extends LinearLayout {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
    private final MainActivity app;
    private final boolean standalone;
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending reload.
     */
    private final Runnable refresh = this::load;
    /**
     * Incremented by scheduling, detaching and each load; a response is used only if the counter
     * still equals the value captured when its request began.
     */
    private int generation;

    CustomerOffers(MainActivity context) {
        this(context, false);
    }

    CustomerOffers(MainActivity context, boolean alwaysVisible) {
        super(context);
        app = context;
        standalone = alwaysVisible;
        setOrientation(VERTICAL);
        // Standalone lists show a loading message at once, while embedded lists stay hidden until
        // offers arrive.
        if (alwaysVisible) message("Loading offers…");
        else setVisibility(GONE);
    }

    private void message(String text) {
        removeAllViews();
        setVisibility(VISIBLE);
        app.ui.line(this, text);
    }

    /**
     * A JSON null or absent endsOn becomes an empty string, meaning the offer has no last day.
     */
    static String lastDay(JSONObject offer) {
        return offer.isNull("endsOn") ? "" : offer.optString("endsOn");
    }

    /**
     * Both dates must be ISO yyyy-MM-dd text, because LocalDate.parse throws on anything else.
     * Offers without an end show only their start date.
     */
    static String validity(JSONObject offer) {
        String endsOn = lastDay(offer);
        if (endsOn.isEmpty()) {
            return "From " + DATE.format(LocalDate.parse(offer.optString("startsOn")));
        }
        return "Valid through " + DATE.format(LocalDate.parse(endsOn)) + " (IST)";
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(refresh);
        // Invalidates any request in flight so its late response is ignored.
        generation += 1;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (app != null && isAttachedToWindow()) schedule();
    }

    private void schedule() {
        removeCallbacks(refresh);
        generation += 1;
        // Posted rather than run directly, and only while the window is visible; hidden windows
        // wait for the next visibility change.
        if (getWindowVisibility() == VISIBLE) post(refresh);
    }

    private void load() {
        if (!isAttachedToWindow() || getWindowVisibility() != VISIBLE) return;
        final int request = ++generation;
        app.async(() -> app.api.get("offers"), response -> {
            if (generation != request || !isAttachedToWindow()) return;
            render(response.optJSONArray("offers"));
        }, error -> {
            if (generation != request) return;
            if (standalone) message(MainActivity.message(error));
            else setVisibility(GONE);
        });
        // Each load queues the next one; schedule() removes any queued reload first, so only one
        // stays pending.
        postDelayed(refresh, 60_000);
    }

    private void render(JSONArray offers) {
        removeAllViews();
        // An empty or missing list shows a message when standalone and hides the view when
        // embedded.
        if (offers == null || offers.length() == 0) {
            if (standalone) message("No current offers.");
            else setVisibility(GONE);
            return;
        }
        AppUi ui = app.ui;
        setVisibility(VISIBLE);
        if (!standalone) ui.add(this, ui.heading("Current offers", 20), 0);
        for (int index = 0; index < offers.length(); index += 1) {
            JSONObject offer = offers.optJSONObject(index);
            // Entries that are not objects are skipped, not rendered as blank cards.
            if (offer == null) continue;
            LinearLayout card = ui.card();
            ui.add(card, ui.heading(offer.optString("title"), 18), 0);
            ui.line(card, offer.optString("details"));
            ui.add(card, ui.text(validity(offer), 14, AppUi.MUTED, false), 5);
            ui.add(this, card, 8);
        }
    }
}
