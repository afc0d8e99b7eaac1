/*
 * Shows a dialog for choosing a date of birth with three NumberPicker wheels (day, month, year), a
 * live age line, and CANCEL/CONFIRM buttons. The result is reported through OnPick as a
 * zero-padded year-month-day string. The initial string is parsed and clamped into the wheels'
 * ranges. One shared Runnable keeps the day wheel's maximum in step with the chosen month and year
 * and refreshes the age text whenever any wheel changes. CONFIRM rejects dates later than the
 * moment the dialog opened, showing an error in the age line instead of closing. Window setup,
 * placement near the anchor and the entrance animation follow the same sequence as PremiumConfirm.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * PremiumDatePicker — glass / metallic picker for the Edit Profile
 * "Date of birth" field.
 *
 *  • Dark translucent card with gold stroke
 *  • Three columns (Day · Month · Year) with gold divider lines
 *  • Age auto-calculates from the chosen date and shows under the picker
 *  • CONFIRM (gold) / CANCEL (glass) buttons
 */
public final class PremiumDatePicker {

    private PremiumDatePicker(){}

    /**
     * Receives the confirmed date formatted as yyyy-MM-dd with zero padding, for example
     * "1995-03-07".
     */
    public interface OnPick { void onPick(String dobIso); }

    /**
     * Labels for month values 1 to 12. NumberPicker maps displayed values from its minimum, so
     * index 0 labels value 1, and the array must cover all 12 values of the month range.
     */
    private static final String[] MONTHS = {"Jan","Feb","Mar","Apr","May","Jun",
                                            "Jul","Aug","Sep","Oct","Nov","Dec"};

    public static void show(final Activity a, final View anchor,
                            String initialDob, final OnPick onPick) {
        // Nothing is shown when there is no activity or it is finishing.
        if (a == null || a.isFinishing()) return;

        final Dialog dlg = new Dialog(a);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final int panelW = PremiumPicker.dropdownWidth(a, anchor);

        // ---- panel ----
        final LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a,14), dp(a,12), dp(a,14), dp(a,14));
        root.setBackground(Lux.glass(a, 22, ThemeColors.GLASS_STROKE_GOLD, Color.argb(246, 8, 20, 42), true));

        // header
        TextView head = new TextView(a);
        head.setText("Date of birth");
        head.setTextSize(16f); head.setTextColor(Color.WHITE); head.setTypeface(null, Typeface.BOLD);
        Lux.glowText(head, ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 160), 6f);
        root.addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView sub = new TextView(a);
        sub.setText("Age is calculated automatically \u00b7 can be set only once");
        sub.setTextSize(10f); sub.setTextColor(ThemeColors.TEXT_MUTED);
        sub.setPadding(0, dp(a,2), 0, dp(a,8));
        root.addView(sub, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // parse initial date
        int y0 = 2000, m0 = 1, d0 = 1;
        // The 2000-01-01 defaults stay when the string is null, not exactly 10 characters, or not
        // numeric at the fixed positions. Separators are never checked, so "1990/05/20" also
        // parses. Parsing stops at the first failure and keeps the earlier fields: "1990-xx-20"
        // yields year 1990, month 1, day 1.
        if (initialDob != null && initialDob.length() == 10) {
            try {
                y0 = Integer.parseInt(initialDob.substring(0, 4));
                m0 = Integer.parseInt(initialDob.substring(5, 7));
                d0 = Integer.parseInt(initialDob.substring(8, 10));
            } catch (Exception ignore) {}
        }
        Calendar today = Calendar.getInstance();
        // The year wheel spans 1900 through the current year, so no later year can be chosen.
        int maxYear = today.get(Calendar.YEAR);
        int minYear = 1900;
        // Clamps into the wheels' ranges. The day is clamped last because its limit depends on the
        // year and month: "2023-02-30" becomes 2023-02-28, and "1850-13-05" becomes 1900-12-05.
        y0 = Math.max(minYear, Math.min(maxYear, y0));
        m0 = Math.max(1, Math.min(12, m0));
        d0 = Math.max(1, Math.min(daysInMonth(y0, m0), d0));

        // column labels
        LinearLayout colLabels = new LinearLayout(a);
        colLabels.setOrientation(LinearLayout.HORIZONTAL);
        colLabels.setPadding(dp(a,20), 0, dp(a,20), dp(a,4));
        // These weights (0.8, 1.3, 1.2) are the same as the three picker columns below, so each
        // label is sized like its wheel.
        colLabels.addView(colLabel(a, "DAY"),   new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
        colLabels.addView(colLabel(a, "MONTH"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
        colLabels.addView(colLabel(a, "YEAR"),  new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f));
        root.addView(colLabels, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ---- pickers row ----
        final LinearLayout pickerRow = new LinearLayout(a);
        pickerRow.setOrientation(LinearLayout.HORIZONTAL);
        pickerRow.setGravity(Gravity.CENTER_VERTICAL);
        pickerRow.setPadding(dp(a,10), dp(a,8), dp(a,10), dp(a,8));
        pickerRow.setBackground(Lux.glassSoft(a, 18));
        pickerRow.setElevation(dp(a, 5f));

        // The day wheel starts with 31 values. The first updateAge run cuts this to the real month
        // length before the dialog is shown.
        final NumberPicker npDay   = picker(a, 1, 31, d0);
        final NumberPicker npMonth = picker(a, 1, 12, m0);
        npMonth.setDisplayedValues(MONTHS);
        final NumberPicker npYear  = picker(a, minYear, maxYear, y0);
        // Locale.US keeps ASCII digits, and %04d pads to four digits.
        npYear.setFormatter(v -> String.format(Locale.US, "%04d", v));

        final int pH = dp(a, 120);

        pickerRow.addView(npDay,   new LinearLayout.LayoutParams(0, pH, 0.8f));
        pickerRow.addView(npMonth, new LinearLayout.LayoutParams(0, pH, 1.3f));
        pickerRow.addView(npYear,  new LinearLayout.LayoutParams(0, pH, 1.2f));
        root.addView(pickerRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // age preview
        final TextView agePrev = new TextView(a);
        agePrev.setTextSize(12f); agePrev.setTextColor(ThemeColors.CYAN_BRIGHT);
        agePrev.setTypeface(null, Typeface.BOLD);
        agePrev.setPadding(0, dp(a,8), 0, dp(a,10));
        root.addView(agePrev, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Clamps the current day before changing the maximum so the value stays in range. For
        // example, 31 March changed to February 2001 gives maxD 28, so the day becomes 28. It also
        // resets the text colour to cyan, which clears the error colour CONFIRM may have set.
        final Runnable updateAge = () -> {
            int maxD = daysInMonth(npYear.getValue(), npMonth.getValue());
            if (npDay.getMaxValue() != maxD) {
                int cur = Math.min(npDay.getValue(), maxD);
                npDay.setMaxValue(maxD);
                npDay.setValue(cur);
            }
            String iso = String.format(Locale.US, "%04d-%02d-%02d",
                    npYear.getValue(), npMonth.getValue(), npDay.getValue());
            agePrev.setText("\u2728  Age " + EditProfileActivity.ageFromDob(iso) + " years");
            agePrev.setTextColor(ThemeColors.CYAN_BRIGHT);
        };
        // All three wheels share one handler, so a change to any of them revalidates the day range
        // and refreshes the age line.
        npDay.setOnValueChangedListener((pp,o,n) -> updateAge.run());
        npMonth.setOnValueChangedListener((pp,o,n) -> updateAge.run());
        npYear.setOnValueChangedListener((pp,o,n) -> updateAge.run());
        // Runs once up front so the day range and age text are correct before the first frame.
        updateAge.run();

        // ---- buttons ----
        LinearLayout btnRow = new LinearLayout(a);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, dp(a,2), 0, 0);

        TextView btnCancel = new TextView(a);
        btnCancel.setText("CANCEL");
        btnCancel.setTextSize(13f); btnCancel.setTypeface(null, Typeface.BOLD);
        btnCancel.setTextColor(Color.WHITE); btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setPadding(0, dp(a,12), 0, dp(a,12));
        btnCancel.setBackground(Lux.glassSoft(a, 16));
        btnCancel.setElevation(dp(a,4));
        btnCancel.setClickable(true); PremiumTouch.apply(btnCancel);
        btnCancel.setOnClickListener(v -> dlg.dismiss());
        LinearLayout.LayoutParams bp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        bp1.rightMargin = dp(a,8);
        btnRow.addView(btnCancel, bp1);

        TextView btnConfirm = new TextView(a);
        btnConfirm.setText("CONFIRM");
        btnConfirm.setTextSize(13f); btnConfirm.setTypeface(null, Typeface.BOLD);
        btnConfirm.setTextColor(ThemeColors.CARD_NAVY); btnConfirm.setGravity(Gravity.CENTER);
        btnConfirm.setPadding(0, dp(a,12), 0, dp(a,12));
        btnConfirm.setBackground(Lux.metal(dp(a,16),
                Lux.lighten(ThemeColors.GOLD_BRIGHT, 0.35f),
                ThemeColors.GOLD,
                Lux.darken(ThemeColors.GOLD, 0.28f)));
        btnConfirm.setElevation(dp(a,6));
        btnConfirm.setClickable(true); PremiumTouch.apply(btnConfirm);
        btnConfirm.setOnClickListener(v -> {
            String iso = String.format(Locale.US, "%04d-%02d-%02d",
                    npYear.getValue(), npMonth.getValue(), npDay.getValue());
            // Safety: cannot pick a future date
            Calendar chosen = Calendar.getInstance();
            // The chosen date is set to the start of its day, so only the year, month and day are
            // compared. today is fixed when the dialog opens.
            chosen.set(npYear.getValue(), npMonth.getValue() - 1, npDay.getValue(), 0, 0, 0);
            // set with six fields leaves milliseconds from getInstance, so they are cleared here
            // to make the chosen date exactly midnight.
            chosen.set(Calendar.MILLISECOND, 0);
            // Today's date passes because its midnight is not after the captured time. Since the
            // year wheel stops at the current year, only later days of this year fail. If the
            // dialog stays open past midnight, the new day is still treated as future.
            if (chosen.after(today)) {
                // The dialog stays open with this message. The next wheel change restores the age
                // text and colour through updateAge.
                agePrev.setText("Date of birth cannot be in the future");
                agePrev.setTextColor(ThemeColors.W_ERROR);
                return;
            }
            // Dismisses before calling back, so the callback runs with the dialog already closing.
            dlg.dismiss();
            onPick.onPick(iso);
        });
        btnRow.addView(btnConfirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.15f));
        root.addView(btnRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dlg.setContentView(root);
        dlg.setCanceledOnTouchOutside(true);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.28f);
            // Width is pinned to panelW and the height wraps the content, as in PremiumConfirm.
            w.setLayout(panelW, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Entrance start state is set before show. The posted block below positions the panel
        // after layout and animates it to rest over 220 ms.
        root.setAlpha(0f);
        root.setTranslationY(dp(a, 12));
        root.setScaleX(0.97f);
        root.setScaleY(0.97f);
        dlg.show();

        root.post(() -> {
            PremiumPicker.placeNear(a, dlg, anchor, root.getWidth(), root.getHeight());
            root.animate().alpha(1f).translationY(0).scaleX(1f).scaleY(1f)
                .setDuration(220).start();
        });
        // gently settle the picker row after the panel has appeared
        pickerRow.setAlpha(0f); pickerRow.setTranslationY(dp(a, 16));
        // Starts immediately rather than in the posted block. With a 70 ms delay and a 190 ms
        // duration, the row settles about 260 ms after it starts, shortly after the 220 ms panel
        // animation.
        pickerRow.animate().alpha(1f).translationY(0)
            .setStartDelay(70).setDuration(190).start();
    }

    private static TextView colLabel(Activity a, String t) {
        TextView tv = new TextView(a);
        tv.setText(t); tv.setTextSize(9f); tv.setLetterSpacing(0.10f);
        tv.setTextColor(ThemeColors.TEXT_MUTED); tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /** Styled NumberPicker: gold divider, rich white text, glass-friendly. */
    private static NumberPicker picker(final Activity a, int min, int max, int value) {
        NumberPicker np = new NumberPicker(a);
        np.setMinValue(min);
        np.setMaxValue(max);
        np.setValue(value);
        // Without wrapping, the year cannot jump from 1900 to the current year, and the day cannot
        // loop from its maximum back to 1.
        np.setWrapSelectorWheel(false);
        np.setBackgroundColor(Color.TRANSPARENT);
        // gold divider lines between values
        np.setDividerDrawable(new ColorDrawable(ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 120)) {
            // A plain ColorDrawable reports -1 (no intrinsic size). These overrides give the
            // divider a 1dp size.
            @Override public int getIntrinsicHeight(){ return dp(a, 1); }
            @Override public int getIntrinsicWidth(){ return dp(a, 1); }
        });
        try { np.setElevation(dp(a, 0)); } catch (Throwable ignore) {}
        // Styles the children once now and again after the picker's first layout pass, so the
        // styling also covers the input child as it stands at that point.
        stylePickerText(np);
        np.post(() -> stylePickerText(np));
        return np;
    }

    /** Make the NumberPicker's current value big, bold, and white. */
    private static void stylePickerText(NumberPicker np) {
        // Only EditText children are changed. The neighbouring values painted on the wheel are not
        // child views and keep their default look.
        for (int i = 0; i < np.getChildCount(); i++) {
            View child = np.getChildAt(i);
            if (child instanceof EditText) {
                EditText et = (EditText) child;
                et.setTextColor(Color.WHITE);
                et.setTextSize(16f);
                et.setTypeface(null, Typeface.BOLD);
                et.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Setting day 1 prevents lenient rollover: on the 31st, setting February alone would resolve
     * to March and report 31. getActualMaximum accounts for leap years, so (2000, 2) gives 29 and
     * (1900, 2) gives 28.
     */
    private static int daysInMonth(int year, int month1) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month1 - 1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Converts dp to whole pixels using the screen density. For example, 12dp at density 3 gives
     * 36 px.
     */
    private static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }
}
