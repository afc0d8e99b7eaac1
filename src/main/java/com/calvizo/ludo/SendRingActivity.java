package com.calvizo.ludo;

/** Sends a wedding ring to the user given by the String extras "receiverId", "receiverName" and "receiverAvatar". */
public class SendRingActivity extends BaseActivity {
}
