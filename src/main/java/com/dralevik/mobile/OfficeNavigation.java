/*
 * Builds the office menu as two levels of lists. groups() assembles six categories of items,
 * filtered by the user's permissions, and menu() shows one row for each category that has items.
 * Choosing a category opens its item list. Admin module items either list ERP pages read once from
 * a bundled JSON asset or open the admin portal in an in-app WebView. activeGroup and activeModule
 * record where the user came from, so back buttons can rebuild the same screen. Because groups()
 * builds fresh objects on every call, back navigation finds screens again by label.
 */
package com.dralevik.mobile;

import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfficeNavigation {
    private final TeamScreen team;
    private final MainActivity app;
    private final AppUi ui;
    /**
     * Label of the group whose item list is open, or null on the top menu; backToGroup and the
     * WebView back caption read it.
     */
    private String activeGroup;
    /**
     * Parsed submenu asset, loaded on the first module open and kept afterwards; if reading or
     * parsing fails it becomes an empty object, so the asset is not retried.
     */
    private JSONObject submenus;

    /* Label of the module whose ERP submenu is open, or null when none is. */
    private String activeModule;

    OfficeNavigation(TeamScreen team) { this.team = team; this.app = team.app; this.ui = team.ui; }

    void menu() {
        activeGroup = null;
        activeModule = null;
        LinearLayout page = team.page("Office menu", null);
        for (Group group : groups()) {
            // The detail line previews the first one or two item labels, e.g. items "A", "B", "C"
            // give "A · B"; add() drops empty groups, so get(0) always exists here.
            String detail = group.items.get(0).label;
            if (group.items.size() > 1) detail += " · " + group.items.get(1).label;
            LinearLayout row = ui.iconLabel(group.icon, group.label, detail, () -> group(group));
            TextView arrow = ui.text("›", 22, AppUi.MUTED, false);
            // The arrow is decoration only, so screen readers announce just the label and detail.
            arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(arrow);
            ui.add(page, row, 7);
        }
        team.show(page, "menu", null);
    }

    /**
     * Matches the open group by label because groups() returns new objects; if activeGroup is null
     * or the group has vanished after a permission change, it falls back to the top menu.
     */
    void backToGroup() { for (Group group : groups()) if (group.label.equals(activeGroup)) { group(group); return; } menu(); }

    private void group(Group selected) {
        // Clearing activeModule makes WebView back buttons return to this group list rather than
        // to a module submenu.
        activeGroup = selected.label; activeModule = null; links(selected.label, selected.items, this::menu);
    }

    private void links(String title, List<Item> items, Runnable back) {
        LinearLayout page = team.page(title, back);
        LinearLayout rows = ui.card();
        for (Item item : items) {
            // Adds a divider before every row except the first.
            if (rows.getChildCount() > 0) ui.rule(rows, 0);
            TextView row = ui.text(item.label, 16, AppUi.INK, true); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(ui.dp(51));
            ui.pad(row, 4, 6, 6, 6); row.setBackground(ui.touch(Color.WHITE, 0, 6)); row.setFocusable(true);
            row.setOnClickListener(view -> item.open.run()); ui.add(rows, row, 0);
        }
        ui.add(page, rows, 12); team.show(page, "menu", back);
    }

    /**
     * Rebuilt on every call, so the lists follow the current permissions; item order is the order
     * of the adds below. erp and module entries appear only for super admins, the rest depend on
     * their own permission checks, and add() drops any group left empty.
     */
    private List<Group> groups() {
        ArrayList<Group> value = new ArrayList<>();
        List<Item> fleet = new ArrayList<>(), rate = new ArrayList<>(), money = new ArrayList<>(),
                records = new ArrayList<>(), marketing = new ArrayList<>(), access = new ArrayList<>();
        TeamOffice office = team.office;
        if (team.canBook()) fleet.add(new Item("Customer and partner search", office::directory));
        erp(fleet, "Corporate accounts", "#corporate");
        module(fleet, "Fleet & people", "fleet", "#fleet");
        if (team.allowed("dispatch")) {
            fleet.add(new Item("Vehicle photos", team.partners::officeVehicles));
            fleet.add(new Item("Driver changes & blocks", team.partners::officeRoster));
            fleet.add(new Item("Driver leave", team.driverSchedule::leave)); fleet.add(new Item("Team requests", team.partners::requests));
        }
        if (team.canSeeFleetDocuments()) fleet.add(new Item("Fleet documents", () -> new FleetDocuments(team).open()));

        module(rate, "Base rates", "rates", "rates/"); erp(rate, "Cities & categories", "#cities");
        module(rate, "Season dates", "seasons", "#seasons"); if (team.canBook()) rate.add(new Item("Check a trip fare", app::showBook));

        if (team.allowed("finance")) money.add(new Item("Corporate payment terms", office::corporateTerms));
        erp(money, "Collections & credit", "#accounts"); erp(money, "Expenses", "#expenses");
        erp(money, "Statements", "#statements"); erp(money, "Payouts", "payouts/");
        erp(money, "Payment gateway", "payment-gateway/");
        module(money, "Commission", "commission", "commission/");

        if (team.allowed("finance")) records.add(new Item("Finance reports", () -> office.reports(false)));
        erp(records, "Historical records", "history/"); erp(records, "Profit & vehicles", "#profit");
        module(records, "GST & tax", "gst", "gst/");
        if (team.allowed("gst")) records.add(new Item("GST and invoices", () -> office.reports(true)));
        erp(records, "Financial PDFs", "financial-pdfs/");

        if (team.allowed("offers")) marketing.add(new Item("Offers", new OfficeOffers(team)::list));
        module(marketing, "Marketing & tracking", "marketing", "marketing/");

        erp(access, "Cancellation rules", "settings/?view=refunds");
        if (team.managesTeam()) access.add(new Item("Staff access", office::staff));
        module(access, "Settings & connections", "settings", "settings/");
        erp(access, "Team access & apps", "team-access/");
        // Uses the display name as the label, or a generic label when the name is empty.
        access.add(new Item(team.displayName().isEmpty() ? "Profile details" : team.displayName(), team::account));
        access.add(new Item("Device notifications", app::notificationSettings));

        add(value, "Fleet & customers", "car", fleet); add(value, "Rates & services", "route", rate);
        add(value, "Finance & accounts", "wallet", money); add(value, "Reports & records", "list", records);
        add(value, "Marketing", "offer", marketing); add(value, "Settings & access", "settings", access);
        return value;
    }

    private void module(List<Item> items, String label, String key, String fallback) {
        // Non-super-admins get no module entry at all.
        if (!team.isSuperAdmin()) return;
        items.add(new Item(label, () -> module(label, key, fallback)));
    }

    /* Lists the module's ERP pages from the bundled submenu asset; with no usable entries,
     * opens the fallback page directly. */
    private void module(String label, String key, String fallback) {
        // Checked again here because the item's action runs later, when rights may have changed.
        if (!team.isSuperAdmin()) return;
        if (submenus == null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets()
                    .open("erp-submenus.json"), StandardCharsets.UTF_8))) {
                // Line breaks are dropped while joining, and JSON does not need them.
                StringBuilder text = new StringBuilder(); for (String line; (line = reader.readLine()) != null;) text.append(line);
                submenus = new JSONObject(text.toString());
            } catch (Exception failed) { submenus = new JSONObject(); }
        }
        // The asset maps each module key to an array of objects with "label" and "path"; an
        // unknown key yields no routes.
        ArrayList<Item> choices = new ArrayList<>(); JSONArray routes = submenus.optJSONArray(key);
        for (int index = 0; routes != null && index < routes.length(); index++) {
            JSONObject route = routes.optJSONObject(index); if (route == null) continue;
            // Only routes under /admin/ are kept, and substring(7) strips that seven-character
            // prefix, e.g. "/admin/payouts/" becomes "payouts/", the relative form openErp
            // expects.
            String path = route.optString("path"); if (!path.startsWith("/admin/")) continue;
            choices.add(new Item(route.optString("label"), () -> openErp(path.substring(7))));
        }
        // With no usable routes the fallback page opens directly and activeModule stays null, so
        // that page's back button leads to the group.
        if (choices.isEmpty()) { openErp(fallback); return; }
        activeModule = label; links(label, choices, this::backToGroup);
    }

    private void backToModule() {
        // Reopens the submenu by finding the item labelled activeModule in the active group and
        // running it, which calls module(...) again; with no match, or no active module, it
        // returns to the group list.
        if (activeModule != null) for (Group group : groups()) if (!group.label.equals(activeGroup)) continue;
        else for (Item item : group.items) if (item.label.equals(activeModule)) { item.open.run(); return; }
        backToGroup();
    }

    private void erp(List<Item> items, String label, String path) {
        if (team.isSuperAdmin()) items.add(new Item(label, () -> openErp(path)));
    }
    private void add(List<Group> value, String label, String icon, List<Item> items) { if (!items.isEmpty()) value.add(new Group(label, icon, items)); }

    private void openErp(String pathAndQuery) {
        // Without super-admin rights or an API session, the page is not built and team.enter()
        // runs instead.
        if (!team.isSuperAdmin() || !app.api.hasSession()) { team.enter(); return; }
        LinearLayout page = ui.column();
        // The caption names where Back goes: the module when one is open, otherwise the group.
        ui.add(page, ui.button("Back to " + (activeModule == null ? activeGroup : activeModule), false, this::backToModule), 0);
        WebView web = new WebView(app);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Admin pages are always loaded fresh, never from the WebView cache.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning true cancels the navigation. Only https links to the portal host on
                // the default port (no port given, or 443) load inside the WebView; any other link
                // is not loaded here.
                return !"https".equals(uri.getScheme()) || !"www.office-portal.example".equals(uri.getHost())
                        || (uri.getPort() != -1 && uri.getPort() != 443);
            }
        });
        // Height is the workspace height minus 76dp for the back button, but never less than
        // 320dp.
        page.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(ui.dp(320), app.workspaceHeight() - ui.dp(76))));
        /* On detach, close the office web session and destroy the WebView once it has left the window. */
        web.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            // Leaving the screen stops loading and closes the office web session. Removal and
            // destroy are posted so they run after the current detach dispatch has finished.
            @Override public void onViewDetachedFromWindow(View view) {
                web.stopLoading();
                app.api.closeOfficeWebSession();
                app.getWindow().getDecorView().post(() -> { page.removeView(web); web.destroy(); });
            }
        });
        team.show(page, "menu", this::backToModule);
        // The session opens asynchronously after the page is shown. If the WebView has already
        // been detached, the callback does nothing, so a destroyed view is never loaded. If the
        // session fails to open, control goes to team.enter().
        app.api.openOfficeWebSession(sessionOpen -> {
            if (!web.isAttachedToWindow()) return;
            if (sessionOpen) web.loadUrl("https://www.office-portal.example/admin/" + pathAndQuery);
            else team.enter();
        });
    }

    private record Item(String label, Runnable open) {}
    private record Group(String label, String icon, List<Item> items) {}
}
