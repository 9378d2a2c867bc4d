package com.MideDor.getthere;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.MideDor.ui.Speak;

import java.util.List;

/**
 * Directions menu. Each step asks a question or shows a list, and the answer comes back through
 * onActivityResult under its request code. The chosen start and end are kept in static fields so
 * they outlast each of these round trips.
 */
public class DirectionsMenuActivity extends MenuActivity {

	/**
	 * Set only when the start comes from a POI. It is used only to limit the saved-route end list
	 * to routes from that start.
	 */
	protected static long sNavStartPoiID;
	protected static Point sNavStartPoint;
	protected static PointOfInterest sNavEndPOI;

	// request codes for onActivityResult
	public static final int YN_RECALCULATE = 413; // Ask are you sure you want to recalculate route.
	/**
	 * onActivityResult picks its branch by value alone, so every request code here must stay
	 * distinct.
	 */
	public static final int GET_POI_FOR_NAV_START_REQUEST = 403;
	public static final int GET_POI_FOR_NAV_END_REQUEST = 404;
	public static final int YN_INSTALL_ROUTING_APP = 405; // Ask are you ready to install routing app.
	public static final int YN_TURN_WIFI_ON = 407; // Ask are you ready to turn Wi-Fi on (or not).
	public static final int YN_START_NAV_AT_CURRENT_LOCATION = 408; // Ask whether nav route should start at current location.
	public static final int SAY_NO_SUCH_START_POI_REQUEST = 411; // Tell no such POI is in the list.
	public static final int SAY_END_POI_ERROR_TEXT = 412; // Tell the user they selected a bad end POI
	public static final int SAY_END_POI_ERROR_LIST = 423; // Tell the user they selected a bad end POI from list
	public static final int ASK_DIRECTIONS_TO_THE_ONLY_POI = 414; // Tell the user that to get directions to the only POI, they'll press Get Directions again.
	public static final int YN_NAV_TO_ONLY_POI = 415; // Ask whether to navigate to the only POI.
	public static final int YN_USE_STORED_ROUTE = 416; // Ask user whether to use a stored or saved route.
	public static final int LIST_POI_START_STORED = 417; // User selects a start POI from saved routes only.
	public static final int LIST_POI_END_STORED = 418; // User selects an end POI from saved routes only.
	public static final int YN_GET_START_FROM_LIST = 419; // User is asked whether to get start POI from a list
	public static final int YN_GET_END_FROM_LIST = 420;
	public static final int LIST_POI_START_ALL = 421;
	public static final int LIST_POI_END_ALL = 422;
	public static final int YN_NEW_DIRECTIONS = 424;


	public PointOfInterest getNavEndPOI() {
		return sNavEndPOI;
	}

	public long getNavStartPoiID() {
		return sNavStartPoiID;
	}

	public Point getNavStartPoint() {
		return sNavStartPoint;
	}

	public void setNavEndPOI(PointOfInterest poi) {
		sNavEndPOI = poi;
	}

	public void setNavStartPoiID(long navStartPoiID) {
		sNavStartPoiID = navStartPoiID;
	}

	public void setNavStartPoint(Point navStartPoint) {
		sNavStartPoint = navStartPoint;
	}

	protected void askWhetherToNavToOnlyPOI( ) {
		// find out if the user would like to navigate to the only POI
		askYNquestion(R.string.qNavToOnlyPOI, YN_NAV_TO_ONLY_POI);
	}

	/**
	 * Routes from the current location to the one active POI. The POI is looked up again by name
	 * so the route uses the manager's own object.
	 */
	protected void getDirectionsToOnlyPOI() {
		// There must be exactly one POI.  Create a route to it.
		PoiManager poiMgr = PoiManager.getPoiManager();
		List<PointOfInterest> poiList = PoiManager.getActivePOIs(); 
		// A null or empty list ends in navNeedsPOIs rather than an index error.
		if ( poiList != null && poiList.size() != 0 ) {
			// found one POI to navigate to
			PointOfInterest poi = null;
			String poiName = poiList.get(0).getPOIname();  // get name of only POI on the list
			poi = poiMgr.findPOIbyName(poiName);
			if ( poi != null ) {
				setNavEndPOI(poi);
				// Location is checked before anything is spoken. It is read again after speech
				// ends, so the route starts from the latest fix.
				if ( Gps.getMyLocation() == null ) {
					returnToNavigationMenu(R.string.noLocationToStartNav);
					return;
				}
				NavMessage navMsg = new NavMessage(R.string.navigatingTo);
				navMsg.addParameter(poiName);
				Speak.speakText(this, navMsg.toString(),
						new Runnable() {
					public void run() {
						Location loc = Gps.getMyLocation();
						generateNavRoute(new Point(loc), getNavEndPOI(), null, false, false, false, 0);	
					}
				});
			} else
				returnToNavigationMenu(R.string.poiNotFound); // Should never happen - caller found 1 POI!
		} else // no items displayed AND no error was displayed - internal error!
			returnToNavigationMenu(R.string.navNeedsPOIs);
	}

	/**
	 * The prompt is spoken first and the list opens only when speech ends. listType goes to the
	 * list as "subset" and paramValue as "startPoi". The pick returns under requestCode.
	 */
	public void getPOIfromList(int requestCode, int promptResId, int titleResId, int listType, long paramValue) {

		suppressTitle();
		Speak.speakText(this, promptResId, new UsePoiList(requestCode, titleResId, listType, paramValue));
	}

	/**
	 * Subset values used here: 1 is the whole list, 2 is saved-route starts, and 3 is saved-route
	 * ends for the given start.
	 */
	protected void getStartPOIforSavedRoute() {
		// Do not filter starts by time, distance, cost.
		getPOIfromList(LIST_POI_START_STORED, R.string.poiListStart, R.string.title_poi_list_start, PoiListActivity.SUBSET_START_ROUTE, 0);

	}
	protected void getEndPOIforSavedRoute(long startPoiId) {
		getPOIfromList(LIST_POI_END_STORED, R.string.poiListEnd, R.string.title_poi_list_end, PoiListActivity.SUBSET_END_ROUTE, startPoiId);

	}
	protected void getStartPOIfromWholeList() {
		// Do not filter starts by time, distance, cost.
		getPOIfromList(LIST_POI_START_ALL, R.string.poiListStart, R.string.title_poi_list_start, PoiListActivity.SUBSET_ALL, 0);

	}
	protected void getEndPOIfromWholeList() {
		getPOIfromList(LIST_POI_END_ALL, R.string.poiListEnd, R.string.title_poi_list_end, PoiListActivity.SUBSET_ALL, 0);
	}

	/**
	 * Differs from the other generateNavRoute calls in this class only by passing true as the
	 * fourth argument.
	 */
	protected void getSavedRoute(Point startPoint, PointOfInterest endPoint) {
		generateNavRoute(startPoint,endPoint, null, true, false, false, 0);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directions_menu);
		restoreTitle();
	} // end onCreate

	@Override
	protected void restoreTitle() {
		setTitle(R.string.menu_title_directions_menu);
		super.restoreTitle();
	}

	/**
	 * All four ids must exist in activity_directions_menu, because findViewById results are used
	 * without a null check.
	 */
	@Override
	public void enableTalkBack(boolean wantTalkBackOn) {
		// Enable or disable TalkBack for the menu buttons
		int isImportant;
		if ( wantTalkBackOn )
			isImportant = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
		else
			isImportant = View.IMPORTANT_FOR_ACCESSIBILITY_NO;
		View btn = findViewById(R.id.button_get_directions);
		btn.setImportantForAccessibility(isImportant);
		btn = findViewById(R.id.button_review_directions);
		btn.setImportantForAccessibility(isImportant);
		btn = findViewById(R.id.button_stop_navigation);
		btn.setImportantForAccessibility(isImportant);
		btn = findViewById(R.id.button_exit_menu);
		btn.setImportantForAccessibility(isImportant);


	} // end enable TalkBack

	/**
	 * Checks run in this order: a map, then at least one POI, then an existing route, which leads
	 * to the recalculate question even when only one POI exists. Only after that do the single-POI
	 * and full choices follow.
	 */
	public void clickGetDirections(View view) {
		// clear the title bar since speech may be used.
		suppressTitle();
		if ( Util.getMapName(this) == null) {
			returnToNavigationMenu(R.string.navNeedsMap);
			return;
		}
		boolean haveCurrLoc = ( Gps.getMyLocation() != null );
		boolean canUseInternet = ( isInternetConnection() );
		boolean offlineMode = Util.routingRequiresInternet(this);
		int numPOI =  PoiManager.getPoiManager().getNumPOIs(); 
		if ( numPOI == 0 ) {
			returnToNavigationMenu(R.string.navNeedsPOIs);
			return;
		}
		suppressTitle();

		if (Navigation.isRoute()) {
			askRecalculate();
			return;
		}
		if ( numPOI == 1 ) {
			// Starting from here needs a known location, plus either a connection or routing that
			// works without the Internet.
			if ( haveCurrLoc && ( canUseInternet || !offlineMode ) )
				displayAndStay(R.string.navOnly1POI, ASK_DIRECTIONS_TO_THE_ONLY_POI);
			else
				returnToDirectionsMenu(R.string.navOnly1POIneedGPSorInternet);
			return;
		}
		getDirectionsAllChoices();	
		return;
	}

	/**
	 * Uses the same test as clickGetDirections. Without a location or routing access, the start
	 * must come from a stored route or a picked POI.
	 */
	protected void getDirectionsAllChoices() {
		boolean haveCurrLoc = ( Gps.getMyLocation() != null );
		boolean canUseInternet = ( isInternetConnection() );
		boolean offlineMode = Util.routingRequiresInternet(this);
		if ( haveCurrLoc && ( canUseInternet || !offlineMode ) )
			askWhetherToStartAtCurrentLocation();
		else {
			askWhetherToUseStoredRoute();
		}
		return;	
	}
	protected void askWhetherToStartAtCurrentLocation() {
		askYNquestion(R.string.qStartNavFromCurrentLocation, YN_START_NAV_AT_CURRENT_LOCATION);
	}

	/**
	 * With no saved routes the yes/no question is skipped and a new route is started directly.
	 */
	protected void askWhetherToUseStoredRoute() {
		// If no stored routes yet, have them pick start and end POIs.
		// If saved routes exist, ask whether they want to use one.
		PoiManager poiMgr = PoiManager.getPoiManager();
		if ( poiMgr.getNumSavedRoutes() > 0 ) 
			askYNquestion(R.string.qUseStoredRoute, YN_USE_STORED_ROUTE);
		else
			startGettingNewRoute();
	}

	/**
	 * With no connection, and only when routing needs one, the Wi-Fi question waits until the
	 * spoken notice ends. Otherwise the start POI is asked for.
	 */
	protected void startGettingNewRoute() {
		// Check for Internet connection if needed for routing
		if ( ! isInternetConnection() && Util.routingRequiresInternet(this) ) {
			suppressTitle();
			Speak.speakText(
					this,
					R.string.noInternetConnectionForRouting,
					new Runnable() {
						public void run() {
							// "Would you like to go to Wi-Fi Settings now?"
							askYNquestion(R.string.qGoToWiFiSettings,
									YN_TURN_WIFI_ON);
						}
					});
		} else {
			askWhetherToGetStartFromList();
		}
	}

	protected void askWhetherToGetStartFromList() {
		askYNquestion(R.string.qGetStartFromList, YN_GET_START_FROM_LIST);
	}

	protected void askWhetherToGetEndFromList() {
		askYNquestion(R.string.qGetEndFromList, YN_GET_END_FROM_LIST);
	}

	protected void askRecalculate() {
		askYNquestion(R.string.qRecalculateRoute, YN_RECALCULATE);
	}

	protected void askNewDirections() {
		askYNquestion(R.string.qNewDirections, YN_NEW_DIRECTIONS);
	}

	/**
	 * Navigation stops at once. The start questions begin only after the stopped message finishes
	 * speaking.
	 */
	protected void getNewDirections() {
		// Stop navigation, then ask for new directions

		Navigation.stopNavigation();
		Speak.speakText(this, R.string.stoppedNavigation,
				new Runnable() {
			public void run() {
				// Then ask user for start/end points
				getDirectionsAllChoices();
			}
		});

	}

	/**
	 * The spoken answer returns under GET_POI_FOR_NAV_START_REQUEST, with the name in the "result"
	 * extra.
	 */
	protected void askForNameOfStartPOI() {
		askQuestion(R.string.qPOIforNavStart,
				PoiManager.getPoiManager().getAllPOInames(),
				GET_POI_FOR_NAV_START_REQUEST);
	}

	/**
	 * Returns true only when the POI exists and lies in the current map; then both start point and
	 * start ID are set. On false the user has already been told. Not-found always leads to
	 * SAY_NO_SUCH_START_POI_REQUEST, which asks again by voice even for list picks.
	 */
	public boolean directionsGotStartPOIname(String poiName) {
		// this method is called with the name of the start POI
		boolean ok = true;
		PointOfInterest poi = PoiManager.getPoiManager().findPOIbyName(poiName);

		// the POI should not be null because the user selected it from the list.
		// However, if the user has selected a different current map,
		// the list of POI names will be out of date and the POI will not be found.
		if (poi == null) {
			NavMessage errMsg = new NavMessage(R.string.noPoiForRouting);
			errMsg.addParameter(poiName);
			displayAndStay(errMsg.getText(this), SAY_NO_SUCH_START_POI_REQUEST);
			ok = false;
		} else if (!Navigation.inCurrentMap(poi)) {
			stopWorkingMessage();
			returnToDirectionsMenu(R.string.navStartPoiNotInCurrentMap);
			ok = false;
		} else {
			// The POI itself is stored as the start point, so directionsGotEndPOIname can
			// recognize it with instanceof.
			setNavStartPoint(poi);
			setNavStartPoiID(poi.getID());
		}
		return ok;
	}

	protected void askForNameOfEndPOI() {
		askQuestion(R.string.qPOIforNavEnd,
				PoiManager.getPoiManager().getAllPOInames(),
				GET_POI_FOR_NAV_END_REQUEST);
	}

	/**
	 * requestCode picks the retry after a not-found or same-as-start message.
	 * SAY_END_POI_ERROR_TEXT asks again by voice and SAY_END_POI_ERROR_LIST reopens the whole
	 * list. The end POI is set before the same-start test, so it stays set even when false is
	 * returned.
	 */
	public boolean directionsGotEndPOIname(String poiName, int requestCode) {
		// this method is called when the user makes menu selections
		// with the name of the end POI
		boolean ok = true;
		PointOfInterest poi = PoiManager.getPoiManager().findPOIbyName(poiName); 
		// the POI should not be null because the user selected it from the list.
		// However, if the user has changed the map to a different map,
		// the list of POI names will be out of date and the POI will not be found.
		if (poi == null) {
			NavMessage errMsg = new NavMessage(R.string.noPoiForRouting);
			errMsg.addParameter(poiName);
			displayAndStay(errMsg.getText(this), requestCode);
			ok = false;
		} else if (!Navigation.inCurrentMap(poi)) {
			stopWorkingMessage();
			returnToDirectionsMenu(R.string.navEndPoiNotInCurrentMap);
			ok = false;
		} else {
			setNavEndPOI(poi);
			Point startPOI = getNavStartPoint();
			// Names are compared ignoring case. A start built from the current location is a plain
			// Point and never matches.
			if ( startPOI instanceof PointOfInterest &&
					((PointOfInterest)startPOI).getPOIname().equalsIgnoreCase( poi.getPOIname() ) ) {
				stopWorkingMessage();
				displayAndStay(R.string.navSameStartAndEnd, requestCode);
				ok = false;
			}
		}
		return ok;
	}

	public void clickModifyDirections(View view) {
		if (Navigation.isRoute()) {
			gotoModifyDirections(false);
		} else
			returnToDirectionsMenu(R.string.wasNotNavigating);
	}

	public void clickReviewDirections(View view) {
		// Find out if we're navigating before asking for route instructions!
		if (Navigation.isRoute()) {
			// Runs only while a route exists; the route is described as turns.
			Navigation n = new Navigation(Gps.getMyLocation(), this);
			String routeInstructions = n.getRouteDescription(Navigation.getRoute(), Navigation.RouteDescriptionType.RD_TURNS, true);
			Intent reviewDirectionsList = new Intent(this, ReviewDirectionsActivity.class);
			reviewDirectionsList.putExtra("text", routeInstructions);
			reviewDirectionsList.putExtra("startingNav", false);
			reviewDirectionsList.putExtra("editDirections", false);
			startActivity(reviewDirectionsList);
		} else {
			returnToDirectionsMenu(R.string.wasNotNavigating);
		}
	} // end clickReviewDirections

	/**
	 * Update requests are cleared and navigation stopped before the screen may sleep again. A
	 * retarget is allowed only when street auto-update is on.
	 */
	public void clickStopNavigation(View view) {
		// the Stop Navigation button was clicked
		if (Navigation.isRoute()) {
			AutoUpdate.clearAllUpdateRequests();
			Navigation.stopNavigation();
			Util.updateKeepDeviceAwake(this, false);
			// allow re-target only if street auto-update is ALWAYS on
			if (Navigation.isAutoStreetUpdate()) {
				// allow a retarget when we go back to the main activity.
				AutoUpdate.setStreetUnconditionalUpdate();
				Navigation.initBusMode();
			}
			returnToMainActivity(R.string.stoppedNavigation);
		} else {
			returnToDirectionsMenu(R.string.wasNotNavigating);
		}
	} // end clickStopNavigation

	/**
	 * Each handled code returns after its step. Codes not matched here go to MenuActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if ( requestCode == YN_RECALCULATE ) {
			// Did the user answer Yes or No about recalculation?
			if (resultCode == RESULT_OK)   
				recalculateRoute(false);  // Not silent.
			else {
				// ask the user whether to get new directions
				askNewDirections();
			}
			return;
		}
		// Only a Yes leads on to new directions.
		if ( requestCode == YN_NEW_DIRECTIONS ) {
			// Did the user answer Yes or No about new directions?
			if (resultCode == RESULT_OK)  
				// Yes. Get new directions.				
				getNewDirections();
			else
				return;
		}	
		if ( requestCode == ASK_DIRECTIONS_TO_THE_ONLY_POI ) {
			askWhetherToNavToOnlyPOI();
			return;
		}
		if ( requestCode == YN_NAV_TO_ONLY_POI ) {
			if ( resultCode == RESULT_OK ) {
				getDirectionsToOnlyPOI();  // Will go to DirectionsMenu if problem occurs.
			}
			return;
		}
		if ( requestCode == YN_USE_STORED_ROUTE ) {
			if ( resultCode == RESULT_OK ) {
				// They want to get a stored route.  Ask for start POI of the route.
				getStartPOIforSavedRoute();  // listType == 2
			} else {
				// They do not want to get a stored route.  Ask for start POI to create route.
				startGettingNewRoute();
			}
			return;
		}
		// List picks carry the name in "resultPOI", spoken answers in "result". After the spoken
		// confirmation, the end list is limited to saved routes from this start ID.
		if ( requestCode == LIST_POI_START_STORED ) {
			stopWorkingMessage();
			if ( resultCode == RESULT_OK ) {	
				// POI name is in Intent "resultPOI"
				String selectedPoi = data.getStringExtra("resultPOI");
				// directionsGotStartPOIname issues error or setNavStartPoint()
				if ( directionsGotStartPOIname(selectedPoi) ) {
					// speak to user the selection made
					NavMessage navMsg = new NavMessage(R.string.confirmStartPoi);
					navMsg.addParameter( selectedPoi );
					Runnable runAfterSpeaking = new Runnable() {
						public void run() {
							 getEndPOIforSavedRoute(getNavStartPoiID());
						}
					};
					Speak.speakText(this, navMsg.toString(), runAfterSpeaking);

				} 
			} else {
				// No selection was made.  Go back to DirectionsMenu with message.
				returnToDirectionsMenu(R.string.navStartPoiNotSelected);
			}
			return;
		}

		// The saved route is requested only after the end is confirmed aloud.
		if ( requestCode == LIST_POI_END_STORED ) {
			stopWorkingMessage();
			if ( resultCode == RESULT_OK ) {	
				// POI name is in Intent "resultPOI"
				String selectedPoi = data.getStringExtra("resultPOI");
				// directionsGotEndPOIname issues error or setNavEndPOI()
				if ( directionsGotEndPOIname(selectedPoi, SAY_END_POI_ERROR_LIST) ) {
					// speak to user the selection made
					NavMessage navMsg = new NavMessage(R.string.confirmEndPoi);
					navMsg.addParameter( selectedPoi );
					Runnable runAfterSpeaking = new Runnable() {
						public void run() {
							getSavedRoute(getNavStartPoint(), getNavEndPOI());	
						}
					};
					Speak.speakText(this, navMsg.toString(), runAfterSpeaking);

				} 
			} else {
				// No selection was made.  Go back to DirectionsMenu with message.
				returnToDirectionsMenu(R.string.navEndPoiNotSelected);
			}
			return;
		}
		
		if ( requestCode == YN_GET_START_FROM_LIST) {
			if ( resultCode == RESULT_OK ) {
				// get start/end from whole list, not just those with saved routes
				getStartPOIfromWholeList();
			} else {
				// They do not want to get from a list.
				// Ask for start POI by voice to create route.
				askForNameOfStartPOI();
			}
			return;
		}
		
		// After the start is confirmed aloud, the user chooses between the list and voice for the
		// end.
		if ( requestCode == LIST_POI_START_ALL ) {
			stopWorkingMessage();
			if ( resultCode == RESULT_OK ) {	
				// POI name is in Intent "resultPOI"
				String selectedPoi = data.getStringExtra("resultPOI");
				// directionsGotStartPOIname issues error or setNavStartPoint()
				if ( directionsGotStartPOIname(selectedPoi) ) {
					// speak to user the selection made
					NavMessage navMsg = new NavMessage(R.string.confirmStartPoi);
					navMsg.addParameter( selectedPoi );
					Runnable runAfterSpeaking = new Runnable() {
						public void run() {
							// ask whether to get end from list or say
							askWhetherToGetEndFromList();
						}
					};
					Speak.speakText(this, navMsg.toString(), runAfterSpeaking);

				} 
			} else {
				// No selection was made.  Go back to DirectionsMenu with message.
				returnToDirectionsMenu(R.string.navStartPoiNotSelected);
			}
			return;
		}
		
		// Restores the title before the end list or end question follows.
		if ( requestCode == YN_GET_END_FROM_LIST) {
			stopWorkingMessage();
			restoreTitle();
			if ( resultCode == RESULT_OK ) {
				// get start/end from whole list, not just those with saved routes
				getEndPOIfromWholeList();
			} else {
				// They do not want to get from a list.
				// Ask for end POI by voice to create route.
				askForNameOfEndPOI();
			}
			return;
		}
		
		// Whole-list errors come back as SAY_END_POI_ERROR_LIST, which reopens this same list.
		if ( requestCode == LIST_POI_END_ALL ) {
			if ( resultCode == RESULT_OK ) {	
				// POI name is in Intent "resultPOI"
				String selectedPoi = data.getStringExtra("resultPOI");
				// directionsGotEndPOIname issues error or setNavEndPOI()
				if ( directionsGotEndPOIname(selectedPoi, SAY_END_POI_ERROR_LIST) ) {
					// speak to user the selection made
					NavMessage navMsg = new NavMessage(R.string.confirmEndPoi);
					navMsg.addParameter( selectedPoi );
					Runnable runAfterSpeaking = new Runnable() {
						public void run() {
							// create the route to the end point
							generateNavRoute(getNavStartPoint(), getNavEndPOI(), null, false, false, false, 0);
							} // end run
					};
					Speak.speakText(this, navMsg.toString(), runAfterSpeaking);

				} 
			} else {
				// No selection was made.  Go back to DirectionsMenu with message.
				returnToDirectionsMenu(R.string.navEndPoiNotSelected);
			}
			return;
		}
		

		// A Yes stores a plain Point from the current location as the start, so no start ID is set
		// on this path.
		if ( requestCode == YN_START_NAV_AT_CURRENT_LOCATION ) {
			// Did the user answer Yes or No about using current location?
			if (resultCode == RESULT_OK) {   // User wants to navigate from current location to end POI
				Location currLoc = Gps.getMyLocation();
				Point startPt = new Point(currLoc);  // use the current location as starting point
				setNavStartPoint(startPt);
				askWhetherToGetEndFromList();
				return;
			} else {	// User does not want to navigate from current location
				// Ask whether to use a stored route
				askWhetherToUseStoredRoute();
				return;
			}
		}

		if ( requestCode == YN_INSTALL_ROUTING_APP ) {
			// Did the user answer Yes or No about loading the routing app?
			if ( resultCode == RESULT_OK)   
				installRoutingApp();
			else {
				// If they don't load the routing app, we're stuck.  Return to Main Menu.
				returnToMainActivity();
			}
			return;
		}

		// After the start is accepted from a spoken answer, the user still chooses list or voice
		// for the end.
		if ( requestCode == GET_POI_FOR_NAV_START_REQUEST  )   {
			if ( resultCode == RESULT_OK ) {	
				// POI name is in Intent "result"
				String poiName = data.getStringExtra("result");
				if ( directionsGotStartPOIname(poiName) )
					askWhetherToGetEndFromList();
			} else {
				// No selection was made.  Go back to DirectionsMenu with message.
				returnToDirectionsMenu(R.string.navStartPoiNotSelected);
			}
			return;
		}

		if ( requestCode == GET_POI_FOR_NAV_END_REQUEST  )   {
			if ( resultCode == RESULT_OK ) {	
				// POI name is in Intent "result"
				String poiName = data.getStringExtra("result");
				// Unlike the list paths, the route is built at once, without a spoken
				// confirmation.
				if ( directionsGotEndPOIname(poiName, SAY_END_POI_ERROR_TEXT) ) {
					// after both start and end POI are okay, try to create a route
					generateNavRoute(getNavStartPoint(), getNavEndPOI(), null, false, false, false, 0);	
				}
			} else {
				// No selection was made.  Go back to DirectionsMenu with message.
				returnToDirectionsMenu(R.string.navEndPoiNotSelected);
			}
			return;
		}

		// Wi-Fi settings open only after the instructions finish speaking.
		if ( requestCode == YN_TURN_WIFI_ON ) {
			restoreTitle();
			// Did the user answer Yes or No about turning Wi-Fi on?
			if (resultCode == RESULT_OK) {   
				// give instructions, then take the user there
				Runnable runAfterSpeaking = new Runnable() {
					public void run() {
						// go to Wi-Fi settings
						goToWiFiSettings();
					}
				};
				Speak.speakText(this, R.string.afterWiFi, runAfterSpeaking);
				return;
			}
		}


		if ( requestCode == SAY_NO_SUCH_START_POI_REQUEST) {
			// could not find the name of the start POI.
			// ask for it again; allow them to get another POI or cancel
			askForNameOfStartPOI();
			return;
		}

		if ( requestCode == SAY_END_POI_ERROR_TEXT ) {
			// asked for the end POI but it was not found.
			// ask for it again
			askForNameOfEndPOI();
			return;
		}
		
		// Errors from any end list reopen the whole list, not the saved-route list.
		if ( requestCode == SAY_END_POI_ERROR_LIST) {
			// asked for end POI but error occurred.  Ask for it again.
			getEndPOIfromWholeList();
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds the list request until speech ends; all values are fixed when it is built.
	 */
	protected class UsePoiList implements Runnable {
		protected int mRequestCode;
		protected int mListTitle;
		protected int mSubset;
		protected long mStartPoi;

		public UsePoiList(int requestCode, int listTitle, int listSubset, long startPoi) {
			mRequestCode = requestCode;
			mListTitle = listTitle;
			mSubset = listSubset;
			mStartPoi = startPoi;
		}

		/**
		 * PoiListActivity reads the extras "title", "subset" and "startPoi". Its result comes back
		 * under mRequestCode.
		 */
		public void run() {
			Intent i = new Intent(DirectionsMenuActivity.this, PoiListActivity.class );
			i.putExtra("title", mListTitle);
			i.putExtra("subset", mSubset);
			i.putExtra("startPoi", mStartPoi);
			startActivityForResult(i, mRequestCode);
		}

	}
} // end class DirectionsMenuActivity
