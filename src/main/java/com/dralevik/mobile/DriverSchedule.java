/*
 * Builds the driver leave and duty-time screens out of `TeamScreen` page, picker and save helpers.
 * `leave` lists requests from `mobile/driver-leave`, optionally narrowed to one request. Its
 * "Request leave" button opens `leaveForm`, which posts new periods and returns to the list.
 * Approve and Decline buttons from `decision` also reload the list after saving. `duty` fetches
 * `mobile/owner-duty` for a chosen period and date and draws one card per driver through
 * `dutyDriver`.
 */
package com.dralevik.mobile;

import android.net.Uri;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Driver Leave and Duty Time screens for the current user.
final class DriverSchedule {
    /**
     * One date-period row in the leave form; at submit, the text on its two buttons is read as the
     * dates.
     */
    private static final class LeaveDates {
        final Button start;
        final Button end;

        LeaveDates(Button start, Button end) {
            this.start = start;
            this.end = end;
        }
    }

    private final TeamScreen team;
    private final AppUi ui;

    DriverSchedule(TeamScreen team) {
        this.team = team;
        ui = team.ui;
    }

    void leave() {
        leave(null);
    }

    /**
     * A non-null id is URL-encoded into the query. It also hides the request button and the
     * approved-dates section, so only that request's cards are shown.
     */
    void leave(String openRequest) {
        LinearLayout root = team.page("Driver leave", team::workspaceMenu);
        TextView note = team.note(root, "Loading leave requests…");
        team.show(root, "account", team::workspaceMenu);
        team.get(root, note, "mobile/driver-leave"
                + (openRequest == null ? "" : "?id=" + Uri.encode(openRequest)), data -> {
            if (openRequest == null && data.optBoolean("canRequest")) {
                ui.add(root, ui.button("Request leave", true,
                        () -> leaveForm(data)), 8);
            }
            List<JSONObject> requests = TeamScreen.rows(data, "requests");
            if (requests.isEmpty()) ui.line(root, "No leave requests.");
            for (JSONObject request : requests) {
                LinearLayout card = ui.card();
                String state = request.optString("status");
                // A pending status reads "Awaiting approval"; every other status goes through
                // `TeamScreen.human`.
                ui.add(card, ui.heading(request.optString("driver") + " · "
                        + ("pending".equals(state) ? "Awaiting approval" : TeamScreen.human(state)), 18), 0);
                for (JSONObject period : TeamScreen.rows(request, "periods")) {
                    ui.line(card, dates(period.optString("start"), period.optString("end")));
                }
                if ("pending".equals(state)) {
                    ui.line(card, "Approval by " + request.optString("approvalWith"));
                }
                if (!request.optString("reason").isEmpty()) ui.line(card, request.optString("reason"));
                if (!request.optString("decisionNote").isEmpty()) {
                    ui.line(card, request.optString("decisionNote"));
                }
                // Both review buttons write their errors to the one message view made here.
                if (request.optBoolean("canReview")) {
                    TextView message = team.note(card, "");
                    LinearLayout actions = ui.row();
                    ui.wide(actions, decision(request, "approved", "Approve", true, message), 0);
                    ui.wide(actions, decision(request, "declined", "Decline", false, message),
                            7);
                    ui.add(card, actions, 7);
                }
                ui.add(root, card, 9);
            }
            if (openRequest == null) {
                if (!TeamScreen.rows(data, "leavePeriods").isEmpty()) {
                    // The heading is only added when at least one approved period exists.
                    ui.add(root, ui.heading("Approved dates", 12 + 6), 12);
                }
                for (JSONObject period : TeamScreen.rows(data, "leavePeriods")) {
                    ui.line(root, dates(period.optString("start"), period.optString("end")));
                }
            }
        });
    }

    /**
     * The button is stored in an array so the click handler can pass this same button to
     * `team.save`. The no-op action is replaced at once by the confirming listener. On success the
     * full list reloads without a request id.
     */
    private Button decision(JSONObject request, String status, String label,
            boolean primary, TextView message) {
        Button[] holder = new Button[1];
        holder[0] = ui.button(label, primary, () -> { });
        holder[0].setOnClickListener(view -> team.confirm(label + " leave",
                primary ? "Mark these dates unavailable for this driver?"
                        : "Decline these leave dates?", label, () -> team.save(holder[0],
                message, "mobile/driver-leave/" + request.optString("id") + "/review",
                DralevikApi.object("status", status), response -> leave())));
        return holder[0];
    }

    private void leaveForm(JSONObject data) {
        LinearLayout root = team.page("Request leave", this::leave);
        List<JSONObject> owners = TeamScreen.rows(data, "owners");
        Spinner owner = null;
        String today = data.optString("today", TeamScreen.today());
        // Index 0 of the picker is a placeholder. With one owner or none, no picker is shown and
        // the line names that owner or "Dralevik dispatch".
        if (owners.size() > 1) {
            List<String> names = new ArrayList<>();
            names.add("Choose a vehicle owner");
            for (JSONObject item : owners) names.add(item.optString("name"));
            owner = team.picker(root, "Vehicle owner", names);
        } else {
            ui.line(root, "Approval by "
                    + (owners.isEmpty() ? "Dralevik dispatch" : owners.get(0).optString("name")));
        }
        LinearLayout periodBox = ui.column();
        ui.add(root, periodBox, 8);
        List<LeaveDates> periods = new ArrayList<>();
        // These arrays let lambdas refer to the add button and to `addRow` before they are
        // assigned; the values are read only when a click happens.
        Button[] addHolder = new Button[1];
        Runnable[] addRow = new Runnable[1];
        addHolder[0] = ui.button("+ Add dates", false, () -> { });
        addHolder[0].setOnClickListener(view -> addRow[0].run());
        addRow[0] = () -> {
            LinearLayout row = ui.card();
            Button start = team.dateField(row, "First day", today);
            Button end = ui.button("Same day", false, () -> { });
            // The end button reads "Same day" until a date is picked; the picker opens at the
            // current start date.
            end.setOnClickListener(view -> team.datePicker(start.getText().toString(), end::setText));
            ui.field(row, "Last day · optional", end);
            LeaveDates dates = new LeaveDates(start, end);
            // The first row gets no remove button, so the form always keeps at least one period.
            if (!periods.isEmpty()) {
                ui.add(row, ui.button("Remove dates", false, () -> {
                    periods.remove(dates);
                    periodBox.removeView(row);
                    addHolder[0].setEnabled(true);
                }), 6);
            }
            periods.add(dates);
            ui.add(periodBox, row, 8);
            // New rows stop at 50 periods; removing a row re-enables the add button.
            addHolder[0].setEnabled(periods.size() < 50);
        };
        addRow[0].run();
        ui.add(root, addHolder[0], 8);
        EditText reason = team.edit(root, "Reason · optional", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 300);
        TextView message = team.note(root, "");
        Button[] holder = new Button[1];
        holder[0] = ui.button("Request leave", true, () -> { });

        Spinner ownerSelect = owner;
        // The key keeps the same request identity while this form stays open and
        // is regenerated after its contents actually change.
        String[] form = {"", ""};
        holder[0].setOnClickListener(view -> {
            // The picker position minus one gives the owner index, so position 2 picks
            // `owners[1]`. Without a picker the value is -1 and the owner id is empty.
            int selected = ownerSelect == null ? -1 : ownerSelect.getSelectedItemPosition() - 1;
            if (ownerSelect != null && selected < 0) {
                message.setText("Choose the vehicle owner for this request.");
                return;
            }
            JSONArray values = new JSONArray();
            for (LeaveDates item : periods) {
                String first = item.start.getText().toString();
                String last = item.end.getText().toString();
                // An untouched end date is sent equal to the start, e.g. start "X" gives the
                // period X to X.
                if ("Same day".equals(last)) last = first;
                values.put(DralevikApi.object("start", first, "end", last));
            }
            String ownerId = selected < 0 ? "" : owners.get(selected).optString("id");
            String text = AppUi.value(reason);
            // Owner id, reason and periods JSON are joined into one fingerprint. Retapping with
            // unchanged input resends the same key; any edit gets a fresh uuid.
            String current = ownerId + text + values.toString();
            if (!current.equals(form[0])) {
                form[0] = current;
                form[1] = team.uuid();
            }
            team.save(holder[0], message, "mobile/driver-leave", DralevikApi.object(
                    "periods", values, "ownerId", ownerId, "reason", text,
                    "requestKey", form[1]), response -> leave());
        });
        ui.add(root, holder[0], 9);
        team.show(root, "account", this::leave);
    }

    void duty() {
        LinearLayout root = team.page("Driver duty time", team::workspaceMenu);
        Spinner period = team.picker(root, "Period",
                Arrays.asList("Daily", "Weekly", "Monthly"));
        Button date = team.dateField(root, "Date · IST", TeamScreen.today());
        Button[] holder = new Button[1];
        holder[0] = ui.button("Show duty time", true, () -> { });
        ui.add(root, holder[0], 8);
        TextView note = team.note(root, "");
        LinearLayout report = ui.column();
        ui.add(root, report, 8);
        Runnable[] load = new Runnable[1];
        load[0] = () -> {
            // Spinner positions 0, 1 and 2 map to day, week and month, in the order of the picker
            // entries.
            String name = new String[]{"day", "week", "month"}[period.getSelectedItemPosition()];
            // The button stays disabled while loading and is re-enabled by either callback.
            holder[0].setEnabled(false);
            report.removeAllViews();
            note.setText("Loading duty time…");
            team.app.async(() -> team.app.api.get("mobile/owner-duty?period=" + name
                    + "&date=" + date.getText()), data -> {
                // If the screen has been left before the reply arrives, the result is dropped
                // rather than drawn into a detached view.
                if (!root.isAttachedToWindow()) return;
                note.setText("");
                holder[0].setEnabled(true);
                ui.add(report, ui.heading(dates(data.optString("from"), data.optString("to")), 19), 0);
                ui.line(report, duration(data.optLong("totalSeconds")) + " total");
                if (TeamScreen.rows(data, "drivers").isEmpty()) {
                    ui.line(report, "No drivers are linked to your account.");
                }
                for (JSONObject driver : TeamScreen.rows(data, "drivers")) {
                    // Only daily reports show each driver's day lines expanded.
                    dutyDriver(report, driver, "day".equals(name));
                }
            }, error -> {
                holder[0].setEnabled(true);
                team.fail(root, note, error);
            });
        };
        holder[0].setOnClickListener(view -> load[0].run());
        team.show(root, "account", team::workspaceMenu);
        load[0].run();
    }

    private void dutyDriver(LinearLayout root, JSONObject driver, boolean dayReport) {
        LinearLayout card = ui.card();
        ui.add(card, ui.heading(driver.optString("name"), 18), 0);
        ui.line(card, (driver.optBoolean("online") ? "On duty" : "Off duty") + " · "
                + duration(driver.optLong("totalSeconds")));
        LinearLayout days = ui.column();
        for (JSONObject day : TeamScreen.rows(driver, "days")) {
            ui.line(days, day.optString("date") + " · " + duration(day.optLong("seconds")));
        }
        // For weekly and monthly reports the day list starts hidden, and the button toggles it.
        if (!dayReport) {
            days.setVisibility(LinearLayout.GONE);
            ui.add(card, ui.button("Day-by-day duty", false, () -> days.setVisibility(
                    days.isShown() ? LinearLayout.GONE : LinearLayout.VISIBLE)), 5);
        }
        ui.add(card, days, 5);
        ui.add(root, card, 9);
    }

    /**
     * Below a minute this shows seconds; otherwise whole hours and minutes, dropping the remaining
     * seconds. For example, 3725 gives "1 hr 2 min" and 60 gives "0 hr 1 min".
     */
    private static String duration(long seconds) {
        if (seconds < 60) return seconds + " sec";
        return seconds / 3_600 + " hr " + (seconds % 3_600) / 60 + " min";
    }

    /**
     * Equal start and end collapse to a single date.
     */
    private static String dates(String start, String end) {
        return start.equals(end) ? start : start + " to " + end;
    }
}
