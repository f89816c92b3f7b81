/*
 * Settings screen with one switch that stores the "SaveToCameraRollKey" flag through
 * PersistenceController. The flag counts as enabled when it was never stored. The screen closes at
 * once if no user is signed in. It also acts as a SaveListener, and both callbacks detach it from
 * AppDataController. Analytics sessions are opened and closed in onStart and onStop.
 */
package com.selvono.goosechase.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.SaveListener;
import com.selvono.goosechase.persistence.PersistenceController;

public class SubmissionSettingsActivity extends GooseChaseActivity implements View.OnClickListener, SaveListener {

	private SwitchCompat saveMediaSwitch;
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_submission_settings);

		// Set up action bar
		Toolbar toolbar = findViewById(R.id.mapToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The early return leaves progress and saveMediaSwitch null, so code added later must not
		// rely on them after this exit.
		if (application.getCurrentUser() == null) {
			finish();
			return;
		}

		progress = new ProgressDialog(this);

		// Set up the save-media switch
		saveMediaSwitch = findViewById(R.id.saveMediaSwitch);
		// The second argument is the default, so an unset key shows the switch on.
		saveMediaSwitch.setChecked(PersistenceController.getInstance().isEnabled("SaveToCameraRollKey", true));
		// A click arrives after the switch has toggled, so isChecked in onClick already holds the
		// new state.
		saveMediaSwitch.setOnClickListener(this);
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
	protected void onResume() {
		super.onResume();

		Log.i("SubSets", "onResume Called");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up closes this screen rather than starting a parent activity.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Views are compared by identity, so clicks from any other view are ignored.
		if (view == saveMediaSwitch) {
			PersistenceController.getInstance().setEnabled("SaveToCameraRollKey", saveMediaSwitch.isChecked());
		}
	}

	@Override
	public void SaveSuccessful() {
		// The listener is removed on success as well as on failure, so after any outcome
		// AppDataController no longer calls back into this activity.
		AppDataController.getInstance(getApplication()).removeSaveListener();
	}

	@Override
	public void SaveFailure(String error) {
		AppDataController.getInstance(getApplication()).removeSaveListener();
	}
}
