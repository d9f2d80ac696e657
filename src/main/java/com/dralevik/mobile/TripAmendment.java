/*
 * Builds an Android screen for changing a booked trip, seeded from the amendment's "draft" object,
 * whose keys decide which optional inputs appear. Each input is registered in the fields map under
 * its draft key, and editing any of them clears the stored receipt, so the next submit asks for a
 * fresh fare preview. The send method posts the collected changes in two steps. First it sends a
 * preview, whose response carries a receipt and a fare summary; then it sends a save carrying that
 * receipt. On multi-day trips, the date pickers rebuild the per-day stop boxes so there is one box
 * for each calendar day.
 */
package com.dralevik.mobile;

import android.app.DatePickerDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Editor for changes to a booked trip, with a fare review before the changes are saved. */
final class TripAmendment {
    private final MainActivity app;
    private final AppUi ui;
    private final String path;
    private final JSONObject amendment;
    private final JSONObject draft;
    private final Runnable back;
    private final LinearLayout page;
    private final LinearLayout inputs;
    private final LinearLayout daily;
    private final TextView status;
    private final Button submit;
    private final Map<String, TextView> fields = new LinkedHashMap<>();
    private final List<EditText> dailyStops = new ArrayList<>();
    /**
     * An empty receipt means no fare preview is held, so send asks for "preview"; otherwise it
     * asks for "save" and passes this receipt along.
     */
    private String receipt = "";
    /**
     * True while a request is in flight; picker clicks and send return early while it is set.
     */
    private boolean busy;

    TripAmendment(MainActivity app, String path, JSONObject amendment, Runnable back) {
        this.app = app;
        this.ui = app.ui;
        this.path = path;
        this.amendment = amendment;
        this.draft = amendment.optJSONObject("draft");
        this.back = back;
        page = ui.column();
        inputs = ui.column();
        daily = ui.column();
        ui.add(page, ui.button("Back to trip", false, back), 0);
        ui.add(page, ui.heading("Change trip", 22), 12);
        ui.add(page, inputs, 0);
        JSONArray terms = amendment.optJSONArray("roadTerms");
        // Each road term string is shown as a plain line above the editable inputs.
        for (int i = 0; terms != null && i < terms.length(); i++) ui.line(inputs, terms.optString(i));

        picker("date", "Pickup date", true);
        picker("time", "Pickup time (IST)", false);
        if (draft.has("endDate")) picker("endDate", "Final day", true);
        address("pickup", "Pickup address", false);
        if (draft.has("drop")) address("drop", "Final drop", false);
        if (draft.has("returnLocation")) address("returnLocation", "Return location", false);
        if (draft.has("returnTime")) picker("returnTime", "Return time (IST)", false);
        if (draft.has("itinerary")) fields.put("itinerary", textField(inputs, "Day-by-day itinerary",
                draft.optString("itinerary"), true, 24000));
        if (draft.has("stops")) address("stops", "Stops, one per line", true);

        // The per-day container is added after the other inputs, so the day boxes appear below
        // them.
        ui.add(inputs, daily, 0);
        if (draft.has("days")) {
            List<String> days = new ArrayList<>();
            JSONArray source = draft.optJSONArray("days");
            // Each day's JSON array of stops becomes one newline-separated string for its text
            // box.
            for (int i = 0; i < source.length(); i++) days.add(join(source.optJSONArray(i)));
            rebuildDays(days);
        }
        status = ui.text("", 15, AppUi.INK, false);
        ui.add(page, status, 12);
        submit = ui.button("Review revised fare", true, this::send);
        ui.add(page, submit, 8);
        app.show(page, "trips", back);
    }

    /**
     * Reads the trimmed text of the view registered under key, so the key must already be in
     * fields.
     */
    private String value(String key) {
        return fields.get(key).getText().toString().trim();
    }

    private void invalidateFare() {
        receipt = "";
        // The constructor builds the text fields and day boxes before submit and status are
        // assigned, and this check keeps those early calls from touching them.
        if (submit != null) {
            submit.setText("Review revised fare");
            status.setText("");
        }
    }

    private void picker(String key, String label, boolean date) {
        // The button label holds the current value, which value(key) parses later; the no-op
        // action is replaced by the click listener set below.
        Button button = ui.button(draft.optString(key), false, () -> {});
        fields.put(key, button);
        ui.field(inputs, label, button);
        button.setOnClickListener(view -> {
            if (busy) return;
            if (date) {
                // Date labels must hold ISO text such as 2024-03-02, because LocalDate.parse
                // expects that form.
                LocalDate current = LocalDate.parse(value(key));
                new DatePickerDialog(app, (p, year, month, day) -> {
                    // DatePickerDialog months are zero-based, hence the +1 here and the -1 when
                    // the dialog opens.
                    LocalDate selected = LocalDate.of(year, month + 1, day);
                    if (draft.has("days")) {
                        LocalDate start = LocalDate.parse(value("date"));
                        LocalDate end = LocalDate.parse(value("endDate"));
                        // Moving the start keeps the trip length; moving the final day keeps the start.
                        if (key.equals("date")) {
                            // Example: start 2 Mar, end 5 Mar, and a new start of 10 Mar gives an
                            // end of 13 Mar, keeping the 3-day gap.
                            end = selected.plusDays(ChronoUnit.DAYS.between(start, end));
                            start = selected;
                        } else end = selected;
                        long days = ChronoUnit.DAYS.between(start, end);
                        // This counts days between the ends, so 1 to 59 means 2 to 60 calendar
                        // days; a final day equal to the start gives 0 and is rejected without
                        // changing any field.
                        if (days < 1 || days >= 60) {
                            status.setText("Choose 2 to 60 trip days.");
                            return;
                        }
                        List<String> kept = new ArrayList<>();
                        // The current per-day text is captured before the rebuild so that stops
                        // carry over by position.
                        for (EditText stops : dailyStops) kept.add(stops.getText().toString());
                        fields.get("date").setText(start.toString());
                        fields.get("endDate").setText(end.toString());
                        rebuildDays(kept);
                    } else button.setText(selected.toString());
                    invalidateFare();
                }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
                return;
            }
            String value = value(key);
            // An empty time field opens the picker at the current time in India Standard Time.
            LocalTime current = value.isEmpty() ? LocalTime.now(ZoneId.of("Asia/Kolkata")) : LocalTime.parse(value);
            TripTimePicker.show(app, current, selected -> {
                // Stored as 24-hour HH:mm, for example 14:05, which LocalTime.parse can read back.
                button.setText(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).format(selected));
                invalidateFare();
            });
        });
    }

    private EditText textField(LinearLayout target, String label, String value, boolean multiline) {
        // The default maximum lengths are 4200 characters for multiline fields and 200 for
        // single-line ones.
        return textField(target, label, value, multiline, multiline ? 4200 : 200);
    }

    private EditText textField(LinearLayout target, String label, String value, boolean multiline, int length) {
        EditText input = ui.edit(label, InputType.TYPE_CLASS_TEXT |
                (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0), length);
        if (multiline) {
            input.setSingleLine(false);
            input.setMinLines(2);
        }
        input.setText(value);
        ui.field(target, label, input);
        // Any text change drops the previewed fare, so a stale receipt is never saved.
        ui.changed(input, this::invalidateFare);
        return input;
    }

    private void address(String key, String label, boolean multiline) {
        // Multiline fields take a JSON array joined by newlines; single-line fields take the plain
        // string.
        fields.put(key, textField(inputs, label, multiline ? join(draft.optJSONArray(key)) : draft.optString(key), multiline));
    }

    private void rebuildDays(List<String> values) {
        daily.removeAllViews();
        dailyStops.clear();
        LocalDate start = LocalDate.parse(value("date"));
        LocalDate end = LocalDate.parse(value("endDate"));
        // Both ends are included, so 2 Mar to 5 Mar gives 4 day boxes.
        int days = (int) ChronoUnit.DAYS.between(start, end) + 1;
        for (int i = 0; i < days; i++) {
            String value = i < values.size() ? values.get(i) : "";
            // Stops of days that no longer exist move to the last day.
            if (i == days - 1 && days < values.size())
                value += "\n" + String.join("\n", values.subList(days, values.size()));
            // Each label is the day's ISO date, for example "2024-03-02 · stops, one per line".
            dailyStops.add(textField(daily, start.plusDays(i) + " · stops, one per line", value.trim(), true));
        }
    }

    private static JSONArray lines(String value) {
        JSONArray lines = new JSONArray();
        // Splits on LF or CRLF, trims each line and drops blank ones, so "a\r\n\r\n b " becomes
        // ["a","b"].
        for (String line : value.split("\\r?\\n")) if (!line.trim().isEmpty()) lines.put(line.trim());
        return lines;
    }

    private static String join(JSONArray value) {
        List<String> lines = new ArrayList<>();
        // A null array yields an empty string.
        for (int i = 0; value != null && i < value.length(); i++) lines.add(value.optString(i));
        return String.join("\n", lines);
    }

    private void disable(boolean value) {
        busy = value;
        submit.setEnabled(!value);
        // fields also holds the picker buttons, so those are locked along with the text inputs.
        for (TextView view : fields.values()) view.setEnabled(!value);
        for (EditText stop : dailyStops) stop.setEnabled(!value);
    }

    private void send() {
        if (busy) return;
        JSONObject changes = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            // Only "stops" is sent as an array; every other field, including the itinerary, is
            // sent as its trimmed string.
            for (String key : fields.keySet()) changes.put(key, key.equals("stops") ? lines(value(key)) : value(key));
            if (draft.has("days")) {
                JSONArray days = new JSONArray();
                for (EditText stops : dailyStops) days.put(lines(stops.getText().toString()));
                changes.put("days", days);
            }
            // getInt throws JSONException when "version" is absent, which the catch below turns
            // into a status message.
            body.put("action", receipt.isEmpty() ? "preview" : "save")
                    .put("version", amendment.getInt("version"))
                    .put("changes", changes)
                    .put("receipt", receipt);
        } catch (JSONException ignored) {
            status.setText("Reopen this trip to review the details.");
            return;
        }
        disable(true);
        app.async(() -> app.api.post(path, body), response -> {
            // A response that arrives after the page has left the window is ignored.
            if (!page.isAttachedToWindow()) return;
            // A saved or requested result ends the flow and returns to the trip.
            if (response.optBoolean("saved") || response.optBoolean("requested")) {
                back.run();
                return;
            }
            disable(false);
            // optString gives "" when the response has no receipt, and in that case the next press
            // requests a preview again.
            receipt = response.optString("receipt");
            if (response.optBoolean("reviewRequired")) {
                status.setText(response.optString("reason") +
                        " Your original booking remains active during review.");
                // When the response held a receipt, the next press sends it with action "save" as
                // the change request.
                submit.setText("Send change request to Dralevik");
                return;
            }
            // Amounts are in paise and are formatted by AppUi.money; a positive credit is shown
            // instead of the balance.
            String summary = "Previous fare " + (response.isNull("oldFarePaise") ? "pending" :
                    AppUi.money(response.optLong("oldFarePaise")))
                    + "\nRevised fare " + AppUi.money(response.optLong("newFarePaise"))
                    + "\nPaid " + AppUi.money(response.optLong("receivedPaise"))
                    + (response.optLong("creditPaise") > 0
                    ? "\nCredit " + AppUi.money(response.optLong("creditPaise"))
                    : "\nBalance " + AppUi.money(response.optLong("balancePaise")));
            status.setText(summary);
            String terms = join(response.optJSONArray("revisedTerms"));
            if (!terms.isEmpty()) status.append("\n\n" + terms);
            submit.setText("Confirm trip changes");
        }, error -> {
            if (!page.isAttachedToWindow()) return;
            disable(false);
            // After an error the receipt is cleared, so the user must preview the fare again.
            invalidateFare();
            status.setText(MainActivity.message(error));
        });
    }
}
