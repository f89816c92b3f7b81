/*
 * Gives the account deletion screen a toolbar whose up arrow simply finishes, and brackets its
 * visible time with an analytics session.
 */
package com.selvono.goosechase.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;

/**
 * Hosts DeleteAccountFragment (a static fragment in the layout), which does the whole job.
 */
public class DeleteAccountActivity extends GooseChaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_delete_account_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opened here is closed in onStop, so each period on screen counts once.
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to whichever screen opened this one instead of building a
                // parent screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
