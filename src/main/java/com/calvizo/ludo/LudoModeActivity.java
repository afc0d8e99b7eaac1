/*
 * Shows a scrollable menu of Ludo mode cards and sends each tap to the next screen, passing the
 * chosen mode or tab as intent extras. onCreate builds the whole view tree in code and then sets
 * it as the content view. modeCard builds each row, and the small open helpers wrap the intents.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class LudoModeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status and navigation bars use the same LudoUi background colour as the screen.
        getWindow().setStatusBarColor(LudoUi.BG);
        getWindow().setNavigationBarColor(LudoUi.BG);
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the column to at least the viewport height when the cards do not
        // fill it.
        scroll.setFillViewport(true);
        scroll.setBackground(LudoUi.background(this));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(LudoUi.dp(this, 18), 0, LudoUi.dp(this, 18), LudoUi.dp(this, 24));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The header's back action is finish, which simply closes this menu.
        root.addView(LudoUi.header(this, "SELECT GAME MODE", "CHOOSE YOUR BATTLE", this::finish));

        // Setup receives a mode key under ludo_mode and a seat count under ludo_players. Classic
        // and duel send 2, team and royal send 4.
        root.addView(modeCard("CLASSIC", "Private room · 2 to 4 players · Bots optional", "CREATE", true, v -> openSetup("classic", 2)));
        root.addView(modeCard("1v1 DUEL", "Two players · classic rules · 5s turn timer", "PLAY", true, v -> openSetup("duel", 2)));
        root.addView(modeCard("TEAM 2v2", "Blue + Yellow vs Red + Green · partners opposite", "PLAY", true, v -> openSetup("team", 4)));
        root.addView(modeCard("ROYAL BATTLE", "Four players · three power cards each", "PLAY", true, v -> openSetup("royal", 4)));
        // Quick match always requests classic mode from matchmaking and sends no player count.
        root.addView(modeCard("QUICK MATCH", "Find real players · 2 to 4 seats · first available", "SEARCH", true, v -> openQuick()));
        root.addView(modeCard("TOURNAMENT", "4-player bracket · real players · winner takes the table", "PLAY", true, v -> startActivity(new Intent(this, LudoTournamentActivity.class))));
        // The three reward cards open the same screen, and the int selects the tab: 0 for daily, 1
        // for missions, 2 for the season pass.
        root.addView(modeCard("DAILY REWARDS", "Claim XP every day · 7-day streak", "CLAIM", true, v -> openRewards(0)));
        root.addView(modeCard("MISSIONS", "Play and win matches for bonus XP", "VIEW", true, v -> openRewards(1)));
        root.addView(modeCard("SEASON PASS", "Climb the monthly Ludo XP ladder", "VIEW", true, v -> openRewards(2)));
        root.addView(modeCard("MY LUDO", "History · win rate · achievements · resume", "OPEN", true, v -> startActivity(new Intent(this, LudoProfileActivity.class))));
        setContentView(scroll);
    }

    private void openSetup(String mode, int players) {
        Intent intent = new Intent(this, LudoSetupActivity.class);
        intent.putExtra("ludo_mode", mode);
        intent.putExtra("ludo_players", players);
        startActivity(intent);
    }

    private void openQuick() {
        Intent intent = new Intent(this, LudoMatchmakingActivity.class);
        intent.putExtra("ludo_mode", "classic");
        startActivity(intent);
    }

    private void openRewards(int tab) {
        Intent intent = new Intent(this, LudoRewardsActivity.class);
        intent.putExtra("ludo_rewards_tab", tab);
        startActivity(intent);
    }

    /**
     * active picks the colours and whether the row responds. True gives a light panel with gold
     * border and heading and attaches the click listener. False dims the row to 0.62 alpha and
     * attaches no listener, so taps do nothing.
     */
    private View modeCard(String title, String subtitle, String tag, boolean active, View.OnClickListener click) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(LudoUi.dp(this, 14), LudoUi.dp(this, 14), LudoUi.dp(this, 12), LudoUi.dp(this, 14));
        card.setBackground(LudoUi.card(this, active ? LudoUi.PANEL_LIGHT : LudoUi.PANEL, 16, active ? LudoUi.GOLD : LudoUi.BORDER));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = LudoUi.dp(this, 10);
        card.setLayoutParams(cardParams);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView heading = LudoUi.text(this, title, 14, active ? LudoUi.GOLD_LIGHT : LudoUi.TEXT, true);
        heading.setLetterSpacing(0.08f);
        text.addView(heading);
        TextView sub = LudoUi.text(this, subtitle, 10, active ? LudoUi.MUTED : LudoUi.BORDER, false);
        sub.setPadding(0, LudoUi.dp(this, 3), 0, 0);
        text.addView(sub);
        // Zero width with weight 1 lets the text column take whatever space the badge leaves, so
        // long subtitles wrap instead of pushing the badge off the card.
        card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // tag is the label shown in the right-hand badge, such as CREATE or SEARCH.
        TextView badge = LudoUi.chip(this, tag, active ? LudoUi.GOLD : LudoUi.MUTED);
        card.addView(badge);
        if (active) {
            card.setClickable(true);
            card.setFocusable(true);
            Lux.tap(card);
            card.setOnClickListener(click);
        } else {
            card.setAlpha(0.62f);
        }
        return card;
    }
}
