/*
 * Home screen that ties three buttons to the chat, rating and headache screens. Each button gets a
 * click listener that starts its screen on top of this one. The status bar is made transparent
 * before the layout is set, and fonts come from the Calligraphy wrapper applied in
 * attachBaseContext.
 */
package com.cyvelia.nemer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cyvelia.nemer.R;
import com.cyvelia.nemer.helper.Util;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Home screen: leads to the chat, the rating form and the headache screen.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the content draws under the status bar; on older versions this
        // call does nothing.
        Util.makeStatusBarTransparent(this);
        setContentView(R.layout.activity_main);
        open(R.id.btn_chat, ChatRoomActivity.class);
        open(R.id.btn_rate, AddRateActivity.class);
        open(R.id.btn_headache, HeadacheProblemActivity.class);
    }

    /**
     * Binds one button id to one screen class; screen is final so the anonymous listener can
     * capture it.
     */
    private void open(int button, final Class<?> screen) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here lets Calligraphy apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
