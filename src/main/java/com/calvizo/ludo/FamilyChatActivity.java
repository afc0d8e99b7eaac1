package com.calvizo.ludo;

/** Group chat of the family named by the String extras "familyId" and "familyName". */
public class FamilyChatActivity extends BaseActivity {
}
