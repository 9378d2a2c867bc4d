package com.MideDor.getthere;

import android.location.Location;

/*  The Surveyor:  Point
 * 
 *  This is essentially a wrapper class for a Location that also keeps track
 *  of the Point ID when the Point (thus the Location) is associated with
 *  a Map database.
 * 
 */

public class Point {
	/**
	 * Zero means the Point has no map database ID; equals() treats 0 as "no ID" and falls back to
	 * comparing coordinates.
	 */
	protected long mMapID;
	protected double mLatitude;
	protected double mLongitude;
	
	// Create a Point with the specified values.
	public Point(long mapID, double latitude, double longitude) {
		mMapID = mapID;
		mLatitude = latitude;
		mLongitude = longitude;
	}
	
	// Create a Point (cannot represent a POI) from the given Location.
	public Point(Location loc) {
		// A Location carries no database ID, so the Point starts with ID 0 until updatePointID()
		// sets one.
		mMapID = 0;
		mLatitude = loc.getLatitude();
		mLongitude = loc.getLongitude();
	}
	
	// Return the distance in meters from this Point to the given Point.
	public float distanceTo(Point toHere) {
		// A null target gives a distance of 0 instead of an exception; the Location overload below
		// has no such check.
		if (toHere == null)
			return 0;
		float distance[] = new float[1];
		Location.distanceBetween(getLatitude(), getLongitude(),
				toHere.getLatitude(), toHere.getLongitude(), distance);
		return distance[0];
	}
	
	// Another form of the above.
	public float distanceTo(Location toHere) {
		float distance[] = new float[1];
		Location.distanceBetween(getLatitude(), getLongitude(),
				toHere.getLatitude(), toHere.getLongitude(), distance);
		return distance[0];
	}
	
	// Return the initial bearing from this Point to the given Point.
	public float bearingTo(Point toHere) {
		// A length of 2 makes distanceBetween also fill results[1] with the initial bearing in
		// degrees; results[0] still holds the distance.
		float results[] = new float[2];
		Location.distanceBetween(getLatitude(), getLongitude(),
				toHere.getLatitude(), toHere.getLongitude(), results);
		return results[1];
	}
	
	// Another form of the above.
	public float bearingTo(Location toHere) {
		float results[] = new float[2];
		Location.distanceBetween(getLatitude(), getLongitude(),
				toHere.getLatitude(), toHere.getLongitude(), results);
		return results[1];
	}
	
	// Return true if the given Point is the same as this Point.
	// "Same" means one of the following:
	//		1) same database generated ID
	//		2) same lat/lon values
	public boolean equals(Point compareTo) {
		// If there's a DB value, use that. If it is the same,
		// then we're done. Otherwise, compare
		if (getPointID() != 0 && getPointID() == compareTo.getPointID())
			return true;
		
		// Reached also when both IDs are non-zero but differ, so two Points with different IDs at
		// identical coordinates still compare equal. Coordinates must match exactly, not merely be
		// close.
		if (getLatitude() != compareTo.getLatitude() ||
				getLongitude() != compareTo.getLongitude())
				return false;
		return true;
	}
	
	// Create and return the Location that is equivalent to this Point.
	protected Location makeLocation() {
		return(Gps.makeLocation(getLatitude(), getLongitude()));
	}
	
	// Return the class name and values for use in debug messages.
	@Override
	public String toString() {
		return "Point ID: " + getPointID() + " [" + getLatitude() + "," + getLongitude() + "]";
	}
	
	// Retrieve the latitude of this Point.
	public double getLatitude() {
		return mLatitude;
	}

	// Retrieve the longitude of this Point.
	public double getLongitude() {
		return mLongitude;
	}
	
	// Retrieve the database ID of this Point (may be 0).
	public long getPointID() {
		return mMapID;
	}

	// Update the database ID for this Point.
	public void updatePointID(long newID) {
		mMapID = newID;
	}
}
