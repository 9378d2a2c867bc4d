package com.MideDor.getthere;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class AlarmMenuActivity
	extends MenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreTitle();
		setContentView(R.layout.activity_alarm_menu);
	} // end onCreate()
	
	@Override
	protected void restoreTitle() {
		setTitle(R.string.menu_title_alarm_menu);
	} // end restoreTitle()
	

	// user asked to create an alarm linked to a particular Point of Interest:
	public void clickSetAlarm(View view) {
		PoiManager poiManager = PoiManager.getPoiManager();
		// any PoIs at this point?
		List<PointOfInterest> poi = PoiManager.getActivePOIs();
		// With no POIs there can be no alarm to set, so control goes back to the navigation menu
		// with a message.
		if (poi.size() == 0 ) {
			// tell user there's no POIs yet defined
			int msgID = R.string.createPoiBeforeCreateAlarm;
			returnToNavigationMenu(msgID);
			return;
		} // end if
		
		// at least one POI exists, so let the user choose one of those POIs
		// Build a list of POI names so user can choose one:
		List<String> namesList = new LinkedList<String>();
		for( PointOfInterest aPOI : poi) {
			// Only POIs without an alarm are offered, so a POI never gets a second alarm.
			if ( ! poiManager.isAlarm(aPOI) ) {
				// this POI isn't linked to an Alarm yet:
				// include it in our list presented to the user:
				String name = aPOI.getPOIname();
				namesList.add(name);
			} // end if
		} // end for
		
		// Every POI already has an alarm, so there is nothing left to offer.
		if (namesList.size() == 0 ) {
			// user has created Alarms for every possible POI:
			// tell user they can't add any more alarms:
			int msgID = R.string.allPlacesHaveAlarmsAlready;
			returnToNavigationMenu(msgID);
			return;
		} // end if
		
		// at least one POI remains that can be linked to an alarm:
		// We'll give the user a list of those names
		String[] poiNames = new String[0];
		// Passing a zero-length String[] makes toArray allocate a String array of the list's size.
		poiNames = namesList.toArray(poiNames);
		
		// transfer control (explicitly) to SetAlarmActivity class.
	    Intent intent = new Intent(this, SetAlarmActivity.class);
	    // Names are passed in the same order as getActivePOIs() returns them.
	    intent.putExtra("list", poiNames );
	    startActivity(intent);			

	} // end clickSetAlarm()
	
	// user asked to cancel a particular alarm:
	public void clickCancelAlarm(View view) {
		PoiManager poiManager = PoiManager.getPoiManager();
		List<PointOfInterest> poi = PoiManager.getActivePOIs();
		if (poi.size() == 0 ) {
			// tell user there's no POIs yet defined (hence, no alarms)
			int msgID = R.string.createPoiBeforeCreateAlarm;
			returnToNavigationMenu(msgID);
			return;
		} // end if
		
		// Build a list of POI names so user can choose one:
		List<String> namesList = new LinkedList<String>();
		for( PointOfInterest aPOI : poi) {
			if ( poiManager.isAlarm(aPOI) ) {
				// place this POI's name on the list:
				String name = aPOI.getPOIname();
				namesList.add(name);
			} // end if
		} // end for
		
		if (namesList.size() == 0 ) {
			// no alarms currently exist
			int msgID = R.string.noAlarms;
			// Unlike the set path, an empty result here returns to the alarm menu rather than the
			// navigation menu.
			returnToAlarmMenu(msgID);
			return;
		} // end if
		
		// at least one POI exists that already has an alarm
		// We'll give the user a list of those names
		String[] poiNames = new String[0];
		poiNames = namesList.toArray(poiNames);
		
		// transfer control (explicitly) to CancelAlarmActivity class.
	    Intent intent = new Intent(this, CancelAlarmActivity.class);
	    intent.putExtra("list", poiNames );
	    startActivity(intent);
	} // end clickCancelAlarm()
	
}  // end class AlarmMenuActivity
