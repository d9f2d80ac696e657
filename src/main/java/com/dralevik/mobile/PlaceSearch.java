/*
 * Runs the booking place picker: text typed into one field is debounced, sent to a backend for up
 * to five suggestions, and resolved to one exact place when no suggestion fits or when the user
 * submits. Every backend call goes through request, which keeps at most one search in flight; a
 * reply is delivered on the UI thread only if its call is still the current one. The inner Editor
 * holds the per-screen state (session token, checked and matched results), and Place carries an
 * address with optional id, pin and location built from typed text or server replies. close stops
 * both executors.
 */
package com.dralevik.mobile;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Booking place selection, search cancellation, and exact place resolution. */
final class PlaceSearch {
  private static final long SUGGESTION_DELAY_MS = 200;
  private static final long ADDRESS_DELAY_MS = 550;
  /**
   * Two signed decimals of one to three integer digits joined by a comma; "12.97, 77.59" gives
   * groups 12.97 and 77.59, and typed checks their ranges.
   */
  private static final Pattern COORDINATES = Pattern.compile(
      "^([-+]?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d{1,3}(?:\\.\\d+)?)$");

  private final MainActivity app;
  private final AppUi ui;
  /**
   * Posts to the main looper, so debounced runnables can touch views directly.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Two threads let a new request start while an earlier, cancelled one has not returned yet.
   */
  private final ExecutorService network =
      Executors.newFixedThreadPool(2);
  private final ExecutorService interrupts =
      Executors.newSingleThreadExecutor();
  /**
   * Location bias sent with autocomplete and address lookups; stays null until near is called.
   */
  private JSONObject near;
  /**
   * Debounced runnable waiting on handler; cancel removes it before it can fire.
   */
  private Runnable pending;
  /**
   * Identity of the current call; reply callbacks compare against it to drop superseded results.
   */
  private DralevikApi.SearchCall inflight;

  PlaceSearch(MainActivity app) {
    this.app = app;
    this.ui = app.ui;
  }

  void near(JSONObject near) {
    this.near = near;
  }

  /**
   * Views are built first, then one Editor ties them together, and the initial edited call runs
   * any prefilled address through the same logic as typing.
   */
  void show(
      String title,
      Place current,
      Runnable back,
      Consumer<Place> select,
      Runnable useCurrent) {
    LinearLayout screen = ui.column();
    ui.add(screen, ui.button("Back to trip", false, back), 0);
    ui.add(screen, ui.heading(title, 28), 14);
    EditText input = ui.edit(
        "Address, landmark or coordinates", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 200);
    input.setContentDescription(title);
    input.setSingleLine(true);
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    if (current != null) input.setText(current.address);
    ui.add(screen, input, 12);
    LinearLayout results = ui.column();
    results.setBackground(ui.rounded(Color.WHITE, AppUi.LINE, 12));
    results.setClipToOutline(true);
    results.setVisibility(View.GONE);
    results.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ui.add(screen, results, 4);
    TextView status = ui.text("", 14, AppUi.MUTED, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ui.add(screen, status, 8);
    // Starts with an empty action because its listener needs the Editor, which itself needs this
    // button.
    Button use = ui.button("Use address", true, () -> {});
    ui.add(screen, use, 8);
    if (useCurrent != null) {
      ui.add(screen, ui.button("Use current location", false, useCurrent), 8);
    }
    Editor editor = new Editor(
        input, screen, results, status, use, current, select);
    use.setOnClickListener(ignored -> editor.submit());
    ui.changed(input, editor::edited);
    input.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId != EditorInfo.IME_ACTION_DONE) return false;
      editor.submit();
      return true;
    });
    app.showBookingStep(screen, back);
    editor.edited();
    app.focus(input);
    // Selecting the prefilled address lets the first keystroke replace it.
    if (current != null) input.selectAll();
  }

  /**
   * An entered pin is sent alone; otherwise the address goes with the near bias, and the reply
   * must pass Place.matched to count as found.
   */
  void locate(Place place, Consumer<Place> onFound, Consumer<String> onError) {
    request(
        "places/locate",
        place.pin != null ? DralevikApi.object("pin", place.pin)
            : DralevikApi.object("address", place.address, "near", near),
        body -> {
          Place matched = Place.matched(place, body);
          if (matched != null) onFound.accept(matched);
          else onError.accept(
              "ambiguous".equals(body.optString("status"))
                  ? "More than one place matches. Choose a result or add a locality or PIN code."
                  : "Location could not be confirmed. Check the address or use the location you entered.");
        },
        onError);
  }

  /**
   * cancel runs first, so the previous debounce and call end before this one starts; callbacks run
   * on the UI thread and do nothing if cancel or a newer request has replaced inflight.
   */
  private void request(
      String action,
      JSONObject body,
      Consumer<JSONObject> onSuccess,
      Consumer<String> onError) {
    cancel();
    DralevikApi.SearchCall request = new DralevikApi.SearchCall();
    inflight = request;
    network.submit(() -> {
      try {
        JSONObject result = app.api.searchPlace(action, body, request);
        app.runOnUiThread(() -> {
          if (inflight != request) return;
          inflight = null;
          onSuccess.accept(result);
        });
      } catch (Exception exception) {
        app.runOnUiThread(() -> {
          if (inflight != request) return;
          inflight = null;
          onError.accept(MainActivity.message(exception));
        });
      }
    });
  }

  /**
   * Clears both the waiting debounce and the in-flight call, so no pending reply reaches its
   * callbacks.
   */
  void cancel() {
    if (pending != null) { handler.removeCallbacks(pending); pending = null; }
    if (inflight != null) {
      inflight.cancel(interrupts);
      inflight = null;
    }
  }

  /**
   * After shutdownNow the network pool rejects new tasks, so request must not be called once the
   * screen is closed.
   */
  void close() {
    cancel();
    network.shutdownNow();
    interrupts.shutdown();
  }

  private final class Editor {
    private final EditText input;
    private final LinearLayout screen;
    private final LinearLayout results;
    private final TextView status;
    private final Button use;
    private final Place current;
    private final Consumer<Place> select;
    /**
     * Shared by autocomplete calls and the one details call after a pick; renewed when the field
     * is emptied and after each pick.
     */
    private String token = UUID.randomUUID().toString();
    /**
     * Set by submit so that a successful resolve finishes the screen instead of only showing the
     * match.
     */
    private boolean finishOnMatch;
    /**
     * True once resolve has answered for the current text, success or failure; submit then accepts
     * the text as typed.
     */
    private boolean checked;
    private Place matched;

    Editor(
        EditText input,
        LinearLayout screen,
        LinearLayout results,
        TextView status,
        Button use,
        Place current,
        Consumer<Place> select) {
      this.input = input;
      this.screen = screen;
      this.results = results;
      this.status = status;
      this.use = use;
      this.current = current;
      this.select = select;
    }

    /**
     * Guards late replies: they apply only while the screen is attached and the field still holds
     * the text they were made for.
     */
    boolean currentText(String text) {
      return screen.isAttachedToWindow() && text.equals(AppUi.value(input));
    }

    /**
     * Every edit resets the result state; text under three characters, such as "ab", disables the
     * button and sends nothing.
     */
    void edited() {
      cancel();
      results.removeAllViews(); results.setVisibility(View.GONE);
      checked = false; finishOnMatch = false; matched = null;
      String value = AppUi.value(input);
      status.setText(""); use.setText("Use address");
      use.setEnabled(value.length() >= 3);
      if (value.isEmpty()) token = UUID.randomUUID().toString();
      if (value.length() < 3) return;
      // An unchanged prefilled place that already has a pin or id needs no lookup.
      if (current != null && value.equals(current.address)
          && (current.pin != null || !current.placeId.isEmpty())) {
        confirm(current);
        return;
      }
      // Coordinate text skips suggestions and goes straight to resolve.
      pending = Place.typed(value).pin != null
          ? this::resolve : () -> suggestions(value);
      handler.postDelayed(pending, SUGGESTION_DELAY_MS);
    }

    void suggestions(String value) {
      status.setText("Finding matching places\u2026");
      request("places/autocomplete", DralevikApi.object(
          "input", value, "sessionToken", token, "near", near), body -> {
        if (!currentText(value)) return;
        JSONArray items = body.optJSONArray("suggestions");
        results.removeAllViews();
        results.setVisibility(View.GONE);
        boolean only = false;
        // Shows at most the first five suggestions and skips items lacking an id or text.
        for (int index = 0; items != null && index < Math.min(5, items.length());
            ++index) {
          JSONObject item = items.optJSONObject(index);
          if (item == null) continue;
          String placeId = Place.value(item, "placeId");
          String text = Place.value(item, "text");
          if (placeId.isEmpty() || text.isEmpty()) continue;
          String primary = Place.value(item, "primary");
          String secondary = Place.value(item, "secondary");
          // With no primary or secondary given, "MG Road, Bengaluru" splits at the first comma
          // into "MG Road" and "Bengaluru".
          int comma = text.indexOf(',');
          if (primary.isEmpty()) primary = comma < 0 ? text : text.substring(0, comma).trim();
          if (secondary.isEmpty() && comma >= 0) secondary = text.substring(comma + 1).trim();
          Place place = Place.prediction(text, placeId);
          LinearLayout row = ui.iconLabel("pin", primary, secondary, () -> pick(place));
          row.setBackground(ui.touch(Color.WHITE, Color.TRANSPARENT, 0));
          row.setContentDescription(text);
          // A rule goes only between rows, not before the first.
          if (results.getChildCount() > 0) ui.rule(results, 0);
          ui.add(results, row, 0);
          // Marks a suggestion whose primary part equals the typed text, ignoring case.
          only |= primary.equalsIgnoreCase(value);
        }
        boolean populated = results.getChildCount() > 0;
        if (populated) {
          ui.rule(results, 0);
          TextView attribution = ui.text("Google Maps", 12, 0xFF5E5E5E, false);
          ui.pad(attribution, 12, 6, 12, 6);
          ui.add(results, attribution, 0);
          results.setVisibility(View.VISIBLE);
        }
        status.setText(populated ? "" : "No matching places yet. Add a street, town or PIN code.");
        // With no rows or an exact-name row, the address is also resolved after a further delay;
        // otherwise the user is left to pick.
        if (!populated || only) scheduleAddress();
      }, message -> {
        if (!currentText(value)) return;
        status.setText("Place suggestions are unavailable. You can enter a full address.");
        scheduleAddress();
      });
    }

    void scheduleAddress() {
      pending = this::resolve;
      handler.postDelayed(pending, ADDRESS_DELAY_MS);
    }

    /**
     * Reads the field at run time, so a delayed call checks the latest text.
     */
    void resolve() {
      String value = AppUi.value(input);
      Place typed = Place.typed(value);
      status.setText("Checking location\u2026");
      locate(typed, place -> {
        if (!currentText(value)) return;
        checked = true; confirm(place);
      }, message -> {
        if (!currentText(value)) return;
        checked = true; finishOnMatch = false; status.setText(message);
        // The label tells the user that submitting again will use unverified input, since checked
        // is now true.
        use.setText(typed.pin == null ? "Use entered address" : "Use exact coordinates");
      });
    }

    /**
     * The details call uses the session token of the suggestions it came from, and a fresh token
     * starts the next session; if details fail, the prediction itself is still selected.
     */
    void pick(Place place) {
      String value = AppUi.value(input);
      String sessionToken = token;
      token = UUID.randomUUID().toString();
      results.removeAllViews(); results.setVisibility(View.GONE);
      app.hideKeyboard(); matched = place; status.setText("Confirming " + place.address + "\u2026");
      use.setText("Use selected place");
      request("places/details", DralevikApi.object(
          "placeId", place.placeId, "sessionToken", sessionToken,
          "bookingSelection", true), body -> {
        if (currentText(value)) finish(place.withDetails(body));
      }, message -> {
        if (!currentText(value)) return;
        finish(place);
        app.toast("Place selected. Its service area will be checked with your fare.");
      });
    }

    void confirm(Place place) {
      matched = place; String text = place.address;
      // Example: address "MG Road" with city "Bengaluru" shows two lines, the second "City ·
      // Bengaluru".
      if (!place.city.isEmpty()) text += "\n" + ("City \u00b7 " + place.city);
      status.setText(text); use.setText("Use this place");
      if (finishOnMatch) finish(place);
    }

    /**
     * Order matters: a matched place wins, then checked text; otherwise the first submit starts a
     * resolve, and repeats while it runs do nothing.
     */
    void submit() {
      String value = AppUi.value(input);
      if (value.length() < 3) { input.setError("Enter the full address."); return; }
      if (matched != null) { finish(matched); return; }
      if (checked) { finish(Place.typed(value)); return; }
      if (!finishOnMatch) {
        finishOnMatch = true;
        results.removeAllViews();
        results.setVisibility(View.GONE);
        resolve();
      }
    }

    /**
     * Cancels pending work first so no late reply changes the screen after the selection is handed
     * on.
     */
    void finish(Place place) {
      cancel();
      app.hideKeyboard();
      select.accept(place);
    }
  }

  static final class Place {
    final String address;
    final String placeId;
    /**
     * pin holds exact coordinates to send; near holds a known location, and both point at one
     * object for coordinate places.
     */
    final JSONObject pin;
    final JSONObject near;
    final String city;

    private Place(
        String address,
        String placeId,
        JSONObject pin,
        JSONObject near,
        String city) {
      this.address = address;
      this.placeId = placeId;
      this.pin = pin;
      this.near = near;
      this.city = city;
    }

    /**
     * "95, 10" matches the pattern but fails the latitude range, so it becomes a plain text place.
     */
    static Place typed(String text) {
      Matcher matcher = COORDINATES.matcher(text.trim());
      if (matcher.matches()) {
        double latitude = Double.parseDouble(matcher.group(1));
        double longitude = Double.parseDouble(matcher.group(2));
        if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
          return point(text, latitude, longitude);
        }
      }
      return new Place(text, "", null, null, "");
    }

    static Place point(String text, double latitude, double longitude) {
      JSONObject point = DralevikApi.object(
          "lat", latitude, "lng", longitude);
      // Blank text falls back to a six-decimal label such as "12.970000, 77.590000".
      String label = text == null || text.trim().isEmpty()
          ? String.format(Locale.ROOT, "%.6f, %.6f", latitude, longitude)
          : text.trim();
      return new Place(limited(label), "", point, point, "");
    }

    static Place prediction(String label, String placeId) {
      return new Place(limited(label), placeId, null, null, "");
    }

    Place withDetails(JSONObject body) {
      // A reply for another id leaves the place unchanged; the pin from the reply becomes near,
      // and pin stays null.
      if (!placeId.equals(value(body, "placeId"))) return this;
      JSONObject betterPin = body.optJSONObject("pin");
      JSONObject betterNear = betterPin != null ? betterPin : body.optJSONObject("near");
      // Negated range checks also reject missing (NaN) coordinates.
      if (betterNear == null
          || !(Math.abs(betterNear.optDouble("lat")) <= 90)
          || !(Math.abs(betterNear.optDouble("lng")) <= 180)) return this;
      return new Place(address, placeId, null, betterNear, value(body, "city"));
    }

    /**
     * Only a "matched" status with an address and in-range pin yields a place; an entered pin is
     * kept, a returned id leaves pin null with near set, and with neither the returned point
     * becomes the pin.
     */
    static Place matched(Place entered, JSONObject body) {
      if (!"matched".equals(body.optString("status"))) return null;
      String formatted = value(body, "address");
      JSONObject point = body.optJSONObject("pin");
      if (formatted.isEmpty() || point == null
          || !(Math.abs(point.optDouble("lat")) <= 90) || !(Math.abs(point.optDouble("lng")) <= 180)) return null;
      String resolvedId = entered.pin != null ? "" : value(body, "placeId");
      JSONObject matchedPin = entered.pin != null ? entered.pin : resolvedId.isEmpty() ? point : null;
      return new Place(
          limited(formatted), resolvedId, matchedPin,
          matchedPin != null ? matchedPin : point, value(body, "city"));
    }

    /**
     * Missing or JSON-null members give an empty string; others are trimmed.
     */
    private static String value(JSONObject body, String name) {
      if (body.isNull(name)) return "";
      return body.optString(name).trim();
    }

    private static String limited(String text) {
      return text.substring(0, Math.min(200, text.length()));
    }

    /**
     * near and city are not included.
     */
    JSONObject json() {
      return DralevikApi.object(
          "address", address, "placeId", placeId,
          "pin", pin);
    }
  }
}
