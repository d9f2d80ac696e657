/*
 * Shows a modal dialog for choosing a 12-hour clock time from hour, five-minute and AM/PM
 * spinners, then passes the result to the callback as a LocalTime when Apply is pressed; Cancel
 * calls nothing.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Dialog time picker built from hour, five-minute and AM/PM spinners. */
final class TripTimePicker {
    private TripTimePicker() {}

    static void show(MainActivity app, LocalTime initial, Consumer<LocalTime> chosen) {
        AppUi ui = app.ui;
        LinearLayout content = ui.column();
        ui.pad(content, 20, 6, 20, 6);
        List<String> hours = new ArrayList<>();
        List<String> minutes = new ArrayList<>();
        for (int hour = 1; hour <= 12; hour++) hours.add(String.valueOf(hour));
        for (int minute = 0; minute < 60; minute += 5) minutes.add(String.format(Locale.ROOT, "%02d", minute));
        // Maps a 24-hour hour to an index in the list 1..12: hour 0 gives index 11 ("12"), and
        // hour 13 gives index 0 ("1").
        Spinner hour = choice(app, content, "Hour", hours, (initial.getHour() + 11) % 12);
        // Minutes round down to a five-minute step, so 07 selects "05".
        Spinner minute = choice(app, content, "Minute", minutes, initial.getMinute() / 5);
        Spinner period = choice(app, content, "AM or PM", Arrays.asList("AM", "PM"), initial.getHour() / 12);
        new AlertDialog.Builder(app)
                .setTitle("Time · IST")
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply", (dialog, button) -> {
                    // This is the inverse mapping: "12" AM gives 0, "12" PM gives 12 and "3" PM
                    // gives 15.
                    int selectedHour = (hour.getSelectedItemPosition() + 1) % 12
                            + period.getSelectedItemPosition() * 12;
                    chosen.accept(LocalTime.of(selectedHour, minute.getSelectedItemPosition() * 5));
                })
                .show();
    }

    private static Spinner choice(MainActivity app, LinearLayout parent, String label,
                                  List<String> values, int selected) {
        // Adds a labelled dropdown under parent with the given values and the given index
        // preselected.
        Spinner spinner = new Spinner(app, Spinner.MODE_DROPDOWN);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        spinner.setContentDescription(label);
        app.ui.field(parent, label, spinner);
        return spinner;
    }
}
