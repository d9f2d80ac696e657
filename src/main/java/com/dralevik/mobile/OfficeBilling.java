/*
 * Lets a booking be billed to a company instead of an individual, then writes that choice into the
 * booking payload. Company data is fetched from the desk config and kept in corporate. Choosing a
 * company also selects the company itself as the registration and clears the contact. draw
 * rebuilds the picker buttons from this state after each choice, and apply reads the same state.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class OfficeBilling {
  private final MainActivity app;
  private JSONObject corporate, company, contact, registration;

  OfficeBilling(MainActivity app) { this.app = app; }

  /**
   * Clearing corporate too means the next company pick fetches the config again.
   */
  void reset() { contact = null; registration = null; company = null; corporate = null; }

  void show(LinearLayout booking) {
    LinearLayout container = app.ui.column();
    app.ui.add(booking, container, 8);
    draw(container);
  }

  private void draw(LinearLayout container) {
    container.removeAllViews();
    app.ui.field(container, "Bill to", app.ui.button(company == null ? "Individual customer" : company.optString("name"), false, () -> chooseCompany(container)));
    if (company == null) return;
    // Registration choices are the company's own branches, with the company itself first, which
    // apply treats as the head office.
    List<JSONObject> gstins = members("branches");
    gstins.add(0, company);
    app.ui.field(container, "Billing address / GST registration", app.ui.button(label(registration, true), false,
        () -> choose("Billing registration", gstins, null, true, value -> {
          registration = value;
          draw(container);
        })));
    app.ui.field(container, "Company contact", app.ui.button(contact == null ? "Enter traveller details" : contact.optString("name"),
        false, () -> choose("Company contact", members("contacts"), "Enter traveller details", false, value -> {
      contact = value;
      draw(container);
    })));
  }

  private void chooseCompany(LinearLayout container) {
    if (corporate == null) {
      // The company list loads on first tap. Once it arrives, this method calls itself again to
      // open the picker. If the config has no corporate section, corporate stays null and a later
      // tap retries.
      app.async(() -> app.api.get("mobile/desk-config"), config -> {
        if (!container.isAttachedToWindow()) return;
        corporate = config.optJSONObject("corporate");
        if (corporate == null) { app.toast("Company billing is unavailable."); return; }
        chooseCompany(container);
      }, e -> { if (container.isAttachedToWindow()) app.toast(MainActivity.message(e)); });
      return;
    }
    choose("Bill to", TeamScreen.rows(corporate, "companies"), "Individual customer", false, value -> {
      // Picking another company resets registration to the company and drops the contact; picking
      // the same object keeps both; Individual customer (null) clears company and registration.
      if (company != value) { registration = value; company = value; contact = null; }
      draw(container);
    });
  }

  /**
   * Requires corporate and company to be set; keeps rows whose companyId equals the chosen
   * company's id.
   */
  private List<JSONObject> members(String collection) {
    List<JSONObject> selected = new ArrayList<>();
    for (JSONObject item : TeamScreen.rows(corporate, collection))
      if (company.optString("id").equals(item.optString("companyId"))) selected.add(item);
    return selected;
  }

  private static String label(JSONObject party, boolean detail) {
    String gstin = party.optString("gstin");
    return party.optString("name") + (detail && !gstin.isEmpty() ? " · " + gstin : "");
  }

  /**
   * For example, with none set and values A and B, tapping index 2 selects B and index 0 selects
   * null.
   */
  private void choose(String title, List<JSONObject> values, String none, boolean detail, Consumer<JSONObject> selected) {
    List<String> labels = new ArrayList<>();
    if (none != null) labels.add(none);
    for (JSONObject value : values) labels.add(label(value, detail));
    // When a "none" entry is shown first, it maps to null and shifts the other indices by one.
    new AlertDialog.Builder(app).setTitle(title).setItems(labels.toArray(new String[0]), (dialog, index) ->
        selected.accept(none != null && index == 0 ? null : values.get(none != null ? index - 1 : index))).show();
  }

  void apply(JSONObject payload) throws JSONException {
    if (company == null) return;
    payload.put("customerType", "corporate").put("companyId", company.optString("id"));
    // branchId is sent only when the registration is a branch rather than the company itself.
    boolean headOffice = company.optString("id").equals(registration.optString("id"));
    if (!headOffice) payload.put("branchId", registration.optString("id"));
    // A billing registration is sent only when the GSTIN is two digits then thirteen uppercase
    // letters or digits and an address is present.
    if (registration.optString("gstin").matches("[0-9]{2}[A-Z0-9]{13}") && !registration.optString("address").isEmpty())
      payload.put("billingRegistrationId", headOffice ? "company" : registration.optString("id"));
    if (contact != null) payload.put("contactId", contact.optString("id"));
  }
}
