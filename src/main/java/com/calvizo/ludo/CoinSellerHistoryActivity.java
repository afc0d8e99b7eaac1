package com.calvizo.ludo;

/** A coin seller's order history; the boolean extra "showRecharge" opens the recharge requests. */
public class CoinSellerHistoryActivity extends BaseActivity {
}
