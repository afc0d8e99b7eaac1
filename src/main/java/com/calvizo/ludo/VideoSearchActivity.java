package com.calvizo.ludo;

/** Searches the short videos; opened from the search buttons of the feed and the home screen. */
public class VideoSearchActivity extends BaseActivity {
}
