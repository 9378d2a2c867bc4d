package com.MideDor.getthere;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.MideDor.routing.RouteCandidate;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Navigation {
	/**
	 * Tuning constants. Thresholds compared with Location.distanceTo or with distances along a
	 * route are in meters, and angles are in degrees. Fields declared without final can be
	 * reassigned by other code in the package or by subclasses; the final ones cannot.
	 */
	protected static double AUTO_UPDATE_SECONDS_THRESHOLD = 60.0;
	static final double BUS_MODE_CURRENT_ROAD_IS_STRAIGHT = 45.0;
	protected static double BUS_MODE_DIST_BEFORE_NEXT_INTERSECTION = 250.0;
	static final double BUS_MODE_MIN_TURN = 15.0;
	public static final int BUS_MODE_NEW_STREET_THRESHOLD = 5;
	static final double BUS_MODE_THRESHOLD_REPEAT_STREET_NAME = 50.0;
	protected static double DEFAULT_NEXT_THRESHOLD = 30.0;
	/**
	 * generateNavMessages compares the off-route distance with this base value to decide when to
	 * drop an enlarged live threshold back to its default.
	 */
	protected static double DEFAULT_RECALCULATE_ROUTE_THRESHOLD = 60.0;  // meters
	protected static double FORK_EPSILON = 3.0;
	static final double INTERSECTION_ANOMALY_VICINITY = 50.0;
	public static final double INTERSECTION_VICINITY = 20.0;
	protected static double LATERAL_OFF_COURSE_TOLERANCE = 20.0;  // meters
	static final double MAX_BEAR = 60.0;
	protected static double MAX_DISTANCE_FOR_WRONG_WAY = 20.0;
	protected static double MAX_FORK_ANGLE = 45.0;
	static final double MAX_SLIGHT_TURN = 30.0;
	static final double MAX_STRAIGHT_AHEAD = 10.0;
	protected static double MAX_TURN_DELTA = 10.0;
	protected static double MIN_DISTANCE_TO_GET_BEARING = 10.0;
	static final double MIN_SHARP_TURN = 120.0;
	protected static double MIN_TURN_DELTA_DELTA = 10.0;
	/**
	 * The four NEAREST_* deltas are half-widths, in degrees, of the latitude/longitude box passed
	 * to getNearbyPointsCursor, so the box is 0.01 degrees across in each direction, centred on
	 * the location.
	 */
	public static final double NEAREST_INTERSECTION_DELTA_LATITUDE = 0.005;
	public static final double NEAREST_INTERSECTION_DELTA_LONGITUDE = 0.005;
	public static final double NEAREST_STREET_DELTA_LATITUDE = 0.005;
	public static final double NEAREST_STREET_DELTA_LONGITUDE = 0.005;
	protected static double NEAR_TURN_OR_INTERSECTION = 15.0;  // meters
	protected static double PRE_INTERSECTION_AUTO_THRESHOLD = 20.0;
	protected static double PROBABLY_CORRECT_DIRECTION_THRESHOLD = 20.0;
	protected static double PROBABLY_TURN_AROUND_THRESHOLD = 160.0;
	protected static double RECALCULATE_ROUTE_INCREMENT = 50.0;  // meters
	protected static double REVERSE_DIRECTION_EPSILON_ANGLE = 5.0;
	protected static double SAME_TURN_EPSILON_ANGLE = 5.0;
	protected static double SHORT_FIRST_ROUTE_SEGMENT = 10.0;
	protected static double SIGNIFICANT_LATERAL_PROGRESS = 10.0;
	protected static double SIGNIFICANT_REGRESS_ALONG_ROUTE = 15.0;
	static double STREET_TOLERANCE_ANGLE = 20.0;
	static double STREET_TOLERANCE_DISTANCE = 20.0;
	private static final String TAG = "GT";
	protected static double TELL_ALL_INTERSECTIONS_WITHIN = 30.0;
	/**
	 * Derived from the non-bus value when the class loads (2 * 30 = 60). Reassigning
	 * TELL_ALL_INTERSECTIONS_WITHIN later leaves this at 60. generateWhereAmImessages uses it in
	 * bus mode to decide whether an intersection just beyond the next one is close enough to
	 * mention.
	 */
	protected static double TELL_ALL_INTERSECTIONS_WITHIN_BUS_MODE = 2 * TELL_ALL_INTERSECTIONS_WITHIN;
	static final double THRESHOLD_NEARBY_POI = 50.0;
	static final double THRESHOLD_NEAR_DESTINATION = 40.0;
	protected static double THRESHOLD_WRONG_WAY = 135.0;
	protected static double TOO_FAR_FROM_DESTINATION = 20.0;
	protected static double TURN_ALONG_STREET_THRESHOLD = 40.0;  // degrees
	protected static double TURN_THRESHOLD = 15.0;  // degrees
	protected static double WRONG_TURN_CLOSER_INTERSECTION_THRESHOLD = 10.0;  // meters
	protected static double WRONG_TURN_COMPARISON_EPSILON = 5.0;  // meters
	protected static double WRONG_TURN_MAX_DISTANCE_FACTOR = 2.0;
	protected static double WRONG_TURN_MAX_TOLERANCE = 40.0; // degrees
	protected static boolean sAutoStreetUpdate;
	/**
	 * Set by startNewBlacklist. It is also created by initializeRouteForRevision when none exists
	 * yet.
	 */
	public static BlacklistManager sBlacklistManager;
	protected static boolean sBusMode;
	/**
	 * Bus-mode street tracking, used by describeWhereAmI. sBusModeCurrentStreet is the street last
	 * announced. A different name is parked in sBusModeTransitionalCurrentStreet and counted in
	 * sBusModeTransitionCount until it has been seen often enough to replace the current street.
	 * sBusModeCurrentCrossStreet holds the normalized cross streets already announced, which
	 * busModeCrossStreetIfNew compares against.
	 */
	public static String sBusModeCurrentCrossStreet;
	public static String sBusModeCurrentStreet;
	public static int sBusModeTransitionCount;
	public static String sBusModeTransitionalCurrentStreet;
	/**
	 * Reset to NONE at the start of each describeWhereAmI call, then set to the intersection whose
	 * new cross streets were reported in bus mode.
	 */
	private static WHICH_CROSS_STREET_GOT_DESCRIBED sBusModeWhichCrossStreet;
	public static String sClipboardText;
	public static String sCurrentCity = "";
	public static Route sCurrentRoute;
	/**
	 * Shared output buffer for all message generation. Because it is static, every instance and
	 * every call writes into the same list. NavMessageStack temporarily swaps it out for an empty
	 * list and swaps it back on restore.
	 */
	protected static List<NavMessage> sNavMessageList;
	/**
	 * Off-route distance above which generateNavMessages asks for a new route. Each trigger raises
	 * it by RECALCULATE_ROUTE_INCREMENT, and it returns to the default once the user is back
	 * within the default distance, or on stopNavigation.
	 */
	protected static double sRecalculateRouteThreshold = DEFAULT_RECALCULATE_ROUTE_THRESHOLD;
	public static Route sRouteForRevision;
	/**
	 * Wrong-turn state, written together by setWrongWay. A non-null sWrongWayIntersection is what
	 * isWrongTurnMode tests. clearWrongTurn nulls the three reference fields but leaves
	 * sWrongWayCorrectiveTurn; sameWrongTurn checks the mode first, so a leftover angle never
	 * matches on its own.
	 */
	protected static String sWrongWayCorrectStreet;
	protected static double sWrongWayCorrectiveTurn;
	protected static RouteSegment sWrongWayIntersection;
	protected static String sWrongWayStreet;
	protected BaseActivity mActivity;
	protected Location mCurrentLocation;
	/**
	 * generateNavMessages and generateWhereAmImessages replace this during a call;
	 * getNavigationText and getWhereAmItext then hand it to AutoUpdate.setConditions.
	 */
	protected AutoUpdate mNextUpdate;		// for the future
	protected AutoUpdate mPreviousUpdate;	// on the current call
	/**
	 * Streets read from the map database, keyed by street ID, filled through getAndCacheStreet.
	 * The cache lives as long as the instance, so getClosestStreetLocation also weighs streets
	 * cached by earlier calls on the same object.
	 */
	protected Map<Long,Street> mStreetCache;
	protected  boolean mSuggestRecalculateRoute = false;
	/**
	 * In the shown code this is only ever set, and only to true, by generateNavMessages when the
	 * user is far off the route and routing is possible. Reading it and clearing it is left to the
	 * caller through the accessors.
	 */
	protected boolean mForceRecalculateRoute = false;

	/**
	 * generateRoute calls this unless continueSolving is set, so a fresh route request starts with
	 * an empty blacklist.
	 */
	public static void startNewBlacklist() {
		sBlacklistManager = BlacklistManager.getNewBlacklistManager();
	}

	/**
	 * With sBusModeCurrentStreet null, the next bus-mode describeWhereAmI falls through to its
	 * last branch and adopts the first street it sees right away, without the transition count.
	 * The city is also reset, so the next city name counts as new.
	 */
	public static void initBusMode() {
		sBusModeCurrentStreet = null;
		sBusModeTransitionalCurrentStreet = null; 
		sBusModeTransitionCount = 0;
		sBusModeCurrentCrossStreet = null;
		initCurrentCity();
	}

	/**
	 * RD_TURNS and RD_BLOCKS both take the turn-by-turn path in describeEntireRoute; the only
	 * difference is that RD_BLOCKS gets no line break after the opening sentence. RD_STREETS
	 * produces a list of street names with distances instead, through possiblyDescribeStreet.
	 */
	public static enum RouteDescriptionType { RD_TURNS, RD_STREETS, RD_BLOCKS }

	/**
	 * Null or empty names are never new. After initCurrentCity the current city is "", so any
	 * non-empty name counts as new; after that, only a name that differs by equals() does.
	 */
	public boolean isNewCity(String cityName) {
		if (cityName == null) {
			return false;
		}
		if (cityName.length() == 0) {
			return false;
		}
		if (getCurrentCity() == null) {
			return true;
		}
		return !cityName.equals(getCurrentCity());
	}

	/**
	 * Any route change, including null from stopNavigation, also drops wrong-turn state and pending
	 * auto-update conditions. A raised recalculation threshold stays, so a recalculated route that
	 * starts as far off as the old one is not recalculated again; stopNavigation resets it.
	 */
	public static void setRoute(Route route) {
		sCurrentRoute = route;
		clearWrongTurn();
		AutoUpdate.clearConditions();
	}

	/**
	 * An existing blacklist is kept, so successive revisions of the same route keep adding to it.
	 */
	public static void initializeRouteForRevision(Route srcRoute) {
		sRouteForRevision = srcRoute;
		if (sBlacklistManager == null) {
			startNewBlacklist();
		}
	}

	public static void setAutoStreetUpdate(Activity activity, boolean autoStreetUpdate) {
		setAutoStreetUpdate(autoStreetUpdate);
	}

	public static void setBusMode(Activity activity, boolean busMode) {
		setBusMode(busMode);
	}

	/**
	 * Uses exact double equality, so it matches only when wrongTurn computes the very same
	 * corrective angle as the stored one, which happens when the same intersection and wrong
	 * street are diagnosed again.
	 */
	protected boolean sameWrongTurn(double newTurn) {
		return isWrongTurnMode() && newTurn == sWrongWayCorrectiveTurn;
	}

	public static void initRecalculateRouteThreshold() {
		setRecalculateRouteThreshold(DEFAULT_RECALCULATE_ROUTE_THRESHOLD);
	}

	/**
	 * Example: starting from the default 60, successive calls give 110, then 160, and so on, until
	 * initRecalculateRouteThreshold resets it.
	 */
	public static void incrementRecalculateRouteThreshold() {
		setRecalculateRouteThreshold(sRecalculateRouteThreshold +
				RECALCULATE_ROUTE_INCREMENT);
	}

	/**
	 * Clearing the route also clears wrong-turn state and pending update conditions via setRoute.
	 * The threshold reset then undoes any enlargement left from off-route warnings.
	 */
	public static void stopNavigation() {
		setRoute(null);
		initRecalculateRouteThreshold();
	}

	/**
	 * Produces a line such as "[lat,lon] acc: A  bearing: B" followed by a newline.
	 * Util.copyToClipboard receives "Location" as a label.
	 */
	public void copyCurrentLocationToClipboard(Location location) {
		String text = "[" + location.getLatitude() + "," +
				location.getLongitude() + "] acc: " + location.getAccuracy() +
				"  bearing: " + location.getBearing() + "\n";
		Util.copyToClipboard(text, "Location");
	}

	/**
	 * Unlike copyCurrentLocationToClipboard, this only stores the report in sClipboardText; it
	 * makes no call to Util.copyToClipboard.
	 */
	public static void copyNavInfoToClipboard(Context context,
		Location location, AutoUpdate pendingUpdate,
		AutoUpdate justCalculated, String subject) {
		setClipboardText(Navigation.makeTextForClipboard(context, location,
				pendingUpdate, justCalculated, subject));
	}

	/**
	 * Writes a plain-text status report for diagnostics: subject, version, timestamp, loaded maps,
	 * the fix, route progress, wrong-turn state, and both sets of auto-update conditions. A
	 * PrintWriter over a ByteArrayOutputStream collects the lines, and the stream's text is
	 * returned at the end.
	 */
	public static String makeTextForClipboard(Context context,
		Location location, AutoUpdate pendingUpdate, AutoUpdate justCalculated,
		String subject) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		PrintWriter text = new PrintWriter(stream);
		text.println(subject);
		text.println("");

		// Version number
		text.println(Util.getVersionNumberText(context));

		// Date and time
		Date now = new Date();
		// Pattern letter kk is the hour from 1 to 24, so midnight prints as 24, not 00.
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		String dateString = dateFmt.format(now);
		text.println("GetThere status as of " + dateString);

		// Map selected
		text.print("Current map(s): ");
		MapDatabase mapDB = Util.getMapDatabase(context);
		String[] paths = mapDB.getAllMapPathnames();
		int numPaths = paths.length;
		// Each map path is cut down to its bare file name. Commas go between names only, never
		// after the last one.
		for (int iii = 0;  iii < numPaths;  iii++) {
			String path = paths[iii];

			String last = Util.stripOffFileExtension(
					Util.stripOffFolderFromPath(path));
			text.print(last);
			if (iii < numPaths - 1) {
				text.print(",");
			}
		}
		text.println("");
		text.println("");

		if (location == null) {
			text.println("Current location is undefined");
		} else {
			text.println("Current location: " + "[" + location.getLatitude() +
					"," + location.getLongitude() + "]");
			if (location.hasBearing()) {
				text.println("Bearing: " + location.getBearing());
			} else {
				text.println("Location does not have a bearing");
			}
			text.println("Accuracy: " + location.getAccuracy());
		}
		text.println("");

		// The route section is printed only while a route is installed. A null location still
		// reaches getLocationOnRoute here.
		if (isRoute()) {
			Route route = getRoute();

			text.println("Navigating on a route");

			text.println("Start: " + route.getOrigin());
			text.println("Destination: " + route.getDestination());
			text.println("");

			LocationOnRoute locOnRoute = route.getLocationOnRoute(location);
			text.println("Distance along route: " + locOnRoute.getDistanceAlongPath());
			text.println("Distance from route: " + locOnRoute.getDistanceFromSegment());
			text.println("");

			if (isWrongTurnMode()) {
				text.println("In wrong-turn mode");

				text.println("Street: " + getWrongTurnStreet());

				text.println("Corrective turn: " + getWrongTurnCorrectiveTurn());

				RouteSegment intersect = sWrongWayIntersection;
				if (intersect != null) {
					Point endpoint = intersect.getEnd();
					if (endpoint != null) {
						text.println("Intersection at: " + endpoint);
					}
				}

				text.println("");
			}
		} else {
			text.println("No route");
		}

		if (pendingUpdate == null) {
			text.println("No previous conditions in effect");
		} else {
			text.println("Previous conditions:");
			text.println(pendingUpdate);
		}

		if (justCalculated == null) {
			text.println("No new conditions");
		} else {
			text.println("New conditions:");
			text.println(justCalculated);
		}

		// flush pushes buffered characters into the byte stream; without it, stream.toString could
		// miss the tail of the report.
		text.flush();
		text.close();
		return stream.toString();
	}

	/**
	 * A missing fix counts as an unknown direction, the same as a fix with no bearing.
	 */
	public boolean isDirectionKnown() {
		Location location = getCurrentLocation();
		if (location == null) {
			return false;
		}
		return location.hasBearing();
	}

	/**
	 * Returns 0.0 when there is no fix, which is also due north, so callers check isDirectionKnown
	 * first.
	 */
	public double getCurrentBearing() {
		Location loc = getCurrentLocation();
		if (loc == null) {
			return 0.0;
		}
		return loc.getBearing();
	}

	protected void initStreetCache() {
		mStreetCache = new HashMap<Long,Street>();
	}

	public MapDatabase getMapDatabase() {
		Context context = getActivity();
		return Util.getMapDatabase(context);
	}

	/**
	 * Every constructor creates an empty street cache. The no-argument form leaves the activity
	 * and location null.
	 */
	public Navigation(Location currentLocation, BaseActivity activity) {
		setCurrentLocation(currentLocation);
		setActivity(activity);
		initStreetCache();
	}
	
	public Navigation() {
		initStreetCache();
	}

	public Navigation(BaseActivity activity) {
		setActivity(activity);
		initStreetCache();
	}

	/**
	 * Replaces the list reference instead of clearing it, so a list saved earlier by
	 * NavMessageStack keeps its contents.
	 */
	protected static void initNavMessageList() {
		sNavMessageList = new ArrayList<NavMessage>();
	}

	protected static void addNavMessage(NavMessage navMessage) {
		sNavMessageList.add(navMessage);
	}

	/**
	 * Appends to the list passed in rather than the shared one.
	 */
	protected static void addNavMessage(NavMessage navMessage,
			List<NavMessage> navMessageList) {
		navMessageList.add(navMessage);
	}

	/**
	 * Reads back the RDSstreetName entries that possiblyDescribeStreet built. Their parameters are
	 * laid out as name, distance text, distance from start, street ID and start point ID. One
	 * entry goes into each of the three output lists per message, so the lists stay parallel by
	 * index. The message list is copied to an array first, and iteration uses the copy.
	 */
	protected void extractStreetInfoFromMessages(List<Long> streetIDlist,
			List<String> streetNameList, List<Long> startPointIDlist) {
		NavMessage[] messageArray = sNavMessageList.toArray(new NavMessage[0]);
		for (NavMessage navMessage : messageArray) {
			int resID = navMessage.getResourceID();
			if (resID != R.string.RDSstreetName) {
				continue;
			}

			long streetID = 0;
			long pointID = 0;
			List<Object> params = navMessage.getMessageParams();
			String streetName;
			// Messages missing the full parameter set still contribute an entry, with an empty
			// name and zero IDs, so the lists stay aligned.
			if (params == null || params.size() < 4) {
				streetName = "";
			} else {
				Object param = params.get(0);
				if (!(param instanceof String)) {
					streetName = "";
				} else {
					streetName = (String)param;
				}

				param = params.get(3);
				if (!(param instanceof Long)) {
					streetID = 0;
				} else {
					streetID = (Long)param;
				}

				param = params.get(4);
				if (!(param instanceof Long)) {
					pointID = 0;
				} else {
					pointID = (Long)param;
				}
			}

			streetIDlist.add(streetID);
			streetNameList.add(streetName);
			startPointIDlist.add(pointID);
		}
	}

	protected String textFromMessages() {
		return textFromMessages(getActivity());
	}

	/**
	 * Concatenates each message's text with no separators; spacing and line breaks come only from
	 * Space and LineBreak messages in the list. An empty list gives "".
	 */
	public static String textFromMessages(Context context) {
		NavMessage[] messageArray = sNavMessageList.toArray(new NavMessage[0]);
		int numMessages = messageArray.length;
		String text = "";
		for (int iii = 0;  iii < numMessages;  iii++) {
			NavMessage navMessage = messageArray[iii];
			String textPiece = navMessage.getText(context);
			text += textPiece;
		}
		return text;
	}

	public String getRouteDescription(Route route,
			RouteDescriptionType descType, boolean includeCurrentLocation) {
		return getRouteDescription(route, descType, includeCurrentLocation,
				null, null, null);
	}

	/**
	 * Starts from an empty message list. The street lists are filled only when streetIDlist is
	 * non-null, and then streetNameList and startPointIDlist must be non-null as well.
	 */
	public String getRouteDescription(Route route,
			RouteDescriptionType descType, boolean includeCurrentLocation,
			List<Long> streetIDlist, List<String> streetNameList,
			List<Long> startPointIDlist) {
		initNavMessageList();
		describeEntireRoute(route, descType, includeCurrentLocation);
		if (streetIDlist != null) {
			extractStreetInfoFromMessages(streetIDlist, streetNameList, startPointIDlist);
		}
		return textFromMessages();
	}

	/**
	 * Global conditions are cleared before generation and replaced afterwards with the
	 * NavAutoUpdate that generateNavMessages stores in mNextUpdate before its first return. The
	 * new conditions therefore hold even when generation stops early, for example with the
	 * off-route message.
	 */
	public String getNavigationText(Route route, NavAutoUpdate cond,
			boolean includeCurrentLocation) {

		AutoUpdate.clearConditions();
		initNavMessageList();
		generateNavMessages(route, cond, includeCurrentLocation);
		AutoUpdate.setConditions(getNextUpdate());

		return textFromMessages();
	}

	/**
	 * Builds the guidance for one fix against a route, stopping at the first case that applies:
	 * far off the route, still before the first intersection, past the end of the route, a wrong
	 * turn, or heading the wrong way. Otherwise it describes the intersections ahead, an optional
	 * nearby address and the remaining distance. The current location must be non-null. cond
	 * carries the conditions from the previous update, used for the travel bearing, the wrong-turn
	 * threshold and progress comparisons.
	 */
	public void generateNavMessages(Route route, NavAutoUpdate cond,
			boolean includeCurrentLocation) {
		Location currentLocation = getCurrentLocation();
		boolean directionKnown = currentLocation.hasBearing();
		double currentBearing = currentLocation.getBearing();
		double accuracy = currentLocation.getAccuracy();
		LocationOnRoute cLocationOnRoute =
			route.getLocationOnRoute(currentLocation);
		double currentDistfrom = cLocationOnRoute.getDistanceFromSegment();

		/*
		 * Thresholds that decide when the navigation text is
		 * recalculated automatically.
		 */
		NavAutoUpdate newUpdate = new NavAutoUpdate(currentLocation,
				cLocationOnRoute);
		setNextUpdate(newUpdate);

		Location previousLocation;
		boolean useBearing;
		double previousBearing;
		// A travel bearing from the previous fix is used only after moving more than
		// MIN_DISTANCE_TO_GET_BEARING (10 m), since shorter moves give an unreliable direction.
		// Example: a move of 8 m leaves useBearing false.
		if (cond != null) {
			previousLocation = cond.getPreviousLocation();
			if (previousLocation != null) {
				double distance = previousLocation.
					distanceTo(currentLocation);
				if (distance <= MIN_DISTANCE_TO_GET_BEARING) {
					useBearing = false;
					previousBearing = 0.0;
				} else {
					useBearing = true;
					previousBearing = previousLocation.
						bearingTo(currentLocation);
				}
			} else {
				useBearing = false;
				previousBearing = 0.0;
			}
		} else {
			useBearing = false;
			previousBearing = 0.0;
		}

		// In wrong-turn mode, keep the earlier intersection threshold
		if (isWrongTurnMode()) {
			if (cond != null) {
				if (cond.isAnIntersectionThreshold()) {
					double when = cond.getIntersectionThreshold();
					newUpdate.setThresholdIfLower(when);
				}
			}
		}

		// Far off the route: only this warning is produced. Raising the threshold first stops
		// every following fix from triggering again. Example: with threshold 60 and a fix 75 m
		// off, the threshold becomes 110; a later fix at 90 m no longer triggers, and since 90 is
		// not below 60 the threshold stays at 110 until the user is back under 60 m.
		if (currentDistfrom > getRecalculateRouteThreshold()) {
			/*
			 * To prevent a rush of repeated requests for a new
			 * route, the threshold is increased.
			 */
			incrementRecalculateRouteThreshold();

			boolean haveInternet = Util.isInternetConnection(getActivity());
			boolean requiresInternet = Util.routingRequiresInternet(
					getActivity());
			// A recalculation is requested when there is a connection, or when routing does not
			// need one.
			if (haveInternet || !requiresInternet) {
				setForceRecalculateRoute(true);
			}

			// The message starts as tooForFromRoute and switches to tooFarFromRouteNoSuggestion
			// when a connection exists; either way the off-route distance is its parameter.
			int resourceID = R.string.tooForFromRoute;
			if (haveInternet) {
				resourceID = R.string.tooFarFromRouteNoSuggestion;
			}
			NavMessage navMessage = new NavMessage(resourceID);
			String distanceText = Util.formatDistance(getActivity(),
					currentDistfrom);
			navMessage.addParameter(distanceText);
			addNavMessage(navMessage);

			return;
		}
		// Back within the default distance, so any enlarged threshold from earlier warnings is
		// dropped.
		if (currentDistfrom < DEFAULT_RECALCULATE_ROUTE_THRESHOLD) {
			initRecalculateRouteThreshold();
		}

		String streetName = cLocationOnRoute.getSegment().getStreetName();
		// On the first segment, describeStartOfRoute adds the "go to the intersection" sentence.
		// If that intersection is at least TELL_ALL_INTERSECTIONS_WITHIN (30 m) ahead, the
		// guidance ends with the distance and compass direction from the intersection to the user,
		// plus turn-around advice. Otherwise processing continues, with the start sentence already
		// in the list.
		if (cLocationOnRoute.getSegment() ==
		    cLocationOnRoute.getRoute().getFirstSegment()) {
			// On first segment
			if (describeStartOfRoute(cLocationOnRoute,
					RouteDescriptionType.RD_TURNS)) {
				double distToNext = cLocationOnRoute.getDistanceToNextIntersection();
				if (distToNext != Double.POSITIVE_INFINITY &&
				    distToNext >= TELL_ALL_INTERSECTIONS_WITHIN) {
					// Not near an intersection 
					Point intersection = cLocationOnRoute.getNextIntersectionPoint();
					double distToNextV = intersection.distanceTo(currentLocation);
					String distToNextStr = Util.formatDistance(getActivity(),
							distToNextV);
					double bearingTo = intersection.bearingTo(currentLocation);
					String directionStr = Util.getCompassDirectionWord(
							bearingTo, getActivity());
					NavMessage navMessage = new NavMessage(R.string.distanceAndDirectionFromIntersection);
					navMessage.addParameter(distToNextStr);
					navMessage.addParameter(directionStr);
					navMessage.addGrammaticalTransformation(R.array.xCompassDirections);
					addNavMessage(navMessage);
					addNavMessage(new NavMessage.Space());
					// The bearing from the intersection to the user, reversed, is the bearing from
					// the user toward the intersection, which is the direction the user should be
					// heading.
					double directionToDest = Util.reverseBearing(bearingTo);
					suggestTurnAround(directionToDest,
							directionKnown, currentBearing, useBearing,
							previousBearing);
					// Far from the first intersection there are no intersection thresholds, so the
					// next refresh is tied to the change in location.
					newUpdate.setUseChangeInLocation(true);
					return;
				}
			}
		}
		// Past the end of the last segment: the user gets the distance and compass direction from
		// the destination. Turn-around advice is added only when they are more than
		// TOO_FAR_FROM_DESTINATION (20 m) from the segment line.
		if (cLocationOnRoute.getSegment() ==
			   cLocationOnRoute.getRoute().getLastSegment() &&
			   cLocationOnRoute.isBeyondEnd()) {
			// Past the end of the route
			Point endpoint = getRoute().getDestination();
			double bearingToEnd =
				endpoint.bearingTo(currentLocation);
			String directionStr = Util.getCompassDirectionWord(
					bearingToEnd, getActivity());
			double distToDestV = endpoint.distanceTo(currentLocation);
			String distToDest = Util.formatDistance(getActivity(), distToDestV);
			NavMessage navMessage = new NavMessage(R.string.distAndDirectionFromDest);
			navMessage.addParameter(distToDest);
			navMessage.addParameter(directionStr);
			navMessage.addGrammaticalTransformation(R.array.xCompassDirections);
			addNavMessage(navMessage);
			if (currentDistfrom > TOO_FAR_FROM_DESTINATION) {
				double directionToDest = Util.reverseBearing(bearingToEnd);
				suggestTurnAround(directionToDest, directionKnown,
						currentBearing, useBearing, previousBearing);
			}

			return;
		}

		// wrongTurn has already appended its messages and set the wrong-turn state when it returns
		// true.
		if (wrongTurn(cLocationOnRoute, currentLocation, directionKnown,
				currentBearing, useBearing, previousBearing,
				cond, newUpdate)) {
			return;
		}

		// More than LATERAL_OFF_COURSE_TOLERANCE (20 m) to the side of the route, but not
		// diagnosed as a wrong turn. Processing continues after these messages.
		if (cLocationOnRoute.getDistanceFromSegment() >
		    LATERAL_OFF_COURSE_TOLERANCE) {
			/*
			 * Off course but not at an intersection.
			 * Mention the GPS accuracy if it could explain the error.
			 */
			if (judgeErrorVsAccuracy(cLocationOnRoute.getDistanceFromSegment(),
					accuracy)) {
				String distanceString = Util.formatDistance(getActivity(), accuracy);
				NavMessage navMessage = new NavMessage(R.string.debugGPSerror);
				navMessage.addParameter(distanceString);
				addNavMessage(navMessage);
				addNavMessage(new NavMessage.Space());
			}

			String distanceString = Util.formatDistance(getActivity(), currentDistfrom);
			String sideStr;
			sideStr = new NavMessage(cLocationOnRoute.isOffToTheRight() ? R.string.right: R.string.left).toString();
			NavMessage navMessage = new NavMessage(R.string.distFromStreet);
			navMessage.addParameter(getDisplayName(streetName));
			navMessage.addParameter(distanceString);
			navMessage.addParameter(sideStr);
			addNavMessage(navMessage);
			addNavMessage(new NavMessage.Space());
			// When the previous update was already off course, cond is non-null and its distance
			// from the route is compared. A shrinking distance means "keep going"; the same or a
			// larger one means "turn around".
			if (alreadyToldUserAboutWrongTurn(cond)) {
				double was = cond.getDistanceFromRoute();
				int resID;
				if (cLocationOnRoute.getDistanceFromSegment() < was) {
					resID = R.string.keepGoing;
				} else {
					resID = R.string.turnAround;
				}
				addNavMessage(new NavMessage(resID));
			}
			addNavMessage(new NavMessage.Space());
		}

		// Within NEAR_TURN_OR_INTERSECTION (15 m) past an intersection, the location is moved back
		// onto the previous segment. The IntersectionFinder below then starts there and can still
		// report the intersection just passed.
		backupIfRightAfterIntersection(cLocationOnRoute);
		// Heading backwards along the route while within 20 m of it: any wrong-turn state is
		// dropped, and the user hears the right street, a turn-around, and the cross streets to
		// head for.
		if (probablyGoingTheWrongWay(cLocationOnRoute,
				cond, cLocationOnRoute.getBearingAlongPath()) &&
		    cLocationOnRoute.getDistanceFromSegment() <
		    MAX_DISTANCE_FOR_WRONG_WAY) {
			if (isWrongTurnMode()) {
				clearWrongTurn();
			}

			String rightStreet = cLocationOnRoute.getSegment().getStreetName();
			String crossStreets;
			crossStreets = findNextCrossStreetsOnRoute(cLocationOnRoute);
			NavMessage navMessage = new NavMessage(R.string.rightStreetTurnAround);
			navMessage.addParameter(getDisplayName(rightStreet));
			addNavMessage(navMessage);
			addNavMessage(new NavMessage.Space());
			if (crossStreets != null) {
				navMessage = new NavMessage(R.string.shouldGoTowards);
				navMessage.addParameter(crossStreets);
				addNavMessage(navMessage);
			}
			return;
		}

		// Walks the intersections ahead. The first turn-type intersection is described at any
		// distance. After that, the loop ends at the first intersection more than
		// TELL_ALL_INTERSECTIONS_WITHIN (30 m) ahead and only sets a refresh threshold
		// PRE_INTERSECTION_AUTO_THRESHOLD (20 m) before it. Example: at 100 m along with a turn
		// announced at 150 and the next intersection at 300, the threshold is set at 280 and the
		// loop stops.
		double distToEnd = cLocationOnRoute.getDistanceAlongPathToEnd();
		double currentDistAlong = cLocationOnRoute.
			getDistanceAlongPath();
		boolean toldAboutCorner = false;
		boolean toldAboutIntersection = false;
		IntersectionFinder ifinder = new IntersectionFinder(
				cLocationOnRoute, true);
		while (ifinder.hasNext()) {
			NextIntersection inters = ifinder.next();
			if (inters == null) {
				break;
			}
			double possTurnDistAlong = inters.getDistanceAlongPath();
			double distToPossTurn = possTurnDistAlong -
				currentDistAlong;
			String distToPossTurnStr;
			distToPossTurnStr = Util.formatDistance(getActivity(), distToPossTurn);
			IntersectionType classification = inters.
				classifyForRoute();
			if (toldAboutCorner &&
			    distToPossTurn > TELL_ALL_INTERSECTIONS_WITHIN) {
				// Too far ahead to mention; just update there
				if (classification != IntersectionType.CF_NOTHING) {
					newUpdate.setThresholdIfLower(possTurnDistAlong - PRE_INTERSECTION_AUTO_THRESHOLD);
				}
				break;
			}
			boolean addSpace = false;
			RouteSegment segment = (RouteSegment)inters.getSegment();

			/*
			 * On the last route segment, tell on which side the
			 * destination lies.
			 */
			if (segment == route.getLastSegment()) {
				double routeBearing = segment.getBearing();
				double bearingToDest = segment.getStart().
					bearingTo(
					route.getDestination());
				double diff = Util.
					normalizeBearingSigned(
					bearingToDest - routeBearing);
				if (diff > 0 && diff < 90) {
					addNavMessage(new NavMessage(R.string.navDestinationOnRight));
				}
				if (diff < 0 && diff > -90) {
					addNavMessage(new NavMessage(R.string.navDestinationOnLeft));
				}
				addNavMessage(new NavMessage.Space());
			}

			boolean atWrongWayIntersection = isWrongWayIntersection(segment);
			switch (classification) {
			case CF_TURN_AT_INTERSECTION:
			case CF_TURN_AT_UNMAPPED_INTERSECTION:
			case CF_TURN_ALONG_STREET:
			case CF_TURN_ALONG_UNNAMED_STREET:
			case CF_NO_TURN_BUT_NAME_CHANGED:
			case CF_NAME_CHANGE_AT_INTERSECTION:
			// Each turn-like intersection sets two refresh points: 30 m past it and, if still
			// ahead, 20 m before it. Example: at 100 m along with the turn at 150 m, the
			// candidates are 180 and 130.
			case CF_GO_STRAIGHT_AT_FORK: {
				newUpdate.setThresholdIfLower(possTurnDistAlong + DEFAULT_NEXT_THRESHOLD);
				double pathDistForAuto = possTurnDistAlong - PRE_INTERSECTION_AUTO_THRESHOLD;
				if (pathDistForAuto > currentDistAlong) {
					newUpdate.setThresholdIfLower(pathDistForAuto);
				}

				// Report corrected wrong turn
				if (!toldAboutCorner && !toldAboutIntersection &&
				    !atWrongWayIntersection && isWrongTurnMode()) {
					NavMessage navMessage = new NavMessage(R.string.fixedWrongWay);
					navMessage.addParameter(getDisplayName(sWrongWayCorrectStreet));
					addNavMessage(navMessage);
					addNavMessage(new NavMessage.Space());
					clearWrongTurn();
				}

				switch (classification) {
				case CF_TURN_AT_INTERSECTION:
				case CF_TURN_AT_UNMAPPED_INTERSECTION:
					// Turns farther than 15 m ahead are prefixed with their distance and end with
					// a period. Nearer ones instead end with a remark, from
					// describeTurnUncertainty, on whether the turn was probably already made. At
					// exactly 15 m neither the distance nor the remark is added, only the period.
					if (distToPossTurn > NEAR_TURN_OR_INTERSECTION) {
						NavMessage navMessage = new NavMessage(R.string.distanceFromHere);
						navMessage.addParameter(distToPossTurnStr);
						addNavMessage(navMessage);
						addNavMessage(new NavMessage.Space());
					}
					describeTurn(segment);
					if (distToPossTurn < NEAR_TURN_OR_INTERSECTION) {
						describeTurnUncertainty(segment);
					} else {
						addNavMessage(new NavMessage("."));
					}
					break;

				case CF_TURN_ALONG_STREET:
				case CF_TURN_ALONG_UNNAMED_STREET:
					// Turns along the same street and name changes get a distance prefix whenever
					// they are still ahead at all.
					if (distToPossTurn > 0) {
						NavMessage navMessage = new NavMessage(R.string.distanceFromHere);
						navMessage.addParameter(distToPossTurnStr);
						addNavMessage(navMessage);
						addNavMessage(new NavMessage.Space());
					}
					describeTurnAlongStreet(segment);
					break;

				case CF_NO_TURN_BUT_NAME_CHANGED:
				case CF_NAME_CHANGE_AT_INTERSECTION:
					if (distToPossTurn > 0) {
						NavMessage navMessage = new NavMessage(R.string.distanceFromHere);
						navMessage.addParameter(distToPossTurnStr);
						addNavMessage(navMessage);
						addNavMessage(new NavMessage.Space());
					}
					describeStreetNameChange(segment);
					break;

				case CF_GO_STRAIGHT_AT_FORK:
					if (distToPossTurn > NEAR_TURN_OR_INTERSECTION) {
						NavMessage navMessage = new NavMessage(R.string.distanceFromHere);
						navMessage.addParameter(distToPossTurnStr);
						addNavMessage(navMessage);
						addNavMessage(new NavMessage.Space());
					}
					describeTurn(segment);
					if (distToPossTurn < NEAR_TURN_OR_INTERSECTION) {
						describeTurnUncertainty(segment);
					}
					break;

				default:
					break;
				}

				// A turn onto an unnamed street is not counted as the described corner, so the
				// loop keeps looking for a named one.
				if (classification != IntersectionType.CF_TURN_ALONG_UNNAMED_STREET) {
					toldAboutCorner = true;
				}

				if (distToPossTurn > TELL_ALL_INTERSECTIONS_WITHIN) {
					pathDistForAuto = possTurnDistAlong - PRE_INTERSECTION_AUTO_THRESHOLD;
					if (pathDistForAuto > currentDistAlong) {
						newUpdate.setThresholdIfLower(pathDistForAuto);
					}
				}

				addSpace = true;
				break;
			}

			// A plain crossing. The breaks inside this case leave only the switch, so the
			// intersection loop carries on to the next intersection.
			case CF_INTERSECTION: {
				// Report corrected wrong turn
				if (!toldAboutCorner && !toldAboutIntersection &&
				    !atWrongWayIntersection && isWrongTurnMode()) {
					NavMessage navMessage = new NavMessage(R.string.fixedWrongWay);
					navMessage.addParameter(getDisplayName(sWrongWayCorrectStreet));
					addNavMessage(navMessage);
					clearWrongTurn();
				}

				// At the stored wrong-way intersection, the crossing is described as a turn.
				// describeTurn substitutes the stored wrong street and corrective turn.
				if (atWrongWayIntersection) {
					if (distToPossTurn > NEAR_TURN_OR_INTERSECTION) {
						NavMessage navMessage = new NavMessage(R.string.distanceFromHere);
						navMessage.addParameter(distToPossTurnStr);
						addNavMessage(navMessage);
						addNavMessage(new NavMessage.Space());
					}
					describeTurn(segment);
					if (distToPossTurn < NEAR_TURN_OR_INTERSECTION) {
						describeTurnUncertainty(segment);
					} else {
						addNavMessage(new NavMessage("."));
					}
					toldAboutCorner = true;
					addSpace = true;
					break;
				}

				// After one plain crossing has been described, later crossings 30 m or more ahead
				// are not spoken; they only contribute a refresh point 20 m before them.
				if (toldAboutIntersection &&
				    !(distToPossTurn < TELL_ALL_INTERSECTIONS_WITHIN)) {
					double pathDistForAuto = possTurnDistAlong - PRE_INTERSECTION_AUTO_THRESHOLD;
					if (pathDistForAuto > currentDistAlong) {
						newUpdate.setThresholdIfLower(pathDistForAuto);
					}
					break;
				}

				// Messages until stack.restore() are collected in a fresh list, flattened, passed
				// through the corner and dead-end grammatical transformations, and added back as a
				// single message. The transformations therefore see the whole phrase.
				NavMessageStackWithTransformations stack =
					new NavMessageStackWithTransformations(
					new int[] { R.array.xDistanceFromTheCorner,
					R.array.xAtTheCorner,
					R.array.xDistanceFromTheDeadEnd,
					R.array.xAtTheDeadEnd });
				NavMessage navMessage;
				// Crossings farther than 15 m get "distance from here to the intersection"; nearer
				// ones get the "at or near" wording.
				if (distToPossTurn > NEAR_TURN_OR_INTERSECTION) {
					navMessage = new NavMessage(R.string.distanceFromHereToIntersection);
					navMessage.addParameter(distToPossTurnStr);
				} else {
					navMessage = new NavMessage(R.string.atOrNear);
				}
				addNavMessage(navMessage);
				addNavMessage(new NavMessage.Space());
				describeIntersection(segment, streetName, true);
				addNavMessage(new NavMessage("."));
				stack.restore();

				double nextDistForAuto = DEFAULT_NEXT_THRESHOLD + possTurnDistAlong;
				if (nextDistForAuto > currentDistAlong) {
					newUpdate.setThresholdIfLower(nextDistForAuto);
				}
				double pathDistForAuto = possTurnDistAlong - PRE_INTERSECTION_AUTO_THRESHOLD;
				if (pathDistForAuto > currentDistAlong) {
					newUpdate.setThresholdIfLower(pathDistForAuto);
				}

				toldAboutIntersection = true;
				addSpace = true;
				break;
			}

			default:
				break;
			}

			if (addSpace) {
				addNavMessage(new NavMessage.Space());
			}
		}

		// placeText is null when the geocoder finds nothing, and then no address line is added.
		if (getActivity().enabledNearbyAddressDuringNavigation()) {
			String placeText = describeNearestAddress(currentLocation, false,
					includeCurrentLocation, false);
			if (placeText != null) {
				NavMessage navMessage = new NavMessage(R.string.placeholder);
				navMessage.addParameter(placeText);
				addNavMessage(navMessage);
			}
		}

		NavMessage navMess;
		// Within THRESHOLD_NEAR_DESTINATION (40 m) along the route, the straight-line distance and
		// compass direction to the destination are given. Otherwise the remaining distance along
		// the route is given.
		if (distToEnd < THRESHOLD_NEAR_DESTINATION) {
			Point endpoint = getRoute().getDestination();
			double directionToEnd =
				endpoint.bearingTo(currentLocation);
			String directionStr = Util.getCompassDirectionWord(
					directionToEnd, getActivity());
			double distToDestV = endpoint.distanceTo(currentLocation);
			String distToDest;
			distToDest = Util.formatDistance(getActivity(), distToDestV);
			navMess = new NavMessage(R.string.distAndDirectionFromDest);
			navMess.addParameter(distToDest);
			navMess.addParameter(directionStr);
			navMess.addGrammaticalTransformation(R.array.xCompassDirections);
		} else {
			navMess = new NavMessage(R.string.distFromDest);
			navMess.addParameter(Util.formatDistance(getActivity(), distToEnd));
		}
		addNavMessage(navMess);
	}

	public void describeStartOfRoute(Route route, RouteDescriptionType descType) {
		describeStartOfRoute(route, descType, getNavMessages());
	}

	/**
	 * The start is located at the route's start location, not the current fix, as
	 * describeEntireRoute needs.
	 */
	public void describeStartOfRoute(Route route, RouteDescriptionType descType,
			List<NavMessage> navMessages) {
		LocationOnRoute location = route.getLocationOnRoute(
				route.getStartLocation());
		describeStartOfRoute(location, descType, navMessages);
	}

	public boolean describeStartOfRoute(LocationOnRoute locationOnRoute,
			RouteDescriptionType descType) {
		return describeStartOfRoute(locationOnRoute, descType, getNavMessages());
	}

	/**
	 * Returns false, adding nothing, when no intersection or route segment lies ahead. RD_STREETS
	 * adds the first street-list entry at distance 0. Other types add the "go to the intersection"
	 * sentence with the street, the cross streets ahead, and the compass word for the segment's
	 * bearing.
	 */
	public boolean describeStartOfRoute(LocationOnRoute locationOnRoute,
			RouteDescriptionType descType, List<NavMessage> navMessages) {
		NextIntersection inters = findNextIntersectionOnRoute(
				locationOnRoute);
		if (inters == null) {
			return false;
		}
		RouteSegment segment = inters.getRouteSegment();
		if (segment == null) {
			return false;
		}
		String streetName = segment.getStreetName();
		if (descType == RouteDescriptionType.RD_STREETS) {
			possiblyDescribeStreet(segment, 0.0);
			return true;
		}
		String crossStreets = findNextCrossStreetsOnRoute(locationOnRoute);
		String directionStr = Util.getCompassDirectionWord(segment.getBearing(),
			false, getActivity());
		NavMessage navMess = new NavMessage(R.string.gotoIntersection1);
		navMess.addParameter(getDisplayName(streetName));
		navMess.addParameter(crossStreets);
		navMess.addParameter(directionStr);
		navMess.addGrammaticalTransformation(R.array.xCompassDirections);
		addNavMessage(navMess);
		addNavMessage(new NavMessage.Space());
		return true;
	}

	/**
	 * Describes the whole route from its start. prevDistAlong advances only when an intersection
	 * is announced, so distances over skipped CF_NOTHING intersections add into the next announced
	 * step. Example: a turn at 200 m, nothing at 350 and a turn at 500 gives 300 for the second
	 * step.
	 */
	public void describeEntireRoute(Route route,
			RouteDescriptionType routeDescType, boolean includeCurrentLocation) {
		// Determine if we can give an "as you go" description
		double currentDistAlong = 0.0;
		Location currentLocation = getCurrentLocation();
		boolean haveCurDistAlong = (includeCurrentLocation &&
				currentLocation != null);
		if (haveCurDistAlong) {
			LocationOnRoute location = route.getLocationOnRoute(
					currentLocation);
			currentDistAlong = location.getDistanceAlongPath();
		}

		describeStartOfRoute(route, routeDescType);
		if (routeDescType == RouteDescriptionType.RD_TURNS) {
			addNavMessage(new NavMessage.LineBreak());
		}

		IntersectionFinder finder = route.getIntersectionFinder();
		boolean toldAboutCorner = false;
		boolean toldAboutCurrentLoc = false;
		double prevDistAlong = 0;
		NextIntersection inters;
		for (;;) {
			boolean linebreak = false;
			if (!finder.hasNext()) {
				break;
			}
			if ((inters = finder.next()) == null) {
				break;
			}

			double turnDistAlong = inters.getDistanceAlongPath();
			// When the current location is included, a marker goes in once, just before the first
			// intersection that lies beyond it along the route.
			if (haveCurDistAlong && toldAboutCurrentLoc == false &&
			    currentDistAlong < turnDistAlong) {
				toldAboutCurrentLoc = true;
				addNavMessage(new NavMessage(R.string.indicateCurrentAlongRoute));
				addNavMessage(new NavMessage.LineBreak());
			}
			double distFromPrev = turnDistAlong - prevDistAlong;
			String distFromPrevStr = Util.formatDistance(getActivity(),
					distFromPrev);
			IntersectionType classification = inters.classifyForRoute();
			RouteSegment segment = (RouteSegment)inters.getSegment();
			// In street-list mode every intersection goes to possiblyDescribeStreet, which adds an
			// entry only when the street name changes.
			if (routeDescType == RouteDescriptionType.RD_STREETS) {
				possiblyDescribeStreet(segment, turnDistAlong);
				prevDistAlong = turnDistAlong;
				continue;
			}
			int resID = R.string.nextDistance;
			switch (classification) {
			case CF_NOTHING:
				break;

			case CF_TURN_AT_INTERSECTION:
			case CF_TURN_AT_UNMAPPED_INTERSECTION:
				// resID is reset to the "next distance" wording on each pass; the first announced
				// step uses the "from here" wording instead.
				if (!toldAboutCorner) {
					resID = R.string.distanceFromHere;
				}
				NavMessage navMess = new NavMessage(resID);
				navMess.addParameter(distFromPrevStr);
				addNavMessage(navMess);
				addNavMessage(new NavMessage.Space());
				describeTurn(segment);
				linebreak = true;
				prevDistAlong = turnDistAlong;
				toldAboutCorner = true;
				break;

			case CF_TURN_ALONG_STREET:
			case CF_TURN_ALONG_UNNAMED_STREET:
				if (!toldAboutCorner) {
					resID = R.string.distanceFromHere;
				}
				navMess = new NavMessage(resID);
				navMess.addParameter(distFromPrevStr);
				addNavMessage(navMess);
				addNavMessage(new NavMessage.Space());
				describeTurnAlongStreet(segment);
				linebreak = true;
				prevDistAlong = turnDistAlong;
				toldAboutCorner = true;
				break;

			case CF_NO_TURN_BUT_NAME_CHANGED:
			case CF_NAME_CHANGE_AT_INTERSECTION:
				if (!toldAboutCorner) {
					resID = R.string.distanceFromHere;
				}
				navMess = new NavMessage(resID);
				navMess.addParameter(distFromPrevStr);
				addNavMessage(navMess);
				addNavMessage(new NavMessage.Space());
				describeStreetNameChange(segment);
				linebreak = true;
				prevDistAlong = turnDistAlong;
				toldAboutCorner = true;
				break;

			case CF_GO_STRAIGHT_AT_FORK:
				if (!toldAboutCorner) {
					resID = R.string.distanceFromHere;
				}
				navMess = new NavMessage(resID);
				navMess.addParameter(distFromPrevStr);
				addNavMessage(navMess);
				addNavMessage(new NavMessage.Space());
				describeTurn(segment);
				linebreak = true;
				prevDistAlong = turnDistAlong;
				toldAboutCorner = true;
				break;

			default:
				break;
			}

			if (linebreak) {
				addNavMessage(new NavMessage.LineBreak());
			}
		}

		// Describe where the destination lies along the last segment
		RouteSegment lastSegment = route.getLastSegment();
		Point endPoint = lastSegment.getEnd();
		Point destination = route.getDestination();
		boolean destOnRight = false;
		boolean destOnLeft = false;
		// Same side test as in generateNavMessages, from the last segment's start to the
		// destination. A difference of exactly 0 or 90 degrees or more marks neither side.
		if (endPoint != null && destination != null) {
			// Figure out which way the destination's on
			double bearingLastSeg = lastSegment.getBearing();
			double bearingToDest = lastSegment.getStart().
				bearingTo(destination);
			double diff = Util.normalizeBearingSigned(bearingToDest -
					bearingLastSeg);
			if (diff < 0 && diff > -90) {
				destOnLeft = true;
			}
			if (diff > 0 && diff < 90) {
				destOnRight = true;
			}
		}

		double lastDistFromPrev = route.getTotalLength() - prevDistAlong;

		// Street-list mode ends by filling in the final entry's distance with the route's total
		// length, and adds no closing sentences.
		if (routeDescType == RouteDescriptionType.RD_STREETS) {
			updateLastStreetDistance(route.getTotalLength());
			return;
		}

		/*
		 * Tell how much remains before the destination.
		 */
		NavMessage navMess = new NavMessage(R.string.lastStretchDistance);
		String distStr = Util.formatDistance(getActivity(),
				lastDistFromPrev);
		navMess.addParameter(distStr);
		addNavMessage(navMess);

		/*
		 * Tell on which side the destination is.
		 */
		if (destOnRight) {
			addNavMessage(new NavMessage(R.string.destinationOnRight));
		}
		if (destOnLeft) {
			addNavMessage(new NavMessage(R.string.destinationOnLeft));
		}

		// Tell how long the full route is
		addNavMessage(new NavMessage.LineBreak());
		navMess = new NavMessage(R.string.routeLength);
		navMess.addParameter(
				Util.formatDistance(getActivity(), route.getTotalLength()));
		addNavMessage(navMess);
	}

	protected void describeTurn(RouteSegment firstSegment) {
		describeTurn(firstSegment, getNavMessages());
	}

	/**
	 * At the stored wrong-way intersection the user approaches on the wrong street, so the stored
	 * street and corrective angle replace the route's own. Fork advice is given only for the
	 * normal case, before the turn sentence.
	 */
	protected void describeTurn(RouteSegment firstSegment,
			List<NavMessage> navMessageList) {
		String fromStreet = firstSegment.getStreetName();
		String toStreet = firstSegment.getNextSegment().getStreetName();
		double turnAngle = firstSegment.getTurnAtEnd();
		if (isWrongWayIntersection(firstSegment)) {
			fromStreet = getWrongTurnStreet();
			turnAngle = getWrongTurnCorrectiveTurn();
		} else {
			describePossibleFork(firstSegment);
		}
		describeTurn(fromStreet, toStreet, turnAngle, TurnMode.Imperative);
	}

	/**
	 * Parameters of the entry, in order: display name, a distance-text slot later filled by
	 * possiblyUpdateLastStreetDistance, the numeric distance from the start, the street ID and the
	 * start point ID. The last two are added after the message is in the list; the list holds the
	 * same object, so they still appear in it.
	 */
	public void possiblyDescribeStreet(RouteSegment segment, double distFromStart) {
		String streetName = getDisplayName(segment.getStreetName());
		// Besides answering, this call writes the previous entry's distance text when the name
		// differs. A repeated name returns false and adds nothing.
		if (isNewStreetName(streetName, distFromStart) == false) {
			return;
		}
		long streetID = tryGetStreetID(segment, getMapDatabase());
		NavMessage navMess = new NavMessage(R.string.RDSstreetName);
		navMess.addParameter(streetName);
		navMess.addParameter("");
		navMess.addParameter(distFromStart);
		addNavMessage(navMess);
		navMess.addParameter(streetID);
		Point startPoint = segment.getStart();
		navMess.addParameter(startPoint.getPointID());
		addNavMessage(new NavMessage.LineBreak());
	}

	/**
	 * Matches the segment's end to a map point, then looks up the ID of the street with that name
	 * through that point.
	 */
	public static long tryGetStreetID(RouteSegment segment,
			MapDatabase mapDatabase) {
		String streetName = segment.getStreetName();
		Point endPoint = segment.getEnd();
		Point point = mapDatabase.getMapPoint(endPoint);
		return mapDatabase.getStreetIdFromStreetNameAndPoint(
				streetName, point);
	}

	public void updateLastStreetDistance(double distFromStart) {
		possiblyUpdateLastStreetDistance(false, null, distFromStart);
	}

	public boolean isNewStreetName(String checkStreetName, double distFromStart) {
		return possiblyUpdateLastStreetDistance(true, checkStreetName,
				distFromStart);
	}

	/**
	 * Returns true when the caller should treat the street as new, including when there is no
	 * earlier street entry. With checking on, a name equal to the last entry's returns false with
	 * no update. Otherwise, if the last entry has its distance parameter, its second parameter is
	 * set to the formatted gap followed by a space. Example: last entry at 0 and a new street at
	 * 250 gives the last entry "250" in the display format.
	 */
	public boolean possiblyUpdateLastStreetDistance(boolean bCheckStreetName,
			String checkStreetName, double distFromStart) {
		NavMessage navMess = getMostRecentStreetNavMessage();
		if (navMess == null) {
			return true;
		}
		List<Object> messageParams = navMess.getMessageParams();
		if (messageParams == null) {
			return true;
		}
		int numParams = messageParams.size();
		if (numParams < 1) {
			return true;
		}

		if (bCheckStreetName) {
			Object param = messageParams.get(0);
			if (!(param instanceof String)) {
				return true;
			}
			String string = (String)param;
			if (string.equals(checkStreetName)) {
				return false;
			}
		}

		if (numParams >= 3) {
			Object param = messageParams.get(2);
			if (!(param instanceof Number)) {
				return true;
			}
			Number number = (Number)param;
			double prevDistFromStart = number.doubleValue();
			double distance = distFromStart - prevDistFromStart;
			String distFromPrevStr = Util.formatDistance(getActivity(), distance);
			messageParams.set(1, distFromPrevStr + " ");
		}

		return true;
	}

	/**
	 * Scans from the end, so the latest street-list entry is found first; null when there is none.
	 */
	public NavMessage getMostRecentStreetNavMessage() {
		List<NavMessage> navMessages = getNavMessages();
		if (navMessages == null) {
			return null;
		}

		int numMessages = navMessages.size();
		if (numMessages == 0) {
			return null;
		}

		for (int iii = numMessages - 1;  iii >= 0;  iii--) {
			NavMessage navMess = navMessages.get(iii);
			int resourceID = navMess.getResourceID();
			if (resourceID == R.string.RDSstreetName) {
				return navMess;
			}
		}

		return null;  // not found
	}

	/**
	 * Resets the shared message list, so any messages being built by another caller are discarded.
	 */
	public static String getTurnDescription(Context context, String fromStreet,
			String toStreet, double turnAngle) {

		initNavMessageList();
		describeTurn(fromStreet, toStreet, turnAngle, TurnMode.Imperative);
		return textFromMessages(context);
	}

	/**
	 * Under MAX_STRAIGHT_AHEAD (10 degrees) the wording is "go straight". A real turn between two
	 * equal names (case ignored), or between two null names, is described as a turn along one
	 * street. Other turns get a verb and adverb chosen by size, and left or right by sign,
	 * positive meaning right. Example: -75 gives left with the normal-turn verb and no adverb.
	 */
	protected static void describeTurn(String fromStreet, String toStreet,
			double turnAngle, TurnMode turnMode) {
		boolean sameStreet;
		boolean goStraight;
		double absAngle = Math.abs(turnAngle);
		if (absAngle < MAX_STRAIGHT_AHEAD) {
			goStraight = true;
		} else {
			goStraight = false;
		}
		sameStreet = fromStreet == null && toStreet == null ||
			fromStreet != null && toStreet != null &&
			fromStreet.equalsIgnoreCase(toStreet);

		if (!goStraight && sameStreet) {
			describeTurnAlongStreet(fromStreet, turnAngle, turnMode);
		} else {
			NavMessage navMess;
			if (goStraight) {
				int resID;
				switch (turnMode) {
				case DidWrong:
					resID = R.string.didWrongDescribeGoStraight;
					break;
				case ShouldHaveDone:
					resID = R.string.shouldHaveDescribeGoStraight;
					break;
				default:
					resID = R.string.describeGoStraight;
					break;
				}
				navMess = new NavMessage(resID);
				navMess.addParameter(getDisplayName(toStreet));
			} else {
				String directionStr = getTurnDirectionWord(turnAngle > 0);
				String verbStr = getTurnVerb(turnAngle, turnMode);
				String adverbStr = getTurnAdverb(turnAngle);

				int resID;
				switch (turnMode) {
				case DidWrong:
					resID = R.string.describeTurn;
					break;
				case ShouldHaveDone:
					resID = R.string.describeTurn;
					break;
				default:
					resID = R.string.describeTurn;
					break;
				}
				navMess = new NavMessage(resID);
				navMess.addParameter(verbStr);
				navMess.addParameter(directionStr);
				navMess.addParameter(getDisplayName(fromStreet));
				navMess.addParameter(getDisplayName(toStreet));
				navMess.addParameter(adverbStr);
			}

			addNavMessage(navMess);
		}
	}

	/**
	 * Compares the GPS heading with the bearings before and after the turn. Example: segment 0 and
	 * next 90. Heading 85 gives differences 85 and 5, so "probably did already". Heading 3 gives 3
	 * and 87, so only a period. Heading 45 gives 45 and 45, too close to call, so "not sure".
	 */
	protected void describeTurnUncertainty(Segment segment) {
		double cBearing = segment.getBearing();
		double nBearing = segment.getNextSegment().getBearing();
		boolean madeTurn = probablyMadeTurn(cBearing, nBearing);
		boolean didNotTurn = probablyDidNotMakeTurn(cBearing, nBearing);
		if (madeTurn) {
			addNavMessage(new NavMessage(R.string.youProbablyDidAlready));
		} else if (didNotTurn) {
			addNavMessage(new NavMessage("."));
		} else {
			addNavMessage(new NavMessage(R.string.notSureIfYouTurned));
		}
	}

	protected void describePossibleFork(RouteSegment segment) {
		double turnAngle = segment.getTurnAtEnd();
		double turnFromBearing = 0;
		describePossibleFork(segment, turnAngle, turnFromBearing);
	}

	/**
	 * Angles are made relative to turnFromBearing, which is 0 from the one-argument form, so they
	 * stay relative to the approach. Every branch within MAX_FORK_ANGLE (45 degrees) is counted,
	 * including the route's own when the corner lists it, and only exactly two make a fork.
	 * oneIsLeftFork is set when some branch lies more than FORK_EPSILON (3 degrees) further right
	 * than the route's turn. Example: route turn -15 and another branch at +20 give "take the left
	 * fork".
	 */
	protected void describePossibleFork(
		RouteSegment segment, double turnAngle, double turnFromBearing) {

		/*
		 * Only a slight turn can be part of a fork.
		 */
		turnAngle = Util.normalizeBearingSigned(turnAngle - turnFromBearing);
		if (isPossibleFork(turnAngle) == false) {
			// No fork
			return;
		}

		/*
		 * Are there other roads forming a fork?
		 */
		StreetCorner intersection = segment.getStreetCorner();
		if (intersection == null) {
			return;
		}
		Set<String> crossStreetNames = intersection.getStreetNames();
		if (crossStreetNames == null) {
			return;
		}
		int forkCount = 0;
		Iterator<String> streetNames = crossStreetNames.iterator();
		boolean oneIsLeftFork = false;
		while (streetNames.hasNext()) {
			String streetName = streetNames.next();
			SortedSet<Double> angles = intersection.getStreetAngles(streetName);
			for (double angle : angles) {
				angle = Util.normalizeBearingSigned(angle - turnFromBearing);
				if (isPossibleFork(angle) == false) {
					continue;  // skip this one
				}
				forkCount++;
				if (angle > turnAngle && angle - turnAngle > FORK_EPSILON) {
					oneIsLeftFork = true;
				}
			}
		}

		/*
		 * Only a two-way fork is described, telling which branch
		 * to take.
		 */
		if (forkCount != 2) {
			return;
		}

		int resID;
		if (oneIsLeftFork) {
			resID = R.string.takeLeftFork;
		} else {
			resID = R.string.takeRightFork;
		}

		addNavMessage(new NavMessage(resID));
		addNavMessage(new NavMessage.Space());
	}

	/**
	 * The bound is inclusive, so exactly 45 degrees still counts.
	 */
	public static boolean isPossibleFork(double turnAngle) {
		return Math.abs(turnAngle) <= MAX_FORK_ANGLE;
	}

	protected void describeTurnAlongStreet(RouteSegment segment) {
		String streetName = segment.getStreetName();
		double turnAngle = segment.getTurnAtEnd();
		describeTurnAlongStreet(streetName, turnAngle, TurnMode.Imperative);
	}

	/**
	 * All three modes share one resource; only the verb from getTurnVerb changes with the mode.
	 */
	protected static void describeTurnAlongStreet(String streetName,
			double turnAngle, TurnMode turnMode) {
		String directionStr = getTurnDirectionWord(turnAngle > 0);
		String verbStr = getTurnVerb(turnAngle, turnMode);
		int resID;
		switch (turnMode) {
		case DidWrong:
			resID = R.string.describeTurnAlongStreet;
			break;
		case ShouldHaveDone:
			resID = R.string.describeTurnAlongStreet;
			break;
		default:
			resID = R.string.describeTurnAlongStreet;
			break;
		}
		NavMessage navMess = new NavMessage(resID);
		navMess.addParameter(verbStr);
		navMess.addParameter(directionStr);
		navMess.addParameter(getDisplayName(streetName));
		addNavMessage(navMess);
	}

	/*
	 * Name all streets at the intersection if the segment's street
	 * differs from fromStreet, otherwise only the cross streets.
	 */
	protected void describeIntersection(
			RouteSegment firstSegment, String fromStreet,
			boolean describeAnomalies) {
		String currentStreet = firstSegment.getStreetName();
		boolean nameAllStreets = currentStreet != null &&
		    !currentStreet.equals(fromStreet);
		StreetCorner intersection = firstSegment.getStreetCorner();
		Collection<String> crossStreets = null;
		if (nameAllStreets) {
			crossStreets = new ArrayList<String>(
					intersection.getStreetNames());
		} else {
			crossStreets = firstSegment.getCrossStreets();
		}
		String crossStreetsStr = concatenateCrossStreetNames(crossStreets);
		NavMessage navMess =
			new NavMessage(R.string.describeIntersection);
		navMess.addParameter(crossStreetsStr);
		addNavMessage(navMess);
		if (describeAnomalies) {
			describe5orMore(intersection);
			describeIntersectionAnomalies(intersection, currentStreet);
		}
	}

	/**
	 * Fork advice, when it applies, comes before the name-change sentence. A missing new name is
	 * replaced with the unnamed-street word.
	 */
	protected void describeStreetNameChange(RouteSegment segment) {
		String prevStreetName = segment.getStreetName();
		String nextStreetName = segment.getNextSegment().getStreetName();
		if (nextStreetName == null) {
			nextStreetName = getUnnamedStreetName();
		}

		describePossibleFork(segment);

		NavMessage navMess = new NavMessage(R.string.describeStreetNameChange);
		navMess.addParameter(getDisplayName(prevStreetName));
		navMess.addParameter(getDisplayName(nextStreetName));
		addNavMessage(navMess);
	}

	/**
	 * Null or empty names become the unnamed-street word. A name equal to the roundabout code
	 * becomes the translated roundabout word; this comparison is case-sensitive.
	 */
	public static String getDisplayName(String streetName) {
		String returnName;
		if (streetName == null || streetName.length() == 0) {
			returnName = getUnnamedStreetName();
		} else if (streetName.equals(getCodeForRoundabout())) {
			returnName = getTranslationForRoundabout();
		} else {
			returnName = streetName;
		}
		return returnName;
	}

	public static String getUnnamedStreetName() {
		return new NavMessage(R.string.unnamedStreet).toString();
	}

	public static String getCodeForRoundabout() {
		return new NavMessage(R.string.codeForRoundabout).toString();
	}

	public static String getTranslationForRoundabout() {
		return new NavMessage(R.string.roundabout).toString();
	}

	/**
	 * A comma goes after every name except the last two, and the localized "and" goes between the
	 * last two. Examples: A, B, C gives "A, B and C"; A, B gives "A and B"; a single name stands
	 * alone; an empty collection gives "".
	 */
	public static String concatenateCrossStreetNames(
		Collection<String> crossStreets) {
		int cSizem2 = crossStreets.size() - 2;
		String crossStreetsStr = "";
		Resources resources = Util.getContext().getResources();
		String and = resources.getString(R.string.and);
		int index = 0;
		for (String crossStreet : crossStreets) {
			crossStreetsStr += crossStreet;
			if (index < cSizem2) {
				crossStreetsStr += ", ";
			}
			if (index == cSizem2) {
				crossStreetsStr += " " + and + " ";
			}
			index++;
		}
		return crossStreetsStr;
	}

	protected String findNextCrossStreetsOnRoute(LocationOnRoute cLocationOnRoute) {
		NextIntersection inters = findNextIntersectionOnRoute(cLocationOnRoute);
		if (inters == null) {
			return null;
		}
		RouteSegment firstSegment = inters.getRouteSegment();
		if (firstSegment == null) {
			return null;
		}
		Collection<String> crossStreets = firstSegment.getCrossStreets();
		return concatenateCrossStreetNames(crossStreets);
	}

	/**
	 * Uses the GPS heading when there is one, otherwise the travel bearing. Under
	 * PROBABLY_CORRECT_DIRECTION_THRESHOLD (20 degrees) off the better direction it says "keep
	 * going"; over PROBABLY_TURN_AROUND_THRESHOLD (160) it says "turn around"; in between it adds
	 * nothing but the leading space. Example: heading 10 and better direction 200 normalize to
	 * -190, or 170 in absolute value, so "turn around".
	 */
	protected void suggestTurnAround(double betterDirection,
		boolean directionKnown, double currentBearing,
		boolean previousBearingKnown, double previousBearing) {
		NavMessage.Space space = new NavMessage.Space();
		addNavMessage(space);
		if (!directionKnown && !previousBearingKnown) {
			addNavMessage(new NavMessage(R.string.tryTurningAround));
			addNavMessage(space);
		} else {
			double bearing;
			if (directionKnown) {
				bearing = currentBearing;
			} else {
				bearing = previousBearing;
			}
			double turnAngle = Util.normalizeBearingSigned(
				bearing - betterDirection);
			double absAngle = Math.abs(turnAngle);
			if (absAngle < PROBABLY_CORRECT_DIRECTION_THRESHOLD) {
				addNavMessage(new NavMessage(R.string.keepGoing));
				addNavMessage(space);
				return;
			}
			if (absAngle > PROBABLY_TURN_AROUND_THRESHOLD) {
				addNavMessage(new NavMessage(R.string.turnAround));
				addNavMessage(space);
			}
		}
	}

	/**
	 * Applies only past the first segment, within 15 m after the previous segment's end (exactly
	 * 15 still counts), and only when that end is a real intersection. The passed location is
	 * changed in place.
	 */
	public boolean backupIfRightAfterIntersection(LocationOnRoute locationOnRoute) {
		if (locationOnRoute.getSegmentNumber() == 0) {
			return false;
		}
		double distFromPrevSegment = locationOnRoute.getDistanceAlongSegment();
		if (distFromPrevSegment > NEAR_TURN_OR_INTERSECTION) {
			// Not near the last intersection
			return false;
		}

		if (!locationOnRoute.getSegment().getPreviousSegment().getEndIsIntersection()) {
			return false;
		}

		locationOnRoute.backupToPreviousSegment();
		return true;
	}

	/**
	 * Returns the current segment when its end is under 15 m ahead, the previous segment when the
	 * location is under 15 m past its end, and otherwise null. On the first segment only the first
	 * test can succeed.
	 */
	public RouteSegment nearEndOfSegment(LocationOnPath locationOnRoute) {
		double distToEnd = locationOnRoute.getDistanceToSegmentEnd();
		if (distToEnd < NEAR_TURN_OR_INTERSECTION) {
			return (RouteSegment)locationOnRoute.getSegment();
		}

		// Not near end of current segment.

		if (locationOnRoute.getSegmentNumber() == 0) {
			return null;
		}
		double distFromPrevSegment = locationOnRoute.getDistanceAlongSegment();
		if (distFromPrevSegment >= NEAR_TURN_OR_INTERSECTION) {
			// Not near the beginning of the segment
			return null;
		}

		return (RouteSegment)locationOnRoute.getSegment().getPreviousSegment();	// yes, near end
	}

	/**
	 * Both this and probablyDidNotMakeTurn answer false when the heading's distances to the two
	 * bearings differ by less than MIN_TURN_DELTA_DELTA (10 degrees). This one then needs the
	 * heading within MAX_TURN_DELTA (10) of the new bearing.
	 */
	public boolean probablyMadeTurn(double cBearing, double nBearing) {
		boolean directionKnown = isDirectionKnown();
		if (!directionKnown) {
			return false;
		}

		double curBearing = getCurrentBearing();
		double CtoC =
			Math.abs(Util.normalizeBearingSigned(cBearing - curBearing));
		double CtoN =
			Math.abs(Util.normalizeBearingSigned(nBearing - curBearing));
		double turnDeltaDelta = Math.abs(CtoC - CtoN);
		if (turnDeltaDelta < MIN_TURN_DELTA_DELTA) {
			return false;  // indecision
		}

		return CtoN < MAX_TURN_DELTA;
	}

	/**
	 * Same indecision rule; then the heading must be within 10 degrees of the bearing before the
	 * turn.
	 */
	public boolean probablyDidNotMakeTurn(double cBearing, double nBearing) {
		boolean directionKnown = isDirectionKnown();
		if (!directionKnown) {
			return false;
		}

		double curBearing = getCurrentBearing();
		double CtoC = Math.abs(Util.normalizeBearingSigned(cBearing - curBearing));
		double CtoN = Math.abs(Util.normalizeBearingSigned(nBearing - curBearing));
		double turnDeltaDelta = Math.abs(CtoC - CtoN);
		if (turnDeltaDelta < MIN_TURN_DELTA_DELTA) {
			return false;  // indecision
		}

		return CtoC < MAX_TURN_DELTA;
	}

	public static String getTurnDirectionWord(boolean bTurnDirectionIsRight) {
		Context context = Util.getContext();
		Resources resources = context.getResources();
		int resourceID = bTurnDirectionIsRight ? R.string.right : R.string.left;
		return resources.getString(resourceID);
	}

	/**
	 * Bands by absolute angle: under 10 no turn, under 30 very slight, under 60 bear, over 120
	 * sharp, otherwise (60 to 120 inclusive) a normal turn. Each mode picks its own wording.
	 * Example: 130 gives the sharp-turn verb.
	 */
	public static String getTurnVerb(double turnAngle, TurnMode mode) {	
		int resourceID;
		double absAngle = Math.abs(turnAngle);
		switch (mode) {
		case DidWrong:
			if (absAngle < MAX_STRAIGHT_AHEAD) {
				resourceID = R.string.didWrongNoTurn;
			} else if (absAngle < MAX_SLIGHT_TURN) {
				resourceID = R.string.didWrongVerySlightTurn;
			} else if (absAngle < MAX_BEAR) {
				resourceID = R.string.didWrongBear;
			} else if (absAngle > MIN_SHARP_TURN) {
				resourceID = R.string.didWrongSharpTurn;
			} else {
				resourceID = R.string.didWrongNormalTurn;
			}
			break;

		case ShouldHaveDone:
			if (absAngle < MAX_STRAIGHT_AHEAD) {
				resourceID = R.string.shouldHaveNoTurn;
			} else if (absAngle < MAX_SLIGHT_TURN) {
				resourceID = R.string.shouldHaveVerySlightTurn;
			} else if (absAngle < MAX_BEAR) {
				resourceID = R.string.shouldHaveBear;
			} else if (absAngle > MIN_SHARP_TURN) {
				resourceID = R.string.shouldHaveSharpTurn;
			} else {
				resourceID = R.string.shouldHaveNormalTurn;
			}
			break;

		default:
			if (absAngle < MAX_STRAIGHT_AHEAD) {
				resourceID = R.string.noTurn;
			} else if (absAngle < MAX_SLIGHT_TURN) {
				resourceID = R.string.verySlightTurn;
			} else if (absAngle < MAX_BEAR) {
				resourceID = R.string.bear;
			} else if (absAngle > MIN_SHARP_TURN) {
				resourceID = R.string.sharpTurn;
			} else {
				resourceID = R.string.normalTurn;
			}
			break;
		} 

		Context context = Util.getContext();
		Resources resources = context.getResources();
		return resources.getString(resourceID);
	}

	/**
	 * Only the very-slight band (10 up to 30) and the sharp band (over 120) carry an adverb; every
	 * other angle gets the empty-adverb resource.
	 */
	public static String getTurnAdverb(double turnAngle) {	
		int resourceID = R.string.turnAdverbNone;
		double absAngle = Math.abs(turnAngle);
		if (absAngle < MAX_STRAIGHT_AHEAD) {
			// Leave it empty
		} else if (absAngle < MAX_SLIGHT_TURN) {
			resourceID = R.string.turnAdverbSlight;
		} else if (absAngle < MAX_BEAR) {
			resourceID = R.string.turnAdverbNone;
		} else if (absAngle > MIN_SHARP_TURN) {
			resourceID = R.string.turnAdverbSharp;
		} else {
			resourceID = R.string.turnAdverbNone;
		}

		Context context = Util.getContext();
		Resources resources = context.getResources();
		return resources.getString(resourceID);
	}

	/**
	 * With pending conditions from a previous update, their goingBackwards judgement decides
	 * alone. Without them, the heading must differ from the route's bearing by more than
	 * THRESHOLD_WRONG_WAY (135 degrees). Example: heading 10 against route 180 gives 170, so wrong
	 * way.
	 */
	public boolean probablyGoingTheWrongWay(LocationOnRoute locationOnRoute,
		NavAutoUpdate pendingCondition, double bearingAlongPath) {
		if (pendingCondition != null) {
			return pendingCondition.goingBackwards(locationOnRoute);
		}

		boolean directionKnown = isDirectionKnown();
		if (!directionKnown) {
			return false;  // uncertain
		}

		double currentBearing = getCurrentBearing();

		// Is the current direction really the wrong way?
		double turnAngle =
			Util.normalizeBearingSigned(currentBearing - bearingAlongPath);
		return Math.abs(turnAngle) > THRESHOLD_WRONG_WAY;
	}

	/**
	 * Diagnoses a turn onto a wrong street. This needs at least 20 m off the route, and a nearby
	 * route intersection with another street branch pointing toward the user. The winner decides
	 * the messages and is stored with setWrongWay for the following updates.
	 */
	protected boolean wrongTurn(LocationOnRoute currentLocation,
		Location currentLocPt, boolean directionKnown, double curBearing,
		boolean previousBearingKnown, double previousBearing,
		NavAutoUpdate pendingCondition, NavAutoUpdate newUpdate) {

		/*
		 * Did the user turn onto a wrong street at an intersection
		 * of the route?
		 */
		double offCourseDistance = currentLocation.getDistanceFromSegment();
		if (offCourseDistance < LATERAL_OFF_COURSE_TOLERANCE) {
			return false;
		}
		IntersectionFinder finder = getRoute().getIntersectionFinder();
		NextIntersection bestIntersection = null;
		String bestStreetName = null;
		double bestWrongStreetDist = Double.POSITIVE_INFINITY;
		double bestTurnAngle = 0.0;
		double bestDistToPoint = Double.POSITIVE_INFINITY;
		while (finder.hasNext()) {
			NextIntersection possIntersection = finder.next();
			if (possIntersection == null) {
				break;
			}

			// Only intersections where the route turns, changes name, forks or crosses are
			// candidates; turns along a street and unmapped intersections are skipped.
			IntersectionType classification = possIntersection.classifyForRoute();
			switch (classification) {
			case CF_TURN_AT_INTERSECTION:
			case CF_NO_TURN_BUT_NAME_CHANGED:
			case CF_NAME_CHANGE_AT_INTERSECTION:
			case CF_GO_STRAIGHT_AT_FORK:
			case CF_INTERSECTION:
				break;

			default:
				continue;
			}
			if (!nearbyIntersectionForWrongTurn(possIntersection,
			     currentLocation, currentLocPt)) {
				continue;  // not very close by
			}

			RouteSegment segment = possIntersection.getRouteSegment();
			if (segment == null) {
				continue;
			}
			double turnOnRoute = segment.getTurnAtEnd();
			double bearingApproachingIntersection = segment.getBearing();

			Point intersectionPoint =
				possIntersection.getIntersectionPoint();
			double distToPoint =
				intersectionPoint.distanceTo(currentLocPt);

			StreetCorner isec =
				possIntersection.getIntersectionStreetCorner();

			// Direction from the intersection to the current
			// location, relative to the route's approach
			double turnToLocation = Util.normalizeBearingSigned(
				intersectionPoint.bearingTo(currentLocPt) -
				bearingApproachingIntersection);

			// Check every other street at this intersection
			Iterator<String> streets = isec.getStreetNames().iterator();
			while (streets.hasNext()) {
				String otherStreetName = streets.next();
				SortedSet<Double> angles = isec.
					getStreetAngles(otherStreetName);
				for (double turnOntoOtherStreet : angles) {
					// Skip the turn the route makes
					double errorFromCorrectBearing =
						Math.abs(Util.
						normalizeBearingSigned(turnOntoOtherStreet -
						turnOnRoute));
					// Branches within SAME_TURN_EPSILON_ANGLE (5 degrees) of the route's own turn,
					// or within REVERSE_DIRECTION_EPSILON_ANGLE (5) of straight back the way the
					// route came, cannot be the wrong street.
					if (errorFromCorrectBearing <
					    SAME_TURN_EPSILON_ANGLE) {
						continue;
					}

					// Skip going back the way the route came
					double reverseCurrentDirection = 180.0;
					errorFromCorrectBearing =
						Math.abs(Util.
						normalizeBearingSigned(
						reverseCurrentDirection -
						turnOntoOtherStreet));
					if (errorFromCorrectBearing <
					    REVERSE_DIRECTION_EPSILON_ANGLE) {
						continue;
					}

					// Does this street lead toward the
					// current location?
					errorFromCorrectBearing = 
						Math.abs(Util.
						normalizeBearingSigned(
						turnToLocation -
						turnOntoOtherStreet));
					// The branch must point within WRONG_TURN_MAX_TOLERANCE (40 degrees) of the
					// direction to the user.
					if (errorFromCorrectBearing >
					    WRONG_TURN_MAX_TOLERANCE) {
						continue;
					}

					// Distance of the current location
					// from that street
					double disparityFromPerp =
						Math.sin(Util.toRadians(
						errorFromCorrectBearing));
					double wrongStreetDist =
						Math.abs(disparityFromPerp *
						distToPoint);

					// Error distance plausible?
					if (wrongStreetDist >=
					    currentLocation.getDistanceFromSegment()) {
						continue;
					}

					// A later candidate replaces the best only when it is no worse on at least one
					// measure and not much worse on either: less than 10 m more off its street and
					// less than 40 m farther from its intersection.
					if (bestIntersection != null) {
						boolean closer = wrongStreetDist <=
						    bestWrongStreetDist ||
						    distToPoint <= bestDistToPoint;
						boolean notMuchFarther = wrongStreetDist <
						    bestWrongStreetDist + 10.0 &&
						    distToPoint < bestDistToPoint + 40.0;
						if (!closer || !notMuchFarther) {
							continue;
						}
					}

					bestIntersection = possIntersection;
					bestStreetName = otherStreetName;
					bestWrongStreetDist = wrongStreetDist;
					bestTurnAngle = turnOntoOtherStreet;
					bestDistToPoint = distToPoint;
				}
			}
		}

		if (bestIntersection == null) {
			return false;
		}

		RouteSegment routeSegment = bestIntersection.getRouteSegment();
		String fromStreet = routeSegment.getStreetName();
		String routeToStreet = routeSegment.getNextSegment().getStreetName();
		double turnOnRoute = routeSegment.getTurnAtEnd();
		Point intersectionPt = bestIntersection.getIntersectionPoint();
		double directionToIntersection = currentLocPt.
			bearingTo(intersectionPt.makeLocation());
		// The turn from the wrong street back onto the route: the route's turn minus the wrong
		// branch angle minus 180, normalized. Example: the route goes straight (0) and the user
		// took a right branch (+90); -270 normalizes to 90, so a right turn when coming back.
		double correctiveTurn =
			Util.normalizeBearingSigned(turnOnRoute - bestTurnAngle - 180.0);

		newUpdate.setThresholdIfLower(bestIntersection.
			getDistanceAlongPath() + DEFAULT_NEXT_THRESHOLD);

		NavMessage navMess;
		// The same diagnosis as last time gets only a reminder. The distance from the route in the
		// previous conditions is compared: shrinking means "keep going", otherwise "turn around".
		if (sameWrongTurn(correctiveTurn) && isWrongTurnMode()) {
			/*
			 * Reminder to turn around, etc.
			 */
			double was = pendingCondition.getDistanceFromRoute();
			int resID;
			if (currentLocation.getDistanceFromSegment() < was) {
				resID = R.string.keepGoing;
			} else {
				resID = R.string.turnAround;
			}

			navMess = new NavMessage(resID);
			addNavMessage(navMess);
			addNavMessage(new NavMessage.Space());
		} else {
			// A first wrong turn gets the full explanation of the turn made and the turn that
			// should have been made. A wrong turn different from the stored one gets a shorter
			// message. Both end with turn-around advice toward the intersection.
			if (!isWrongTurnMode()) {
				addNavMessage(new NavMessage(R.string.wrongTurn));
				addNavMessage(new NavMessage.Space());
				describeTurn(fromStreet, bestStreetName,
					bestTurnAngle, TurnMode.DidWrong);
				addNavMessage(new NavMessage(R.string.correctTurn));
				addNavMessage(new NavMessage.Space());
				describeTurn(fromStreet, routeToStreet, turnOnRoute,
					TurnMode.ShouldHaveDone);
				addNavMessage(new NavMessage("."));
			} else {
				// Made another wrong turn
				addNavMessage(new NavMessage(R.string.differentWrongTurn));
			}

			suggestTurnAround(directionToIntersection, directionKnown,
				curBearing, previousBearingKnown, previousBearing);
		}

		// Builds "go back N to <intersection>" as one transformed phrase. Passing the wrong street
		// as fromStreet makes describeIntersection name every street at the corner.
		NavMessageStack saved =
			new NavMessageStackWithTransformations(
			new int[] {R.array.xMovingToTheCorner});
		double distance = intersectionPt.distanceTo(currentLocPt);
		String distText = Util.formatDistance(getActivity(), distance);
		navMess = new NavMessage(R.string.goBackAfterWrongTurn);
		navMess.addParameter(distText);
		addNavMessage(navMess);
		addNavMessage(new NavMessage.Space());
		describeIntersection(routeSegment, bestStreetName, false);
		saved.restore();
		addNavMessage(new NavMessage.Space());

		addNavMessage(new NavMessage(R.string.makeCorrectiveTurn));
		addNavMessage(new NavMessage.Space());
		describeTurn(bestStreetName, routeToStreet,
			correctiveTurn, TurnMode.Imperative);

		// The corrective angle stored here is what sameWrongTurn compares against on the next fix.
		setWrongWay(routeSegment, bestStreetName,
			routeToStreet, correctiveTurn);

		return true;
	}

	/**
	 * Both the distance along the route to the intersection and the straight-line distance must be
	 * under WRONG_TURN_MAX_DISTANCE_FACTOR (2) times the off-route distance. Example: 30 m off
	 * allows up to 60 m.
	 */
	protected boolean nearbyIntersectionForWrongTurn(
		NextIntersection possIntersection, LocationOnRoute locOnRoute,
		Location currentLocPt) {

		double offRouteDist = locOnRoute.getDistanceFromSegment();
		double pathDistToIntersection = possIntersection.distanceToIntersection(locOnRoute);

		Point point = possIntersection.getIntersectionPoint();
		double straightDistToIntersection = point.distanceTo(currentLocPt);

		double permitted = WRONG_TURN_MAX_DISTANCE_FACTOR * offRouteDist;
		return pathDistToIntersection < permitted && straightDistToIntersection < permitted;
	}

	protected boolean alreadyToldUserAboutWrongTurn(NavAutoUpdate cond) {
		if (cond == null) {
			return false;
		}

		return cond.offCourse();
	}

	/**
	 * In bus mode, an update with nothing to say puts the previous conditions back, so a silent
	 * refresh does not replace the pending trigger.
	 */
	public String getWhereAmItext(boolean includeCurrentStreet,
		boolean busMode, AutoUpdate condition) {

		AutoUpdate.clearConditions();
		initNavMessageList();
		generateWhereAmImessages(includeCurrentStreet, busMode, condition);
		String text = textFromMessages();
		if (busMode && (text == null || text.length() == 0)) {
			// Nothing to say - keep the previous conditions
			AutoUpdate.setConditions(condition);
		} else {
			AutoUpdate.setConditions(getNextUpdate());
		}
		return text;
	}

	public static boolean inCurrentMap(Point point) {
		Navigation nav = new Navigation();
		return nav.inCurrentMap(point.getLatitude(), point.getLongitude());
	}

	/**
	 * True when at least one map point falls in the box 0.005 degrees either side of the position.
	 */
	public boolean inCurrentMap(double lat, double lon) {
		MapDatabase mapDatabase = getMapDatabase();
		if (mapDatabase == null) {
			return false;
		}
		Cursor cursor = mapDatabase.getNearbyPointsCursor(
			lat - NEAREST_STREET_DELTA_LATITUDE,
			lat + NEAREST_STREET_DELTA_LATITUDE,
			lon - NEAREST_STREET_DELTA_LONGITUDE,
			lon + NEAREST_STREET_DELTA_LONGITUDE);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	/**
	 * Builds the "where am I" sentence for the current fix, which must be non-null. The nearest
	 * street is chosen, joined with same-named neighbours, and the intersections ahead, behind and
	 * one beyond are found. The text comes from describeWhereAmI, optionally followed by a nearby
	 * address or city. No map database gives a single message. A NavigationException puts its
	 * message in the list. A null street location returns with nothing added.
	 */
	protected void generateWhereAmImessages(boolean wantCurrentStreet,
		boolean busMode, AutoUpdate condition) {

		Location currentLocation = getCurrentLocation();
		boolean directionKnown = isDirectionKnown();
		float currentBearing = currentLocation.getBearing();

		MapDatabase mapDatabase = getMapDatabase();
		if (mapDatabase == null) {
			addNavMessage(new NavMessage(R.string.noMapNoLocation));
			return;
		}

		LocationOnPath locationOnPath;
		try {
			locationOnPath = getClosestStreetLocation(mapDatabase, currentLocation,
				directionKnown, currentBearing);
		} catch (NavigationException exception) {
			addNavMessage(exception.getNavMessage());
			return;
		}

		if (locationOnPath == null) {
			return;
		}

		Street currentStreet =
			(Street)locationOnPath.getSegment().getPath();
		String streetName = currentStreet.getStreetName();

		// Join adjoining pieces of the same street
		Street extendedStreet = extendStreet(currentStreet);
		if (extendedStreet != currentStreet) {
			Street ultimateStreet = extendStreet(extendedStreet);
			if (ultimateStreet != extendedStreet) {
				extendedStreet = ultimateStreet;
			}
			currentStreet = extendedStreet;

			locationOnPath = currentStreet.getLocationOnPath(currentLocation);
		}

		double bearingAlongPath = locationOnPath.getBearingAlongPath();

		boolean goingForwards = goingForwards(currentLocation.getBearing(),
			bearingAlongPath);
		if (!goingForwards) {
			Util.reverseBearing(bearingAlongPath);
		}

		NextIntersection nextIntersection1 =
			findNextIntersectionOnStreet(mapDatabase, locationOnPath);
		NextIntersection nextIntersection2 =
			findPreviousIntersectionOnStreet(mapDatabase, locationOnPath);
		// The update gets the previous and next intersections in street order, before they are
		// swapped for the travel direction below.
		setNextUpdate(new StreetAutoUpdate(currentStreet, locationOnPath,
			nextIntersection2, nextIntersection1));

		// inters1 lies ahead, inters2 behind, inters3 beyond inters1
		NextIntersection inters1;
		NextIntersection inters2;
		NextIntersection inters3;
		// inters1 is ahead and inters2 behind in the travel direction. When moving against the
		// street order the roles swap, and the search for the intersection beyond goes backwards.
		if (goingForwards) {
			inters1 = nextIntersection1;
			inters2 = nextIntersection2;
			inters3 = findNextIntersectionOnStreetFromIntersection(
				mapDatabase, nextIntersection1);
		} else {
			inters1 = nextIntersection2;
			inters2 = nextIntersection1;
			inters3 = findPreviousIntersectionOnStreetFromIntersection(
				mapDatabase, nextIntersection2);
		}

		StreetCorner intersection1 =
			getCrossStreetBearings(mapDatabase, inters1, getStreetCache());
		CrossStreetDescription crossStreetDescription1 =
			describeCrossStreets(mapDatabase, inters1, busMode, intersection1);
		double distanceToIntersection1 =
			inters1.distanceToIntersection(locationOnPath);
		// Within INTERSECTION_VICINITY (20 m) of the intersection ahead, the update is marked as
		// at it.
		if (atVicinityOfIntersection(distanceToIntersection1)) {
			StreetAutoUpdate autoUpdate = (StreetAutoUpdate)getNextUpdate();
			autoUpdate.setAtIntersection(inters1);
		}

		CrossStreetDescription crossStreetDescription2 =
			describeCrossStreets(mapDatabase, inters2, busMode, null);
		double distanceToIntersection2 =
			inters2.distanceToIntersection(locationOnPath); 
		boolean atSameIntersection = false;
		// Within 20 m of the intersection behind, the update is marked as at it.
		// atSameIntersection records whether the previous update was already at the point with
		// that ID. When both intersections are within 20 m, this later call decides the marked
		// intersection.
		if (atVicinityOfIntersection(distanceToIntersection2)) {
			// Was the previous update at this same intersection?
			if (condition != null) {
				if (condition instanceof StreetAutoUpdate) {
					StreetAutoUpdate streetUpdate =
						(StreetAutoUpdate)condition;
					if (streetUpdate.isAtIntersection()) {
						Point old = streetUpdate.getIntersectionPoint();
						if (inters2.getIntersectionPoint().getPointID() ==
						    old.getPointID()) {
							atSameIntersection = true;
						}
					}
				}
			}

			StreetAutoUpdate autoUpdate =
				(StreetAutoUpdate)getNextUpdate();
			autoUpdate.setAtIntersection(inters2);
		}

		CrossStreetDescription crosses3 = null;
		StreetCorner intersection3 = null;
		double distanceToIntersection3 = 0.0;
		// The intersection beyond is described only when it lies within 30 m (60 m in bus mode) of
		// the one ahead.
		if (inters3 != null) {
			distanceToIntersection3 =
				inters3.distanceToIntersection(locationOnPath);
			double distbetIntersections =
				inters3.distanceToIntersection(inters1);
			double tellAllWithin; 
			if (busMode) {
				tellAllWithin = TELL_ALL_INTERSECTIONS_WITHIN_BUS_MODE;
			} else {
				tellAllWithin = TELL_ALL_INTERSECTIONS_WITHIN;
			}
			if (distbetIntersections < tellAllWithin) {
				intersection3 = getCrossStreetBearings(mapDatabase,
					inters3, getStreetCache());
				crosses3 = describeCrossStreets(mapDatabase, inters3,
					busMode, intersection3);
			}
		}

		String streetToldAboutStr = describeWhereAmI(wantCurrentStreet,
			busMode, streetName, crossStreetDescription1,
			crossStreetDescription2, intersection1,
			distanceToIntersection1, distanceToIntersection2,
			atSameIntersection, crosses3, intersection3,
			distanceToIntersection3, directionKnown, goingForwards);

		// In bus mode an empty description clears the list, so getWhereAmItext sees empty text and
		// keeps the old conditions.
		if (busMode && (streetToldAboutStr == null ||
		    streetToldAboutStr.length() == 0)) {
			// Show nothing
			initNavMessageList();
			return;
		} else {
			NavMessage navMess = new NavMessage(R.string.placeholder);
			navMess.addParameter(streetToldAboutStr);
			addNavMessage(navMess);
		}

		// Bus mode never gets the street address, only the city. describeNearestAddress is then
		// told to report the city only when it has changed.
		String addressText;
		boolean wantAddress = getActivity().enabledNearbyAddressNotNav() && !busMode;
		boolean wantCity = getActivity().enabledCityNotNav();
		if (!wantAddress && !wantCity) {
			addressText = null;
		} else {
			boolean cityOnly = wantCity && !wantAddress;
			addressText = describeNearestAddress(currentLocation,
					cityOnly, wantCurrentStreet, busMode);
		}
		if (!busMode) {
			addNavMessage(new NavMessage("."));
		}
		if (!busMode || addressText != null) {
			addNavMessage(new NavMessage.LineBreak());
		}
		if (addressText != null) {
			NavMessage navMess = new NavMessage(R.string.placeholder);
			navMess.addParameter(addressText);
			addNavMessage(navMess);
		}
	}

	/**
	 * Find the location on the nearest street.
	 * Throws NavigationException if no map point or street is nearby.
	 */
	public LocationOnPath getClosestStreetLocation(MapDatabase mapDatabase,
		Location currentLocation, boolean directionKnown,
		double currentBearing) throws NavigationException {

		Cursor cursor = mapDatabase.getNearbyPointsCursor(
			currentLocation.getLatitude() -
				NEAREST_STREET_DELTA_LATITUDE,
			currentLocation.getLatitude() +
				NEAREST_STREET_DELTA_LATITUDE,
			currentLocation.getLongitude() -
				NEAREST_STREET_DELTA_LONGITUDE,
			currentLocation.getLongitude() +
				NEAREST_STREET_DELTA_LONGITUDE);
		if (cursor.getCount() == 0) {
			// Empty cursor
			cursor.close();
			if (!(mapDatabase.numOtherAttachedDBs() > 0)) {
				NavMessage routeNavMess =
					new NavMessage(R.string.locationNotInMap);
				String curMapName =
					Util.getMapName(getActivity());
				curMapName =
					Util.normalizeMapName(getActivity(),
					curMapName);
				routeNavMess.addParameter(curMapName);
				throw new NavigationException(routeNavMess);
			} else {
				String[] allMapNames = mapDatabase.getAllMapPathnames();
				String allButLastFormatted = Util.formatAllButLastPathname(getActivity(), allMapNames);
				int lastIndex = allMapNames.length - 1;
				String lastPathname = allMapNames[lastIndex];
				String lastPathnameName = Util.pathNameToTranslatedName(getActivity(), lastPathname);

				NavMessage routeNavMess = new NavMessage(R.string.locationNotInMaps);
				routeNavMess.addParameter(allButLastFormatted);
				routeNavMess.addParameter(lastPathnameName);
				throw new NavigationException(routeNavMess);
			}
		}

		SortedSet<FinalistPoint> bestFivePoints = new TreeSet<FinalistPoint>();
		cursor.moveToFirst();
		do {
			long pointID = cursor.getLong(0);
			double latitude = cursor.getDouble(1);
			double longitude = cursor.getDouble(2);
			FinalistPoint finalistPoint =
				new FinalistPoint(pointID, latitude, longitude);
			float distance = finalistPoint.distanceTo(currentLocation);
			finalistPoint.setDistance(distance);
			bestFivePoints.add(finalistPoint);
			// Once a sixth point is added, the last element in the set's ordering is removed, so
			// at most five remain.
			if (bestFivePoints.size() > 5) {
				FinalistPoint lastOne = bestFivePoints.last();
				bestFivePoints.remove(lastOne);
			}
		} while (cursor.moveToNext());
		cursor.close();

		for (FinalistPoint point : bestFivePoints) {
			long[] streets =
				mapDatabase.getStreetIDsAtPoint(point);
			for (int iii = 0;  iii < streets.length;  iii++) {
				long streetID = streets[iii];
				getAndCacheStreet(mapDatabase, streetID,
					getStreetCache());
			}
		}

		// The cache is checked, not only the streets just read, so streets cached on earlier calls
		// also satisfy this test.
		if (getStreetCache().size() == 0) {
			NavMessage navMess =
				new NavMessage(R.string.noNearbyStreets);
			throw new NavigationException(navMess);
		}

		// Pick the best of the cached streets
		LocationOnPath bestStreet = null;
		double bestStreetDist = 0;
		double bestAngleError = 720.0;
		for (Street street : getStreetCache().values()) {
			LocationOnPath locationOnPath =
				street.getLocationOnPath(currentLocation);
			if (locationOnPath == null) {
				continue;
			}
			double distanceFromStreet =
				locationOnPath.getDistanceFromSegment();
			double angleError;
			if (directionKnown) {
				double bearingOnStreet =
					locationOnPath.getBearingAlongPath();
				double rBearingOnStreet =
					Util.reverseBearing(bearingOnStreet);
				// The street is judged against both of its directions, so a street matches the
				// heading whichever way it is travelled. Without a direction every street gets
				// 720, and the nearest wins.
				angleError = Math.min(
					Math.abs(Util.getAngle(currentBearing,
						bearingOnStreet)),
					Math.abs(Util.getAngle(currentBearing,
						rBearingOnStreet)));
			} else {
				angleError = 720.0;
			}

			if (bestStreet == null ||
			    isBetterStreet(directionKnown, distanceFromStreet,
			    angleError, bestStreetDist, bestAngleError)) {
				bestAngleError = angleError;
				bestStreet = locationOnPath;
				bestStreetDist = distanceFromStreet;
			}
		}

		return bestStreet;
	}


	/**
	 * Composes the sentence from the intersections already found. In normal mode, with the
	 * direction known: at the intersection ahead, between the one just left and the next, or just
	 * past one. With the direction unknown: at either intersection, or between them. Bus mode
	 * returns terse text from makeBusModeResult and updates the static bus-mode tracking.
	 */
	public String describeWhereAmI(boolean wantCurrentStreet,
		boolean busMode, String streetName,
		CrossStreetDescription crossStreetDescription1,
		CrossStreetDescription crossStreetDescription2,
		StreetCorner corner1, double distanceToIntersection1,
		double distanceToIntersection2, boolean atSameIntersection,
		CrossStreetDescription crossStreetDescription3,
		StreetCorner corner3, double distanceToIntersection3,
		boolean directionKnown, boolean goingForwards) {

		NavMessage navMess;
		sBusModeWhichCrossStreet = WHICH_CROSS_STREET_GOT_DESCRIBED.NONE;

		navMess = new NavMessage(R.string.youAreOnAStreet);
		String streetNameTransformed = getDisplayName(streetName);
		streetNameTransformed =
			transformStreetName(streetNameTransformed, R.array.xOnAStreet);
		navMess.addParameter(streetNameTransformed);
		String streetToldAboutStr = navMess.toString();

		// Track the current street in bus mode
		boolean newBusModeStreet = false;
		// Bus-mode street tracking. Seeing the current street clears any candidate. A different
		// name becomes the candidate with count 0. Seeing the candidate again counts up to
		// BUS_MODE_NEW_STREET_THRESHOLD (5). The next sighting after that, or any sighting with no
		// current street, adopts it. Example: after "Oak" replaces "Main" as candidate, readings
		// two to six count 1 to 5 and the seventh adopts "Oak". Adopting also clears the announced
		// cross streets and makes the next update unconditional.
		if (busMode) {
			if (sBusModeCurrentStreet != null &&
			    sBusModeCurrentStreet.equals(streetNameTransformed)) {
				sBusModeTransitionalCurrentStreet = null;
				sBusModeTransitionCount = 0;
			} else if (sBusModeCurrentStreet != null &&
			    (sBusModeTransitionalCurrentStreet == null ||
			    !sBusModeTransitionalCurrentStreet.
				equals(streetNameTransformed))) {
				sBusModeTransitionalCurrentStreet =
					streetNameTransformed;
				sBusModeTransitionCount = 0;
			} else if (sBusModeCurrentStreet != null &&
			    sBusModeTransitionalCurrentStreet != null &&
			    sBusModeTransitionCount <
			    BUS_MODE_NEW_STREET_THRESHOLD) {
				sBusModeTransitionCount++;
			} else {
				sBusModeCurrentStreet =
					streetNameTransformed;
				sBusModeCurrentCrossStreet = null;
				sBusModeTransitionalCurrentStreet = null; 
				sBusModeTransitionCount = 0;
				getNextUpdate().setUnconditionalCondition();
				newBusModeStreet = true;
			}
		}

		// When a new street is adopted and the current street was not asked for, only the street
		// name is returned.
		if (busMode && !wantCurrentStreet && newBusModeStreet) {
			return streetToldAboutStr + ".";
		}

		// One more than the number of branch angles at the corner ahead; above 4 it adds a "five
		// or more" note.
		int numFormQuantity = countBearings(corner1);

		boolean multipleCrossStreets;
		if (multipleCrossStreet(crossStreetDescription1) ||
		    multipleCrossStreet(crossStreetDescription2)) {
			multipleCrossStreets = true;
		} else {
			multipleCrossStreets = false;
		}

		if (directionKnown) {
			// The "ahead" wording is used unless the user is still within 20 m of the intersection
			// behind. In bus mode, standing at the same intersection as the previous update also
			// counts as ahead.
			if ((busMode && atSameIntersection) ||
			    !atVicinityOfIntersection(distanceToIntersection2)) {
				if (atVicinityOfIntersection(distanceToIntersection1)) {
					boolean atNearEndDeadEnd = atEndOfStreet(crossStreetDescription1);
					// Bus mode reports only cross streets not yet announced, from the intersection
					// ahead and the one beyond it. With wantCurrentStreet it reports the street
					// and all cross streets. At a dead end only the street is reported, and only
					// when asked for.
					if (busMode) {
						if (atNearEndDeadEnd) {
							return makeBusModeResult(
								wantCurrentStreet ? streetToldAboutStr : null,
								null);
						}
						String allCrossStreets =
							getAllCrossStreets(
							crossStreetDescription1,
							crossStreetDescription3);
						String newCrossStreets =
							busModeCrossStreetIfNew(
							allCrossStreets);
						if (newCrossStreets != null &&
						    newCrossStreets.length() > 0) {
							if (crossStreetDescription3 != null) {
								sBusModeWhichCrossStreet =
									WHICH_CROSS_STREET_GOT_DESCRIBED.EXTRA;
							} else {
								sBusModeWhichCrossStreet =
									WHICH_CROSS_STREET_GOT_DESCRIBED.NEXT;
							}
						}
						return makeBusModeResult(
							wantCurrentStreet ? streetToldAboutStr : null,
							(wantCurrentStreet ? allCrossStreets :
							newCrossStreets));
					}

					String cornerStr =
						crossStreetDescription1.getText(true);
					if (numFormQuantity > 4) {
						NavMessage navMess0 = new NavMessage(R.string.fiveOrMore);
						navMess0.addParameter(numFormQuantity);
						cornerStr = navMess0.toString() + cornerStr;
					}
					navMess = new NavMessage(R.string.atAnIntersection);
					navMess.addParameter(cornerStr);
					streetToldAboutStr = streetToldAboutStr + navMess.toString();
					streetToldAboutStr =
						Util.applyGrammaticalTransformation(
						getActivity(),
						streetToldAboutStr,
						R.array.xAtTheCorner);
					// Unusual street layouts are not described at a dead end.
					if (!atNearEndDeadEnd) {
						streetToldAboutStr = streetToldAboutStr +
							describeAnomalies(
							getIntersectionAnomalies(
							corner1, streetName));
					}
				} else {
					if (busMode) {
						// In bus mode, when the next intersection is more than
						// BUS_MODE_DIST_BEFORE_NEXT_INTERSECTION (250 m) away and the street was
						// not asked for, nothing is said.
						if (!wantCurrentStreet && distanceToIntersection1 > BUS_MODE_DIST_BEFORE_NEXT_INTERSECTION) {
							return makeBusModeResult(null, null);
						}
						String allCrossStreets = getAllCrossStreets(crossStreetDescription1,
								crossStreetDescription3);
						String newCrossStreets =
							busModeCrossStreetIfNew(allCrossStreets);
						if (newCrossStreets != null &&
						    newCrossStreets.length() > 0) {
							if (crossStreetDescription3 != null) {
								sBusModeWhichCrossStreet =
									WHICH_CROSS_STREET_GOT_DESCRIBED.EXTRA;
							} else {
								sBusModeWhichCrossStreet =
									WHICH_CROSS_STREET_GOT_DESCRIBED.NEXT;
							}
						}
						return makeBusModeResult(
							wantCurrentStreet ? streetToldAboutStr : null,
							(wantCurrentStreet ? allCrossStreets :
							newCrossStreets));
					}

					String distance1Str = Util.formatDistance(getActivity(), distanceToIntersection1);
					navMess = new NavMessage(R.string.distanceToNextIntersection);
					navMess.addParameter(distance1Str);
					String phrase2 = navMess.toString();

					navMess = new NavMessage(R.string.goingFromIntersection1toIntersection2);
					navMess.addParameter(
							crossStreetDescription2.
							getText(multipleCrossStreets));
					navMess.addParameter(
							crossStreetDescription1.
							getText(multipleCrossStreets));
					streetToldAboutStr = streetToldAboutStr +
						" " + navMess.toString() + ", " + phrase2;
					// The four transformations run in sequence over the combined sentence,
					// covering leaving from and heading to both a corner and a dead end.
					streetToldAboutStr =
						Util.applyGrammaticalTransformation(
						getActivity(),
						streetToldAboutStr,
						R.array.xMovingFromTheCorner);
					streetToldAboutStr =
						Util.applyGrammaticalTransformation(
						getActivity(),
						streetToldAboutStr,
						R.array.xMovingToTheCorner);
					streetToldAboutStr =
						Util.applyGrammaticalTransformation(
						getActivity(),
						streetToldAboutStr,
						R.array.xMovingFromTheDeadEnd);
					streetToldAboutStr =
						Util.applyGrammaticalTransformation(
						getActivity(),
						streetToldAboutStr,
						R.array.xMovingToTheDeadEnd);
					String anomaliesTheRest =
						describeAnomalies(
						getIntersectionAnomalies(
						corner1, streetName));
					streetToldAboutStr = streetToldAboutStr +
						anomaliesTheRest;
				}

				if (crossStreetDescription3 != null) {
					String extraInterText = describeExtraIntersection(streetName, distanceToIntersection3, crossStreetDescription3, corner3);
					streetToldAboutStr += extraInterText;
				}

				return streetToldAboutStr;
			}

			// Just left the intersection behind
			boolean atFarEndDeadEnd = atEndOfStreet(crossStreetDescription2);
			if (busMode) {
				if (atFarEndDeadEnd) {
					return makeBusModeResult(
						wantCurrentStreet ? streetToldAboutStr : null, null);
				}
				String allCrossStreets =
					getAllCrossStreets(
					crossStreetDescription2, null);
				String newCrossStreets =
					busModeCrossStreetIfNew(allCrossStreets);
				if (newCrossStreets != null &&
				    newCrossStreets.length() > 0) {
					sBusModeWhichCrossStreet =
						WHICH_CROSS_STREET_GOT_DESCRIBED.PREVIOUS;
				}
				return makeBusModeResult(
					wantCurrentStreet ? streetToldAboutStr : null,
					wantCurrentStreet ? allCrossStreets :
					newCrossStreets);
			}

			NavMessage justLeftNavMess =
				new NavMessage(R.string.justLeftIntersection);
			justLeftNavMess.addParameter(
				crossStreetDescription2.getText(true));
			justLeftNavMess.addParameter(
				crossStreetDescription1.getText(multipleCrossStreets));
			justLeftNavMess.addGrammaticalTransformation(
				R.array.xAtTheCorner);
			justLeftNavMess.addGrammaticalTransformation(
				R.array.xMovingToTheCorner);
			return streetToldAboutStr +
				justLeftNavMess.toString();
		}

		/*
		 * Direction unknown: tell about a nearby intersection, or
		 * the two intersections the location lies between.
		 */
		navMess = new NavMessage(R.string.atAnIntersection);
		navMess.addGrammaticalTransformation(R.array.xAtTheCorner);
		navMess.addGrammaticalTransformation(R.array.xAtTheDeadEnd);
		if (atVicinityOfIntersection(distanceToIntersection1)) {
			boolean atEnd = atEndOfStreet(crossStreetDescription1);
			if (busMode) {
				if (atEnd) {
					return makeBusModeResult(wantCurrentStreet ? streetToldAboutStr : null, null);
				}
				String allCrossStreets =
					getAllCrossStreets(crossStreetDescription1,
					crossStreetDescription3);
				String newCrossStreets =
					busModeCrossStreetIfNew(allCrossStreets);
				return makeBusModeResult(((wantCurrentStreet) ? streetToldAboutStr : null), ((wantCurrentStreet) ? allCrossStreets : newCrossStreets));
			}

			navMess.addParameter(crossStreetDescription1.getText(true));
			return streetToldAboutStr +
				navMess.toString();
		}
		if (atVicinityOfIntersection(distanceToIntersection2)) {
			boolean atEnd = atEndOfStreet(crossStreetDescription2);
			if (busMode) {
				if (atEnd) {
					return makeBusModeResult(wantCurrentStreet ? streetToldAboutStr : null, null);
				}
				String allCrossStreets =
					getAllCrossStreets(
					crossStreetDescription2, null);
				String newCrossStreets =
					busModeCrossStreetIfNew(allCrossStreets);
				if (newCrossStreets != null &&
				    newCrossStreets.length() > 0) {
					sBusModeWhichCrossStreet = WHICH_CROSS_STREET_GOT_DESCRIBED.PREVIOUS;
				}
				return makeBusModeResult(
					wantCurrentStreet ? streetToldAboutStr : null,
					wantCurrentStreet ? allCrossStreets : newCrossStreets);
			}

			navMess.addParameter(crossStreetDescription2.getText(true));
			return streetToldAboutStr +
				navMess.toString();
		}

		if (busMode) {
			return makeBusModeResult(wantCurrentStreet ? streetToldAboutStr : null, null);
		}

		navMess = new NavMessage(R.string.betweenIntersections);
		navMess.addParameter(crossStreetDescription2.
			getText(multipleCrossStreets));
		navMess.addParameter(crossStreetDescription1.
			getText(multipleCrossStreets));
		String navMessAdvancingStr = navMess.toString();
		String navMessAdvancingTransformStr =
			Util.applyGrammaticalTransformation(getActivity(),
			navMessAdvancingStr, R.array.xBetweenTheCorner);
		navMessAdvancingTransformStr =
			Util.applyGrammaticalTransformation(getActivity(),
			navMessAdvancingTransformStr, R.array.xBetweenTheDeadEnd);
		return streetToldAboutStr + " " + navMessAdvancingTransformStr;
	}

	/**
	 * Adds the names of the second description that the first lacks, as a separate ";" group,
	 * comparing with direction suffixes stripped. Example: "A,B" and "B,C" give "A,B;C".
	 */
	public String getAllCrossStreets(
		CrossStreetDescription crossStreetDescription1,
		CrossStreetDescription crossStreetDescription2) {

		String crossStreetsStr1 = crossStreetDescription1.getText();
		if (crossStreetDescription2 == null) {
			return crossStreetsStr1;
		}
		String crossStreetsStr2 = crossStreetDescription2.getText();
		String[] strArray1 = crossStreetsStr1.split(",");
		String[] strArray2 = crossStreetsStr2.split(",");
		String extraNames2 = "";
		for (String name2 : strArray2) {
			String normName2 =
				normalizeCrossStreetDescription(name2);
			boolean inBoth = false;
			for (String name1 : strArray1) {
				String normName1 =
					normalizeCrossStreetDescription(name1);
				if (normName2.equals(normName1)) {
					inBoth = true;
					break;
				}
			}
			if (inBoth == false) {
				if (extraNames2.length() == 0) {
					extraNames2 = name2;
				} else {
					extraNames2 += "," + name2;
				}
			}
		}

		if (extraNames2.length() == 0) {
			return crossStreetsStr1;
		}

		return crossStreetsStr1 + ";" + extraNames2;
	}

	/**
	 * The first call stores the whole set and returns it. Later calls return only names, across
	 * every ";" group and "," item, whose normalized form is not in the stored set, keeping the
	 * group structure. They then replace the stored set with those new names alone. Example:
	 * stored "A,B" and input "B,C" return "C" and store "C". Nothing new returns null and leaves
	 * the stored set as it is.
	 */
	public String busModeCrossStreetIfNew(String crossStreetsStr) {
		if (crossStreetsStr == null) {
			return null;
		} else if (crossStreetsStr.equals("")) {
			return null;
		}
		String normalCrossStreetsStr =
			normalizeCrossStreetDescription(crossStreetsStr);
		if (sBusModeCurrentCrossStreet == null) {
			sBusModeCurrentCrossStreet = normalCrossStreetsStr;
			return crossStreetsStr;
		}
		String[] streetDescriptorArray = crossStreetsStr.split(";");
		String[] oldStreetNames =
			sBusModeCurrentCrossStreet.split(";");
		String newCrossStreets = "";
		for (String groupStr : streetDescriptorArray) {
			String[] streetDescriptions = groupStr.split(",");
			String newGroupStr = "";
			for (String streetDescription : streetDescriptions) {
				String normStreetDescription = normalizeCrossStreetDescription(streetDescription);
				boolean streetSeen = false;
				for (String group : oldStreetNames) {
					String[] oneGroupStrs = group.split(",");
					for (String str : oneGroupStrs) {
						if (normStreetDescription.equals(str)) {
							streetSeen = true;
							break;
						}
					}
					if (streetSeen) {
						break;
					}
				}

				if (streetSeen == false) {
					if (newGroupStr.length() == 0) {
						newGroupStr = streetDescription;
					} else {
						newGroupStr += "," + streetDescription;
					}
				}
			}

			if (newGroupStr != "") {
				if (newCrossStreets.length() == 0) {
					newCrossStreets = newGroupStr;
				} else {
					newCrossStreets +=
						";" + newGroupStr;
				}
			}
		}

		if (newCrossStreets.length() > 0) {
			sBusModeCurrentCrossStreet =
				normalizeCrossStreetDescription(newCrossStreets);
			return newCrossStreets;
		}
		return null;
	}

	/**
	 * Strips a ":" followed by the localized left, right or straight word wherever it occurs, so a
	 * direction-tagged name compares equal to the plain name.
	 */
	public String normalizeCrossStreetDescription(String str) {
		Activity activity = getActivity();
		Resources resources = activity.getResources();
		String strLeft = ":" + resources.getString(
			R.string.streetDirectionLeft);
		String strRight = ":" + resources.getString(
			R.string.streetDirectionRight);
		String strStraight = ":" + resources.getString(
			R.string.streetDirectionStraight);
		return str.replace(strLeft, "").replace(strRight, "").
			replace(strStraight, "");
	}

	/**
	 * Example: "You are on X" with "A,B" gives "You are on X.\n[A,B]\n"; cross streets alone give
	 * "[A,B]\n"; neither gives "".
	 */
	public String makeBusModeResult(String current, String newCrossStreets) {
		String result = "";
		if (current != null) {
			result = current;
		}
		if (newCrossStreets != null &&
		    newCrossStreets.length() > 0) {
			if (result.length() > 0) {
				result += ".\n";
			}
			result += "[" + newCrossStreets + "]\n";
		}
		return result;
	}

	/**
	 * A null description counts as the end of the street. Otherwise its text must equal the
	 * localized dead-end text.
	 */
	public boolean atEndOfStreet(CrossStreetDescription crossStreetDescription) {
		if (crossStreetDescription == null) {
			return true;
		}
		if (crossStreetDescription.equals("")) {
			return true;
		}
		String crossStreetDescriptionStr = crossStreetDescription.getText();
		String deadEndStr = getDeadEndText();
		return crossStreetDescriptionStr.equals(deadEndStr);
	}

	/**
	 * Produces ". N from here to <corner>" with distance grammar applied for both corner and
	 * dead-end forms, followed by any unusual layouts at that corner.
	 */
	public String describeExtraIntersection(String streetName,
		double distanceToIntersection3,
		CrossStreetDescription crossStreetDescription3,
		StreetCorner corner3) {

		NavMessage navMess3 = new NavMessage(R.string.distanceFromHereToIntersection);
		String distanceStr = Util.formatDistance(getActivity(), distanceToIntersection3);
		navMess3.addParameter(distanceStr);
		String nextSentence = navMess3.toString();
		String crossDescrStr = crossStreetDescription3.getText(true);
		nextSentence = ". " + nextSentence + " " + crossDescrStr;
		nextSentence = Util.applyGrammaticalTransformation(getActivity(), nextSentence, R.array.xDistanceFromTheCorner);
		nextSentence = Util.applyGrammaticalTransformation(getActivity(), nextSentence, R.array.xDistanceFromTheDeadEnd);
		nextSentence = nextSentence + describeAnomalies(getIntersectionAnomalies(corner3, streetName));
		return nextSentence;
	}

	public String makeCornerText(CrossStreetDescription crossStreetDescription) {
		if (atEndOfStreet(crossStreetDescription)) {
			return getDeadEndText();
		} else {
			return " the corner of " + crossStreetDescription;
		}
	}

	public boolean multipleCrossStreet(CrossStreetDescription
			crossStreetDescription) {
		return crossStreetDescription.getNumCrossStreets() > 1;
	}

	/**
	 * Starts at 1, then adds every branch angle of every street at the corner.
	 */
	public int countBearings(StreetCorner corner) {
		int count = 1;
		for (String streetName : corner.getStreetNames()) {
			count += corner.getStreetAngles(streetName).size();
		}
		return count;
	}

	/**
	 * A corner's cross-street text with the number of distinct names in it. A count of 0 marks a
	 * dead end, and then getText(boolean) returns the dead-end text whatever mText holds.
	 */
	protected class CrossStreetDescription {
		protected String mText;
		protected int mNumCrossStreets;

		public CrossStreetDescription(String theText,
			      int theNumCrossStreets) {
			mText = theText;
			mNumCrossStreets = theNumCrossStreets;
		}

		public String getText(boolean cornerOf) {
			if (getNumCrossStreets() == 0) {
				return getDeadEndText();
			}
			if (cornerOf) {
				NavMessage cornerOfNavMess = new NavMessage(R.string.theCornerOf);
				cornerOfNavMess.addParameter(getText());
				return cornerOfNavMess.toString();
			}
			return mText;
		}

		public int getNumCrossStreets() {
			return mNumCrossStreets;
		}

		public String getText() {
			return mText;
		}

		@Override
		public String toString() {
			return mText;
		}
	}

	/**
	 * Builds a StreetCorner of branch angles relative to the approach bearing. Each segment
	 * starting at the point adds the angle of leaving along it, and each segment ending there adds
	 * the angle of leaving in reverse, so a street crossing straight through contributes one angle
	 * for each side. For the street being travelled, only the onward direction is added, so the
	 * leg just used is not counted as a branch. That street's own path object is used rather than
	 * a cached copy.
	 */
	public StreetCorner getCrossStreetBearings(MapDatabase mapDatabase,
			NextIntersection nextIntersection, Map<Long,Street> cache) {
		Path streetSegment = nextIntersection.getPath();
		double bearingToIntersection = nextIntersection.
			getBearingApproachingIntersection();
		boolean onStreet = streetSegment instanceof Street;
		Street currentStreet;
		if (onStreet) {
			currentStreet = (Street)streetSegment;
		} else {
			currentStreet = null;
		}

		// Collect bearings
		Point intersectionPoint = nextIntersection.getIntersectionPoint();
		long[] streets = mapDatabase.getStreetIDsAtPoint(
			intersectionPoint);
		StreetCorner corner = new StreetCorner();
		for (int iii = 0;  iii < streets.length;  iii++) {
			long osmID = streets[iii];
			Street street;
			boolean isSame = onStreet &&
				currentStreet.matchesID(osmID);
			if (isSame) {
				street = currentStreet;
			} else {
				street = getAndCacheStreet(mapDatabase, osmID,
					cache);
			}

			String streetName = street.getStreetName();
			corner.addStreetNameIfNotThere(streetName);
			int numSegments = street.getNumSegments();
			for (int jjj = 0;  jjj < numSegments;  jjj++) {
				Segment segment = street.getSegment(jjj);
				Point start = segment.getStart();
				if (start.equals(intersectionPoint) &&
				    (!isSame || nextIntersection.forwardsDirection())) {
					corner.addAngle(streetName,
						Util.getAngle(
						bearingToIntersection,
						segment.getBearing()));
				}
				Point end = segment.getEnd();
				if (end.equals(intersectionPoint) &&
				    (!isSame || !nextIntersection.forwardsDirection())) {
					corner.addAngle(streetName,
						Util.getAngle(
						bearingToIntersection,
						segment.getReverseBearing()));
				}
			}
		}

		return corner;
	}

	/**
	 * Unlike countBearings there is no extra 1 here, so five branch angles are needed.
	 */
	public void describe5orMore(StreetCorner intersection) {
		int total = 0;
		Set<String> streetNames = intersection.getStreetNames();
		for (String streetName : streetNames) {
			SortedSet<Double> angles = intersection.getStreetAngles(streetName);
			total += angles.size();
		}
		if (total > 4) {
			NavMessage navMess = new NavMessage(R.string.fiveOrMore);
			navMess.addParameter(total);
			addNavMessage(navMess);
		}
	}

	/**
	 * Null for a null corner; otherwise a list that may be empty, in the set's iteration order of
	 * street names.
	 */
	public List<NavMessage> findIntersectionAnomalies(
			StreetCorner navigationIntersection, String currentStreet) {
		if (navigationIntersection == null) {
			return null;
		}
		List<NavMessage> messages = new ArrayList<NavMessage>();
		Set<String> streetNames = navigationIntersection.getStreetNames();
		for (String streetName : streetNames) {
			boolean atStreetEnd = streetName.equals(currentStreet);
			SortedSet<Double> angles = navigationIntersection.getStreetAngles(streetName);
			List<NavMessage> anomalies = findAnomaliesForStreet(
					angles, streetName, atStreetEnd);
			if (anomalies != null) {
				messages.addAll(anomalies);
			}
		}

		return messages;
	}

	/**
	 * Anomalies are joined with the contrasting "and" and introduced by a start phrase; nothing is
	 * added when there are none.
	 */
	public void describeIntersectionAnomalies(
			StreetCorner navigationIntersection, String currentStreet) {
		List<NavMessage> messages = findIntersectionAnomalies(navigationIntersection, currentStreet);
		if (messages == null) {
			return;
		}
		int numMessages = messages.size();
		if (numMessages == 0) {
			return;
		}

		addNavMessage(new NavMessage.Space());
		addNavMessage(new NavMessage(R.string.startAnomalies));
		addNavMessage(new NavMessage.Space());
		for (int iii = 0;  iii < numMessages;  iii++) {
			addNavMessage(messages.get(iii));
			if (iii < numMessages - 1) {
				addNavMessage(new NavMessage.Space());
				addNavMessage(new NavMessage(R.string.contrastingAnd));
				addNavMessage(new NavMessage.Space());
			}
		}
	}

	/**
	 * A null currentStreet matches no street, so every street is treated as crossing rather than
	 * ending here.
	 */
	public List<String> getIntersectionAnomalies(
			StreetCorner navigationIntersection, String currentStreet) {
		List<String> anomalies = new LinkedList<String>();
		Set<String> streetNames = navigationIntersection.getStreetNames();
		for (String streetName : streetNames) {
			boolean atStreetEnd = currentStreet != null &&
			streetName.equals(currentStreet);
			SortedSet<Double> angles = navigationIntersection.getStreetAngles(streetName);
			String addedAnomaly = getAnomaliesForStreet(angles, streetName, atStreetEnd);
			if (addedAnomaly != null) {
				anomalies.add(addedAnomaly);
			}
		}
		return anomalies;
	}

	/*
	 * Returns an empty list if nothing is unusual.
	 */
	public List<NavMessage> findAnomaliesForStreet(SortedSet<Double> angles,
			String streetName, boolean atStreetEnd) {
		List<NavMessage> messages = new ArrayList<NavMessage>();
		boolean onlyGoesOneWay = angles.size() == 1;

		NavMessage navMess; 
		if (angles.size() == 0 && atStreetEnd) {
			navMess = new NavMessage(R.string.anomalyStreetEnds);
			navMess.addParameter(getDisplayName(streetName));
			messages.add(navMess);
		}

		for (double angle : angles) {
			double absAngle = Math.abs(angle);
			if (absAngle < MAX_STRAIGHT_AHEAD && !atStreetEnd) {
				navMess = new NavMessage(R.string.anomalyStreetGoesStraight);
				navMess.addParameter(getDisplayName(streetName));
				messages.add(navMess);
			}
			if (onlyGoesOneWay && !atStreetEnd && absAngle > MAX_BEAR) {
				String directionStr = getTurnDirectionWord(angle > 0.0);
				navMess = new NavMessage(R.string.anomalyStreetOnlyGoesOneWay);
				navMess.addParameter(getDisplayName(streetName));
				navMess.addParameter(directionStr);
				messages.add(navMess);
			}
		}

		return messages;
	}

	/**
	 * Expects the corner's angles to be signed; the absolute value is compared with the 45-degree
	 * bus-mode limit.
	 */
	public boolean doesCurrentStreetGoStraight(String streetName, StreetCorner intersection) {
		if (intersection == null) {
			return false;
		}
		SortedSet<Double> angles = intersection.getStreetAngles(streetName);
		if (angles == null) {
			return false;
		}

		for (Double angle: angles) {
			if (currentStreetAngleContinuesStraightBusMode(Math.abs(angle))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing corner or no branch angles counts as the street ending at the intersection.
	 */
	public boolean doesCurrentStreetEndAtIntersection(String streetName, StreetCorner intersection) {
		if (intersection == null) {
			return true;
		}
		SortedSet<Double> angles = intersection.getStreetAngles(streetName);
		if (angles == null) {
			return true;
		}
		return angles.size() == 0;
	}

	/**
	 * Only a street with exactly one branch gets a direction. A branch within 15 degrees of
	 * straight (half of MAX_SLIGHT_TURN) is tagged straight unless the current street already goes
	 * straight through; otherwise the sign picks left (negative) or right.
	 */
	public String findOneDirectionStreet(String streetName, StreetCorner intersection, boolean goesStraightAhead) {
		SortedSet<Double> angles = intersection.getStreetAngles(streetName);
		if (angles == null) {
			return null;
		}
		if (angles.size() != 1) {
			return null;
		}

		Context context = Util.getContext();
		Resources res = context.getResources();
		String streetDirectionLeft = res.getString(R.string.streetDirectionLeft);
		String streetDirectionRight = res.getString(R.string.streetDirectionRight);
		String streetDirectionStraight = res.getString(R.string.streetDirectionStraight);
		for (Double angle: angles) {
			double absAngle = Math.abs(angle);
			if (!goesStraightAhead && absAngle < MAX_SLIGHT_TURN / 2) {
				return streetDirectionStraight;
			}
			boolean isLeftTurn = angle < 0.0;
			if (isLeftTurn) {
				return streetDirectionLeft;
			} else {
				return streetDirectionRight;
			}
		}
		return null;
	}

	/*
	 * Describe how the street leaves the intersection, if unusually.
	 * Returns null if nothing is unusual.
	 */
	public String getAnomaliesForStreet(SortedSet<Double> angles,
			String streetName, boolean atStreetEnd) {
		boolean onlyGoesOneWay = angles.size() == 1;

		Resources resources = Util.getContext().getResources();
		String and = resources.getString(R.string.and);
		String streetDirectionLeft = resources.getString(R.string.streetDirectionLeft);
		String streetDirectionRight = resources.getString(R.string.streetDirectionRight);

		String anomaliesStr = null;
		NavMessage navMess; 
		if (angles.size() == 0 && atStreetEnd) {
			navMess = new NavMessage(R.string.streetEndsAtT);
			navMess.addParameter(getDisplayName(streetName));
			anomaliesStr = navMess.toString();
		}

		for (double angle : angles) {
			int resourceID;
			double absAngle = Math.abs(angle);
			if (absAngle < MAX_STRAIGHT_AHEAD && !atStreetEnd) {
				// The street continues on the far side
				String onFarSide = resources.getString(R.string.streetOnFarSide);
				if (anomaliesStr == null) {
					anomaliesStr = streetName + " " + onFarSide;
				} else {
					anomaliesStr += " " + and + " " + onFarSide;
				}

				for (double angle2 : angles) {
					if (angle2 == angle) {
						continue;
					}
					boolean isLeftTurn = angle2 < 0.0;
					String directionStr = isLeftTurn? streetDirectionLeft: streetDirectionRight;
					navMess = new NavMessage(R.string.streetTurnsLeftOrRight);
					navMess.addParameter(directionStr);
					anomaliesStr += " " + and + " " + navMess.toString();
				}

				break;
			}

			String separator = " " + and + " ";
			if (onlyGoesOneWay && !atStreetEnd &&
			    absAngle > MAX_BEAR) {
				resourceID = R.string.streetOnlyGoesLeftOrRight;
			} else if (absAngle < MAX_BEAR && absAngle > MAX_STRAIGHT_AHEAD) {
				if (absAngle < MAX_SLIGHT_TURN) {
					resourceID = R.string.streetBearsSlightlyLeftOrRight;
				} else {
					resourceID = R.string.streetBearsLeftOrRight;
				}
			} else if (absAngle > MIN_SHARP_TURN) {
				resourceID = R.string.streetTurnsSharplyLeftOrRight;
			} else if (atStreetEnd && absAngle > MAX_STRAIGHT_AHEAD) {
				resourceID = R.string.streetTurnsLeftOrRight;
				separator = " " + and + "  ";
			} else {
				continue;  // no anomaly
			}

			boolean isLeftTurn = angle < 0.0;
			String directionStr = isLeftTurn? streetDirectionLeft: streetDirectionRight;
			navMess = new NavMessage(resourceID);
			navMess.addParameter(directionStr);
			String describedAnomaly = navMess.toString();
			if (anomaliesStr == null) {
				anomaliesStr = streetName + " " + describedAnomaly;
			} else {
				anomaliesStr += separator + describedAnomaly;
			}
		}

		return anomaliesStr;
	}

	/**
	 * Anomalies are joined with the localized contrasting "and", and the result is prefixed with
	 * the start phrase when there is at least one.
	 */
	public String describeAnomalies(List<String> anomalies) {
		Context context = Util.getContext();
		Resources res = context.getResources();
		String and = res.getString(R.string.contrastingAnd);
		String start = res.getString(R.string.startIntersectionAnomalies);
		String anomaliesStr = "";
		boolean haveFirst = false;
		for (String anomaly : anomalies) {
			if (haveFirst) {
				anomaliesStr += " " + and + " ";
			}
			anomaliesStr += " " + anomaly;
			haveFirst = true;
		}
		if (anomaliesStr != "") {
			anomaliesStr = start + anomaliesStr;
		}
		return anomaliesStr;
	}

	/**
	 * Without a direction, the strictly nearer street wins. With one, a plausible street (under 20
	 * m and under 20 degrees) beats an implausible one, then a street more than 10 m nearer wins,
	 * then the smaller angle error. Example: 5 m at 25 degrees against 12 m at 3 degrees; only the
	 * second is plausible, so it wins.
	 */
	public boolean isBetterStreet(boolean directionKnown, double streetDist1,
		double streetAngle1, double streetDist2, double streetAngle2) {

		if (directionKnown == false) {
			// The best street is the nearest.
			return streetDist1 < streetDist2;
		}

		// Prefer a plausible street, then one clearly closer,
		// then the one with the smaller angle error.
		boolean plausible1 = isPlausibleStreet(streetDist1,
			streetAngle1);
		boolean plausible2 = isPlausibleStreet(streetDist2,
			streetAngle2);
		if (plausible1 && !plausible2) {
			return true;
		} else if (!plausible1 && plausible2) {
			return false;
		} else if (streetDist1 <
		    streetDist2 - 10.0) {
			return true;
		} else if (streetDist2 <
		    streetDist1 - 10.0) {
			return false;
		} else {
			return streetAngle1 < streetAngle2;
		}
	}

	/**
	 * A cache miss reads the street from the database and caches it under the same ID.
	 */
	public Street getAndCacheStreet(MapDatabase mapDatabase, long streetID,
		Map<Long,Street> cache) {
		Street street = cache.get(streetID);
		if (street != null) {
			return street;
		}
		street = readStreetFromDB(mapDatabase, streetID);
		cache.put(streetID, street);
		return street;
	}

	/**
	 * The name goes through getDisplayName, so an unnamed street carries the unnamed-street word.
	 * findStreetEndingAt, describeCrossStreets and pointIsIntersection convert names the same way
	 * before comparing.
	 */
	public Street readStreetFromDB(MapDatabase mapDatabase, long streetID) {
		String streetName = mapDatabase.getStreetName(streetID);
		streetName = Navigation.getDisplayName(streetName);

		long[] pointIDs = mapDatabase.getPointsOnStreet(streetID);
		Street street = new Street(streetID, streetName);
		for (int iii = 0;  iii < pointIDs.length;  iii++) {
			long pointID = pointIDs[iii];
			Point point = mapDatabase.getPoint(pointID);
			street.add(point);
		}

		return street;
	}

	/**
	 * Appends the points of another street that has startPoint at one of its ends, leaving out the
	 * shared point, in an order that keeps the joined line continuous. forwards means the piece
	 * goes before the start: points run from its far end toward the shared point. Example: ids [S,
	 * p1, p2] with S shared add p2 then p1 when forwards, p1 then p2 otherwise. If startPoint is
	 * at neither end, nothing changes. The street ID is added so matchesID later recognizes the
	 * joined piece.
	 */
	public void extendStreetFromDB(Street street, MapDatabase mapDatabase,
		Point startPoint, boolean forwards, long streetID) {

		if (street == null) {
			return;
		}
		if (startPoint == null) {
			return;
		}
		long startPointID = startPoint.getPointID();

		long[] pointIDarray = mapDatabase.getPointsOnStreet(
			streetID);
		int numIDs = pointIDarray.length;
		if (numIDs == 0) {
			return;
		}
		long firstPointID = pointIDarray[0];
		int index;
		int stop;
		int inc;
		if (firstPointID == startPointID) {
			if (forwards) {
				index = numIDs - 1;
				stop = 0;
				inc = -1;
			} else {
				index = 1;
				stop = numIDs;
				inc = 1;
			}
		} else if (pointIDarray[numIDs - 1] == startPointID) {
			if (forwards) {
				index = 0;
				stop = numIDs - 1;
				inc = 1;
			} else {
				index = numIDs - 2;
				stop = -1;
				inc = -1;
			}
		} else {
			// The street doesn't end at startPoint
			return;
		}

		// Append the extended points
		while (index != stop) {
			long pointID = pointIDarray[index];
			if (pointID == startPointID) {
				index += inc;
				continue;
			}
			Point point = mapDatabase.getPoint(pointID);
			street.add(point);
			index += inc;
		}

		street.addStreetID(streetID);
	}


	/**
	 * Returns the same object when no same-named street touches either end; callers rely on that
	 * identity to see whether anything changed. Otherwise the copy gets the piece before, then the
	 * original points in order, then the piece after.
	 */
	public Street extendStreet(Street street) {
		Point startPoint = street.getStartPoint();
		Point endPoint = street.getEndPoint();

		MapDatabase mapDatabase = getMapDatabase();
		Long beforeStreetID = findStreetEndingAt(mapDatabase,
			startPoint, street);
		boolean branchedAtStart = beforeStreetID != null;
		Long afterStreetID = findStreetEndingAt(mapDatabase,
			endPoint, street);
		boolean branchedAtEnd = afterStreetID != null;
		if (!branchedAtStart && !branchedAtEnd) {
			return street;
		}

		/*
		 * Copy and alter street.
		 */
		Street newStreet = new Street(street);

		if (branchedAtStart) {
			extendStreetFromDB(newStreet, mapDatabase, startPoint, true,
					beforeStreetID);
		}

		// Add original points
		newStreet.add(startPoint);
		Iterator<Segment> segments = street.segmentIterator();
		while (segments.hasNext()) {
			Segment segment = segments.next();
			newStreet.add(segment.getEnd());
		}

		if (branchedAtEnd) {
			extendStreetFromDB(newStreet, mapDatabase, endPoint, false,
				afterStreetID);
		}

		return newStreet;
	}

	/**
	 * Picks the longest street through the point whose display name equals this street's and whose
	 * ID is not already part of it. The point need not be an end of that street;
	 * extendStreetFromDB then leaves the street as it is. Null when there is none.
	 */
	public Long findStreetEndingAt(MapDatabase mapDatabase,
			Point point, Street currentStreet) {
		if (point == null) {
			return null;	// not found
		}

		long[] streetIds = mapDatabase.getStreetIDsAtPoint(
			point);
		String currentStreetName = currentStreet.getStreetName();
		long bestStreetID = 0;
		boolean foundOne = false;
		double bestStreetLen = 0.0;
		for (long streetID : streetIds) {
			if (currentStreet.matchesID(streetID)) {
				continue;
			}
			String name = mapDatabase.getStreetName(streetID);
			name = Navigation.getDisplayName(name);
			if (!name.equals(currentStreetName)) {
				continue;
			}
			double streetLen = mapDatabase.getStreetLength(
				streetID);
			if (foundOne) {
				if (streetLen <= bestStreetLen) {
					continue;
				}
			}
			foundOne = true;
			bestStreetID = streetID;
			bestStreetLen = streetLen;
		}
		if (!foundOne) {
			return null;	// not found
		}

		// Found
		return new Long(bestStreetID);
	}

	public NextIntersection findNextIntersectionOnStreet(
			MapDatabase mapDatabase, LocationOnPath locationOnStreet) {
		return findNextOrPreviousIntersectionOnStreet(mapDatabase,
			locationOnStreet, true, false);
	}


	public NextIntersection findPreviousIntersectionOnStreet(
			MapDatabase mapDatabase, LocationOnPath locationOnStreet) {
		return findNextOrPreviousIntersectionOnStreet(mapDatabase,
			locationOnStreet, false, false);
	}

	public NextIntersection findNextIntersectionOnStreetFromIntersection(
			MapDatabase mapDatabase, LocationOnPath locationOnStreet) {
		return findNextOrPreviousIntersectionOnStreet(mapDatabase,
			locationOnStreet, true, true);
	}


	public NextIntersection findPreviousIntersectionOnStreetFromIntersection(
			MapDatabase mapDatabase, LocationOnPath locationOnStreet) {
		return findNextOrPreviousIntersectionOnStreet(mapDatabase,
			locationOnStreet, false, true);
	}

	/**
	 * Returns the first point ahead (or behind) where a street with another name meets. At the
	 * last point, any two streets meeting are enough. If the last point has fewer than two
	 * streets, it is returned marked as a dead end. fromintersection skips the first result, which
	 * is the starting intersection itself, and returns null when there is nothing to skip.
	 */
	public NextIntersection findNextOrPreviousIntersectionOnStreet(
		MapDatabase mapDatabase, LocationOnPath locationOnStreet,
		boolean forwards, boolean fromintersection) {
		Street currentStreet = (Street)locationOnStreet.getPath();
		String currentStreetName = currentStreet.getStreetName();

		// Get the intersections along the street path
		IntersectionFinder finder =
			new IntersectionFinder(locationOnStreet, forwards);
		if (fromintersection && finder.hasNext()) {
			// Discard the starting intersection or point
			finder.next();
		} else if (fromintersection) {
			return null;
		}

		while (finder.hasNext()) {
			NextIntersection nextIntersection = finder.next();
			Point point = nextIntersection.getIntersectionPoint();
			boolean deadEnd = !finder.hasNext();
			if (pointIsIntersection(mapDatabase, point, !deadEnd,
			    currentStreetName)) {
				return nextIntersection;
			}
			if (deadEnd) {
				nextIntersection.setDeadEnd(true);
				return nextIntersection;
			}
		}

		return null;
	}

	public NextIntersection findNextIntersectionOnRoute(
		LocationOnRoute locationOnRoute) {
		return findNextOrPreviousIntersectionOnRoute(locationOnRoute, true);
	}


	public NextIntersection findPreviousIntersectionOnRoute(
		LocationOnRoute locationOnRoute) {
		return findNextOrPreviousIntersectionOnRoute(locationOnRoute, false);
	}

	/**
	 * Returns the first intersection whose route segment ends in a real intersection, or the last
	 * one marked as a dead end. Null when the finder is empty or a segment is missing.
	 */
	public NextIntersection findNextOrPreviousIntersectionOnRoute(
		LocationOnRoute locationOnRoute, boolean forwards) {

		// Get the intersections along the route path
		IntersectionFinder finder =
			new IntersectionFinder(locationOnRoute, forwards);

		while (finder.hasNext()) {
			NextIntersection nextIntersection = finder.next();
			boolean deadEnd = !finder.hasNext();
			RouteSegment segment = nextIntersection.getRouteSegment();
			if (segment == null) {
				break;
			}
			if (segment.getEndIsIntersection()) {
				return nextIntersection;
			}
			if (deadEnd) {
				nextIntersection.setDeadEnd(true);
				return nextIntersection;
			}
		}

		return null;
	}

	/**
	 * Dead ends get count 0 and empty text in bus mode. Otherwise every distinct display name at
	 * the point is collected, except that the current street is left out when it goes straight
	 * through or ends here; when it turns at the corner it is listed like a cross street. In bus
	 * mode, names with a single branch get a ":direction" tag, and a tagged name already listed is
	 * not repeated.
	 */
	public CrossStreetDescription describeCrossStreets(MapDatabase mapDatabase,
		NextIntersection nextIntersection, boolean busMode,
		StreetCorner corner) {

		if (nextIntersection.isDeadEnd()) {
			String str;
			if (busMode) {
				str = "";
			} else {
				str = getDeadEndText();
			}
			return new CrossStreetDescription(str, 0);
		}

		String currentStreetName = ((Street)
			nextIntersection.getPath()).getStreetName();
		boolean onlySameStreet = doesCurrentStreetGoStraight(
				currentStreetName, corner);
		boolean sameStreetSingle = doesCurrentStreetEndAtIntersection(
				currentStreetName, corner);
		Point intersection = nextIntersection.getIntersectionPoint();
		long[] streets = mapDatabase.getStreetIDsAtPoint(
				intersection);
		List<String> distinctStreetNames = new ArrayList<String>();
		boolean onCurrentStreet = false;
		for (int iii = 0;  iii < streets.length;  iii++) {
			long osmID = streets[iii];
			String otherStreetName = mapDatabase.getStreetName(
					osmID);
			otherStreetName = getDisplayName(otherStreetName);
			if (otherStreetName.equals(currentStreetName) &&
			    (onlySameStreet || sameStreetSingle)) {
				onCurrentStreet = true;
			} else if (!listAlreadyHasString(distinctStreetNames,
			    otherStreetName)) {
				if (busMode && corner != null) {
					String direction =
						findOneDirectionStreet(
						otherStreetName, corner,
						onlySameStreet);
					if (direction != null) {
						otherStreetName +=
							":" + direction;
						if (listAlreadyHasString(
						    distinctStreetNames,
						    otherStreetName)) {
							continue;
						}
					}
				}

				distinctStreetNames.add(otherStreetName);
			}
		}

		// When the only street here is the current one, it is still named, so the description is
		// never empty for that reason.
		if (onCurrentStreet && distinctStreetNames.size() == 0) {
			distinctStreetNames.add(currentStreetName);
		}

		// Construct string of cross streets
		int numStreets = distinctStreetNames.size();
		String crossStreets =
			formatStreetNames(distinctStreetNames, busMode);
		return new CrossStreetDescription(crossStreets, numStreets);
	}

	protected String getDeadEndText() {
		return Util.getContext().getResources().getString(R.string.deadEnd);
	}

	public boolean listAlreadyHasString(List<String> list, String string) {
		for (String str : list) {
			if (str.equals(string)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bus mode joins with bare commas, as "A,B,C", which getAllCrossStreets and
	 * busModeCrossStreetIfNew split again. Otherwise the localized "and" and a space follow the
	 * last comma. No names give "" in bus mode and the unnamed-street word otherwise.
	 */
	public String formatStreetNames(List<String> streetNames,
			boolean busMode) {
		int numNames = streetNames.size();
		if (numNames == 0) {
			if (busMode) {
				return "";
			} else {
				return getUnnamedStreetName();
			}
		}
		String streetNamesStr = streetNames.get(0);
		for (int iii = 1;  iii < numNames;  iii++) {
			String streetName = streetNames.get(iii);
			streetNamesStr += ",";
			if (iii == numNames - 1 && !busMode) {
				Context context = Util.getContext();
				Resources resources = context.getResources();
				String and = resources.getString(R.string.and);
				streetNamesStr += and + " ";
			}
			streetNamesStr += streetName;
		}

		return streetNamesStr;
	}

	/**
	 * Needs at least two streets at the point. When another name is required, one street's display
	 * name must differ from streetName.
	 */
	public boolean pointIsIntersection(MapDatabase mapDatabase,
			Point point, boolean requireOtherStreetName, String streetName) {

		int numStreets = mapDatabase.getNumStreetsAtPoint(point);
		if (numStreets < 2) {
			// Not an intersection
			return false;
		}
		if (!requireOtherStreetName) {
			return true;
		}

		long[] streets = mapDatabase.getStreetIDsAtPoint(
				point);
		for (int iii = 0;  iii < streets.length;  iii++) {
			long osmID = streets[iii];
			String osmStreetName = mapDatabase.getStreetName(
					osmID);
			osmStreetName = getDisplayName(osmStreetName);
			if (!osmStreetName.equals(streetName)) {
				// Another street meets here
				return true;
			}
		}
		return false;
	}

	/**
	 * Forwards when the angle between the heading and the street's bearing is acute according to
	 * Util.isAcuteAngle.
	 */
	public boolean goingForwards(double curBearing,
		double bearingAlongStreet) {
		double bearDelta = Util.getAngle(curBearing, bearingAlongStreet);
		return Util.isAcuteAngle(bearDelta);
	}

	/**
	 * findStreetCorners reads each previous segment's corner, set on the earlier pass of its loop,
	 * and setTurnAngles runs last over the finished segments.
	 */
	public void annotateRoute(Route route) {
		lookupAllPointsInMap(route);
		findStreetCorners(route);
		setTurnAngles(route);
	}

	protected void lookupAllPointsInMap(Route route) {
		Iterator<Segment> segIter = route.segmentIterator();
		while (segIter.hasNext()) {
			Segment segment = segIter.next();
			Point start = segment.getStart();
			lookupPointInMap(start);
			Point end = segment.getEnd();
			lookupPointInMap(end);
		}
	}

	/**
	 * A point ID of 0 means the point has not been matched to the map yet; already matched points
	 * are not looked up again.
	 */
	protected void lookupPointInMap(Point point1) {
		if (point1.getPointID() != 0) {
			// Already found
			return;
		}

		MapDatabase mapDatabase = getMapDatabase();
		if (mapDatabase == null) {
			return;
		}
		Point point2 = mapDatabase.getMapPoint(point1);
		if (point2 == null) {
			return;
		}

		long pointID2 = point2.getPointID();
		point1.updatePointID(pointID2);
	}

	/**
	 * For each route intersection this stores its corner and fills a missing segment street name
	 * from the corner. It also marks the segment as ending in an intersection when another street
	 * meets there. At the last intersection, when the corner gives no name, the name is looked up
	 * in the previous corner by the turn angle.
	 */
	protected void findStreetCorners(Route route) {
		MapDatabase mapDatabase = getMapDatabase();
		if (mapDatabase == null) {
			return;
		}
		IntersectionFinder intersectionFinder = route.
			getIntersectionFinder();
		while (intersectionFinder.hasNext()) {
			NextIntersection intersection =
				intersectionFinder.next();
			boolean isLast = !intersectionFinder.hasNext();
			double bearing = intersection.getBearingAlongPath();
			StreetCorner corner = getCrossStreetBearings(
				mapDatabase, intersection, getStreetCache());
			String streetName = corner.findStreetForSegment();
			RouteSegment segment =
				(RouteSegment)intersection.getSegment();
			if (isLast && streetName == null) {
				// Try the previous segment's corner
				RouteSegment prevSegment =
					segment.getPreviousSegment();
				if (prevSegment != null) {
					StreetCorner prevCorner =
						prevSegment.getStreetCorner();
					double prevBearing =
						prevSegment.getBearing();
					double turn = 
						Util.normalizeBearingSigned(
						bearing - prevBearing);
					streetName = prevCorner.findStreetForAngle(turn);
				}
			}
			if (streetName != null) {
				if (segment.getStreetName() == null) {
					segment.setStreetName(streetName);
				}
			}
			segment.setStreetCorner(corner);
			if (segment.getEndIsIntersection() == false) {
				segment.setEndIsIntersection(
					segmentEndsInIntersection(corner, streetName));
			}
		}

		RouteSegment firstSegment = route.getFirstSegment();
		RouteSegment secondSegment =
			firstSegment.getNextSegment();
		// A very short unnamed first segment (under SHORT_FIRST_ROUTE_SEGMENT, 10) takes the
		// second segment's name and counts as ending in an intersection only if it has cross
		// streets.
		if (firstSegment.getStreetName() == null &&
		    firstSegment.getLength() < SHORT_FIRST_ROUTE_SEGMENT &&
		    secondSegment != null) {
			firstSegment.setStreetName(secondSegment.getStreetName());
			firstSegment.setEndIsIntersection(
				firstSegment.getCrossStreets().size() > 0);
		}
	}

	/**
	 * Each segment's turn at its end is the signed change to the next segment's bearing. Example:
	 * 350 then 20 normalizes to +30, a 30-degree right turn. The last segment gets no value here.
	 */
	public void setTurnAngles(Route route) {
		int numSegments = route.getNumSegments();
		RouteSegment prevSegment = null;
		for (int iii = 0;  iii < numSegments;  iii++) {
			RouteSegment segment = route.getSegment(iii);
			if (prevSegment != null) {
				double curBearing = segment.getBearing();
				double prevBearing = prevSegment.getBearing();
				double turnAngle = 
					Util.normalizeBearingSigned(
					curBearing - prevBearing);
				prevSegment.setTurnAtEnd(turnAngle);
			}
			prevSegment = segment;
		}
	}

	/**
	 * True when any street name other than ignoreStreetName meets here; with a null ignore name,
	 * any street at all does.
	 */
	public boolean segmentEndsInIntersection(StreetCorner corner,
		String ignoreStreetName) {

		Set<String> crossStreetNames = corner.getStreetNames();
		for (String name : crossStreetNames) {
			if (name.equals(ignoreStreetName)) {
				continue;
			}
			return true;
		}

		return false;
	}

	protected Long normalizeDistance(double distance) {
		return Math.round(distance);
	}


	/*
	 * Describe the nearest address, with distance and direction when
	 * known, or only the city if cityOnly is set.
	 */
	public String describeNearestAddress(Location location, boolean cityOnly,
		boolean wantCurrentStreet, boolean currentCityOnly) {
		String addressStr = null;
		Address address = findAddress(location);
		if (address == null) {
			return null;
		}

		String featureName = address.getFeatureName();
		String addressLine1 = address.getAddressLine(0);
		String cityName = address.getLocality();

		if (cityOnly) {
			if (cityName == null) {
				return null;
			}
			if (currentCityOnly && !isNewCity(cityName)) {
				return null;
			}
			setCurrentCity(cityName);
			NavMessage navMess = new NavMessage(R.string.youAreInACity);
			navMess.addParameter(cityName);
			return navMess.toString();
		}

		if (featureName == null && addressLine1 == null) {
			return null;	// no nearest address found
		}

		// Use the feature name unless the address line contains it
		if (featureName == null || addressLine1 == null ||
		    addressLine1.indexOf(featureName) == -1) {
			addressStr = featureName;
		}

		if (addressStr == null) {
			addressStr = addressLine1;
		} else if (addressLine1 != null) {
			addressStr += ", " + addressLine1;
		}
		if (cityName != null &&
		    (addressLine1 == null || addressLine1.indexOf(cityName) == -1)) {
			addressStr += ", " + cityName;
		}

		if (address.hasLatitude() && address.hasLongitude()) {
			NavMessage navMess;
			double latitude = address.getLatitude();
			double longitude = address.getLongitude();
			Location addressLocation = Gps.makeLocation(latitude, longitude);
			double distanceTo = addressLocation.distanceTo(location);
			String distanceToStr = Util.formatDistance(getActivity(), distanceTo);
			double bearing = addressLocation.bearingTo(location);
			String directionStr = Util.getCompassDirectionWord(
				bearing, getActivity());
			navMess = new NavMessage(R.string.nearestAddressFull);
			navMess.addParameter(distanceToStr);
			navMess.addParameter(directionStr);
			navMess.addParameter(addressStr);
			navMess.addGrammaticalTransformation(R.array.xCompassDirections);
			return navMess.toString();
		} else {
			NavMessage navMess;
			navMess = new NavMessage(R.string.nearestAddressBrief);
			navMess.addParameter(addressStr);
			return navMess.toString();
		}
	}

	/**
	 * Asks the platform Geocoder for at most one address. An empty result, or any exception such
	 * as the IOException thrown when the lookup service is unreachable, gives null.
	 */
	public Address findAddress(Location location) {
		Geocoder geoCoder = new Geocoder(Util.getContext());
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		try {
			int maxAddresses = 1;
			List<Address> addrList =
				geoCoder.getFromLocation(latitude, longitude,
					maxAddresses);
			if (addrList == null) {
				return null;
			}
			if (addrList.size() == 0) {
				return null;
			}
			return addrList.get(0);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Picks the MapQuest generator when the routing service name matches that preference, and the
	 * GT generator otherwise. A stored route between two identified points of interest is
	 * processed at once with status 0. Other requests go to the generator, whose results come back
	 * through RouteGeneratorHandler into processAndReturnRoute.
	 */
	public void generateRoute(Point fromPt, Point toPt,
			boolean useStoredRoute, boolean continueSolving,
			String routingServiceName, RouteCandidate seed,
			RouteGenerator.ProgressUpdater progressUpdater,
			RouteGenerator.DidUserCancel didUserCancel,
			RoutingResultsHandler innerHandler) {

		Context context = Util.getContext();
		String mapQuestName = context.getString(R.string.pref_routing_mapquest);
		RouteGenerator routeGenerator;
		if (routingServiceName != null && routingServiceName.equals(mapQuestName)) {
			routeGenerator = new MapQuestRouteGenerator();
		} else {
			routeGenerator = new GTRouteGenerator();
		}

		if (!continueSolving) {
			startNewBlacklist();
		}

		Route route = null;
		if (useStoredRoute) {
			route = tryReadingStoredRoute(fromPt, toPt);
		}
		if (route != null) {
			route.setWasRetrieved(true);
			processAndReturnRoute(fromPt, toPt, route, 0, innerHandler);
			return;
		}

		Bundle parameterBundle = new Bundle();
		routeGenerator.initDefaultParams(parameterBundle);

		RoutingResultsHandler genericHandler =
			new RouteGeneratorHandler(fromPt, toPt, innerHandler);
		routeGenerator.generateRoute(this,
			fromPt, toPt, seed, parameterBundle,
			progressUpdater, didUserCancel, genericHandler);
	}

	/**
	 * A non-null route is installed globally before annotation; setRoute also clears wrong-turn
	 * state and pending conditions. A freshly generated, storeable route is saved. The handler is
	 * called in every case, with a null route too.
	 */
	protected void processAndReturnRoute(Point fromPt, Point toPt,
			Route newRoute, int status, RoutingResultsHandler outerHandler) {

		// Finish processing route
		if (newRoute != null) {
			setRoute(newRoute);
			annotateRoute(newRoute);

			newRoute.setOrigin(fromPt);
			newRoute.setDestination(toPt);

			if (!newRoute.getWasRetrieved() &&
			    newRoute.isStoreable()) {
				if (storeRoute(newRoute)) {
					newRoute.setWasStored(true);
				}
			}
		}

		returnGeneratedRoute(newRoute, status, outerHandler);
	}

	protected void returnGeneratedRoute(Route newRoute, int status,
		RoutingResultsHandler outerHandler) {
		outerHandler.routingResults(newRoute, status);
	}

	/**
	 * Only two points of interest that both have IDs can have a stored route.
	 */
	protected Route tryReadingStoredRoute(Point fromPt,
		Point toPt) {
		if (!(fromPt instanceof PointOfInterest)) {
			return null;
		}
		if (!(toPt instanceof PointOfInterest)) {
			return null;
		}
		PointOfInterest to = (PointOfInterest)toPt;
		PointOfInterest from = (PointOfInterest)fromPt;
		if (!to.hasID()) {
			return null;
		}
		if (!from.hasID()) {
			return null;
		}
		PoiManager poiManager = PoiManager.getPoiManager();
		return poiManager.readStoredRoute(from, to);
	}


	protected class RouteGeneratorHandler implements RoutingResultsHandler {
		protected Point mStart;
		protected Point mEnd;
		protected RoutingResultsHandler mOuterHandler;

		public RouteGeneratorHandler(Point fromPt, Point toPt,
				RoutingResultsHandler outerHandler) {
			mStart = fromPt;
			mEnd = toPt;
			mOuterHandler = outerHandler;
		}

		@Override
		public void routingResults(Route route, int status) {

			processAndReturnRoute(mStart, mEnd, route, status, mOuterHandler);
		}
	}

	/**
	 * Same conditions as tryReadingStoredRoute: both ends must be points of interest with IDs.
	 */
	protected boolean storeRoute(Route route) {
		if (!(route.getOrigin() instanceof PointOfInterest)) {
			return false;
		}
		if (!(route.getDestination() instanceof PointOfInterest)) {
			return false;
		}
		PointOfInterest from = (PointOfInterest)route.getOrigin();
		PointOfInterest to = (PointOfInterest)route.getDestination();
		if (!from.hasID()) {
			return false;
		}
		if (!to.hasID()) {
			return false;
		}
		PoiManager poiManager = PoiManager.getPoiManager();
		return poiManager.storeRoute(route);
	}

	public String transformStreetName(String streetName, int transformation) {
		return Util.applyGrammaticalTransformation2(streetName,
				transformation);
	}

	/**
	 * Posting through runOnUiThread lets this be called from a worker thread; it needs a non-null
	 * activity.
	 */
	public void displayToast(String msg, boolean longDuration) {
		Activity activity = getActivity();
		Runnable runnable = new Util.UIToast(activity, msg, longDuration);
		activity.runOnUiThread(runnable);
	}

	/**
	 * @param distance
	 * Distance from the current location to an intersection
	 * @return
	 * true if close enough to count as being at the intersection
	 */
	public static boolean atVicinityOfIntersection(double distance) {
		// Strictly less than 20 m; exactly 20 does not count.
		return distance < INTERSECTION_VICINITY;
	}

	/**
	 * The corrective angle is kept, but sameWrongTurn checks isWrongTurnMode first, so it has no
	 * effect after clearing.
	 */
	protected static void clearWrongTurn() {
		sWrongWayIntersection = null;
		sWrongWayStreet = null;
		sWrongWayCorrectStreet = null;
	}

	public static BlacklistManager getBlacklistManager() {
		return sBlacklistManager;
	}

	public static String getClipboardText() {
		return sClipboardText;
	}

	public static String getCurrentCity() {
		return sCurrentCity;
	}

	protected static List<NavMessage> getNavMessages() {
		return sNavMessageList;
	}

	public static double getRecalculateRouteThreshold() {
		return sRecalculateRouteThreshold;
	}

	public static Route getRoute() {
		return sCurrentRoute;
	}

	public static Route getRouteForRevision() {
		return sRouteForRevision;
	}

	protected static double getWrongTurnCorrectiveTurn() {
		return sWrongWayCorrectiveTurn;
	}

	protected static String getWrongTurnStreet() {
		return sWrongWayStreet;
	}

	public static void initCurrentCity() {
		sCurrentCity = "";
	}

	public static boolean isAutoStreetUpdate() {
		return sAutoStreetUpdate;
	}

	public static boolean isBusMode() {
		return sBusMode;
	}

	/**
	 * @return
	 * true if currently navigating on a route
	 */
	public static boolean isRoute() {
		return sCurrentRoute != null;
	}

	protected static boolean isWrongTurnMode() {
		return sWrongWayIntersection != null;
	}

	/**
	 * Compares by reference, so only the exact RouteSegment object stored by setWrongWay matches.
	 */
	protected static boolean isWrongWayIntersection(RouteSegment segment) {
		return segment == sWrongWayIntersection;
	}

	public static void setAutoStreetUpdate(boolean autoStreetUpdate) {
		sAutoStreetUpdate = autoStreetUpdate;
	}

	public static void setBusMode(boolean turnOn) {
		sBusMode = turnOn;
	}

	public static void setClipboardText(String text) {
		sClipboardText = text;
	}

	public static void setCurrentCity(String cityName) {
		sCurrentCity = cityName;
	}

	public static void setRecalculateRouteThreshold(double meters) {
		sRecalculateRouteThreshold = meters;
	}

	/**
	 * Expects an absolute angle; anything under 45 degrees counts as the street carrying straight
	 * on.
	 */
	public boolean currentStreetAngleContinuesStraightBusMode(double angle) {
		return angle < BUS_MODE_CURRENT_ROAD_IS_STRAIGHT;
	}

	public BaseActivity getActivity() {
		return mActivity;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	public boolean getForceRecalculateRoute() {
		return mForceRecalculateRoute;
	}

	public AutoUpdate getNextUpdate() {
		return mNextUpdate;
	}

	public AutoUpdate getPreviousUpdate() {
		return mPreviousUpdate;
	}

	protected Map<Long,Street> getStreetCache() {
		return mStreetCache;
	}

	public boolean getSuggestRecalculateRoute() {
		return mSuggestRecalculateRoute;
	}

	public boolean isPlausibleStreet(double distanceFromStreet, double streetAngle) {
		return distanceFromStreet < STREET_TOLERANCE_DISTANCE &&
			streetAngle < STREET_TOLERANCE_ANGLE;
	}

	/**
	 * True when GPS inaccuracy could explain the off-route distance. Example: 30 m off with 15 m
	 * accuracy gives 15, under 20, so true.
	 */
	protected boolean judgeErrorVsAccuracy(double distanceFromSegment,
		double accuracy) {
		return distanceFromSegment - accuracy <
		LATERAL_OFF_COURSE_TOLERANCE;
	}

	public void setActivity(BaseActivity theActivity) {
		mActivity = theActivity;
	}

	public void setCurrentLocation(Location currentLocation) {
		mCurrentLocation = currentLocation;
	}

	public void setForceRecalculateRoute(boolean forceRecalculateRoute) {
		mForceRecalculateRoute = forceRecalculateRoute;
	}

	public void setNextUpdate(AutoUpdate nextUpdate) {
		mNextUpdate = nextUpdate;
	}

	public void setPreviousUpdate(AutoUpdate previousUpdate) {
		mPreviousUpdate = previousUpdate;
	}

	public void setSuggestRecalculateRoute(boolean suggestRecalculateRoute) {
		mSuggestRecalculateRoute = suggestRecalculateRoute;
	}

	/**
	 * intersection is the route segment ending at the missed intersection. The wrong street is
	 * where the user is now, the correct street is the route's next street, and correctiveTurn is
	 * the turn from the wrong street back onto it.
	 */
	protected void setWrongWay(RouteSegment intersection,
		String diagnosedWrongWayCurrentStreet,
		String diagnosedWrongWayCorrectStreet, double correctiveTurn) {

		sWrongWayIntersection = intersection;
		sWrongWayStreet = diagnosedWrongWayCurrentStreet;
		sWrongWayCorrectiveTurn = correctiveTurn;
		sWrongWayCorrectStreet = diagnosedWrongWayCorrectStreet;
	}

	private static enum WHICH_CROSS_STREET_GOT_DESCRIBED {
		NONE, PREVIOUS, NEXT, EXTRA
	}

	/**
	 * The constructor saves the shared message list and installs an empty one. restore flattens
	 * the collected messages, passes the text through additionalProcessing, reinstates the saved
	 * list and appends the text as a single placeholder message. Every stack needs exactly one
	 * restore; without it, later messages stay in the temporary list.
	 */
	protected class NavMessageStack {
		protected List<NavMessage> mSavedMessages;
		public NavMessageStack() {
			mSavedMessages = sNavMessageList;
			initNavMessageList();
		}
		protected String additionalProcessing(String text) {
			return text;
		}

		public void restore() {
			String text = textFromMessages();
			String additionalText = additionalProcessing(text);
			sNavMessageList = mSavedMessages;
			NavMessage savedNavMessage = new NavMessage(R.string.placeholder);
			savedNavMessage.addParameter(additionalText);
			addNavMessage(savedNavMessage);
		}
	}

	/**
	 * The superclass constructor runs first, so the list swap happens before the transformation
	 * IDs are stored. The transformations run in array order over the collected text.
	 */
	protected class NavMessageStackWithTransformations extends NavMessageStack {
		protected int[] mGrammaticalTransformationIDs;

		public NavMessageStackWithTransformations(
				int[] grammaticalTransformationIDs) {

			mGrammaticalTransformationIDs = grammaticalTransformationIDs;
		}

		@Override
		public String additionalProcessing(String text) {
			for (int transformationID : mGrammaticalTransformationIDs) {
				text = Util.applyGrammaticalTransformation(
						getActivity(), text, transformationID);
			}
			return text;
		}
	}

	/**
	 * Imperative phrases an instruction, DidWrong describes the wrong turn taken, and
	 * ShouldHaveDone the turn that was missed.
	 */
	enum TurnMode { Imperative, DidWrong, ShouldHaveDone }
}
