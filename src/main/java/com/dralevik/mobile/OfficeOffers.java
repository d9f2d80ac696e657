/*
 * Shows the team's offers and lets users with the offers permission create, edit, publish or
 * withdraw them. list() fetches the offers and renders one card per offer. edit() builds a form
 * whose save posts a create or edit action. Every successful save calls list() again, so the
 * screen shows the server's current state. Requests carry the offer id and revision, and dates are
 * compared as plain strings.
 */
package com.dralevik.mobile;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfficeOffers {

    /**
     * One path serves the fetch and every save; the "action" field in the body tells the saves
     * apart.
     */
    private static final String PATH = "mobile/office/offers";

    private final TeamScreen team;

    private final AppUi ui;

    OfficeOffers(TeamScreen team) {
        this.team = team;
        ui = team.ui;
    }

    void list() {
        // Without the permission the call returns silently and shows nothing.
        if (!team.allowed("offers")) return;
        LinearLayout page = team.page("Offers", team::workspaceMenu);
        TextView status = team.note(page, "Loading offers…");
        team.show(page, "account", team::workspaceMenu);
        team.get(
            page, status, PATH,
            data -> {
                // Prefers the server's idea of today and falls back to the local value when it is
                // absent.
                String today = data.optString("today", TeamScreen.today());
                boolean publish = data.optBoolean("canPublish");
                ui.add(page, ui.button("New offer", true, () -> edit(null, today)), 8);
                JSONArray offers = data.optJSONArray("offers");
                if (offers == null || offers.length() == 0) ui.line(page, "No offers yet.");
                for (int i = 0; offers != null && i < offers.length(); i++) {
                    JSONObject offer = offers.optJSONObject(i);
                    if (offer == null) continue;
                    String state = offer.optString("status"), last = CustomerOffers.lastDay(offer);
                    // An offer expires only once today sorts after its last day; with no last day
                    // it never expires.
                    boolean expired = !last.isEmpty() && today.compareTo(last) > 0;
                    // Published offers are labelled Expired, Scheduled (today before startsOn) or
                    // Active; any other status is shown in readable form.
                    String label = "published".equals(state)
                        ? expired
                            ? "Expired"
                            : today.compareTo(offer.optString("startsOn")) < 0 ? "Scheduled" : "Active"
                        : TeamScreen.human(state);
                    LinearLayout card = ui.card();
                    ui.add(card, ui.heading(offer.optString("title"), 19), 0);
                    ui.line(card, label + " · " + offer.optString("startsOn")
                        + (last.isEmpty() ? " onwards" : " to " + last) + " IST");
                    ui.line(card, offer.optString("details"));
                    // Only unpublished offers offer an Edit button.
                    if (!"published".equals(state)) {
                        ui.add(card, ui.button("Edit", false, () -> edit(offer, today)), 6);
                    }
                    // Needs canPublish. A published offer can always be withdrawn, but an
                    // unpublished one can be published only while it has not expired.
                    if (publish && ("published".equals(state) || !expired)) {
                        String action = "published".equals(state) ? "withdraw" : "publish";
                        // Created with an empty handler and given its listener afterwards, because
                        // team.save needs the button itself.
                        Button control = ui.button(TeamScreen.human(action),
                            !"published".equals(state), () -> {});
                        control.setOnClickListener(view -> team.save(
                            control, status, PATH,
                            DralevikApi.object(
                                "id", offer.optString("id"), "revision", offer.optInt("revision"),
                                "action", action
                            ),
                            ignored -> list()
                        ));
                        ui.add(card, control, 6);
                    }
                    ui.add(page, card, 8);
                }
            }
        );
    }

    private void edit(JSONObject existing, String today) {
        LinearLayout page = team.page(
            existing == null ? "New offer" : "Edit offer", this::list
        );
        EditText title = team.edit(
            page, "Offer title", "",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 100
        );
        EditText details = team.edit(
            page, "Offer and terms", "",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            1200
        );
        details.setSingleLine(false);
        details.setMinLines(3);
        // New offers start today with no last day, and existing ones load their stored dates.
        String firstDay = existing == null ? today : existing.optString("startsOn");
        String lastDay = existing == null ? "" : CustomerOffers.lastDay(existing);
        if (existing != null) {
            title.setText(existing.optString("title"));
            details.setText(existing.optString("details"));
        }
        Button starts = team.dateField(page, "First day (IST)", firstDay);
        CheckBox hasLastDay = new CheckBox(team.app);
        hasLastDay.setText("Set a last day (IST)");
        hasLastDay.setChecked(!lastDay.isEmpty());
        ui.add(page, hasLastDay, 6);
        // Shows the stored last day, or the first day as a starting point for the picker.
        Button ends = ui.button(lastDay.isEmpty() ? firstDay : lastDay, false, () -> {});
        ends.setOnClickListener(view -> team.datePicker(
            ends.getText().toString(), ends::setText
        ));
        ends.setVisibility(hasLastDay.isChecked() ? View.VISIBLE : View.GONE);
        hasLastDay.setOnCheckedChangeListener(
            (ignored, checked) -> ends.setVisibility(checked ? View.VISIBLE : View.GONE)
        );
        ui.add(page, ends, 4);
        // A new offer's id is generated once per form, so repeated Save taps reuse the same id.
        String id = existing == null ? team.uuid() : existing.optString("id");
        TextView status = team.note(page, "");
        Button save = ui.button("Save draft", true, () -> {});
        save.setOnClickListener(view -> team.save(
            save, status, PATH,
            DralevikApi.object(
                "id", id, "action", existing == null ? "create" : "edit",
                "revision", existing == null ? 0 : existing.optInt("revision"),
                "title", AppUi.value(title), "details", AppUi.value(details),
                "startsOn", starts.getText().toString(),
                "endsOn", hasLastDay.isChecked() ? ends.getText().toString() : ""
            ),
            value -> list()
        ));
        ui.add(page, save, 10);
        team.show(page, "account", this::list);
    }
}
