/*
 * Renders a refund summary into a parent layout from a refund JSON object. show builds a tinted
 * card with a status heading, optional timing text and an update time, then adds label and value
 * rows: only a positive refund amount in compact mode, or the full payment, charge, tax, refund
 * and wallet breakdown when detailed. amount lays out each row and label maps status codes to
 * headings.
 */
package com.dralevik.mobile;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

final class RefundStatus {
    /**
     * The instant is converted to Asia/Kolkata before formatting, so the shown time matches IST
     * whatever the device zone; the English locale fixes month names and AM/PM text.
     */
    private static final DateTimeFormatter INDIA_TIME = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a 'IST'", Locale.ENGLISH).withZone(ZoneId.of("Asia/Kolkata"));
    static void show(AppUi ui, LinearLayout parent, JSONObject refund, boolean detailed) {
        String status = refund.optString("status");
        LinearLayout card = ui.column();
        card.setBackground(ui.rounded(AppUi.LIGHT_TEAL, 0, 12.0F));
        ui.pad(card, 12, 11, 12, 11);
        ui.add(card, ui.heading(label(status), detailed ? 18 : 16), 0);
        String timing = refund.optString("timingText", "");
        // org.json's optString turns a JSON null into the text "null", so the isNull guard keeps
        // that from being displayed.
        if (!refund.isNull("timingText") && !timing.isEmpty()) ui.add(card, ui.text(timing, 14, AppUi.INK, false), 5);
        String checkedAt = refund.optString("updatedAt", "");
        // Instant.parse needs an ISO-8601 UTC instant ending in Z; any parse or format failure
        // just omits the line.
        if (!refund.isNull("updatedAt") && !checkedAt.isEmpty()) try { ui.add(card, ui.text("Updated " + INDIA_TIME.format(Instant.parse(checkedAt)), 12, AppUi.MUTED, false), 7); } catch (DateTimeException ignored) {}
        ui.add(parent, card, 8);
        if (!detailed) {
            // Compact mode shows the refund only when it is known and positive.
            if (!refund.isNull("refundablePaise") && refund.optLong("refundablePaise") > 0) amount(ui, parent, "Refund amount", AppUi.money(refund.optLong("refundablePaise")));
            return;
        }
        amount(ui, parent, "Payment received", AppUi.money(refund.optLong("paidPaise")));
        // A null charge means it is not settled yet; a missing paidPaise reads as 0 through
        // optLong.
        amount(ui, parent, "Cancellation charge", refund.isNull("chargePaise") ? "Under review" : AppUi.money(refund.optLong("chargePaise")));
        JSONObject gst = refund.optJSONObject("feeTax");
        // GST is shown only when the fee tax object carries a positive amount.
        if (gst != null && !gst.isNull("taxPaise") && gst.optLong("taxPaise") > 0) amount(ui, parent, "GST included in charge", AppUi.money(gst.optLong("taxPaise")));
        amount(ui, parent, "Refund amount", refund.isNull("refundablePaise") ? "Under review" : AppUi.money(refund.optLong("refundablePaise")));
        // No destination is shown when nothing is refunded, and unrecognised destination values
        // add no row.
        if (!"no_refund".equals(status) && !"no_payment".equals(status)) {
            String destination = refund.optString("destination");
            if ("original".equals(destination)) amount(ui, parent, "Destination", "Original payment method");
            if ("wallet".equals(destination)) amount(ui, parent, "Destination", "Dralevik wallet");
        }
        // These three rows appear only for positive amounts; missing keys read as 0 and are
        // hidden.
        if (refund.optLong("walletAvailablePaise") > 0) amount(ui, parent, "Available in wallet", AppUi.money(refund.optLong("walletAvailablePaise")));
        if (refund.optLong("originalRefundedPaise") > 0) amount(ui, parent, "Refund processed", AppUi.money(refund.optLong("originalRefundedPaise")));
        if (refund.optLong("appliedPaise") > 0) amount(ui, parent, "Used for another trip", AppUi.money(refund.optLong("appliedPaise")));
    }

    /**
     * Label on the start side in muted text, value aligned to the end.
     */
    private static void amount(AppUi ui, LinearLayout parent, String label, String value) {
        LinearLayout row = ui.row();
        ui.wide(row, ui.text(label, 14, AppUi.MUTED, false), 0);
        TextView amount = ui.text(value, 14, AppUi.INK, true);
        amount.setGravity(Gravity.END);
        ui.wide(row, amount, 8);
        ui.add(parent, row, 8);
    }

    /**
     * Any unrecognised or empty status falls back to the generic heading.
     */
    private static String label(String state) {
        switch (state) {
            case "requested": return "Refund requested";
            case "review": return "Cancellation under review";
            case "wallet_credited": return "Refund credited to your wallet";
            case "refunded": return "Refund processed";
            case "no_refund": return "No refund due";
            case "no_payment": return "No payment received";
            case "awaiting": return "Refund approved";
            case "applied": return "Trip credit applied";
            case "processing": return "Refund processing";
            case "failed": return "Refund needs attention";
            default: return "Refund status";
        }
    }
}
