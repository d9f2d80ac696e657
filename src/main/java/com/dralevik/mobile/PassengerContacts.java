/*
 * Lets the user pick a phone contact for a passenger and passes its name and number to a callback.
 * choose() starts the system picker and remembers one pending consumer. The activity must hand the
 * picked URI to result(), which reads the contact through app.async and delivers a two-element
 * array of name and number. Only one pick can be pending at a time.
 */
package com.dralevik.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.function.Consumer;

final class PassengerContacts {
    /**
     * Request code the activity must match when it routes picker results to result().
     */
    static final int PICK_PHONE = 0x13e;
    private final MainActivity app;
    private Consumer<String[]> awaiting;

    PassengerContacts(MainActivity app) { this.app = app; }

    void choose(Consumer<String[]> consumer) {
        // A second call while a pick is pending is ignored, and its consumer never runs.
        if (awaiting != null) return;
        awaiting = consumer;
        Intent picker = new Intent(Intent.ACTION_PICK)
                .setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        try {
            app.startActivityForResult(Intent.createChooser(picker, "Choose a phone contact"), PICK_PHONE);
        } catch (ActivityNotFoundException | SecurityException failed) {
            // Frees the pending slot so later picks can start.
            awaiting = null;
            app.toast("Enter the passenger’s name and mobile number.");
        }
    }

    void result(Uri uri) {
        Consumer<String[]> consumer = awaiting;
        // Cleared before the checks, so a cancelled pick (null uri) still frees the slot.
        awaiting = null;
        if (uri == null || consumer == null) return;
        app.async(() -> read(uri), contact -> {
            if (contact != null) consumer.accept(contact);
            else app.toast("Enter the passenger’s name and mobile number.");
        }, failed -> app.toast("Couldn’t read the selected phone number. Enter it below."));
    }

    private String[] read(Uri uri) {
        // A tel: URI carries only a number, so the name is empty.
        if ("tel".equals(uri.getScheme())) return new String[]{ "", uri.getSchemeSpecificPart() };
        if (!"content".equals(uri.getScheme())) return null;
        try (Cursor cursor = app.getContentResolver().query(
                uri, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = numberIndex >= 0 && !cursor.isNull(numberIndex)
                    ? cursor.getString(numberIndex).trim() : "";
            // A missing number returns null, and result() then asks the user to enter the details
            // by hand.
            if (number.isEmpty()) return null;
            String name = nameIndex >= 0 && !cursor.isNull(nameIndex) ? cursor.getString(nameIndex) : "";
            return new String[]{ name, number };
        }
    }
}
