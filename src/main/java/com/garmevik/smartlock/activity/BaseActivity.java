package com.garmevik.smartlock.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.garmevik.smartlock.R;

/**
 * Screens with the app's toolbar: its own title stays blank, and the title goes into the
 * toolbar_title view.
 */
public class BaseActivity extends AppCompatActivity {

    private TextView titleView;

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
    }

    protected void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * A title set from outside the screen, such as from one of its fragments, shows in the
     * toolbar too.
     */
    @Override
    public void setTitle(CharSequence title) {
        setTitle(String.valueOf(title));
    }
}
