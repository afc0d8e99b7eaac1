package com.calvizo.ludo;

import java.util.List;

/** The Ludo match screen, opened with the String extras "ludo_match_id" and "ludo_code". */
public class LudoMatchActivity extends BaseActivity {
    /** True while a match owns the call audio. */
    static boolean hasActiveMatch() {
        return false;
    }

    /** Called by WaraApp when the last started activity stops. */
    static void onAppToBackground() {
    }

    /**
     * Sends one gift combo to the targets and reports to result. The name is the one R8 gave the
     * lambda, and LudoMatchActivity$$ExternalSyntheticLambda26 calls it, so it must stay non-private.
     */
    void _lambda$sendGifts$33$com_calvizo_ludo_LudoMatchActivity(String matchId, String giftId, int qty,
                                                                  List<String> targets, GiftCombo.Result result) {
    }
}
