package com.MideDor.getthere;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Date;

/**
 * Code for managing how GetThere interfaces with the GPS system.
 *
 */
public class Gps {

	private static final String TAG = "GT";

	/**
	 * Set to true to have <code>getMyLocation()</code> return the
	 * location from <code>getFakeLocation()</code> instead of the
	 * real GPS location.
	 */
	public static final boolean FAKE_LOCATIONS = false;

	/**
	 * Locations that can be used for testing as a startup location or
	 * a destination to navigate to.
	 */
	public static Location[] testLocations = {
			makeFakeLocation(42.37676, -71.12392, 320.0f, 0),
	};

	/**
	 * Threshold for a GPS fix, in milliseconds.
	 */
	protected static final int THRESHOLD_GPS_FIX = 3000;

	/**
	 * Age in seconds after which a stored location is discarded.
	 */
	protected static final int EXPIRATION_SECONDS = 300;

	/**
	 * Minimum distance in meters between location updates.
	 */
	static final long GPS_MIN_DISTANCE = 1;

	/**
	 * Minimum time in milliseconds between location updates.
	 */
	static final long GPS_INTERVAL = 250;

	/**
	 * The current location of the device.  Reports as null if it hasn't been set for a long time.
	 */
	protected static Location mMyLastLocation;

	/**
	 * Elapsed realtime of the latest GPS fix.
	 */
	protected static long sTimeOfLatestFix;

	/**
	 * Set when the GPS reports its first fix.
	 */
	protected static boolean sFirstFix;

	/**
	 * The currently installed listener; we keep this so we can get rid of it.
	 */
	static LocationListener sOldListener = null;

	/**
	 * Get the latest known location.
	 * <br>
	 * @return The current location; null if the location is too stale
	 * or has never been set.
	 */
	public static Location getMyLocation() {
		// With the flag set, the stale-location check is skipped entirely.
		if (FAKE_LOCATIONS)
			return getFakeLocation();
		expireStaleLocation();
		return mMyLastLocation;
	}

	/**
	 * Manufacture a location from a latitude and longitude.
	 * <br>
	 * @param latitude Latitude as double
	 * @param longitude Longitude as double
	 * @return The Location
	 */
	protected static Location makeLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * If the stored location is too old, throw it away.
	 */
	protected static void expireStaleLocation() {
		// Reads the static field once, so the null check and the age test use the same object.
		Location lastLocation = Gps.mMyLastLocation;
		if (lastLocation == null)
			return;
		// This time is the wall-clock moment of receipt set in onLocationChanged, not the GPS
		// time, so age counts from arrival.
		long locationTimeInMillis = lastLocation.getTime();
		long nowInMillis = new Date().getTime();
		// Integer division, so a location is dropped only once it is at least 301 whole seconds
		// old: 300.9 s keeps it, 301.0 s drops it. A wall clock set backward gives a negative age,
		// which keeps the location.
		long ageInSeconds = (nowInMillis - locationTimeInMillis) / 1000;
		if (ageInSeconds > EXPIRATION_SECONDS)
			Gps.mMyLastLocation = null;
	}

	/**
	 * Manufacture a fixed fake location for testing, timestamped
	 * three seconds ago.
	 * <br>
	 * @return The faked Location
	 */
	protected static Location getFakeLocation() {
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(44.46776081);
		location.setLongitude(-72.68849477);
		location.setBearing(205.0f);
		// Three seconds old, well inside the five-minute expiry.
		location.setTime(new Date().getTime() - 3000);
		return location;
	}

	/**
	 * Manufacture a fake location for testing.  This version of the routine allows
	 * us to set the time to a predetermined value.
	 * <br>
     * @param latitude Latitude as a double
	 * @param longitude Longitude as a double
	 * @param heading Heading as a float
	 * @param date Date as returned by <code>Date.getTime()</code>
	 * @return The faked Location
	 */
	public static Location makeFakeLocation(double latitude, double longitude, float heading, long date) {
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setBearing(heading);
		location.setTime(date);
		return location;
	}

	/**
	 * Start receiving GPS fixes, replacing any previously installed listener.
	 * A GPS status listener is added the first time through.
	 * <br>
     * @param myActivity Activity used to get the location service
	 */
	public static void startGPS(BaseActivity myActivity) {
		LocationManager locationManager =
				(LocationManager) myActivity.getSystemService(Context.LOCATION_SERVICE);
		LocationListener myLocationListener = new MyLocationListener(myActivity);
		// The new listener is registered before the old one is removed, so updates do not lapse
		// between them. If registration throws, the old listener stays installed and recorded.
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					GPS_INTERVAL,
					GPS_MIN_DISTANCE, myLocationListener);
			if (sOldListener != null)
				locationManager.removeUpdates(sOldListener);
		}
		catch (Exception ex) {
			// in case GPS isn't working or available
			return;
		}
		// The GPS status listener is added only when no listener was recorded, so only on the
		// first successful start.
		if (sOldListener == null)
			locationManager.addGpsStatusListener(new MyGpsStatusListener(myActivity));
		sOldListener = myLocationListener;
	}


	/**
	 * Listen for position changes.
	 *
	 */
	private static class MyLocationListener implements LocationListener {

		/**
		 * The Activity that we use to deliver UI status changes
		 */
		protected BaseActivity mActivity;

		/**
		 * Basic constructor
		 * <br>
		 * @param activity The Activity to use to deliver UI status changes
		 */
		public MyLocationListener(BaseActivity activity) {
			mActivity = activity;
		}

		/**
		 * Handle the changed location: stamp it with the current time,
		 * store it, and give AutoUpdate a chance to request an update.
		 * <br>
		 *  @param myLocation The latest Location reported from the GPS
		 */
		@Override
		public void onLocationChanged(Location myLocation) {
			// Overwrites the provider's fix time with the device clock, which expireStaleLocation
			// compares against.
			myLocation.setTime((new Date()).getTime());

			// Elapsed realtime is monotonic, so this stamp is unaffected by wall-clock changes.
			sTimeOfLatestFix = SystemClock.elapsedRealtime();

			// Stored before AutoUpdate is consulted. The first-fix flag is cleared only when
			// AutoUpdate makes a request, so later fixes keep passing true until then.
			setMyLocation(myLocation);

			// Give the AutoUpdate a shot at requesting an update
			if (AutoUpdate.conditionallyRequestUpdate(myLocation, isFirstFix()))
				setFirstFix(false);
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
			// This implementation intentionally left blank.
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		protected void lostGPS() {
			mActivity.doGPSnotification(false);
		}

		protected void gainedGPS() {
			mActivity.doGPSnotification(true);
		}
	}

	/**
	 * Listen for events dealing with the GPS itself.
	 *
	 */
	private static class MyGpsStatusListener implements GpsStatus.Listener {

		/**
		 * The Activity that we use to deliver UI status changes
		 */
		private BaseActivity mActivity;

		/**
		 * Basic constructor
		 * <br>
		 * @param activity The Activity to use to deliver UI status changes
		 */
		public MyGpsStatusListener(BaseActivity activity) {
			mActivity = activity;
		}

		/**
		 * Handle changes in status.  When the first fix is acquired,
		 * set the first-fix flag.
		 */
		@Override
		public void onGpsStatusChanged(int event) {
			// Only the first-fix event is acted on; all other status events are ignored.
			if (event == GpsStatus.GPS_EVENT_FIRST_FIX)
				setFirstFix(true);
		}

		protected void lostGPS() {
			mActivity.doGPSnotification(false);
		}

		protected void gainedGPS() {
			mActivity.doGPSnotification(true);
		}
	}

	public static boolean isFirstFix() {
		return sFirstFix;
	}

	public static void setFirstFix(boolean firstFix) {
		sFirstFix = firstFix;
	}

	protected static void setMyLocation(Location location) {
		mMyLastLocation = location;
	}
}
