package com.dralevik.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

// Interim skeleton: replaced by the full trips screen.
final class TripsScreen {
    private final MainActivity app;
    TripsScreen(MainActivity app, Bundle saved) { this.app = app; }
    void company() {}
    void agencyList() {}
    void agencyDetails(String id) {}
    void details(String id, boolean corporate) {}
    void list() {}
    void wallet() {}
    void alerts(boolean company) {}
    void watchApproach(View button, boolean driver, boolean offerWalking, LinearLayout journey, boolean manual) {}
    void clearApproach() {}
    void saveInvoice(int result, Intent response) {}
    void saveState(Bundle state) {}
}
