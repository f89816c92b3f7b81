/*
 * Shows the signed-in user's name and e-mail, and opens the account deletion screen from a button.
 * The user is read from GooseChaseApplication, and the screen closes at once when nobody is signed
 * in, before any view is filled.
 */
package com.selvono.goosechase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.model.User;

/**
 * The account screen: the signed-in user's name and e-mail, and the way to the account deletion
 * screen.
 */
public class EditProfileActivity extends GooseChaseActivity implements View.OnClickListener {

    /**
     * Kept as a field so onClick can recognise the button by identity.
     */
    private Button deleteAccountButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_profile_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The screen needs a signed-in user.
        User user = application.getCurrentUser();
        // The return after finish matters: without it the lines below would read a null user.
        if (user == null) {
            finish();
            return;
        }

        TextView username = findViewById(R.id.editProfileUsername);
        TextView email = findViewById(R.id.editProfileEmail);
        username.setText(user.getUsername());
        email.setText(user.getEmail());

        deleteAccountButton = findViewById(R.id.editProfileDeleteAccount);
        deleteAccountButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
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
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == deleteAccountButton) {
            // The deletion screen opens above this one, so leaving it comes back here.
            startActivity(new Intent(this, DeleteAccountActivity.class));
        }
    }
}
