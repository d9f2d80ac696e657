package com.dralevik.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;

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
        tap("View trip");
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
}
