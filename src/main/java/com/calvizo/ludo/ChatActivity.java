package com.calvizo.ludo;

/** One-to-one chat with the user given by the "peerId", "peerName" and "peerAvatar" extras. */
public class ChatActivity extends BaseActivity {
}
