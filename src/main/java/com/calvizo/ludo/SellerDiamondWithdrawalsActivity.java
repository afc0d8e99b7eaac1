package com.calvizo.ludo;

/** Lets a coin seller pay users' diamond withdrawals, upload proof and track the requests. */
public class SellerDiamondWithdrawalsActivity extends BaseActivity {
}
