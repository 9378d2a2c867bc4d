/*
 * Top options screen: after setting its title and layout, it sends button clicks to the map menu,
 * navigation menu or settings through inherited MenuActivity methods.
 */
package com.MideDor.getthere;

import android.os.Bundle;
import android.view.View;

public class OptionsMenuActivity extends MenuActivity {
    /** Tag for debugging messages */
    private static final String TAG = "GT";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreTitle();
		setContentView(R.layout.activity_options_menu);
		return;
	}
	
	@Override
	protected void restoreTitle() {
		setTitle(R.string.menu_title_options_menu);
		return;
	}
		
	/**
	 * Click handlers take a View so they fit the signature a layout XML onClick attribute needs;
	 * each one delegates to a MenuActivity method.
	 */
	public void clickMapMenu(View view) {
		goToMapMenu();
		return;
	}

	public void clickNavMenu(View view) {
		goToNavMenu();
		return;
	}
	
	public void clickSettings(View view) {
		goToSettings();
		return;
	}
	
	public void clickHelp(View view) {
		return;
	}
	
}
