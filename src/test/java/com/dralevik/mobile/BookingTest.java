/*
 * Exercises booking through the app against the stub server. It covers an agency registration
 * awaiting activation, an agency booking paid through an online checkout and its return link, a
 * company booking on credit from the device location with a skewed server clock, an accountant's
 * refusal and a quote enquiry. Tests reuse the harness's launch, tap and settle flow and reach
 * into stub server modules to mark a payment paid or to move the server's clock. error() captures
 * the message of a request the API client refuses.
 */
package com.dralevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;

import java.time.Duration;
import java.time.LocalDate;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.Booking;
import stubserver.Payments;

public class BookingTest extends AppTest {
    static final String AGENT = "https://www.dralevik.com/travel-agent/", COMPANY = "https://www.dralevik.com/account/?app=corporate";

    /**
     * Delivers a VIEW intent to the running activity, as the system does when a link opens in an
     * app that is already running.
     */
    void openLink(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        settle();
    }

    /**
     * Fails unless the call throws the API client's RequestError, and returns that error's
     * message.
     */
    static String error(org.junit.function.ThrowingRunnable call) {
        return assertThrows(DralevikApi.RequestError.class, call).getMessage();
    }

    @Test public void newAgencyWaitsForActivation() {
        signIn(AGENT, "joseph@example.com", PASSWORD);
        assertTrue(texts().toString(), texts().contains("Verified email · joseph@example.com"));
        type("Agency name", "Backwater Journeys");
        tap("Register agency");
        assertTrue(texts().toString(), texts().contains("Your agency registration is awaiting activation."));
        // A pending agency must not be offered the booking entry.
        assertFalse(texts().contains("Book for a customer"));
    }

    @Test public void agencyBooksForACustomerPaysOnlineAndReturnsFromCheckout() throws Exception {
        signIn(AGENT, "meera@keralatrips.example", PASSWORD);
        tap("Book for a customer");
        assertTrue(texts().toString(), texts().contains("Agency booking · Kerala Trips & Tours"));
        choosePlace("Pickup location", "Kochi airport", "Cochin International Airport");
        choosePlace("Drop-off", "Infopark", "Infopark Phase 1");
        // A year ahead, so the reservation can't lapse at its pickup while the test runs.
        tap("Year, " + LocalDate.now(BookScreen.IST).getYear());
        // Item 1 of the year list is the year after the current one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        tap("Search cabs");
        assertTrue(texts().toString(), texts().contains("Route preview"));
        // The distance, time and fare are the stub server's figures for these two places.
        assertTrue(texts().contains("21.2 km  ·  32 min"));
        assertTrue(texts().contains("₹508.20"));
        assertTrue(texts().contains("Fare covers up to 22 passenger km."));
        assertTrue(texts().contains("Request a quote"));
        tap("Choose Sedan");
        type("Full name", "Anil Kumar");
        type("+91", "+91 94470 11223");
        tap("Book trip");
        // The reservation text must include a "Pay ₹128 by" line naming the amount and the
        // deadline.
        assertTrue(waitFor("Cab reserved · DV"), waitFor("Cab reserved · DV").contains("\nPay ₹128 by "));
        // Reserving opens the checkout as an outside activity; its path names the payment page.
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals("/booking-payment/", checkout.getData().getPath());
        tap("Check payment status");
        assertTrue(texts().toString(), texts().contains("Awaiting payment confirmation. Check again here."));

        // The checkout session id is the URI fragment after "session="; markPaid returns the
        // return link that the checkout would open.
        String link = server.module(Payments.class).markPaid(checkout.getData().getFragment().substring("session=".length()));
        openLink(link);
        assertTrue(texts().toString(), texts().contains("Booking payment"));
        assertTrue(texts().contains("Payment received."));
        assertTrue(texts().contains("View booking"));
        // The same payment asked for in the company workspace is not found; a bad id or an unknown account opens the workspace.
        openLink(link.replace("account=agent", "account=corporate"));
        assertTrue(texts().toString(), texts().contains("This booking was not found."));
        // replaceFirst swaps the trip id up to the next "&" for one the server doesn't know.
        openLink(link.replaceFirst("trip=[^&]+", "trip=12345"));
        assertTrue(texts().toString(), texts().contains("Book for a customer"));
        openLink(link.replace("account=agent", "account=office"));
        assertTrue(texts().toString(), texts().contains("Book for a customer"));
    }

    @Test public void companyBookerBooksOnCreditFromTheCurrentLocation() {
        signIn(COMPANY, "asha@acme.example", PASSWORD);
        // Grants location access and plants a GPS fix stamped with the current wall and elapsed
        // times, so the app takes it as fresh.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10.0112);
        here.setLongitude(76.3641);
        here.setAccuracy(12);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        tap("Book a company trip");
        assertTrue(texts().toString(), texts().contains("Company trip · Acme Logistics Pvt Ltd"));
        // Robolectric adds the window without showing it; the planner's offers load while it shows.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        settle();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(false);
        assertTrue(texts().contains("Airport transfers for business travellers"));
        tap("Pickup location");
        tap("Use current location");
        // The place name must come from the planted coordinates.
        waitFor("Near Infopark Phase 1, Infopark Road, Kakkanad");
        choosePlace("Drop-off", "Kochi airport", "Cochin International Airport");
        tap("Search cabs");
        tap("Choose Sedan");
        assertTrue(texts().toString(), texts().contains("Bill to Acme Logistics Pvt Ltd"));
        assertTrue(texts().contains("Asha Menon"));
        // The phone's clock is an hour slow: the server finds the pickup past and the app offers to change it.
        server.module(Booking.class).skewClock(Duration.ofHours(1));
        try {
            tap("Book trip");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Pickup time has passed", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(texts().toString(), texts().contains("Choose a future pickup and tap Search cabs to check the fare again."));
        } finally {
            // The server is shared by the whole class, so the clock is reset even when an
            // assertion fails.
            server.module(Booking.class).skewClock(Duration.ZERO);
        }
        tap("Search cabs");
        tap("Choose Sedan");
        tap("Book trip");
        assertTrue(texts().toString(), waitFor("Booking confirmed · DV").endsWith("\nBilled to your company credit account."));
    }

    @Test public void accountantIsRefusedCompanyBooking() throws Exception {
        signIn(COMPANY, "ravi@acme.example", PASSWORD);
        // Calls the company-trip entry directly, and the app answers with a toast instead of
        // opening the planner.
        activity.newCompanyTrip();
        settle();
        assertEquals("This account has company billing access.", ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains("Search cabs"));
        // The server also refuses the booking request on its own, with a fresh random UUID string
        // as the request's third argument.
        assertEquals("This account can't book company trips.", error(() ->
                activity.api.post("booking-requests", new JSONObject().put("account", "corporate"), UUID.randomUUID().toString())));
    }

    @Test public void companyBookerSendsAnEnquiryForACabThatNeedsAQuote() {
        signIn(COMPANY, "asha@acme.example", PASSWORD);
        tap("Book a company trip");
        choosePlace("Pickup location", "Kochi airport", "Cochin International Airport");
        choosePlace("Drop-off", "Infopark", "Infopark Phase 1");
        tap("Search cabs");
        tap("Request a quote");
        tap("Send enquiry");
        // The enquiry's reference follows " · DV".
        assertTrue(texts().toString(), waitFor("Enquiry received").contains(" · DV"));
    }
}
