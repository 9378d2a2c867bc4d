/*
 * Runs the place menu screen, which creates places from the current GPS fix or from a typed
 * address, lists them, and exports or imports them as comma-separated lines. Creating a place is a
 * chain of question screens: each prompt is launched with a request code, and onActivityResult
 * dispatches on that code to the next step. Between steps the pending place's location, address,
 * normalized address and origin flag are held in static fields, which addPOI finally reads.
 * Address lookup runs on its own thread through the platform Geocoder, and its handler posts the
 * next question back to the UI thread. Export writes one line per active place with quoted fields;
 * import validates each line field by field, creates places whose names are new, and shows a
 * per-line result list.
 */
package com.MideDor.getthere;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.MideDor.ui.Speak;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class PlaceMenuActivity extends MenuActivity {
	// Question numbers (requestCodes)
	public final static int GET_POI_NAME_REQUEST = 400;
	public final static int GET_POI_ADDRESS_REQUEST = 401;
	public final static int YN_USE_ADDRESS_FOR_POI_NAME = 402;
	public final static int YN_TURN_GPS_ON = 406;
	public final static int YN_TURN_WIFI_ON = 407;
	public final static int SAY_DUP_POI_REQUEST = 410;
	public final static int YN_NAV_TO_NEW_POI = 409;
	public final static int IMPORT_FILENAME_REQUEST = 450;
	public final static int EXPORT_FILENAME_REQUEST = 451;
	public final static int YN_OVERWRITE_FILE = 452;
	/**
	 * Storage permission request codes; the export one is fed back into onActivityResult by
	 * onRequestPermissionsResult so the export can resume.
	 */
	public final static int REQUEST_PERM_STORAGE_FOR_EXPORT = 460;
	public final static int REQUEST_PERM_STORAGE_FOR_IMPORT = 461;
	public final static int YN_CREATE_PLACE_FROM_CURR_LOCATION = 425;
	// Origin codes
	public final static String ORIGIN_GPS = "G";
	/**
	 * Last field of every exported line; import accepts either code in any letter case, and "G"
	 * marks a site-generated place.
	 */
	public final static String ORIGIN_ADDRESS = "A";
	// Range for latitude and longitude
	public final static double MIN_LATITUDE = -90.0; // degrees north
	/**
	 * Bounds are inclusive: import rejects only values strictly outside them, so 90.0 or -180.0
	 * pass while 90.5 fails.
	 */
	public final static double MAX_LATITUDE = 90.0; // degrees north
	public final static double MIN_LONGITUDE = -180.0; // degrees east
	public final static double MAX_LONGITUDE = 180.0; // degrees east
	
	/**
	 * Static so the pending place survives across instances of this activity while the user moves
	 * between question screens; each creation step sets part of it and addPOI reads it all.
	 */
	protected static PointOfInterest sNavEndPOI = null;
	protected static Location sNewPOILocation = null;
	protected static String sNewPOIaddress = null;
	/**
	 * True for places made from the current location, false for address-based ones; it picks the
	 * export origin code and decides whether addPOI offers navigation.
	 */
	protected static boolean sNewPOIsiteGenerated;
	// which is formatted the way the provider needed for retrieving lat/long
	protected static String sNormalizedAddress = null;
	/**
	 * Path held while the overwrite question is open, read back when the answer is yes.
	 */
	protected String mFilePath;
	/**
	 * Stream opened from the save-picker URI, held here because the export runs later in a timer
	 * task.
	 */
	protected OutputStream mOutputStream;
	
	/**
	 * Set new POI location from latitude and longitude.
	 * @param latitude
	 * @param longitude
	 */
	public void setNewPOILocation(double latitude, double longitude) {
		// Only latitude and longitude of the stored Location are read later, so the provider name
		// is just a placeholder.
		Location l = new Location(LocationManager.PASSIVE_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		setNewPOILocation(l);
	}
	
	/**
	 * Initializes place menu screen.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_menu);
        restoreTitle();
    }
    
    @Override
    protected void restoreTitle() {
    	setTitle(R.string.menu_title_place_menu);
    	super.restoreTitle();
    }

	public void clickListPlaces(View view) {
		PoiManager pm = PoiManager.getPoiManager();
		List<PointOfInterest> pois = pm.getActivePOIs();
		int n = pois.size();
		// With no active places the list screen is not opened; the user goes back to the
		// navigation menu with a message instead.
		if (n == 0) {
			returnToNavigationMenu(R.string.noPOIs);
			return;
		}
		Intent intent = new Intent(this, PoiListActivity.class);
		intent.putExtra("highlightAlarms", true);
		startActivity(intent);	
	}
	
	/**
	 * Create new POI using current GPS location, or complain if location not available.
	 */
	public void createPoiFromCurrentLocation() {
        // With GPS off, the notice is spoken first and the settings question is asked only when
        // speech completes; the answer returns as YN_TURN_GPS_ON.
        if (! isGPSenabled()) {       	
        	Speak.speakText(this, R.string.gpsNotEnabled, new Runnable() {
				@Override
				public void run() {
					askYNquestion(R.string.qGoToLocationSettings, YN_TURN_GPS_ON);
				}       		
        	});
        	return;
        }
        
		Location loc = Gps.getMyLocation();   
		// No fix yet means no place; the user is sent back to the navigation menu.
		if (loc == null) {
			returnToNavigationMenu(R.string.noPOInoCurrentLocation);
			return;
		}
		setNewPOILocation(loc);
		setNewPOIsiteGenerated(true);
		// Clears any normalized address left from an earlier address lookup so it isn't stored
		// with this GPS place.
		setNormalizedAddress(null);
		askForNameForPOI();
	}

	protected void askForNameForPOI() {
		// The typed name returns through GET_POI_NAME_REQUEST in onActivityResult.
		askQuestion(R.string.qPOIname, null, GET_POI_NAME_REQUEST);
	}

	/**
	 * Reject POI if name matches an existing POI.
	 * @param newPOIname
	 */
	public void checkForDuplicatePOIname(String newPOIname) {
		PoiManager pm = PoiManager.getPoiManager();
		PointOfInterest duplicate = pm.findPOIbyName(newPOIname);
		// On a name clash the duplicate message is shown, and its SAY_DUP_POI_REQUEST result asks
		// for a name again, so the loop runs until a new name is given or the user cancels.
		if (duplicate != null)
			complainAboutDuplicatePOI();
		else
			addPOI(newPOIname);
	}

	protected void complainAboutDuplicatePOI() {
		displayAndStay(R.string.duplicatePOIname, SAY_DUP_POI_REQUEST);
	}

	public void addPOI(String newPOIname) {
		PoiManager pm = PoiManager.getPoiManager();
		// Builds the place from the pending static state with an empty category; the location must
		// have been set by an earlier step.
		PointOfInterest newPOI = pm.createPOI(newPOIname,
				getNewPOILocation().getLatitude(),
				getNewPOILocation().getLongitude(),
				getNewPOIsiteGenerated(),
				getNormalizedAddress(),
				"");
		// Offer to go directly to new place.
		if ((! getNewPOIsiteGenerated()) &&
			(Gps.getMyLocation() != null)) {
			// Navigation is offered only for address-based places and only when a current fix
			// exists to start from; a GPS place is already at the current location.
			setNavEndPOI(newPOI);
			askYNquestion(R.string.qNavToNewPOI, YN_NAV_TO_NEW_POI);
			return;
		}
		// Otherwise the creation message, with the name filled in, is shown on the navigation
		// menu.
		NavMessage m = new NavMessage(R.string.createdPOI);
		m.addParameter(newPOIname);
		returnToNavigationMenu(m);
	}
	
	protected void navigateToNewPoi() {
		// The fix is checked again because time may have passed while the question was open.
		Location loc = Gps.getMyLocation();
		if (loc == null) {
			returnToNavigationMenu(R.string.noLocationToStartNav);
		} else {
			Point startingPoint = new Point(loc);
			PointOfInterest endPOI = getNavEndPOI();
			generateNavRoute(startingPoint, endPOI, null, false, false, false, 0);
		}
		return;
	}

	/*
	 * ------------------------------------
	 * Creating POI from an address
	 * ------------------------------------
	 */

	public void clickCreatePlace(View view) {
		Location loc = Gps.getMyLocation();
		// With a fix, the user chooses: yes goes to the GPS path and no to the address path,
		// through YN_CREATE_PLACE_FROM_CURR_LOCATION. Without a fix the address path starts
		// directly.
		if (loc != null) {
			// Ask if POI should be created using GPS location.
			askYNquestion(R.string.qCreatePoiAtCurrentLocation,
					YN_CREATE_PLACE_FROM_CURR_LOCATION);
		} else {
			createPoiFromAddress();
		}
	}

	public void clickAddPOIaddress(View view) {
		createPoiFromAddress();
	}

	public void createPoiFromAddress() {
		suppressTitle();
		// Address lookup needs the network; without a connection the notice is spoken and then
		// Wi-Fi settings are offered through YN_TURN_WIFI_ON.
		if (!isInternetConnection()) {
			Speak.speakText(this, R.string.noInternetConnectionForAddress,
					new Runnable() {
						@Override
						public void run() {
							askYNquestion(R.string.qGoToWiFiSettings,
									YN_TURN_WIFI_ON);
						}
					});
			return;
		}

		suppressTitle();
		// Marks the pending place as address-based before the address is asked for; the reply
		// comes back as GET_POI_ADDRESS_REQUEST.
		setNewPOIsiteGenerated(false);
		askQuestion(R.string.qPOIaddress, null, GET_POI_ADDRESS_REQUEST);
	}

	public void addPOIlookUpAddress(String address) {
		// Geocoder lookups are blocking network calls, so they run on their own thread; results
		// return through POIAddressLookupHandler, which hops back to the UI thread.
		LookupAddressThread thread = new LookupAddressThread(address);
		thread.start();
	}

	public void mapquestLookupAddress(String address,
			AddressLookupHandler handler) {
		// Alternative lookup path; LookupAddressThread uses googleLookupAddress instead.
		MapQuestRouteGenerator.lookupAddress(address, handler);
	}

	public void googleLookupAddress(String address,
			AddressLookupHandler handler) {
		try {
			@SuppressWarnings("unused")
			boolean isGeocoderPresent = Geocoder.isPresent();
			// Only one match is requested and used. An empty result or any failure of the lookup
			// ends in reportError.
			List<Address> addressList = new Geocoder(this).getFromLocationName(
					address, 1);
			if (addressList.size() == 0) {
				handler.reportError();
				return;
			}
			Address a = addressList.get(0);
			double latitude = a.getLatitude();
			double longitude = a.getLongitude();
			a.getFeatureName();
			// Join all address lines into one comma-separated address.
			String sAddress = null;
			// Reads lines until getAddressLine returns null, e.g. "10 Main St" and "Springfield"
			// give "10 Main St, Springfield"; with no lines at all, null is reported as the
			// address.
			for (int i = 0;; i++) {
				String addressLine = a.getAddressLine(i);
				if (addressLine == null)
					break;
				if (sAddress == null)
					sAddress = addressLine;
				else
					sAddress = sAddress + ", " + addressLine;
			}
			handler.reportAddress(latitude, longitude, sAddress);
		} catch (Exception e) {
			// Any exception, such as an IOException from the network lookup, is logged and
			// reported as a failed lookup.
			Log.e("GT", "Error looking up address: " + e);
			handler.reportError();
			return;
		}
	}

	public void addPOIusingAddressAsName() {
		// The typed address becomes the name as is; POIAddressLookupHandler already checked that
		// no place has that name.
		addPOI(getNewPOIaddress());
	}
	
	/*
	 * --------------------
	 * File export/import
	 * --------------------
	 */
	
	/**
	 * Export POIs to a file.
	 * @param v
	 */
	public void clickExportPlaces(View v) {
		// Make sure we have permission to write to storage.
		if (! Util.checkAndRequestStoragePermission(this, REQUEST_PERM_STORAGE_FOR_EXPORT))
			return; 
		// Runs only after the storage check passes; otherwise the export restarts later from the
		// permission result through REQUEST_PERM_STORAGE_FOR_EXPORT. The chosen file returns as
		// EXPORT_FILENAME_REQUEST.
		Util.getFilenameSaveSAF(this, EXPORT_FILENAME_REQUEST);
	}
	
	/**
	 * Check to see if we're going to overwrite a file. 
	 * If so, then get user confirmation.
	 * @param filepath
	 */
	public void checkForOverwritingFile(String filepath) {
        if (Util.fileExists(filepath)) {
        	// Keeps the path so a yes to YN_OVERWRITE_FILE can export to it; only the bare file
        	// name appears in the question.
        	setFilePath(filepath);
            String filename = Util.stripOffFolderFromPath(filepath);
    		NavMessage m = new NavMessage(R.string.qConfirmOverwriteFile);
    		m.addParameter(filename);
    		askYNquestion(m.getText(this), YN_OVERWRITE_FILE);
        } else {
        	exportPlacesToFile(filepath);
        }
	}
	
	/**
	 * Timer task that asks the overwrite question, with text built beforehand, when it runs.
	 */
	protected class DelayedConfirmOverwriteTask extends TimerTask {
		protected String mQuestionText;
		
		public DelayedConfirmOverwriteTask(String question) {
			this.mQuestionText = question;
		}

		@Override
		public void run() {
			askYNquestion(mQuestionText, YN_OVERWRITE_FILE);
		}
		
	}

	public void clickImportPlaces(View v) {
		// The chosen file returns as IMPORT_FILENAME_REQUEST in onActivityResult.
		Util.getFilenameOpenSAF(this, IMPORT_FILENAME_REQUEST);
	}
	
	/**
	 * Write POIs to a file specified by the user--either a new path
	 * and filename for a new file, or a filename of an existing file.
	 * @param filename
	 */
	protected void exportPlacesToFile(String filename) {
		PrintWriter w = null;
		try {
			// This constructor creates or truncates the file, and throws FileNotFoundException, an
			// IOException, when the file can't be opened.
			w = new PrintWriter(filename, "UTF-8");
			writePlaces(w);
			// Closing first flushes the buffered text, so any error in that final flush is counted
			// by checkError.
			w.close();
			// PrintWriter keeps write errors to itself; checkError reports them.
			returnToPlaceMenu(w.checkError() ? R.string.exportFailure : R.string.exportSuccess);
		} catch (IOException e) {
			returnToPlaceMenu(R.string.exportFailure);
		} finally {
			// A second close of a closed PrintWriter has no effect.
			if (w != null)
				w.close();
		}
	}
	
	/**
	 * Write POIs to an output stream chosen by the user.
	 * @param stream
	 */
	protected void exportPlacesToFile(OutputStream stream) {
		PrintWriter w = null;
		try {
			// UTF-8 matches what import expects. The writer swallows I/O errors, so the encoding
			// exception is the only one caught, and closing the writer also closes the picker's
			// stream.
			w = new PrintWriter(new OutputStreamWriter(stream,"UTF-8"));
			writePlaces(w);
			w.close();
			// PrintWriter keeps write errors to itself; checkError reports them.
			returnToPlaceMenu(w.checkError() ? R.string.exportFailure : R.string.exportSuccess);
		} catch (UnsupportedEncodingException e) {
			returnToPlaceMenu(R.string.exportFailure);
		} finally {
			if (w != null)
				w.close();
		}
	}
	
	protected void writePlaces(PrintWriter w) {
		PoiManager pm = PoiManager.getPoiManager(); 
		// Writes only active places, one line each, in the manager's list order.
		List<PointOfInterest> pois = pm.getActivePOIs();
		for (PointOfInterest poi : pois)
			writePlace(w, poi);
	}

	protected void writePlace(PrintWriter w, PointOfInterest poi) {
		String name = poi.getPOIname();
		String address = poi.getAddress();
		// Null address and category become empty, so quoting never sees null and the field stays
		// empty between commas.
		if (address == null)
			address = "";
		String category = poi.getCategory();
		if (category == null)
			category = "";
		double latitude = poi.getLatitude();
		double longitude = poi.getLongitude();
		String originCode = (poi.isSiteGenerated() ? ORIGIN_GPS : ORIGIN_ADDRESS);
		
		// Quote the name, category, or address if it contains a comma or quote.
		name = quoteString(name);
		address = quoteString(address);
		category = quoteString(category);

		// Example: name Home, address "12 Elm St, Apt 3", no category, 51.5, -0.12, GPS origin
		// gives: Home,"12 Elm St, Apt 3",,51.5,-0.12,G
		w.println(name + "," + address + "," + category + ","
				+ Double.toString(latitude) + "," + Double.toString(longitude)
				+ "," + originCode);
	}

	protected String quoteString(String s) {
		// Text without a comma or quote, including the empty string, is returned unchanged.
		boolean containsComma = (s.indexOf(',') != -1);
		boolean containsQuote = (s.indexOf('"') != -1);
		if ((!containsComma) && (!containsQuote))
			return s;
		// Example: Joe's "Diner", North becomes "Joe's ""Diner"", North", with inner quotes
		// doubled and the whole value wrapped in quotes.
		s = s.replaceAll("\"", "\"\""); // Substitute two quotes for one in any existing quotes
		return "\"" + s + "\"";
	}

	/**
	 * Import places from a file and report results.
	 * @param stream
	 */
	protected void importPlacesFromFileStream(InputStream stream) {
		List<ParseRecord> records = new ArrayList<ParseRecord>();
		// Collects one record per attempted line and then shows them all; readImportFileFromStream
		// closes the stream.
		readImportFileFromStream(stream, records);
		reportImportResults(records);
	}
	
	/**
	 * Import places from a file and report results.
	 * @param filename
	 */
	protected void importPlacesFromFile(String filename) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(filename);
			importPlacesFromFileStream(in);
		} catch (IOException e) {
    		NavMessage m = new NavMessage(R.string.importFileError);
    		List<ParseRecord> records = new ArrayList<ParseRecord>();
    		records.add(new ParseRecord(0, false, null, m));
    		reportImportResults(records);
		}
	}
	
	/**
	 * Report on how many POIs were loaded from a file.
	 * @param records
	 */
	protected void reportImportResults(List<ParseRecord> records) {
		// Blank lines leave no record, so they count as neither created nor failed.
		int nCreated = 0;
		int nFailed = 0;
		for (ParseRecord r : records) {
			if (r.getSuccess())
				nCreated++;
			else
				nFailed++;
		}
		NavMessage youHaveImported = new NavMessage(R.string.importSummary);
		youHaveImported.addParameter(nCreated);
		youHaveImported.addParameter(nFailed);

		// Extract text to report and launch ImportResultsActivity screen.
		String []records_text = new String[records.size() + 1];
		records_text[0] = youHaveImported.getText(this);
		int i = 1;
		for (ParseRecord r : records) {
			records_text[i] = r.getMessage().getText(this);
			i++;
		}
		Intent intent = new Intent(this, ImportResultsActivity.class);
		intent.putExtra("text", records_text);
		startActivity(intent);
	}
	
	/**
	 * Read places to import from a stream and close it.
	 * @param stream
	 * @param records
	 */
	protected void readImportFileStream(final InputStream stream, List<ParseRecord> records) {
		readImportFileFromStream(stream, records);
		// Any error from closing the stream is ignored.
		try { stream.close(); } catch (IOException e) {}
	}

	/**
	 * Read places to import from a file.
	 * @param filename
	 * @param records
	 */
	protected void readImportFile(String filename, List<ParseRecord> records) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(filename);
			readImportFileFromStream(in, records);
		} catch (IOException e) {
    		NavMessage m = new NavMessage(R.string.importFileError);
    		records.add(new ParseRecord(0, false, null, m));
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}			
		}
	}
		
	/**
	 * Read from a file stream.
	 * @param stream
	 * @param records
	 */
	protected void readImportFileFromStream(final InputStream stream, List<ParseRecord> records) {
		InputStreamReader r = null;
		try {
			// UTF-8 matches the export encoding; LineNumberReader supplies the line numbers used
			// in the messages.
			r = new InputStreamReader(stream, "UTF-8");
			LineNumberReader fileReader = new LineNumberReader(r);
			parseImportFile(fileReader, records);
		} catch (IOException e) {
    		NavMessage m = new NavMessage(R.string.importFileError);
    		records.add(new ParseRecord(0, false, null, m));
		} finally {
			// The stream is closed whether parsing finished or failed.
			try { if (stream != null) stream.close(); } catch (IOException e) {}			
		}
	}

	protected void parseImportFile(LineNumberReader fileReader, List<ParseRecord> records) {
		String line;
		while (true) {
			try {
				// After each readLine the count equals the line just read, so the first line is
				// numbered 1.
				line = fileReader.readLine();
				int lineNumber = fileReader.getLineNumber();
				if (line == null)
					break;
				parseImportLine(line, lineNumber, records);
			} catch (IOException e) {
				// A read error ends the import quietly; records from earlier lines are kept.
				break;
			}
		}
	}
	
	/**
	 * Parse an import line of the form
	 * 
	 *      <name> , <address> , <category> , <latitude> , <longitude> , <origin>
	 * 
	 * @param line
	 * @param lineNumber
	 * @param records
	 */
	protected void parseImportLine(String line, int lineNumber, List<ParseRecord> records) {
		if (line == null)
			return;
		line = line.trim();
		// Lines that are empty after trimming are skipped without a record.
		if (line.length() == 0)
			return;
		
		String name;
		String address;
		String category;
		String latitude_text;
		String longitude_text;
		
		// Parse fields: name, address, category, latitude, longitude, origin code
		CSVtokenizer tokenizer = new CSVtokenizer(line);		
		if (!tokenizer.hasNext()) {
    		NavMessage m = new NavMessage(R.string.importSyntaxError);
    		m.addParameter(lineNumber);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		try {
			name = tokenizer.next();
		} catch (ParseException e) {
    		NavMessage m = new NavMessage(R.string.importSyntaxError);
    		m.addParameter(lineNumber);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		 }
		// The name is normalized the same way as typed names in onActivityResult, so the duplicate
		// check compares like with like.
		name = Util.normalizePoiName(name);
	
		// From here on, error messages include the name as well as the line number.
		if (!tokenizer.hasNext()) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		try {
			// Address and category are stored as read, so empty fields stay empty strings.
			address = tokenizer.next();
		} catch (ParseException e) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		 }
		
		if (!tokenizer.hasNext()) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		try {
			category = tokenizer.next();
		} catch (ParseException e) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		 }
		
		if (!tokenizer.hasNext()) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		try {
			latitude_text = tokenizer.next();
		} catch (ParseException e) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		 }
		double latitude;
		try {
			// Text that won't parse and values out of range both give the latitude error, e.g.
			// "abc" or 91.5.
			latitude = Double.parseDouble(latitude_text);
		} catch (NumberFormatException e) {
    		NavMessage m = new NavMessage(R.string.importLatitudeError);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		if ((latitude < MIN_LATITUDE) || (latitude > MAX_LATITUDE)) {
    		NavMessage m = new NavMessage(R.string.importLatitudeError);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}

		if (!tokenizer.hasNext()) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		try {
			longitude_text = tokenizer.next();
		} catch (ParseException e) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		 }
		double longitude;
		try {
			// Same checks as latitude, against the longitude range, e.g. -180.5 fails.
			longitude = Double.parseDouble(longitude_text);
		} catch (NumberFormatException e) {
    		NavMessage m = new NavMessage(R.string.importLongitudeError);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		if ((longitude < MIN_LONGITUDE) || (longitude > MAX_LONGITUDE)) {
    		NavMessage m = new NavMessage(R.string.importLongitudeError);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}

		if (!tokenizer.hasNext()) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		String originCode;
		try {
			originCode = tokenizer.next();
		} catch (ParseException e) {
    		NavMessage m = new NavMessage(R.string.importSyntaxErrorWithName);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		 }

		// Only G or A, in any letter case, is accepted.
		if (!originCode.equalsIgnoreCase(ORIGIN_ADDRESS) &&
			!originCode.equalsIgnoreCase(ORIGIN_GPS)) {
    		NavMessage m = new NavMessage(R.string.importOriginCodeError);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		boolean siteGenerated = originCode.equalsIgnoreCase(ORIGIN_GPS);
		
		// Any field after the sixth rejects the whole line as excess data.
		if (tokenizer.hasNext()) {
    		NavMessage m = new NavMessage(R.string.importExcessData);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;
		}
		
		// Check for duplicate POI. If not, then create POI.
		PoiManager pm = PoiManager.getPoiManager();
		// A place with the same name already existing rejects the line rather than replacing that
		// place.
		PointOfInterest duplicatePOI = pm.findPOIbyName(name);
		if (duplicatePOI != null) {
    		NavMessage m = new NavMessage(R.string.importDuplicatePlace);
    		m.addParameter(lineNumber);
    		m.addParameter(name);
    		records.add(new ParseRecord(lineNumber, false, null, m));
			return;			
		}
		// Only successful records carry the place name.
		pm.createPOI(name, latitude, longitude, siteGenerated, address, category);
		NavMessage m = new NavMessage(R.string.importPlaceCreated);
		m.addParameter(name);
		records.add(new ParseRecord(lineNumber, true, name, m));
	}
	
	public class ParseRecord {
		protected int mLineNumber;
		protected boolean mSuccess;
		protected String mName;
		protected NavMessage mMessage;
		
		public ParseRecord(int lineNumber, boolean success, String name,
				NavMessage m) {
			this.mLineNumber = lineNumber;
			this.mSuccess = success;
			this.mName = name;
			this.mMessage = m;
		}
		
		public int getLineNumber() {
			return mLineNumber;
		}
		public boolean getSuccess() {
			return mSuccess;
		}
		public String getName() {
			return mName;
		}
		public NavMessage getMessage() {
			return mMessage;
		}


		
	}
	
    /**
     * Return base directory for POI files or null if error.
     * @return
     */
    public String getDefaultImportExportPath() {
    	// Open last used folder if available.
    	String lastPath = Util.getFileDialogPath(this);
    	// An empty stored path counts as no stored path.
    	if ((lastPath != null) && (!lastPath.equals("")))
    		return lastPath;
    	
    	// Since no folder to resume was retrieved, create default.
    	// In case this is initial run.
        try {
        	// Falls back to the default document folder and creates it if missing; any failure
        	// yields null.
        	File dir = Util.getDefaultDocumentFolder();
        	if (dir == null)
        		return null;
    		Util.createFolderIfDoesntExist(dir);
    		return dir.getPath();
    	} catch (Exception e) {
    		Log.e("GT", "Error trying to get default directory:" + e);
    		return null;
    	}
    }
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == YN_CREATE_PLACE_FROM_CURR_LOCATION) {
			// Yes takes the GPS path; any other result takes the address path.
			if (resultCode == RESULT_OK) {
				createPoiFromCurrentLocation();
			} else {
				createPoiFromAddress();
			}
		}

		if (requestCode == GET_POI_NAME_REQUEST) {
			if (resultCode == RESULT_OK) {
				String newPOIname = data.getStringExtra("result");
				// The typed name is normalized before the duplicate check; cancelling returns to
				// the place menu with the not-created message.
				newPOIname = Util.normalizePoiName(newPOIname);
				checkForDuplicatePOIname(newPOIname);
			} else
				returnToPlaceMenu(R.string.poiNotCreated);
			return;
		}
		
		if (requestCode == GET_POI_ADDRESS_REQUEST) {
			if (resultCode == RESULT_OK) {
				final String address = data.getStringExtra("result");
				// The typed address is kept both for the lookup and as the candidate place name.
				setNewPOIaddress(address);
				addPOIlookUpAddress(address);
			} else
				returnToPlaceMenu(R.string.poiNotCreated);
			return;
		}
		
		if (requestCode == YN_USE_ADDRESS_FOR_POI_NAME) {
			// Yes uses the address as the name; no asks for a name instead.
			if (resultCode == RESULT_OK)
				addPOIusingAddressAsName();
			else
				askForNameForPOI();
			return;
		}

		if (requestCode == YN_NAV_TO_NEW_POI) {
			if (resultCode == RESULT_OK) {
				navigateToNewPoi();
			} else {
				// Declining navigation just restores the title.
				restoreTitle();
				return;
			}
		}
		
		// User agreed to turn GPS on, so launch location settings.
		if (requestCode == YN_TURN_GPS_ON) {
			if (resultCode == RESULT_OK) {
				Speak.speakText(this, R.string.afterLocationSetting, new Runnable() {
					@Override
					public void run() {
						goToLocationSettings();
					}					
				});
				return;
			}
		}
		
		// User agreed to turn Wi-Fi on, so launch Wi-Fi settings.
		if (requestCode == YN_TURN_WIFI_ON) {
			if (resultCode == RESULT_OK) {
				Speak.speakText(this, R.string.afterWiFi, new Runnable() {
					@Override
					public void run() {
						goToWiFiSettings();
					}
				});
				return;
			}
			// A cancel restores the title; other non-OK results go on to the later checks.
			if (resultCode == RESULT_CANCELED) {
				restoreTitle();
			}
		}

		if (requestCode == SAY_DUP_POI_REQUEST) {
			// Any result from the duplicate message screen asks for a name again.
			askForNameForPOI();
			return;
		}
		
		if (requestCode == IMPORT_FILENAME_REQUEST) {
			// If file was chosen, import from its stream
			if (resultCode == RESULT_OK) {
				if (data != null) {
					try {
						Uri uri = data.getData();
						// Any failure, including a missing URI, shows the import error; a
						// successful import closes the stream itself.
						InputStream stream = getContentResolver().openInputStream(uri);				
						importPlacesFromFileStream(stream);
					} catch (Exception e) {
						returnToPlaceMenu(R.string.importFileError);
					}
				}
			}
			return;
		}
		
		if (requestCode == REQUEST_PERM_STORAGE_FOR_EXPORT) {
			// Fed by onRequestPermissionsResult; when granted, the export restarts from the top
			// and its permission check now passes, and a denial does nothing.
			if (resultCode == RESULT_OK)
				clickExportPlaces(null);
			return;
		}
		
		if (requestCode == EXPORT_FILENAME_REQUEST) {
			if (resultCode == RESULT_OK) {
				// If file was chosen, open its output stream
				if (data != null) {
					try {
						Uri uri = data.getData();
						OutputStream stream = getContentResolver().openOutputStream(uri);						
						// Stored in a field because the export runs later, in the timer task
						// below.
						setOutputStream(stream);
					} catch (Exception e) {
						returnToPlaceMenu(R.string.exportFailure);
						return;
					}
				}
				// Let dialog box close before launching export.
				Util.runAfterTalkbackDelay(this, new TimerTask() {
					@Override
					public void run() {
						exportPlacesToFile(getOutputStream());						
					}
				});
			}
			return;
		}
		
		if (requestCode == YN_OVERWRITE_FILE) {
			if (resultCode == RESULT_OK) {
				// Uses the path saved by checkForOverwritingFile.
				exportPlacesToFile(getFilePath());
			} else
				restoreTitle();
			return;
		}

		// Request codes not handled above go to the base menu activity.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The storage permission's answer goes to its check in onActivityResult, which resumes the export.
		if (requestCode == REQUEST_PERM_STORAGE_FOR_EXPORT) {
			// Counts as granted only if the first result is granted; an empty array, as for an
			// interrupted request, counts as denied.
			boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
			onActivityResult(requestCode, granted ? RESULT_OK : RESULT_CANCELED, null);
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void enableTalkBack(boolean enable) {
		// Shows or hides the menu's five buttons from accessibility services together.
		int importantForAccessibility = (enable ?
						View.IMPORTANT_FOR_ACCESSIBILITY_YES :
						View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		findViewById(R.id.button_add_poi).setImportantForAccessibility(importantForAccessibility);
		findViewById(R.id.button_list_pois).setImportantForAccessibility(importantForAccessibility);
		findViewById(R.id.button_export_pois).setImportantForAccessibility(importantForAccessibility);
		findViewById(R.id.button_import_pois).setImportantForAccessibility(importantForAccessibility);
		findViewById(R.id.button_exit_menu).setImportantForAccessibility(importantForAccessibility);
	}
	
	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * The pending-place accessors read and write the static fields, so all instances share them;
	 * the file path and output stream are per instance.
	 */
	public PointOfInterest getNavEndPOI() {
		return sNavEndPOI;
	}
	public Location getNewPOILocation() {
		return sNewPOILocation;
	}

	public String getNewPOIaddress() {
		return sNewPOIaddress;
	}

	public boolean getNewPOIsiteGenerated() {
		return sNewPOIsiteGenerated;
	}

	public String getNormalizedAddress() {
		return sNormalizedAddress;
	}
	public OutputStream getOutputStream() {
		return mOutputStream;
	}
	public void setFilePath(String filepath) {
		this.mFilePath = filepath;
	}
	public void setNavEndPOI(PointOfInterest navEndPOI) {
		sNavEndPOI = navEndPOI;
	}
	public void setNewPOILocation(Location newPOILocation) {
		sNewPOILocation = newPOILocation;
	}
	public void setNewPOIaddress(String newPOIaddress) {
		sNewPOIaddress = newPOIaddress;
	}
	public void setNewPOIsiteGenerated(boolean newPOIsiteGenerated) {
		sNewPOIsiteGenerated = newPOIsiteGenerated;
	}
	public void setNormalizedAddress(String normalizedAddress) {
		sNormalizedAddress = normalizedAddress;
	}
	public void setOutputStream(OutputStream outputStream) {
		this.mOutputStream = outputStream;
	}

	/**
	 * Runs the Geocoder lookup off the UI thread, with results going to a POIAddressLookupHandler
	 * tied to the typed address.
	 */
	protected class LookupAddressThread extends Thread {
		protected String mAddress;

		public LookupAddressThread(String address) {
			mAddress = address;
		}

		@Override
		public void run() {
			POIAddressLookupHandler handler = new POIAddressLookupHandler(
					mAddress);
			googleLookupAddress(mAddress, handler);
		}
	}

	/**
	 * Called on the lookup thread; all screen work is posted through runOnUiThread.
	 */
	protected class POIAddressLookupHandler implements AddressLookupHandler {
		String mOriginalAddress;

		public POIAddressLookupHandler(String address) {
			this.mOriginalAddress = address;
		}

		@Override
		public void reportError() {
			// A failed lookup sends the user to the navigation menu with the typed address in the
			// message.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NavMessage m = new NavMessage(
							R.string.addressLookupFailed);
					m.addParameter(mOriginalAddress);
					returnToActivity(m, StatusActivity.NEXT_ACTIVITY_NAVIGATION_MENU);
				}
			});
		}

		@Override
		public void reportAddress(double latitude, double longitude,
				String normalizedAddress) {
			// The pending state is set on the lookup thread before the UI step is posted, so the
			// later name question and addPOI see this location and address.
			setNewPOILocation(latitude, longitude);
			setNewPOIaddress(mOriginalAddress);
			setNormalizedAddress(normalizedAddress);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// If address won't work as POI name, ask user for POI name.
					PoiManager pm = PoiManager.getPoiManager();
					PointOfInterest duplicate = pm
							.findPOIbyName(mOriginalAddress);
					// If the typed address already names a place it can't be used as the name, so
					// the user is asked for one; otherwise the address is offered as the name.
					if (duplicate != null)
						askForNameForPOI();
					else
						askYNquestion(R.string.qUseAddressForPOIname,
								YN_USE_ADDRESS_FOR_POI_NAME);
				}
			});
		}
	}

}
