package com.MideDor.getthere;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Observes all POIs in the program, as well as the alarms for those POIs.
 * This object does NOT represent an Activity.
 * <br><br>
 * POI information is stored in the PersonalDatabase.
 * 
 * <br><br>
 * Most POI management functions refer to a POI by its name.
 * <br><br>
 * Singleton class - program has only one instance of this object.
 */
public class PoiManager {
	/**
	 *  The distances from a POI at which an alarm may be set off.
	 *  <br><br>
	 *  Must be ordered from greatest to smallest.
	 *  Do not put negative or zero distance values on this list.
	 */
	public static final double[] ALARM_DISTANCES = new double[] { 1000.0, 500.0, 200.0, 100.0, 50.0, 25.0, 15.0 };
	
	/**
	 * Returned by getNextDistance() when there is no smaller alarm distance.
	 */
	public static final double NO_MORE_ALARMS = 0.0;
	
	// Object management.
	protected static PoiManager sPoiManagerInstance;
	private static final String TAG = "GT";
	
	/**
	 * Gets the initial distance for any new alarm.
	 * @return  The distance.
	 */
	public static double getInitialAlarmDistance()
	{
		// The table is descending, so the first entry is the largest distance, 1000.
		return ALARM_DISTANCES[0];
	}
	
	/**
	 * Gets the smallest alarm distance.
	 * @return  The distance.
	 */
	public static double getSmallestAlarmDistance()
	{
		// The last entry is the smallest distance, 15.
		return ALARM_DISTANCES[ALARM_DISTANCES.length - 1];
	}
	
	/**
	 * Constructor used when no context is given.
	 */
	protected PoiManager()
	{
		// The database must be set before initActivePOIs(), which reads it through
		// getPersonalDatabase().
		mPersonalDB = Util.getPersonalDatabase();
		initActivePOIs();
		// Each construction replaces the shared static alarm list and drops any alarms held so
		// far.
		initAlarmList();
	}
	
	/**
	 * Constructor that gets the PersonalDatabase for the given context.
	 */
	protected PoiManager(Context context)
	{
		mPersonalDB = Util.getPersonalDatabase(context);
		initActivePOIs();
		initAlarmList();
	}
	
	/**
	 * Starts up a Poi Manager, if there isn't already one.
	 */
	public static void initPoiManager()
	{
		// Whichever initPoiManager overload runs first picks the database. Later calls keep that
		// instance.
		if (sPoiManagerInstance == null)
			sPoiManagerInstance = new PoiManager();
	}
	
	/**
	 * Starts up a Poi Manager, if there isn't already one.
	 */
	public static void initPoiManager(Context context)
	{
		if (sPoiManagerInstance == null)
			sPoiManagerInstance = new PoiManager(context);
	}
	
	/**
	 * Returns the one POI manager.
	 * If the POI manager is not initialized, initilizes it first.
	 * @return  Singleton POI manager.
	 */
	public static PoiManager getPoiManager()
	{
		// Without an earlier initPoiManager(context) call, the instance is built with the
		// context-free database lookup.
		initPoiManager();
		return sPoiManagerInstance;
	}
	
	/**
	 * Generates the data-structure for the POIs active in the program.
	 * This procedure is called at object initialization.
	 */
	public void initActivePOIs()
	{
		// Starts with an empty list, so lookups still work if the cursor below is null.
		sActivePOIs = new LinkedList<PointOfInterest>();
		refreshActivePOIs();
	}
	
	/**
	 * Applies the alterations to the personal database,
	 *  logging any error.
	 */
	public void alter()
	{
		PersonalDatabase pDB = this.getPersonalDatabase();
		try {
		  pDB.alterations();
	    } catch (Exception e) {
		  Log.e(TAG, "Error altering POI DB: " + e);
	    }
	}
	
	/**
	 * Generates/regenerates the data-structure for the POIs stored
	 *  in the SQL database.  Call this procedure after any alteration
	 *  to the POIs in the database.
	 */
	public void refreshActivePOIs()
	{
		// Allocate a new list for POIs.
		LinkedList<PointOfInterest> pois = new LinkedList<PointOfInterest>();
		
		// Get all POI information.
		PersonalDatabase pDB = getPersonalDatabase();
		Cursor cursor = pDB.getPOICursor();
		// A null cursor leaves the previous list in place.
		if (cursor == null)
		  return;
		
		// Add POI information to data structure.
		if (cursor.moveToFirst())
		{
			// Column order 0 to 6 (name, latitude, longitude, category, site-generated flag, address,
			// id) must match getPOICursor().
			do
			{
				// Read the POI.
			 String name = cursor.getString(0);
			 double lat = cursor.getDouble(1);
			 double lng = cursor.getDouble(2);
			 String category = cursor.getString(3);
			 // Only the stored value 1 counts as site-generated. Any other integer is false.
			 boolean siteGenerated = (1 == cursor.getInt(4));
			 String address = cursor.getString(5);
			 long ID = cursor.getLong(6);
			 
			 // Create description of the POI.
			 PointOfInterest poi = new PointOfInterest(ID, name, lat, lng, siteGenerated, address, category);
			 pois.add(poi);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// The new list replaces the old one only once fully built, so anyone holding the previous
		// list keeps a consistent snapshot.
		sActivePOIs = pois;
	}
	
	/**
	 * Returns the list of all active POIs.
	 * @return  List of all active POIs.
	 */
	public static  List<PointOfInterest> getActivePOIs() { return sActivePOIs; }
	
	/**
	 * For convenience, sometimes we must know the total number of POIs
	 *  in the POI database.
	 * @return the total number of POIs on the active list.
	 */
	public int getNumPOIs()
	{
		return getActivePOIs().size();
	}
	
	/**
	 * Gets all the display names of POIs.
	 * @return  All the display names of POIs.
	 */
	public String[] getAllPOInames()
	{
		// The array is sized from the same list it then iterates, so every slot is filled, in
		// cursor order.
		String[] list = new String[getNumPOIs()];
		Iterator<PointOfInterest> i = getActivePOIs().iterator();
		int ix = 0;
		while (i.hasNext())
		{
			PointOfInterest poi = i.next();
			list[ix++] = poi.getPOIname();
		}
		return list;
	}

	/**
	 * If the method can locate the given POI name, then it returns
	 *  the PointOfInterest object.
	 * <br><br>
	 * However, the POI name might not be found; then the method returns null.
	 * @param name	The name for which we want the POI.
	 * @return	The PointOfInterest, or null if no POI has that name.
	 */
	public PointOfInterest findPOIbyName(String name)
	{
		if (name == null)
			return null;
		Iterator<PointOfInterest> i = getActivePOIs().iterator();
		while (i.hasNext())
		{
			PointOfInterest poi = i.next();
			// Matching ignores case and returns the first hit, so names differing only in case
			// count as the same place.
			if (poi.getPOIname().equalsIgnoreCase(name))
				return poi;
		}
		
		// We went through the entire list but didn't find it.
		return null;
	}
	
	/**
	 * The method returns the POI as it is currently stored
	 *  in the database.
	 * If the POI cannot be found, returns null.
	 * @param id	The ID for which we want the POI.
	 * @return	The PointOfInterest, or null if no POI has that ID.
	 */
	public PointOfInterest getPOI(long id)
	{
		// Reads the database directly, unlike getPOIfromList(), which searches the cached list.
		PersonalDatabase pDB = getPersonalDatabase();
		return pDB.getPOI(id);
	}
	
	/**
	 * Gets the POI from the POI list.
	 * If POI cannot be found, returns null.
	 * @param id	The ID of the POI to retrieve from the list.
	 * @return  The POI if it exists; otherwise, null.
	 */
	public static PointOfInterest getPOIfromList(long id)
	{
		// Reflects the list as of the last refreshActivePOIs().
		Iterator<PointOfInterest> i = getActivePOIs().iterator();
		while (i.hasNext())
		{
			PointOfInterest poi = i.next();
			if (poi.getID() == id)
				return poi;
		}
		
		// We couldn't find it.
		return null;
	}
	
	/**
	 * Given all information about a POI, creates the POI and adds
	 *  it to the POI SQLite database.
	 * @param POIname	Name for the new POI. Must not be a duplicate.
	 * @param latitude	Latitude of the POI.
	 * @param longitude	Longitude of the POI.
	 * @param siteGenerated	Boolean indication if POI is site-generated.
	 * @param address	Address of POI, if one exists.
	 * @param category	Category of POI.
	 * @return	The POI added to the POI manager in the program.
	 */
	public PointOfInterest createPOI(String POIname,
						  double latitude,
						  double longitude,
						  boolean siteGenerated,
						  String address,
						  String category)
	{
		PersonalDatabase pDB = getPersonalDatabase();
		pDB.insertPOI(POIname, latitude, longitude, siteGenerated, address, category);
		
		// Find the last row added to discern the ID of the POI.
		// Warning: getMostRecentRowID() returns the max rowid of table.
		//  If another thread adds a row just as we execute this call,
		//  we get the wrong rowid.
		Long rowID = pDB.getMostRecentRowID();
		// If no row id comes back, the POI gets ID 0.
		long ID = (rowID != null)? rowID : 0L;
		
		// The cached list is rebuilt from the database. The object returned below is separate from
		// the one in that list.
		refreshActivePOIs();
		
		// Create the POI with the ID from the database.
		return new PointOfInterest(ID, POIname, latitude, longitude, siteGenerated, address, category);
	}
	
	/**
	 * Changes the POIs name to something else.
	 * @param oldName	The original POI name.
	 * @param newName	The new POI name.
	 */
	public void renamePOI(String oldName, String newName)
	{
		// Change data in the SQLite database.
		PersonalDatabase pDB = getPersonalDatabase();
		pDB.renamePOI(oldName, newName);
		refreshActivePOIs();
	}
	
	/**
	 * Deletes a POI from the POI database.
	 * @param POIname	The POI to be deleted by name.
	 */
	public void deletePOI(String POIname)
	{
		// If the POI has any alarms set, clear the alarms,
		//  then delete it from the POI database.
		PointOfInterest poi = findPOIbyName(POIname);
		if (poi != null)
		{
			// Alarms are removed by POI id before the row is deleted, so no alarm keeps pointing
			// at a missing POI.
			deleteAlarmsForPOI(poi);
			PersonalDatabase pDB = this.getPersonalDatabase();
			PersonalDatabase.DeletePoiTransaction transaction = pDB.new DeletePoiTransaction(poi);
			transaction.run();
		}
		
		// Reload the active POIs.
		refreshActivePOIs();
	}
	
	/**
	 * List that stores all active POI alarms.
	 */
	protected static List<POIalarm> sAlarmList = null;
	
	/**
	 * Returns true if there are any active POI alarms,
	 *  and false otherwise.
	 */
	public static boolean anyAlarms()
	{
		// The list is null only before any manager has been built.
		if (sAlarmList == null)
			return false;
		int numAlarms = sAlarmList.size();
		return (numAlarms > 0);
	}
	
	/**
	 * Returns an Iterator to iterate over all
	 *  active POI alarms.
	 */
	public static ListIterator<POIalarm> getAlarmIterator()
	{
		return getAlarmList().listIterator();
	}

	/**
	 * Initializes the list of POI alarms.
	 */
	protected void initAlarmList()
	{
		sAlarmList = new LinkedList<POIalarm>();
	}
	
	/**
	 * Returns true if the given POI has an alarm, and false otherwise.
	 * @param POI  The PointOfInterest for which we want to know if
	 *             there is an active alarm.
	 * @return  True if there is an active alarm, and false otherwise.
	 */
	public boolean isAlarm(PointOfInterest POI)
	{
		// Callers must pass a non-null POI. The name lookups in this program check for null first.
		long POIid = POI.getID();
		ListIterator<POIalarm> i = PoiManager.getAlarmIterator();
		while (i.hasNext())
		{
			POIalarm alarm = i.next();
			if (alarm.getPOIid() == POIid)
				return true;
		}
		// No match against any alarm in the list.
		return false;
	}

	/**
	 * Creates an alarm for the given POI, but does
	 *  NOT check if the user is close to the POI.
	 *  <br><br>
	 *  NOTE: This method should not be called if the
	 *   POI is already being alarmed.
	 * @param POI		The POI for which we want an alarm.
	 * @param distance	Initial distance from POI to set off the alarm.
	 */
	public void createAlarm(PointOfInterest POI, double distance)
	{
		// Nothing here stops a second alarm for the same POI. modifyAlarmDistance() and
		// deleteAlarmsForPOI() act on every match.
		POIalarm alarm = new POIalarm(POI.getID(), distance);
		getAlarmList().add(alarm);
	}
	
	/**
	 * Gets the next diminished distance at which the POI should be alarmed.
	 * @param currAlarmDistance		The current distance at which the alarm goes off.
	 * @return  The new distance, if another alarm distance qualifies.
	 *          NO_MORE_ALARMS is returned if there is no next alarm distance.
	 */
	public static double getNextDistance(double currAlarmDistance)
	{
		// Among all possible alarm distances, choose the first one
		//  that is less than the current distance.
		for (double dist : ALARM_DISTANCES)
		{
			// A strict comparison over the descending table gives the largest smaller distance.
			// 730 gives 500, exactly 500 gives 200, 2000 gives 1000, and 15 or less gives
			// NO_MORE_ALARMS.
			if (dist < currAlarmDistance)
				return dist;
		}
		
		// No more alarms available.
		return NO_MORE_ALARMS;
	}
	
	/**
	 * Sets the alarm distance for the given POI.
	 * <br><br>
	 * The procedure works regardless of the existence of a currently
	 *  set alarm.
	 * <br><br>
	 * @param POI	Point of interest to be alarmed.
	 * @param currAlarmDistance	Current distance at which alarm is set off.
	 * @return True if there is a new distance that actually exists.
	 *         Otherwise, returns false.
	 */
	
	public static boolean resetAlarmDistance(PointOfInterest POI, double currAlarmDistance)
	{
		double newAlarmDistance = getNextDistance(currAlarmDistance);
		// 0 works as the sentinel because the table holds no zero or negative distances.
		if (newAlarmDistance == NO_MORE_ALARMS)
		{
			// There is no next distance at which to alarm this POI.
			return false;
		}
		else
		{
			// Change alarm for this POI and return.
			modifyAlarmDistance(POI, newAlarmDistance);
			return true;
		}
	}
	
	/**
	 * Updates every alarm carrying the POI's id. Does nothing when there is none.
	 */
	public static void modifyAlarmDistance(PointOfInterest POI, double alarmDistance)
	{
		long id = POI.getID();
		ListIterator<POIalarm> i = PoiManager.getAlarmIterator();
		while (i.hasNext())
		{
			POIalarm alarm = i.next();
			if (alarm.getPOIid() == id)
			{
				alarm.setAlarmDistance(alarmDistance);
			}
		}
	}
	
	/**
	 * Deletes any alarm on the POI; does nothing if there is none.
	 * @param POI	The POI not to be alarmed any more.
	 */
	public void deleteAlarmsForPOI(PointOfInterest POI)
	{
		long id = POI.getID();
		List<POIalarm> alarmList = getAlarmList();
		
		// Removing during iteration would cause a ConcurrentModificationException,
		//  so after each removal we stop this iteration and start over.
		for (POIalarm alarm : alarmList)
		{
			if (alarm.getPOIid() == id)
			{
				alarmList.remove(alarm);
				// Each recursive call removes one match and rescans, so k matching alarms take k+1
				// passes.
				deleteAlarmsForPOI(POI);
				break;
			}
		}
	}
	
	/**
	 * For any active POI alarm, the alarm goes off if the
	 *  given location is within its alarm distance of that POI.
	 * <br><br>
	 * For an alarm that does not go off, the alarm distance is
	 *  reset to the next alarm distance below the current distance
	 *  to the POI.
	 * <br><br>
	 * @param loc	The location from which we are checking POIs
	 *  and their alarms.
	 * @return	True if an alarm was triggered by the location
	 *  given, and false otherwise.
	 */
	public static boolean checkAlarms(Location loc)
	{
		List<POIalarm> alarmList = getAlarmList();
		
		// If there are no alarms set, we can't possibly have
		//  gotten close to one of them.
		if (alarmList == null)
			return false;
		
		boolean alarmFound = false;
		ListIterator<POIalarm> i = PoiManager.getAlarmIterator();
		while (i.hasNext())
		{
			// Get the POI to be checked and its alarm distance.
			POIalarm alarm = i.next();
			long POIid = alarm.getPOIid();
			double alarmDistance = alarm.getAlarmDistance();
			
			// Alarms whose POI is no longer in the cached list are skipped. They neither fire nor
			// change.
			PointOfInterest poi = getPOIfromList(POIid);
			if (poi == null)
				continue;
			// The reset below uses the current distance, not the old alarm distance. An alarm at
			// 200 with the user 730 away becomes 500; at 2000 away it becomes 1000. An alarm at 15
			// with the user 16 away stays 15.
			double dist = poi.distanceTo(loc);
			
			// If we are close to the POI, the alarm goes off.
			if (dist <= alarmDistance)
			{
				// A triggered alarm is neither removed nor shrunk here.
				alarmFound = true;
				continue;
			}
			
			// Otherwise adjust the alarm distance.
			resetAlarmDistance(poi, dist);
		}
		
		return alarmFound;
	}
	
	/**
	 * One alarm: a POI id plus a distance in the same units as PointOfInterest.distanceTo().
	 */
	protected class POIalarm
	{
		protected long mPOIid;		// ID of POI.
		protected double mAlarmDistance;	// When to alarm the user.
		
		/**
		 * Constructor.
		 * @param POIid		The POI getting the alarm.
		 * @param distance	Initial distance from POI at which to alarm.
		 */
		public POIalarm(long POIid, double distance)
		{
			this.mPOIid = POIid;
			this.mAlarmDistance = distance;
		}
		
		/**
		 * Gets the POI ID represented by this alarm.
		 */
		public long getPOIid() { return this.mPOIid; }
		
		/**
		 * Gets the alarm distance for this alarm.
		 */
		public double getAlarmDistance() { return this.mAlarmDistance; }
		
		/**
		 * Sets the alarm distance for this alarm.
		 * @param d	The new alarm distance.
		 */
		public void setAlarmDistance(double d) { this.mAlarmDistance = d; }
	}

	// ================================
	// Routes manipulation.
	// ================================
	
	/**
	 * Return the number of saved routes from the POI database.
	 * @return  The number of saved routes.
	 */
	public int getNumSavedRoutes()
	{
		PersonalDatabase pDB = this.getPersonalDatabase();
		return pDB.getNumRoutes();
	}
	
	/**
	 * Given route data, stores it in the POI database.
	 * @param route  The route to be stored.
	 */
	public boolean storeRoute(Route route)
	{
		PersonalDatabase pDB = this.getPersonalDatabase();
		PersonalDatabase.CreateRouteTransaction transaction = pDB.new CreateRouteTransaction(route);
		return transaction.run();
	}
	
	/**
	 * Retrieves a route from the database, if it can find one.
	 * @param POI0  Start point.
	 * @param POI1  End point.
	 * @return      Null if there is no directed route between the two points.
	 */
	public Route readStoredRoute(PointOfInterest POI0, PointOfInterest POI1)
	{
		PersonalDatabase pDB = this.getPersonalDatabase();
		Cursor routeCursor = pDB.getRouteCursor(POI0.getID(), POI1.getID());
		
		// If there is no such route, report null to indicate such.
		Route route = null;
		// An empty result returns null without opening the point cursor.
		if (routeCursor.getCount() == 0)
		{
			routeCursor.close();
			return route;
		}
		
		// There is one route, we take the first one.
		if (routeCursor.moveToFirst())
		{
			// Only the first matching route is used. Any others are ignored.
			long routeKey = routeCursor.getLong(0);
			routeCursor.close();
			
			// Given the key of the route, we can find all the points.
			Cursor routePointCursor = pDB.getRoutePointCursor(routeKey);
			routePointCursor.getCount();
			
			// Create the Route and add it all to it.
			route = new Route();
			if (routePointCursor.moveToFirst())
			{
				do
				{
					// Get a point from the route.
					double latitude = routePointCursor.getDouble(0);
					double longitude = routePointCursor.getDouble(1);
					String streetName = routePointCursor.getString(2);
					
					// Add point on Route, apply the name of the street we just traversed.
					Point point = new Point(0L, latitude, longitude);
					// Points get id 0. Only coordinates and street names come from storage.
					route.add(point);
					RouteSegment lastSegment = route.getLastSegment();
					// A null or empty street name leaves the segment unnamed.
					if ((lastSegment != null) && (streetName != null) && (streetName.length() > 0))
						lastSegment.setStreetName(streetName);
				} while (routePointCursor.moveToNext());
			}
			routePointCursor.close();
			return route;
		}
		routeCursor.close();
		return null;
	}
	
	/** Retrieves the PersonalDatabase used by this manager. */
	protected PersonalDatabase getPersonalDatabase() {
		return mPersonalDB;
	}
	protected PersonalDatabase mPersonalDB;
	
	
	/**
	 * This is the shared static list. Adding or removing through it changes the live alarm set.
	 */
	public static List<POIalarm> getAlarmList()
	{
		return sAlarmList;
	}
	
	/** The POIs currently stored in the database. */
	protected static List<PointOfInterest> sActivePOIs = null;
}
