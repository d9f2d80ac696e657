/*
 * Builds the account, sign-in, verification and settings screens as LinearLayout pages and moves
 * between them by calling each other's builder methods. Each builder makes a fresh page, hands it
 * to app.show, and either posts to the server through app.async or opens another builder. Server
 * calls that change sign-in state go through AUTH-prefixed endpoints. Code-based flows run in two
 * steps: a request returns a challenge, and confirmContact sends that challenge back with the
 * typed code. Async callbacks check isAttachedToWindow so that results arriving after the user has
 * moved to another page are dropped.
 */
package com.dralevik.mobile;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no page state of its own, since every builder creates new views each time it runs, so a
 * page can be rebuilt simply by calling its method again.
 */
final class AccountScreen {
    private static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /**
     * Selects the family of auth endpoints from the build flag, and every auth request in this
     * class puts this prefix in front of its path.
     */
    private static final String AUTH = MainActivity.OFFICE ? "office-auth/" : "account-auth/";
    /**
     * Sets the accepted length of a verification code: 48 lowercase hex characters in OFFICE
     * builds and 32 in all others. Both setPassword and Verification.from check codes against this
     * pattern.
     */
    private static final String CODE = MainActivity.OFFICE ? "[a-f0-9]{48}" : "[a-f0-9]{32}";
    private final MainActivity app;
    private final AppUi ui;

    /**
     * Reads activity.ui once, so it must already be set on the activity before this object is
     * created.
     */
    AccountScreen(MainActivity activity) {
        app = activity;
        ui = activity.ui;
    }

    /**
     * Puts the heading at child index 0 and, when the detail is not empty, the detail text at
     * index 1; home relies on that index.
     */
    private LinearLayout panel(String title, String detail) {
        LinearLayout panel = ui.column();
        ui.add(panel, ui.heading(title, 29), 0);
        if (!detail.isEmpty()) ui.add(panel, ui.text(detail, 15, AppUi.MUTED, false), 7);
        return panel;
    }

    /**
     * Marks the view as a polite live region, so screen readers announce its text each time a
     * status message changes.
     */
    private TextView notice(LinearLayout panel) {
        TextView notice = ui.text("", 14, AppUi.MUTED, false);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(panel, notice, 10);
        return notice;
    }

    /**
     * Without a session, goes straight to the sign-in page and cannot be cancelled.
     */
    void home() {
        if (!app.api.hasSession()) { signIn(false); return; }
        LinearLayout panel = panel("Account", "Loading your account…");
        app.show(panel, 2, 0);
        // Drops the result when the loading panel has been detached, so a slow response cannot
        // replace a page the user has already left.
        app.async(() -> app.api.get("customer/me"), response -> { if (panel.isAttachedToWindow()) account(response); }, failure -> {
            if (!panel.isAttachedToWindow()) return;
            // An unauthorized failure goes back to sign-in; any other failure removes the loading
            // text at index 1 and puts the error message and a retry button in its place.
            if (MainActivity.unauthorized(failure)) signIn(false); else { panel.removeViewAt(1); ui.add(panel, ui.text(MainActivity.message(failure), 15, AppUi.MUTED, false), 8); ui.add(panel, ui.button( "Try again", true, this::home), 14); }
        });
    }

    private void account(JSONObject response) {
        // Stores the profile response before the page is built; settings later passes
        // app.profile() to editProfile.
        app.setProfile(response);
        LinearLayout page = ui.column();
        JSONObject profile = response.optJSONObject("profile");
        ProfilePhotos.accountHeader(app, page, profile == null ? "" : profile.optString("name"), () -> editProfile(response));
        LinearLayout tools = ui.row(); ui.accountShortcut(tools, "help", "Help", this::help); ui.accountShortcut(tools, "shield", "Safety", this::safety); ui.accountShortcut(tools, "settings", "Settings", this::settings); ui.add(page, tools, 12);
        // The agency entry appears only when agencyMember is true, and the company entry only when
        // a corporate object is present.
        menu(page, "wallet", "Wallet", app::showCustomerWallet); menu(page, "offer", "Offers", this::offers); if (response.optBoolean("agencyMember")) menu(page, "calendar", "Agency bookings and account", app::showAgencyAccount); if (response.optJSONObject("corporate") != null) menu(page, "city", "Company account", app::showCompanyAccount);
        // The status view is passed to signOut so it has somewhere to report progress or errors on
        // this page.
        TextView status = notice(page); ui.add(page, ui.button("Sign out", false, () -> app.signOut(page, status)), 8); app.show(page, 2, 0);
    }
    private void menu(LinearLayout page, String icon, String label, Runnable action) { ui.add(page, ui.iconLabel(icon, label, "", action), 8); }
    private void help() { LinearLayout page = panel("Help", ""); menu(page, "calendar", "Find a trip", app::showTrips); menu(page, "help", "Call Dralevik booking support", () -> app.dial("+915550100100")); app.show(page, "account", this::home); }
    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves the user to place the
     * call.
     */
    private void safety() { LinearLayout page = panel("Safety", "Open your active trip to alert Dralevik dispatch during an emergency."); menu(page, "route", "Open my trips", app::showTrips); menu(page, "shield", "Call emergency services · 112", () -> app.open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))); menu(page, "help", "Call Dralevik support", () -> app.dial("+915550100100")); app.show(page, "account", this::home); }
    private void offers() { LinearLayout page = panel("Offers", ""); ui.add(page, new CustomerOffers(app, true), 10); app.show(page, "account", this::home); }

    /**
     * The source response stays captured by the save callback below, so its flags can be carried
     * over into the refreshed profile.
     */
    private void editProfile(JSONObject source) {
        String email = source.optString("email"), phone = source.optString("verifiedPhone");
        // Uses firstName when it is present and otherwise falls back to profile.name, then passes
        // the result through ProfilePhotos.firstName.
        String firstName = ProfilePhotos.firstName(source.optString("firstName", source.optJSONObject("profile")==null?"":source.optJSONObject("profile").optString("name")));
        LinearLayout page = panel(firstName.isEmpty()?"Profile details":firstName, email); if (!phone.isEmpty()) ui.line(page, "Verified sign-in number · " + phone);
        // If the profile has no contact phone, the field falls back to the verified sign-in
        // number.
        JSONObject profile = source.optJSONObject("profile"); EditText name = ui.edit("Your name", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80); EditText mobile = ui.edit("+91", InputType.TYPE_CLASS_PHONE, 24); if (profile != null) { name.setText(profile.optString("name")); mobile.setText(profile.optString("phone")); } if (AppUi.value(mobile).isEmpty()) mobile.setText(phone);
        ProfilePhotos.account(app, page, profile!=null?profile.optString("name",""):"", true, selected->{
            // Replaces only the first run of non-space characters. For example, a name of "x y"
            // with selected "z" becomes "z y". quoteReplacement makes any $ or \ in the selection
            // literal, and an empty name produces an empty string, so the selection is used on its
            // own.
            String updated = AppUi.value(name).replaceFirst("^\\S+", Matcher.quoteReplacement(selected));
            name.setText(updated.isEmpty()?selected:updated);
            // Updates the in-memory profile so it keeps matching the field; JSONException is
            // ignored because a string value under a fixed key is being stored.
            if(profile!=null) try{profile.put("name", AppUi.value(name));}catch(JSONException ignored){}
        }); ui.field(page, "Booking contact name", name); ui.field(page, "Contact number", mobile); TextView status = notice(page);
        // On success, rebuilds the cached profile from the original source fields plus the profile
        // returned by the server, so that email, verified phone and the membership flags survive
        // the save.
        ui.add(page, ui.button("Save profile", true, () -> { app.hideKeyboard(); app.async(() -> app.api.post("customer/profile", DralevikApi.object("name", AppUi.value(name), "phone", AppUi.value(mobile))), saved -> { status.setText("Profile saved."); app.setProfile(DralevikApi.object("email", email, "profile", saved.optJSONObject("profile"), "verifiedPhone", phone, "mobileSignIn", source.optBoolean("mobileSignIn"), "emailContactEditable", source.optBoolean("emailContactEditable"), "corporate", source.optJSONObject("corporate"), "agencyMember", source.optBoolean("agencyMember"))); }, failure -> status.setText(MainActivity.message(failure))); }), 8);
        // Editable email takes priority. The mobile sign-in button is offered only when there is
        // no verified phone, and it stays hidden until the server config enables phone sign-in.
        if (source.optBoolean("emailContactEditable")) ui.add(page, ui.button(email.isEmpty() ? "Add email for updates" : "Change email for updates", false, () -> contactVerification("email", email, "", false)), 8);
        else if (phone.isEmpty()) addMobileActions(page, ui.button("Enable mobile sign-in", false, () -> contactVerification("link", AppUi.value(mobile), "", false)));
        app.show(page, "account", this::home);
    }

    /**
     * Accepts 8 to 24 characters that start with + or a digit, followed by digits, spaces,
     * parentheses or hyphens. For example, "+91 98765 43210" matches and "abc" does not.
     */
    private static boolean mobileIdentifier(String value) { return value.matches("[+0-9][0-9 ()-]{7,23}"); }

    /**
     * Opens the create-account link page with an empty email, and the user cannot cancel it.
     */
    void agencyRegister() {
        requestLink(false, "", false);
    }

    void signIn(boolean canCancel) {signIn(canCancel,false);}

    void signIn(boolean canCancel, boolean agencyRegistration) {
        LinearLayout page = ui.card(); ui.add(page, ui.heading(agencyRegistration ? "Travel agent sign-in" : MainActivity.BUSINESS ? "Corporate sign-in" : "Sign in to " + app.getString(R.string.app_name), 26), 0);
        // socialActions is created here but only attached under the Sign in button further down,
        // so method buttons loaded later appear there. Password text is kept out of saved instance
        // state. The one-element array lets the click lambda refer to its own button.
        String label = MainActivity.OFFICE ? "Office email" : "Email or mobile number"; EditText email = ui.edit(label, EMAIL, 254), password = ui.edit("Password", PASSWORD, 128); email.setAutofillHints("username"); password.setSaveEnabled(false); password.setAutofillHints("password"); ui.field(page, label, email); LinearLayout socialActions = ui.column(); ui.field(page, "Password", password); TextView status = notice(page); Button[] reference = new Button[1];
        // Outside OFFICE builds, input that matches mobileIdentifier is accepted as well as an
        // email address, and in both cases it is sent under the "email" key. An empty password is
        // rejected before any request is made.
        reference[0] = ui.button("Sign in", true, () -> { String identifier = AppUi.value(email), secret = password.getText().toString(); boolean mobileSignIn = !MainActivity.OFFICE && mobileIdentifier(identifier); if ((!Patterns.EMAIL_ADDRESS.matcher(identifier).matches() && !mobileSignIn) || secret.isEmpty()) { status.setText("Enter your " + label.toLowerCase(Locale.ROOT) + " and password."); return; } runAuth(page, reference[0], status, "sign-in", DralevikApi.object("app", "customer", "email", identifier, "password", secret), () -> app.signedIn(canCancel)); }); ui.add(page, reference[0], 10);
        // The help section starts hidden (GONE), and the help button toggles it between GONE and
        // VISIBLE.
        ui.add(page, socialActions, 0); LinearLayout accountHelp = ui.column(); accountHelp.setVisibility(View.GONE); Button needHelp = ui.button(MainActivity.OFFICE ? "Staff account help" : "Account help", false, () -> accountHelp.setVisibility(accountHelp.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        if (!MainActivity.OFFICE) ui.add(page, ui.button("Create account", false, () -> requestLink(false, AppUi.value(email), canCancel)), 8);
        else {ui.add(accountHelp, ui.button("Set up approved staff account", false, () -> requestLink(false, AppUi.value(email), false)), 6); ui.add(accountHelp, ui.button("Enter setup code", false, () -> setPassword(AppUi.value(email), "", false)), 6);}
        // Forgot password is added to the help section after the items that depend on the build
        // flag.
        ui.add(page, needHelp, 6); ui.add(page, accountHelp, 0); ui.add(accountHelp, ui.button("Forgot password", false, () -> requestLink(true, AppUi.value(email), canCancel)), 6);
        if (MainActivity.OFFICE) ui.add(accountHelp, ui.button("Super-admin password recovery", false, () -> app.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.booking.example/account/?app=office&mode=recover")))), 6);
        else app.async(() -> app.api.get(AUTH + "methods"), methods -> { if (!page.isAttachedToWindow()) return; if (methods.optBoolean("google")) googleButton(socialActions, status, false, () -> app.signedIn(canCancel)); if (methods.optBoolean("email")) ui.add(socialActions, ui.button("Use an email code", false, () -> contactVerification("email-sign-in", mobileIdentifier(AppUi.value(email)) ? "" : AppUi.value(email), "", canCancel)), 6); if (methods.optBoolean("sms")) { ui.add(socialActions, ui.button("Use an SMS code", false, () -> contactVerification("sign-in", mobileIdentifier(AppUi.value(email)) ? AppUi.value(email) : "", "", canCancel)), 6); if (MainActivity.CUSTOMER) ui.add(accountHelp, ui.button("Register with mobile number", false, () -> contactVerification("register", "", "", canCancel)), 6); } }, failure -> {});
        app.show(page, canCancel ? 1 : 2, 0);
    }

    /**
     * Does nothing in BUSINESS builds.
     */
    private void googleButton(LinearLayout page, TextView status, boolean signedInAccount, Runnable success) {
        if (MainActivity.BUSINESS) return;
        Button button = ui.button(signedInAccount ? "Connect Google" : "Continue with Google", false, () -> {});
        // The listener is attached after the button exists because GoogleLogin.begin needs the
        // button itself.
        button.setOnClickListener(ignored -> GoogleLogin.begin(app, page, button, status, signedInAccount, success));
        ui.add(page, button, 8);
    }

    void settings() {
        LinearLayout page = panel("Settings", ""); TextView status = notice(page);
        // Profile entries appear only in CUSTOMER builds once a profile has been loaded, and
        // BUSINESS builds leave out the wallet entry.
        if (MainActivity.CUSTOMER && app.profile() != null) { menu(page, "user", "Profile and contact details", () -> editProfile(app.profile())); if (!MainActivity.BUSINESS) menu(page, "wallet", "Balance and payments", app::showCustomerWallet); }
        // The page is shown before the methods request starts, so the attached check in the
        // callback passes unless the user leaves the page.
        if (!MainActivity.BUSINESS) ui.add(page, ui.button("Notifications", false, app::notificationSettings), 8); app.show(page, "account", app::showAccount);
        // With email login, the page offers a mobile link (when SMS is enabled and no phone is
        // verified) and Google connect. Without email login, it offers to link an email. Delete
        // account is appended only when the methods request succeeds.
        app.async(() -> app.api.get(AUTH + "methods"), methods -> { if (!page.isAttachedToWindow()) return; String email = methods.optString("verifiedEmail"), phone = methods.optString("verifiedPhone"); if (!email.isEmpty()) ui.line(page, "Verified email · " + email); if (!phone.isEmpty()) ui.line(page, "Verified mobile · " + phone); if (methods.optBoolean("hasEmailLogin")) { if (methods.optBoolean("sms") && phone.isEmpty()) ui.add(page, ui.button("Link a mobile number", false, () -> contactVerification("link", "", "", false)), 8); if (methods.optBoolean("google")) googleButton(page, status, true, this::settings); } else if (methods.optBoolean("email")) ui.add(page, ui.button("Link an email for sign-in", false, () -> contactVerification("link-email-login", email, "", false)), 8); ui.add(page, ui.button("Delete account", false, () -> deletion(methods)), 18); }, failure -> { status.setText(MainActivity.message(failure)); ui.add(page, ui.button("Try again", false, this::settings), 8); });
    }

    private void deletion(JSONObject methods) {
        // A deletion route is offered only when the server enables that method and a verified
        // contact exists for it; otherwise the status line explains why none is shown.
        LinearLayout page = panel("Delete account", "This removes your sign-in and saved profile. Dralevik retains trip, invoice and payment records where required."); TextView status = notice(page); String email = methods.optString("verifiedEmail"), phone = methods.optString("verifiedPhone"); boolean emailOption = methods.optBoolean("email") && !email.isEmpty(), phoneOption = methods.optBoolean("sms") && !phone.isEmpty();
        if (emailOption) deleteWith(page, status, "delete-email", email); if (phoneOption) deleteWith(page, status, "delete-phone", phone); if (!emailOption && !phoneOption) status.setText("A code must reach a verified contact. Check your sign-in methods in Settings."); ui.add(page, ui.button("Back to settings", false, this::settings), 12); app.show(page, "account", this::settings);
    }

    private void deleteWith(LinearLayout page, TextView status, String intent, String recipient) {
        Button send = ui.button("Send a code to " + recipient, false, () -> {});
        // Disables the button to prevent duplicate requests and re-enables it only on failure. The
        // payload carries the intent but no recipient, and the returned challenge goes on to
        // confirmContact.
        send.setOnClickListener(ignored -> { send.setEnabled(false); app.async(() -> app.api.post(AUTH + "request-phone-code", DralevikApi.object("app", "customer", "surface", "android", "intent", intent)), response -> { if (page.isAttachedToWindow()) confirmContact(intent, recipient, "", response.optString("challenge"), false); }, failure -> { send.setEnabled(true); status.setText(MainActivity.message(failure)); }); });
        ui.add(page, send, 8);
    }

    /**
     * The buttons stay hidden unless the config reports phoneSignIn as true; a failed config
     * request leaves them hidden.
     */
    private void addMobileActions(LinearLayout page, Button... actions) { for (Button action: actions){ action.setVisibility(View.GONE); ui.add(page, action, 8); } app.async(() -> app.api.get("config"), config -> { if (config.optBoolean("phoneSignIn")) for (Button action: actions) action.setVisibility(View.VISIBLE); }, failure -> {}); }

    private void contactVerification(String intent, String prefilledContact, String prefilledName, boolean canCancel) {
        // Any intent containing "email" uses an email contact. The default title covers "sign-in".
        boolean email = intent.contains("email"), registration = "register".equals(intent); String title; switch(intent){case "email": title="Verify your email"; break; case "link-email-login": title="Link your sign-in email"; break; case "link": title="Enable mobile sign-in"; break; case "email-sign-in": title="Continue with email"; break; case "register": title="Register with mobile number"; break; default: title="Sign in with mobile number";}
        // The name field is always created but only shown for registration; for other intents its
        // text is still passed along.
        LinearLayout page = panel(title, registration ? "Already have an account? Sign in with email once to enable mobile sign-in." : "Dralevik will send a 6-digit verification code."); EditText name = ui.edit("Full name", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80); name.setText(prefilledName); if (registration) ui.field(page, "Name", name); EditText contact = ui.edit(email ? "Email address" : "+91", email ? EMAIL : InputType.TYPE_CLASS_PHONE, email ? 254 : 24); contact.setText(prefilledContact); ui.field(page, email ? "Email address" : "Indian mobile number", contact); TextView status = notice(page); Button[] reference = new Button[1];
        // Registration needs a name of at least 2 characters as well as a contact.
        reference[0] = ui.button(email ? "Send email code" : "Send SMS code", true, () -> { String value = AppUi.value(contact), participant = AppUi.value(name); if (value.isEmpty() || (registration && participant.length()<2)) { status.setText(registration ? "Enter your name and mobile number." : "Enter your " + (email?"email address.":"mobile number.")); return; } sendContactCode(page, reference[0], status, intent, value, participant, canCancel); });
        // The "email" intent and the link intents go back to settings; every other intent goes
        // back to sign-in.
        ui.add(page, reference[0], 8); boolean fromSettings="email".equals(intent)||intent.startsWith("link"); ui.add(page, ui.button(fromSettings?"Back to account":"Back to sign-in", false, fromSettings?this::settings:()->signIn(canCancel)), 8); app.show(page, canCancel?1:2, 0);
    }

    private void sendContactCode(LinearLayout page, Button send, TextView status, String intent, String value, String name, boolean canCancel) {
        // The contact goes under "email" or "phone" depending on the intent, and name is always
        // sent, even when it is empty.
        app.hideKeyboard(); send.setEnabled(false); status.setText("Requesting your code…"); JSONObject payload = DralevikApi.object("app", "customer", "surface", "android", "intent", intent, intent.contains("email")?"email":"phone", value, "name", name); app.async(() -> app.api.post(AUTH + "request-phone-code", payload), response -> { if (page.isAttachedToWindow()) confirmContact(intent, value, name, response.optString("challenge"), canCancel); }, failure -> { if (!page.isAttachedToWindow()) return; send.setEnabled(true); status.setText(MainActivity.message(failure)); });
    }

    private void confirmContact(String intent, String contact, String name, String challenge, boolean canCancel) {
        LinearLayout page = panel("Enter verification code", "Enter the 6-digit code sent to " + contact + "."); EditText code = ui.edit("Verification code", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6); code.setSaveEnabled(false); ui.field(page, "Verification code", code); TextView status = notice(page); Button[] reference = new Button[1]; boolean deleting=intent.startsWith("delete-");
        // Accepts exactly 6 digits. After verification, a delete intent signs out, the sign-in,
        // register and email-sign-in intents finish signing in, and the remaining link or email
        // intents return to settings.
        reference[0] = ui.button(deleting?"Verify and delete my account":"Verify code", true, () -> { String value = AppUi.value(code); if (!value.matches("[0-9]{6}")) { status.setText("Enter the 6-digit code."); return; } runAuth(page, reference[0], status, "verify-phone-code", DralevikApi.object("app", "customer", "surface", "android", "intent", intent, "challenge", challenge, "code", value), () -> { if(deleting)app.signOut(page,status); else if("sign-in".equals(intent)||"register".equals(intent)||"email-sign-in".equals(intent))app.signedIn(canCancel); else settings();}); });
        // "Request another code" reopens the request page with the same intent, contact and name.
        ui.add(page, reference[0], 8); ui.add(page, ui.button(deleting?"Back to settings":"Request another code", false, deleting?this::settings:()->contactVerification(intent,contact,name,canCancel)), 8); app.show(page, canCancel?1:2, 0);
    }

    private void requestLink(boolean reset, String prefilledEmail, boolean canCancel) {
        // A prefill is used only if it is a valid email, so a mobile number typed on the sign-in
        // page is not carried over. The button is re-enabled after either outcome so the user can
        // ask again, and delivery is reported as unavailable when delivery is "unavailable" or
        // available is present and false.
        LinearLayout page = panel(reset ? "Reset your password" : "Create your Dralevik account", "We’ll send a verification link to your email."); EditText email = ui.edit("Email address", EMAIL, 254); if (Patterns.EMAIL_ADDRESS.matcher(prefilledEmail).matches()) email.setText(prefilledEmail); ui.field(page, "Email", email); TextView status = notice(page); Button[] reference = new Button[1]; reference[0] = ui.button("Email verification link", true, () -> { String identifier = AppUi.value(email); if (!Patterns.EMAIL_ADDRESS.matcher(identifier).matches()) { status.setText("Enter a valid email address."); return; } app.hideKeyboard(); reference[0].setEnabled(false); status.setText("Requesting your link…"); app.async(() -> app.api.post(AUTH + "request-code", DralevikApi.object("app", "customer", "native", true, "email", identifier)), response -> { reference[0].setEnabled(true); status.setText("unavailable".equals(response.optString("delivery")) || (response.has("available") && !response.optBoolean("available")) ? "Email delivery is unavailable. Contact the booking desk for help." : "Check your email. You can also copy your verification link and paste it in Dralevik."); }, failure -> { reference[0].setEnabled(true); status.setText(MainActivity.message(failure)); }); });
        ui.add(page, reference[0], 8); ui.add(page, ui.button("Use my verification link", false, () -> setPassword(AppUi.value(email), "", canCancel)), 8); ui.add(page, ui.button("Back to sign-in", false, () -> signIn(canCancel)), 8); app.show(page, canCancel ? 1 : 2, 0);
    }

    void setPassword(String prefilledEmail, String prefilledLink, boolean canCancel) {
        // The link field is hidden when a link was passed in, but it still holds that link for the
        // submit handler.
        LinearLayout page = panel("Set your password", "Choose a password with at least 15 characters."); EditText email = ui.edit("Email address", EMAIL, 254); email.setText(prefilledEmail); EditText link = ui.edit("Paste the link from your email", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI, 2048); link.setText(prefilledLink); link.setSaveEnabled(false); EditText one = ui.edit("New password", PASSWORD, 128); one.setSaveEnabled(false); EditText two = ui.edit("Repeat the password", PASSWORD, 128); two.setSaveEnabled(false); ui.field(page, "Email", email); if (prefilledLink.isEmpty()) ui.field(page, MainActivity.OFFICE ? "Setup code or link" : "Verification link", link); ui.field(page, "New password", one); ui.field(page, "Confirm password", two); TextView status = notice(page); Button[] reference = new Button[1];
        // Text that is not a bare code is parsed as a verification link, and the email inside the
        // link replaces the typed address. The password must be at least 15 characters and typed
        // the same way twice.
        reference[0] = ui.button("Save password and sign in", true, () -> { String code = AppUi.value(link), address = AppUi.value(email); if (!code.matches(CODE)) { Verification parsed = Verification.from(Uri.parse(code)); if (parsed != null) { code = parsed.code; address = parsed.email; } } String password = one.getText().toString(); if (!code.matches(CODE) || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) { status.setText("Enter your email and a valid verification link."); return; } if (password.length() < 15 || !password.equals(two.getText().toString())) { status.setText("Use at least 15 characters and enter the same password twice."); return; } runAuth(page, reference[0], status, MainActivity.OFFICE ? "activate-staff" : "set-password", DralevikApi.object("app", "customer", "email", address, "code", code, "password", password), () -> app.signedIn(canCancel)); });
        ui.add(page, reference[0], 8); ui.add(page, ui.button("Back to sign-in", false, () -> signIn(canCancel)), 8); app.show(page, canCancel ? 1 : 2, 0);
    }

    /**
     * Shared submit path for auth posts. The response body is not read, and success runs only
     * while the page is still attached.
     */
    private void runAuth(View page, Button action, TextView status, String endpoint, JSONObject payload, Runnable success) {
        app.hideKeyboard(); action.setEnabled(false); status.setText("Connecting to Dralevik…");
        app.async(() -> app.api.post(AUTH + endpoint, payload), response -> { if (page.isAttachedToWindow()) success.run(); }, failure -> { action.setEnabled(true); status.setText(MainActivity.message(failure)); });
    }

    /**
     * The parsed result of a verification link, holding both the email and the code it carries.
     */
    static final class Verification {
        final String email, code; Verification(String email, String code) { this.email=email; this.code=code; }
        // Reads the email and code from the fragment of a verification link.
        static Verification from(Uri uri) {
            // Only https links on the one expected host are accepted.
            if (uri == null || !"https".equals(uri.getScheme()) || !"www.booking.example".equals(uri.getHost())) return null;
            String path = uri.getPath();
            if (path == null || !(path.matches("/account/?") || path.matches("/mobile/customer/verify/?"))) return null;
            String application = uri.getQueryParameter("app");
            // A missing app parameter is allowed; any value other than "customer" is rejected.
            if (application != null && !"customer".equals(application)) return null;
            String fragment = uri.getEncodedFragment();
            if (fragment == null) return null;
            // Parses the still-encoded fragment as the query string of a placeholder URL, so
            // getQueryParameter decodes the email and verify values once.
            Uri parameters = Uri.parse("https://www.booking.example/?" + fragment); String email = parameters.getQueryParameter("email"), code = parameters.getQueryParameter("verify");
            // Returns null unless the email is valid and the code matches CODE.
            return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches() && code != null && code.matches(CODE) ? new Verification(email, code) : null;
        }
    }
}
