package com.dralevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Trips;

public class TripsTest extends AppTest {
    static final String COMPANY = "https://www.dralevik.com/account/?app=corporate", AGENCY = "https://www.dralevik.com/travel-agent/";

    /** A trip as the booking screens store it, pickup minutes from now (IST). */
    static JSONObject book(String owner, String account, long minutes) throws Exception {
        LocalDateTime pickup = LocalDateTime.now(ZoneId.of("Asia/Kolkata")).plusMinutes(minutes).withSecond(0).withNano(0);
        boolean company = "corporate".equals(account);
        JSONObject trip = new JSONObject().put("tripType", "City Pick up/Drop").put("pickup", "Cochin International Airport")
                .put("pickupPin", new JSONObject().put("lat", 10.152).put("lng", 76.4019)).put("drop", "Infopark Phase 1")
                .put("dropPin", new JSONObject().put("lat", 10.0104).put("lng", 76.3636)).put("date", pickup.toLocalDate().toString())
                .put("time", pickup.toLocalTime().toString()).put("vehicle", "Sedan - Dzire or similar").put("passengers", "2")
                .put("account", account).put("status", "confirmed").put("farePaise", 52000).put("km", 23.0).put("durationMinutes", 35)
                .put("fareTerms", new JSONObject().put("maxPassengerKm", 23).put("extraKmPaise", 2200).put("extraMinutePaise", 450))
                .put("advance", new JSONObject().put("duePaise", 0)).put("reservedUntil", JSONObject.NULL).put("corporateCredit", company)
                .put("traveller", new JSONObject().put("name", company ? "Asha Menon" : "Priya Das").put("phone", "+919800011122"));
        return server.module(Trips.class).add(trip, owner);
    }

    /** Taps "View trip" on the list card of the trip with this reference. */
    void viewTrip(String reference) {
        View card = find(View.class, reference);
        while (search(card, View.class, "View trip") == null) card = (View) card.getParent();
        search(card, View.class, "View trip").performClick();
        settle();
    }

    /** The view whose content description starts with prefix. */
    static View described(View view, String prefix) {
        if (String.valueOf(view.getContentDescription()).startsWith(prefix) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void companyTripsOpenTheirDetails() throws Exception {
        String reference = book("asha@acme.example", "corporate", 3 * 24 * 60).getString("reference");
        signIn(COMPANY, "asha@acme.example", PASSWORD);
        assertTrue(texts().toString(), texts().contains("Acme Logistics Pvt Ltd"));
        assertTrue(texts().contains("Book a company trip"));
        assertTrue(texts().contains(reference));
        viewTrip(reference);
        assertTrue(texts().toString(), texts().contains(reference));
        assertTrue(texts().contains("Fare covers up to 23 passenger km."));
        assertTrue(texts().contains("Route preview"));
        assertTrue(texts().contains("Download invoice PDF"));
    }

    @Test public void agencyBookingsAndTheirAlertsInThePlannerBell() throws Exception {
        String reference = book("meera@keralatrips.example", "agent", 2 * 24 * 60).getString("reference");
        signIn(AGENCY, "meera@keralatrips.example", PASSWORD);
        tap("Agency bookings");
        assertTrue(texts().toString(), texts().contains(reference));
        assertTrue(texts().contains("Traveller · Priya Das"));
        tap("Book for a customer");
        String before = described(activity.getWindow().getDecorView(), "Alerts · ").getContentDescription().toString();
        tap(before);
        tap("Booking confirmed · " + reference);
        assertTrue(texts().toString(), texts().contains(reference));
        assertTrue(texts().contains("Traveller · Priya Das"));
        tap("Back to bookings");
        tap("Book for a customer");
        int unread = Integer.parseInt(before.replaceAll("[^0-9]", ""));
        assertTrue(texts().toString(), described(activity.getWindow().getDecorView(), unread == 1 ? "Alerts" : "Alerts · " + (unread - 1) + " unread") != null);
    }

    /** The invoice is the server's PDF of that trip, saved where the document picker says; a cancelled picker saves nothing. */
    @Test public void invoicePdfIsSavedThroughTheDocumentPicker() throws Exception {
        String reference = book("asha@acme.example", "corporate", 26 * 60).getString("reference");
        signIn(COMPANY, "asha@acme.example", PASSWORD);
        viewTrip(reference);
        tap("Download invoice PDF");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Dralevik-invoice-" + reference + ".pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        tap("Download invoice PDF");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AInvoice.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(file, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        settle();
        assertEquals("Invoice saved.", ShadowToast.getTextOfLatestToast());
        String pdf = new String(saved.toByteArray(), StandardCharsets.US_ASCII);
        assertTrue(pdf, pdf.startsWith("%PDF-1.4") && pdf.endsWith("%%EOF\n"));
        assertTrue(pdf.contains("(Invoice " + reference + ") '") && pdf.contains("(Billed to Acme Logistics Pvt Ltd) '"));
        assertTrue(pdf.contains("(Total  Rs 520.00) '"));
    }

    /** A reservation shows its advance to pay (in parts once a part is paid); one past its time is cancelled with its refund. */
    @Test public void reservationsOfferTheirAdvanceAndARefundWhenTheyRunOut() throws Exception {
        JSONObject reserved = book("meera@keralatrips.example", "agent", 5 * 24 * 60), lapsed = book("meera@keralatrips.example", "agent", 4 * 24 * 60);
        reserved.put("status", "enquiry").put("reservedUntil", Instant.now().plusSeconds(1800).toString()).put("onlinePaymentAvailable", true)
                .put("paidPaise", 5000).put("advance", new JSONObject().put("duePaise", 8000));
        lapsed.put("status", "enquiry").put("reservedUntil", Instant.now().minusSeconds(60).toString()).put("onlinePaymentAvailable", true)
                .put("paidPaise", 5000).put("advance", new JSONObject().put("duePaise", 8000));
        signIn(AGENCY, "meera@keralatrips.example", PASSWORD);
        tap("Agency bookings");
        assertTrue(texts().toString(), texts().contains("Reserved · awaiting advance"));
        viewTrip(lapsed.getString("reference"));
        assertTrue(texts().toString(), texts().contains(lapsed.getString("reference")));
        assertTrue(texts().contains("Refund approved"));
        assertTrue(texts().contains("₹50"));
        assertFalse(texts().contains("Download invoice PDF"));
        tap("Back to bookings");
        viewTrip(reserved.getString("reference"));
        assertTrue(texts().toString(), texts().contains("Pay advance · ₹80"));
        assertTrue(texts().contains("Amount to pay in rupees"));
    }

    /** The server's dispatch gives a trip near its pickup a cab; the live trip shows it coming and records an emergency alert. */
    @Test public void liveJourneyOfADispatchedTripAndItsEmergencyAlert() throws Exception {
        String reference = book("asha@acme.example", "corporate", 20).getString("reference");
        signIn(COMPANY, "asha@acme.example", PASSWORD);
        assertTrue(texts().toString(), texts().contains("Driver on the way"));
        viewTrip(reference);
        tap("Track your cab");
        assertTrue(texts().toString(), texts().contains("Your driver is on the way"));
        assertTrue(texts().stream().anyMatch(text -> text.matches("[0-9]+ min to pickup · [0-9.]+ km away")));
        tap("Emergency help");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        settle();
        assertTrue(texts().toString(), texts().contains("Emergency alert sent to Dralevik dispatch."));
        assertTrue(activity.api.get("customer/alerts?account=corporate").toString().contains("Emergency alert · " + reference));
    }

    /** A trip stays in its workspace: another workspace's trip is not found, and a workspace the account lacks is refused. */
    @Test public void anotherWorkspacesTripIsNotFoundAndNonMembersAreRefused() throws Exception {
        String id = book("asha@acme.example", "corporate", 30 * 60).getString("id");
        signIn(AGENCY, "meera@keralatrips.example", PASSWORD);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cabs-app.example/mobile/business/payment-return/?trip="
                + id + "&payment=" + UUID.randomUUID() + "&account=agent")));
        settle();
        tap("View booking");
        assertTrue(texts().toString(), texts().contains("This booking was not found."));
        tap("Account");
        tap("Sign out");
        signIn(COMPANY, "joseph@example.com", PASSWORD);
        assertTrue(texts().toString(), texts().contains("This account is not linked to a company."));
    }
}
