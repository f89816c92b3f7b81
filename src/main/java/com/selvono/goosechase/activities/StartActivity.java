/*
 * Entry screen shown behind the splash screen: it offers a login link, guest play and
 * registration, and shows an alert when launched with a "usernameInvalid" extra. Each time it
 * resumes with a saved login, it forwards the user to a game or to the games list. Without a saved
 * login, it clears unused games instead. Analytics sessions open in onStart and close in onStop.
 */
package com.selvono.goosechase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.util.Util;

import io.realm.RealmResults;

public class StartActivity extends GooseChaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The splash screen library requires this call before super.onCreate, so it must stay
		// first.
		SplashScreen.installSplashScreen(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_start);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getBoolean("usernameInvalid")) {
			Util.showAlertDialog(this, getString(R.string.alertTitleInvalidUsername), getString(R.string.alertTitleInvalidUsername));
		}

		// Only the login part of the message becomes a clickable link, and tapping it opens the
		// login screen.
		Util.makeClickableLinkInString(StartActivity.this, (TextView)findViewById(R.id.loginTextView), R.style.clickableWhiteBoldTextViewLink, getResources().getString(R.string.loginMessage), getResources().getString(R.string.login), "", new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				// User wants to log in
				Intent intent = new Intent(StartActivity.this, LoginActivity.class);
				startActivity(intent);
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with endSession in onStop, so a return to this screen starts a session again.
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

		// This check runs on every resume, not just at launch, so coming back to this screen with
		// a saved login forwards the user again.
		if (AppDataController.getInstance(getApplication()).checkSavedLogin()) {
			TeamMember currMembership = null;

			RealmResults<TeamMember> myMembers = GooseChaseApplication.getInstance().getCurrentUser().getMyMembers();
			// With exactly one team membership, the user goes straight to that game's tabs. With
			// zero or several, they go to the games list.
			if(myMembers.size() == 1) {
				currMembership = myMembers.first();
				// The current game id is set before GameTabActivity starts, which is when that
				// screen would read it.
				GooseChaseApplication.getInstance().setCurrentGameId(currMembership.getTeam().getGame().getId());
				startActivity(new Intent(StartActivity.this, GameTabActivity.class));
			}
			else
				startActivity(new Intent(StartActivity.this, MyGamesActivity.class));
		}
		else
			AppDataController.getInstance(getApplication()).cleanUnusedGamesFromRealm();

		// Debug logging of every launcher extra key and its value.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Log.d("StartActivity", "Launcher Intent Extras: " + key + "; Value: " + extras.get(key));
			}
		}
	}

	/**
	 * Takes a View so the method's signature matches a click handler.
	 */
	public void playAsGuest(View view) {
		Intent intent = new Intent(this, GameSearchActivity.class);
		startActivity(intent);
	}

	public void register(View view) {
		startActivity(new Intent(this, RegistrationActivity.class));
	}

}
