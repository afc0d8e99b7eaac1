package com.calvizo.ludo;

/** Lets a coin seller sell coins to a user by their ID. */
public class CoinSellerTransferActivity extends BaseActivity {
}
