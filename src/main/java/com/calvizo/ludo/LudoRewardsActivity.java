package com.calvizo.ludo;

/** Ludo rewards, opened on the tab named by the int extra "ludo_rewards_tab" (0 daily, 1 missions, 2 season pass). */
public class LudoRewardsActivity extends BaseActivity {
}
