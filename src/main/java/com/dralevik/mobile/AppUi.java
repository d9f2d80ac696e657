/*
 * Builds the app's styled views in code: layouts, cards, texts, buttons, input fields, icon rows
 * and route stops, all colored from the palette constants. Every size passes through dp, so it
 * scales with screen density. The only state is a Context, and each call creates new views. The
 * add, wide and rule helpers attach views to a parent LinearLayout with margins given in dp. Icons
 * are AppIcon views placed in rounded tiles, touch feedback comes from ripples over rounded
 * backgrounds, and two static helpers format money and read trimmed input.
 */
package com.dralevik.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

final class AppUi {
    /**
     * Opaque ARGB colors: the leading 0xff byte is full alpha.
     */
    static final int WHITE = 0xffffffff;
    static final int DARK = 0xff091e3e;
    static final int INK = 0xff102440;
    static final int BLUE = 0xff1960ce;
    static final int TEAL = 0xff007b80;
    static final int LIGHT_TEAL = 0xffe2f6f4;
    static final int MUTED = 0xff51647b;
    static final int LINE = 0xffd9e4ee;

    private final Context context;

    AppUi(Context context) {
        this.context = context;
    }

    /**
     * Multiplies by screen density and rounds to the nearest pixel: at density 2.75, dp(16) gives
     * 44.
     */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * stroke is a border color, not a width. Zero skips the border, and since Color.TRANSPARENT is
     * 0 it skips it too; any other color draws a 1dp border. radius is in dp.
     */
    GradientDrawable rounded(int color, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * With a null mask, the ripple is clipped to the rounded content drawable, so the feedback
     * follows its corners.
     */
    RippleDrawable touch(int fill, int stroke, float radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x220898a1),
                rounded(fill, stroke, radius), null);
    }

    /**
     * A white card with a 1dp border, 19dp corners and a slight elevation shadow; the padding
     * values are dp because pad converts them.
     */
    LinearLayout card() {
        LinearLayout layout = column();
        layout.setBackground(rounded(WHITE, LINE, 19));
        layout.setElevation(dp(2));
        pad(layout, 16, 15, 16, 15);
        return layout;
    }

    void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * Full width with a top gap, for stacking children in a vertical parent.
     */
    void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Zero width with weight 1 gives the child the row's leftover space, shared with any other
     * weighted children. The start margin follows layout direction, so it falls on the right in
     * right-to-left layouts.
     */
    void wide(LinearLayout parent, View child, int startDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(dp(startDp));
        parent.addView(child, params);
    }

    /**
     * setTextSize reads sizeSp as scaled pixels, so text follows the user's font size setting.
     * Without font padding, the gaps between texts come only from the margins set by add.
     */
    TextView text(String value, int sizeSp, int color, boolean medium) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setLineSpacing(dp(2), 1);
        view.setIncludeFontPadding(false);
        if (medium) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * Bold replaces the medium face that text sets. On Android 9 and later the view is also
     * flagged as a heading for screen readers.
     */
    TextView heading(String value, int size) {
        TextView view = text(value, size, INK, true);
        view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        view.setLetterSpacing(-0.023F);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        return view;
    }

    /**
     * Null or blank values add nothing, so callers can pass optional details straight in.
     */
    void line(LinearLayout parent, String value) {
        if (value == null || value.trim().isEmpty()) return;
        add(parent, text(value, 15, MUTED, false), 7);
    }

    void rule(LinearLayout parent, int topDp) {
        View view = new View(context);
        view.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        // The first entry matches disabled buttons, because a negative attribute means the state
        // is absent. The empty set matches every other state, and order matters because the first
        // match wins. Disabled primary text turns from white to pale; disabled secondary text
        // turns from ink to muted.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        }, new int[]{primary ? 0xffccdfed : MUTED, primary ? WHITE : INK}));
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setLetterSpacing(0);
        // TextView's minimum height and View's minimum height are separate limits, so both are set
        // to hold the 49dp floor.
        button.setMinHeight(dp(49));
        button.setMinimumHeight(dp(49));
        pad(button, 13, 8, 13, 8);
        if (primary) {
            GradientDrawable fill = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, new int[]{TEAL, BLUE});
            fill.setCornerRadius(dp(18));
            // The primary fill is a left-to-right gradient from teal to blue with 18dp corners,
            // under a light ripple.
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x35ffffff), fill, null));
        } else button.setBackground(touch(WHITE, LINE, 13));
        // Removing the state list animator drops the default elevation change the platform button
        // shows when pressed.
        button.setStateListAnimator(null);
        // action runs on every click without a null check, so it must not be null.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * subtitle must be non-null, and an empty one adds no second line. A null action leaves the
     * row without a click listener and not focusable.
     */
    LinearLayout iconLabel(String icon, String title, String subtitle, Runnable action) {
        LinearLayout row = row();
        row.setBackground(touch(WHITE, LINE, 15));
        row.setMinimumHeight(dp(58));
        pad(row, 12, 9, 12, 9);
        row.addView(iconTile(icon, LIGHT_TEAL, TEAL, 38));
        LinearLayout labels = column();
        add(labels, text(title, 16, INK, true), 0);
        if (!subtitle.isEmpty()) add(labels, text(subtitle, 13, MUTED, false), 4);
        wide(row, labels, 12);
        if (action != null) {
            row.setOnClickListener(view -> action.run());
            row.setFocusable(true);
        }
        return row;
    }

    /**
     * Blank values add no row. Active stops use teal for the dot and label, others use blue. The
     * 10dp dot gets a white fill with a 6dp radius, more than half its size, so its 1dp colored
     * border draws a ring.
     */
    void routeStop(LinearLayout parent, String label, String value, boolean active) {
        if (value == null || value.trim().isEmpty()) return;
        LinearLayout row = row();
        int color = active ? TEAL : BLUE;
        View dot = new View(context);
        dot.setBackground(rounded(WHITE, color, 6));
        row.addView(dot, new LinearLayout.LayoutParams(dp(10), dp(10)));
        LinearLayout labels = column();
        add(labels, text(label, 13, color, true), 0);
        add(labels, text(value, 16, INK, true), 2);
        wide(row, labels, 12);
        add(parent, row, 8);
    }

    /**
     * The icon fills 55% of the tile, centered: a 38dp tile gives dp(20.9), rounded per density.
     * The tile carries LinearLayout params, which only take effect when it is added to a
     * LinearLayout, as iconLabel and accountShortcut do.
     */
    FrameLayout iconTile(String icon, int background, int color, int size) {
        FrameLayout tile = new FrameLayout(context);
        tile.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        tile.setBackground(rounded(background, Color.TRANSPARENT, 12));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(size * .55F), dp(size * .55F), Gravity.CENTER);
        tile.addView(new AppIcon(context, icon, color), params);
        // This flag does not hide the tile's children from accessibility; AppIcon hides itself
        // separately.
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return tile;
    }

    EditText edit(String hint, int type, int limit) {
        EditText edit = new EditText(context);
        styleInput(edit, hint, type, limit);
        return edit;
    }

    /**
     * Works on new or existing fields. The single length filter replaces any filters the EditText
     * already had and caps input at limit characters.
     */
    void styleInput(EditText edit, String hint, int type, int limit) {
        edit.setTextSize(16);
        edit.setSingleLine(true);
        edit.setInputType(type);
        edit.setHint(hint);
        edit.setHintTextColor(MUTED);
        edit.setTextColor(INK);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        edit.setMinHeight(dp(53));
        pad(edit, 14, 9, 14, 9);
        edit.setBackground(rounded(WHITE, LINE, 12));
    }

    void field(LinearLayout parent, String label, View input) {
        // setLabelFor needs an id, so inputs without one get a generated id; an existing id is
        // kept.
        if (input.getId() == View.NO_ID) input.setId(View.generateViewId());
        TextView labelView = text(label, 14, INK, true);
        labelView.setLabelFor(input.getId());
        add(parent, labelView, 13);
        add(parent, input, 6);
    }

    void changed(EditText edit, Runnable action) {
        // The cast selects the TextView overload; without it the call would resolve to this method
        // and recurse forever.
        changed((TextView) edit, action);
    }

    void changed(TextView edit, Runnable action) {
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence value, int start, int before, int count) {
            }
            // Runs after every edit, including text set from code, once the new text is in place.
            public void afterTextChanged(Editable value) {
                action.run();
            }
        });
    }

    /**
     * Drops the fraction when the amount is whole rupees and shows two digits otherwise: 150000
     * cents prints no decimals, while 150050 prints .50. The en-IN locale sets the currency
     * formatting.
     */
    static String money(long cents) {
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en", "IN"));
        format.setMinimumFractionDigits(cents % 100 == 0 ? 0 : 2);
        return format.format(cents / 100.0);
    }

    static String value(EditText edit) {
        // Leading and trailing whitespace is removed, so a field holding only spaces reads as
        // empty.
        return edit.getText().toString().trim();
    }

    /**
     * Adds an equal-width tile to a horizontal row. Only tiles after the first get a 7dp start
     * margin, so the gaps fall between tiles and not before the first one. The content description
     * gives the whole tile its label as the spoken name.
     */
    void accountShortcut(LinearLayout row, String icon, String label, Runnable action) {
        LinearLayout tile = column();
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(touch(LIGHT_TEAL, Color.TRANSPARENT, 14));
        tile.setMinimumHeight(dp(88));
        pad(tile, 4, 8, 4, 8);
        // The icon's tile uses the same light teal as the shortcut tile, so only the ink icon
        // stands out.
        tile.addView(iconTile(icon, LIGHT_TEAL, INK, 48));
        tile.addView(text(label, 14, INK, true));
        tile.setContentDescription(label);
        tile.setOnClickListener(view -> action.run());
        tile.setFocusable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (row.getChildCount() > 0) params.setMarginStart(dp(7));
        row.addView(tile, params);
    }
}
