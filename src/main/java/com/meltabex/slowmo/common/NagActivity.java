/*
 * Upgrade screen with two buttons. Buy opens the paid edition's store listing through a market
 * view intent and leaves this screen open. Close finishes the screen. As a WakeLockActivity, it
 * keeps the display on while shown.
 */
package com.meltabex.slowmo.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * The free edition's upgrade screen: says what the paid edition adds and opens its store page.
 */
public class NagActivity extends WakeLockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nag);
        findViewById(R.id.buyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meltabex.slowmo")));
            }
        });
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
