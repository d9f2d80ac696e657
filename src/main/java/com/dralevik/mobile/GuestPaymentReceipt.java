/*
 * Builds a printable payment receipt as self-contained HTML from a payment JSON object, and shows
 * it in a WebView with print and done buttons. Rows are collected first, skipping empty fields,
 * then wrapped in a fixed page with inline styles. The page is loaded last, so the print button is
 * enabled only once rendering finishes.
 */
package com.dralevik.mobile;

import android.content.Context;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class GuestPaymentReceipt {
  static void open(MainActivity app, JSONObject payment) {
    String reference = payment.optString("reference");
    StringBuilder rows = new StringBuilder();
    row(rows, "Service", payment.optString("service"));
    row(rows, "Vehicle", payment.optString("category"));
    row(rows, "Pickup", payment.optString("pickup"));
    row(rows, "Pickup date and time", payment.optString("date") + " · " + payment.optString("time") + " IST");
    row(rows, "Drop-off", payment.optString("drop"));
    row(rows, "Booked package", payment.optString("package"));
    // When finalFare is true the row reads Final fare; when it is false or missing, Booked fare.
    row(rows, payment.optBoolean("finalFare") ? "Final fare" : "Booked fare", money(payment, "farePaise"));
    row(rows, "Booking advance received", money(payment, "advancePaidPaise"));
    row(rows, "Total payments received", money(payment, "receivedPaise"));
    // Credit and refund rows appear only for positive amounts, so a payment with creditPaise 0 or
    // no creditPaise field gets no Credit row.
    if (payment.optLong("creditPaise") > 0L) row(rows, "Credit", money(payment, "creditPaise"));
    if (payment.optLong("refundPaise") > 0L) row(rows, "Refund", money(payment, "refundPaise"));
    String html = "<!DOCTYPE html><html lang='en'><head><meta charset='utf-8'>" +
        "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
        "<style>*{box-sizing:border-box}body{margin:0;font:16px Roboto,Arial,sans-serif;color:#102d47}" +
        "header{color:white;background:#112e4b;padding:22px;border-radius:14px}h1{font-size:24px;margin:8px 0}" +
        "p{margin:0}dl{margin:18px 0}dl div{padding:9px 0;border-bottom:1px solid #d9e4e9}" +
        "dt{font-size:13px;color:#526876}dd{margin:3px 0 0;font-weight:600}.balance{padding:13px;background:#e7f3f5;color:#075c75;font-size:18px}" +
        "@media print{header{color:#102d47;border:1px solid #bad2da}body{padding:12px}}</style></head><body>" +
        "<header><p>Dralevik Cabs</p><h1>Payment received</h1><p>Booking " + TextUtils.htmlEncode(reference) + "</p></header>" +
        "<dl>" + rows + "</dl><p class='balance'>Balance to pay &nbsp;<b>" + money(payment, "balancePaise") + "</b></p></body></html>";

    LinearLayout screen = app.ui.column();
    WebView preview = new WebView(app);
    // Content and file access are off and network loads are blocked, so the page can show only the
    // inline HTML it is given.
    preview.getSettings().setAllowContentAccess(false);
    preview.getSettings().setAllowFileAccess(false);
    preview.getSettings().setBlockNetworkLoads(true);
    Button print = app.ui.button("Print / save as PDF", true, () -> {
      PrintManager printer = (PrintManager) app.getSystemService(Context.PRINT_SERVICE);
      String jobName = "Dralevik booking " + reference;
      // Prints the rendered WebView through its own print adapter; if the print service is
      // unavailable, the tap does nothing.
      if (printer != null) printer.print(jobName, preview.createPrintDocumentAdapter(jobName), null);
    });
    // Printing stays disabled until the receipt has rendered.
    print.setEnabled(false);
    preview.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) { print.setEnabled(true); }
    });
    screen.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    app.ui.add(screen, print, 12);
    app.ui.add(screen, app.ui.button("Done", false, app::showBook), 8);
    app.showBookingStep(screen, app::showBook);
    // Loading comes after the WebViewClient is set, so onPageFinished reaches it and enables
    // printing.
    preview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
  }

  private static String money(JSONObject receipt, String field) {
    // optLong reads a missing or non-numeric field as 0, so an absent amount is formatted as zero.
    return AppUi.money(receipt.optLong(field));
  }

  private static void row(StringBuilder rows, String label, String value) {
    // optString returns the text null for a JSON null, so such values are skipped like empty ones;
    // label and value are HTML-encoded before insertion.
    if (value.isEmpty() || "null".equals(value)) return;
    rows.append("<div><dt>").append(TextUtils.htmlEncode(label)).append("</dt><dd>")
        .append(TextUtils.htmlEncode(value)).append("</dd></div>");
  }
}
