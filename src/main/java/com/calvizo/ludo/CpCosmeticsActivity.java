package com.calvizo.ludo;

/** The couple wardrobe of frames, badges and titles. */
public class CpCosmeticsActivity extends BaseActivity {
}
