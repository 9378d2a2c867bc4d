package com.MideDor.getthere;

import android.os.Bundle;

/**
 * The settings screen: hosts SettingsFragment, which shows R.xml.preferences.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
	}
}
