package com.calvizo.ludo;

/** Finds a couple partner. */
public class CpDiscoverActivity extends BaseActivity {
}
