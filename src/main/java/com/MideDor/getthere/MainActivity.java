/*
 * Runs the main screen of a spoken navigation aid. On creation it walks a cycle of runtime
 * permission requests, then starts speech, Bluetooth, GPS, points of interest and the map once per
 * process. A where-am-I request, manual or from AutoUpdate, runs doWhereAmI on a WhereAmIThread,
 * which builds route or location text from Navigation, adds POIs and a stale-fix notice, and hands
 * it to displayTextOnUiThread. After the text is spoken, PostGuidanceRunnable either recalculates
 * the route or recreates the activity and shows the text again through the static
 * sTextToRedisplay. Static flags carry startup and permission state across recreation.
 */
package com.MideDor.getthere;

import static com.MideDor.getthere.MainActivity.PERMISSION_TO_REQUEST.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.MideDor.ui.Audio;
import com.MideDor.ui.Bluetooth;
import com.MideDor.ui.Speak;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends BaseActivity
    {
	/**
	 * Distance limit used by getDescriptionOfPOIs to mention any active POI when nearby mentions
	 * are requested, compared with PointOfInterest.distanceTo.
	 */
	final static double THRESHOLD_NEARBY_POI = 50;
	/**
	 * Fix age in whole seconds at which getStaleLocationDisclaimer adds an age notice;
	 * locationIsStale needs an age above it.
	 */
	final static long STALE_LOCATION_THRESHOLD = 10;	// seconds

	final static String DEAD_END_TEXT = "the end of the street";
	/**
	 * Request codes passed to askYNquestion; onActivityResult matches YN_TURN_GPS_ON and
	 * YN_RECALCULATE_ROUTE.
	 */
	final static int YN_TURN_GPS_ON = 300;
	final static int YN_TURN_WIFI_ON = 301;
	final static int YN_RECALCULATE_ROUTE = 302;

	/**
	 * Request codes given to the Util request helpers; onRequestPermissionsResult switches on them
	 * to record each answer.
	 */
	final static int REQUEST_PERM_LOCATION = 1;
	final static int REQUEST_PERM_BACKGROUND_LOCATION = 2;
	final static int REQUEST_PERM_STORAGE = 3;
	final static int REQUEST_PERM_MICROPHONE = 4;
	final static int REQUEST_PERM_INIT_GPS = 5;

	public enum PERMISSION_TO_REQUEST {
		P_LOCATION,
		P_BACKGROUND_LOCATION,
		P_STORAGE,
		P_MICROPHONE
	}
	/**
	 * Current position in the permission cycle; starting at background location makes the first
	 * step of setNextPermissionToRequest look at P_LOCATION.
	 */
	protected PERMISSION_TO_REQUEST mCurrentPermissionToRequest = P_BACKGROUND_LOCATION;
	
	private static final String TAG = "GT";

	protected static boolean sStartingUp = true;
	/**
	 * Static so it survives activity recreation; afterPermissions clears it after the one-time
	 * doAppStartUp.
	 */
	private static boolean sAppStartUp = true;

	/**
	 * Result of the latest doWhereAmI run and the location it described, written even when a
	 * bus-mode run had nothing to say.
	 */
	protected String mLastDescription;
	protected Location mLastDescribedLocation = null;
	/**
	 * Carries the arguments of one request so doWhereAmI runs off the UI thread; its results reach
	 * the screen through runOnUiThread.
	 */
	protected class WhereAmIThread extends Thread
		{
		protected Location mCurrentLocation;
		protected AutoUpdate mConditions;
		protected boolean mVibrate;
		protected boolean mManual;

		public WhereAmIThread(Location currentLocation, AutoUpdate conditions, boolean vibrate, boolean manual)
			{
			mCurrentLocation = currentLocation;
			mConditions = conditions;
			mVibrate = vibrate;
			mManual = manual;
			}

		/**
		 * Form used for manual requests from clickWhereAmI; it never vibrates.
		 */
		public WhereAmIThread(Location currentLocation, AutoUpdate conditions, boolean manual)
			{
			mCurrentLocation = currentLocation;
			mConditions = conditions;
			mVibrate = false;
			mManual = manual;
			}

		@Override
		public void run()
			{
			doWhereAmI(mCurrentLocation, mConditions, mVibrate, mManual);
			}
		}

	/**
	 * Builds one announcement: route guidance plus alarm POIs when a route is active, otherwise a
	 * where-am-I description plus POIs. Bus mode without a route (skip_short) asks Navigation for
	 * short output only; if that is null or empty the run fast-forwards, handing the conditions
	 * back to AutoUpdate and clearing its pending flag without vibrating, copying or speaking.
	 */
	public void doWhereAmI(Location currentLocation, AutoUpdate conditions, boolean vibrate, boolean manual)
		{
		boolean fastForward = false;
		boolean has_bearing = currentLocation.hasBearing();
		boolean skip_short = (enabledBusMode() && !Navigation.isRoute());
		String announcement;
		boolean recalculate_route = false;
		
		// Built per call around this fix; the text methods and getForceRecalculateRoute below are
		// read from this one object.
		Navigation navigation = new Navigation(currentLocation, this);

		// The working message brackets only the text-building step and is stopped before anything
		// is displayed.
		startWorkingMessage();

		if (Navigation.isRoute())
			{
			NavAutoUpdate nav_conditions = null;
			// Route text takes the navigation form of the conditions; with no conditions it gets
			// null.
			if (conditions != null)
				nav_conditions = conditions.returnAsNavUpdate();
			announcement = navigation.getNavigationText(Navigation.getRoute(), nav_conditions, manual);
			// With a route only alarm POIs are added, never plain nearby ones; an empty result
			// adds nothing.
			String poi_info = getDescriptionOfPOIs(currentLocation, false);
			if (poi_info != null)
				{
				if (!poi_info.equals(""))
					announcement += " " + poi_info;
				}
			recalculate_route = navigation.getForceRecalculateRoute();
			}
		else
			{
			announcement = navigation.getWhereAmItext(manual, skip_short, conditions);
			// Example: bus mode, no route, and Navigation returns an empty string, so fastForward
			// is true and nothing is shown or spoken.
			fastForward = skip_short && (announcement == null || (announcement.length() == 0));
			PreferenceManager.getDefaultSharedPreferences(this);
			if (!skip_short)
				{
				// Without a route, POIs within THRESHOLD_NEARBY_POI are also added when that
				// setting is on.
				String poi_info = getDescriptionOfPOIs(currentLocation, enabledNearbyPOIsNotNav());
				if (poi_info != null && !poi_info.equals(""))
					announcement += " " + poi_info;
				}
			}
		
		stopWorkingMessage();

		// Capitalisation and the stale-fix notice apply only to full descriptions; the notice goes
		// in front and ends in its own space.
		if (!skip_short)
			{
			announcement = Util.initalCap(announcement);
			String disclaimer = getStaleLocationDisclaimer(currentLocation);
			if (disclaimer != null)
				announcement = disclaimer + announcement;
			}

		// A skipped run returns its conditions to AutoUpdate instead of using them up.
		if (fastForward)
			AutoUpdate.setConditions(conditions);

		if (!fastForward)
			{
			if (vibrate)
				Util.vibrate(this);
			try
				{
				// Both the triggering conditions and AutoUpdate's current ones go into the
				// clipboard text; any failure is logged and the announcement still goes ahead.
				Navigation.copyNavInfoToClipboard(this, currentLocation, conditions, AutoUpdate.getConditions(), announcement);
				}
			catch (Exception e)
				{// just ignore it
				Log.e(TAG, "Error while copying info to clipboard: " + e);
				}
			}
		mLastDescribedLocation = currentLocation;
		mLastDescription = announcement;
		// The timestamp is refreshed here and again in PostGuidanceRunnable after speaking;
		// display is posted to the UI thread because this method runs on a worker thread.
		if (!fastForward)
			{
			AutoUpdate.updateMostRecentUpdateTimestamp();
			displayTextOnUiThread(announcement, true, new PostGuidanceRunnable(announcement, recalculate_route));
			}
		if (fastForward)
			AutoUpdate.clearPendingMessageFlag();
		// Recorded on every run, fast-forwarded or not.
		Util.setRecentLocation(this, currentLocation);
		}

	/**
	 * Static because recreate builds a new activity instance; the new instance reads it in
	 * redisplayText during afterPermissions.
	 */
	private static String sTextToRedisplay;
	private void recreateAndRedisplay(String text)
		{
		sTextToRedisplay = text;
		recreate();
		}
	/**
	 * Shows the saved text once and clears it, so a later recreation does not repeat it.
	 */
	private void redisplayText()
		{
		if (sTextToRedisplay != null)
			{
			displayText(sTextToRedisplay);
			sTextToRedisplay = null;
			}
		}
	/**
	 * Runs after an announcement has been spoken. When Navigation asked for a new route it speaks
	 * a notice and then recalculates; otherwise it clears AutoUpdate's pending flag and update
	 * messages and rebuilds the screen with the announcement still shown.
	 */
	protected class PostGuidanceRunnable implements Runnable
		{
		protected String mAnnouncementText;
		protected boolean mForceRecalculateRoute;
		
		public PostGuidanceRunnable(String announcementText, boolean forceRecalculateRoute)
			{
			mAnnouncementText = announcementText;
			mForceRecalculateRoute = forceRecalculateRoute;
			}
		@Override
		public void run()
			{
			AutoUpdate.updateMostRecentUpdateTimestamp();
			if (mForceRecalculateRoute)
				{
				Speak.speakText(MainActivity.this, R.string.recalculatingRoute, new Runnable()
					{
					public void run()
						{
						recalculateRoute(true);
						}
					});
				}
			else
				{
				AutoUpdate.clearPendingMessageFlag();
				AutoUpdate.clearUpdateMessages();
				restoreTitle();
				recreateAndRedisplay(mAnnouncementText);
				}
			}
		}

	/**
	 * Whole seconds from fix time to now, truncated; example: 10999 ms gives 10, which is not
	 * above the threshold of 10, so the fix still counts as fresh.
	 */
	public boolean locationIsStale(Location location)
		{
		long location_time = location.getTime();
		long now = new Date().getTime();		// 1/1000 second resolution
		long seconds_elapsed = (now - location_time) / 1000;	// convert to seconds
		return (seconds_elapsed > STALE_LOCATION_THRESHOLD);
		}
	/**
	 * Returns null for fixes under 10 seconds old, else a localized age notice with a trailing
	 * space. Example: 45 s uses the seconds form with 45; 90 s uses the single-minute form; 150 s
	 * gives minutes = 150 / 60 = 2 with the plural minutes form. Unlike locationIsStale, exactly
	 * 10 s already gets a notice.
	 */
	public String getStaleLocationDisclaimer(Location location)
		{
		String result = null;
		long location_time = location.getTime();
		long now = new Date().getTime();		// 1/1000 second resolution
		long seconds_elapsed = (now - location_time) / 1000;	// convert to seconds
		if (seconds_elapsed >= STALE_LOCATION_THRESHOLD)
			{
			NavMessage msg;
			if (seconds_elapsed < 60)
				{
				msg = new NavMessage(R.string.staleLocationSeconds);
				msg.adjustForPlurals(R.string.pluralTemplateSeconds, R.plurals.seconds, seconds_elapsed);
				msg.addParameter(seconds_elapsed);
				}
			else if (seconds_elapsed < 120)
				{
				msg = new NavMessage(R.string.staleLocationMinute);
				}
			else
				{
				long minutes = seconds_elapsed / 60;
				msg = new NavMessage(R.string.staleLocationMinutes);
				msg.adjustForPlurals(R.string.pluralTemplateMinutes, R.plurals.minutes, minutes);
				msg.addParameter(minutes);
				}
			result = msg.toString(this) + " ";
			}
		return result;
		}

	/**
	 * Lists each active POI that is an alarm within PoiManager's initial alarm distance, or, when
	 * also_nearby is set, any active POI within THRESHOLD_NEARBY_POI, as distance, compass
	 * direction and name. Entries are joined by the localized word for and, then wrapped in the
	 * opening phrase and a closing period and space; with no match it returns an empty string, not
	 * null.
	 */
	public String getDescriptionOfPOIs(Location current_location, boolean also_nearby)
		{
		String descr = "";
		PoiManager pm = PoiManager.getPoiManager();

		List<PointOfInterest> active_pois = PoiManager.getActivePOIs();
		Iterator<PointOfInterest> iter = active_pois.iterator();
		while (iter.hasNext())
			{
			PointOfInterest poi = iter.next();
			boolean is_alarm = pm.isAlarm(poi);
			double dist = poi.distanceTo(current_location);
			if ((is_alarm && dist <= PoiManager.getInitialAlarmDistance()) || (also_nearby && (dist <= THRESHOLD_NEARBY_POI)))
				{
				float bearing_to = poi.bearingTo(current_location);
				String direction = Util.getCompassDirectionWord(bearing_to, this);
				String txt_distance = Util.formatDistance(this, dist);
				NavMessage msg = new NavMessage(R.string.distanceFromPOI);
				msg.addParameter(txt_distance);
				msg.addParameter(direction);
				msg.addParameter(poi.getPOIname());
				msg.addGrammaticalTransformation(R.array.xCompassDirections);
				String sDist = msg.toString();
				if (descr.equals(""))
					descr = sDist;
				else
					descr += " " + Util.getContext().getResources().getString(R.string.and) + " " + sDist;
				}
			}
		if (!descr.equals(""))
			descr = getResources().getString(R.string.beginningOfNearbyPois) + " " + descr + ". ";
		return descr;
		}
		
	/**
	 * When getAlarmText produced text, vibrates and speaks it; once speech ends, AutoUpdate's
	 * alarm messages and pending flag are cleared.
	 */
	public void triggerPoiAlarms()
		{
		String alarms = getAlarmText(Gps.getMyLocation());
		if (alarms != "")
			{
			Util.vibrate(this);
			displayTextOnUiThread(alarms, true, new Runnable()
				{
				public void run()
					{
					AutoUpdate.clearAlarmMessages();
					AutoUpdate.clearPendingMessageFlag();
					}
				});
			}
		}

	/**
	 * Builds text for each alarm whose POI is within its trigger distance and updates the alarm
	 * list. Alarms whose POI no longer exists are skipped. A triggered alarm stays when
	 * PoiManager.resetAlarmDistance accepts a shorter distance for it; otherwise its POI goes on
	 * the removal list. Messages are joined by single spaces, with no joining word.
	 */
	public String getAlarmText(Location current_location)
		{
		String descr = "";
		PoiManager pm = PoiManager.getPoiManager();
		List<PoiManager.POIalarm> alarms = PoiManager.getAlarmList();
		List<PointOfInterest> removal_list = new LinkedList<PointOfInterest>();
		Iterator<PoiManager.POIalarm> alarms_iter = alarms.iterator();
		while (alarms_iter.hasNext())
		
			{
			PoiManager.POIalarm alarm = alarms_iter.next();
			long id = alarm.getPOIid();
			double trigger_distance = alarm.getAlarmDistance();
			PointOfInterest poi = pm.getPOI(id);
			if (poi == null)
				{
				/* already removed */
				}
			else
				{
				double dist = poi.distanceTo(current_location);
				if (dist <= trigger_distance)
					{
					/* alarm is triggered --
					 *   reset the auto-alarm for shorter distance
					 *   or add to the removal list
					 */
					if (PoiManager.resetAlarmDistance(poi, dist))
						{
						/* leave the POI here */
						}
					else
						{
						removal_list.add(poi);
						}

					float bearing_to = poi.bearingTo(current_location);
					String direction = Util.getCompassDirectionWord(bearing_to, this);
					String txt_distance = Util.formatDistance(this, dist);

					NavMessage msg = new NavMessage(R.string.distanceToPOI);
					msg.addParameter(txt_distance);
					msg.addParameter(direction);
					msg.addParameter(poi.getPOIname());
					msg.addGrammaticalTransformation(R.array.xCompassDirections);
					String sDist = msg.toString();
					if (descr.equals(""))
						descr = sDist;
					else
						descr += " " + sDist;
					}
				}
			}
		// Deletion waits until the loop ends so nothing is removed while the alarm iterator is in
		// use; alarms are saved only when something was removed.
		for (PointOfInterest poi : removal_list)
			pm.deleteAlarmsForPOI(poi);
		if (!removal_list.isEmpty())
			saveAlarms();
		return descr;
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		Util.setContext(getApplicationContext());
		setMainActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		enableLongPressForClipboard();
		// Stays true until afterPermissions ends, which may be several permission dialogs later.
		Util.sCheckingPermissions = true;
		initPermissions();
		testPermissions();
		}

	/**
	 * Records permissions already held without showing any dialog; a held storage or microphone
	 * permission also clears its already-requested flag.
	 */
	protected void initPermissions()
		{
		if (Util.checkLocationPermission(this, false, 0))
			Util.setPermLocation(true);
		if (Util.checkStoragePermission(this, false, 0))
			{
			Util.setPermStorage(true);
			setAlreadyRequestedStoragePermission(false);
			}
		if (Util.checkMicrophonePermission(this, false, 0))
			{
			Util.setPermMicrophone(true);
			setAlreadyRequestedMicrophonePermission(false);
			}
		/* background location counts as granted once it was requested, or before Android 10 */
		if (didWeAlreadyRequestBackgroundLocationPermission())
			Util.setPermBackgroundLocation(true);
		else
			{
			if (!Util.androidVersionAtLeast10())
				Util.setPermBackgroundLocation(true);
			if (Util.checkBackgroundLocationPermission(this, false, 0))
				Util.setPermBackgroundLocation(true);
			}
		}
	
	/**
	 * Static, so the limit counts across recreations in the same process. Example: the sixteenth
	 * call sees 15 before incrementing and goes straight to afterPermissions, whatever is still
	 * missing.
	 */
	private static int sNumPermissionRequests = 0;
	/**
	 * Drives the permission loop: each call either finishes, or picks the next ungranted
	 * permission and asks for it; the answer arrives in onRequestPermissionsResult, which calls
	 * back here.
	 */
	protected void testPermissions()
		{
		final int MAX_REQUESTS = 15;
		if (sNumPermissionRequests++ >= MAX_REQUESTS)							// counter to prevent endless loops
			afterPermissions();
		else if (allPermissionsGranted())
			afterPermissions();
		else
			{
			setNextPermissionToRequest();
			askCurrentPermission();
			}
		}

	/**
	 * Runs on every creation, including those after recreate; the version text is shown first and
	 * then replaced by any saved announcement.
	 */
	protected void afterPermissions()
		{
		if (sAppStartUp)
			{
			doAppStartUp();
			MainActivity.sAppStartUp = false;		// prevent recurrence when device rotates
			}

		/* add to main page */
		restoreTitle();
		displayVersionNumber();
		redisplayText();

		Util.sCheckingPermissions = false;
		}
	
	/**
	 * One-time setup per process. Without GPS hardware the device speaks a notice and the welcome
	 * is marked done. Util.sInWelcomeSequence stays true while the welcome runs, and also when
	 * initMap fails, since that early return skips clearing it.
	 */
	public void doAppStartUp()
		{
		Speak.initSpeech(this.getApplicationContext());
		Bluetooth.initBluetooth(this.getApplicationContext());
		if (!deviceHasGPS())
			{
			Speak.speakText(MainActivity.this, R.string.deviceLacksGPS);
			alreadyDidWelcome();
			}
		Gps.startGPS(this);
		PoiManager.initPoiManager(this);
		Util.initClipboard(this);
		Util.initMessageHandler(this);
		Util.getAppFolders(this);
		if (enabledAnnounceStreets())
			Navigation.setAutoStreetUpdate(this, true);
		Navigation.setBusMode(this, enabledBusMode());
		Util.updateKeepDeviceAwake(this, false);
		restoreAlarmList();

		Util.sInWelcomeSequence = true;
		if (shouldGoToWelcome())
			goToWelcome();
		else
			{
			if (!initMap())
				return;
			Util.sInWelcomeSequence = false;
			}
		}

	/* a long press on the exit button copies the navigation text to the clipboard */
	public void enableLongPressForClipboard()
		{
		View exit_button = findViewById(R.id.button_exit_app);
		if (exit_button == null)
			return;
		exit_button.setOnLongClickListener(new View.OnLongClickListener()
			{
			@Override
			public boolean onLongClick(View view)
				{
				// With no navigation text a fixed placeholder is copied and the noise sound plays
				// instead of the two-tone one; returning true consumes the long press.
				String text = Navigation.getClipboardText();
				boolean no_text = (text == null);
				Util.copyToClipboard(no_text ? "No navigation text" : text, "Navigation");
				Audio.playSound(MainActivity.this, no_text ? R.raw.noise : R.raw.two_tone);
				return true;
				}
			});
		}
	
	/**
	 * Dispatches to the request for the permission chosen by setNextPermissionToRequest.
	 */
	protected void askCurrentPermission()
		{
		switch (mCurrentPermissionToRequest)
			{
			case P_LOCATION:
				askForLocationPermission();
				break;
				
			case P_BACKGROUND_LOCATION:
				askForBackgroundLocationPermission();
				break;
				
			case P_STORAGE:
				askForStoragePermission();
				break;
				
			case P_MICROPHONE:
				askForMicrophonePermission();
				break;
			}
		}
	protected void askForLocationPermission()
		{
		Util.checkAndRequestLocationPermission(this, REQUEST_PERM_LOCATION);
		// testPermissions is reentered from onRequestPermissionsResult
		}
	protected void askForBackgroundLocationPermission()
		{
		Util.checkAndRequestBackgroundLocationPermission(this, REQUEST_PERM_BACKGROUND_LOCATION);
		}
	protected void askForStoragePermission()
		{
		Util.checkAndRequestStoragePermission(this, REQUEST_PERM_STORAGE);
		}
	protected void askForMicrophonePermission()
		{
		Util.checkAndRequestMicrophonePermission(this, REQUEST_PERM_MICROPHONE);
		}
	
	/**
	 * Walks the getNextPermission cycle, starting after the current permission, and makes the
	 * first ungranted one current; returns false when it comes back to the start with all granted.
	 * Example on Android 10 or later, starting at P_BACKGROUND_LOCATION with location granted and
	 * storage not: P_LOCATION passes, P_STORAGE fails, so P_STORAGE becomes current. Only
	 * isPermissionGranted is checked, not allowedToAsk.
	 */
	protected boolean setNextPermissionToRequest()
		{
		boolean found = false;
		PERMISSION_TO_REQUEST permission_to_test;

		PERMISSION_TO_REQUEST first_permission_to_test = mCurrentPermissionToRequest;
		permission_to_test = first_permission_to_test;

		do
			{
			permission_to_test = getNextPermission(permission_to_test);
			if (isPermissionGranted(permission_to_test))
				{
				if (permission_to_test == first_permission_to_test)		// all checked permissions granted
					break;
				}
			else
				{
				found = true;
				mCurrentPermissionToRequest = permission_to_test;
				break;
				}
			} while (permission_to_test != first_permission_to_test);
		return found;
		}
	
	/**
	 * Cycle order: background location, location, storage, microphone, then background location
	 * again on Android 10 or later but location otherwise, so below 10 background location drops
	 * out once the cycle has moved past it.
	 */
	protected static PERMISSION_TO_REQUEST getNextPermission(PERMISSION_TO_REQUEST current)
		{
		PERMISSION_TO_REQUEST result = current;

		switch (current)
			{
			case P_LOCATION:
				result = P_STORAGE;
				break;
				
			case P_BACKGROUND_LOCATION:
				result = P_LOCATION;
				break;
				
			case P_STORAGE:
				result = P_MICROPHONE;
				break;
				
			case P_MICROPHONE:
				result = Util.androidVersionAtLeast10() ? P_BACKGROUND_LOCATION : P_LOCATION;
				break;
			}
		return result;
		}
	protected void nextPermission()
		{
		switch (mCurrentPermissionToRequest)
			{
			case P_LOCATION:
				mCurrentPermissionToRequest = P_BACKGROUND_LOCATION;
				break;
				
			case P_BACKGROUND_LOCATION:
				mCurrentPermissionToRequest = P_STORAGE;
				break;
				
			case P_STORAGE:
				mCurrentPermissionToRequest = P_MICROPHONE;
				break;
				
			case P_MICROPHONE:
				mCurrentPermissionToRequest = P_LOCATION;
				break;
			}
		}
	
	/**
	 * Reads the flags Util keeps, set by initPermissions and onRequestPermissionsResult.
	 */
	protected boolean isPermissionGranted(MainActivity.PERMISSION_TO_REQUEST permission)
		{
		boolean result = false;
		
		switch (permission)
			{
			case P_LOCATION:
				result = Util.isPermLocation();
				break;
				
			case P_BACKGROUND_LOCATION:
				result = Util.isPermBackgroundLocation();
				break;
				
			case P_STORAGE:
				result = Util.isPermStorage();
				break;
				
			case P_MICROPHONE:
				result = Util.isPermMicrophone();
				break;
			}
		return result;
		}
	
	/**
	 * Only background location is limited: once it has been asked, it is not asked again.
	 */
	protected boolean allowedToAsk(PERMISSION_TO_REQUEST permission)
		{
		boolean result = true;
		
		switch (permission)
			{
			case P_BACKGROUND_LOCATION:
				if (didWeAlreadyRequestBackgroundLocationPermission())
					result = false;
				break;
			}
		return result;
		}
	
	/**
	 * True when each permission is granted or may no longer be asked, which is what ends the loop
	 * in testPermissions.
	 */
	protected boolean allPermissionsGranted()
		{
		return finishedAsking(P_LOCATION) && finishedAsking(P_BACKGROUND_LOCATION) && finishedAsking(P_STORAGE) && finishedAsking(P_MICROPHONE);
		}

	protected boolean finishedAsking(PERMISSION_TO_REQUEST permission)
		{
		if (isPermissionGranted(permission))
			return true;
		if (!allowedToAsk(permission))
			return true;
		return false;
		}

	protected void initBatteryMonitoring()
		{
		}

	protected class BatteryStatusReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * An empty grantResults, as after a cancelled request, counts as denied. A denied background
	 * location is recorded as granted and as requested, so it is not asked again and the loop can
	 * finish. Every branch ends by re-entering testPermissions.
	 */
	@Override
	public void onRequestPermissionsResult(int request_id, String[] permissions, int[] grantResults)
		{
		switch (request_id)
			{
			case REQUEST_PERM_LOCATION:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					Util.setPermLocation(true);
					}
				else
					{
					Util.setPermLocation(false);
					}
				break;
				}
				
			case REQUEST_PERM_BACKGROUND_LOCATION:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					Util.setPermBackgroundLocation(true);
					}
				else
					{
					Util.setPermBackgroundLocation(true);
					setAlreadyRequestedBackgroundLocationPermission(true);
					}
				break;
				}
				
			case REQUEST_PERM_STORAGE:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					Util.setPermStorage(true);
					}
				else
					{
					Util.setPermStorage(false);
					}
				break;
				}
				
			case REQUEST_PERM_MICROPHONE:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Util.setPermMicrophone(true);
				else
					Util.setPermMicrophone(false);
				break;
				}
			}
		/* check if we have all the permissions we want */
		testPermissions();
		}

	@Override
	public void onResume()
		{
		super.onResume();
		// While exiting, TalkBack state is left alone; a pending important message keeps its state
		// once and the flag is cleared, otherwise restoreTalkBack runs.
		if (!isExiting())
			{
			if (isSayingSomethingImportant())
				setSayingSomethingImportant(false);
			else
				restoreTalkBack();
			}
		// When possiblyCheckForAppUpdate returns true, the map update check is left to the
		// runnable and not run here; otherwise it runs directly.
		if (possiblyCheckForAppUpdate(new Runnable()
			{
			public void run()
				{
				possiblyCheckForMapUpdates();
				}
			}))
			return;
		possiblyCheckForMapUpdates();
		}
		
	@Override
	protected void restoreTitle()
		{
		setTitle(R.string.title_main);
		super.restoreTitle();
		}
	/**
	 * Switches whether the four main buttons are visible to accessibility services; enabling also
	 * moves focus to the navigate button.
	 */
	@Override
	public void enableTalkBack(boolean enable)
		{
		int importance;

		if (enable)
			importance = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
		else
			importance = View.IMPORTANT_FOR_ACCESSIBILITY_NO;

		View v = findViewById(R.id.button_navigate);
		v.setImportantForAccessibility(importance);
		if (enable)
			v.requestFocus();

		v = findViewById(R.id.button_setup);
		v.setImportantForAccessibility(importance);

		v = findViewById(R.id.button_navigation);
		v.setImportantForAccessibility(importance);

		v = findViewById(R.id.button_exit_app);
		v.setImportantForAccessibility(importance);
		}

	/**
	 * Handles answers to the Y/N questions. For the GPS question, yes speaks a note and then opens
	 * location settings, cancel restores the title, and any other result falls through to super.
	 * The route question is handled fully here: yes recalculates, anything else returns to this
	 * activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if (requestCode == YN_TURN_GPS_ON)
			{
			if (resultCode == Activity.RESULT_OK)
				{
				setSayingSomethingImportant(true);
				suppressTitle();
				Speak.speakText(this, R.string.afterLocationSetting, new Runnable()
					{
					public void run()
						{
						restoreTitle();
						goToLocationSettings();
						}
					});
				return;
				}
			else if (resultCode == Activity.RESULT_CANCELED)
				{
				restoreTitle();
				return;
				}
			}
		else if (requestCode == YN_RECALCULATE_ROUTE)
			{
			if (resultCode == Activity.RESULT_OK)
				recalculateRoute(false);
			else
				returnToMainActivity();
			return;
			}
		super.onActivityResult(requestCode, resultCode, data);
		}

	public void displayTextOnUiThread(String text, boolean speak)
		{
		runOnUiThread(new DisplayText(text, speak));
		}

	public void displayTextOnUiThread(String text, boolean speak, Runnable post_text_handler)
		{
		runOnUiThread(new DisplayText(text, speak, post_text_handler));
		}

	public void displayText(String text)
		{
		displayText(text, false, null);
		}

	public void displayText(int textSrcResourceId, boolean speak)
		{
		Resources res = getResources();
		String text = res.getString(textSrcResourceId);
		displayText(text, speak, null);
		}

	/**
	 * Does nothing while exiting. Newlines are flattened only for display; speech receives the
	 * original text and runs post_text_handler when done.
	 */
	public void displayText(String text, boolean speak, Runnable post_text_handler)
		{
		if (isExiting())
			return;
		TextView tv = (TextView) findViewById(R.id.text);
		tv.setText(text.replace('\n', ' ')); // replace ensures text will be
												// read as one paragraph
		tv.invalidate();
		if (speak)
			Speak.speakText(this, text, post_text_handler);
		}

	/**
	 * Wraps one displayText call so worker threads can post it with runOnUiThread.
	 */
	public class DisplayText implements Runnable
		{
		private String mText;
		private boolean mSpeak;
		Runnable mCompletionHandler;
		
		public DisplayText(String text)
			{
			super();
			mText = text;
			mSpeak = false;
			mCompletionHandler = null;
			}
		
		public DisplayText(String text, boolean speak)
			{
			super();
			mText = text;
			mSpeak = speak;
			mCompletionHandler = null;
			}
		
		public DisplayText(String text, boolean speak, Runnable post_text_handler)
			{
			super();
			mText = text;
			mSpeak = speak;
			mCompletionHandler = post_text_handler;
			}
		
		public void run()
			{
			displayText(mText, mSpeak, mCompletionHandler);
			}
		}
	
	/**
	 * Shows interim text without speaking by posting a DisplayText to the UI thread, passing the
	 * completion handler on.
	 */
	protected class PostSpeakPreDisplay implements Runnable
		{
		protected String mText;
		protected Runnable mCompletionHandler;

		public PostSpeakPreDisplay(String interim_text, Runnable completion_handler)
			{
			mText = interim_text;
			mCompletionHandler = completion_handler;
			}

		public void run()
			{
			runOnUiThread(new DisplayText(mText, false, mCompletionHandler));
			}
		}

	public void clickSetupMenu(View view)
		{
		goToSetupMenu();
		}
	public void clickNavigationMenu(View view)
		{
		goToNavigationMenu();
		}

	/**
	 * The fix time is replaced by the time of receipt, so stale checks measure from when the
	 * update arrived.
	 */
	public void onLocationChanged(Location location)
		{
		location.setTime(new Date().getTime());
		AutoUpdate.conditionallyRequestUpdate(location, false);
		}

	public void clickExit(View view)
		{
		confirmExit();
		}
	
	/**
	 * Test picker over Gps.testLocations, ranging from 0 to length minus 1: the chosen fix becomes
	 * the current location and triggers an update, with index 0 passing true as the second
	 * argument.
	 */
	public void useTestLocation()
		{
		Location[] locations = Gps.testLocations;
		int max = locations.length;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = this.getLayoutInflater();
		View dialog_view = inflater.inflate(R.layout.dialog_test_gps, null);
		builder.setView(dialog_view);
		AlertDialog dialog = builder.create();
		final NumberPicker location_number = (NumberPicker) dialog_view.findViewById(R.id.location_number);
		location_number.setMinValue(0);
		location_number.setMaxValue(max - 1);
		Button set_location = (Button) dialog_view.findViewById(R.id.button_test_gps);
		set_location.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View view)
				{
				int whichLocation = location_number.getValue();
				Location location = locations[whichLocation];
				Gps.setMyLocation(location);
				AutoUpdate.conditionallyRequestUpdate(location, whichLocation == 0);
				}
			});
		
		builder.show();
		}
	
	/**
	 * With GPS off, the warning is spoken first and the Y/N question asked after it; its answer
	 * returns to onActivityResult as YN_TURN_GPS_ON. With no fix yet, a notice is shown and
	 * spoken. Otherwise a manual request runs on a worker thread without vibration.
	 */
	public void clickWhereAmI(View view)
		{
		Location location = Gps.getMyLocation();
		boolean enabled = isGPSenabled();
		boolean no_location = (location == null);
		if (!enabled)
			Speak.speakText(this, R.string.gpsNotEnabled, new Runnable()
				{
				public void run()
					{
					suppressTitle();
					askYNquestion(R.string.qGoToLocationSettings, YN_TURN_GPS_ON);
					}
				});
		else if (no_location)
			{
			displayText(R.string.noLocation, true);
			}
		else
			new WhereAmIThread(location, AutoUpdate.getConditions(), true).start();
		}
	
	/**
	 * Automatic requests vibrate and are not manual. GPS must be on only while a route is active;
	 * without a route the request goes ahead with Gps.getMyLocation.
	 */
	public void autoUpdate(AutoUpdate conditions)
		{
		if (Navigation.isRoute())
			{
			if (!isGPSenabled())
				{
				Speak.speakText(this, R.string.gpsNotEnabledForNav);
				return;
				}
			}
		Location location = Gps.getMyLocation();
		new WhereAmIThread(location, conditions, true, false).start();
		}

	public void displayVersionNumber()
		{
		displayText(Util.getVersionNumberText(this));
		}

	@Override
	public void onBackPressed()
		{
		confirmExit();
		}
	}
