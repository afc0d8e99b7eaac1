/*
 * Profile edit form for name, birthday, gender and country. onCreate builds the country lists from
 * the ISO codes, builds the form with saving disabled, and paints empty values. It then calls
 * load(), which fills the fields from /api/auth/me and enables saving. The pickers only change the
 * dob, gender and country strings and call paint(), which derives all displayed text from them.
 * save() sends a PATCH with the non-empty values. On success it stores the returned user in
 * Session, notifies ProfileEvents and closes.
 */
package com.calvizo.ludo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Lets the signed-in user edit their profile, including the date of birth the age is derived from. */
public class EditProfileActivity extends BaseActivity {
    /**
     * Matches GENDER_LABELS by index. The lowercase code is stored and sent, and the label is only
     * shown.
     */
    private static final String[] GENDERS = {"male", "female"};
    private static final String[] GENDER_LABELS = {"Male", "Female"};

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Matches countryNames by index. Both lists are filled once in onCreate.
     */
    private final List<String> countryCodes = new ArrayList<>();
    private final List<String> countryNames = new ArrayList<>();
    private EditText nameInput;
    private TextView dobValue;
    private TextView genderValue;
    private TextView countryValue;
    private TextView save;
    /**
     * An empty string means not set. Otherwise the value is a "yyyy-MM-dd" date from the picker or
     * the server.
     */
    private String dob = "";
    private String gender = "";
    private String country = "";

    /** Age in whole years for an ISO date of birth ("yyyy-MM-dd"). */
    public static int ageFromDob(String iso) {
        try {
            // Fixed character positions. For example, "1990-07-15" gives year 1990, month 7 and
            // day 15. A null, short or non-numeric string throws, and the method returns 0.
            int year = Integer.parseInt(iso.substring(0, 4));
            int month = Integer.parseInt(iso.substring(5, 7));
            int day = Integer.parseInt(iso.substring(8, 10));
            Calendar now = Calendar.getInstance();
            // Starts as a plain difference of years, for example 30 for someone born 30 calendar
            // years ago. The next check then subtracts one if the birthday is still ahead this
            // year.
            int age = now.get(Calendar.YEAR) - year;
            // Calendar.MONTH counts from 0, so 1 is added to match the parsed month from 1 to 12.
            int m = now.get(Calendar.MONTH) + 1;
            // The birthday of this year has not come yet, so a year is still missing.
            if (m < month || (m == month && now.get(Calendar.DAY_OF_MONTH) < day)) age--;
            // A birth date in the future would give a negative age, so the result is clamped to 0.
            return Math.max(0, age);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        for (String code : Locale.getISOCountries()) {
            countryCodes.add(code);
            // Each name is the flag followed by the country name in US English, whatever the
            // device language is.
            countryNames.add(Badges.flag(code) + "  " + new Locale("", code).getDisplayCountry(Locale.US));
        }

        LinearLayout root = Premium3D.screen(this, Premium3D.GOLD, Premium3D.PURPLE);
        root.addView(Premium3D.header(this, "MY PROFILE", "Edit Profile", "Name · birthday · gender · country",
                "\u270E", this::finish, Premium3D.GOLD, Premium3D.PURPLE));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(8), dp(16), dp(24));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout card = Premium3D.card(this, Premium3D.GOLD, Premium3D.PURPLE);
        card.addView(label("NAME"));
        nameInput = new EditText(this);
        nameInput.setHint("Your name");
        nameInput.setSingleLine(true);
        nameInput.setTextColor(Color.WHITE);
        nameInput.setHintTextColor(ThemeColors.TEXT_MUTED);
        // Prefilled from the session so the name shows before load() answers.
        nameInput.setText(Session.name() == null ? "" : Session.name());
        card.addView(nameInput, new LinearLayout.LayoutParams(-1, -2));

        card.addView(label("BIRTHDAY"));
        dobValue = field("Birthday");
        // The picker opens at the current date. The callback stores the chosen ISO date and
        // repaints.
        dobValue.setOnClickListener(v -> PremiumDatePicker.show(this, v, dob, iso -> { dob = iso; paint(); }));
        card.addView(dobValue, new LinearLayout.LayoutParams(-1, -2));

        card.addView(label("GENDER"));
        genderValue = field("Gender");
        genderValue.setOnClickListener(v -> PremiumPicker.show(this, v, "Gender", null, GENDER_LABELS,
                indexOf(GENDERS, gender), i -> { gender = GENDERS[i]; paint(); }));
        card.addView(genderValue, new LinearLayout.LayoutParams(-1, -2));

        card.addView(label("COUNTRY"));
        countryValue = field("Country");
        // A new country is confirmed first, because the stand-in, like the backend, locks it for
        // six months once changed.
        countryValue.setOnClickListener(v -> PremiumPicker.show(this, v, "Country", "Shown with your flag on your profile",
                countryNames.toArray(new String[0]), countryCodes.indexOf(country), i -> {
                    // Choosing the country that is already set does nothing and shows no
                    // confirmation.
                    if (countryCodes.get(i).equals(country)) return;
                    PremiumConfirm.show(this, v, "Change country?", countryNames.get(i),
                            "Your country can be changed again after 6 months.", () -> { country = countryCodes.get(i); paint(); });
                }));
        card.addView(countryValue, new LinearLayout.LayoutParams(-1, -2));
        page.addView(card, new LinearLayout.LayoutParams(-1, -2));

        save = Premium3D.pill(this, "SAVE", Premium3D.GOLD, Premium3D.ORANGE, true);
        save.setOnClickListener(v -> save());
        // Saving waits until the stored values are shown, so what is saved is what the screen
        // shows.
        save.setEnabled(false);
        // Full width with a fixed 48dp height.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, dp(48));
        sp.topMargin = dp(16);
        page.addView(save, sp);
        setContentView(root);
        // Paints "Not set" in every picker field until load() answers.
        paint();
        load();
    }

    /** The stored birthday, gender and country come from the stand-in; the name is already known. */
    private void load() {
        io.execute(() -> {
            JSONObject me = null;
            try {
                // Any failure leaves user null. Saving then stays disabled for the life of the
                // screen.
                me = new JSONObject(ApiClient.get("/api/auth/me")).optJSONObject("user");
            } catch (Exception ignored) {
            }
            JSONObject user = me;
            runOnUiThread(() -> {
                if (user == null) {
                    ApiClient.toast(this, "Could not load your profile");
                    return;
                }
                // The typed name is kept when the reply has no name.
                nameInput.setText(user.optString("name", nameInput.getText().toString()));
                dob = user.optString("dob", "");
                gender = user.optString("gender", "");
                // Missing keys become empty strings, so they show as "Not set" and are left out of
                // a save.
                country = user.optString("countryCode", "");
                paint();
                // Enabled only after a successful load.
                save.setEnabled(true);
            });
        });
    }

    private void paint() {
        // Shown as the date, a separator and the derived age. An unparseable date shows Age 0.
        dobValue.setText(dob.isEmpty() ? "Not set" : dob + "  \u00b7  Age " + ageFromDob(dob));
        int g = indexOf(GENDERS, gender);
        // A gender other than the two known codes shows as "Not set".
        genderValue.setText(g < 0 ? "Not set" : GENDER_LABELS[g]);
        int c = countryCodes.indexOf(country);
        // A code that is not in the ISO list also shows as "Not set".
        countryValue.setText(c < 0 ? "Not set" : countryNames.get(c));
    }

    private void save() {
        String name = nameInput.getText().toString().trim();
        // The name is the only required field.
        if (name.isEmpty()) {
            ApiClient.toast(this, "Enter your name");
            return;
        }
        // Disabled for the length of the request and re-enabled on both outcomes.
        save.setEnabled(false);
        io.execute(() -> {
            String error = "Could not save profile";
            JSONObject user = null;
            try {
                JSONObject body = new JSONObject().put("name", name);
                // Empty fields are left out of the body, so unset values are not sent.
                if (!dob.isEmpty()) body.put("dob", dob);
                if (!gender.isEmpty()) body.put("gender", gender);
                if (!country.isEmpty()) body.put("countryCode", country);
                JSONObject res = new JSONObject(ApiClient.patch("/api/users/me", body));
                // Success depends on the reply containing a "user" object. No "ok" flag is read.
                user = res.optJSONObject("user");
                // The server's error text replaces the default one when the reply has it.
                error = res.optString("error", error);
            } catch (Exception ignored) {
            }
            JSONObject saved = user;
            String failure = error;
            runOnUiThread(() -> {
                save.setEnabled(true);
                if (saved == null) {
                    ApiClient.toast(this, failure);
                    return;
                }
                // The session keeps the name that other screens show, and the listeners (the own
                // profile among them) reload what they show.
                Session.save(this, Session.token(), saved);
                ProfileEvents.notifyChanged();
                ApiClient.toast(this, "Profile saved");
                // The screen closes only after success. On failure the form stays open with its
                // values.
                finish();
            });
        });
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 10, ThemeColors.GOLD_BRIGHT, true);
        t.setLetterSpacing(0.14f);
        t.setPadding(0, dp(12), 0, dp(4));
        return t;
    }

    private TextView field(String description) {
        TextView t = Ui.text(this, "", 15, Color.WHITE, true);
        t.setPadding(dp(12), dp(12), dp(12), dp(12));
        t.setBackground(Lux.glassSoft(this, 14));
        t.setContentDescription(description);
        Premium3D.press(t);
        return t;
    }

    private static int indexOf(String[] values, String value) {
        // A linear search that returns -1 for any value not in the array, including an empty
        // string.
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    private int dp(float v) {
        return Ui.dp(this, v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a load or save that is still running. A UI callback already posted can still
        // run afterwards.
        io.shutdownNow();
    }
}
