package com.MideDor.getthere;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.MideDor.ui.Audio;

import java.io.File;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Util
{
/**
 * 1,048,576 bytes; notEnoughFileSpace reports in these units.
 */
static final int bytesPerMegabyte = (1024 * 1024);

protected static Context sContext;
protected static Handler sMessageHandler;

public static String WAKELOCK_TAG_NAME = "GetThere::WakeLockTag";
public static PowerManager.WakeLock sWakeLock = null;

// The language established for the app.
static String sEstablishedLanguage = null;

// Set while permissions are being checked.
static boolean sCheckingPermissions = false;

// This flag indicates that we've already run the check for a new version of
// the app. Only run this check once.
static boolean sAlreadyCheckedForAppUpdate = false;

static boolean sAppUpdateCheckInProgress = false;

// If set to "true," we are still in the welcome sequence, before the main
// activity is displayed.
static boolean sInWelcomeSequence;

// Indicate if we have permissions to do the following:
private static boolean    sPermBackgroundLocation;
/**
 * These flags change only through the setters further down; checkPermission neither reads nor
 * updates them.
 */
private static boolean    sPermLocation;
private static boolean    sPermMicrophone;
private static boolean    sPermStorage;

public static boolean checkAndRequestLocationPermission(Activity activity, int requestID)
{
    return checkLocationPermission(activity, true, requestID);
}

public static boolean checkAndRequestBackgroundLocationPermission(Activity activity, int requestID)
{
    return checkBackgroundLocationPermission(activity, true, requestID);
}

public static boolean checkAndRequestStoragePermission(Activity activity, int requestID)
{
    return checkStoragePermission(activity, true, requestID);
}

public static boolean checkAndRequestMicrophonePermission(Activity activity, int requestID)
{
    return checkMicrophonePermission(activity, true, requestID);
}

public static boolean checkButDontRequestLocationPermission(Activity activity)
{
    return checkLocationPermission(activity, false, 0);
}

public static boolean checkButDontRequestBackgroundLocationPermission(Activity activity)
{
    return checkBackgroundLocationPermission(activity, false, 0);
}

public static boolean checkLocationPermission(Activity activity, boolean requestIfNeeded, int requestID)
{
    String instructions = null;
    if (androidVersionAtLeast10())
    {
        instructions = activity.getString(R.string.instructionsForFirst3Permissions);
    }
        
    return checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, requestIfNeeded, requestID, instructions);
}


public static boolean checkBackgroundLocationPermission(Activity activity, boolean requestIfNeeded, int requestID)
{
    String instructions = null;
    if (androidVersionAtLeast11())
        instructions = activity.getString(R.string.instructionsForBackgroundLocationPermission);
    else
        instructions = activity.getString(R.string.instructionsForFirst3Permissions);
        
    return checkPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, requestIfNeeded, requestID, instructions);
}

public static boolean checkStoragePermission(Activity activity, boolean requestIfNeeded, int requestID)
{
    String instructions = null;
    if (androidVersionAtLeast10())
        instructions = activity.getString(R.string.instructionsForFirst3Permissions);

    return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestIfNeeded, requestID, instructions);
}

public static boolean checkMicrophonePermission(Activity activity, boolean requestIfNeeded, int requestID)
{
    String instructions = null;
    if (androidVersionAtLeast10())
        instructions = activity.getString(R.string.instructionsForFirst3Permissions);

    return checkPermission(activity, Manifest.permission.RECORD_AUDIO, requestIfNeeded, requestID, instructions);
}


public static boolean checkPermission(Activity activity, String permName, boolean requestIfNeeded, int requestID)
{
    return checkPermission(activity, permName, requestIfNeeded, requestID, null);
}

/**
 * Returns true only when the permission is already granted. When a request is made, the answer
 * arrives later in the activity's onRequestPermissionsResult with requestID, so false here does
 * not mean the user refused.
 */
public static boolean checkPermission(Activity activity, String permName, boolean requestIfNeeded, int requestID, String initialAndroid10Msg)
{
    // If we already have permission, we're OK.
    if (ContextCompat.checkSelfPermission(activity, permName) ==
            PackageManager.PERMISSION_GRANTED)
    {
        return true;
    }

    // Request the permission if asked to.
    if (requestIfNeeded)
    {
        // The request returns at once. requestID lets the activity tell which request its callback
        // is answering.
        ActivityCompat.requestPermissions(activity, new String[] { permName }, requestID);
    }

    // We need this permission, but we do not have it.
    return false;
}

public static String getVersionNumberText(Context context)
{
    PackageInfo         pkgInfo;
    NavMessage          msg;
    ContextWrapper      wrapper;
    
    try
    {
        wrapper = new ContextWrapper(context);

        pkgInfo = wrapper.getPackageManager().getPackageInfo(wrapper.getPackageName(), 0);
        
        msg = new NavMessage(R.string.appVersion);
        
        msg.addParameter(pkgInfo.versionName);
        msg.addParameter(pkgInfo.versionCode);
        
        return msg.toString();
    }
    
    catch (PackageManager.NameNotFoundException e)
    {
        Log.e(TAG, "Could not get app version info");
    
        // Returns an empty string rather than null when the package info can't be read.
        return "";
    }
}

// Indicate if we are using download Site B.
// Download site B is the site that has CGI routines available to return metadata
// about the maps.
public static boolean isCGIavailable(BaseActivity activity)
{
	String				downloadSite;
	
    downloadSite = activity.getDownloadSiteName();
		
    return (downloadSite.equals(activity.getResources().getString(R.string.pref_download_b)));
}

// If this flag is set to "true," we need to use all lower-case letters for
// the folder name.
public static boolean lowerCaseOnlyFolderNames(BaseActivity activity)
{
	String				downloadSite;
	
    downloadSite = activity.getDownloadSiteName();
		
    return (downloadSite.equals(activity.getResources().getString(R.string.pref_download_a)));
}

public static String getUncompressedFileSizeURL(BaseActivity activity)
{
	String				downloadSite;
	
    downloadSite = activity.getDownloadSiteName();
		
    if (downloadSite.equals(activity.getResources().getString(R.string.pref_download_b)))
    {
        return UNCOMPRESS_FILESIZE_URL_B;
    }
	
    // Null for any site but B, so callers must handle the missing query URL.
    return null;
}
	
public static String getModificationDateURL(BaseActivity activity)
{
	String				downloadSite;
	
    downloadSite = activity.getDownloadSiteName();
		
    if (downloadSite.equals(activity.getResources().getString(R.string.pref_download_b)))
    {
        return MODIFICATION_URL_B;
    }
	
    // Null for any site but B, so callers must handle the missing query URL.
    return null;
}

public static String hash(String text)
{
	String				hashString;
	MessageDigest		digest;

	try
	{
		digest = MessageDigest.getInstance("SHA-256");

		// Hashes the UTF-8 bytes, so the same text gives the same hash whatever the device's
		// default charset.
		digest.update(text.getBytes("UTF-8"));

		// SHA-256 gives 32 bytes, and Base64 without padding or line breaks turns them into 43
		// characters.
		hashString = Base64.encodeToString(digest.digest(), Base64.NO_WRAP | Base64.NO_PADDING);

		return hashString;
	}

 	catch (Exception e)
	{
        // Any failure returns the input as is, so callers cannot tell a hashed value from an
        // unhashed one. A null text also ends up here and comes back as null.
        return text;
	}
}


public static String getAndroidDeviceID(Context context)
{
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
}

/**
 * Synchronized on the Util class, so calls through this method never overlap.
 */
public static synchronized MapDatabase getMapDatabase(Context context)
{
    return MapDatabase.getMapDatabase(getMapFilename(context));
}

   
//
// We call this method frequently. It will quickly return if the database is
// already resident in memory.
//
public static void checkIfUpdatedCurrentMapDatabase(Context context, String currentMapName, String currentMapPathname)
{
    MapDatabase.checkIfMapDatabaseUpdated(currentMapName, currentMapPathname);
}


public static String getCompassDirectionWord(double compassBearing, Context context)
{
    return getCompassDirectionWord(compassBearing, true, context);
}

// Convert a compass bearing, expressed in degrees, into a word.
//
// When useCompassWords is false, the words describing motion in that
// direction are used instead.
public static String getCompassDirectionWord(double compassBearing, boolean useCompassWords, Context context)
{
    // Normalization adds only one turn, so bearings are expected within -360 to 360. 360 itself
    // rounds to sector 8 and wraps to north. A null context still returns an empty string, after
    // the index is computed.
    long     wordIndex;
    int         wordID;

    // Bring the bearing into the range 0 to 360.
    compassBearing = Util.normalizeBearingUnsigned(compassBearing);
    
    // Break the circle into 8 sub-circles. Compute which sub-circle we're in.
    double subHeading = compassBearing / 45;

	// Rounds to the nearest of eight 45-degree sectors, so each word covers 22.5 degrees either
	// side of its heading. Example: 22.4 gives 0.498, which rounds to 0 (north). 22.5 gives 0.5,
	// which Math.round takes up to 1 (northeast). 350 gives 7.78, which rounds to 8.
	subHeading = Math.round(subHeading);
	
    // all circles are the same. Simply return the modulus of the subHeading
    // value.
    
    wordIndex = (long) subHeading % 8;

	// 8 % 8 wraps back to index 0, so the ninth entry, a second north, is never reached. The two
	// arrays must stay parallel: the same index means the same direction in both.
	int[]	words =  { R.string.compassN, R.string.compassNE, R.string.compassE, R.string.compassSE,
	                   R.string.compassS, R.string.compassSW, R.string.compassW, R.string.compassNW, R.string.compassN };
	
	int[]	motionWords =  { R.string.compassMotionN, R.string.compassMotionNE, R.string.compassMotionE, R.string.compassMotionSE,
	                   R.string.compassMotionS, R.string.compassMotionSW, R.string.compassMotionW, R.string.compassMotionNW, R.string.compassMotionN };

    if (useCompassWords)
        wordID = words[(int) wordIndex];
    else
        wordID = motionWords[(int) wordIndex];

    if (context == null)
        return "";
    
    return (context.getResources().getString(wordID));
}

public static String normalizePoiName(String poiName)
{
	if (poiName == null)
		return null;
	
	// Example: "  Main   St  " becomes "Main St": both ends are trimmed and every run of
	// whitespace collapses to one space.
	poiName = poiName.trim();
	
	return (poiName.replaceAll("\\s+", " "));
}

public static boolean isRightAngle(double angle)
{
    // True only strictly between 89.5 and 90.5 degrees. Unlike the acute and obtuse tests, the
    // sign counts here: -90 is not a right angle.
    return (isZeroAngle(Math.abs(angle - RIGHT_ANGLE)));
}

public static boolean isAcuteAngle(double angle)
{
    return (Math.abs(angle) < RIGHT_ANGLE);
}

public static boolean isObtuseAngle(double angle)
{
    return (Math.abs(angle) > RIGHT_ANGLE);
}

public static double reverseBearing(double bearing)
{
    // Example: 30 gives 210, normalized to -150; -90 gives 90.
    return (normalizeBearingSigned(bearing + STRAIGHT_ANGLE));
}

public static File getDownloadDirectory()
{
    return(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
}

public static String getFileDialogPath(Context context)
{
Resources  		resources;
SharedPreferences		settings;
String			bestPath;

    if (context == null)
        return null;

    resources = context.getResources();
    
    // If there is a preference for our preferred directory, use that.
    settings = PreferenceManager.getDefaultSharedPreferences(context);
    
    bestPath = settings.getString(resources.getString(R.string.pref_key_file_dialog_path), "");
    
    if (bestPath == "")
        return null;
    
    return bestPath;
}

public static void setFileDialogPath(Context context, String directory)
{
SharedPreferences               settings;
SharedPreferences.Editor        settingsEditor;

    settings = PreferenceManager.getDefaultSharedPreferences(context);
    settingsEditor = settings.edit();
    
    settingsEditor.putString(context.getResources().getString(R.string.pref_key_file_dialog_path),
                             directory);
    
    settingsEditor.commit();
}
    
public static boolean fileExists(String pathname)
{

File 		    file;
    
    file = new File(pathname);
    
    return(file.exists());
}

/**
 * mkdirs returns false when the folder already exists, so isDirectory turns that case into
 * success. False means creation failed or something other than a folder is at the path.
 */
public static boolean createFolderIfDoesntExist(File folder)
{
    // In the event that the folder doesn't already exist, create it.
    return (folder.mkdirs() || folder.isDirectory());
}

public static File getAppPrimaryFolder(Activity activity)
{
    return activity.getExternalFilesDir(null);
}

public static File getAppSecondaryFolder(Context context)
{
	File[]					folders;

	folders = getAppFolders(context);
	
	if (folders == null)
		return null;
	
	if (folders.length == 0)
		return null;
	
	// The last entry of the storage list; with a single volume this is the same folder as the
	// primary one. Entries can be null for storage that is not available.
	return folders[folders.length-1];
}

public static File[] getAppFolders(Context context)
{
	return (ContextCompat.getExternalFilesDirs(context, null));
}

public static boolean isRemovableMedia(Context context)
{
	File[]					folders;

	folders = getAppFolders(context);
	
	if (folders == null)
		return false;
	
	// More than one app folder means a second storage volume, such as an SD card.
	return (folders.length > 1);
}


public static File getDefaultDocumentFolder()
{
    //
    // Use the standard, pre-defined location where it's intended to store
    // documents.
    //
    try
    {
        return(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
    }
    
    catch (NoSuchFieldError e)
    {
        Log.e(TAG, "Error trying to get default document directory:" + e);
    
        return null;
    }
}

// Return the number of megabytes missing to store requiredBytes in the folder.
public static long notEnoughFileSpace(File folder, long requiredBytes)
{
StatFs					statFS;
long					blockSize;
long					spaceAvailable;

    // If the folder can't be created or measured, requiredBytes is returned in whole megabytes.
    try
    {
        // StatFs needs a path that exists, so the folder is made first. Its own result is ignored;
        // a failure here or in StatFs lands in the catch.
        createFolderIfDoesntExist(folder);
    
        statFS = new StatFs(folder.getPath());
    }
    
    catch (Exception e)
    {
        Log.e(TAG, "Error getting available storage space: " + e);
    
        // Assume none of the required space is available.
        return (requiredBytes + bytesPerMegabyte - 1) / bytesPerMegabyte;
    }

    blockSize = statFS.getBlockSizeLong();

    spaceAvailable = statFS.getAvailableBytes();
    
    // Rounds the request up to whole blocks, subtracts the free bytes, then rounds up to whole
    // megabytes. Example: 10,000 bytes with 4,096-byte blocks is 3 blocks, or 12,288 bytes. With 0
    // bytes free that gives (12,288 + 1,048,575) / 1,048,576 = 1. When more is free than needed,
    // the result is zero or negative, because integer division truncates toward zero: 12,288
    // needed with 5 MB free gives -3.
    requiredBytes = (requiredBytes + blockSize - 1) / blockSize;
	requiredBytes = requiredBytes * blockSize;
	requiredBytes -= spaceAvailable;
	requiredBytes += bytesPerMegabyte-1; // Cause it to round up to next Megabyte.

    return (requiredBytes / bytesPerMegabyte);
}


public static void getFilenameOpenSAF(Activity activity, int requestCode)
//
// This method uses the framework's built-in Storage Access Framework (SAF) to
// get the name of a file to open.
// 
// It requires no special permissions.
//
// When the user selects the file, control is passed to the calling activity's
// onActivityResult callback method.
//
{
Intent intent;

    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

    intent.addCategory(Intent.CATEGORY_OPENABLE);

    intent.setType("*/*");
    // If no app can handle the picker, the call does nothing and onActivityResult is never called.
    try
    {
        activity.startActivityForResult(intent, requestCode);
    }
    catch (ActivityNotFoundException e)
    {
    }
}

public static void getFilenameSaveSAF(Activity activity, int requestCode)
//
// This method uses the framework's built-in Storage Access Framework (SAF) to
// get the name of a file to save.
//
// It requires no special permissions.
//
// When the user selects the file, control is passed to the calling activity's
// onActivityResult callback method.
//
{
Intent intent;

    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

    intent.addCategory(Intent.CATEGORY_OPENABLE);

    // The mime type must be consistent with the mime type of the saved file.
    intent.setType("application/octet-stream");
    // If no app can handle the picker, the call does nothing and onActivityResult is never called.
    try
    {
        activity.startActivityForResult(intent, requestCode);
    }
    catch (ActivityNotFoundException e)
    {
    }
    
}

public static String initalCap(String text)
{
char                firstChar;
char                updatedFirstChar;

    if (text == null)
        return null;

    if (text.length() == 0)
        return text;

    firstChar = text.charAt(0);

    updatedFirstChar = Character.toUpperCase(firstChar);

    // Returns the same instance when nothing changes.
    if (firstChar == updatedFirstChar)
        return text;

    return (updatedFirstChar + text.substring(1));
}

public static boolean androidVersionAtLeastKitKat()
{
    return(androidVersionAtLeast(Build.VERSION_CODES.KITKAT));
}

public static boolean androidVersionAtLeastOreo()
{
    return(androidVersionAtLeast(Build.VERSION_CODES.O));
}

public static boolean androidVersionAtLeastPie()
{
    return(androidVersionAtLeast(Build.VERSION_CODES.P));
}

public static boolean androidVersionAtLeast10()
{
    return androidVersionAtLeast(Build.VERSION_CODES.Q);
}

public static boolean androidVersionAtLeast11()
{
    return androidVersionAtLeast(ANDROID_SDK_R);
}

public static boolean androidVersionAtLeast12()
{
    return androidVersionAtLeast(ANDROID_SDK_S);
}

public static void setMapName(Context context, String mapName)
{
    SharedPreferences           settings;
    SharedPreferences.Editor    editor;
    String                  key;

    settings = PreferenceManager.getDefaultSharedPreferences(context);

    key = context.getResources().getString(R.string.pref_key_map_name);

    editor = settings.edit();

    editor.putString(key, mapName);

    editor.commit();
}

public static String getMapFilename(Context context)
//
// Get the user's selected map.
{
String					mapNameSetting;

    if (context == null)
        return null;

    SharedPreferences  settings = PreferenceManager.getDefaultSharedPreferences(context);
    
    mapNameSetting = settings.getString(context.getResources().getString(R.string.pref_key_map_name), "");

    if (mapNameSetting == "")
        return null;

    return (mapNameSetting);
}

public static String getMapName(Context context)
{
    // Null when no map has been chosen.
    return(stripOffFileExtension(getMapFilename(context)));
}

public static boolean isCurrentMap(Context context)
//
// Indicate if a map database is open.
//
{
	return MapDatabase.isOpen();
}

public static String stripOffFolderFromPath(String path)
{
	File				file;

	file = new File(path);

	return(file.getName());
}

public static String stripOffFileExtension(String fileName)
{
    if (fileName == null)
        return null;

	// Cuts at the first dot, so "a.b.map" gives "a". A name with no dot is kept whole.
	int dot = fileName.indexOf(".");
	return(dot < 0 ? fileName : fileName.substring(0, dot));
}

public static String makeFullPathname(File folder, String suffix)
{
File                    fullPathFile;

    fullPathFile = new File(folder, suffix);

    return(fullPathFile.getAbsolutePath());
}

public static String normalizeMapName(Context context, String name)
//
// Convert the map file name to a more presentationally friendly.
{
    return translateMapName(context, normalizeMapNameFormat(name));
}

public static String normalizeMapNameFormat(String name)
//
// Convert the map file name to a more presentationally friendly.
//   1. Add spaces.
//   2. Initcap.
{
StringBuilder           builder;
int                     i;
boolean                 initCap;
char[]                  oneChar = new char[1];

    // Unlike most helpers here, a null name gives an empty string, not null.
    if (name == null)
        return "";

    builder = new StringBuilder(name);
    
    // Initcap the first character.
    initCap = true;

    // Example: "north-america" becomes "North America". Only the first letter and letters right
    // after a dash are raised; the rest keeps its case, so "usa" becomes "Usa".
    for (i = 0;  i < name.length();  i++)
    {
        // Initcap this character.
        if (initCap)
        {
            oneChar[0] = builder.charAt(i);

            builder.setCharAt(i, new String(oneChar).toUpperCase().charAt(0));

            initCap = false;
        }

        // Indicate that the next character should be initcap'd.
        else if (builder.charAt(i) == '-')
        {
            builder.setCharAt(i, ' ');

            initCap = true;
        }
    }
    
    return(builder.toString());
}

//
// Break out the English name of the map from the full path name and translate
// it.
//
public static String pathNameToTranslatedName(Context context, String pathName)
{
		// Example: "/maps/us-new-york.map" becomes "us-new-york", then "Us New York", then the
		// localized name stored for "US New York".
		return(normalizeMapName(context, stripOffFileExtension(stripOffFolderFromPath(pathName))));
}

// Format the translated names of all but the last map in the list.
public static String formatAllButLastPathname(Context context, String[] mapPathnames)
{
StringBuilder                   builder;
int                             i;
int                             stopCondition;

    builder = new StringBuilder();

    stopCondition = mapPathnames.length;

    // Example: three paths give the first two names as "First, Second", with the last left for the
    // caller. One path or none gives an empty string. No comma follows the last name emitted.
    for (i = 0;  i < stopCondition-1;  i++)
    {
        builder.append(pathNameToTranslatedName(context, mapPathnames[i]));

        if (i < stopCondition - 2)
            builder.append(", ");
    }
    
    return builder.toString();
}

public static String denormalizeMapRegion(BaseActivity activity, String region)
{
    if (region == null)
        return null;

    return (denormalizeMapNameFormat(region, lowerCaseOnlyFolderNames(activity)));
}

/**
 * Roughly the reverse of normalizeMapNameFormat: "North America" becomes "North-America", or
 * "north-america" when lowerCase is set. Each space becomes its own dash.
 */
public static String denormalizeMapNameFormat(String name, boolean lowerCase)
{
    if (name == null)
        return null;

    //
    // Replace spaces with dashes.
    name = name.replaceAll(" ", "-");
    //
    // Convert to lower case if required.
    if (lowerCase)
        name = name.toLowerCase();

    return name;
}

static String translateMapName(Context context, String englishName)
{
	int					i;

	// A linear, case-insensitive scan where the first matching entry wins. englishName must not be
	// null, since the comparison is called on it. Names not in the table come back unchanged.
	for (i = 0;  i < sMapfileNames.length;  i++)
	{
		if (sMapfileNames[i].matchesEnglishName(englishName))
			return sMapfileNames[i].getLocalizedName(context);
	}
	
	// Not in table.
	return englishName;
}  
  
// Associates a map name with its translation. Each entry has two properties:
//   1. The English name of the country/district.
//   2. The resource ID of the localized name.
//
// The English name is used to match map file names. The text that the user
// sees is defined in the string resource.
static class MapfileLookupEntry
{
	/**
	 * Matching ignores case. The localized text is looked up on every call, so it follows the
	 * current language.
	 */
	String				mEnglishName;
	int					mNameID;
		
	public MapfileLookupEntry(String englishName, int nameID)
	{
		mEnglishName = englishName;
		mNameID = nameID;
	}

	// Get the local name.
	public String getLocalizedName(Context context)
	{
		return context.getResources().getString(mNameID);
	}
	
	// Indicate if the English name matches.
	public boolean matchesEnglishName(String name)
	{
		return (name.equalsIgnoreCase(mEnglishName));
	}
}

/**
 * Names are matched after normalizeMapNameFormat, so each must equal the file name with dashes
 * turned into spaces, apart from case: "us-new-york" normalizes to "Us New York" and matches "US
 * New York". Order matters only if a name appears twice.
 */
static MapfileLookupEntry[]			sMapfileNames =
{
	mapfileEntry("Africa", R.string.rAfrica),
	mapfileEntry("Asia", R.string.rAsia),
	mapfileEntry("Europe", R.string.rEurope),
	mapfileEntry("Latin America", R.string.rLatinAmerica),
	mapfileEntry("North America", R.string.rNorthAmerica),
	mapfileEntry("Oceania", R.string.rOceania),
	mapfileEntry("Albania", R.string.cAlbania),
	mapfileEntry("Andorra", R.string.cAndorra),
	mapfileEntry("Armenia", R.string.cArmenia),
	mapfileEntry("Austria", R.string.cAustria),
	mapfileEntry("Azores", R.string.cAzores),
	mapfileEntry("Belarus", R.string.cBelarus),
	mapfileEntry("Belgium", R.string.cBelgium),
	mapfileEntry("Bosnia Herzegovina", R.string.cBosniaHerzegovina),
	mapfileEntry("Bulgaria", R.string.cBulgaria),
	mapfileEntry("Croatia", R.string.cCroatia),
	mapfileEntry("Cyprus", R.string.cCyprus),
	mapfileEntry("Czech Republic", R.string.cCzech),
	mapfileEntry("Denmark", R.string.cDenmark),
	mapfileEntry("Estonia", R.string.cEstonia),
	mapfileEntry("Faroe Islands", R.string.cFaroeIslands),
	mapfileEntry("Finland", R.string.cFinland),
	mapfileEntry("France", R.string.cFrance),
	mapfileEntry("France Alsace", R.string.crFranceAlsace),
	mapfileEntry("France Aquitaine", R.string.crFranceAquitaine),
	mapfileEntry("France Auvergne", R.string.crFranceAuvergne),
	mapfileEntry("France Basse Normandie", R.string.crFranceBasseNormandie),
	mapfileEntry("France Bourgogne", R.string.crFranceBourgogne),
	mapfileEntry("France Bretagne", R.string.crFranceBretagne),
	mapfileEntry("France Centre", R.string.crFranceCentre),
	mapfileEntry("France Champagne Ardenne", R.string.crFranceChampagneArdenne),
	mapfileEntry("France Corse", R.string.crFranceCorse),
	mapfileEntry("France Franche Comte", R.string.crFranceFrancheComte),
	mapfileEntry("France Haute Normandie", R.string.crFranceHauteNormandie),
	mapfileEntry("France Ile De France", R.string.crFranceIleDeFrance),
	mapfileEntry("France Languedoc Roussillon", R.string.crFranceLanguedocRoussillon),
	mapfileEntry("France Limousin", R.string.crFranceLimousin),
	mapfileEntry("France Loire", R.string.crFranceLoire),
	mapfileEntry("France Lorraine", R.string.crFranceLorraine),
	mapfileEntry("France Midi Pyrenees", R.string.crFranceMidiPyrenees),
	mapfileEntry("France Nord Pas De Calais", R.string.crFranceNordPasDeCalais),
	mapfileEntry("France Picardie", R.string.crFrancePicardie),
	mapfileEntry("France Poitou Charentes", R.string.crFrancePoitouCharentes),
	mapfileEntry("France Provence", R.string.crFranceProvence),
	mapfileEntry("France Rhone Alpes", R.string.crFranceRhoneAlpes),
	mapfileEntry("Georgia", R.string.cGeorgia),
	mapfileEntry("Germany", R.string.cGermany),
	mapfileEntry("Germany Baden Wuerttemberg", R.string.crGermanyBadenWuerttemberg),
	mapfileEntry("Germany Bayern", R.string.crGermanyBayern),
	mapfileEntry("Germany Berlin", R.string.crGermanyBerlin),
	mapfileEntry("Germany Brandenburg", R.string.crGermanyBrandenburg),
	mapfileEntry("Germany Bremen", R.string.crGermanyBremen),
	mapfileEntry("Germany Hamburg", R.string.crGermanyHamburg),
	mapfileEntry("Germany Hessen", R.string.crGermanyHessen),
	mapfileEntry("Germany Mecklenburg Vorpommern", R.string.crGermanyMecklenburgVorpommern),
	mapfileEntry("Germany Niedersachsen", R.string.crGermanyNiedersachsen),
	mapfileEntry("Germany Nordrhein Westfalen", R.string.crGermanyNordrheinWestfalen),
	mapfileEntry("Germany Rheinland Pfalz", R.string.crGermanyRheinlandPfalz),
	mapfileEntry("Germany Saarland", R.string.crGermanySaarland),
	mapfileEntry("Germany Sachsen", R.string.crGermanySachsen),
	mapfileEntry("Germany Sachsen Anhalt", R.string.crGermanySachsenAnhalt),
	mapfileEntry("Germany Schleswig Holstein", R.string.crGermanySchleswigHolstein),
	mapfileEntry("Germany Thueringen", R.string.crGermanyThueringen),
	mapfileEntry("Greece", R.string.cGreece),
	mapfileEntry("Greenland", R.string.cGreenland),
	mapfileEntry("Hungary", R.string.cHungary),
	mapfileEntry("Iceland", R.string.cIceland),
	mapfileEntry("Ireland", R.string.cIreland),
	mapfileEntry("Italy", R.string.cItaly),
	mapfileEntry("Italy Center", R.string.crItalyCenter),
	mapfileEntry("Italy Northwest", R.string.crItalyNorthwest),
	mapfileEntry("Italy Northeast", R.string.crItalyNortheast),
	mapfileEntry("Italy South", R.string.crItalySouth),
	mapfileEntry("Italy Islands", R.string.crItalyIslands),
	mapfileEntry("Kosovo", R.string.cKosovo),
	mapfileEntry("Latvia", R.string.cLatvia),
	mapfileEntry("Liechtenstein", R.string.cLiechtenstein),
	mapfileEntry("Lithuania", R.string.cLithuania),
	mapfileEntry("Luxembourg", R.string.cLuxembourg),
	mapfileEntry("Macedonia", R.string.cMacedonia),
	mapfileEntry("Malta", R.string.cMalta),
	mapfileEntry("Moldova", R.string.cMoldova),
	mapfileEntry("Monaco", R.string.cMonaco),
	mapfileEntry("Montenegro", R.string.cMontenegro),
	mapfileEntry("Netherlands", R.string.cNetherlands),
	mapfileEntry("Norway", R.string.cNorway),
	mapfileEntry("Poland", R.string.cPoland),
	mapfileEntry("Poland UMP", R.string.cPolandUMP),
	mapfileEntry("Portugal", R.string.cPortugal),
	mapfileEntry("Romania", R.string.cRomania),
	mapfileEntry("Russia Central", R.string.crRussiaCentral),
	mapfileEntry("Russia Crimea", R.string.crRussiaCrimea),
	mapfileEntry("Russia North Caucasus", R.string.crRussiaNorthCaucasus),
	mapfileEntry("Russia Northwest", R.string.crRussiaNorthwest),
	mapfileEntry("Russia South", R.string.crRussiaSouth),
	mapfileEntry("Russia Volga", R.string.crRussiaVolga),
	mapfileEntry("Russia West", R.string.crRussiaWest),
	mapfileEntry("San Marino", R.string.cSanMarino),
	mapfileEntry("Serbia", R.string.cSerbia),
	mapfileEntry("Slovakia", R.string.cSlovakia),
	mapfileEntry("Slovenia", R.string.cSlovenia),
	mapfileEntry("Spain", R.string.cSpain),
	mapfileEntry("Spain Andalucia", R.string.crSpainAndalucia),
	mapfileEntry("Spain Aragon", R.string.crSpainAragon),
	mapfileEntry("Spain Asturias", R.string.crSpainAsturias),
	mapfileEntry("Spain Cantabria", R.string.crSpainCantabria),
	mapfileEntry("Spain Castilla La Mancha", R.string.crSpainCastillaLaMancha),
	mapfileEntry("Spain Castilla Y Leon", R.string.crSpainCastillaYLeon),
	mapfileEntry("Spain Cataluna", R.string.crSpainCataluna),
	mapfileEntry("Spain Ceuta", R.string.crSpainCeuta),
	mapfileEntry("Spain Extremadura", R.string.crSpainExtremadura),
	mapfileEntry("Spain Galicia", R.string.crSpainGalicia),
	mapfileEntry("Spain Islas Baleares", R.string.crSpainIslasBaleares),
	mapfileEntry("Spain La Rioja", R.string.crSpainLaRioja),
	mapfileEntry("Spain Madrid", R.string.crSpainMadrid),
	mapfileEntry("Spain Melilla", R.string.crSpainMelilla),
	mapfileEntry("Spain Murcia", R.string.crSpainMurcia),
	mapfileEntry("Spain Navarra", R.string.crSpainNavarra),
	mapfileEntry("Spain Pais Vasco", R.string.crSpainPaisVasco),
	mapfileEntry("Spain Valencia", R.string.crSpainValencia),
	mapfileEntry("Sweden", R.string.cSweden),
	mapfileEntry("Switzerland", R.string.cSwitzerland),
	mapfileEntry("UK", R.string.cUK),
	mapfileEntry("UK England", R.string.crUkEngland),
	mapfileEntry("UK Isle of Man", R.string.crUkIsleOfMan),
	mapfileEntry("UK Northern Ireland", R.string.crUkNorthernIreland),
	mapfileEntry("UK Scotland", R.string.crUkScotland),
	mapfileEntry("UK Wales", R.string.crUkWales),
	mapfileEntry("UK Channel Islands", R.string.crUkChannelIslands),
	mapfileEntry("UK England London Metro", R.string.ccUkLondon),
	mapfileEntry("Ukraine", R.string.cUkraine),
  mapfileEntry("Argentina", R.string.cArgentina),
  mapfileEntry("Belize", R.string.cBelize),
  mapfileEntry("Bolivia", R.string.cBolivia),
  mapfileEntry("Brazil", R.string.cBrazil),
  mapfileEntry("Brazil Center West", R.string.crBrazilCenterWest),
  mapfileEntry("Brazil Northeast", R.string.crBrazilNortheast),
  mapfileEntry("Brazil North", R.string.crBrazilNorth),
  mapfileEntry("Brazil Southeast", R.string.crBrazilSoutheast),
  mapfileEntry("Brazil South", R.string.crBrazilSouth),
  mapfileEntry("Brazil Brasilia Metro", R.string.ccBrazilBrasilia),
  mapfileEntry("Brazil Rio De Janeiro Metro", R.string.ccBrazilRioDeJaneiro),
  mapfileEntry("Brazil Sao Paulo Metro", R.string.ccBrazilSaoPaulo),
  mapfileEntry("Chile", R.string.cChile),
  mapfileEntry("Colombia", R.string.cColombia),
  mapfileEntry("Costa Rica", R.string.cCostaRica),
  mapfileEntry("Cuba", R.string.cCuba),
  mapfileEntry("Dominican Republic", R.string.cDominicanRepublic),
  mapfileEntry("Ecuador", R.string.cEcuador),
  mapfileEntry("El Salvador", R.string.cSalvador),
  mapfileEntry("French Guiana", R.string.cFrenchGuiana),
  mapfileEntry("Guadeloupe", R.string.cGuadeloupe),
  mapfileEntry("Guatemala", R.string.cGuatemala),
  mapfileEntry("Haiti", R.string.cHaiti),
  mapfileEntry("Honduras", R.string.cHonduras),
  mapfileEntry("Martinique", R.string.cMartinique),
  mapfileEntry("Mexico", R.string.cMexico),
  mapfileEntry("Nicaragua", R.string.cNicaragua),
  mapfileEntry("Panama", R.string.cPanama),
  mapfileEntry("Paraguay", R.string.cParaguay),
  mapfileEntry("Peru", R.string.cPeru),
  mapfileEntry("Puerto Rico", R.string.cPuertoRico),
  mapfileEntry("Suriname", R.string.cSuriname),
  mapfileEntry("Trinidad And Tobago", R.string.cTrinidadAndTobago),
  mapfileEntry("Uruguay", R.string.cUruguay),
  mapfileEntry("Venezuela", R.string.cVenezuela),
  mapfileEntry("Venezuela Caracas", R.string.crVenezuelaCaracas),
  mapfileEntry("Afghanistan", R.string.cAfghanistan),
  mapfileEntry("Azerbaijan", R.string.cAzerbaijan),
  mapfileEntry("Bahrain", R.string.cBahrain),
  mapfileEntry("Bangladesh", R.string.cBangladesh),
  mapfileEntry("Bhutan", R.string.cBhutan),
  mapfileEntry("Brunei", R.string.cBrunei),
  mapfileEntry("Cambodia", R.string.cCambodia),
  mapfileEntry("China", R.string.cChina),
  mapfileEntry("East Timor", R.string.cEastTimor),
  mapfileEntry("Hong Kong English", R.string.cHongKongEnglish),
  mapfileEntry("Hong Kong Chinese", R.string.cHongKongChinese),
  mapfileEntry("India", R.string.cIndia),
  mapfileEntry("Indonesia", R.string.cIndonesia),
  mapfileEntry("Iran", R.string.cIran),
  mapfileEntry("Iraq", R.string.cIraq),
  mapfileEntry("Israel", R.string.cIsrael),
  mapfileEntry("Japan", R.string.cJapan),
  mapfileEntry("Jordan", R.string.cJordan),
  mapfileEntry("Kazakhstan", R.string.cKazakhstan),
  mapfileEntry("Kuwait", R.string.cKuwait),
  mapfileEntry("Kyrgyzstan", R.string.cKyrgyzstan),
  mapfileEntry("Laos", R.string.cLaos),
  mapfileEntry("Lebanon", R.string.cLebanon),
  mapfileEntry("Malaysia", R.string.cMalaysia),
  mapfileEntry("Maldives", R.string.cMaldives),
  mapfileEntry("Mongolia", R.string.cMongolia),
  mapfileEntry("Myanmar", R.string.cMyanmar),
  mapfileEntry("Oman", R.string.cOman),
  mapfileEntry("Nepal", R.string.cNepal),
  mapfileEntry("Pakistan", R.string.cPakistan),
  mapfileEntry("Palestine", R.string.cPalestine),
  mapfileEntry("Qatar", R.string.cQatar),
  mapfileEntry("Philippines", R.string.cPhilippines),
  mapfileEntry("Russia East", R.string.crRussiaEast),
  mapfileEntry("Russia Far East", R.string.crRussiaFarEast),
  mapfileEntry("Russia Siberia", R.string.crRussiaSiberia),
  mapfileEntry("Russia Ural", R.string.crRussiaUral),
  mapfileEntry("Saudi Arabia", R.string.cSaudiArabia),
  mapfileEntry("Singapore", R.string.cSingapore),
  mapfileEntry("South Korea", R.string.cSouthKorea),
  mapfileEntry("Sri Lanka", R.string.cSriLanka),
  mapfileEntry("Syria", R.string.cSyria),
  mapfileEntry("Taiwan", R.string.cTaiwan),
  mapfileEntry("Tajikistan", R.string.cTajikistan),
  mapfileEntry("Thailand", R.string.cThailand),
  mapfileEntry("Timor Leste", R.string.cTimorLeste),
  mapfileEntry("Turkey", R.string.cTurkey),
  mapfileEntry("Turkmenistan", R.string.cTurkmenistan),
  mapfileEntry("United Arab Emirates", R.string.cUAE),
  mapfileEntry("Uzbekistan", R.string.cUzbekistan),
  mapfileEntry("Vietnam", R.string.cVietnam),
  mapfileEntry("Yemen", R.string.cYemen),
  mapfileEntry("Algeria", R.string.cAlgeria),
  mapfileEntry("Angola", R.string.cAngola),
  mapfileEntry("Benin", R.string.cBenin),
  mapfileEntry("Botswana", R.string.cBotswana),
  mapfileEntry("Burkina Faso", R.string.cBurkinaFaso),
  mapfileEntry("Burundi", R.string.cBurundi),
  mapfileEntry("Cameroon", R.string.cCameroon),
  mapfileEntry("Canary Islands", R.string.cCanaryIslands),
  mapfileEntry("Cape Verde", R.string.cCapeVerde),
  mapfileEntry("Central African Republic", R.string.cCentralAfricanRepublic),
  mapfileEntry("Chad", R.string.cChad),
  mapfileEntry("Comoros", R.string.cComoros),
  mapfileEntry("Congo Democratic Republic", R.string.cCongoDemRep),
  mapfileEntry("Congo Republic", R.string.cCongoRep),
  mapfileEntry("Djibouti", R.string.cDjibouti),
  mapfileEntry("Equatorial Guinea", R.string.cEquatorialGuinea),
  mapfileEntry("Eritrea", R.string.cEritrea),
  mapfileEntry("Egypt", R.string.cEgypt),
  mapfileEntry("Ethiopia", R.string.cEthiopia),
  mapfileEntry("Gabon", R.string.cGabon),
  mapfileEntry("Gambia", R.string.cGambia),
  mapfileEntry("Ghana", R.string.cGhana),
  mapfileEntry("Guinea", R.string.cGuinea),
  mapfileEntry("Guinea Bissau", R.string.cGuineaBissau),
  mapfileEntry("Guyana", R.string.cGuyana),
  mapfileEntry("Ivory Coast", R.string.cIvoryCoast),
  mapfileEntry("Kenya", R.string.cKenya),
  mapfileEntry("Lesotho", R.string.cLesotho),
  mapfileEntry("Liberia", R.string.cLiberia),
  mapfileEntry("Libya", R.string.cLibya),
  mapfileEntry("Madagascar", R.string.cMadagascar),
  mapfileEntry("Malawi", R.string.cMalawi),
  mapfileEntry("Mali", R.string.cMali),
  mapfileEntry("Mauritania", R.string.cMauritania),
  mapfileEntry("Mauritius", R.string.cMauritius),
  mapfileEntry("Mayotte", R.string.cMayotte),
  mapfileEntry("Morocco", R.string.cMorocco),
  mapfileEntry("Mozambique", R.string.cMozambique),
  mapfileEntry("Namibia", R.string.cNamibia),
  mapfileEntry("Niger", R.string.cNiger),
  mapfileEntry("Nigeria", R.string.cNigeria),
  mapfileEntry("Reunion", R.string.cReunion),
  mapfileEntry("Rwanda", R.string.cRwanda),
  mapfileEntry("Saint Helena", R.string.cSaintHelena),
  mapfileEntry("Sao Tome And Principe", R.string.cSaoTomeAndPrincipe),
  mapfileEntry("Sierra Leone", R.string.cSierraLeone),
  mapfileEntry("Senegal", R.string.cSenegal),
  mapfileEntry("Seychelles", R.string.cSeychelles),
  mapfileEntry("Somalia", R.string.cSomalia),
  mapfileEntry("South Africa", R.string.cSouthAfrica),
  mapfileEntry("South Sudan", R.string.cSouthSudan),
  mapfileEntry("Sudan", R.string.cSudan),
  mapfileEntry("Swaziland", R.string.cSwaziland),
  mapfileEntry("Tanzania", R.string.cTanzania),
  mapfileEntry("Togo", R.string.cTogo),
  mapfileEntry("Tunisia", R.string.cTunisia),
  mapfileEntry("Uganda", R.string.cUganda),
  mapfileEntry("Zambia", R.string.cZambia),
  mapfileEntry("Zimbabwe", R.string.cZimbabwe),
  mapfileEntry("Australia", R.string.cAustralia),
  mapfileEntry("Fiji", R.string.cFiji),
  mapfileEntry("New Caledonia", R.string.cNewCaledonia),
  mapfileEntry("New Zealand", R.string.cNewZealand),
  mapfileEntry("Papua New Guinea", R.string.cPapuaNewGuinea),
  mapfileEntry("Canada", R.string.cCanada),
  mapfileEntry("Canada Alberta", R.string.crCanadaAlberta),
  mapfileEntry("Canada British Columbia", R.string.crCanadaBritishColumbia),
  mapfileEntry("Canada Manitoba", R.string.crCanadaManitoba),
  mapfileEntry("Canada New Brunswick", R.string.crCanadaNewBrunswick),
  mapfileEntry("Canada Newfoundland And Labrador", R.string.crCanadaNewfoundlandAndLabrador),
  mapfileEntry("Canada Northwest Territories", R.string.crCanadaNorthwestTerritories),
  mapfileEntry("Canada Nova Scotia", R.string.crCanadaNovaScotia),
  mapfileEntry("Canada Nunavut", R.string.crCanadaNunavut),
  mapfileEntry("Canada Ontario", R.string.crCanadaOntario),
  mapfileEntry("Canada Prince Edward Island", R.string.crCanadaPrinceEdwardIsland),
  mapfileEntry("Canada Quebec", R.string.crCanadaQuebec),
  mapfileEntry("Canada Saskatchewan", R.string.crCanadaSaskatchewan),
  mapfileEntry("Canada Yukon", R.string.crCanadaYukon),
  mapfileEntry("Canada Ottawa Metro", R.string.ccCanadaOttawa),
	mapfileEntry("US", R.string.cUSA),
	mapfileEntry("US Alabama", R.string.crUsaAlabama),
	mapfileEntry("US Alaska", R.string.crUsaAlaska),
	mapfileEntry("US Arizona", R.string.crUsaArizona),
	mapfileEntry("US Arkansas", R.string.crUsaArkansas),
	mapfileEntry("US California", R.string.crUsaCalifornia),
	mapfileEntry("US California North", R.string.crUsaCaliforniaNorth),
	mapfileEntry("US California South", R.string.crUsaCaliforniaSouth),
	mapfileEntry("US Colorado", R.string.crUsaColorado),
	mapfileEntry("US Connecticut", R.string.crUsaConnecticut),
	mapfileEntry("US Delaware", R.string.crUsaDelaware),
	mapfileEntry("US District Of Columbia", R.string.crUsaDC),
	mapfileEntry("US Florida", R.string.crUsaFlorida),
	mapfileEntry("US Georgia", R.string.crUsaGeorgia),
	mapfileEntry("US Hawaii", R.string.crUsaHawaii),
	mapfileEntry("US Idaho", R.string.crUsaIdaho),
	mapfileEntry("US Illinois", R.string.crUsaIllinois),
	mapfileEntry("US Indiana", R.string.crUsaIndiana),
	mapfileEntry("US Iowa", R.string.crUsaIowa),
	mapfileEntry("US Kansas", R.string.crUsaKansas),
	mapfileEntry("US Kentucky", R.string.crUsaKentucky),
	mapfileEntry("US Louisiana", R.string.crUsaLouisiana),
	mapfileEntry("US Maine", R.string.crUsaMaine),
	mapfileEntry("US Maryland", R.string.crUsaMaryland),
	mapfileEntry("US Massachusetts", R.string.crUsaMassachusetts),
	mapfileEntry("US Michigan", R.string.crUsaMichigan),
	mapfileEntry("US Minnesota", R.string.crUsaMinnesota),
	mapfileEntry("US Mississippi", R.string.crUsaMississippi),
	mapfileEntry("US Missouri", R.string.crUsaMissouri),
	mapfileEntry("US Montana", R.string.crUsaMontana),
	mapfileEntry("US Nebraska", R.string.crUsaNebraska),
	mapfileEntry("US Nevada", R.string.crUsaNevada),
	mapfileEntry("US New Hampshire", R.string.crUsaNewHampshire),
	mapfileEntry("US New Jersey", R.string.crUsaNewJersey),
	mapfileEntry("US New Mexico", R.string.crUsaNewMexico),
	mapfileEntry("US New York", R.string.crUsaNewYork),
	mapfileEntry("US North Carolina", R.string.crUsaNorthCarolina),
	mapfileEntry("US North Dakota", R.string.crUsaNorthDakota),
	mapfileEntry("US Ohio", R.string.crUsaOhio),
	mapfileEntry("US Oklahoma", R.string.crUsaOklahoma),
	mapfileEntry("US Oregon", R.string.crUsaOregon),
	mapfileEntry("US Pennsylvania", R.string.crUsaPennsylvania),
	mapfileEntry("US Puerto Rico", R.string.crUsaPuertoRico),
	mapfileEntry("US Rhode Island", R.string.crUsaRhodeIsland),
	mapfileEntry("US South Carolina", R.string.crUsaSouthCarolina),
	mapfileEntry("US South Dakota", R.string.crUsaSouthDakota),
	mapfileEntry("US Tennessee", R.string.crUsaTennessee),
	mapfileEntry("US Texas", R.string.crUsaTexas),
	mapfileEntry("US Utah", R.string.crUsaUtah),
	mapfileEntry("US Vermont", R.string.crUsaVermont),
	mapfileEntry("US Virgin Islands", R.string.crUsaVirginIslands),
	mapfileEntry("US Virginia", R.string.crUsaVirginia),
	mapfileEntry("US Washington", R.string.crUsaWashington),
	mapfileEntry("US West Virginia", R.string.crUsaWestVirginia),
	mapfileEntry("US Wisconsin", R.string.crUsaWisconsin),
	mapfileEntry("US Wyoming", R.string.crUsaWyoming),
	mapfileEntry("US California Los Angeles Metro", R.string.ccUsaLosAngeles),
	mapfileEntry("US California San Francisco Bay Area", R.string.ccUsaSanFrancisco),
	mapfileEntry("US California San Diego Metro", R.string.ccUsaSanDiego),
	mapfileEntry("US Washington DC Metro", R.string.ccUsaWashington),
  mapfileEntry("Bahamas", R.string.cBahamas),
  mapfileEntry("Bermuda", R.string.cBermuda),
  mapfileEntry("Barbados", R.string.cBarbados),
	mapfileEntry("Jamaica", R.string.cJamaica)
};

public static MapfileLookupEntry mapfileEntry(String english, int nameID)
{
	return (new MapfileLookupEntry(english, nameID));
}

// This method does not fail.
//
// Apply any transformations to fix grammatical problems. Add suffixes. Swap suffixes and prefixes.
//
// If something goes wrong, return the original value.
public static String applyGrammaticalTransformation(Context context, String rawString, int resourceID)
{
	Resources				resources;
	String[]				rules;
	String				   	regex;
	String				   	to;
	
	resources = context.getResources();

	try
	{
		rules = resources.getStringArray(resourceID);
	}
	
	catch (Resources.NotFoundException e)
	{
		return rawString;
	}
	
	// There should be exactly two values.
	if (rules == null  ||  rules.length != 2)
		return rawString;
	
	regex = rules[0];
	to = rules[1];

	// Unlike the pair variant, every occurrence is replaced and no word boundaries are added.
	// rawString must not be null.
	return (rawString.replaceAll(regex, to));
}

// This method does not fail.
//
// Apply any transformations to fix grammatical problems. Add suffixes. Swap suffixes and prefixes.
//
// If something goes wrong, return the original value.
//
// This method expects multiple pairs of match/replace strings.
public static String applyGrammaticalTransformation2(String rawString, int resourceID)
{
    // Needs the context saved by setContext; with none set, the lookup fails on the null context.
    return applyGrammaticalTransformation2(getContext(), rawString, resourceID);
}

/**
 * Reads a string array of alternating regex and replacement entries. A missing resource, an empty
 * array or an odd length returns rawString unchanged.
 */
public static String applyGrammaticalTransformation2(Context context, String rawString, int resourceID)
{
	Resources				resources;
	String[]				rules;
	String				   	regex;
	String				 	filteredRegex;
	String				   	to;
	
	resources = context.getResources();

	try
	{
		rules = resources.getStringArray(resourceID);
	}
	
	catch (Resources.NotFoundException e)
	{
		return rawString;
	}
	
	// There should be at least one entry. Give up on a null or empty string array.
	if (rules == null  ||  rules.length == 0)
		return rawString;
	
	// There should be an even number - a pair of regex/to values. Quit on odd array lengths.
	if ((rules.length % 2) == 1)
		return rawString;

	// We have good input. Iterate over each regex pair.
	for (int i = 0;  i < rules.length;  i += 2)
	{
		// Each rule is wrapped in word boundaries so it only hits whole words. The rule text is
		// itself a regex, and the replacement may use group references such as $1, so literal
		// special characters must be escaped in the resource.
		regex = "\\b" + rules[i] + "\\b";
		// matches() must cover the whole string, hence the .* padding. Because . does not match
		// line breaks, text containing one never matches.
		filteredRegex = ".*" + regex + ".*";
	
		to = rules[i+1];

		// Apply the first rule that matches.
		if (rawString.matches(filteredRegex))
		{
			// Only the first matching pair is applied, and only to its first occurrence, so the
			// order of pairs in the resource array sets their priority.
			return (rawString.replaceFirst(regex, to));
		}
	}
	
	return rawString;
}

public static String formatDistance(Context context, double distance)
{
long            	roundedDistance;
Resources       	resources;
String          	significantWord;
String          	secondaryWord;
String         		type;
int             	units;
int             	unitID;
int             	unitPlural;
int             	secondaryUnits;
int             	secondaryUnitID;
int             	secondaryUnitPlural;
long            	significantValue;
long            	secondaryValue;
NavMessage          navMessage;

    resources = context.getResources();

    type = getStringPreference(context, R.string.pref_distance_units, resources.getString(R.string.pref_distance_units_default));

    // Only the exact imperial value switches units. A null or any other stored value falls back to
    // metric.
    if (type != null  &&  type.equals(resources.getString(R.string.pref_distance_units_imperial)))
    {
        // Converted to feet here so that everything below works in the chosen unit; 5,280 feet
        // make a mile.
        distance = distance * FEET_PER_METER;
        units = 5280;
        unitID = R.string.miles;
        unitPlural = R.plurals.miles;
        secondaryUnits = 1;
        secondaryUnitID = R.string.feet;
        secondaryUnitPlural = R.plurals.feet;
    }
    else
    {
        // Default to metric if not explicit "imperial units" preference.
        units = 1000;
        unitID = R.string.kilometers;
        unitPlural = R.plurals.kilometers;
        secondaryUnits = 1;
        secondaryUnitID = R.string.meters;
        secondaryUnitPlural = R.plurals.meters;
    }

    // Rounds to the nearest whole metre or foot before the split.
    roundedDistance = Math.round(distance);

    //
    // Split the distance into whole major units and the remainder in minor units.
    //
    significantValue = roundedDistance / units;

    // secondaryUnits is 1 in both systems, so this is just the remainder. Metric example: 1,234.6
    // m rounds to 1,235, giving 1 km and 235 m. Imperial example: 2,000 m is 6,561.68 ft, which
    // rounds to 6,562, giving 1 mile and 1,282 ft.
    secondaryValue =  (roundedDistance % units) / secondaryUnits;

    secondaryWord = secondaryValue + " " + getUnitsWord(context, secondaryUnitID, secondaryUnitPlural, secondaryValue);

    // Below one major unit only the minor part is shown, including "0" of the minor unit for a
    // zero distance.
    if (significantValue == 0L)
    	return secondaryWord;

    significantWord = significantValue + " " + getUnitsWord(context, unitID, unitPlural, significantValue);

    // Exact multiples drop the minor part: 999.6 m rounds to 1,000 and reads as 1 kilometer alone.
    if (secondaryValue == 0L)
        return significantWord;

    // Combine the significant units and the remainder into one string.
    navMessage = new NavMessage(R.string.compoundDistanceUnits);

    navMessage.addParameter(significantWord);
    navMessage.addParameter(secondaryWord);

    return navMessage.toString(context);
}

public static String getUnitsWord(Context context, int unitsID, int unitsPluralID, long numberUnits)
//
// Get a string representation of the appropriate units. For example, 2 Kilometers = "kilometers" and 1 kilometer = "kilometer".
{
Resources               	resources;
String                  	wordUntethered;
String                  	wordTethered;
                                  

    resources = context.getResources();

	wordUntethered = resources.getString(unitsID);

	// Prefer the plural form that matches the count.
	try
	{
	   // getQuantityString takes an int, so counts above Integer.MAX_VALUE wrap on the cast. The
	   // plural form is chosen by the rules of the current locale.
	   wordTethered = resources.getQuantityString(unitsPluralID, (int) numberUnits);
	   
	   if (wordTethered != null  &&  wordTethered.length() > 0)
	    	return(wordTethered);
	 }
	 
	 // On any error, use the plain word.
	 catch (Exception e)
	 {
	}
	 
	    return wordUntethered;
}

public static boolean isInternetConnection(Context context)
//
// Indicate if we are connected to most any Internet connection.
{
ConnectivityManager                     connManager;
NetworkInfo                             info;

    connManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));

    info = connManager.getActiveNetworkInfo();
    
    return ((info != null)  &&  (info.isConnected()));
}

public static boolean isCellularConnection(Context context)
//
// Indicate if we are connected to a cellular data network.
{
ConnectivityManager                     connManager;
NetworkInfo                             info;

    connManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));

    info = connManager.getActiveNetworkInfo();
    
    return ((info != null)  &&  (info.isConnected())  &&  (info.getType() == ConnectivityManager.TYPE_MOBILE));
}

public static boolean isWiFiConnection(Context context)
//
// Indicate if we are connected to a Wi-Fi network.
{
ConnectivityManager                     connManager;
NetworkInfo                             info;

    connManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
    
    info = connManager.getActiveNetworkInfo();
    
    return ((info != null)  &&  (info.isConnected())  &&  (info.getType() == ConnectivityManager.TYPE_WIFI));
}

public static void setRecentLocation(Context context, Location location)
{
SharedPreferences.Editor settings;

    settings = PreferenceManager.getDefaultSharedPreferences(context).edit();

    // Stored as float, which keeps about seven significant digits, roughly a metre of precision at
    // these magnitudes.
    settings.putFloat(context.getResources().getString(R.string.pref_key_last_location_latitude), (float) location.getLatitude());
    settings.putFloat(context.getResources().getString(R.string.pref_key_last_location_longitude), (float) location.getLongitude());

    settings.commit();
}
    
public static Location getRecentLocation()
{

SharedPreferences  settings;

float                     latitude;
float                     longitude;

    // Depends on the context saved by setContext; returns null until one is set.
    if (getContext() == null)
        return null;

    settings = PreferenceManager.getDefaultSharedPreferences(getContext());
    
    latitude = settings.getFloat(getContext().getResources().getString(R.string.pref_key_last_location_latitude), 0.0f);
    longitude = settings.getFloat(getContext().getResources().getString(R.string.pref_key_last_location_longitude), 0.0f);
    
    // A stored 0 in either coordinate is taken as never saved, so a point exactly on the equator
    // or the prime meridian reads back as null.
    if (latitude != 0.0f  &&  longitude != 0.0f)
        return (Gps.makeLocation((double) latitude, (double) longitude));
    
    return null;
}
    
public static DirectionsStyle getDirectionsStyle(Activity activity)
{
String						directionsStyleName;

    directionsStyleName = getDirectionsStyleName(activity);

    // Only an empty or "all" value gives the all-at-once style; any other stored value means step
    // by step.
    if (directionsStyleName == null  ||  directionsStyleName.length() == 0  ||  directionsStyleName.equals(DEFAULT_DIRECTIONS_STYLE))
        return DirectionsStyle.DIRECTIONS_ALL_AT_ONCE;

    return DirectionsStyle.DIRECTIONS_STEP_BY_STEP;
}

public static String getDirectionsStyleName(Activity activity)
{
    return (getStringPreference(activity, R.string.pref_directions_style, DEFAULT_DIRECTIONS_STYLE));
}

public static String getRoutingName(Context context)
{
    return (context.getString(R.string.pref_routing_getthere));
}

public static void setRoutingName(Context context, String routingName)
{
    setStringPreference(context, R.string.pref_routing, routingName);
}


public static String getTTSengineName(Context context)
{
    return (getStringPreference(context, R.string.pref_tts_engine, null));
}

public static String getSpeechRateAsString(Context context)
{
    return (getStringPreference(context, R.string.pref_tts_speech_rate, null));
}

public static float getDefaultSpeechRate(Context context)
{
int						speechRate;

    // Get the default speech rate, where 100 indicates the default rate. Convert this to a value such that 1.00 is 
    // the default rate.
    try
    {
    	speechRate = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE);
    }
    
    catch (Settings.SettingNotFoundException e)
    {
        return 1.0f;
    }

    // Example: a system rate of 150 gives 1.5; when no rate is set, the neutral 1.0 is returned.
    return ((float) speechRate) / 100.0f;
}

public static final SimpleDateFormat vacationDateFormat = new SimpleDateFormat(Util.MAP_UPDATE_VACATION_FORMAT);

public static Date getMapUpdateVacationDate(Context context)
{
String				dateText;
Date				date;

    dateText = getStringPreference(context, R.string.pref_key_map_update_vacation, null);

    if (dateText == null  ||  dateText.length() == 0)
        return null;

    try
    {
        date = vacationDateFormat.parse(dateText);
        
        return date;
    }
    
    catch (ParseException e)
    { 
        return null;
    }
}

public static void setMapUpdateVacationDate(Context context, Date date)
{
String							dateText;
SharedPreferences.Editor		editor;

    dateText = vacationDateFormat.format(date);

    editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    
    editor.putString(context.getResources().getString(R.string.pref_key_map_update_vacation), dateText);

    editor.commit();
}

public static boolean getBooleanPreference(Context context, int resourceID, boolean defaultValue)
{

SharedPreferences 	settings;
            
    settings = PreferenceManager.getDefaultSharedPreferences(context);
    
    return (settings.getBoolean(context.getResources().getString(resourceID), defaultValue));
}

public static int getIntPreference(Context context, int resourceID, int defaultValue)
{

SharedPreferences 	settings;
            
    settings = PreferenceManager.getDefaultSharedPreferences(context);
    
    return (settings.getInt(context.getResources().getString(resourceID), defaultValue));
}

public static String getAlarmListString(Context context)
{
    return (getStringPreference(context, R.string.pref_key_alarm_list, ""));
}

public static String getStringPreference(Context context, int resourceID, String defaultValue)
{

SharedPreferences 	settings;
            
    settings = PreferenceManager.getDefaultSharedPreferences(context);
    
    // Keys come from string resources, so changing a key resource's text orphans values already
    // stored under the old key. A key holding a value of another type makes getString throw
    // ClassCastException.
    return (settings.getString(context.getResources().getString(resourceID), defaultValue));
}

public static void saveAlarmList(Context context, String listString)
{
    setStringPreference(context, R.string.pref_key_alarm_list, listString);
}

public static void setStringPreference(Context context, int resourceID, String value)
{
SharedPreferences               settings;
SharedPreferences.Editor		settingsEditor;
String                      	key;

    settings = PreferenceManager.getDefaultSharedPreferences(context);

    key = context.getResources().getString(resourceID);

    settingsEditor = settings.edit();

    settingsEditor.putString(key, value);

    // commit writes to disk before returning and blocks the calling thread; apply would write in
    // the background.
    settingsEditor.commit();
}

public static void setBooleanPreference(Context context, int resourceID, boolean value)
{
SharedPreferences               settings;
SharedPreferences.Editor		settingsEditor;
String                      	key;

    settings = PreferenceManager.getDefaultSharedPreferences(context);

    key = context.getResources().getString(resourceID);

    settingsEditor = settings.edit();

    settingsEditor.putBoolean(key, value);

    settingsEditor.commit();
}

public static void setIntPreference(Context context, int resourceID, int value)
{
SharedPreferences               settings;
SharedPreferences.Editor		settingsEditor;
String                      	key;

    settings = PreferenceManager.getDefaultSharedPreferences(context);

    key = context.getResources().getString(resourceID);

    settingsEditor = settings.edit();

    settingsEditor.putInt(key, value);

    settingsEditor.commit();
}

public static void setLanguageFromPreferences(Context context)
{
String				locale;

    locale = getLocaleFromPreference(context);

    setLanguage(context, locale);
    
    // Repeat for the context saved by setContext().
    context = getContext();
    
    if (context != null)
        setLanguage(context, locale);
}

public static String getLocaleFromPreference(Context context)
{
String      preferredLanguage;
Locale		sysLocale;
String      sysLanguage;
String      country;

    // Get the user's language preference. If there is none, use the default language code.
    preferredLanguage = getStringPreference(context, R.string.pref_language, context.getString(R.string.default_language_code));
    
    // The Taiwan code is returned as is, since it already carries the country.
    if (preferredLanguage.equals(LOCALE_CHINESE_TAIWAN))
        return preferredLanguage;

    // If the user wants to use the system language, use the device's language.
    if (preferredLanguage.equals(context.getString(R.string.pref_use_system_language)))
    {
        sysLocale = GetThereApplication.sDeviceLocale;
        sysLanguage = sysLocale.getLanguage();

        // Address the special case of Taiwan Chinese.
        if (sysLanguage.equals(LANGUAGE_CHINESE))
        {
            country = sysLocale.getCountry();

            if (country.equals(COUNTRY_TAIWAN))
                return LOCALE_CHINESE_TAIWAN;
        }

                
        // For other device locales only the language is returned, so the country is dropped: a
        // Brazilian Portuguese device yields "pt".
        return sysLanguage;
    }
    
    return preferredLanguage;
}

public static void setLanguage(Context context, String locale)
{
// "zh-TW" has to be split by hand. new Locale("zh-TW") would treat the whole string as a language
// code, so Taiwan resources would not be chosen.
Locale				newSystemLocale;
Resources			resources;
Configuration		configuration;

    // Special-case support for Chinese
    if (locale.equals(LOCALE_CHINESE_TAIWAN))
        newSystemLocale = new Locale(LANGUAGE_CHINESE, COUNTRY_TAIWAN);
    else
        newSystemLocale = new Locale(locale);
    
    resources = context.getResources();
    
    configuration = resources.getConfiguration();
    
    configuration.setLocale(newSystemLocale);

    // Changes only this context's resources, which is why setLanguageFromPreferences repeats the
    // call for the saved context.
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
}

public static void resetLanguage(Context context)
{
Locale				newSystemLocale;
Resources			resources;
Configuration		configuration;

    // Reset to the device's locale.
    newSystemLocale = GetThereApplication.sDeviceLocale;
    
    resources = context.getResources();
    
    configuration = resources.getConfiguration();
    
    configuration.setLocale(newSystemLocale);

    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
}

public static String getCurrentLanguage(Context context)
{
Locale			locale;
String      	language;
String          country;

    locale = getCurrentLocale(context);
        
    language = locale.getLanguage();

    country = locale.getCountry();
    
    // The reverse of the mapping in setLanguage, so the value round-trips with
    // getLocaleFromPreference.
    if (language.equals(LANGUAGE_CHINESE)  &&  country.equals(COUNTRY_TAIWAN))
        return LOCALE_CHINESE_TAIWAN;

    return language;
}

public static Locale getCurrentLocale(Context context)
//
// Return the locale of the context's current configuration.
{
	return  context.getResources().getConfiguration().locale;
}

public static PersonalDatabase getPersonalDatabase()
{
    // Uses the context saved by setContext.
    return (getPersonalDatabase(getContext()));
}

public static PersonalDatabase getPersonalDatabase(Context context)
//
// Get the singleton for the Personal Database.
{
    return (PersonalDatabase.getPersonalDatabase(context));
}

public static void makeNoise(Context context)
{
    Audio.playSound(context, R.raw.noise);
}
	    
public static void vibrate(Context context)
{
Vibrator                vibrator;

    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
    // VIBRATE_DURATION is in milliseconds: half a second.
    vibrator.vibrate(VIBRATE_DURATION);
}

public static void runAfterTalkbackDelay(Context context, TimerTask task)
{
    runAfterTalkbackDelay(context, task, DEFAULT_TALKBACK_DELAY);
}

public static void runAfterTalkbackDelay(Context context, final TimerTask task, int delayInMilliseconds)
{
final Timer						timer;

    // Without an accessibility service, the task runs at once on the calling thread. With one, it
    // runs on the timer's own background thread after the delay, so a task that touches views must
    // post to the UI thread itself.
    if (!isTalkbackEnabled(context))
        task.run();
    else
    {
        timer = new Timer();
        
        // The timer's thread ends once the task has run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
                timer.cancel();
            }
        }, delayInMilliseconds);
    }
}

public static boolean isTalkbackEnabled(Context context)
{
AccessibilityManager                    manager;

    manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    
    // isEnabled is true when any accessibility service is on, not only TalkBack.
    return(manager.isEnabled());
}

public static boolean isCurrentActivity(Context context, Class classToTest)
{
String			activityToTest;

    activityToTest = classToTest.getName();

    // Compares against the fully qualified class name.
    return (getCurrentActivity(context).equals(activityToTest));
}

public static String getCurrentActivity(Context context)
{
// Looks only at the most recent task. It returns that task's top class name when its package
// matches MainActivity's Java package; otherwise, or when there are no tasks, it returns "". Since
// Android 5.0, getRunningTasks reports only the caller's own tasks.
List<ActivityManager.RunningTaskInfo>       activityList;
ComponentName                               topActivity;
String                                      packageName;

    // Return the class name of the top activity of the most recent task, if
    // it belongs to this app.
    activityList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);

    packageName = MainActivity.class.getPackage().getName();

    for(ActivityManager.RunningTaskInfo info : activityList)
    {
        topActivity = info.topActivity;

        if (topActivity.getPackageName().equals(packageName))
            return topActivity.getClassName();
    }
    
    return "";
}

public static void returnToMainActivity(Activity currentActivity)
//
// Use this method to pass control back to the main activity.
{
Intent							intent;

    // With FLAG_ACTIVITY_CLEAR_TOP alone, if MainActivity is not on the back stack a new one is
    // started on top instead.
    intent = new Intent(currentActivity, MainActivity.class);
    
    //
    // This will force a return to the main activity, clearing the activities
    // above it. Note that this *does* cause the activity to be destroyed and
    // re-created if returning to the main activity. In the event that we are
    // interested in not stopping the activity, we should instead invoke the
    // Activity.finish() method.
    //
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
    currentActivity.startActivity(intent);
}

public static void returnToNavMenu(Activity currentActivity)
//
// Use this method to pass control back to the nav menu activity.
{
Intent							intent;

    intent = new Intent(currentActivity, NavMenuActivity.class);
    
    //
    // For more information, see the note on the equivalent approach in the
    // returnToMainActivity() method.
    //
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
    currentActivity.startActivity(intent);
}

public static void returnToNavigationMenu(Activity currentActivity)
//
// Use this method to pass control back to the navigation menu activity.
{
Intent							intent;

    intent = new Intent(currentActivity, NavigationMenuActivity.class);
    
    //
    // For more information, see the note on the equivalent approach in the
    // returnToMainActivity() method.
    //
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
    currentActivity.startActivity(intent);
}

public static void returnToMapMenu(Activity currentActivity)
//
// Use this method to pass control back to the map menu activity.
{
Intent							intent;

    intent = new Intent(currentActivity, MapMenuActivity.class);
    
    //
    // For more information, see the note on the equivalent approach in the
    // returnToMainActivity() method.
    //
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
    currentActivity.startActivity(intent);
}

public static void returnToActivity(Activity callerActivity, Activity activityToReturnTo)
//
// Use this method to pass control back to the desired activity.
{
Intent							intent;

    intent = new Intent(callerActivity, activityToReturnTo.getClass());
    
    //
    // For more information, see the note on the equivalent approach in the
    // returnToMainActivity() method.
    //
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
    callerActivity.startActivity(intent);
}

// Display a final status message, then continue with the main activity.
public static void returnToMainActivity(Activity currentActivity, int messageID)
{
    returnToMainActivity(currentActivity, currentActivity.getResources().getString(messageID), false);
}

public static void returnToActivity(Activity callerActivity, int messageID, int nextActivity)
{
    returnToActivity(callerActivity, callerActivity.getResources().getString(messageID), nextActivity);
}

public static void returnToActivity(Activity callerActivity, String message, int nextActivity)
{
    // Arguments are (parent, message, repeatable, nextActivity, returnResult, requestCode).
    displayStatus(callerActivity, message, false, nextActivity, false, 0);
}

public static void returnToMainActivity(Activity activity, NavMessage msg)
{
    returnToMainActivity(activity, msg.getText(activity), false);
}

public static void returnToActivity(Activity activity, NavMessage msg, int nextActivity)
{
    returnToActivity(activity, msg.getText(activity), nextActivity);
}

public static void returnToMainActivity(Activity callerActivity, String message, boolean repeatable)
{
    // Arguments are (parent, message, repeatable, nextActivity, returnResult, requestCode).
    //
    // 101 selects the main activity as the next activity.
    displayStatus(callerActivity, message, repeatable, StatusActivity.NEXT_ACTIVITY_MAIN_MENU, false, 0);
}

public static void displayStatus(Activity callerActivity, String message, boolean repeatable)
//
// Display a final, potentially repeatable status message.
{
    // Arguments are (parent, message, repeatable, nextActivity, returnResult, requestCode).
    displayStatus(callerActivity, message, repeatable, 0, false, 0);
}

public static void displayHelp(Activity callerActivity, int messageID)
{
    // Arguments are (parent, message, repeatable, nextActivity, returnResult, requestCode).
    displayStatus(callerActivity, callerActivity.getResources().getString(messageID), true, StatusActivity.NEXT_ACTIVITY_CALLER, true, 0);
}
    
// Display a status message and stay with the calling activity, which receives
// the result.
public static void displayAndStay(Activity callerActivity, int messageID, int requestCode)
{
    // Arguments are (parent, message, repeatable, nextActivity, returnResult, requestCode).
    displayStatus(callerActivity, callerActivity.getResources().getString(messageID), false, StatusActivity.NEXT_ACTIVITY_CALLER, true, requestCode);
}

public static void displayAndStay(Activity callerActivity, String message, int requestCode)
{
    // Arguments are (parent, message, repeatable, nextActivity, returnResult, requestCode).
    displayStatus(callerActivity, message, false, StatusActivity.NEXT_ACTIVITY_CALLER, true, requestCode);
}

public static void displayStatus(Activity callerActivity, String message, boolean repeatable, int nextActivity, boolean returnResult, int requestCode)
//
// Display a status message.
//
// Arguments:
//   callerActivity      The activity from which we are dispatched.
//   message             The message to display.
//   repeatable          Passed along to the status activity.
//   nextActivity        The value indicating which activity from which to continue.
//   returnResult        "true" means we will have a return result and can stay with the current activity. "false" means 
//                       we should start a new activity from here and forget this activity.
//   requestCode         Used as an index to return info to the parent.
{
    Intent			    intent;

    // Fill out the intent with all the basic info.
    intent = new Intent(callerActivity, StatusActivity.class);

    intent.putExtra("statusText", message);
    intent.putExtra("repeatable", repeatable);
    intent.putExtra("returnResult", returnResult);

    // The extra keys are shared with StatusActivity and must match what it reads. nextActivity is
    // sent only when no result is expected, and requestCode is used only when one is.
    if (returnResult)
    {
        callerActivity.startActivityForResult(intent, requestCode);
    }
    else
    {
        intent.putExtra("nextActivity", nextActivity);

        callerActivity.startActivity(intent);
    }
}

public static int getAccessibilityStatus(Context context)
{
final AccessibilityManager    manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
  
    // Levels rise with support: 0 for none, 1 for a service without touch exploration, 2 for both.
    if (!manager.isEnabled())
        return ACCESSIBILITY_NONE;
    else if (!manager.isTouchExplorationEnabled())
        return ACCESSIBILITY_TALKBACK_BUT_NOT_EXPLORE;
    else
        return ACCESSIBILITY_TALKBACK_AND_EXPLORE;
}

// ======================================================
//
//  Methods for copying strings to the system clipboard
//
// ======================================================

protected static ClipboardManager sClipboardManager;

public static void initClipboard(Context context)
{
    sClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
}

public static void copyToClipboard(String copyText, String label)
{
ClipData        data;

    // Does nothing until initClipboard has stored the manager.
    if (sClipboardManager != null)
    {
        data = ClipData.newPlainText(label, copyText);

        sClipboardManager.setPrimaryClip(data);
    }
}

// ==================================================================================================
//
// Methods regarding preventing the device from going to sleep.
//
// ==================================================================================================

public static void keepDeviceAwake(Activity activity, boolean keepAwake, boolean ui)
//
// Indicate if the screen should stay active indefinitely. When "ui" is true,
// only the window state is changed.
{
Window				window;
Intent				intent;

    // *** Process changes to the UI state. ***
    window = activity.getWindow();

    if (keepAwake)
    {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    else
    {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // With ui set, only the screen flag changes; the wake lock and the service are left as they
    // are.
    if (ui)
    {
        return;
    }

    // The partial wake lock is used only on Android 9 and later. Earlier versions skip it and only
    // start or stop the service.
    if (androidVersionAtLeastPie())
    {
        // Created once and kept for the life of the process; later calls reuse the same lock.
        if (sWakeLock == null)
        {
            sWakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG_NAME);
            sWakeLock.setReferenceCounted(false);
        }

        if (sWakeLock != null)
        {
            try
            {
                // The lock does not count acquires, so one release lets go of it however often
                // it was taken.
                if (keepAwake)
                    sWakeLock.acquire();
                else
                    sWakeLock.release();
            }

            // Ignore errors such as releasing a lock that isn't held.
            catch (Exception e)
            {
            }
        }
    }

    // *** Process changes to the Service state. ***
    //
    // If we are doing something here, do not allow the device to sleep.
    intent = new Intent(activity, GetThereService.class);

    if (keepAwake)
    {
        // From Android 8.0, a service started this way must call startForeground itself within a
        // few seconds, or the system stops it.
        if (androidVersionAtLeastOreo())
        {
            // Android 8.0 and above.
            activity.startForegroundService(intent);
        }
        else
        {
            activity.startService(intent);
        }
    }
    else
        activity.stopService(intent);
}

public static void updateKeepDeviceAwake(Activity activity, boolean ui)
//
// Keep the device awake while there is a route, automatic street updates, or
// any POI alarms.
{
boolean                 routeHeartbeat;
boolean                 streetUpdateHeartbeat;
boolean                 poiHeartBeat;

    routeHeartbeat = Navigation.isRoute();
    streetUpdateHeartbeat = Navigation.isAutoStreetUpdate();
    poiHeartBeat = PoiManager.anyAlarms();

    // An active route, automatic street updates or a POI alarm each keeps the device awake. The
    // device may sleep only when all three are off.
    keepDeviceAwake(activity, routeHeartbeat  ||  streetUpdateHeartbeat  ||  poiHeartBeat, ui);
}

// ==================================================================================================
//
// Handler for messages from AutoUpdate code.
//
// ==================================================================================================

protected static class MyMessageHandler extends Handler
{
    private MainActivity                        mActivity;

    /**
     * The implicit no-argument Handler constructor binds to the looper of the creating thread, so
     * initMessageHandler must run on a looper thread such as the main thread.
     */
    public MyMessageHandler(MainActivity activity)
    {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message message)
    {
        // MainActivity is recreated after each announcement, so the live one takes the message.
        mActivity = (MainActivity) BaseActivity.getMainActivity();

        // POI alarm update.
        if (message.what == AutoUpdate.POI_ALARM_MSG_CODE)
        {
            // The codes 111 and 112 must match what callers pass to sendMessage.
            AutoUpdate.triggerPoiAlarms(mActivity);
        }

        // Navigation position update.
        if (message.what == AutoUpdate.NAV_UPDATE_MSG_CODE)
        {
            AutoUpdate.processNavUpdateMessage(mActivity);
        }
    }
}

public static void initMessageHandler(MainActivity activity)
{
    sMessageHandler = new Util.MyMessageHandler(activity);
}

// ==================================================================================================
//
// Handler for handling shake and location messages. If we have deferred flags
// set, perform the actions.
//
// ==================================================================================================

protected static boolean sAllowMessages = true;

protected static boolean sDeferredShake = false;

protected static boolean sDeferredNewLocation = false;

protected static Location sDeferredLocation = null;

protected static boolean sDeferredFirstFix = false;

/**
 * Turning messages off discards anything deferred rather than queuing it. Turning them on replays
 * at most one deferred action, and a pending shake wins over a pending location.
 */
public static void allowMessages(BaseActivity activity, boolean allow)
{
    sAllowMessages = allow;

    if (!allow)
    {
        clearDeferredFlags();

        return;
    }

    // If we've deferred a message, do the message now.
    if (sDeferredShake)
    {
        // Flags are cleared before the action runs, so anything the action defers again is kept.
        // Clearing both flags means a location waiting behind a shake is dropped.
        clearDeferredFlags();

        doDeferredShake(activity);
    }
    else if (sDeferredNewLocation)
    {
        clearDeferredFlags();

        doDeferredNewLocation();
    }
}

public static void doDeferredShake(BaseActivity activity)
{
    activity.onShake();
}

public static void doDeferredNewLocation()
{
    // Uses the location and first-fix flag recorded by deferNewLocation. Once handled, the first
    // fix is spent, here and in Gps, as Gps spends it for a fix it hands on itself.
    if (AutoUpdate.conditionallyRequestUpdate(sDeferredLocation, sDeferredFirstFix))
    {
        sDeferredFirstFix = false;
        Gps.setFirstFix(false);
    }
}

/**
 * At most one message per code is queued; a new one is dropped while one is still pending.
 * initMessageHandler must have run first, or sMessageHandler is null.
 */
public static void sendMessage(int what)
{
Message 		message;

    // Create a Message
    message = sMessageHandler.obtainMessage(what);

    if (!sMessageHandler.hasMessages(what))
        sMessageHandler.sendMessage(message);
}

public static void clearMessages(int what)
{
    sMessageHandler.removeMessages(what);
}

public static void displayToast(Activity activity, String message, boolean longToast)
{
    // Posts to the UI thread, so this can be called from any thread; the activity must still be
    // alive when the toast runs.
    activity.runOnUiThread(new Util.UIToast(activity, message, longToast));
}

public static boolean androidVersionAtLeast(int compare)
{
    return (Build.VERSION.SDK_INT >= compare);
}

public static boolean areMessagesAllowed()
{
    return sAllowMessages;
}

public static void clearDeferredFlags()
{
    // Leaves sDeferredLocation and sDeferredFirstFix as they are: a deferred first fix waits for
    // its replay.
    sDeferredShake = false;
    sDeferredNewLocation = false;
}

public static void deferNewLocation(Location location, boolean firstFix)
{
    Util.sDeferredNewLocation = true;
    Util.sDeferredLocation = location;
    // Only the latest location is kept, but the first-fix flag is ORed in, so an earlier first fix
    // is not lost when later fixes replace the location.
    Util.sDeferredFirstFix |= firstFix;
}

public static void deferShake()
{
    Util.sDeferredShake = true;
}

public static class UIToast implements Runnable
{
Activity            mActivity;
String              mMessage;
boolean             mLong;

    public UIToast(Activity activity, String message, boolean longToast)
    {
        mActivity = activity;
        mMessage = message;
        mLong = longToast;
    }

    public void run()
    {
        if (mLong)
            Toast.makeText(mActivity, mMessage, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(mActivity, mMessage, Toast.LENGTH_SHORT).show();
    }
}

/**
 * The result is in (-180, 180]. Positive means turning clockwise (bearing increasing), negative
 * means counterclockwise. Example: from 350 to 10 gives -340 + 360 = 20; from 10 to 350 gives 340
 * - 360 = -20. Both bearings are expected within 0 to 360, since each correction is applied at
 * most once.
 */
public static double getAngle(double initialAngle, double finalAngle)
//
// Compute the number of degrees that we need to rotate from the first bearing to
// get to the second bearing.
{
	double				deltaAngle;
	
	deltaAngle = finalAngle - initialAngle;

	if (deltaAngle < 0.0)
		deltaAngle += FULL_ANGLE;

	if (deltaAngle > STRAIGHT_ANGLE)
		deltaAngle -= FULL_ANGLE;

	return deltaAngle;
}

//
// Indicate if the angle between two angles is less than EPSILON_ANGLE
// degrees.
//
public static boolean isZeroAngle(double deltaAngle)
{
    // Expects a magnitude; any negative value also counts as zero.
    return (deltaAngle < EPSILON_ANGLE);
}

//
// Indicate if the two distances are close enough to being identical that we
// should treat them as being one and the same.
public static boolean isZeroDistance(double delta)
{
    // Expects a magnitude; any negative value also counts as zero.
    return(delta < EPSILON_DISTANCE);
}

//
// Normalize an angle such that is between -180.0 and +180.
//
public static double normalizeBearingSigned(double bearing)
{
    // The result is in (-180, 180]: 270 becomes -90, -180 becomes 180, and 180 stays. Only one
    // turn is added or removed, so the input must lie within one extra turn of that range.
    if (bearing > STRAIGHT_ANGLE)
        return(bearing - FULL_ANGLE);
    else if (bearing <= -STRAIGHT_ANGLE)
        return(bearing + FULL_ANGLE);

    else
        return bearing;
}

//
// Normalize an angle such that is between 0 and 360.
//
public static double normalizeBearingUnsigned(double bearing)
{
    // Adds one turn to negative values only: -90 becomes 270. Values of 360 or more, and values
    // below -360, come back outside 0 to 360.
    if (bearing < 0.0)
        return(bearing + FULL_ANGLE);
    else
        return bearing;
}

public static double toRadians(double degrees)
{
	// Example: 180 gives pi, and 90 gives pi/2.
	return((degrees * Math.PI)/STRAIGHT_ANGLE);
}

public static Context getContext()
{
	return sContext;
}

public static void setContext(Context context)
{
	sContext = context;
}

public static String getAppUpdateDownloadLinkURL()
{
	return URL_DOWNLOAD_APP_UPDATE;
}

public static String getAppUpdateFolderURL()
{
	return URL_APP_UPDATE_FOLDER;
}

public static String getAppUpdateSite()
{
	return URL_UPDATE_APP;
}

public static String getDefaultDownloadPrefix()
{
	return DOWNLOAD_PREFIX_B;
}

public static String getDefaultDownloadSite()
{
	return URL_DOWNLOAD_SITE_B;
}

public static String getDownloadPrefix(BaseActivity activity)
{
	return DOWNLOAD_PREFIX_B;
}

public static String getDownloadSite(BaseActivity activity)
{
	return URL_DOWNLOAD_SITE_B;
}

// Maximum number of non-local maps supported at any one time.
public static int getMaxOtherMaps()
{
	return 2;
}

public static String getEstablishedLanguage()
{
	return sEstablishedLanguage;
}

public static void setEstablishedLanguage(String language)
{
	sEstablishedLanguage = language;
}

public static boolean isPermBackgroundLocation()
{
	return sPermBackgroundLocation;
}

public static boolean isPermLocation()
{
	return sPermLocation;
}

public static boolean isPermMicrophone()
{
	return sPermMicrophone;
}

public static boolean isPermStorage()
{
	return sPermStorage;
}


public static void setPermBackgroundLocation(boolean granted)
{
	sPermBackgroundLocation = granted;
}

public static void setPermLocation(boolean granted)
{
	sPermLocation = granted;
}

public static void setPermMicrophone(boolean granted)
{
	sPermMicrophone = granted;
}

public static void setPermStorage(boolean granted)
{
	sPermStorage = granted;
}

// Indicate if routing requires the Internet. It never does.
public static boolean routingRequiresInternet(Context context)
{
	return false;
}

public enum DirectionsStyle {DIRECTIONS_ALL_AT_ONCE, DIRECTIONS_STEP_BY_STEP};

private final static String 			TAG = "GT";
public final static String 			MAP_UPDATE_VACATION_FORMAT = "yyyy-MM-dd";
public final static String 			LANGUAGE_CHINESE = "zh";
public final static String 			COUNTRY_TAIWAN = "TW";
public final static String 			LOCALE_CHINESE_TAIWAN = "zh-TW";
public final static String 			DEFAULT_DIRECTIONS_STYLE = "all";    // The original "all at once" style.

public static final int 			VIBRATE_DURATION = 500;              // Number of milliseconds the device should vibrate.

public final static String 			NOTIFICATION_CHANNEL_NAME = "GetThere";

private static final String			URL_APP_UPDATE_FOLDER = "http://appsite.example/GetThere/";
private static final String			URL_UPDATE_APP = "http://appsite.example/GetThere/stuff/apk";
private static final String			URL_DOWNLOAD_APP_UPDATE = "http://appsite.example/GetThere#download";
private static String			URL_DOWNLOAD_SITE_A = "http://mirror-a.example";
private static String			URL_DOWNLOAD_SITE_B = "http://mirror-b.example";
private static final String			DOWNLOAD_PREFIX_A = "/storage/getthere";
private static String			DOWNLOAD_PREFIX_B = "/apps/getthere";
private static String			MODIFICATION_URL_B = "/cgi-bin/modificationDate.cgi?path=";
private static String			UNCOMPRESS_FILESIZE_URL_B = "/cgi-bin/uncompressedSize.cgi?path=";

public final static double 			EPSILON_DISTANCE = 0.10;
public final static double 			EPSILON_ANGLE = 0.5;

public final static double 			FULL_ANGLE = 360.0;
public final static double 			STRAIGHT_ANGLE = 180.0;
public final static double 			RIGHT_ANGLE = 90.0;

/**
 * 1,000 m is 3,280.84 ft, and a mile of 5,280 ft is about 1,609 m.
 */
public static final double 			FEET_PER_METER = 3.28084;   // This defines how English and Metric units are converted.

/**
 * Milliseconds, as passed to runAfterTalkbackDelay: 3 seconds.
 */
public static final int             DEFAULT_TALKBACK_DELAY = 3000;
public static final int             LONG_TALKBACK_DELAY = 6000;

public static final int				ACCESSIBILITY_NONE = 0;
public static final int				ACCESSIBILITY_TALKBACK_BUT_NOT_EXPLORE = 1;
public static final int				ACCESSIBILITY_TALKBACK_AND_EXPLORE = 2;

/**
 * API levels 30 and 31 are Android 11 and 12.
 */
public static final int				ANDROID_SDK_R = 30;
public static final int				ANDROID_SDK_S = 31;


}
