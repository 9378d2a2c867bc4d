package com.MideDor.getthere;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.MideDor.ui.Speak;
import com.MideDor.ui.YesNoActivity;

/**
 * The PoiMenuActivity handles the presentation of the POI menu.
 * <br><br>
 * The caller of this activity starts it with a value for EXTRA_POI_NAME,
 *  with the name of the POI to alter, delete, etc.
 */
public class PoiMenuActivity extends MenuActivity {
	
	// Debugging.
	public static final String TAG = "GT";
	
	// ================================
	// Activity lifecycle.
	// ================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before enableAlarmItems(), which looks up its buttons.
		setContentView(R.layout.activity_poi_menu);
		enableAlarmItems();
		
		// Display the name of the POI in the title.
		restoreTitle();
	}
	
	/**
	 * The title displays a nav message, so we need to set up
	 *  the title internally, as well as set the GUI to present
	 *  the title.
	 */
	protected void restoreTitle()
	{
		// The intent's name becomes the current name. A rename updates it later.
		String poiName = getIntent().getStringExtra(EXTRA_POI_NAME);
		setCurrentPOIname(poiName);
		
		// Generate the message.
		NavMessage navMess = new NavMessage(R.string.menu_title_poi);
		navMess.addParameter(getCurrentPOIname());
		
		// Get the string text for the message.
		String message = navMess.getText(this);
		
		// Show the message.
		setTitle(message);
	}
	
	/**
	 * Hides one of the POI alarm items, based on whether
	 *  the POI has a current alarm.
	 */
	protected void enableAlarmItems()
	{
		View setAlarm = findViewById(R.id.button_set_poi_alarm);
		View cancelAlarm = findViewById(R.id.button_cancel_poi_alarm);
		
		// Get the POI name.
		Intent intent = getIntent();
		String sPOIname = intent.getStringExtra(PoiMenuActivity.EXTRA_POI_NAME);
		PoiManager pMgr = PoiManager.getPoiManager();
		// A missing or unknown name counts as having no alarm, so the set-alarm button is shown.
		PointOfInterest poi = pMgr.findPOIbyName(sPOIname);
		
		// If POI has an alarm, we can cancel.  Otherwise,
		//  we can set it.  Show that item, then
		//  hide the other.
		boolean hasAlarm = (poi != null) && pMgr.isAlarm(poi);
		if (hasAlarm)
		{
			// INVISIBLE keeps the hidden button's space, so the layout does not shift between the
			// two states.
			setAlarm.setVisibility(View.INVISIBLE);
			cancelAlarm.setVisibility(View.VISIBLE);
		}
		else
		{
			setAlarm.setVisibility(View.VISIBLE);
			cancelAlarm.setVisibility(View.INVISIBLE);
		}
	}
	
	// ================================
	// Fields that represent instance variables.
	// ================================
	
	/** Current name of POI. */
	public String getCurrentPOIname() { return mCurrentPOIname; }
	protected String mCurrentPOIname;
	
	/** Used to pass new POI name from asking-procedure to rename-procedure. */
	public String getNewPOIName() { return mNewPOIname; }
	protected String mNewPOIname;
	
	// ================================
	// Handling results for Activity.
	// ================================
	
	// Requests to other activities.
	public static final int GET_NEW_POI_NAME_REQUEST = 500;
	/**
	 * Codes not matched in onActivityResult() go to super.onActivityResult().
	 */
	public static final int YN_CONFIRM_DELETE_POI = 501;
	public static final int YN_INSTALL_ROUTING_APP = 502;
	
	public static final String EXTRA_POI_NAME = "PoiName";
	
	public void setCurrentPOIname(String poiName)
	{
		mCurrentPOIname = poiName;
	}
	
	public void setNewPOIName(String poiName)
	{
		mNewPOIname = poiName;
	}
	
	/**
	 * Stores or operates on data returned from a called Activity.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (requestCode == GET_NEW_POI_NAME_REQUEST)
		{
			// The typed name arrives under the "result" extra and is normalized before any
			// comparison.
			if (resultCode == RESULT_OK)
			{
				// Retrieve the new POI name.
				String newPOIname = Util.normalizePoiName(data.getStringExtra("result"));
				setNewPOIName(newPOIname);
				
				// Test meaning of the response.
				gotNewPoiName(newPOIname);
			}
			else
			{
				// Cancelled.
				returnToPlaceMenu(R.string.poiNotRenamed);
			}
			return;
		}
		
		if (requestCode == YN_CONFIRM_DELETE_POI)
		{
			if (resultCode == RESULT_OK)
			{
				deletePOI();
			}
			else
			{
				returnToPlaceMenu(R.string.poiNotDeleted);
			}
			return;
		}
		
		/** User was asked to confirm installation of routing app. */
		if (requestCode == YN_INSTALL_ROUTING_APP)
		{
			if (resultCode == RESULT_OK)
			{
				// Install the routing app.
				installRoutingApp();
			}
			else
			{
				// Go back to the main activity.
				returnToMainActivity();
			}
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ================================
	// Click handlers.
	// ================================
	
	/**
	 * Starts renaming the POI by asking for its new name.
	 */
	public void clickRenamePOI(View view)
	{
		// Suppress the title until we hear the result of this method.
		suppressTitle();
		
		// Ask the name of the new POI name.
		askForNewNameOfPOI();
	}
	
	/**
	 * Asks the user for the new name of the POI, if the POI
	 *  is to be renamed.
	 */
	protected void askForNewNameOfPOI()
	{
		// The answer returns through onActivityResult() under GET_NEW_POI_NAME_REQUEST.
		askQuestion(R.string.qPOInewName, null, GET_NEW_POI_NAME_REQUEST);
	}
	
	/**
	 * Report to USER whether this POI was renamed successfully.
	 * 
	 * @param poiName	The new name of the POI.
	 */
	protected void gotNewPoiName(String poiName)
	{
		// Compares against the current name, not the intent extra, so a second rename in the same
		// session starts from the latest name.
		String POIname = getCurrentPOIname();
		
		// If the name was not changed, send message.
		if (poiName.equalsIgnoreCase(POIname))
		{
			// The comparison ignores case, so a change in case only counts as unchanged and
			// nothing is written.
			Speak.speakText(this, R.string.notRenamed);
			restoreTitle();
			return;
		}
		
		// If the name is a duplicate, repeat the loop.
		boolean duplicate = (PoiManager.getPoiManager().findPOIbyName(poiName) != null);
		// The duplicate check also ignores case, matching findPOIbyName(). The question is asked
		// again only after the message has been spoken.
		if (duplicate)
		{
			Speak.speakText(this, R.string.duplicatePOIname, new Runnable()
			{
				public void run()
				{
					askForNewNameOfPOI();
				}
			});
			return;
		}
		
		// Rename the POI.
		PoiManager.getPoiManager().renamePOI(POIname, poiName);
		// The sentence takes the old name first, then the new one.
		NavMessage ourSentence = new NavMessage(R.string.poiRenamed);
		ourSentence.addParameter(POIname);
		ourSentence.addParameter(poiName);
		returnToPlaceMenu(ourSentence);
		
		// Store the name of the new POI as the current POI name.
		setCurrentPOIname(poiName);
	}

	/**
	 * Asks the user whether it is okay to delete the
	 *  given POI.  The answer is handled in onActivityResult().
	 */
	public void clickDeletePOI(View view)
	{	
		// Start activity to confirm that we wish to delete this POI.
		String POIname = getIntent().getStringExtra(EXTRA_POI_NAME);
		NavMessage navMess = new NavMessage(R.string.qConfirmDeletePoi);
		navMess.addParameter(POIname);
		String question = navMess.toString();
		Intent intent = new Intent(this, YesNoActivity.class);
		intent.putExtra("question", question);
		// The answer is handled under YN_CONFIRM_DELETE_POI. Nothing is deleted until the user
		// agrees.
		this.startActivityForResult(intent, YN_CONFIRM_DELETE_POI);
	}
	
	/**
	 * Deletes the given POI, then returns to the place menu.
	 */
	protected void deletePOI()
	{
		// POI name.
		Intent intent = getIntent();
		String POIname = intent.getStringExtra(EXTRA_POI_NAME);
		
		// Delete the POI from the database, if we can.
		PoiManager.getPoiManager().deletePOI(POIname);
		NavMessage navMess = new NavMessage(R.string.poiDeleted);
		navMess.addParameter(POIname);
		returnToPlaceMenu(navMess);
	}
	
	/**
	 * Sets an alarm for the given POI.
	 */
	public void clickSetPOIalarm(View view)
	{
		String poiName = getIntent().getStringExtra(PoiMenuActivity.EXTRA_POI_NAME);
		boolean success = setAlarm(poiName, true);
		if (success)
		{
			NavMessage navMess = new NavMessage(R.string.poiAlarmSet);
			navMess.addParameter(poiName);
			returnToPlaceMenu(navMess);
		}
		else
		{
			Speak.speakText(this, R.string.poiNotFound);
		}
	}
	
	/**
	 * Cancels the alarm for the given POI, if it had one.
	 */
	public void clickCancelPOIalarm(View view)
	{
		String poiName = getIntent().getStringExtra(PoiMenuActivity.EXTRA_POI_NAME);
		boolean success = cancelAlarm(poiName);
		if (success)
		{
			NavMessage navMess = new NavMessage(R.string.poiAlarmCancelled);
			navMess.addParameter(poiName);
			returnToPlaceMenu(navMess);
		}
		else
		{
			Speak.speakText(this, R.string.poiNotFound);
		}
	}
	
	/**
	 * Gets the POIname and starts routing to that POI's location,
	 *  based on where the user is at for the start location.
	 */
	public void clickNavToPOI(View view)
	{
		// Get the POI name.
		Intent intent = getIntent();
		String POIname = intent.getStringExtra(EXTRA_POI_NAME);
		PoiManager pMgr = PoiManager.getPoiManager();
		PointOfInterest poi = pMgr.findPOIbyName(POIname);
		// The POI is checked before the location fix, so an unknown name is reported even without
		// GPS.
		if (poi == null)
		{
			Speak.speakText(this, R.string.poiNotFound);
			return;
		}
		
		// The route starts at the current location.
		Location loc = Gps.getMyLocation();
		if (loc == null)
		{
			returnToPlaceMenu(R.string.noLocationToStartNav);
			return;
		}
		
		// If we get to here, we are ready to start routing.
		Point startPoint = new Point(loc);
		generateNavRoute(startPoint, poi, null, false, false, false, 0);
	}
	
	/** Asks if it is okay to install routing app. */
	protected void askToInstallRoutingApp()
	{
		// We cannot route, we must ask permission to install app.
		// The caller expects result on this call.
		askYNquestion(R.string.qInstallRoutingApp, YN_INSTALL_ROUTING_APP);
	}
	
	/**
	 * Goes to the Places menu.
	 */
	public void clickGoToPlacesMenu(View view)
	{
		goToPlaceMenu();
	}
	
	/**
	 * States the distance and direction of the POI from the current location.
	 */
	public void clickDistanceFromPOI(View view)
	{
		// From the current location, message the POI location.
		Location loc = Gps.getMyLocation();
		if (loc == null)
		{
			returnToPlaceMenu(R.string.noLocation);
			return;
		}
		
		// Get the POI name.
		Intent intent = getIntent();
		String POIname = intent.getStringExtra(PoiMenuActivity.EXTRA_POI_NAME);
		PoiManager pMgr = PoiManager.getPoiManager();
		PointOfInterest poi = pMgr.findPOIbyName(POIname);
		if (poi == null)
		{
			Speak.speakText(this, R.string.poiNotFound);
			return;
		}
		
		// Get the distance to the POI.
		double distance = poi.distanceTo(loc);
		// Distance and bearing are both computed from the POI toward the current location.
		double bearing = poi.bearingTo(loc);
		String cardinal = Util.getCompassDirectionWord(bearing, this);
		
		// Message the distance and direction from POI.
		String dist = Util.formatDistance(this, distance);
		NavMessage navMess = new NavMessage(R.string.distanceToPOI);
		navMess.addParameter(dist);
		navMess.addParameter(cardinal);
		navMess.addParameter(POIname);
		navMess.addGrammaticalTransformation(R.array.xCompassDirections);
		
		// Reports through returnToPoiMenu(), unlike the other handlers here, which use
		// returnToPlaceMenu().
		returnToPoiMenu(navMess);
	}
	
	/**
	 * Help for the POI menu; currently does nothing.
	 */
	public void clickHelp(View view)
	{
	}
}
