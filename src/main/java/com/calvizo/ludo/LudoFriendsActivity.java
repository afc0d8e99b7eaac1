package com.calvizo.ludo;

/** Ludo friends and friend requests. */
public class LudoFriendsActivity extends BaseActivity {
}
