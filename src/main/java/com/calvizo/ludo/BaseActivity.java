package com.calvizo.ludo;

import android.app.Activity;

/**
 * Common parent of every screen. It adds nothing yet: the screens use only the framework Activity
 * API, and a plain Activity needs no AppCompat theme.
 */
public class BaseActivity extends Activity {
}
