package com.calvizo.ludo;

/** The player's own Ludo page: match history, win rate, achievements and resuming a live match. */
public class LudoProfileActivity extends BaseActivity {
}
