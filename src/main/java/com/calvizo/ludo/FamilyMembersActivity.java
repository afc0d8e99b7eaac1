package com.calvizo.ludo;

/** Members of the family named by the String extras "familyId" and "familyName". */
public class FamilyMembersActivity extends BaseActivity {
}
