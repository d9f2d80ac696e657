/*
 * Drives the app's account flows end to end through the shared harness: sign-in by password, SMS
 * code or email code, registration, account creation from an emailed link, profile editing, the
 * wallet, workspace switching, sign-out and session expiry. Each test launches the activity and
 * follows a workspace link on the chooser page. It then fills fields found by their hints, taps
 * views found by their visible text and asserts on the texts on screen. Codes and links that the
 * server sends are read back from the stub server's outbox file, named by the stub.outbox system
 * property. Any helper that reads a code must therefore run after the tap that made the server
 * send it.
 */
package com.dralevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

import stubserver.Accounts;

public class AccountTest extends AppTest {
    /**
     * The two chooser links that follow() hands to the page's WebViewClient: CORPORATE opens the
     * company workspace and AGENT the agency workspace.
     */
    static final String CORPORATE = "https://www.dralevik.com/account/?app=corporate", AGENT = "https://www.dralevik.com/travel-agent/";

    /** The newest message the server's outbox holds for an address, read as a person reads their mail or SMS. */
    static String outbox(String to) throws Exception {
        // Every line containing the marker overwrites found, so the last matching line in the file
        // wins and only the text after the marker is kept; a line ending " to +919812345678: Your
        // code is 482913" yields "Your code is 482913".
        String found = null, mark = " to " + to + ": ";
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.outbox"))))
            if (line.contains(mark)) found = line.substring(line.indexOf(mark) + mark.length());
        // Fails the test with the address when no line matched, so the failure shows who was
        // expected to get a message.
        assertNotNull("Nothing in the outbox for " + to, found);
        return found;
    }

    /**
     * Returns the last capturing group of the first match and fails with the whole text when
     * nothing matches; with no group, groupCount is 0 and the whole match comes back.
     */
    static String match(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(text, matcher.find());
        return matcher.group(matcher.groupCount());
    }

    /**
     * The first standalone six-digit number: "Code 482913 expires" gives "482913", while a
     * seven-digit run fails the word boundaries and is skipped.
     */
    static String code(String to) throws Exception { return match(outbox(to), "\\b([0-9]{6})\\b"); }

    /**
     * The first https link to the booking.example host, taken up to the next whitespace.
     */
    static String link(String to) throws Exception { return match(outbox(to), "(https://www\\.booking\\.example/\\S+)"); }

    /**
     * The code is read from the outbox at call time, so a new code sent since the last call is the
     * one entered.
     */
    void enterCode(String to, String button) throws Exception {
        type("Verification code", code(to));
        tap(button);
    }

    @Test public void travelAgentSignsInWithEmailAndPassword() {
        signIn("https://www.dralevik.com/travel-agent/", "meera@keralatrips.example", PASSWORD);
        // texts().toString() as the message prints the whole screen when the assertion fails.
        assertTrue(texts().toString(), texts().contains("Kerala Trips & Tours"));
        assertTrue(texts().contains("Book for a customer"));
    }

    @Test public void wrongPasswordIsRefused() {
        signIn("https://www.dralevik.com/travel-agent/", "+91 98470 12345", "not-the-password");
        // The identifier is a spaced mobile number with a wrong password, and the refusal wording
        // is the one shared with email identifiers.
        assertTrue(texts().toString(), texts().contains("That email or mobile number and password don't match an account."));
    }

    @Test public void companyMemberSignsInWithMobileAndPasswordAndGetsTheCompany() {
        signIn(CORPORATE, "+91 98765 43210", PASSWORD);
        // hasSession shows the app stored a server session, not only that a page changed.
        assertTrue(activity.api.hasSession());
        assertTrue(texts().toString(), texts().contains("Acme Logistics Pvt Ltd"));
    }

    @Test public void signsInWithAnSmsCode() throws Exception {
        launch();
        follow(CORPORATE);
        // The number is typed without a country code and with a space, yet the outbox is read
        // under "+919812345678", so the app must normalise it before the server sends the SMS.
        type("Email or mobile number", "98123 45678");
        tap("Use an SMS code");
        tap("Send SMS code");
        enterCode("+919812345678", "Verify code");
        assertTrue(texts().toString(), texts().contains("Acme Logistics Pvt Ltd"));
    }

    @Test public void signsInWithAnEmailCode() throws Exception {
        launch();
        follow(AGENT);
        type("Email or mobile number", "meera@keralatrips.example");
        tap("Use an email code");
        tap("Send email code");
        enterCode("meera@keralatrips.example", "Verify code");
        assertTrue(texts().toString(), texts().contains("Book for a customer"));
    }

    @Test public void registersWithAMobileNumberThenLinksAnEmailForSignIn() throws Exception {
        launch();
        follow(AGENT);
        tap("Account help");
        tap("Register with mobile number");
        type("Full name", "Anil Kumar");
        type("+91", "94000 12345");
        tap("Send SMS code");
        enterCode("+919400012345", "Verify code");
        // After the SMS sign-up the agency workspace holds back registration until an email is
        // verified on the account.
        assertTrue(texts().toString(), texts().contains("Verify an email on your Dralevik account to register your agency."));
        tap("Open account settings");
        assertTrue(texts().toString(), texts().contains("Verified mobile · +919400012345"));
        tap("Link an email for sign-in");
        type("Email address", "anil@example.com");
        tap("Send email code");
        enterCode("anil@example.com", "Verify code");
        assertTrue(texts().toString(), texts().contains("Verified email · anil@example.com"));
        // Once an email is linked, the option to link one must disappear.
        assertFalse(texts().contains("Link an email for sign-in"));
    }

    @Test public void createsAnAccountFromTheEmailedCodeLinksAMobileAndDeletesTheAccount() throws Exception {
        launch();
        follow(AGENT);
        tap("Create account");
        type("Email address", "lakshmi@example.com");
        tap("Email verification link");
        assertTrue(texts().contains("Check your email. You can also copy your verification link and paste it in Dralevik."));
        tap("Use my verification link");
        // Only the 32 hex characters after "verify=" in the emailed link are pasted, not the whole
        // link.
        type("Paste the link from your email", match(link("lakshmi@example.com"), "verify=([a-f0-9]{32})"));
        type("New password", "monsoon-houseboat-42");
        type("Repeat the password", "monsoon-houseboat-42");
        tap("Save password and sign in");
        assertTrue(texts().toString(), texts().contains("Verified email · lakshmi@example.com"));
        tap("Account");
        tap("Account settings");
        tap("Link a mobile number");
        type("+91", "9400054321");
        tap("Send SMS code");
        enterCode("+919400054321", "Verify code");
        assertTrue(texts().toString(), texts().contains("Verified mobile · +919400054321"));
        // Deletion is confirmed with a code sent to the account's email, and afterwards the app
        // must hold no session.
        tap("Delete account");
        tap("Send a code to lakshmi@example.com");
        enterCode("lakshmi@example.com", "Verify and delete my account");
        assertFalse(activity.api.hasSession());
        follow(AGENT);
        // Signing in with the deleted account's password gets the same refusal as a wrong
        // password.
        type("Email or mobile number", "lakshmi@example.com");
        type("Password", "monsoon-houseboat-42");
        tap("Sign in");
        assertTrue(texts().toString(), texts().contains("That email or mobile number and password don't match an account."));
    }

    @Test public void theEmailedLinkOpenedInTheAppSetsThePasswordOnlyOnce() throws Exception {
        launch();
        follow(AGENT);
        type("Email or mobile number", "joseph@example.com");
        tap("Account help");
        tap("Forgot password");
        tap("Email verification link");
        // The emailed link reaches the running app as a VIEW intent, as a tap on it in a mail app
        // would.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link("joseph@example.com")));
        // The link is opened twice: the first save sets the password and leaves the form, and the
        // second finds the link already used and keeps "Set your password" on screen (time == 1).
        for (int time = 0; time < 2; time++) {
            controller.newIntent(open);
            settle();
            // Each opening prefills the email field from the link.
            assertEquals("joseph@example.com", find(android.widget.EditText.class, "Email address").getText().toString());
            // The same password again, so that the other tests' sign-in as Joseph still holds.
            type("New password", PASSWORD);
            type("Repeat the password", PASSWORD);
            tap("Save password and sign in");
            assertEquals(texts().toString(), time == 1, texts().contains("Set your password"));
            // The session from the first save still holds after the refused second save.
            assertTrue(activity.api.hasSession());
        }
        assertTrue(texts().toString(), texts().contains("This verification link has expired or was already used. Request a new link."));
    }

    @Test public void editsProfileDetailsAndPhoto() throws Exception {
        signIn(AGENT, "ravi@acme.example", PASSWORD);
        tap("Account");
        tap("Account settings");
        tap("Profile and contact details");
        type("Your name", "Ravi Shankar Nair");
        // "+91" is the hint of the mobile field; "98123 40000" is read back as "+919812340000"
        // further down.
        type("+91", "98123 40000");
        tap("Save profile");
        assertTrue(texts().toString(), texts().contains("Profile saved."));
        tap("Edit name and photo");
        type("First name", "Ravi S");
        tap("Save first name");
        assertTrue(texts().contains("First name saved."));
        // A 300 by 200 PNG in the cache directory stands for a photo picked from the gallery.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0, 123, 128));
        File file = new File(activity.getCacheDir(), "me.png");
        try (FileOutputStream output = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
        tap("Choose profile photo");
        // Answers the picker the app started for a result with the file's URI, as a gallery would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        assertTrue(texts().toString(), texts().contains("Photo saved."));
        // Opened again, the page reads the name, details and photo back from the server.
        tap("Account");
        tap("Account settings");
        tap("Profile and contact details");
        assertEquals("Ravi Shankar Nair", find(android.widget.EditText.class, "Your name").getText().toString());
        assertEquals("+919812340000", find(android.widget.EditText.class, "+91").getText().toString());
        assertTrue(texts().contains("Ravi S"));
        ImageView photo = find(ImageView.class, "Profile photo");
        // A width of 300 shows the photo read back is the uploaded picture at its own size.
        assertEquals(300, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test public void theAccountPageOpensTheWalletWithTheBalanceDue() {
        signIn(CORPORATE, "asha@acme.example", PASSWORD);
        tap("Account");
        tap("Account settings");
        tap("Profile and contact details");
        // Goes back from the profile page to the account page, where the Wallet entry is.
        activity.onBackPressed();
        settle();
        tap("Wallet");
        // waitFor lets the wallet's timers run until a line starting "Balance due" shows, and that
        // line must read ₹0.
        assertTrue(texts().toString(), waitFor("Balance due").contains("Balance due · ₹0"));
    }

    @Test public void switchesWorkspaceThenSignsOutEndingTheServerSession() throws Exception {
        signIn(AGENT, "meera@keralatrips.example", PASSWORD);
        tap("Account");
        tap("Switch workspace");
        follow(AGENT);
        assertTrue(texts().toString(), texts().contains("Book for a customer"));
        // The raw session value is private to the API client, so it is read by reflection before
        // sign-out clears it.
        Field field = DralevikApi.class.getDeclaredField("session");
        field.setAccessible(true);
        String session = (String) field.get(activity.api);
        tap("Account");
        tap("Sign out");
        assertFalse(activity.api.hasSession());
        // Sign-out returns to the chooser page, which is a WebView.
        assertNotNull(find(WebView.class, null));
        // The old cookie no longer opens the account.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://www.dralevik.com/api/customer/me").openConnection();
        // Sends the old value under the app's account cookie name, straight to the stub server and
        // without the app.
        connection.setRequestProperty("Cookie", "__Host-dralevik-account=" + session);
        assertEquals(401, connection.getResponseCode());
    }

    @Test public void anExpiredSessionIsRefusedAndLeadsBackToSignIn() {
        signIn(AGENT, "meera@keralatrips.example", PASSWORD);
        // The stub server expires this account's sessions while the app still holds one.
        server.module(Accounts.class).expireSessions("meera@keralatrips.example");
        // With its session refused, the app leads back through the workspace chooser to sign-in,
        // and a fresh sign-in must open the agency workspace again.
        tap("Workspace");
        tap("Travel agent sign-in");
        type("Email or mobile number", "meera@keralatrips.example");
        type("Password", PASSWORD);
        tap("Sign in");
        assertTrue(texts().toString(), texts().contains("Book for a customer"));
    }
}
