/*
 * End-to-end Robolectric tests of booking and following cab trips in the company and travel-agent
 * workspaces, driven through the app's screens against the stub server. bookSedan fills the open
 * planner and returns the DV reference from the confirmation. viewTrip and bell open a trip's card
 * or the alerts list by finding views through their text or content description. Tests that need
 * time to pass shift the server's Booking clock with skewClock and set it back to zero in finally.
 * The two map tests build FleetMap and RoutePreview directly after launch() rather than reaching
 * them through the screens.
 */
package com.dralevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Booking;
import stubserver.Payments;

public class TripsTest extends AppTest {
    static final String COMPANY = "https://www.dralevik.com/account/?app=corporate", AGENCY = "https://www.dralevik.com/travel-agent/";

    /** Books a Sedan from Cochin airport to Infopark in the open planner at its next pickup, or a year later; gives the reference. */
    String bookSedan(boolean agency, boolean nextYear) {
        choosePlace("Pickup location", "Kochi airport", "Cochin International Airport");
        choosePlace("Drop-off", "Infopark", "Infopark Phase 1");
        // The year control is labelled with the current year in India time, read in BookScreen.IST
        // to match the planner wherever the test runs; item 1 of its dialog is the year after.
        if (nextYear) {
            tap("Year, " + LocalDate.now(BookScreen.IST).getYear());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            settle();
        }
        tap("Search cabs");
        tap("Choose Sedan");
        if (agency) {
            type("Full name", "Anil Kumar");
            type("+91", "+91 94470 11223");
        }
        tap("Book trip");
        // Agencies get "Cab reserved" and companies "Booking confirmed"; (?s) lets .* cross lines,
        // so a card reading "Booking confirmed · DV1042" followed by more lines gives "DV1042".
        return waitFor(agency ? "Cab reserved · DV" : "Booking confirmed · DV").replaceAll("(?s).* · (DV[0-9]+).*", "$1");
    }

    /**
     * The bell is matched by a description prefix because its description also carries the unread
     * count, as in "Alerts · 2 unread".
     */
    View bell() { return described(activity.getWindow().getDecorView(), "Alerts"); }

    /** The view whose content description starts with prefix. */
    static View described(View view, String prefix) {
        // String.valueOf turns a missing description into "null", and isShown skips views hidden
        // on other screens; the search is depth-first, so the first match in child order wins.
        if (String.valueOf(view.getContentDescription()).startsWith(prefix) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps "View trip" on the list card of the trip with this reference. */
    void viewTrip(String reference) {
        View card = find(View.class, reference);
        while (search(card, View.class, "View trip") == null) card = (View) card.getParent();
        search(card, View.class, "View trip").performClick();
        settle();
    }

    /** Job 10 for a company, with the server's dispatch, the live journey and the company's alerts. */
    @Test public void companyBooksATripAndFollowsItsCab() throws Exception {
        signIn(COMPANY, "asha@acme.example", PASSWORD);
        assertTrue(texts().toString(), texts().contains("Booker · company account"));
        // The cab's phase follows the clock, so the trip is booked well before the planner's next pickup mark passes.
        Duration ahead = Duration.between(LocalDateTime.now(BookScreen.IST), BookScreen.nextPickup(Instant.now()));
        // Under 20 s from the mark, the test sleeps until a second after it passes; for example 12
        // s ahead sleeps 13 s, so the booking is made for a later mark.
        if (ahead.getSeconds() < 20) Thread.sleep(ahead.toMillis() + 1000);
        tap("Book a company trip");
        String reference = bookSedan(false, false);
        tap("View trip");
        assertTrue(texts().toString(), texts().contains(reference));
        assertTrue(texts().contains("Billed to your company credit account."));
        assertTrue(texts().contains("Fare covers up to 22 passenger km."));
        assertTrue(texts().contains("Route preview"));
        assertTrue(texts().contains("Your assigned cab"));
        tap("Track your cab");
        assertTrue(texts().toString(), texts().contains("Your driver is on the way"));
        // Matches lines such as "4 min to pickup · 1.2 km away" or "4 min to pickup · 850 m away",
        // since the k is optional.
        assertTrue(texts().toString(), texts().stream().anyMatch(text -> text.matches("[0-9]+ min to pickup · [0-9.]+ k?m away")));
        tap("Emergency help");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertTrue(texts().toString(), texts().contains("Emergency alert sent to Dralevik dispatch."));
        tap("Back to trip");
        tap("Back to bookings");
        viewTrip(reference);
        tap("Back to bookings");
        tap("Book a company trip");
        // The planner shows the cab on its way, and its bell the company's alerts: opening one opens its trip.
        assertTrue(texts().toString(), texts().contains(reference) && texts().contains("Track your cab"));
        String unread = bell().getContentDescription().toString();
        tap(unread);
        assertTrue(texts().toString(), texts().contains("Emergency alert · " + reference));
        // Opening this alert marks one alert as read, which the count check below relies on.
        tap("Cab assigned · " + reference);
        assertTrue(texts().toString(), texts().contains("Your assigned cab"));
        tap("Back to bookings");
        tap("Book a company trip");
        // Keeps only the digits: "Alerts · 2 unread" gives 2, so 1 is left and the bell must read
        // "Alerts · 1 unread"; from 1 unread it drops to plain "Alerts".
        int left = Integer.parseInt(unread.replaceAll("[^0-9]", "")) - 1;
        assertEquals(left == 0 ? "Alerts" : "Alerts · " + left + " unread", bell().getContentDescription().toString());
        // Two hours on, the trip is over: the rating is recorded, and the company's statement alert opens its account.
        server.module(Booking.class).skewClock(Duration.ofHours(2));
        try {
            // Back and settle lead to the list, so the trip is reopened and loaded under the
            // shifted clock.
            activity.onBackPressed();
            settle();
            viewTrip(reference);
            tap("Trip rating");
            tap("Rate your driver");
            // Item 4, the fifth choice, gives the 5 / 5 rating checked next.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
            settle();
            assertTrue(texts().toString(), texts().contains("Your rating · 5 / 5"));
            tap("Back to trip");
            tap("Back to bookings");
            tap("Book a company trip");
            tap(bell().getContentDescription().toString());
            tap("Company statement updated");
            assertTrue(texts().toString(), texts().contains("Booker · company account"));
        } finally {
            server.module(Booking.class).skewClock(Duration.ZERO);
        }
    }

    /** An accountant sees the company's trips but can't book. */
    @Test public void accountantHasNoCompanyBooking() {
        signIn(COMPANY, "ravi@acme.example", PASSWORD);
        assertTrue(texts().toString(), texts().contains("Accountant · company account"));
        assertTrue(texts().contains("Company trips"));
        assertFalse(texts().contains("Book a company trip"));
    }

    /** Part of an agency's advance paid online, then the reservation runs out and shows its refund. */
    @Test public void agencyPaysPartOfTheAdvanceAndALapsedReservationShowsItsRefund() throws Exception {
        signIn(AGENCY, "meera@keralatrips.example", PASSWORD);
        tap("Book for a customer");
        String reference = bookSedan(true, true);
        // Reserving for a customer starts an outside activity whose URI carries the trip id, as
        // the workspace test reads; taking it here leaves the checkout as the next one read.
        shadowOf(activity).getNextStartedActivity();
        tap("View trip");
        assertTrue(texts().toString(), texts().contains("Reserved · awaiting advance"));
        // Paying ₹50 of the ₹128 advance leaves ₹78, which the trip shows once the payment alert
        // is opened.
        type("Amount to pay in rupees", "50");
        tap("Pay advance · ₹128");
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        // The checkout URI's fragment is "session=" followed by the session id; marking that
        // session paid on the stub server lets the status check find the payment.
        server.module(Payments.class).markPaid(checkout.getData().getFragment().substring("session=".length()));
        tap("Check payment status");
        assertTrue(texts().toString(), texts().contains("Payment received."));
        tap("Back to bookings");
        tap("Book for a customer");
        tap(bell().getContentDescription().toString());
        tap("Payment received · " + reference);
        assertTrue(texts().toString(), texts().contains("Paid · ₹50"));
        assertTrue(texts().contains("Pay advance · ₹78"));
        // 31 minutes on, the reservation has lapsed by the time viewTrip loads it; the clock is
        // reset right after, since the assertions read the screen already loaded.
        server.module(Booking.class).skewClock(Duration.ofMinutes(31));
        try {
            tap("Back to bookings");
            viewTrip(reference);
        } finally {
            server.module(Booking.class).skewClock(Duration.ZERO);
        }
        assertTrue(texts().toString(), texts().contains("Cancelled"));
        assertTrue(texts().contains("Refund approved"));
        // The refund amount is the text right after its label: the ₹50 paid comes back.
        assertEquals("₹50", texts().get(texts().indexOf("Refund amount") + 1));
        assertFalse(texts().contains("Download invoice PDF"));
    }

    /** The invoice is the server's PDF of the trip, saved where the document picker says; a cancelled picker saves nothing. */
    @Test public void invoicePdfIsSavedThroughTheDocumentPicker() throws Exception {
        signIn(COMPANY, "asha@acme.example", PASSWORD);
        tap("Book a company trip");
        String reference = bookSedan(false, true);
        tap("View trip");
        tap("Download invoice PDF");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Dralevik-invoice-" + reference + ".pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        // A cancelled picker returns no data; no toast at all shows that neither a save nor an
        // error was reported.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        tap("Download invoice PDF");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AInvoice.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow resolver hands the app this stream for the chosen URI, so the bytes it writes
        // land in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(file, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        settle();
        assertEquals("Invoice saved.", ShadowToast.getTextOfLatestToast());
        // The PDF is read as ASCII; each line of its text is a literal string drawn with the '
        // operator, which the checks match as "(…) '".
        String pdf = new String(saved.toByteArray(), StandardCharsets.US_ASCII);
        assertTrue(pdf, pdf.startsWith("%PDF-1.4") && pdf.endsWith("%%EOF\n"));
        assertTrue(pdf.contains("(Invoice " + reference + ") '") && pdf.contains("(Billed to Acme Logistics Pvt Ltd) '"));
        assertTrue(pdf.contains("(Total  Rs 508.20) '"));
    }

    /** A change is priced by the fares again and saved after review; a change made on an older version is refused. */
    @Test public void changeOfTripIsRepricedAndAStaleChangeIsRefused() throws Exception {
        signIn(COMPANY, "asha@acme.example", PASSWORD);
        tap("Book a company trip");
        String reference = bookSedan(false, true);
        tap("View trip");
        tap("Change trip");
        type("Final drop", "Lulu Mall");
        tap("Review revised fare");
        assertTrue(texts().toString(), waitFor("Previous fare ₹508.20\nRevised fare ").contains("\nBalance "));
        tap("Confirm trip changes");
        assertTrue(texts().toString(), texts().contains("Lulu Mall"));
        assertFalse(texts().contains("Trip fare · ₹508.20"));
        // Opening the change form now fixes the version its review will send, before the other
        // phone saves.
        tap("Change trip");
        // Meanwhile the same trip is changed from another phone.
        String id = null;
        // The trip id is found by matching the reference in the company's trip list, through the
        // app's own api client and session.
        for (JSONObject trip : TeamScreen.rows(activity.api.get("customer/trips?account=corporate"), "trips"))
            if (reference.equals(trip.getString("reference"))) id = trip.getString("id");
        String path = "customer/trips/" + id + "/amendment?account=corporate";
        JSONObject amendment = activity.api.get("customer/trips/" + id + "?account=corporate").getJSONObject("amendment");
        // The other phone's change starts from the server's current version and draft, with only
        // the time changed to 18:30.
        JSONObject change = new JSONObject().put("action", "preview").put("version", amendment.getInt("version"))
                .put("changes", amendment.getJSONObject("draft").put("time", "18:30")).put("receipt", "");
        // A preview with an empty receipt returns a receipt, and the save must carry it; the same
        // object is reused with action and receipt replaced.
        String receipt = activity.api.post(path, change).getString("receipt");
        change.put("action", "save").put("receipt", receipt);
        assertTrue(activity.api.post(path, change).getBoolean("saved"));
        type("Final drop", "Fort Kochi Beach");
        tap("Review revised fare");
        // The review still carries the version read before that save, so the server refuses it.
        assertTrue(texts().toString(), texts().contains("This trip has changed since you opened it. Reopen the trip to see the latest details."));
    }

    /** A trip stays in its workspace: a workspace the account lacks is refused, and its trip is not found from elsewhere. */
    @Test public void aTripIsNotFoundOutsideItsWorkspace() throws Exception {
        signIn(AGENCY, "meera@keralatrips.example", PASSWORD);
        tap("Book for a customer");
        bookSedan(true, true);
        // The trip id is read from the URI of the activity that the agency booking started.
        String trip = shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("trip");
        tap("Account");
        tap("Sign out");
        signIn(COMPANY, "joseph@example.com", PASSWORD);
        assertTrue(texts().toString(), texts().contains("This account is not linked to a company."));
        // A payment-return link for the agency's trip with a random payment id, opened as
        // corporate, must not reveal the trip.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cabs-app.example/mobile/business/payment-return/?trip="
                + trip + "&payment=" + UUID.randomUUID() + "&account=corporate")));
        settle();
        tap("View booking");
        assertTrue(texts().toString(), texts().contains("This booking was not found."));
    }

    /** A touch at time, each pointer given as id, x, y. */
    static MotionEvent touch(long time, int action, float... pointers) {
        // Pointers come in triples of id, x and y: (0, 100, 200, 1, 300, 200) gives two fingers,
        // ids 0 and 1, at x 100 and 300.
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties(); ids[i].id = (int) pointers[3 * i]; ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords(); at[i].x = pointers[3 * i + 1]; at[i].y = pointers[3 * i + 2];
        }
        // Down time 0, the given event time, no meta or button state, precision 1, device 0, no
        // edge flags, from the touchscreen.
        return MotionEvent.obtain(0, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** After a pinch whose first finger lifts first, the live map pans with the finger left, without a jump. */
    @Test public void theMapPansWithTheFingerLeftAfterAPinch() throws Exception {
        launch();
        List<JSONObject> tapped = new ArrayList<>();
        JSONObject cab = new JSONObject().put("location", new JSONObject().put("lat", 8.5241).put("lng", 76.9366));
        FleetMap map = new FleetMap(activity, List.of(cab), tapped::add);
        new FrameLayout(activity).addView(map);
        // A 400 × 400 layout puts the map's centre, where the cab starts, at (200, 200).
        map.layout(0, 0, 400, 400);
        map.onTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 0, 100, 200));
        // The index bits mark pointer 1 as the one going down; ACTION_POINTER_UP below has index
        // 0, so the first finger is the one that lifts.
        map.onTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 100, 200, 1, 300, 200));
        map.onTouchEvent(touch(20, MotionEvent.ACTION_MOVE, 0, 100, 200, 1, 300, 200));
        map.onTouchEvent(touch(30, MotionEvent.ACTION_POINTER_UP, 0, 100, 200, 1, 300, 200));
        // Only this 5 px move of the remaining finger, from 300 to 305, may pan the map, which
        // puts the cab at x 205, where the tap below expects it.
        map.onTouchEvent(touch(40, MotionEvent.ACTION_MOVE, 1, 305, 200));
        map.onTouchEvent(touch(50, MotionEvent.ACTION_UP, 1, 305, 200));
        // The cab, first at the centre, moved 5 px right with the finger.
        map.onTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 0, 205, 200));
        // The tap at the cab's new place must report the cab to the listener, and nothing else may
        // be added to tapped.
        map.onTouchEvent(touch(1010, MotionEvent.ACTION_UP, 0, 205, 200));
        assertEquals(List.of(cab), tapped);
    }

    /** The full-screen view of a driver-to-pickup route heads its pins as the driver and the pickup. */
    @Test public void aDriverToPickupRouteIsHeadedAsTheDriverAndThePickup() throws Exception {
        launch();
        JSONObject pins = new JSONObject().put("pins", new org.json.JSONArray()
                .put(new JSONObject().put("label", "Driver").put("lat", 9.95).put("lng", 76.30))
                .put(new JSONObject().put("label", "Infopark Phase 1").put("lat", 10.01).put("lng", 76.36)));
        RoutePreview.show(activity, new JSONObject().put("preview", pins), "trips", () -> { });
        settle();
        // end is one past the pickup's label; the four texts up to it pair each heading with its
        // label, the driver pin headed and labelled Driver and the other headed Pickup.
        int end = texts().indexOf("Infopark Phase 1") + 1;
        assertEquals(List.of("Driver", "Driver", "Pickup", "Infopark Phase 1"), texts().subList(end - 4, end));
    }
}
