package com.calvizo.ludo;

import android.app.Activity;
import android.content.Intent;

/** The party voice room for the room passed as JSON in the "roomJson" extra, with an optional "pkMatchId". */
public class LiveRoomActivity extends BaseActivity {

    /** Opens the room given as JSON; the flag's meaning is not fixed by any caller yet. */
    public static void launch(Activity activity, String roomJson, boolean flag) {
        activity.startActivity(new Intent(activity, LiveRoomActivity.class).putExtra("roomJson", roomJson));
    }

    /** Called by the app when its last visible activity stops. */
    public static void onAppToBackground() {
    }

    /** Id of the room this screen shows, which PK invites compare with their target room. */
    public String pkRoomId() {
        return null;
    }
}
