package com.calvizo.ludo;

/** Browser of public Ludo rooms with their live seats and expiry. */
public class LudoRoomsActivity extends BaseActivity {
}
