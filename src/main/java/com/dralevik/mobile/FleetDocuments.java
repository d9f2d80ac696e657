/*
 * Builds the fleet document screens from mobile/fleet-documents replies. list shows one filter and
 * page of documents plus an upload entry per subject, types lists a subject's document types, and
 * upload collects an optional expiry date before handing the file pick and upload to
 * team.partners.document. Review buttons appear on pending documents only when the reply sets
 * review, and they post a decision to the document's address. Every screen is rebuilt from a fresh
 * request; a saved review reloads the same filter and page, while a finished upload returns to
 * pending at page 0.
 */
package com.dralevik.mobile;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Fleet document list, review and upload screens. */
final class FleetDocuments {
    /**
     * Base path for listing, the per-document file and review calls, and subject uploads.
     */
    private static final String register = "mobile/fleet-documents";

    private final TeamScreen team;
    private final AppUi ui;

    FleetDocuments(TeamScreen team) {
        this.team = team;
        ui = team.ui;
    }

    void open() {
        // Office builds open on pending documents and all others on all, always at page 0.
        list(MainActivity.OFFICE ? "pending" : "all", 0);
    }

    private void list(String filter, int page) {
        LinearLayout screen = team.page("Fleet documents", team::workspaceMenu);
        TextView status = team.note(screen, "Loading documents…");
        team.show(screen, "account", team::workspaceMenu);
        // The path becomes e.g. "mobile/fleet-documents?filter=pending&page=0", which fits the
        // characters connect allows.
        team.get(screen, status, register + "?filter=" + filter + "&page=" + page, response -> {
            for (JSONObject subject : TeamScreen.rows(response, "subjects")) {
                team.addMenu(
                        screen,
                        "plus",
                        "Upload for " + subject.optString("name"),
                        () -> types(subject));
            }

            // The button for the current filter is highlighted; choosing any filter restarts at
            // page 0.
            LinearLayout filters = ui.row();
            ui.add(
                    filters,
                    ui.button("All", filter.equals("all"), () -> list("all", 0)),
                    2);
            ui.add(
                    filters,
                    ui.button("Pending", filter.equals("pending"), () -> list("pending", 0)),
                    2);
            ui.add(
                    filters,
                    ui.button("Renewals", filter.equals("renewals"), () -> list("renewals", 0)),
                    2);
            ui.add(screen, filters, 8);

            List<JSONObject> documents = TeamScreen.rows(response, "documents");
            if (documents.isEmpty()) ui.line(screen, "No documents in this view.");
            // The server decides through review whether approve and reject are offered on pending
            // documents.
            boolean review = response.optBoolean("review");
            for (JSONObject document : documents) {
                LinearLayout card = ui.card();
                ui.add(card, ui.heading(document.optString("label"), 18), 0);
                ui.line(
                        card,
                        document.optString("subjectName") + " · "
                                + TeamScreen.human(document.optString("status")));
                // isNull is true for a missing key as well as for JSON null, so the expiry line
                // appears only when a value is present.
                if (!document.isNull("expiry")) {
                    ui.line(card, "Expires " + document.optString("expiry"));
                }
                if (!document.isNull("note") && !document.optString("note").isEmpty()) {
                    ui.line(card, document.optString("note"));
                }
                // Per-document address, e.g. "mobile/fleet-documents/42", used for the file
                // download and the review post.
                String base = register + "/" + document.optString("id");
                if (document.optBoolean("canDownload")) {
                    ui.add(
                            card,
                            ui.button(
                                    "Download document",
                                    false,
                                    () -> team.app.exportFile(
                                            base + "/file",
                                            document.optString("filename"),
                                            document.optString("mime"))),
                            6);
                }
                if (review && document.optString("status").equals("pending")) {
                    EditText note = team.edit(
                            card,
                            "Review note",
                            "Required for rejection",
                            1,
                            500);
                    for (String decision : new String[] {"approve", "reject"}) {
                        // The button is created with a no-op action because the handler below
                        // refers to button, which a lambda in its own initializer could not do.
                        Button button = ui.button(TeamScreen.human(decision), false, () -> {});
                        button.setOnClickListener(action -> {
                            String value = note.getText().toString().trim();
                            // A rejection needs at least 3 characters after trimming, so "no" is
                            // refused; an approval accepts an empty note.
                            if ("reject".equals(decision) && value.length() < 3) {
                                note.setError("Give the reason");
                                return;
                            }
                            // Sends {"decision", "note"} to the document address and, once saved,
                            // reloads the same filter and page.
                            team.save(
                                    button,
                                    status,
                                    base,
                                    DralevikApi.object("decision", decision, "note", value),
                                    saved -> list(filter, page));
                        });
                        ui.add(card, button, 6);
                    }
                }
                ui.add(screen, card, 8);
            }
            // Previous appears only past page 0, and Next only while the reply sets hasMore.
            if (page > 0) {
                ui.add(
                        screen,
                        ui.button("Previous", false, () -> list(filter, page - 1)),
                        8);
            }
            if (response.optBoolean("hasMore")) {
                ui.add(screen, ui.button("Next", false, () -> list(filter, page + 1)), 8);
            }
        });
    }

    private void types(JSONObject subject) {
        // Back returns through open(), so it shows the default filter at page 0, not the filter
        // the user came from.
        Runnable back = this::open;
        LinearLayout page = team.page(subject.optString("name"), back);
        for (JSONObject type : TeamScreen.rows(subject, "types")) {
            team.addMenu(page, "file", type.optString("label"), () -> upload(subject, type));
        }
        team.show(page, "account", back);
    }

    private void upload(JSONObject subject, JSONObject type) {
        Runnable back = () -> types(subject);
        LinearLayout page = team.page(type.optString("label"), back);
        ui.line(page, subject.optString("name"));
        // Expiry mode "none" shows no date field, "required" blocks the upload until a valid date
        // is set, and any other value makes the date optional.
        String mode = type.optString("expiry");
        Button expiry = "none".equals(mode)
                ? null
                : team.dateField(page, "Expiry date", "Set date");
        TextView status =
                team.note(page, "Private Dralevik verification · PDF or image, up to 5 MB");
        ui.add(
                page,
                ui.button(
                        "Choose file and upload",
                        true,
                        () -> {
                            Map<String, String> headers = new HashMap<>();
                            // The date is read from the button text and sent only when it is
                            // shaped like yyyy-MM-dd; any other text counts as no date.
                            String date = expiry == null ? "" : expiry.getText().toString();
                            if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                                headers.put("X-Document-Expiry", date);
                            } else if ("required".equals(mode)) {
                                status.setText("Choose the document expiry date.");
                                return;
                            }
                            // The upload target is register/subjects/<subject id>/<type key>; on
                            // completion the list reopens on pending at page 0.
                            team.partners.document(
                                    register
                                            + "/subjects/"
                                            + subject.optString("id")
                                            + "/"
                                            + type.optString("key"),
                                    headers,
                                    status,
                                    () -> list("pending", 0));
                        }),
                8);
        team.show(page, "account", back);
    }
}
