/*
 * Runs the signed-in team member's app shell. `enter()` checks for a session and fetches the
 * profile from mobile/me into `member`. It then routes to a pending push target or to the landing
 * screen for the build (office dashboard, driver home, trips or account). Every permission helper
 * reads `member` through `enabled()`, so each one answers false before the profile arrives and
 * after `signedOut()`. The trip, partner, office, alert and schedule helpers are built with this
 * object and call back into it. Through these calls they share the profile and the page-building,
 * request, failure, picker, money and time helpers below.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TeamScreen {
    /**
     * Plain text input that capitalises the first letter of each sentence.
     */
    static final int TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    /**
     * Numeric keyboard that also accepts a decimal point, as rupee amounts in `paise()` need.
     */
    static final int DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    /**
     * Date, a literal T, then 24-hour time with no seconds; `Locale.ROOT` keeps the digits ASCII
     * for values sent to the server.
     */
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm", Locale.ROOT);
    /**
     * Human-readable 12-hour format with an English locale, so month abbreviations and the AM/PM
     * marker do not follow the device language.
     */
    static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a", Locale.ENGLISH);

    final MainActivity app;
    final AppUi ui;
    final TeamTrips trips;
    final TeamPartners partners;
    /**
     * Push target stashed by `openPushTarget()` and consumed in `enter()` once the profile has
     * loaded.
     */
    private boolean openOffer;
    /**
     * The "user" object from the last mobile/me response; null before loading or after
     * `signedOut()`.
     */
    private JSONObject member;
    private String pushTrip;
    private String pushLeave;

    final TeamOffice office;
    final OfficeNavigation officeNavigation;
    final TeamAlerts alerts;
    final DriverHome home;
    final DriverSchedule driverSchedule;

    /**
     * `office` and `officeNavigation` are null outside office builds, so every use of them sits
     * behind a `MainActivity.OFFICE` check.
     */
    TeamScreen(MainActivity app) {
        this.app = app;
        ui = app.ui;
        trips = new TeamTrips(this);
        partners = new TeamPartners(this);
        office = MainActivity.OFFICE ? new TeamOffice(this) : null;
        officeNavigation = MainActivity.OFFICE ? new OfficeNavigation(this) : null;
        alerts = new TeamAlerts(this);
        home = new DriverHome(this);
        driverSchedule = new DriverSchedule(this);
    }

    /**
     * Stores the target and reruns `enter()`, because whether the target may be opened depends on
     * the freshly loaded permissions.
     */
    void openPushTarget(String trip, String leaveRequest, boolean offer) {
        openOffer = offer;
        pushTrip = trip;
        pushLeave = leaveRequest;
        enter();
    }

    /**
     * Without a session this goes straight to sign-in. Otherwise it shows a placeholder page and
     * requests the profile; the non-office request adds home=1, and its driverHome payload seeds
     * `home.initial()`.
     */
    void enter() {
        if (!app.api.hasSession()) {
            app.signIn();
            return;
        }
        LinearLayout screen = page(app.getString(R.string.app_name), null);
        TextView note = note(screen, "Checking your access…");
        show(screen, "account", null);
        app.async(() -> app.api.get(MainActivity.OFFICE ? "mobile/me" : "mobile/me?home=1"), profile -> {
            // The user may have navigated away while the request ran; a detached placeholder means
            // the result is dropped.
            if (!screen.isAttachedToWindow()) return;
            member = profile.optJSONObject("user");
            app.driverAccessChanged();
            // Members without app access land on the account screen, which offers the approval
            // options.
            if (!enabled()) { account(); return; }
            app.push.refresh(false);
            app.inbox.poll();
            // A pending push target takes precedence over the default landing screen.
            String targetTrip = pushTrip;
            // Cleared before the permission check, so a trip target is consumed at most once even
            // when the member may not see trips.
            pushTrip = null;
            if (targetTrip != null && allowedTrips()) {
                // The offer route applies only to drivers; for others the same trip id falls
                // through to the leave or trip-detail handling.
                if (openOffer && drives()) {
                    openOffer = false;
                    home.openOffer(targetTrip);
                    return;
                }
                String request = pushLeave;
                // `pushLeave` is only cleared when it is a valid id and actually opened.
                if (request != null && TeamTrips.validId(request)) {
                    pushLeave = null;
                    driverSchedule.leave(request);
                    return;
                }
                // An empty trip id means the push was about alerts rather than a specific trip.
                if (targetTrip.isEmpty()) alerts.show();
                else trips.detail(targetTrip);
            }
            else if (MainActivity.OFFICE) office.dashboard();
            else if (drives()) home.initial(profile.optJSONObject("driverHome"));
            else if (allowedTrips()) trips.list();
            else account();
        }, exception -> {
            if (!screen.isAttachedToWindow()) return;
            fail(screen, note, exception);
            // `fail()` has already started sign-in for unauthorized errors, so the retry and
            // sign-out buttons are skipped.
            if (MainActivity.unauthorized(exception)) return;
            // A 403 in a partner build still offers the application flow, so an unapproved partner
            // can apply or upload documents.
            if (!MainActivity.OFFICE &&
                    exception instanceof DralevikApi.RequestError error && error.status == 403)
                addMenu(screen, "shield", "Application and documents", partners::application);
            ui.add(screen, ui.button("Check access again", false, this::enter), 10);
            ui.add(screen, ui.button("Sign out", false, () -> app.signOut(screen, note)), 8);
        });
    }

    /**
     * Adds bottom tabs from the member's permissions and adds none while access is disabled.
     * Office builds always get Dashboard and Menu, with Dispatch and Bookings by permission. Other
     * builds get Home for drivers, Trips, Vehicles for owner builds without the driver role,
     * Wallet, and always Account.
     */
    void navigation() {
        if (!enabled()) return;
        if (MainActivity.OFFICE) {
            app.addTab("Dashboard", "home", "dashboard", office::dashboard);
            if (allowed("dispatch"))
                app.addTab("Dispatch", "pin", "dispatch", office::dispatch);
            if (allowedTrips()) app.addTab("Bookings", "calendar", "trips", trips::bookings);
            app.addTab("Menu", "menu", "menu", officeNavigation::menu);
            return;
        }
        if (drives() && !MainActivity.OFFICE)
            app.addTab("Home", "pin", "home", home::open);
        if (allowedTrips()) app.addTab("Trips", "calendar", "trips", trips::list);
        if (MainActivity.OWNER && !drives())
            app.addTab("Vehicles", "car", "fleet", partners::roster);
        if (ownFleetAccess()) app.addTab("Wallet", "wallet", "wallet", partners::wallet);
        app.addTab("Account", "user", "account", this::account);
    }

    private boolean enabled() {
        return member != null && member.optBoolean("appEnabled");
    }

    boolean allowedTrips() { return enabled() && member.optBoolean("canViewTrips"); }
    boolean canBook() { return enabled() && MainActivity.OFFICE && member.optBoolean("canBook"); }
    /**
     * The admin flag grants every named permission; otherwise the name must appear in the
     * permissions array.
     */
    boolean allowed(String permission) {
        return enabled() && (member.optBoolean("admin") || contains(member.optJSONArray("permissions"), permission));
    }
    boolean drives() { return enabled() && contains(member.optJSONArray("roles"), "driver"); }
    boolean managesTeam() { return enabled() && member.optBoolean("canManageTeam"); }
    /**
     * Members flagged isAdministrator are excluded, even when they hold the driver role.
     */
    boolean ownDrivingAccess() {
        return !MainActivity.OFFICE && drives() && !member.optBoolean("isAdministrator");
    }
    boolean ownFleetAccess() {
        return MainActivity.OWNER && enabled() && !member.optBoolean("isAdministrator");
    }
    boolean isSuperAdmin() { return enabled() && member.optBoolean("admin"); }
    /**
     * Prefers firstName and falls back to name before `ProfilePhotos.firstName()` shortens it.
     */
    String displayName() {
        if (member == null) return "";
        return ProfilePhotos.firstName(member.optString("firstName",
                member.optString("name")));
    }
    String photoUrl() {
        // A missing or JSON-null photoUrl both yield an empty string.
        return member == null || member.isNull("photoUrl")
                ? "" : member.optString("photoUrl");
    }
    String memberKey() {
        // Prefers memberId, then id, and returns "" when no profile is loaded.
        return member == null ? "" : member.optString("memberId", member.optString("id"));
    }
    boolean canSeeFleetDocuments() {
        // Hidden in preview and test mode; office builds additionally need the documents
        // permission.
        return enabled() && !member.optBoolean("preview") && !member.optBoolean("testMode") &&
                (!MainActivity.OFFICE || allowed("documents"));
    }

    /**
     * Office members with access return to the menu group; everyone else goes to the account
     * screen.
     */
    void workspaceMenu() {
        if (MainActivity.OFFICE && enabled()) officeNavigation.backToGroup();
        else account();
    }

    /**
     * Loads the profile first when none is present. Enabled partners get a photo header and Help,
     * Safety and Settings shortcuts. Others get a card with name and sign-in email, and members
     * without access get approval actions.
     */
    void account() {
        if (member == null) { enter(); return; }
        LinearLayout screen = page(displayName().isEmpty() ? "Profile details" : displayName(),
                MainActivity.OFFICE && enabled() ? this::workspaceMenu : null);
        boolean partner = enabled() && !MainActivity.OFFICE;
        // Photo headers are skipped in preview and test mode, where the card with name and email
        // is used instead.
        if (partner && !member.optBoolean("preview") && !member.optBoolean("testMode")) {
            ProfilePhotos.accountHeader(app, screen, member.optString("name", ""), this::partnerProfile);
        } else {
            LinearLayout identity = ui.card();
            if (MainActivity.OFFICE && enabled() && !member.optBoolean("preview") && !member.optBoolean("testMode")) {
                ProfilePhotos.account(app, screen, member.optString("name", ""), false, null);
            } else {
                ui.add(identity, ui.heading(member.optString("name", "Dralevik account"), 22), 0);
            }
            ui.line(identity, member.optString("signInEmail"));
            ui.add(screen, identity, 12);
        }
        if (partner) {
            LinearLayout shortcuts = ui.row();
            ui.accountShortcut(shortcuts, "help", "Help", this::partnerHelp);
            ui.accountShortcut(shortcuts, "shield", "Safety", this::partnerSafety);
            ui.accountShortcut(shortcuts, "settings", "Settings", this::partnerSettings);
            ui.add(screen, shortcuts, 12);
        }
        if (!enabled()) {
            ui.line(screen, "Dralevik approval is required for this workspace.");
            if (!MainActivity.OFFICE)
                addMenu(screen, "shield", "Application and documents", partners::application);
            addMenu(screen, "list", "Check approval", this::enter);
        }
        if (!MainActivity.OFFICE && !enabled())
            addMenu(screen, "settings", "Settings", app::accountSettings);
        // Menu entries follow the roles: fleet documents, the police clearance certificate for
        // drivers, owner-only fleet, duty, settlement and wallet items, then leave and fee
        // invoices.
        if (enabled() && !MainActivity.OFFICE) {
            if (canSeeFleetDocuments())
                addMenu(screen, "shield", "Fleet documents",
                        () -> new FleetDocuments(this).open());
            if (drives())
                addMenu(screen, "shield", "Police clearance certificate",
                        partners::pcc);
            if (MainActivity.OWNER) {
                if (drives()) addMenu(screen, "car", "Vehicles", partners::roster);
                addMenu(screen, "clock", "Driver duty time", driverSchedule::duty);
                addMenu(screen, "list", "Settlement account", partners::settlements);
                if (ownFleetAccess())
                    addMenu(screen, "wallet", "Wallet", partners::wallet);
            }
            if (MainActivity.OWNER || drives())
                addMenu(screen, "calendar", "Driver leave", driverSchedule::leave);
            addMenu(screen, "list", "Fee invoices", () -> partners.feeInvoices(0));
        }
        TextView note = note(screen, "");
        ui.add(screen, ui.button("Sign out", false, () -> app.signOut(screen, note)), 10);
        // Only office members with access get a back action, leading to the menu group.
        show(screen, "account", MainActivity.OFFICE && enabled() ? this::workspaceMenu : null);
    }

    private void partnerProfile() {
        LinearLayout screen = page("Profile", this::account);
        if (!member.optBoolean("preview") && !member.optBoolean("testMode")) {
            ProfilePhotos.account(app, screen, member.optString("name", ""), false, null);
        }
        ui.line(screen, member.optString("signInEmail"));
        ui.line(screen, member.optString("linkedPerson"));
        show(screen, "account", this::account);
    }

    private void partnerSettings() {
        LinearLayout screen = page("Settings", this::account);
        addMenu(screen, "user", "Profile", this::partnerProfile);
        addMenu(screen, "settings", "Sign-in and notifications", app::accountSettings);
        show(screen, "account", this::account);
    }

    private void partnerHelp() {
        LinearLayout screen = page("Help", this::account);
        addMenu(screen, "list", "Support requests", partners::requests);
        addMenu(screen, "help", "Call Dralevik support", () -> app.dial("+910000000000"));
        show(screen, "account", this::account);
    }

    private void partnerSafety() {
        LinearLayout screen = page("Safety", this::account);
        ui.line(screen, "Open your active trip to send a safety alert to Dralevik dispatch.");
        if (allowedTrips()) addMenu(screen, "route", "Open my trips", trips::list);
        addMenu(screen, "help", "Call Dralevik support", () -> app.dial("+910000000000"));
        show(screen, "account", this::account);
    }

    void addMenu(LinearLayout parent, String icon, String label, Runnable action) {
        ui.add(parent, ui.iconLabel(icon, label, "", action), 8);
    }

    /**
     * Adds a Back button only when a back action is given; the heading gets a 12 dp gap below it,
     * or none when it is first.
     */
    LinearLayout page(String title, Runnable back) {
        LinearLayout screen = ui.column();
        if (back != null) ui.add(screen, ui.button("Back", false, back), 0);
        ui.add(screen, ui.heading(title, 28), back == null ? 0 : 12);
        return screen;
    }

    void show(LinearLayout screen, String panel, Runnable back) {
        // Office users reach reports and account through the menu tab.
        boolean officeGroup = MainActivity.OFFICE && enabled() &&
                ("reports".equals(panel) || "account".equals(panel));
        app.show(screen, officeGroup ? "menu" : panel, back);
    }

    /**
     * A polite live region makes screen readers announce later status changes without
     * interrupting.
     */
    TextView note(LinearLayout parent, String text) {
        TextView status = ui.text(text, 14, AppUi.MUTED, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(parent, status, 10);
        return status;
    }

    /**
     * Clears the status line and hands over the response only while the screen is still attached;
     * errors go through `fail()`.
     */
    void get(View screen, TextView status, String path, Consumer<JSONObject> onSuccess) {
        app.async(() -> app.api.get(path), value -> {
            if (!screen.isAttachedToWindow()) return;
            status.setText("");
            onSuccess.accept(value);
        }, exception -> fail(screen, status, exception));
    }

    /**
     * Disables the button while posting to prevent double submission. It re-enables the button in
     * both outcomes, even if the screen is gone, and calls `onSuccess` only while the status view
     * is attached.
     */
    void save(Button button, TextView status, String path, JSONObject body,
              Consumer<JSONObject> onSuccess) {
        if (button != null) button.setEnabled(false);
        app.hideKeyboard();
        status.setText("Saving…");
        app.async(() -> app.api.post(path, body), value -> {
            if (button != null) button.setEnabled(true);
            if (!status.isAttachedToWindow()) return;
            status.setText("");
            onSuccess.accept(value);
        }, exception -> {
            if (button != null) button.setEnabled(true);
            fail(status, status, exception);
        });
    }

    /**
     * Unauthorized errors clear local member state, the push registration and the API credentials
     * before returning to sign-in. Other errors show their message in `status`. Nothing happens
     * once `container` is detached.
     */
    void fail(View container, TextView status, Exception exception) {
        if (!container.isAttachedToWindow()) return;
        if (MainActivity.unauthorized(exception)) {
            signedOut();
            app.push.clear();
            app.api.forget();
            app.signIn();
        } else {
            status.setText(MainActivity.message(exception));
        }
    }

    /**
     * The Back button only dismisses; `yes` runs only on the positive action.
     */
    void confirm(String title, String body, String action, Runnable yes) {
        new AlertDialog.Builder(app).setTitle(title).setMessage(body)
                .setNegativeButton("Back", null)
                .setPositiveButton(action, (dialog, ignored) -> yes.run()).show();
    }

    /**
     * On Android 13 and later the clip is marked sensitive via the description extras. Older
     * versions get a plain clip.
     */
    void copy(String label, String text) {
        ClipDescription description = new ClipDescription(label, new String[]{"text/plain"});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Keeps the copied text out of clipboard previews.
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
            description.setExtras(extras);
        }
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(new ClipData(description, new ClipData.Item(text)));
        app.toast("Message copied.");
    }

    /**
     * Resets driver home state and the profile and stops location duty sharing. It then notifies
     * the activity so access-dependent UI updates.
     */
    void signedOut() {
        home.clear();
        member = null;
        stopSharing();
        app.driverAccessChanged();
    }
    void stopSharing() {
        // Only non-office builds run the duty service.
        if (!MainActivity.OFFICE) DriverDutyService.stop();
    }

    /**
     * Wraps a dropdown spinner in the app's rounded field style under the given label.
     */
    Spinner picker(LinearLayout parent, String label, List<String> options) {
        Spinner spinner = new Spinner(app, Spinner.MODE_DROPDOWN);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setMinimumHeight(ui.dp(51));
        ui.pad(spinner, 12, 0, 12, 0);
        spinner.setBackground(ui.rounded(AppUi.WHITE, AppUi.LINE, 12));
        ui.field(parent, label, spinner);
        return spinner;
    }
    static String pick(Spinner spinner) {
        // Returns "" when nothing is selected, for example with an empty options list.
        Object value = spinner.getSelectedItem();
        return value == null ? "" : value.toString();
    }
    String uuid() { return UUID.randomUUID().toString(); }

    /**
     * Converts a rupee entry to whole paise. For example, "12.5" moves two places to 1250.
     * "12.345" becomes 1234.5, which `longValueExact()` rejects. Non-numbers, zero, negative
     * values and values beyond long range all end in the same `IllegalArgumentException`.
     */
    static long paise(EditText field) {
        try {
            BigDecimal rupees = new BigDecimal(AppUi.value(field));
            long amount = rupees.movePointRight(2).longValueExact();
            if (amount > 0) return amount;
        } catch (ArithmeticException | NumberFormatException ignored) { }
        throw new IllegalArgumentException("Enter a valid amount in rupees.");
    }

    EditText edit(LinearLayout parent, String label, String hint, int type, int maximum) {
        EditText field = ui.edit(hint, type, maximum);
        ui.field(parent, label, field);
        return field;
    }

    static String today() {
        // ISO date in the `BookScreen.IST` zone, independent of the device time zone.
        return LocalDate.now(BookScreen.IST).toString();
    }

    // Current IST time rounded down to five minutes.
    static String minute() {
        LocalDateTime now = LocalDateTime.now(BookScreen.IST);
        // The integer division floors the minute: 10:37 gives 37 / 5 * 5 = 35, so 10:35, and the
        // pattern drops seconds.
        return now.withMinute(now.getMinute() / 5 * 5).format(MINUTE);
    }

    /**
     * Parses an ISO local date-time and appends " IST". Unparseable text is shown with the T
     * replaced by a space.
     */
    static String displayTime(String value) {
        try {
            return LocalDateTime.parse(value).format(DISPLAY) + " IST";
        } catch (Exception exception) {
            return value.replace('T', ' ');
        }
    }

    /**
     * Turns codes into labels: "night_shift" becomes "Night shift". An empty value stays empty so
     * `substring()` is never called on it.
     */
    static String human(String value) {
        String label = value.replace('_', ' ').replace('-', ' ');
        return label.isEmpty() ? label : label.substring(0, 1)
                .toUpperCase(Locale.ENGLISH) + label.substring(1);
    }

    /**
     * The button's own text holds the value: a click seeds the picker with it and writes the
     * chosen ISO date back.
     */
    Button dateField(LinearLayout parent, String label, String value) {
        Button field = ui.button(value, false, () -> { });
        field.setOnClickListener(ignored -> datePicker(field.getText().toString(), field::setText));
        ui.field(parent, label, field);
        return field;
    }
    void datePicker(String current, Consumer<String> selected) {
        // Uses the first 10 characters as an ISO date and falls back to today when the text is
        // shorter.
        LocalDate value = LocalDate.parse(
                current.length() >= 10 ? current.substring(0, 10) : today());
        new DatePickerDialog(app, (view, year, month, day) ->
                selected.accept(LocalDate.of(year, month + 1, day).toString()),
                value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth()).show();
    }

    Button clockField(LinearLayout parent, String label, String value) {
        Button field = ui.button(value, false, () -> { });
        field.setOnClickListener(ignored -> timePicker(field.getText().toString(), field::setText));
        ui.field(parent, label, field);
        return field;
    }
    void timePicker(String current, Consumer<String> selected) {
        // `current` must parse as a `LocalTime`; the chosen time comes back as 24-hour HH:mm.
        LocalTime value = LocalTime.parse(current);
        TripTimePicker.show(app, value, time -> selected.accept(
                time.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))));
    }

    static List<JSONObject> rows(JSONObject object, String key) {
        // A null object or a missing key yields an empty list.
        return rows(object == null ? null : object.optJSONArray(key));
    }
    static List<JSONObject> rows(JSONArray values) {
        List<JSONObject> rows = new ArrayList<>();
        if (values != null) for (int i = 0; i < values.length(); i++) {
            JSONObject row = values.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than failing.
            if (row != null) rows.add(row);
        }
        return rows;
    }
    static boolean contains(JSONArray values, String expected) {
        // Compares each entry's string form; a null array contains nothing.
        if (values != null) for (int i = 0; i < values.length(); i++)
            if (expected.equals(values.optString(i))) return true;
        return false;
    }
    static JSONObject version(JSONObject row) {
        // Passes the row's version, 0 when absent, to `DralevikApi.object()` under the key
        // "version".
        return DralevikApi.object("version", row.optInt("version"));
    }

}
