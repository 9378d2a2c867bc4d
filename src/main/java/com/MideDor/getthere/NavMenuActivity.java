package com.MideDor.getthere;

import android.os.Bundle;

/**
 * This class implements the main navigation menu.
 * This menu uses and obtains its route from the Navigation object.
 */
public class NavMenuActivity extends MenuActivity {

	public NavMenuActivity() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		restoreTitle();
		
		setContentView(R.layout.activity_nav_menu);
		
	}

	@Override
	protected void restoreTitle() {
		setTitle(R.string.menu_title_places_directions_menu);
	}
	
	public void setRoute(Route r) {
		// Stores the route on Navigation, not on this activity, so the other directions menus read
		// the same route.
		Navigation.setRoute(r);
	}
}
