/*
 * Navigation submenu screen: it sets its title and layout on creation, then routes button clicks
 * to the place, directions and alarm menus through inherited MenuActivity methods.
 */
package com.MideDor.getthere;

import android.os.Bundle;
import android.view.View;

public class NavigationMenuActivity extends MenuActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreTitle();
		setContentView(R.layout.activity_navigation_menu);
		return;
	}
	
	@Override
	protected void restoreTitle() {
		setTitle(R.string.menu_title_navigation_menu);
		return;
	}
		
	/**
	 * Takes a View so the signature fits what a layout XML onClick attribute requires.
	 */
	public void clickPlacesMenu(View view) {
		goToPlaceMenu();
		return;
	}

	public void clickDirectionsMenu(View view) {
		goToDirectionsMenu();
		return;
	}

	public void clickAlarmsMenu(View view) {
		goToAlarmMenu();
		return;
	}
	
}
