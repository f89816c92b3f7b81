/*
 * Inflates the game menu into the options menu; returning true makes it display.
 */
package com.selvono.goosechase.activities;

import android.view.Menu;

import com.selvono.goosechase.R;

public class TabMenuActivity extends GooseChaseActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_game, menu);
		return true;
	}

}
