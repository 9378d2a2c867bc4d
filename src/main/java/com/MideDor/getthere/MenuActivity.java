package com.MideDor.getthere;

import android.view.View;

/**
 * This is the base class for all menu activities.
 */
public class MenuActivity extends BaseActivity {
	protected static final String TAG = "GT";

	/**
	 * The exit-menu button always returns to the main activity.
	 */
	@Override
	public void clickExitMenu(View view) {
		returnToMainActivity();
	}

}
