/*
 * Turns fare data from an estimate, quote or saved trip JSON into display lines. rates lists the
 * tariff rate, the pre-tax fare and a GST line or tax note; forOption and forSavedTrip use a
 * structured fareTerms object when present and otherwise derive an allowance and extra charges
 * from the quote and rules; conditions filters condition strings. Every number is read through
 * number, which accepts only finite non-negative values, and amounts builds the shared allowance
 * and extra-charge lines plus a closing sentence naming whatever is still unknown.
 */
package com.dralevik.mobile;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fare term lines for fare definitions returned by Dralevik. */
final class BookingFareTerms {
    /**
     * Compared exactly against the service name passed in.
     */
    private static final String CITY = "City Pick up/Drop", ONE_WAY = "Out station one way drop";

    private BookingFareTerms() {}

    /** Shows only the components returned by Dralevik for this estimate. */
    static List<String> rates(JSONObject estimate) {
        List<String> lines = new ArrayList<>();
        // A "tariff" object stands in when "rules" is absent.
        var quote = estimate.optJSONObject("quote"); var rules = estimate.optJSONObject("rules"); if (rules == null) rules = estimate.optJSONObject("tariff");
        if (rules != null) { var model = rules.optString("model"); var basePaise = number(rules, "basePaise"); var kmPaise = number(rules, "perKmPaise");
            // Money values are paise truncated to long for AppUi.money. A base rate is shown only
            // for a positive base on a "package" model; unit "day" gives " / day" and any other
            // unit " / trip".
            if ("package".equals(model) && basePaise != null && basePaise > 0) lines.add("Base rate · " + AppUi.money(basePaise.longValue()) + ("day".equals(rules.optString("unit")) ? " / day" : " / trip"));
            if ("per_km".equals(model) && kmPaise != null) lines.add("Distance rate · " + AppUi.money(kmPaise.longValue()) + " / km"); }
        var subtotal = number(quote, "subtotalPaise"); var tax = number(quote, "taxPaise"); var taxPercent = number(quote, "taxPercent");
        if (subtotal != null) lines.add("Fare before GST · " + AppUi.money(subtotal.longValue()));
        // With no quote, taxMode "unspecified" or no taxPaise, the GST line is replaced by a
        // non-empty taxNote, reworded to say "this estimate". Otherwise the GST line carries the
        // percent when given, for example 5 shows "GST (5%)".
        if (quote == null || "unspecified".equals(quote.optString("taxMode")) || tax == null) { if (quote != null && !quote.optString("taxNote").isEmpty()) lines.add(quote.optString("taxNote").replace("this booking", "this estimate")); }
        else lines.add("GST" + (taxPercent == null ? "" : " (" + kilometres(taxPercent) + "%)") + " · " + AppUi.money(tax.longValue()));
        return lines;
    }

    static List<String> forOption(JSONObject estimate, String service, JSONObject ownVehicle) {
        var quote = estimate.optJSONObject("quote");
        var fareTerms = quote == null ? null : quote.optJSONObject("fareTerms");
        // Without either total there is no priced quote, so a single placeholder line is returned.
        if (number(quote, "totalPaise") == null && number(quote, "estimatedTotalPaise") == null) return new ArrayList<>(List.of("Dralevik will send the fare, passenger kilometre allowance and applicable extra charges with your quote."));
        if (fareTerms != null) return structured(fareTerms, service);
        var rules = estimate.optJSONObject("rules"); var city = CITY.equals(service); var km = number(ownVehicle, "km"); var maximum = number(quote, "includedKm");
        // City and one-way trips use the trip distance as the allowance, even when it is null.
        if (city || ONE_WAY.equals(service)) maximum = km;
        // The allowance is raised to the trip distance when that is larger: includedKm 80 with km
        // 95 gives 95, while km 60 keeps 80. If either value is null, the allowance is kept.
        maximum = maximum == null || km == null || km <= maximum ? maximum : km;
        // Quote values take priority over rules for every extra charge.
        var extraMinutePaise = first(number(quote, "extraMinutePaise"), rules == null ? null : number(rules, "extraMinutePaise"));
        // City trips fall back to the per-minute rate unless the rules leave minutes unconfirmed.
        if (city && extraMinutePaise == null && rules != null && !"unconfirmed".equals(rules.optString("minuteMode"))) extraMinutePaise = number(rules, "perMinutePaise");
        return amounts(maximum, first(number(quote, "extraKmPaise"), rules == null ? null : number(rules, "perKmPaise")),
                extraMinutePaise,
                first(number(quote, "extraHourPaise"), rules == null ? null : number(rules, "extraHourPaise")), service);
    }

    static List<String> conditions(JSONObject quote) {
        var result = new ArrayList<String>(); var conditions = quote.optJSONArray("conditions"); if (conditions == null) conditions = quote.optJSONArray("terms");
        // Non-string entries are skipped and the rest trimmed.
        if (conditions != null) for (int index = 0; index < conditions.length(); index++) { if (!(conditions.opt(index) instanceof String value)) continue; value = value.trim(); var normalized = value.toLowerCase(Locale.ROOT);
            // Drops empty entries, lines mentioning the first 5 km or starting with the
            // package-includes wording, and exact duplicates after trimming.
            if (value.isEmpty() || normalized.contains("first 5 km") || normalized.startsWith("your package includes ") || result.contains(value)) continue; result.add(value); }
        return result;
    }

    static List<String> forSavedTrip(JSONObject trip) {
        // A missing service reads as "", which matches no special case in amounts.
        var fareTerms = trip.optJSONObject("fareTerms"); if (fareTerms != null) return structured(fareTerms, trip.optString("service"));
        // Without fareTerms, only the allowance line can be produced, so the list may be empty.
        var maximum = number(trip, "includedPassengerKm"); var result = new ArrayList<String>(); if (maximum != null) result.add("Package allowance · " + kilometres(maximum) + " passenger km"); return result;
    }

    private static List<String> structured(JSONObject fareTerms, String service) {
        var lines = amounts(number(fareTerms, "maxPassengerKm"), number(fareTerms, "extraKmPaise"), number(fareTerms, "extraMinutePaise"), number(fareTerms, "extraHourPaise"), service);
        // The included-km note is added only when extraHourPaise is present and not JSON null.
        var hourKm = number(fareTerms, "extraHourIncludedKm"); if (hourKm != null && !fareTerms.isNull("extraHourPaise")) lines.add("Each extra hour includes " + kilometres(hourKm) + " km.");
        // Minutes become hours, so 90 shows as "1.5 hours".
        var dutyMinutes = number(fareTerms, "includedDutyMinutes"); if (dutyMinutes != null) lines.add("Included duty · " + kilometres(dutyMinutes / 60.0) + " hours");
        var dailyMinutes = number(fareTerms, "includedDutyMinutesPerDay"); if (dailyMinutes != null) lines.add("Daily duty included · " + kilometres(dailyMinutes / 60.0) + " hours");
        return lines;
    }

    private static List<String> amounts(Double maximum, Double extraKmPaise, Double extraMinutePaise, Double extraHourPaise, String service) {
        var lines = new ArrayList<String>(); var missing = new ArrayList<String>();
        // Each absent value is recorded in missing instead of producing a line.
        if (maximum != null) lines.add("Fare covers up to " + kilometres(maximum) + " passenger km."); else missing.add("the passenger kilometre allowance");
        if (extraKmPaise != null) lines.add("Extra distance · " + AppUi.money(extraKmPaise.longValue()) + " per km"); else missing.add("extra distance charges");
        if (extraMinutePaise != null) lines.add("Extra time · " + AppUi.money(extraMinutePaise.longValue()) + " per minute");
        if (extraHourPaise != null) lines.add("Extra time · " + AppUi.money(extraHourPaise.longValue()) + " per hour");
        // A multi-day package needs an hourly rate, so a minute rate alone does not satisfy it;
        // other services accept either rate.
        if (extraHourPaise == null && "Multi day Taxi package".equals(service)) missing.add("the extra-hour rate"); else if (extraMinutePaise == null && extraHourPaise == null) missing.add("extra time charges");
        // With the allowance and distance charge both absent this reads "Dralevik will confirm the
        // passenger kilometre allowance and extra distance charges."
        if (!missing.isEmpty()) lines.add("Dralevik will confirm " + String.join(" and ", missing) + ".");
        return lines;
    }

    private static String kilometres(double amount) {
        // Uses Indian digit grouping with at most three decimals, rounded down: 12.34567 gives
        // "12.345" and 100000 gives "1,00,000".
        var format = NumberFormat.getNumberInstance(new Locale("en", "IN")); format.setMaximumFractionDigits(3);
        format.setRoundingMode(RoundingMode.FLOOR); return format.format(amount);
    }

    private static Double number(JSONObject object, String key) {
        // Strings and other non-numeric values give null, even if they look numeric.
        if (object == null) return null; Object value = object.opt(key); if (!(value instanceof Number number)) return null;
        // NaN, infinities and negative values are rejected as null, so callers treat them as
        // absent.
        double result = number.doubleValue(); return Double.isFinite(result) && result >= 0 ? result : null;
    }

    private static Double first(Double value, Double fallback) { return value != null ? value : fallback; }
}
