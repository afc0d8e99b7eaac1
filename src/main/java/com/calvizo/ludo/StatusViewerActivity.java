package com.calvizo.ludo;

/** Plays the statuses of the user named by "statusUserId" / "statusUserName", starting at the optional "statusIndex". */
public class StatusViewerActivity extends BaseActivity {
}
