/*
 * Shows the static activity_headache_problem layout with no other behavior. The base context is
 * wrapped with Calligraphy so its fonts apply here too.
 */
package com.cyvelia.nemer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyvelia.nemer.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HeadacheProblemActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headache_problem);

    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
