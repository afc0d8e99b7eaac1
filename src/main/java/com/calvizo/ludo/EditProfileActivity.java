package com.calvizo.ludo;

/** Lets the signed-in user edit their profile, including the date of birth the age is derived from. */
public class EditProfileActivity extends BaseActivity {

    /** Age in whole years for an ISO date of birth ("yyyy-MM-dd"). */
    public static int ageFromDob(String iso) {
        return 0;
    }
}
