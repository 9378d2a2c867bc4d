/*
 * Shared base class for the app's screens, covering yes/no answers, map selection and download,
 * app and map update checks, route generation, alarms, preferences, notifications and a clicking
 * "working" sound. Most user flows are chains: a method speaks, then asks a question through
 * askYNquestion with a request code, and onActivityResult uses that code and the answer to pick
 * the next step. Slow work runs on worker threads (file size lookup, downloads, update checks,
 * routing), whose handlers return to the activity directly or through runOnUiThread. Details of a
 * pending download live in instance fields that are set before a question and read after its
 * answer. Process-wide state is static and shared by all instances: the main activity, the working
 * timer, the update-check flags, and the "important speech" and exiting flags.
 */
package com.MideDor.getthere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.MideDor.routing.RouteCandidate;
import com.MideDor.ui.AccelerometerListener;
import com.MideDor.ui.AccelerometerManager;
import com.MideDor.ui.Audio;
import com.MideDor.ui.Bluetooth;
import com.MideDor.ui.GetTextActivity;
import com.MideDor.ui.Speak;
import com.MideDor.ui.YesNoActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class BaseActivity extends Activity implements AccelerometerListener {
	public static final String TAG = "GT";
	/**
	 * Last GPS signal state reported by doGPSnotification; because it starts as true, a first
	 * report of "signal present" posts nothing, while a first "signal lost" does.
	 */
	static boolean sLastGPSstate = true;
	protected static final String TEMP_FOLDER_NAME = "temp";
	
	/**
	 * Request header naming the kind of map download; getDownloadType picks one of the three
	 * values below from the maps already on the device.
	 */
	public static final String HEADER_DOWNLOAD_TYPE = "X-Download-Type";
	public static final String DOWNLOAD_TYPE_INITIAL = "initial";
	public static final String DOWNLOAD_TYPE_ADD = "add";
	public static final String DOWNLOAD_TYPE_UPDATE = "update";
	
	/**
	 * Headers carrying the country and language codes of the current configuration's locale,
	 * filled in by makeDownloadMoreInfo.
	 */
	public static final String HEADER_COUNTRY = "X-User-Country";
	public static final String HEADER_LANGUAGE = "X-User-Language";
	
	/**
	 * Header carrying the hashed device ID; doDownload also appends the same hash as the query
	 * string of the map URL.
	 */
	public static final String HEADER_DEVICE = "X-Device";
		
	/**
	 * Length of a "vacation" during which automatic map update checks are skipped;
	 * setMapUpdateVacation adds it to the current time, and resetMapUpdateVacation subtracts twice
	 * this value.
	 */
	static final long MAP_UPDATE_VACATION_INTERVAL = 609638400; // in milliseconds
	/**
	 * A map whose recorded creation date is older than this counts as old in doCheckForMapUpdates;
	 * for example, a map created 200 days ago counts, and one created 100 days ago does not.
	 */
	static final long OLD_FILE_AGE = 180L * 24 * 60 * 60 * 1000; // 180 days, in milliseconds
	/**
	 * Period of the spoken download progress report, in milliseconds as java.util.Timer uses them:
	 * the first report comes after 30 seconds, then one every 30 seconds.
	 */
	static final long DOWNLOAD_PROGRESS_INTERVAL = 30000;
	
	/**
	 * Set once possiblyCheckForMapUpdates gets past its early exits, so automatic map checks run
	 * once per process unless a WiFi deferral is pending.
	 */
	static boolean alreadyCheckedForMapUpdates;
	
	/**
	 * Activity that doDownload passes to MapDownloadHandler for notifications; it may be null,
	 * which the handler checks before notifying.
	 */
	private static BaseActivity sMainActivity;
	private static boolean sIsSayingSomethingImportant;
	/**
	 * Raised by doExit before the final announcement and readable through isExiting.
	 */
	private static boolean sIsExiting;
	/**
	 * True after the user agreed to turn WiFi on for a map update check;
	 * possiblyCheckForMapUpdates then runs a full, always-reported check once a connection exists.
	 */
	protected static boolean sDeferringMapCheckForWiFi;
	/**
	 * Cleared while the "starting download" announcement plays and set again just before
	 * doDownload runs.
	 */
	protected static boolean sEnableDownload = true;
	/**
	 * Makes tryWarmingDBcache act at most once per process.
	 */
	private static boolean sCacheWasWarmed;
	
	/**
	 * Used with String.matches, which must match the whole name, so "a.mapdb" passes and
	 * "a.mapdb.tmp" does not.
	 */
	protected static final String DB_FILENAME_REGEXP = ".*\\.mapdb$";
	public static final String DB_FILENAME_EXTENSION = ".mapdb";
	/**
	 * Plain-text list of downloadable maps, read only when no server script is available;
	 * parseDownloadableMapInfoLine parses each line.
	 */
	protected static final String UPDATE_LIST_URL = "http://www.mapserver.example/storage/getthere/update-list.txt";


	/**
	 * One timer shared by all instances, so starting the working sound from one screen replaces a
	 * timer started from another.
	 */
	protected static Timer sWorkingTimer;
	/**
	 * Update details kept between the new-version report and the user's answer, then read by
	 * downloadAppUpdate and the install step.
	 */
	protected static AppUpdate.AppInfo sAppUpdateInfo;
	/**
	 * The working click starts 1000 ms after startWorkingMessage and then repeats every 500 ms
	 * until stopWorkingMessage.
	 */
	protected static final int WORKING_MSG_INITIAL_DELAY = 1000;
	protected static final int WORKING_MSG_TIME_BETWEEN_CLICKS = 500;

	/**
	 * generateNavRoute refuses a route shorter than the minimum or longer than the maximum before
	 * any thread starts.
	 */
	public static final double NAV_MIN_DISTANCE = 30.0;   // in meters
	public static final double NAV_MAX_DISTANCE = 50000.0; // in meters
	
	public static final String URL_INSTALL_ROUTING_APP = "market://details?id=btools.routingapp";


	// requestCodes for calls to startActivityForResult()
	static final int YN_DESCRIBE_STORED_ROUTE = 100;
	/**
	 * Request codes must stay distinct, because onActivityResult tells the questions apart only by
	 * this number; the POST_* codes reach onActivityResult the same way after a status screen
	 * closes.
	 */
	static final int YN_TURN_GPS_ON_FOR_NAV = 101;
	static final int YN_TURN_WIFI_ON_FOR_DOWNLOAD = 102;
	static final int YN_DOWNLOAD_MAP_FILE = 107;
	public static final int YN_PUT_MAP_ON_SD_CARD = 108;
	static final int YN_TURN_WIFI_ON_TO_CHECK_FOR_UPDATED_MAPS = 109;
	static final int YN_DOWNLOAD_APP_UPDATE = 110;
	static final int YN_CONFIRM_EXIT = 106;
	static final int YN_GOTO_CANCEL_EXCLUSIONS = 112;
	static final int YN_GOTO_CANCEL_EXCLUSIONS_AFTER_FAILED_ROUTE = 113;
	static final int YN_DESCRIBE_EDITED_ROUTE = 115;
	static final int POST_WELCOME = 104;
	static final int POST_WELCOME_PART1 = 105;
	static final int POST_NEWVERSION_DESC = 120;
	
	/**
	 * Every notification this class posts uses this ID, so a new GPS or download notification
	 * replaces the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_MAP_DOWNLOAD = 100;

	/**
	 * Details of the map download being prepared; they are set before a question is asked and read
	 * again when the answer arrives in onActivityResult, so they must be filled in before asking.
	 */
	protected String mSelectedName;
	protected String mSelectedFilename;
	protected String mSelectedURL;
	protected String mFolderPath;
	protected String mDownloadPathname;
	protected File mDestinationFolder;
	protected boolean mDownloadCompressed;
	
	/**
	 * Folder the download is written into before downloadCompleted moves the file into
	 * mDestinationFolder.
	 */
	protected File mTempDownloadFolder;
	
	/**
	 * Size reported by GetFileSizeThread and passed to DownloadFileThread by doDownload.
	 */
	protected long mUncompressedFileSize;
	/**
	 * Dialog whose cancel button stops the current route generation; postProcessRoute dismisses
	 * it.
	 */
	protected AlertDialog mCancelRoutingDialog;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.getCurrentLanguage(this);
		
		// Keeps the device awake while this screen is set up; postProcessRoute, setAlarm and
		// cancelAlarm later turn the flag off.
		Util.updateKeepDeviceAwake(this, true);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		// Compares the language in effect now with the one recorded as established; when they
		// differ, the screen is rebuilt with recreate so its text matches.
		String currentLanguage = Util.getCurrentLanguage(this);
		String establishedLanguage = Util.getEstablishedLanguage();
		
		String lang = Util.getLocaleFromPreference(this);
		if ((currentLanguage != null)
				&& (establishedLanguage != null)
				&& (!currentLanguage.equals(establishedLanguage))){
			
			// The new language is the one the preferences ask for, so it simply becomes the
			// established language.
			if (currentLanguage.equals(lang)){
				Util.setEstablishedLanguage(currentLanguage);
				recreate();
				return;
			}
			
			// Otherwise the current language is not the preferred one: the current locale is
			// stored as the device locale and the preference language is applied again before the
			// rebuild.
			GetThereApplication.sDeviceLocale = Util.getCurrentLocale(this);
			Util.setLanguageFromPreferences(this);
			recreate();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables messages each time a screen comes to the front; setAlarm turns them off.
		allowMessages();

		if (AccelerometerManager.isSupported(this)) {
			try{
				// A failure to register the shake listener is ignored, which leaves shake
				// detection off for this screen.
				AccelerometerManager.startListening(this);
			}catch (Exception ex){
				// ignore
			}
		}
		
		tryWarmingDBcache();
	}
	
	protected void allowMessages(){
		Util.allowMessages(this, true);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (AccelerometerManager.isSupported(this)) {
			AccelerometerManager.stopListening();
		}
	}

	public void onAccelerationChanged (float x, float y, float z){
		// no action
	}
	
	public void onShake(float force){
		onShake();
	}
	
	/**
	 * Responds to a shake by requesting an immediate position update, if the preference for the
	 * current mode allows it (on by default during navigation, off otherwise). While messages are
	 * blocked, the shake goes to Util.deferShake instead of being dropped. During navigation GPS
	 * must be on, and every mode needs a known location; each failure is spoken instead of
	 * updating.
	 */
	public void onShake(){
		if (Navigation.isRoute()){
			if (!enabledShakeDuringNavigation()){
				return;
			}
		}
		else{
			if (!enabledShakeNotNav()){
				return;
			}
		}
		
		if (!Util.areMessagesAllowed()){
			Util.deferShake();
			return;
		}
		
		if (Navigation.isRoute()){
			if (!isGPSenabled()){
				Speak.speakText(this, R.string.gpsNotEnabledForNav);
				return;
			}
		}
				
		Location location = Gps.getMyLocation();
		if (location == null){
			Speak.speakText(this, R.string.noLocation);
			return;
		}
		
		Audio.playSound(this, R.raw.click);
		
		AutoUpdate.unconditionallyRequestUpdate(location);
	}
		
	/**
	 * Shows a confirmation dialog. OK evaluates 3/0, which throws ArithmeticException on the UI
	 * thread and ends the app with an uncaught exception; Cancel only closes the dialog.
	 */
	public void testCrash(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.testCrashText);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int divideByZero = 3/0;
			}
		});
		builder.setNegativeButton(android.R.string.cancel, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Saves alarms, then speaks "exiting". Only when the speech callback runs does it release the
	 * wake setting and Bluetooth and call System.exit(0), which ends the whole process, so the
	 * announcement plays before shutdown.
	 */
	public void doExit(){
		setExiting(true);
		suppressTitle();
		saveAlarms();
		Speak.speakText(this, R.string.exiting, 
			new Runnable(){
			public void run(){
				Util.keepDeviceAwake(BaseActivity.this, false, false);
				Bluetooth.cleanupBluetooth();
				System.exit(0);
			}
		});
	}
	
	public void confirmExit(){
		askYNquestion(R.string.qConfirmExit, YN_CONFIRM_EXIT);
	}
	

	/**
	 * Clears the title and hides the yes/no buttons from accessibility services, so a screen
	 * reader does not talk over the app's own speech. restoreTitle undoes only the accessibility
	 * part and leaves the title text empty.
	 */
	protected void suppressTitle(){
		setTitle("");
		suppressTalkBack();
	}
	protected void restoreTitle(){
		restoreTalkBack();
	}

	public void suppressTalkBack(){
		enableTalkBack(false);
	}
	public void restoreTalkBack(){
		enableTalkBack(true);
	}
	
	/**
	 * Screens without these buttons are unaffected, because each view is looked up and skipped
	 * when it is absent.
	 */
	public void enableTalkBack(boolean talkBackIsEnabled){
		int important = (talkBackIsEnabled ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : 
			View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		View buttonYes = findViewById(R.id.button_yes);
		if (buttonYes != null) {
			buttonYes.setImportantForAccessibility(important);
		}

		View buttonNo = findViewById(R.id.button_no);
		if (buttonNo != null) {
			buttonNo.setImportantForAccessibility(important);
		}
	}
	
	/**
	 * Goes back to the main activity; it does not exit the app.
	 */
	public void clickExitMenu(View v){

		returnToMainActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each handled request code returns, so only unknown codes reach super.onActivityResult at
		// the end. In the cases that test both RESULT_OK and RESULT_CANCELED, any other result
		// code takes neither branch.
		switch(requestCode){
		case YN_CONFIRM_EXIT:
		if (resultCode == RESULT_OK){
			doExit();
		}
		return;
		
		case YN_DOWNLOAD_APP_UPDATE:
			// Declining ends the update check, so possiblyCheckForAppUpdate is no longer held by
			// the in-progress flag; the already-checked flag still stops a new check.
			if (resultCode == RESULT_OK) {
				downloadAppUpdate();
			}
			else{
				Util.sAppUpdateCheckInProgress = false;
			}
			return;

		case YN_DESCRIBE_STORED_ROUTE:
			if (resultCode == RESULT_OK) {
				describeRoute(false);
			}
			if (resultCode == RESULT_CANCELED){
				readyToStartNavigation();
			}
			return;
			
		case YN_DESCRIBE_EDITED_ROUTE:
			if (resultCode == RESULT_OK) {
				describeRoute(true);
			}
			if (resultCode == RESULT_CANCELED){
				readyToStartNavigation();
			}
			return;

		case YN_TURN_GPS_ON_FOR_NAV:
			if (resultCode == RESULT_OK) {
				// The title stays quiet while the explanation is spoken and is restored just
				// before the settings screen opens.
				suppressTitle();
				// go to GPS on/off settings
				Speak.speakText(this, R.string.afterLocationSetting,
					new Runnable(){    // runs when finished speaking
						public void run(){
							restoreTitle();
							goToLocationSettings();
						}
				});
			}
			else{
				// Returns to the main screen with the message for starting navigation while GPS is
				// off.
				returnToMainActivity(R.string.startingNavigationGPSoff);
			}
			
			return;


		case YN_TURN_WIFI_ON_FOR_DOWNLOAD:
		case YN_TURN_WIFI_ON_TO_CHECK_FOR_UPDATED_MAPS:
			if (resultCode == RESULT_OK) {
				// Only the map-update variant records the deferral, so possiblyCheckForMapUpdates
				// runs a full check once a connection appears.
				if (requestCode == YN_TURN_WIFI_ON_TO_CHECK_FOR_UPDATED_MAPS){
					setDeferringMapCheckForWiFi(true);
				}
				suppressTitle();
				setSayingSomethingImportant(true);
				Speak.speakText(this, R.string.afterWiFi,
						new Runnable(){
							public void run(){
								goToWiFiSettings();
							}
				});
			}
			// Declining a map-update WiFi request starts a new vacation, so the automatic check
			// does not ask again until the vacation ends.
			if (resultCode == RESULT_CANCELED){
				restoreTitle();
				if (requestCode == YN_TURN_WIFI_ON_TO_CHECK_FOR_UPDATED_MAPS){
					setMapUpdateVacation();
				}
			}
			return;

		case YN_DOWNLOAD_MAP_FILE:
			if (resultCode == RESULT_OK){
				suppressTitle();
				// doReportAvailableUpdates stored these values before asking; the file is then
				// treated as uncompressed.
				String mapFilename = getDownloadFilename();
				String mapDisplayName = getDownloadDisplayName();
				String mapURL = getDownloadURL();
				// ask where to put file; if yes, put on sd card 
				startUIsequenceToDownloadSelectedFile(mapDisplayName, mapFilename, getDownloadPathname(), mapURL, false);
			}
			return;
			
		// Any answer other than yes stores the map on the device; in both cases the size check and
		// download continue in considerDownloadFile.
		case YN_PUT_MAP_ON_SD_CARD:
			if (resultCode == RESULT_OK){
				storeOnRemovableMedia();
			}
			else{
				storeOnDevice();
			}
			considerDownloadFile();
			
			return;
			
		case YN_GOTO_CANCEL_EXCLUSIONS:
			if (resultCode == RESULT_OK){
				gotoCancelExclusions(false);
			}
			else{
				dontGoToCancelExclusions();
			}
			return;
			
		case YN_GOTO_CANCEL_EXCLUSIONS_AFTER_FAILED_ROUTE:
			if (resultCode == RESULT_OK){
				gotoCancelExclusions(false);
			}
			else{
				returnToMainActivity();
			}
			return;
			
			
		// Second welcome screen closed; postWelcome marks the welcome done and opens or fetches a
		// map.
		case POST_WELCOME:
			postWelcome(); // may go on to get a map
			return;
			
		// First welcome screen closed; the common part is shown next.
		case POST_WELCOME_PART1:
			postWelcomePart1();
			return;
			
		// The what's-new text has been read; next comes the question whether to download the
		// update.
		case POST_NEWVERSION_DESC:
			askYNquestion(R.string.qDownloadUpdate, YN_DOWNLOAD_APP_UPDATE);
			return;
			
		
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	/**
	 * Get the number of map files stored on this device.
	 * @return number of available maps.
	 */
	public int getNumAvailableMaps(){
		
		List<File> mapList = getAvailableMapFiles();
		return mapList.size();
	}
	
	/**
	 * Opens the map automatically only when exactly one is on the device; with zero or several it
	 * does nothing.
	 */
	public void chooseTheOnlyMapDownloaded(){
		int nMapsAvailable = getNumAvailableMaps();
		if (nMapsAvailable != 1){
			return;
		}
		
		String mapFilename = chooseTheOnlyMapAvailable();
		MapDatabase.useDatabaseFilename(this, mapFilename, false);
	}
	
	/**
	 * Get a list of available map filenames.
	 * @return list of available map filenames, without path.
	 */
	public String[] getAvailableMapFilenames() {
		// Names come in the sorted, de-duplicated order of getAvailableMapFiles, without folders;
		// a null file becomes an empty string.
		List<File> mapList = getAvailableMapFiles();
		
		int n = (mapList == null) ? 0 : mapList.size();
		String[] mapFilenames = new String[n];
		
		for (int i=0; i<n; i++){
			File file = mapList.get(i);
			mapFilenames[i] = (file == null) ? "" : file.getName();
		}
		
		return mapFilenames;
	}
	
	/**
	 * Full paths in the same order, sent as the "dbList" extra to ChooseMapActivity by chooseMap
	 * and by download notifications.
	 */
	public String[] getAvailableMapPaths(){
		List<File> mapList = getAvailableMapFiles();
		int n = mapList.size();
		String[] dBpaths = new String[n];
		for (int i=0; i<n; i++){
			File file = mapList.get(i);
			dBpaths[i] = file.getPath();
		}
		return dBpaths;
	}
	
	/**
	 * Get a list of all the available (downloaded) map files.
	 * They come in specific directories, but are handled as a unit--the user
	 * never needs to know about the directories when choosing a map.
	 * @return List of map Files (full paths).
	 */
	public List<File> getAvailableMapFiles(){
		List<File> list = new LinkedList<File>();
		// SECONDARY strength makes ordering ignore case but not accents; names are also lowercased
		// before comparing.
		Collator col = Collator.getInstance();
		col.setStrength(Collator.SECONDARY);
		
		// Folders are scanned in the order getDBdirectories returns them; a null array or a null
		// entry is skipped instead of failing.
		File[] dbDirs = MapDatabase.getDBdirectories(this);
		if (dbDirs == null){
			return list;
		}
		
		for (File mapFolder : dbDirs){
			if (mapFolder == null){
				continue;
			}
			// Only names ending in .mapdb pass; listFiles returns null for a folder it cannot
			// read, and that folder is skipped below.
			File[] maps = mapFolder.listFiles(new FilenameFilter(){				
				public boolean accept(File dir, String filename){
					return (filename.matches(DB_FILENAME_REGEXP));
				}
			});
			
			if (maps == null){
				continue;
			}
			
			// sort new file names into list
			for (File newFile : maps){
				// Insertion sort: each file goes before the first listed name that sorts after it,
				// comparing names without extension, normalized and lowercased. A file whose name
				// equals one already listed is dropped, so the copy from the earlier folder wins.
				// For example, with "b" listed, a new "a" goes to index 0 and a second "b" is
				// skipped.
				int n = list.size();
				boolean added = false;
				for (int i=0; i<n; i++){
					String oldName = Util.stripOffFileExtension(list.get(i).getName());
					oldName = Util.normalizeMapName(this, oldName).toLowerCase();
					String newName = Util.stripOffFileExtension(newFile.getName());
					newName = Util.normalizeMapName(this, newName).toLowerCase();
					int compare = 1;
					if (newName.equals(oldName)){
						// a map with the same name is already listed; skip this one
						added = true;
						break;
					}
					else{
						compare = col.compare(newName, oldName);
					}
					if (compare < 0){	// new name goes before old name
						list.add(i, newFile);
						added = true;
						break;
					}
				}
				// The name sorts after every listed name, or the list is empty, so it is appended.
				if (!added){
					list.add(newFile);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Utility method to allow the user to choose a map among those that have been downloaded.
	 */
	public void chooseMap(){
		// ask user which map to use

		String[] dBlist = getAvailableMapPaths();

		
		// ChooseMapActivity receives every map path, and the choice is made there.
		Intent intent = new Intent(this, ChooseMapActivity.class);
		intent.putExtra("dbList", dBlist);
		startActivity(intent);
	}
	
	/**
	 * Choose the map based on only one being available.
	 */
	public String chooseTheOnlyMapAvailable(){
		// Requires at least one map, because mapNames[0] throws when there is none; callers reach
		// this only when the count is exactly one. The first name is saved as the chosen map and
		// returned.
		String[] mapNames = getAvailableMapFilenames();
		String filename = mapNames[0];
		Util.setMapName(this, filename);
		return filename;		
	}
	
	public void downloadInstructionsIfNecessary(){
		goDownloadMap();
	}

	/**
	 * Utility method to download a map file from the server.
	 */
	public void goDownloadMap(){
		goDownloadMapNoAuth();
	}
	
	public void goDownloadMapNoAuth(){
		// Lists the server's top folder. RFHandler then opens DownloadListActivity with the
		// entries, or returns to the map menu on error.
		String urlString = Util.getDownloadPrefix(this) + "/";
		// show all the available map files
		new ReadFolderContentsThread(this, urlString, new RFHandler(urlString, "")).start();
	}
	
	/**
	 * The make*Array helpers turn the available-maps list into parallel arrays, where index i of
	 * each array describes maps.get(i).
	 */
	protected String[] makeMapNameArray(List<MapDownloadManager.AvailableMap> maps){
		int n = maps.size();
		String[] names = new String[n];
		for (int i=0; i<n; i++){
			names[i] = maps.get(i).displayName;
		}
		return names;
	}
	
	protected String[] makeMapFilenameArray(List<MapDownloadManager.AvailableMap> maps){
		int n = maps.size();
		String[] filenames = new String[n];
		for (int i=0; i<n; i++){
			filenames[i] = maps.get(i).filename;
		}
		return filenames;
	}
	
	protected String[] makeFileIdArray(List<MapDownloadManager.AvailableMap> maps){
		int n = maps.size();
		String[] fileIds = new String[n];
		for (int i=0; i<n; i++){
			fileIds[i] = maps.get(i).fileID;
		}
		return fileIds;
	}
	
	protected int[] makeFileSizeArray(List<MapDownloadManager.AvailableMap> maps){
		int n = maps.size();
		int[] fileSizes = new int[n];
		for (int i=0; i<n; i++){
			fileSizes[i] = maps.get(i).filesize;
		}
		return fileSizes;
	}
	
	protected String[] makeFileDateStringArray(List<MapDownloadManager.AvailableMap> maps){
		int n = maps.size();
		String[] dates = new String[n];
		for (int i=0; i<n; i++){
			dates[i] = maps.get(i).dateString;
		}
		return dates;
	}
	
	/**
	 * Utility class to receive the error and content callbacks after reading the list of available map files
	 * on the server.
	 *
	 */
	public class RFHandler implements ReadFolderContents.FolderContentsHandler {
		protected String mFolderURL;
		protected String mFolderDisplayName;
		
		public RFHandler(String urlString, String folderDisplayName){
			mFolderURL = urlString;
			mFolderDisplayName = folderDisplayName;
		}
		
		public void deliverContents(List<DownloadableElement> contents){
			displayContents(BaseActivity.this, contents, mFolderURL, mFolderDisplayName);
		}
		
		public void deliverError(String error){
			BaseActivity.this.returnToMapMenu(R.string.downloadDirectoryError);
		}
		
		/**
		 * Flattens the entries into parallel arrays with one slot per element in list order;
		 * types[i] is true only for FILE elements. The arrays and the folder go to
		 * DownloadListActivity.
		 */
		public void displayContents(final Activity activity, final List<DownloadableElement> contents, String folderPath, String folderTitle){
			int nFiles = contents.size();
			String[] names = new String[nFiles];
			String[] filenames = new String[nFiles];
			String[] urls = new String[nFiles];
			boolean[] types = new boolean[nFiles];
			boolean[] isCompressed = new boolean[nFiles];
			DownloadableElement element;
			for (int i=0; i<nFiles; i++){
				element = contents.get(i);
				names[i] = element.getName();
				filenames[i] = element.getFilename();
				urls[i] = element.getURL();
				types[i] = element.getType() ==
					DownloadableElement.ElementType.FILE;
				isCompressed[i] = element.isCompressed();
			}
			Intent intent = new Intent(activity, DownloadListActivity.class);
			intent.putExtra("folderPath", folderPath);
			intent.putExtra("folderDisplayName", folderTitle);
			intent.putExtra("names", names);
			intent.putExtra("filenames", filenames);
			intent.putExtra("urls", urls);
			intent.putExtra("types", types);
			intent.putExtra("compressed", isCompressed);
			activity.startActivity(intent);
		}
	}	
	
	/**
	 * Start the UI sequence to download a map.
	 * Asks the user where to put the map file, then checks the free space
	 * and starts the download.
	 */
	public void startUIsequenceToDownloadSelectedFile(String mapDisplayName, String mapFilename, String pathname, String mapURL, boolean isCompressed){		
		// The choice is stored first, because whereToStoreFile may ask a question, and the handler
		// for the answer reads these fields back.
		setDownloadDisplayName(mapDisplayName);
		setDownloadFilename(mapFilename);
		setDownloadPathname(pathname);
		setDownloadURL(mapURL);
		setDownloadCompressed(isCompressed);
		whereToStoreFile();
	}
	
	protected void whereToStoreFile(){
	
		// With removable media the user is asked and onActivityResult continues; otherwise the
		// device folder is used at once.
		if (Util.isRemovableMedia(this)){
			askYNquestion(R.string.qPutMapOnRemovableCard, YN_PUT_MAP_ON_SD_CARD);
		}
		else{
			storeOnDevice();
			considerDownloadFile();
		}
	}
	
	/**
	 * Downloads are written to a "temp" subfolder of the primary app folder and end up in the
	 * folder itself; mkdir is attempted only when the subfolder is missing.
	 */
	protected void storeOnDevice(){
		File primaryAppFolder = Util.getAppPrimaryFolder(this);
		File tempDownloadFolder = new File(primaryAppFolder, TEMP_FOLDER_NAME);
		if (!tempDownloadFolder.exists()){
			tempDownloadFolder.mkdir();
		}
		setTempDownloadFolder(tempDownloadFolder);
		setDownloadDestinationFolder(primaryAppFolder);
	}
	
	/**
	 * Same layout as storeOnDevice, on secondary storage.
	 */
	protected void storeOnRemovableMedia(){
		File secondaryStorage = Util.getAppSecondaryFolder(this);
		File secondaryTempFolder = new File(secondaryStorage, BaseActivity.TEMP_FOLDER_NAME);
		if (!secondaryTempFolder.exists()){
			secondaryTempFolder.mkdir();
		}
		setDownloadDestinationFolder(secondaryStorage); 
		setTempDownloadFolder(secondaryTempFolder);
	}
	
	/**
	 * Looks up the uncompressed size on a GetFileSizeThread, using the server script when Util
	 * reports it available. The callback then either speaks a shortage or announces and starts the
	 * download.
	 */
	protected void considerDownloadFile(){
		String mapDisplayName = getDownloadDisplayName();
		String urlString = getDownloadURL();
		String pathname = getDownloadPathname();
		String downloadSite = Util.getDownloadSite(this);
		boolean cgibinInstalled = Util.isCGIavailable(this);
		String pathToCGIscript = Util.getUncompressedFileSizeURL(this);
	
		// get size of the uncompressed file, then check it against the free space
		GetFileSizeThread gFileSizeThread = 
			new GetFileSizeThread(this, mapDisplayName, urlString, 
				downloadSite, cgibinInstalled, pathname, pathToCGIscript,
				new GetFileSizeThread.FileSizeHandler(){
					public void deliverFileSize(long fileSizeBytes){
						setUncompressedFileSize(fileSizeBytes);
						// notEnoughFileSpace returns how many bytes the temp folder is short. A
						// positive value such as 5000000 means the map would not fit, so only the
						// shortage and the map name are spoken and nothing is downloaded.
						long deficitBytes = Util.notEnoughFileSpace(BaseActivity.this.getTempDownloadFolder(), fileSizeBytes);
						if (deficitBytes > 0){
							// not enough space
							NavMessage navMessage = new NavMessage(R.string.needSpaceForDownload);
							navMessage.addParameter(deficitBytes);
							navMessage.addParameter(getDownloadDisplayName());
							String msg = navMessage.toString();
							Speak.speakText(BaseActivity.this, msg);
						}
						else if (deficitBytes <= 0){
							// enough space
							announceStartingDownload();						
						}
					}
					// With no known size, the download is attempted anyway.
					public void fileSizeError(){
						Log.e(TAG, "Could not get file size");
						// size is unknown; try the download anyway
						announceStartingDownload();
					}
				}
			);
		
		gFileSizeThread.start();
		
	}
	
	/**
	 * Downloads are disabled while the announcement plays and re-enabled just before doDownload;
	 * the user then goes back to the map menu while the download runs.
	 */
	public void announceStartingDownload(){
		String displayName = getDownloadDisplayName();
		NavMessage navMsg = new NavMessage(R.string.startingDownload);
		navMsg.addParameter(displayName);
		String msg = navMsg.toString();
		setDownloadEnabled(false);
		Speak.speakText(this, msg,
			new Runnable(){  // after speaking
				public void run(){
					setDownloadEnabled(true);
					doDownload();
					returnToMapMenu();
				}
		});
	}
	
	/**
	 * Starts the map download into the temp folder. The handler is registered with
	 * MapDownloadManager before the thread starts, and the thread is attached to the handler so
	 * cancelDownload can stop it. The URL gets "?" plus the hashed device ID, so "X.mapdb" is
	 * requested as "X.mapdb?" followed by the hash.
	 */
	public void doDownload(){
		
		String mapDisplayName = getDownloadDisplayName();
		String mapFilename = getDownloadFilename();
		String mapURL = getDownloadURL();
		
		// start download (puts in "temp" subfolder)
		BaseActivity.MapDownloadHandler downloadHandler = 
			new MapDownloadHandler(this.getMainActivity(), mapDisplayName, 
				mapFilename, getTempDownloadFolder(), 
				getDownloadDestinationFolder());
		MapDownloadManager.getDownloadManager().setCurrentDownload(downloadHandler);
		
		Map<String,String> moreInfo = makeDownloadMoreInfo(mapFilename);
		
		String fullURL = mapURL + "?" + getHashedDeviceID();
		final DownloadFileThread downloadFileThread = new DownloadFileThread(this, fullURL, true, getUncompressedFileSize(), downloadHandler, moreInfo);
		downloadHandler.setDownloadFileThread(downloadFileThread);
		
		downloadFileThread.start();
	}
	
	/**
	 * Builds extra request headers: country and language from the configuration's locale when
	 * present, the download type for this filename, and the hashed device ID.
	 */
	protected Map<String,String> makeDownloadMoreInfo(String mapFilename){
		Map<String, String> map = new HashMap<String,String>();
		
		Configuration config = this.getResources().getConfiguration();
		if (config != null){
			Locale locale = config.locale;
			if (locale != null){
				String country = locale.getCountry();
				String language = locale.getLanguage();		
				map.put(HEADER_COUNTRY, country);
				map.put(HEADER_LANGUAGE, language);
			}
		}
		
		String downloadType = getDownloadType(mapFilename);
		map.put(HEADER_DOWNLOAD_TYPE, downloadType);
		
		String deviceID = getHashedDeviceID();
		map.put(HEADER_DEVICE, deviceID);
		
		return map;
	}
	
	protected String getHashedDeviceID(){
	    String deviceID = Util.getAndroidDeviceID(this);
	    deviceID = Util.hash(deviceID);
	    return deviceID;
	}
	
	/**
	 * Returns "initial" when no maps are on the device, "update" when a map with the same filename
	 * exists ignoring case (for example "ohio.mapdb" when "Ohio.mapdb" is present), and otherwise
	 * "add". A null filename therefore gives "add" unless the device has no maps.
	 */
	protected String getDownloadType(String filename){
		
		List<File> mapList = getAvailableMapFiles();
		if ((mapList == null) || 
			(mapList.size() == 0)){
			return DOWNLOAD_TYPE_INITIAL;
		}
		
		for (File file : mapList){
			String availableMapFilename = file.getName();
			if ((filename != null) && 
			    (filename.equalsIgnoreCase(availableMapFilename))){
				return DOWNLOAD_TYPE_UPDATE;
			}
		}
		
		return DOWNLOAD_TYPE_ADD;
	}
	
	/**
	 * Callbacks for one map download. From construction it speaks progress every
	 * DOWNLOAD_PROGRESS_INTERVAL. On success it moves the file from the temp folder to the
	 * destination; in every outcome it posts a notification through mActivity when that is not
	 * null and clears MapDownloadManager's current download. The progress timer stops on
	 * completion, error or cancellation.
	 */
	protected class MapDownloadHandler extends DownloadToFileHandler{
		// deliver progress updates and move the finished file into place
		
		protected BaseActivity mActivity;
		protected String mMapDisplayName;
		protected String mMapFilename;
		protected File mTempDownloadFolder;
		protected File mDestinationFolder;
		protected int mPercentCompleted = 0;
		protected Timer mProgressTimer = null;
		protected DownloadFileThread mDownloadThread;
		
		public MapDownloadHandler(BaseActivity activity, String mapDisplayName, String mapFilename, File tempDownloadFolder, File destinationFolder){
			// put temp file in download folder
			super(tempDownloadFolder, mapFilename);
			mActivity = activity;
			mMapDisplayName = mapDisplayName;
			mMapFilename = mapFilename;
			mTempDownloadFolder = tempDownloadFolder;
			mDestinationFolder = destinationFolder;
			startTimer();
		}
		
		public boolean canCancelDownload(){
			return true;
		}
		
		protected void deleteTempFile(){
			File tempFile = new File(mTempDownloadFolder, mMapFilename);
			tempFile.delete();
		}
		
		public void downloadProgress(long cumulativeBytes, long totalBytes){
			// Multiplies before dividing so integer division keeps the percentage; 2,500,000 of
			// 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
			int percentCompleted = (int)(cumulativeBytes*100/totalBytes);
			setPercentCompleted(percentCompleted);
		}
		
		public void downloadError(String msg){
			cancelTimer();
			Log.e(TAG, "Download error: " + msg);
			Log.e(TAG, "Error downloading map " + mMapDisplayName);
			
			if (mActivity != null){
				mActivity.doDownloadNotification(mMapDisplayName, false, msg);
			}
			
			MapDownloadManager.getDownloadManager().clearCurrentDownload();
		}
		
		public void downloadCompleted(){
			cancelTimer();
			// move the file from the "temp" subfolder to its destination
			
			String destPath = Util.makeFullPathname(mDestinationFolder, mMapFilename);
			
			// Called while any previous file at the destination is still in place, before the
			// rename replaces it.
			Util.checkIfUpdatedCurrentMapDatabase(mActivity, mMapFilename, destPath);
			
			boolean success = renameDownloadedFile(mMapFilename, mTempDownloadFolder, mDestinationFolder);
			if (success){
				if (mActivity != null){
					mActivity.doDownloadNotification(mMapDisplayName, true, null);
				}
				// Runs on the activity that built this handler and opens the map automatically
				// only if it is now the only one.
				chooseTheOnlyMapDownloaded();
			}
			else{
				String msg = BaseActivity.this.getResources().getString(R.string.couldNotRenameFile);
				if (mActivity != null){
					mActivity.doDownloadNotification(mMapDisplayName, false, msg);
				}
			}
			
			MapDownloadManager.getDownloadManager().clearCurrentDownload();
		
		}
		
		/**
		 * Any existing file with that name is deleted first, so the new one replaces it. The
		 * result is File.renameTo's, which can be false, for example when the folders are on
		 * different file systems.
		 */
		protected boolean renameDownloadedFile(String filename, File oldFolder, File newFolder){
			File oldFile = new File(oldFolder, filename);
			File newFile = new File(newFolder, filename);
			if (newFile.exists()){
				newFile.delete();
			}
			return oldFile.renameTo(newFile);
		}
		
		public String getName(){
			return mMapDisplayName;
		}
		
		public int getPercentCompleted(){
			return mPercentCompleted;
		}
		
		public void setPercentCompleted(int percentCompleted){
			mPercentCompleted = percentCompleted;
		}
		
		/**
		 * The timer thread speaks toString(), the localized "download in progress" text with the
		 * name and percentage.
		 */
		public void startTimer(){
			Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				public void run(){
					Speak.speakTextAndWait(BaseActivity.this, MapDownloadHandler.this.toString());
				}
			}, DOWNLOAD_PROGRESS_INTERVAL, DOWNLOAD_PROGRESS_INTERVAL);
			setProgressTimer(timer);
		}
		
		public void cancelTimer(){
			Timer timer = getProgressTimer();
			if (timer != null){
				timer.cancel();
				setProgressTimer(null);
			}
		}
		
		public void setProgressTimer(Timer timer){
			mProgressTimer = timer;
		}
		
		public Timer getProgressTimer(){
			return mProgressTimer;
		}
		
		public void setDownloadFileThread(DownloadFileThread thread){
			mDownloadThread = thread;
		}
		
		public DownloadFileThread getDownloadFileThread(){
			return mDownloadThread;
		}
		
		/**
		 * Stops the base handler, the spoken progress and the download thread, in that order. The
		 * thread reference may still be null if cancelling happens before doDownload attaches it.
		 */
		public void cancelDownload(){
			super.cancelDownload();
			cancelTimer();
			DownloadFileThread dft = getDownloadFileThread();
			if (dft != null){
				dft.cancelDownload();
			}
		}
		
		public String toString(){
			NavMessage navMsg = new NavMessage(R.string.downloadInProgress);
			navMsg.addParameter(mMapDisplayName);
			navMsg.addParameter(getPercentCompleted());
			return navMsg.toString();
		}
	}
	
	/**
	 * Returns false when the check is skipped (no internet, permissions being checked, welcome
	 * sequence running, or already checked) and true when a check is running or has just started.
	 * Both flags are set before the asynchronous request, so overlapping calls return early.
	 * doIfNone runs when no newer version is found or the request fails.
	 */
	public boolean possiblyCheckForAppUpdate(final Runnable doIfNone){
		
		if (!Util.isInternetConnection(this)){
			return false;
		}
		
		if (Util.sCheckingPermissions){
			return false;
		}
		
		if (Util.sInWelcomeSequence){
			return false;
		}
			
		if (Util.sAppUpdateCheckInProgress){
			return true;
		}
		
		if (Util.sAlreadyCheckedForAppUpdate){
			return false;
		}
		
		Util.sAppUpdateCheckInProgress = true;
		Util.sAlreadyCheckedForAppUpdate = true;
		
		AppUpdate.getAppUpdateInfo(
				new HandleAppUpdateInfo(
					doIfNone));
		
		return true;
	}
	/**
	 * Receives the server's answer. A newer version leaves sAppUpdateCheckInProgress set, because
	 * the flow continues through the what's-new text and a yes/no question; the flag is cleared
	 * when the user declines or the app download ends.
	 */
	protected class HandleAppUpdateInfo implements AppUpdate.AppUpdateHandler{
		private Runnable mDoIfNone;
		
		public HandleAppUpdateInfo(Runnable doIfNone){
			mDoIfNone = doIfNone;
		}
		public void deliverUpdate(AppUpdate.AppInfo info){
			Util.sAlreadyCheckedForAppUpdate = true;
			if (!isUpdateNewer(info)){
				deliverNoUpdate();
				return;
			}
			setAppUpdateInfo(info);
			foundNewUpdate(info);
		}
		
		public void deliverNoUpdate(){
			Util.sAppUpdateCheckInProgress = false;
			Util.sAlreadyCheckedForAppUpdate = true;
			Runnable doIfNone = getDoIfNone();
			if (doIfNone != null){
				doIfNone.run();
			}
		}
		
		/**
		 * An error leaves sAlreadyCheckedForAppUpdate as possiblyCheckForAppUpdate set it, so no
		 * retry happens in this process.
		 */
		public void deliverError(String msg){
			Util.sAppUpdateCheckInProgress = false;
			Runnable doIfNone = getDoIfNone();
			if (doIfNone != null){
				doIfNone.run();
			}
		}
		
		public Runnable getDoIfNone(){
			return mDoIfNone;
		}
	}
	
	public void foundNewUpdate(AppUpdate.AppInfo appInfo){
		AppUpdate.getWhatsNew(this, new DownloadWhatsNewHandler(appInfo));
	}
	
	/**
	 * Fetches the what's-new text; success and failure both lead to the same question, with the
	 * text included only on success.
	 */
	public class DownloadWhatsNewHandler extends DownloadToStringHandler{
		protected AppUpdate.AppInfo mAppInfo;
		
		public DownloadWhatsNewHandler(AppUpdate.AppInfo appInfo){
			mAppInfo = appInfo;
		}
		
		public boolean canCancelDownload(){
			return false;
		}
		
		public void cancelDownload(){
			// cannot cancel, don't need to do anything
		}
		
		public void downloadProgress(long downloaded, long total){
			// progress is not reported
		}
		
		public void downloadError(String msg){
			askUserToDownload(mAppInfo, null);
		}
		public void downloadCompleted(){
			String whatsNew = getResult();
			askUserToDownload(mAppInfo, whatsNew);
		}
		
	}
	
	/**
	 * Shows "new version available" followed by the what's-new text (nothing when it failed) on a
	 * status screen. Closing that screen returns POST_NEWVERSION_DESC to onActivityResult, which
	 * asks whether to download.
	 */
	public void askUserToDownload(final AppUpdate.AppInfo appInfo, String whatsNew){
		String msg = getString(R.string.newVersionAvailable);
		String whatsNewString = (whatsNew == null) ? "" : whatsNew;
		msg += whatsNewString;
		Util.displayStatus(this, msg, true, StatusActivity.NEXT_ACTIVITY_CALLER, true, POST_NEWVERSION_DESC);
		runOnUiThread(new Runnable(){
			public void run(){
			}
		});
	}
	
	static public AppUpdate.AppInfo getAppUpdateInfo(){
		return sAppUpdateInfo;
	}
	
	static public void setAppUpdateInfo(AppUpdate.AppInfo appInfo){
		sAppUpdateInfo = appInfo;
	}
	
	/**
	 * Newer only when the update's date is later than R.string.appDate, parsed as yyyy-MM-dd at
	 * local midnight. A missing update date or an app date that cannot be parsed gives false.
	 */
	public boolean isUpdateNewer(AppUpdate.AppInfo appInfo){
		Date updateDate = appInfo.getDate();
		if (updateDate == null){
			return false;
		}
		
		String appDateString = this.getString(R.string.appDate);
		boolean updateIsNewer = false;
		SimpleDateFormat appDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try{
			Date appDate = appDateFormat.parse(appDateString);
			if (updateDate.getTime() > appDate.getTime()){
				updateIsNewer = true;
			}
		}
		catch (ParseException ex){
			// should not happen
		}
		
		return updateIsNewer;
	}

	
	/**
	 * Downloads the update package from the update folder into the device temp folder;
	 * storeOnDevice also repoints this activity's download destination there. The folder is
	 * recorded in the AppInfo for the installer, and the same headers as map downloads are sent.
	 * Needs getAppUpdateInfo to be set, which deliverUpdate does before the question is asked.
	 */
	public void downloadAppUpdate(){
		AppUpdate.AppInfo appInfo = getAppUpdateInfo();
		
		String filename = appInfo.getFilename();
		String urlString = Util.getAppUpdateFolderURL() + filename;
		storeOnDevice();
		File downloadFolder = getTempDownloadFolder();
		
		appInfo.setDownloadFolder(downloadFolder);
		
		Map<String,String> moreInfo = makeDownloadMoreInfo(filename);
		
		AppDownloadHandler downloadHandler = 
			new AppDownloadHandler(appInfo, downloadFolder, filename);
		new DownloadFileThread(this, urlString, false, 0, 
				downloadHandler, moreInfo).start();
	}
	
	/**
	 * Cannot be cancelled and reports no progress. When the download completes it increments a
	 * stored counter, speaks, and then starts installation from the stored update info once speech
	 * ends.
	 */
	public class AppDownloadHandler extends DownloadToFileHandler{
		protected AppUpdate.AppInfo mAppInfo;
		public AppDownloadHandler(AppUpdate.AppInfo appInfo, File downloadFolder, String filename){
			super(downloadFolder, filename);
			mAppInfo = appInfo;
		}
		
		public boolean canCancelDownload(){
			return false;
		}
		public void cancelDownload(){
			// no action
		}
		
		public void downloadError(String msg){
			// no error report to the user; the update check ends here
			Util.sAppUpdateCheckInProgress = false;
		}
		
		public void downloadProgress(long downloaded, long total){
			// progress is not reported
		}
		
		public void downloadCompleted(){
			Util.sAppUpdateCheckInProgress = false;
			int nDownloads = getIntPreference(R.string.apkProvenance, 0);
			setIntPreference(R.string.apkProvenance, nDownloads + 1);
			Speak.speakText(BaseActivity.this, R.string.apkProvenance,
				new Runnable(){
					public void run(){
						AppUpdate.installUpdate(BaseActivity.this, 
								BaseActivity.getAppUpdateInfo());
					}
			});
		}
		
		public String getName(){
			return mAppInfo.getFilename();
		}
	}
	
	/**
	 * Decides whether to run an automatic map update check. If a WiFi deferral is pending and a
	 * connection exists, it runs a check that always reports; if there is no connection, it waits
	 * without marking the check done. Otherwise only the first call per process continues, and a
	 * running vacation skips the check. Online, a new vacation starts and the full check runs;
	 * offline, the check only looks for old or undated maps and asks to turn WiFi on.
	 */
	protected void possiblyCheckForMapUpdates(){
		boolean havePhoneConnection = Util.isInternetConnection(this);
		boolean performCheckAlways = false;
		if (BaseActivity.isDeferringMapCheckForWiFi()){
			if (havePhoneConnection){
				// promise of user enabling WiFi was kept
				setDeferringMapCheckForWiFi(false);
				performCheckAlways = true;
			}
			else{
				// have to wait for another time
				return;
			}
		}
		else{
			if (BaseActivity.alreadyCheckedForMapUpdates){
				return;
			}
		}

		BaseActivity.alreadyCheckedForMapUpdates = true;
		
		if (isOnMapUpdateVacation()){
			// skip
			return;
		}
		
		// Offline, no vacation is started, so a later check that is online can still go ahead.
		boolean performCheckJustToWarnUser = !havePhoneConnection;
		if (!performCheckJustToWarnUser){
			// start a new vacation period
			setMapUpdateVacation();
		}
		startCheckForMapUpdates(performCheckAlways, performCheckJustToWarnUser);
	}
	
	protected boolean isOnMapUpdateVacation(){
		Date dateWhenVacationFinished = Util.getMapUpdateVacationDate(this);
		if (dateWhenVacationFinished == null){
			return false;
		}
		Date now = new Date();
		return now.before(dateWhenVacationFinished);
	}
	
	protected void setMapUpdateVacation(){
		long offsetSinceEpoch = System.currentTimeMillis();
		offsetSinceEpoch += MAP_UPDATE_VACATION_INTERVAL;
		Date dateWhenVacationFinished = new Date(offsetSinceEpoch);
		Util.setMapUpdateVacationDate(this, dateWhenVacationFinished);
	}
	
	/**
	 * Resets map update vacation, so that checking will start immediately.
	 */
	public void resetMapUpdateVacation(){
		long offsetSinceEpoch = System.currentTimeMillis();
		// Moving back twice the interval puts the end date in the past, so isOnMapUpdateVacation
		// returns false at once.
		offsetSinceEpoch -= (2*MAP_UPDATE_VACATION_INTERVAL);  // twice the vacation period ago, to be sure
		Date longAgo = new Date(offsetSinceEpoch);
		Util.setMapUpdateVacationDate(this, longAgo);
	}
	
	/**
	 * Starts the clicking and runs the check on CheckMapUpdateThread; every exit path of
	 * doCheckForMapUpdates stops the clicking again, directly or through the report.
	 */
	public void startCheckForMapUpdates(boolean alwaysShowReport, boolean justAskToTurnWiFiOn){
		startWorkingMessage();
		Thread th = new CheckMapUpdateThread(alwaysShowReport, justAskToTurnWiFiOn);
		th.start();		
	}
	
	/**
	 * Compare the creation dates of the maps on the device with those of the
	 * downloadable maps, and report the maps for which an update is available.
	 * If justAskToTurnWiFiOn, only ask the user to turn WiFi on when a map
	 * is old or its date is unknown.
	 */
	protected void doCheckForMapUpdates(boolean alwaysShowReport, boolean justAskToTurnWiFiOn){
		
		long now = System.currentTimeMillis();
		
		// build list of current map files on device
		List<File> availableMaps = getAvailableMapFiles();
		// Runs on a background thread, so network calls are allowed here, and UI work is posted
		// with runOnUiThread.
		List<MapUpdateInfo> mapList = new ArrayList<MapUpdateInfo>();
	    for (File currentFile : availableMaps){
	    	MapUpdateInfo mapInfo = new MapUpdateInfo(currentFile);
	    	mapInfo.setModifiedDate();
	    	mapList.add(mapInfo);
		}
	    
	    // fill out rest of info about current map files
	    boolean gotOldOrUndatedMap = false;
	    for (MapUpdateInfo mapInfo : mapList){
	    	// Reads the name, region and creation date from each map's own metadata; if that fails
	    	// they stay unknown.
	    	mapInfo.getMetadataFromDb();
	    	// A map that is undated or older than OLD_FILE_AGE sets the flag, which then stays
	    	// set. In warn-only mode the first such map is enough, and the remaining maps are not
	    	// read.
	    	if ((!mapInfo.isCreationDateKnown()) ||
	    		(now - mapInfo.getCreationDate().getTime() > OLD_FILE_AGE)){
	    		gotOldOrUndatedMap = true;
	    	}
	    	
	    	if (justAskToTurnWiFiOn && gotOldOrUndatedMap){
	    		break;
	    	}
	    }
	    
	    if (justAskToTurnWiFiOn){
	    	if (gotOldOrUndatedMap){
	    		stopWorkingMessage();
	    		askToTurnWiFiOnToCheckUpdates();
		    	return;
	    	}
	    	stopWorkingMessage();
	    	return;
	    }
	    
	    // With the server script, dates are fetched one map at a time; without it, one list file
	    // is read up front. If that list cannot be read, the map is empty and every map is skipped
	    // as up to date.
	    boolean usingCGIscript = Util.isCGIavailable(this);
	    Map<String, DownloadableMapInfo> downloadableMaps =
	    	usingCGIscript ? null : getDownloadableMapInfo();
	    
	    for (MapUpdateInfo mapInfo : mapList){
	    	Date downloadableFileDate = null;
	    	String nameOfMapPlusExtension = null;
	    	DownloadableMapInfo dlmInfo = null;
	    	if (usingCGIscript){
	    		// need to get file creation date from server
	    		String updateFolderName = Util.denormalizeMapRegion(this, mapInfo.getUpdateFolder());
	    		String updateFilename = mapInfo.getUpdateFilename();
	    		if ((updateFolderName == null) || (updateFilename == null)){
		    		// skip
	    			continue;
	    		}
	    		nameOfMapPlusExtension = updateFilename + DB_FILENAME_EXTENSION;
	    		downloadableFileDate = getAvailableDownloadDateFromCGI(updateFolderName, nameOfMapPlusExtension);
		    	if (downloadableFileDate == null){
		    		// pretend it's fine
		    		continue;
		    	}
		    	// convert file date to downloadable map info
		    	dlmInfo = new DownloadableMapInfo(nameOfMapPlusExtension, updateFolderName, downloadableFileDate);
	    	}
	    	else{
	    		// get downloadable info from online map list
	    		String mapFileNamePlusPath = mapInfo.getCurrentFilePath();
	    		// The local filename without folder or extension is the lookup key and matches the
	    		// first field of each list line; for example, ".../Ohio.mapdb" looks up "Ohio".
	    		String mapFileNamePlusExtension = Util.stripOffFolderFromPath(mapFileNamePlusPath);
	    		String nameOfMapOnly = Util.stripOffFileExtension(mapFileNamePlusExtension);
	    		dlmInfo = downloadableMaps.get(nameOfMapOnly);
	    		if (dlmInfo == null){
		    		// pretend it's fine
		    		continue;
	    		}
	    		downloadableFileDate = dlmInfo.getFileCreationDate();
	    	}
	    	
	    	// An unknown local creation date always counts as outdated.
	    	if (!mapInfo.isCreationDateKnown() ||
	    		(mapInfo.getCreationDate().compareTo(downloadableFileDate) < 0)){
	    		// our file was created before the downloadable file
	    		// so an update appears to be available
	    		mapInfo.setUpdateIsAvailable(true);
	    		mapInfo.setDownloadInfo(dlmInfo);
	    	}
	    }
	    
	    // tell user whether there are updates available
	    reportAvailableUpdates(mapList, alwaysShowReport);

	}
	
	/**
	 * Asks the server script for one file's date. The URL is the download site, the
	 * modification-date script path, the download prefix, then folder and file joined by "/". The
	 * first reply line is parsed as yyyy-MM-dd; any failure, including an empty reply, gives null,
	 * which the caller treats as no update.
	 */
	protected Date getAvailableDownloadDateFromCGI(String folderName, String downloadableFileName){
		String urlString = Util.getDownloadSite(this) + 
		Util.getModificationDateURL(this) + 
		Util.getDownloadPrefix(this) + "/" +
		folderName + "/" + downloadableFileName;

		Date downloadableFileDate = null;

		HttpURLConnection urlConnection = null; 
		InputStream input = null;

	    try {
	    	URL url = new URL(urlString);
	    	urlConnection = (HttpURLConnection) url.openConnection();
	    	String referer = "getDate";
	    	urlConnection.addRequestProperty("Referer", referer);
	    	urlConnection.connect();
	    	
	    	input = urlConnection.getInputStream();
	    	
	    	// expect one line of text--date of downloadable file
	    	LineNumberReader reader = new LineNumberReader(
	    			new InputStreamReader(input));
	    	String str = reader.readLine();
	    	
	    	downloadableFileDate = parseMapDate(str);
	    } catch (Exception ex) {
	    	// ignore error
	    } finally{
			if (urlConnection != null){
				urlConnection.disconnect();
				urlConnection = null;
			}
		}
		return downloadableFileDate;
	}
	
	/**
	 * Called from the check thread; the spoken question must run on the UI thread.
	 */
	protected void askToTurnWiFiOnToCheckUpdates(){
		this.runOnUiThread(new AskToTurnWiFiOnToCheckUpdatesRunnable());
	}
	protected class AskToTurnWiFiOnToCheckUpdatesRunnable implements Runnable{
		public AskToTurnWiFiOnToCheckUpdatesRunnable(){
			
		}
		
		public void run(){
			doAskToTurnWiFiOnToCheckUpdates();
		}
	}
	/**
	 * Speaks the suggestion and the WiFi requirement as one phrase, then asks the yes/no question,
	 * whose answer arrives under YN_TURN_WIFI_ON_TO_CHECK_FOR_UPDATED_MAPS.
	 */
	protected void doAskToTurnWiFiOnToCheckUpdates(){
		String normalText = getResources().getString(R.string.maybeYouShouldCheckForNewMaps);
		
		String queryText = getResources().getString(R.string.needWiFiToCheckForNewMaps);
		String phrase = normalText + " " + queryText;
		
		suppressTitle();
		setSayingSomethingImportant(true);
				
		Speak.speakText(this, phrase, 
			new Runnable(){
				public void run(){
					askYNquestion(R.string.qGoToWiFiSettings, YN_TURN_WIFI_ON_TO_CHECK_FOR_UPDATED_MAPS);
				}
		});
	}
	
	public MapDatabase getMapDatabase(){
		return Util.getMapDatabase(this);
	}
	
	/**
	 * Get a set of all the folders on the server where available maps are stored.
	 * @param availableMaps
	 * @return a list of folder names (strings)
	 */
	protected Set<String> getNeededFolders(List<MapUpdateInfo> availableMaps){
		// TreeSet keeps each folder once, in sorted order; maps whose region is unknown add
		// nothing.
		Set<String> set = new TreeSet<String>();
		for (MapUpdateInfo mapInfo : availableMaps){
			if (mapInfo.isUpdateFolderKnown()){
				set.add(mapInfo.getUpdateFolder());
			}
		}
		return set;
	}
	
	protected void reportAvailableUpdates(List<MapUpdateInfo> mapList, boolean alwaysShowReport){
		this.runOnUiThread(new ReportAvailableUpdatesRunnable(mapList, alwaysShowReport));
	}
	
	protected class ReportAvailableUpdatesRunnable implements Runnable{
		protected List<MapUpdateInfo> mUpdateList;
		protected boolean mReportEvenIfNoUpdates;
		
		public ReportAvailableUpdatesRunnable(List<MapUpdateInfo> updateList,
				boolean reportEvenIfNoUpdates){
			mUpdateList = updateList;
			mReportEvenIfNoUpdates = reportEvenIfNoUpdates;
		}
		
		/**
		 * Report the available updates to the user.
		 * If no updates are available and mReportEvenIfNoUpdates, tell the user.
		 */
		public void run(){
			stopWorkingMessage();
			
			doReportAvailableUpdates(mUpdateList, mReportEvenIfNoUpdates);
		}
	}
	
	/**
	 * Counts the maps marked as updatable and lists their display names one per line. With none,
	 * it says so only when a report was asked for. With exactly one and no cellular connection, it
	 * stores that map's download details and asks whether to download now, continuing under
	 * YN_DOWNLOAD_MAP_FILE. Otherwise (several updates, or one on cellular) it shows the list with
	 * a WiFi recommendation.
	 */
	protected void doReportAvailableUpdates(List<MapUpdateInfo> mapList, boolean alwaysShowReport){
		int nUpdates = 0;
		String availableList = "";
		
		String mapFilename = "";
		String mapDisplayName = "";
		String folder = "";
		
		for (MapUpdateInfo mapInfo : mapList){
			if (!mapInfo.isUpdateAvailable()){
				continue;
			}
			// These variables keep the last update's details; they are used only when exactly one
			// update exists, so then they describe that map.
			String filename = mapInfo.getUpdateFilename();
			mapFilename = filename + DB_FILENAME_EXTENSION;
			mapDisplayName = Util.normalizeMapName(this, filename);
			folder = mapInfo.getDownloadInfo().getFolderName();
			availableList += (mapDisplayName + "\n");
			nUpdates++;
		}
		if (nUpdates == 0){
			if (alwaysShowReport){
				// tell user there are no updated maps available
				suppressTitle();
				setSayingSomethingImportant(true);
				Speak.speakText(this, R.string.noUpdatedMapsAreAvailable);
			}
			return;
		}
		if ((nUpdates == 1) && 
			(!Util.isCellularConnection(this))){
			// just one map available for update; suggest it
			suppressTitle();
			setSayingSomethingImportant(true);
			NavMessage navMsg = new NavMessage(R.string.qDownloadMapFileNow);
			navMsg.addParameter(mapDisplayName);
			String promptMsg = navMsg.getText(this);
			String mapURL = makeUpdateDownloadURL(mapFilename, folder);
			String pathname = makeUpdateDownloadPathname(mapFilename, folder);
			setDownloadDisplayName(mapDisplayName);
			setDownloadFilename(mapFilename);
			setDownloadURL(mapURL);
			setDownloadPathname(pathname);
			askYNquestion(promptMsg, YN_DOWNLOAD_MAP_FILE);
			
		}
		else{
			// tell user what non-current map files are available
			String availableMapsMsg = getResources().getString(R.string.updatedMapsAreAvailable);
			String recommendWiFi = getResources().getString(R.string.recommendWiFiForDownloads);
			String msg = availableMapsMsg + "\n\n" + availableList + "\n\n" + recommendWiFi;
			Util.displayStatus(this, msg, true);
		}
	}
	
	/**
	 * Built from the default site and prefix rather than the preference-based ones, with the
	 * denormalized region as the folder; doDownload adds the device ID later.
	 */
	protected String makeUpdateDownloadURL(String mapFilename, String folder){
		String folderWithSpaces = Util.denormalizeMapRegion(this, folder);
		String urlStringWithoutDeviceID = Util.getDefaultDownloadSite() +
			Util.getDefaultDownloadPrefix() + "/" + folderWithSpaces + "/" + mapFilename; 
		return urlStringWithoutDeviceID;
	}
	
	/**
	 * Same server path as makeUpdateDownloadURL, without the site.
	 */
	protected String makeUpdateDownloadPathname(String mapFilename, String folder){
		String folderWithSpaces = Util.denormalizeMapRegion(this, folder);
		return Util.getDefaultDownloadPrefix() + "/" + folderWithSpaces + "/" + mapFilename;
	}
	
	/**
	 * Per-map record for the update check: the local file; the name, region and creation date
	 * found in its metadata, each with a known-flag because metadata can be missing or empty; and
	 * whether the server has a newer copy.
	 */
	protected class MapUpdateInfo{
		File mCurrentFile;
		Date mFileModifiedDate;
		
		String mUpdateFilename;
		Date mCreationDate;
		boolean mCreationDateIsKnown;
		String mUpdateFolder;
		boolean mUpdateFolderIsKnown;
		boolean mUpdateIsAvailable;
		
		DownloadableMapInfo mDownloadInfo;
		
		public  MapUpdateInfo(File currentMapDatabase){
			mCurrentFile = currentMapDatabase;
			mCreationDateIsKnown = false;
			mUpdateFolderIsKnown = false;
			mUpdateIsAvailable = false;
		}
		
		public String getCurrentFilePath(){
			return mCurrentFile.getAbsolutePath();
		}
		
		protected void setModifiedDate(){
			// milliseconds since the epoch, or 0L if the file does not exist
			long modTime = mCurrentFile.lastModified();
			mFileModifiedDate = new Date(modTime);
		}
		
		/**
		 * A null or empty metadata value leaves the matching field unset and its flag false. Any
		 * exception is logged, and the database is still closed if it was opened.
		 */
		public void getMetadataFromDb(){
			MapDatabase db = null;
			try{
				db = openDB();
				MapDatabase.MapMetadata metadata = db.getMapMetadata();
				if (metadata != null){
					
					String mapFilename = metadata.getMapName();
					String mapRegion = metadata.getMapRegion();
					Date mapDate = metadata.getMapDate();
					
					if ((mapFilename != null) && (mapFilename.length() > 0)){
						setUpdateFilename(mapFilename);
					}
					if ((mapRegion != null) && (mapRegion.length() > 0)){
						setUpdateFolder(mapRegion);
					}
					if (mapDate != null){
						setCreationDate(mapDate);
					}
				}
			}
			catch (Exception ex){
				Log.e(TAG, "Error getting metadata for map file: " + getCurrentFilePath() + ex);
			}
			if (db != null){
				db.close();
			}
		}

		protected MapDatabase openDB(){
			String filePathname = mCurrentFile.getAbsolutePath();
			return new MapDatabase(filePathname);
		}
		
		public Date getCreationDate(){
			return mCreationDate;
		}
		public void setCreationDate(Date creationDate){
			mCreationDate = creationDate;
			mCreationDateIsKnown = true;
		}
		
		public DownloadableMapInfo getDownloadInfo(){
			return mDownloadInfo;
		}
		
		public void setDownloadInfo(DownloadableMapInfo dlmInfo){
			mDownloadInfo = dlmInfo;
		}
		
		public Date getModificationDate(){
			return mFileModifiedDate;
		}
		
		public String getUpdateFilename(){
			return mUpdateFilename;
		}
		public void setUpdateFilename(String updateFilename){
			mUpdateFilename = updateFilename;
		}
		
		public String getUpdateFolder(){
			return mUpdateFolder;
		}
		
		public void setUpdateFolder(String updateFolder){
			mUpdateFolder = updateFolder;
			mUpdateFolderIsKnown = true;
		}
		
		public boolean isCreationDateKnown(){
			return mCreationDateIsKnown;
		}
		public boolean isUpdateFolderKnown(){
			return mUpdateFolderIsKnown;
		}
		
		public boolean isUpdateAvailable(){
			return mUpdateIsAvailable;
		}
		
		public void setUpdateIsAvailable(boolean available){
			mUpdateIsAvailable = available;
		}
	}
	
	/**
	 * Runs doCheckForMapUpdates off the UI thread with the two modes chosen by the caller.
	 */
	protected class CheckMapUpdateThread extends Thread {
		protected boolean mReportEvenIfNoUpdates;
		protected boolean mJustToAskWhetherToCheck;
		
		public CheckMapUpdateThread(boolean alwaysShowReport, boolean justToAskWhetherToCheck){
			mReportEvenIfNoUpdates = alwaysShowReport;
			mJustToAskWhetherToCheck = justToAskWhetherToCheck;
		}
		
		public void run(){	
			doCheckForMapUpdates(mReportEvenIfNoUpdates, mJustToAskWhetherToCheck);
		}
		
	}
	
	public static boolean isDeferringMapCheckForWiFi(){
		return sDeferringMapCheckForWiFi;
	}
	public static void setDeferringMapCheckForWiFi(boolean deferring){
		sDeferringMapCheckForWiFi = deferring;
	}
	
	/**
	 * Stored as one of two strings rather than a boolean; any value other than the "yes" string,
	 * including the missing-key default, reads as not logged in.
	 */
	public boolean isSuccessfulOneDriveLogin(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String key = this.getResources().getString(R.string.pref_key_onedrive_logged_in);
		String yes = this.getResources().getString(R.string.pref_onedrive_login_yes);
		String no = this.getResources().getString(R.string.pref_onedrive_login_no);
		
		String val = prefs.getString(key, no);
		return val.equals(yes);
	}
	
	public void setSuccessfulOneDriveLogin(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String key = this.getResources().getString(R.string.pref_key_onedrive_logged_in);
		String yes = this.getResources().getString(R.string.pref_onedrive_login_yes);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, yes);
		// commit writes synchronously, so the value is saved when this returns.
		editor.commit();
	}
	
	/**
	 * One map on the server: its name (the key in the list map), its folder and its creation date.
	 */
	protected class DownloadableMapInfo{
		protected String mMapName;
		protected String mFolderName;
		protected Date mFileCreationDate;
		
		public DownloadableMapInfo(String mapName, String folderName, Date fileCreationDate){
			mMapName = mapName;
			mFolderName = folderName;
			mFileCreationDate = fileCreationDate;
		}
		
		public Date getFileCreationDate(){
			return mFileCreationDate;
		}
		
		public String getFolderName(){
			return mFolderName;
		}
		
		public String getMapName(){
			return mMapName;
		}
	}
	
	protected Map<String, DownloadableMapInfo> getDownloadableMapInfo(){
		Map<String, DownloadableMapInfo> map = 
			new HashMap<String, DownloadableMapInfo>();
		
		readDownloadableMapInfo(map);
		
		return map;
	}
	
	/**
	 * Fetches UPDATE_LIST_URL and fills the map. Failures are logged and keep whatever lines were
	 * already parsed, possibly none; the connection is disconnected whether or not reading
	 * succeeded.
	 */
	protected void readDownloadableMapInfo(Map<String, DownloadableMapInfo> map){
		String urlString = UPDATE_LIST_URL;
		
		HttpURLConnection urlConnection = null; 

	    try {
	    	URL url = new URL(urlString);
	    	urlConnection = (HttpURLConnection) url.openConnection();
	    	
	    	InputStream inputStream = 
		    new BufferedInputStream(urlConnection.getInputStream());
	    	
	    	InputStreamReader reader = new InputStreamReader(inputStream);

			// one line per downloadable map
			LineNumberReader lineReader = new LineNumberReader(reader);
			parseDownloadableMapInfoFile(map, lineReader);
			
			
	    } catch (Exception ex) {
	    	Log.e(TAG, "Error getting info about downloadable maps: " + ex);
	    }
	    
	    if (urlConnection != null){
	    	urlConnection.disconnect();
	    }

	}

	/**
	 * Reads to the end of input. Lines that do not parse are skipped, a read error stops early
	 * while keeping earlier entries, and a repeated map name replaces the earlier entry.
	 */
	protected void parseDownloadableMapInfoFile(Map<String, DownloadableMapInfo> map, LineNumberReader reader){
		String line;
		while (true){
			try{
				line = reader.readLine();
			}
			catch (IOException ex){
				return;
			}
			
			if (line == null){
				break;
			}
			
			DownloadableMapInfo mapInfo = parseDownloadableMapInfoLine(line);
			if (mapInfo == null){
				continue;
			}
			map.put(mapInfo.getMapName(), mapInfo);
		}
	}
	
	/**
	 * Parse a line of the form "map name|folder name|yyyy-MM-dd".
	 */
	protected DownloadableMapInfo parseDownloadableMapInfoLine(String line){

		if (line == null){
			return null;
		}
		if (line.length() == 0){
			return null;
		}
		// split takes a regular expression, hence the escaped "|". Trailing empty fields are
		// dropped, so "a|b|" yields two terms and is rejected like any line without exactly three
		// fields.
		String[] terms = line.split("\\|");
		if (terms.length != 3){
			return null;
		}
		String mapFilename = terms[0];
		String folderName = terms[1];
		String dateStr = terms[2];
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date fileCreationDate;
		try {
			fileCreationDate = dateFormat.parse(dateStr);
		} 
		catch (ParseException ex) {
			return null;
		}
		
		return new DownloadableMapInfo(mapFilename, folderName, fileCreationDate);
	}

	/**
	 * Returns null for text that does not parse as yyyy-MM-dd.
	 */
	private Date parseMapDate(String dbDateString){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date creationDate;
		try {
			creationDate = dateFormat.parse(dbDateString);
		} 
		catch (ParseException ex) {
			creationDate = null;
		}
		
		return creationDate;
	}

	/**
	 * Start the thread to generate a route.
	 */
	public void recalculateRoute(boolean revisedRoute){
		// Routes from the current position to the existing route's destination; with no position
		// the user is sent back with a message, and with no route nothing happens.
		Location myLocation = Gps.getMyLocation();
		if (myLocation == null){
			// cannot generate route with no starting point
			returnToNavigationMenu(R.string.noLocationToStartNav);
			return;
		}
		if (Navigation.getRoute() == null){
			return;
		}
		Point start = new Point(myLocation);
		Point end = Navigation.getRoute().getDestination();
		// Marked as a revision, with no candidate and error target 0, so a failure returns to the
		// main activity unless exclusions are in place.
		generateNavRoute(start, end, null, false, revisedRoute, true, 0);
		return;
	}
	

	/**
	 * Start the thread to generate a route.
	 */
	public void generateRevisedRoute(){
		// Recomputes between the ends of the route kept for revision; revisedRoute is false, so
		// success leads to the describe-route question instead of immediate navigation.
		generateNavRoute(Navigation.getRouteForRevision().getOrigin(),
				Navigation.getRouteForRevision().getDestination(),
				null,
				false,
				false,
				true,
				0);
	}

	/**
	 * Start the thread to generate an edited route.
	 */
	public void generateEditedRoute(RouteCandidate candidate){
		// Passes the edited candidate and uses YN_GOTO_CANCEL_EXCLUSIONS as the error target.
		generateNavRoute(Navigation.getRouteForRevision().getOrigin(),
				Navigation.getRouteForRevision().getDestination(),
				candidate,
				false,
				false,
				true,
				YN_GOTO_CANCEL_EXCLUSIONS);
	}
	
	
	/**
	 * Main calling point to generate all routes.
	 * 
	 * @param start
	 * @param end
	 * @param candidate
	 * @param wantToReuse
	 * @param revisedRoute
	 * @param wasRevision
	 * @param errorTarget -- application state that user gets sent to if the route fails
	 */
	public void generateNavRoute(Point start, Point end,
			RouteCandidate candidate, boolean wantToReuse, boolean revisedRoute,
			boolean wasRevision, int errorTarget){
		
		  // Distances are in meters: 25 m is refused as too close and 60 km as too far. Both cases
		  // stop any clicking and return to the navigation menu.
		  double distance = start.distanceTo(end);
		  if (distance < NAV_MIN_DISTANCE){
			  stopWorkingMessage();
			  returnToNavigationMenu(R.string.navTooClose);
			  return;
		  }
		  
		  if (distance > NAV_MAX_DISTANCE){
			  stopWorkingMessage();
			  returnToNavigationMenu(R.string.navTooFar);
			  return;
		  }
		  
		  suppressTitle();
		  startWorkingMessage();
		  // The progress updater and the cancel dialog exist before the thread starts, so the
		  // dialog's cancel button already holds the thread it flags.
		  DialogUpdater progDialogUpdater = new DialogUpdater(this);

		  
		  Thread th = new GenerateRouteThread(start, end,
					candidate,
					wantToReuse,
					revisedRoute,
					wasRevision,
					progDialogUpdater,
					errorTarget);
		  
		  mCancelRoutingDialog = createCancelRoutingDialog(progDialogUpdater, (GenerateRouteThread)th);
		  
		  th.start();
	}
	
	/**
	 * Cancel only sets the thread's flag, which the route generator reads through
	 * DidUserCancelRoute. If showing the dialog fails, the method returns null, which
	 * postProcessRoute checks before dismissing.
	 */
	public AlertDialog createCancelRoutingDialog(DialogUpdater progDialogUpdater,
			final GenerateRouteThread thread){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LayoutInflater inflater = getLayoutInflater();
		
		View dialogView = inflater.inflate(R.layout.dialog_cancel_with_progress, null);

		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						thread.userCanceled();
					}
				});
		
		// the cancel dialog does not give progress info
		AlertDialog dialog = builder.create();
		try{
			dialog.show();
			return dialog;
		}
		catch(Exception ex){
			// no action
			dialog = null;
		}
		return dialog;
	}
	
	
	/**
	 * Called from the thread that generated the route.
	 * 
	 * @param route
	 */
	public void postProcessRoute(Route route, int errorMsgId, boolean revisedRoute, final boolean wasRevision, int errorTarget){
		
		// Runs on the UI thread through PostProcessRouteRunnable; the clicking and the cancel
		// dialog end first, whatever the outcome.
		stopWorkingMessage();
		if (mCancelRoutingDialog != null){
			mCancelRoutingDialog.dismiss();
		}
		
		suppressTitle(); // to keep things from flickering
		
		// On failure, a revision with exclusions in place speaks the error and offers to cancel
		// them; otherwise the user goes to errorTarget, or to the main activity when it is 0. An
		// errorMsgId of 0 means no specific error and becomes R.string.noRoute.
		if (route == null){
			if (wasRevision){
				BlacklistManager bm = BlacklistManager.getBlacklistManager();
				if (!bm.isBlacklistEmpty()){
					if (errorMsgId == 0){
						errorMsgId = R.string.noRoute;
					}
					Speak.speakText(this, errorMsgId, new Runnable(){
						public void run(){
							askYNquestion(R.string.qCancelExclusions, YN_GOTO_CANCEL_EXCLUSIONS_AFTER_FAILED_ROUTE);
						}
					});
					return;			
				}
			}

			if (errorMsgId == 0){
				errorMsgId = R.string.noRoute;
			}
			if (errorTarget != 0){
				returnToActivity(errorMsgId, errorTarget);
			}
			else{
				returnToMainActivity(errorMsgId);
			}
			return;
		}

		// On success, the route is kept for later revision and the device is no longer kept awake.
		Navigation.initializeRouteForRevision(route);
		
		// turn off keep-device-awake
		Util.updateKeepDeviceAwake(this, false);
		// A recalculated route goes straight into navigation: an immediate update at the current
		// position, or an unconditional update flagged when no position is known.
		if (revisedRoute){
			// automatically ready to navigate
			Location location = Gps.getMyLocation();
			if (location != null){
				AutoUpdate.clearPendingMessageFlag();
				AutoUpdate.clearUpdateMessages();
				AutoUpdate.unconditionallyRequestUpdate(location);
			}
			else{
				AutoUpdate.setUnconditionalUpdate();
			}
			return;
		}
		
		// Otherwise the user is asked whether to hear the route. A retrieved route always asks
		// under YN_DESCRIBE_STORED_ROUTE; a new route first says whether it was stored and picks
		// the edited or stored code from wasRevision. Both codes describe on yes and start
		// navigation on cancel.
		if (route.getWasRetrieved()){
			String msg = this.getString(R.string.qDescribeRoute);
			askYNquestion(msg, YN_DESCRIBE_STORED_ROUTE);
		}
		else if (route.getWasStored()){
			Speak.speakText(this, R.string.routeStored, new Runnable(){
				public void run(){
					askYNquestion(R.string.qDescribeRoute, wasRevision ? YN_DESCRIBE_EDITED_ROUTE : YN_DESCRIBE_STORED_ROUTE);
				}
			});
			// don't restore title until after the question has been answered
		}
		else{
			Speak.speakText(this, R.string.routeNotStored, new Runnable(){
				public void run(){
					askYNquestion(R.string.qDescribeRoute, wasRevision ? YN_DESCRIBE_EDITED_ROUTE : YN_DESCRIBE_STORED_ROUTE);
				}
			});
			// don't restore title until after the question has been answered
		}
	}
	/**
	 * Display the turn-by-turn description of the current route.
	 * @param editFlag true if the route was edited
	 */
	protected void describeRoute(boolean editFlag){

		// Builds the turn-by-turn text of the current route and opens ReviewDirectionsActivity,
		// marked as starting navigation.
		Navigation nav = new Navigation(this);
		
		boolean isStartingNavigation = true;
		
		// display the route
		Navigation.RouteDescriptionType rdt = Navigation.RouteDescriptionType.RD_TURNS;
		String msg = nav.getRouteDescription(Navigation.getRoute(), rdt, false);
		
		Intent intent = new Intent(this, ReviewDirectionsActivity.class);
		intent.putExtra("text", msg);
		
		intent.putExtra("startingNav", isStartingNavigation);
		intent.putExtra("editDirections", editFlag);
		startActivity(intent);
	}
	
	/**
	 * Resets the auto-update messages and flags an unconditional update. If GPS is off it speaks
	 * and offers the location settings; with no position it returns to the main screen with a
	 * message; otherwise it returns with the starting-navigation message.
	 */
	public void readyToStartNavigation(){

		AutoUpdate.clearPendingMessageFlag();
		AutoUpdate.clearUpdateMessages();
		AutoUpdate.setUnconditionalUpdate();
		
		if (!isGPSenabled()){
			Speak.speakText(this, R.string.gpsNotEnabledForNav, 
					new Runnable(){
						public void run(){
							askYNquestion(R.string.qGoToLocationSettings, YN_TURN_GPS_ON_FOR_NAV);
						}
			});
			return;
		}
		
		Location currentLocation = Gps.getMyLocation();
		if (currentLocation == null){
			// no current location
			returnToMainActivity(R.string.startingNavigationNoLocation);
			return;		
		}
		
		returnToMainActivity(R.string.startingNavigation);
	
	}
	
	/**
	 * Does nothing here; optionallyGotoCancelExclusions and a "no" to YN_GOTO_CANCEL_EXCLUSIONS
	 * call it.
	 */
	public void dontGoToCancelExclusions(){
		
	}
	
	/**
	 * Asks only when some exclusion exists.
	 */
	public void optionallyGotoCancelExclusions(){
		BlacklistManager bm = BlacklistManager.getBlacklistManager();
		if (bm.isBlacklistEmpty()){
			dontGoToCancelExclusions();
			return;
		}
		askYNquestion(R.string.qCancelExclusions, YN_GOTO_CANCEL_EXCLUSIONS);
	}
	
	public void gotoModifyDirections(boolean startingNav){
		Intent intent = new Intent(this, ModifyDirectionsActivity.class);
		gotoReviseRoute(intent, startingNav);
		return;
	}
	
	public void gotoAddExclusions(boolean startingNav){
		Intent intent = new Intent(this, AddExclusionsActivity.class);
		gotoReviseRoute(intent, startingNav);
		return;
	}
	
	/**
	 * Gets a street-by-street description that also fills lists of street IDs, names and start
	 * point IDs. The ID lists are unboxed into long[] so they go into the intent as primitive
	 * arrays for the activity the caller chose.
	 */
	public void gotoReviseRoute(Intent intent, boolean startingNav){

		Navigation nav = new Navigation(Gps.getMyLocation(), this);
		
		// display the route
		List<Long> streets = new ArrayList<Long>();
		List<String> streetNames = new ArrayList<String>();
		List<Long> streetStartPointIDs = new ArrayList<Long>();
		Navigation.RouteDescriptionType rdt = Navigation.RouteDescriptionType.RD_STREETS;
		String msg = nav.getRouteDescription(Navigation.getRoute(), rdt, true, streets, streetNames, streetStartPointIDs);
		int nStreets = streets.size();
		Long[] streetIds = new Long[nStreets];
		streets.toArray(streetIds);
		long[] streetList = new long [nStreets];
		for (int i=0; i<nStreets; i++){
			streetList[i] = streetIds[i].longValue();
		}
		
		int nStartPoints = streetStartPointIDs.size();
		Long[] startPointIDs = new Long[nStartPoints];
		streetStartPointIDs.toArray(startPointIDs);
		long[] streetStartPointList = new long [nStartPoints];
		for (int i=0; i<nStartPoints; i++){
			streetStartPointList[i] = startPointIDs[i].longValue();
		}
		
		int nNames = streetNames.size();
		String[] names = new String[nNames];
		streetNames.toArray(names);
		
		intent.putExtra("text", msg);
		intent.putExtra("startingNav", startingNav);
		intent.putExtra("streetIdList", streetList);
		intent.putExtra("streetStartPointList", streetStartPointList);
		intent.putExtra("streetNameList", names);
		startActivity(intent);		
	}
	
	public void gotoCancelExclusions(boolean startingNav){

		Intent intent = new Intent(this, CancelExclusionsActivity.class);
		intent.putExtra("startingNav", startingNav);
		startActivity(intent);		
	}
	
	
	/**
	 * GetTextActivity shows the prompt and any suggestions; its result reaches onActivityResult
	 * with afterActivityID as the request code.
	 */
	protected void askQuestion(int questionID, String[] suggestions, int afterActivityID){
		Intent intent = new Intent(this, GetTextActivity.class);
		Resources res = this.getResources();
		String question = res.getString(questionID);
		intent.putExtra("prompt", question);
		if (suggestions != null){
			intent.putExtra("suggestions", suggestions);
		}
		startActivityForResult(intent, afterActivityID);
	}
	
	/**
	 * YesNoActivity answers with RESULT_OK or RESULT_CANCELED under afterActivityID, which
	 * onActivityResult dispatches on.
	 */
	protected void askYNquestion(int questionID, int afterActivityID){
		Intent intent = new Intent(this, YesNoActivity.class);
		Resources res = this.getResources();
		String question = res.getString(questionID);
		intent.putExtra("question", question);
		startActivityForResult(intent, afterActivityID);
	}
	
	protected void askYNquestion(String question, int afterActivityID){
		Intent intent = new Intent(this, YesNoActivity.class); 
		intent.putExtra("question", question);
		startActivityForResult(intent, afterActivityID);
	}
	
	/**
	 * Turns the named POI into an alarm at the manager's initial distance. Returns false, changing
	 * nothing, when no POI has that name or it is already an alarm. Messages stay blocked through
	 * Util.allowMessages until a screen resumes. With saveRightNow false, parseAlarmList can
	 * restore many alarms without rewriting the stored list once per line.
	 */
	protected boolean setAlarm(String name, boolean saveRightNow){
		
		PoiManager poiMan = PoiManager.getPoiManager();
		PointOfInterest poi = poiMan.findPOIbyName(name);
		if (poi == null){
			// not found
			return false;
		}
		if (poiMan.isAlarm(poi)){
			// POI was already set
			return false;
		}
		
		Util.allowMessages(this, false);
		poiMan.createAlarm(poi, poiMan.getInitialAlarmDistance());
		
		if (saveRightNow){
			saveAlarms();
		}
		
		// turn off keep-device-awake
		Util.updateKeepDeviceAwake(this, false);
		return true;
	}
	
	/**
	 * Removes every alarm for the named POI and saves the list at once; returns false when no POI
	 * has that name.
	 */
	protected boolean cancelAlarm(String name){
		PoiManager poiMan = PoiManager.getPoiManager();
		PointOfInterest poi = poiMan.findPOIbyName(name);
		if (poi == null){
			return false;
		}

		poiMan.deleteAlarmsForPOI(poi);
		saveAlarms();
		
		// turn off keep-device-awake
		Util.updateKeepDeviceAwake(this, false);

		return true;
	}
	
	protected void returnToMainActivity(){
		Util.returnToMainActivity(this);
	}
	
	protected void returnToNavMenu(){
		Util.returnToNavMenu(this);
	}
	
	protected void returnToNavigationMenu(){
		Util.returnToNavigationMenu(this);
	}
	
	protected void returnToMapMenu(){
		Util.returnToMapMenu(this);
	}
	
	/**
	 * The returnTo* helpers hand off to Util, most of them naming the StatusActivity
	 * NEXT_ACTIVITY_* screen shown after the message.
	 */
	protected void returnToMapMenu(int msgID){
		Util.returnToActivity(this, msgID, StatusActivity.NEXT_ACTIVITY_MAP_MENU);
	}
	
	protected void returnToMapMenu(NavMessage navMsg){
		Util.returnToActivity(this, navMsg, StatusActivity.NEXT_ACTIVITY_MAP_MENU);
	}
	
	protected void returnToActivity(Activity activity){
		Util.returnToActivity(this, activity);
	}
	
	protected void displayHelp(int msgId){
		Util.displayHelp(this, msgId);
	}
	
	public void displayAndStay(int textId, int afterMsgID){
		Util.displayAndStay(this, textId, afterMsgID);
	}
	public void displayAndStay(String text, int afterMsgID){
		Util.displayAndStay(this, text, afterMsgID);
	}
	
	protected void returnToMainActivity(int msgID){
		Util.returnToMainActivity(this, msgID);
	}
	
	protected void returnToNavMenu(int msgID){
		Util.returnToActivity(this, msgID, StatusActivity.NEXT_ACTIVITY_NAV_MENU);
	}
	
	protected void returnToNavigationMenu(int msgID){
		Util.returnToActivity(this, msgID, StatusActivity.NEXT_ACTIVITY_NAVIGATION_MENU);
	}
	
	protected void returnToDirectionsMenu(int msgID){
		Util.returnToActivity(this, msgID, StatusActivity.NEXT_ACTIVITY_DIRECTIONS_MENU);
	}
	
	protected void returnToPlaceMenu(int msgID){
		Util.returnToActivity(this, msgID, StatusActivity.NEXT_ACTIVITY_PLACE_MENU);
	}
	
	protected void returnToAlarmMenu(int msgID){
		Util.returnToActivity(this, msgID, StatusActivity.NEXT_ACTIVITY_ALARM_MENU);
	}
	
	protected void returnToActivity(int msgID, int afterActivityID){
		Util.returnToActivity(this, msgID, afterActivityID);
	}
	
	protected void returnToMainActivity(String msg, boolean longDelay){
		Util.returnToMainActivity(this, msg, longDelay);
	}
	
	protected void returnToMainActivity(NavMessage navMsg){
		Util.returnToMainActivity(this, navMsg);
	}
	
	protected void returnToNavMenu(NavMessage navMsg){
		Util.returnToActivity(this, navMsg, StatusActivity.NEXT_ACTIVITY_NAV_MENU);
	}
	
	protected void returnToNavigationMenu(NavMessage navMsg){
		Util.returnToActivity(this, navMsg, StatusActivity.NEXT_ACTIVITY_NAVIGATION_MENU);
	}
	
	protected void returnToPlaceMenu(NavMessage navMsg){
		Util.returnToActivity(this, navMsg, StatusActivity.NEXT_ACTIVITY_PLACE_MENU);
	}
	
	protected void returnToAlarmMenu(NavMessage navMsg){
		Util.returnToActivity(this, navMsg, StatusActivity.NEXT_ACTIVITY_ALARM_MENU);
	}
	
	protected void returnToDirectionsMenu(NavMessage navMsg){
		Util.returnToActivity(this, navMsg, StatusActivity.NEXT_ACTIVITY_DIRECTIONS_MENU);
	}
	
	protected void returnToMapMenu(String msg){
		Util.returnToActivity(this, msg, StatusActivity.NEXT_ACTIVITY_MAP_MENU);
	}
	
	protected void returnToActivity(NavMessage navMsg, int afterActivityID){
		Util.returnToActivity(this, navMsg, afterActivityID);
	}
	
	protected void returnToPoiMenu(NavMessage navMsg){
		Util.returnToActivity(this, navMsg, StatusActivity.NEXT_ACTIVITY_POI_MENU);
	}

	
	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if the target menu is already in the task, the screens above
	 * it are finished and it comes to the front, so no second copy is stacked; every goTo* menu
	 * helper below works the same way.
	 */
	protected void goToOptionsMenu(){
		Intent intent = new Intent(this, OptionsMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // make this go to an activity already on stack above this
		startActivity(intent);
	}
	
	protected void goToNavigationMenu(){
		Intent intent = new Intent(this, NavigationMenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // make this go to an activity already on stack above this
		startActivity(intent);
	}

	protected void goToPlaceMenu(){
		Intent intent = new Intent(this, PlaceMenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // make this go to an activity already on stack above this
		startActivity(intent);
	}

	protected void goToDirectionsMenu(){
		Intent intent = new Intent(this, DirectionsMenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // make this go to an activity already on stack above this
		startActivity(intent);
	}

	protected void goToAlarmMenu(){
		Intent intent = new Intent(this, AlarmMenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // make this go to an activity already on stack above this
		startActivity(intent);
		
	}
	
	protected void goToNavMenu(){
		Intent intent = new Intent(this, NavMenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // make this go to an activity already on stack above this
		startActivity(intent);
		
	}
	
	protected void goToSetupMenu(){
		Intent intent = new Intent(this, SetupMenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // make this go to an activity already on stack above this
		startActivity(intent);
		
	}

	
	protected void goToMapMenu(){
		Intent intent = new Intent(this, MapMenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // make this go to an activity already on stack above this
		startActivity(intent);
		
	}
	
	protected void goToSettings(){
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // make this go to an activity already on stack above this
		startActivity(intent);
		
	}
	
	protected void goToPoiMenu(){
		Intent intent = new Intent(this, PoiMenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
	}
	
	protected void goToEditRoute(){
		Intent intent = new Intent(this, EditRouteStepActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}
	
	/**
	 * Defaults to yes, so the welcome runs until alreadyDidWelcome stores no.
	 */
	public boolean shouldGoToWelcome(){
		String yes = this.getResources().getString(R.string.pref_string_boolean_yes);
		String val = getStringPreference(R.string.pref_key_show_welcome, yes);
		return val.equals(yes);
	}
	
	public void alreadyDidWelcome(){
		String no = this.getResources().getString(R.string.pref_string_boolean_no);
		setStringPreference(R.string.pref_key_show_welcome, no);
	}
	
	/**
	 * Each permission flag reads as not requested until its setter stores the "yes" string.
	 */
	public boolean didWeAlreadyRequestBackgroundLocationPermission(){
		String no = this.getResources().getString(R.string.pref_string_boolean_no);
		String yes = this.getResources().getString(R.string.pref_string_boolean_yes);
		return getStringPreference(R.string.pref_key_asked_background_location_permission, no).equals(yes);
	}
	
	public boolean didWeAlreadyRequestStoragePermission(){
		String no = this.getResources().getString(R.string.pref_string_boolean_no);
		String yes = this.getResources().getString(R.string.pref_string_boolean_yes);
		return getStringPreference(R.string.pref_key_asked_storage_permission, no).equals(yes);
	}
	
	public boolean didWeAlreadyRequestMicrophonePermission(){
		String no = this.getResources().getString(R.string.pref_string_boolean_no);
		String yes = this.getResources().getString(R.string.pref_string_boolean_yes);
		return getStringPreference(R.string.pref_key_asked_microphone_permission, no).equals(yes);
	}
	
	public void setAlreadyRequestedBackgroundLocationPermission(boolean wasAlreadyRequested){
		String yes = this.getResources().getString(R.string.pref_string_boolean_yes);
		String no = this.getResources().getString(R.string.pref_string_boolean_no);
		setStringPreference(R.string.pref_key_asked_background_location_permission, wasAlreadyRequested ? yes : no);
	}
	
	public void setAlreadyRequestedStoragePermission(boolean wasAlreadyRequested){
		String yes = this.getResources().getString(R.string.pref_string_boolean_yes);
		String no = this.getResources().getString(R.string.pref_string_boolean_no);
		setStringPreference(R.string.pref_key_asked_storage_permission, wasAlreadyRequested ? yes : no);
	}
	
	public void setAlreadyRequestedMicrophonePermission(boolean wasAlreadyRequested){
		String yes = this.getResources().getString(R.string.pref_string_boolean_yes);
		String no = this.getResources().getString(R.string.pref_string_boolean_no);
		setStringPreference(R.string.pref_key_asked_microphone_permission, wasAlreadyRequested ? yes : no);
	}
	
	
	/**
	 * Preference wrappers keyed by string resource IDs, delegating to Util.
	 */
	public boolean getBooleanPreference(int keyID, boolean defaultVal){
		return Util.getBooleanPreference(this, keyID, defaultVal);
	}
	public String getStringPreference(int keyID, String defaultVal){
		return Util.getStringPreference(this, keyID, defaultVal);
	}
	public int getIntPreference(int keyID, int defaultVal){
		return Util.getIntPreference(this, keyID, defaultVal);
	}
	
	public void setBooleanPreference(int keyID, boolean val){
		Util.setBooleanPreference(this, keyID, val);
	}
	
	public void setStringPreference(int keyID, String val){
		Util.setStringPreference(this, keyID, val);
	}
	
	public void setIntPreference(int keyID, int val){
		Util.setIntPreference(this, keyID, val);
	}
	
	
	/**
	 * Feature switches read from preferences; among them only shaking during navigation defaults
	 * to on.
	 */
	public boolean enabledAnnounceStreets(){
		return getBooleanPreference(R.string.pref_auto_notnav, false);
	}
	
	public boolean enabledBusMode(){
		return getBooleanPreference(R.string.pref_busmode_notnav, false);
	}

	public boolean enabledShakeDuringNavigation(){
		return getBooleanPreference(R.string.pref_shake_navigation, true);
	}
	public boolean enabledShakeNotNav(){
		return getBooleanPreference(R.string.pref_shake_where_am_i, false);
	}
	public boolean enabledNearbyAddressDuringNavigation(){
		return getBooleanPreference(R.string.pref_nearby_addr_nav, false);
	}
	public boolean enabledNearbyAddressNotNav(){
		return getBooleanPreference(R.string.pref_nearby_addr_notnav, false);
	}
	public boolean enabledCityNotNav(){
		return getBooleanPreference(R.string.pref_city_notnav, false);
	}
	public boolean enabledNearbyPOIsNotNav(){
		return getBooleanPreference(R.string.pref_nearby_pois_notnav, false);
	}
	public boolean enabledCombineMaps(){
		return getBooleanPreference(R.string.pref_combine_maps, false);
	}
	
	
	public String getDownloadSiteName(){
		return this.getResources().getString(R.string.pref_download_b);
	}
	
	/**
	 * Open the current map, or start choosing or downloading one.
	 * @return true if a map is open.
	 */
	public boolean initMap(){
		if (MapDatabase.isOpen()){
			return true;
		}
		
		// While the welcome is pending nothing is opened; postWelcome calls initMap again
		// afterwards.
		if (shouldGoToWelcome()){
			return false;
		}
		
		// A remembered map is tried first. If it cannot be opened, the remembered name is cleared
		// so the next call counts maps instead, and the failure is spoken.
		String mapFilename = Util.getMapFilename(this);
		if ((mapFilename != null) && (mapFilename.length() != 0)){
			if (MapDatabase.useDatabaseFilename(this, mapFilename, false)){
				return true;
			}
			suppressTitle();
			setSayingSomethingImportant(true);
			Util.setMapName(this, "");
			NavMessage navMsg = new NavMessage(R.string.couldNotOpenMapFile);
			navMsg.addParameter(Util.normalizeMapName(this, mapFilename));
			Speak.speakText(this, navMsg.toString());
			return false;
		}
		
		// With no remembered map, several maps open the chooser.
		int nMapsAvailable = getNumAvailableMaps();
		if (nMapsAvailable > 1){
			chooseMap();
			return false;
		}
		
		// With no maps: wait if a download is running, ask for WiFi when offline, otherwise
		// announce and start browsing the downloads.
		if (nMapsAvailable == 0){
			if (MapDownloadManager.getDownloadManager().downloadInProgress()){
				return false;
			}
			suppressTitle();
			setSayingSomethingImportant(true);
			if (!isInternetConnection()){
				Speak.speakText(this, R.string.noInternetConnectionFor1stDownload,
					new Runnable(){
						public void run(){
							askYNquestion(R.string.qGoToWiFiSettings, YN_TURN_WIFI_ON_FOR_DOWNLOAD);
						}
				});
				return false;
			}
			Speak.speakText(this, R.string.offToDownloadMap,
				new Runnable(){
					public void run(){
						downloadInstructionsIfNecessary();
					}
			});
			return false;
		}
		
		// Exactly one map remains, so it is remembered and opened.
		String filename = chooseTheOnlyMapAvailable();
		if (MapDatabase.useDatabaseFilename(this, filename, false)){
			return true;
		}
		suppressTitle();
		setSayingSomethingImportant(true);
		NavMessage navMsg = new NavMessage(R.string.couldNotOpenMapFile);
		navMsg.addParameter(filename);
		Speak.speakText(this, navMsg.toString());
		return false;
	}
	
	/**
	 * Sets sInWelcomeSequence, which blocks app update checks, and shows the text for the
	 * accessibility setup. Closing it returns POST_WELCOME_PART1, then the common text returns
	 * POST_WELCOME, and postWelcome finishes the sequence.
	 */
	public void goToWelcome(){
		Util.sInWelcomeSequence = true;
		Util.displayStatus(this, getWelcomeText(), true, StatusActivity.NEXT_ACTIVITY_CALLER, true, POST_WELCOME_PART1);
	}
	
	/**
	 * TalkBack with explore-by-touch, TalkBack without it, and anything else each get their own
	 * text.
	 */
	public String getWelcomeText(){
		int accessibilityStatus = Util.getAccessibilityStatus(this);
		int textID = R.string.welcome_no_accessibility;
		if (accessibilityStatus == Util.ACCESSIBILITY_TALKBACK_BUT_NOT_EXPLORE){
			textID = R.string.welcome_talkback_but_not_explore;
		}
		else if (accessibilityStatus == Util.ACCESSIBILITY_TALKBACK_AND_EXPLORE){
			textID = R.string.welcome_full_accessibility;
		}
		return getResources().getString(textID);
	}
	
	public void postWelcomePart1(){
		String text = getResources().getString(R.string.welcome_common);
		Util.displayStatus(this, text, true, StatusActivity.NEXT_ACTIVITY_CALLER, true, POST_WELCOME);
	}
	
	public void postWelcome(){
		alreadyDidWelcome();
		initMap();
	}
	
	public File getDownloadDestinationFolder(){
		return mDestinationFolder;
	}
	
	public String getDownloadDisplayName(){
		return mSelectedName;
	}
	
	public String getDownloadFilename(){
		return mSelectedFilename;
	}
	
	public String getDownloadPathname(){
		return mDownloadPathname;
	}
	
	public String getDownloadURL(){
		return mSelectedURL;
	}
	
	public String getFolderPath(){
		return mFolderPath;
	}
	
	public File getTempDownloadFolder(){
		return mTempDownloadFolder;
	}
	
	public long getUncompressedFileSize(){
		return mUncompressedFileSize;
	}
	
	public boolean isDownloadCompressed(){
		return mDownloadCompressed;
	}
	

	public void setDownloadCompressed(boolean compressed){
		mDownloadCompressed = compressed;
	}
	
	public void setDownloadDestinationFolder(File destination){
		mDestinationFolder = destination;
	}
	
	public void setDownloadDisplayName(String name){
		mSelectedName = name;
	}
	
	public void setDownloadFilename(String filename){
		// filename to save downloaded map as
		mSelectedFilename = filename;
	}
	
	protected void setDownloadPathname(String pathname){
		mDownloadPathname = pathname;
	}
	
	public void setDownloadURL(String urlString){
		mSelectedURL = urlString;

	}
	
	public void setFolderPath(String path){
		mFolderPath = path;
	}
	
	public void setTempDownloadFolder(File destinationDirectory){
		// temp directory for downloading to
		mTempDownloadFolder = destinationDirectory;
	}
	
	public void setUncompressedFileSize(long sizeBytes){
		mUncompressedFileSize = sizeBytes;
	}

	public static BaseActivity getMainActivity(){
		return sMainActivity;
	}
	public static void setMainActivity(BaseActivity activity){
		sMainActivity = activity;
	}
	
	/**
	 * Notifies only when the state changes from the last one reported; for example, true then true
	 * posts nothing, and true then false posts "lost signal".
	 */
	public void doGPSnotification(boolean currentState){
		if (currentState != sLastGPSstate){
			String msg = getResources().getString(currentState ? R.string.gotGPSsignal : R.string.lostGPSsignal);
			doNotification(null, msg, null);
			sLastGPSstate = currentState;
		}
	}
	
	public void doNotification(String title, String msg, String subText){
		doNotification(title, msg, subText, null);
	}
	
	public void doNotification(String title, String msg, String subText, Class<?> goToNotificationActivity){
		doNotification(title, msg, subText, goToNotificationActivity, null, null);
	}
	
	/**
	 * Posts one notification with the default sound. When an activity class is given, tapping it
	 * opens that activity in a new, cleared task with the optional string-array extra, and the
	 * notification clears itself. FLAG_UPDATE_CURRENT with request code 0 makes the latest extras
	 * replace those of an earlier pending intent.
	 */
	public void doNotification(String title, String msg, String subText, 
			Class<?> goToNotificationActivity,
			String keyForStringArrayParam, String[] stringArray){
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// get pending intent if requested
		
		PendingIntent pending = null;
		
		if (goToNotificationActivity != null){
			Intent notificationIntent;
			
			notificationIntent = new Intent(getApplicationContext(), 
					goToNotificationActivity);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			// add extra parameters if needed
			if (keyForStringArrayParam != null){
				notificationIntent.putExtra(keyForStringArrayParam, stringArray);
			}
			
			pending = PendingIntent.getActivity(getApplicationContext(), 0, 
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

        NotificationCompat.Builder builder;
        
        // From Android 8 on, the builder names the "GetThere" channel; earlier versions use the
        // constructor without a channel.
        if (Util.androidVersionAtLeastOreo()) {
        	String notificationChannelID = "GetThere";
        	builder = new NotificationCompat.Builder(this, notificationChannelID);
        }
        else {
        	builder = new NotificationCompat.Builder(this);
        }
		
			builder.setSmallIcon(R.drawable.ic_notification)
		    .setContentTitle(title)
		    .setContentText(msg)
		    	.setPriority(NotificationCompat.PRIORITY_DEFAULT)
		    	.setTicker(msg)
		    	.setDefaults(NotificationCompat.DEFAULT_SOUND);
		    	
	    if (goToNotificationActivity != null){
        	builder.setContentIntent(pending)
        	.setAutoCancel(true);
	    }
		    
		if (subText != null){
			builder.setSubText(subText);
		}
			
			
		NotificationManager notificationManager =	(NotificationManager) 
				this.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(NOTIFICATION_MAP_DOWNLOAD, builder.build());
	}
	
	/**
	 * Title and text depend on success, and a failure message goes in the sub-text. Tapping opens
	 * ChooseMapActivity with the current map paths, the same extra chooseMap sends.
	 */
	public void doDownloadNotification(String mapName, boolean succeeded, String errorMessage){
		int stringResourceID = succeeded ? R.string.notifyDownloadCompleted : R.string.notifyDownloadFailed;
		NavMessage navMessage = new NavMessage(stringResourceID);
		navMessage.addParameter(mapName);
		String message = navMessage.toString();
		
		int titleID = succeeded ? R.string.notifyTitleDownloadCompleted : R.string.notifyTitleDownloadFailed;
		String title = this.getResources().getString(titleID);
		String subText = errorMessage;
		Class<?> activityToDo = ChooseMapActivity.class;
		String dbListParam = "dbList";
		String[] mapFilenameArray = getAvailableMapPaths();
		
		// touching the notification goes to ChooseMapActivity
		doNotification(title, message, subText, activityToDo, dbListParam, mapFilenameArray);
	}
	
	/**
	 * Reports whether the hardware exists, unlike isGPSenabled, which asks whether the GPS
	 * provider is switched on.
	 */
	public boolean deviceHasGPS(){
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}
	/**
	 * Checks if GPS is enabled on the phone.
	 * 
	 * @return true if  it is enabled; false if it is not enabled.
	 */
	public boolean isGPSenabled(){
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	}
	public boolean isInternetConnection(){
		return Util.isInternetConnection(this);
	}
	
	public void goToAccessibilitySettings(){
		String action = Settings.ACTION_ACCESSIBILITY_SETTINGS;
		
		Intent intent = new Intent(action);
		startActivity(intent);		
	}
	
	/**
	 * The accessibility state of the title is restored right after the settings screen is
	 * launched.
	 */
	public void goToLocationSettings(){
		String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
		
		Intent intent = new Intent(action);
		startActivity(intent);
		restoreTitle();
	}
	
	public void goToWiFiSettings(){
		String action = Settings.ACTION_WIFI_SETTINGS;
		
		Intent intent = new Intent(action);
		startActivity(intent);
		restoreTitle();
	}
	
	protected void installRoutingApp(){
		Intent installApp = null;
		installApp = new Intent(Intent.ACTION_VIEW);
		installApp.setData(Uri.parse(URL_INSTALL_ROUTING_APP));
		startActivity(installApp);
	}
	
	/**
	 * Stores the names of active POIs that are alarms, one per line; restoreAlarmList reads the
	 * text back.
	 */
	public void saveAlarms(){
		StringWriter w = new StringWriter();
		writeAlarmList(w);
		Util.saveAlarmList(this, w.toString());
	}
	
	public void writeAlarmList(Writer w){
		PoiManager poiMan = PoiManager.getPoiManager();
		List<PointOfInterest> poiList = poiMan.getActivePOIs();
		
		PrintWriter writer = new PrintWriter(w);
		for (PointOfInterest poi : poiList){
			if (!poiMan.isAlarm(poi)){
				continue;
			}

			String name = poi.getPOIname();
			writer.println(name);
		}
		
		writer.flush();
		writer.close();
	}

	public void restoreAlarmList(){
		String listStr = Util.getAlarmListString(this);
		parseAlarmList(new StringReader(listStr));
	}
	
	/**
	 * Each line is a POI name passed to setAlarm without saving; names not found, or already
	 * alarms, are skipped by setAlarm.
	 */
	public void parseAlarmList(Reader r){
		LineNumberReader reader = new LineNumberReader(r);

		PoiManager poiMan = PoiManager.getPoiManager();
		
		String line;
		for ( ; ; ){
			try {
				line = reader.readLine();
			} catch (IOException ex) {
				break;
			}
			if (line == null){
				break;
			}
			
			setAlarm(line, false);
		}
	}
	
	public void displayToast(String msg, boolean longToast){
		Util.displayToast(this, msg, longToast);
	}
	
	/**
	 * With afterUnhiding, the dialog gets an OK button that runs it; without it there is no
	 * button, and the dialog closes only by being cancelled.
	 */
	public void displayTextInDialog(String msg, final Runnable afterUnhiding){
		AlertDialog.Builder messageBuilder = new AlertDialog.Builder(this);
		messageBuilder.setMessage(msg);

		String closeText = "OK";
		if (afterUnhiding != null){
			messageBuilder.setPositiveButton(closeText, new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int whichButton){
	                  afterUnhiding.run();
	            	}
			});
		}
		
		messageBuilder.show();
	}

	
	/**
	 * Route progress receiver: the newest message is stored and copied into the TextView on the UI
	 * thread; while no TextView is set, updates are stored but not shown.
	 */
	public class DialogUpdater implements RouteGenerator.ProgressUpdater{
		protected Activity mActivity;
		protected String mText;
		protected TextView mTextView;

		public DialogUpdater(Activity context){
			mActivity = context;
		}
		
		public void setTextView(TextView tv){
			mTextView = tv;
		}
		
		@Override
		public void updateProgress(String msg) {
			mText = msg;
			mActivity.runOnUiThread(new Runnable(){
				public void run(){
					if (mTextView != null){
						mTextView.setText(mText);
					}
				}
			});
		}
	}
	
	/**
	 * Runs Navigation.generateRoute off the UI thread. mUserCanceled is volatile, so a cancel made
	 * on the UI thread is seen by the routing code through DidUserCancelRoute. Results go to
	 * RoutingResultsHandlerImpl, which posts postProcessRoute to the UI thread with the same
	 * recalculated, revision and error-target values.
	 */
	protected class GenerateRouteThread extends Thread{
		protected Point mStart;
		protected Point mEnd;
		protected RouteCandidate mCandidate;
		protected RouteGenerator.ProgressUpdater mUpdater;
		protected volatile boolean mUserCanceled;
		protected boolean mWantToReuse;
		protected boolean mWasRecalculated;
		protected boolean mWasRevision;
		protected int mErrorTarget;
		
		public GenerateRouteThread(Point start, Point end, 
				RouteCandidate candidate, 
				boolean wantToReuse,
				boolean wasRecalculated,
				boolean wasRevision, 
				RouteGenerator.ProgressUpdater updater, 
				int errorTarget){
			mStart = start;
			mEnd = end;
			mWantToReuse = wantToReuse;
			mWasRecalculated = wasRecalculated;
			mWasRevision = wasRevision;
			mCandidate = candidate;
			mUpdater = updater;
			mUserCanceled = false;
			mErrorTarget = errorTarget;
		}
		
		public class DidUserCancelRoute implements RouteGenerator.DidUserCancel{
			public DidUserCancelRoute(){
				
			}
			
			public boolean didUserCancel(){
				return mUserCanceled;
			}
		}
		
		public void run(){
			Navigation nav = new Navigation(BaseActivity.this);
			String routeProfile = Util.getRoutingName(BaseActivity.this);
			
			RouteGenerator.DidUserCancel userCanceled = new DidUserCancelRoute();
			
			RoutingResultsHandler handler =
			new RoutingResultsHandlerImpl(mWasRecalculated, mWasRevision, mErrorTarget);
			nav.generateRoute(mStart, mEnd, 
					mWantToReuse, mWasRevision,
					routeProfile, mCandidate, mUpdater, userCanceled, 
					handler);
		}
		
		public void userCanceled(){
			mUserCanceled = true;
		}
	}
	
	public class PostProcessRouteRunnable implements Runnable{
		protected Route mRoute;
		protected int mErrorMessage;
		protected boolean mWasRecalculated;
		protected boolean mWasRevision;
		protected int mErrorTarget;
		
		public PostProcessRouteRunnable(Route route, int errorMsg, 
				boolean wasRecalculated, boolean wasRevision, 
				int errorTarget){
			mRoute = route;
			mErrorMessage = errorMsg;
			mWasRecalculated = wasRecalculated;
			mWasRevision = wasRevision;
			mErrorTarget = errorTarget;
		}
		
		public void run(){
			postProcessRoute(mRoute, mErrorMessage, mWasRecalculated, mWasRevision, mErrorTarget);
		}
		
	}
	
	/**
	 * Bridges the routing callback to the UI thread by wrapping the result in a
	 * PostProcessRouteRunnable.
	 */
	public class RoutingResultsHandlerImpl implements RoutingResultsHandler{
		protected boolean mWasRecalculated;
		protected boolean mWasRevision;
		protected int mErrorTarget;
		
		public RoutingResultsHandlerImpl(boolean wasRecalculated, boolean wasRevision, 
				int errorTarget){
			mWasRecalculated = wasRecalculated;
			mWasRevision = wasRevision;
			mErrorTarget = errorTarget;
		}
		
		public void routingResults(Route route, int errorMsg){
			runOnUiThread(new PostProcessRouteRunnable(route, errorMsg, mWasRecalculated,
					mWasRevision, mErrorTarget));
		}
	}
	
	public static boolean isSayingSomethingImportant(){
		return sIsSayingSomethingImportant;
	}
	
	public static void setSayingSomethingImportant(boolean importantThings){
		sIsSayingSomethingImportant = importantThings;
	}
	
	public static boolean isExiting(){
		return sIsExiting;
	}
	
	public static void setExiting(boolean exiting){
		sIsExiting = exiting;
	}
	
	public static boolean isDownloadEnabled(){
		return sEnableDownload;
	}
	
	public static void setDownloadEnabled(boolean enabled){
		sEnableDownload = enabled;
	}
	
	public void startWorkingMessage(){
		enableWorkingMessage(true);
	}
	
	public void stopWorkingMessage(){
		enableWorkingMessage(false);			
	}
	
	/**
	 * Synchronized because both worker threads and the UI thread call it. Enabling first cancels
	 * any running timer, so a second start replaces the first timer instead of adding a second
	 * clicking sound.
	 */
	public synchronized void enableWorkingMessage(boolean enable){
		if (enable){
			enableWorkingMessage(false);
			sWorkingTimer = new Timer();
			sWorkingTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					Audio.playSound(BaseActivity.this, R.raw.click);
				}
			}, WORKING_MSG_INITIAL_DELAY, WORKING_MSG_TIME_BETWEEN_CLICKS);
		}
		else{
			if (sWorkingTimer != null){
				sWorkingTimer.cancel();
				sWorkingTimer = null;
			}
		}
	}
	
	/**
	 * The flag is set even when no database is open, so warming is attempted at most once per
	 * process.
	 */
	protected void tryWarmingDBcache(){
		if (!sCacheWasWarmed){
			MapDatabase db = getMapDatabase();
			if (db != null){
				db.warmUpDBcache();
			}
			sCacheWasWarmed = true;
		}
	}
	
}
