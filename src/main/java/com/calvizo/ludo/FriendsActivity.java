package com.calvizo.ludo;

/** Lists the user's friends, following and fans; the int "tab" extra (0, 1 or 2) picks the list shown first. */
public class FriendsActivity extends BaseActivity {
}
