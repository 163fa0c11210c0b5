/*
 * Lets the user choose between adding a lock and adding a gateway, opens that setup screen with a
 * slide-left animation, and closes itself.
 */
package com.garmevik.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garmevik.smartlock.R;

/**
 * Asks which kind of device to add: a lock or a gateway.
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        // setupToolbar must run before setTitle, because setTitle writes into the toolbar title
        // view that setupToolbar looks up.
        setupToolbar();
        setTitle(getString(R.string.title_add_device));

        ((Button) findViewById(R.id.btn_add_lock)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_add_gateway)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Only the two buttons get this listener, so any click that is not the lock button means
        // the gateway.
        if (v.getId() == R.id.btn_add_lock) {
            intent = new Intent(this, AddLockActivity.class);
        } else {
            intent = new Intent(this, AddGatewayActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }
}
