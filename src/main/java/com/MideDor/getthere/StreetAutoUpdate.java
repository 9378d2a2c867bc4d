package com.MideDor.getthere;

import android.location.Location;

//================================================================================

public class StreetAutoUpdate extends AutoUpdate
//================================================================================
{
	private static final String TAG = "GT";
	//
	protected Street mStreet;
	private double mDistanceAlongStreet;
	private double mDistanceFromStreet;
	private double mPrevIntersectionDistanceAlongStreet;
	private double mNextIntersectionDistanceAlongStreet;
		//  Set only when at an intersection...
	private double mIntersectionDistanceAlongRoute;
	private Point mIntersectionPoint;
	/*
	 * Thresholds used by evaluateConditions, which returns true if you may have just
	 * reached the location where you may have to update the street you're on.
	 */
	protected static final double AWAY_FROM_STREET = 30.0;
	protected static final double CLEARED_INTERSECTION = 30.0;
	//
	private boolean mAtIntersection = false;		// Flags intersection on the fly.
	
	/**
	 * Marks the point as at an intersection, so evaluateConditions takes its intersection branch;
	 * nothing in this class clears the flag again.
	 */
	public void setAtIntersection(NextIntersection  nextIntersection) {
		mAtIntersection = true;
		mIntersectionDistanceAlongRoute = nextIntersection.getDistanceAlongPath();
		mIntersectionPoint = nextIntersection.getIntersectionPoint();
	}
	
	public StreetAutoUpdate() {
	}
			
	public StreetAutoUpdate(
		Street				street,
		LocationOnPath	path,
		LocationOnPath prevIntersectionPath,
		LocationOnPath nextIntersectionPath
			)
	{
		setStreet(street);
		setDistanceAlongStreet(path.getDistanceAlongPath());
		setDistanceFromStreet(path.getDistanceFromSegment());
		// Without a previous or next intersection, that distance stays at 0.0, and
		// evaluateConditions still compares against it.
		if (prevIntersectionPath!=null)
			setPrevIntersectionDistanceAlongStreet(prevIntersectionPath.getDistanceAlongPath());
		if (nextIntersectionPath!=null)
			setNextIntersectionDistanceAlongStreet(nextIntersectionPath.getDistanceAlongPath());
	}
	
	/**
	 * Returns true when the street you're on may need updating. Unconditional and route mode
	 * always say yes, and auto street update off always says no, before any distance is measured.
	 */
	public boolean evaluateConditions(Location currentLocation) {
		if (isUnconditionalCondition()) return true;
		if (Navigation.isRoute()) return true;
		if (!Navigation.isAutoStreetUpdate()) return false;
		//
		if (isAtIntersection()) {
					/*
					 * See if we've moved along sufficiently to think we're free of intersection.
					 */
			Point intersectionPoint = getIntersectionPoint();
			double distanceFromIntersection = intersectionPoint.distanceTo(currentLocation);
			// For example, 20 m from the intersection point gives false; 30 m or more goes on to
			// the mode check.
			if (distanceFromIntersection  < CLEARED_INTERSECTION) return false;
				// if we're within a comfortable distance of the intersection,
				// don't bother updating the Street name just it it happens to change.
			if (!Navigation.isBusMode()) return true;
			// in bus mode, update only near the next intersection...
			LocationOnPath locationOnPath = getStreet().getLocationOnPath(currentLocation);
			// where we are along the street...
			return locationOnPath.getDistanceAlongPath()
				> getNextIntersectionDistanceAlongStreet()
							- Navigation.BUS_MODE_DIST_BEFORE_NEXT_INTERSECTION;
			// if we're beyond... 
		}
				// else, not at an intersection
		LocationOnPath locationOnPath = getStreet().getLocationOnPath(currentLocation);
		// where we are along the street...
		double distanceAlongStreet = locationOnPath.getDistanceAlongPath();
		//
		double distanceFromStreet = locationOnPath.getDistanceFromSegment();
		// Fires only when you were near the street and have now jumped well away from it. For
		// example, 10 m before and 45 m now gives 45 > 30 and 35 > 30, so true. But 20 m before
		// and 45 m now gives a jump of 25, so this falls through.
		if (getDistanceFromStreet() < CLEARED_INTERSECTION
			&& distanceFromStreet > AWAY_FROM_STREET
						&& distanceFromStreet-getDistanceFromStreet() > AWAY_FROM_STREET)
					return true;
					// if we've just recently moved away from the current street...
		//
	    return distanceAlongStreet <
						getPrevIntersectionDistanceAlongStreet()+Navigation.TELL_ALL_INTERSECTIONS_WITHIN
			|| distanceAlongStreet >
						getNextIntersectionDistanceAlongStreet()-Navigation.TELL_ALL_INTERSECTIONS_WITHIN
			;
	}
	
	public double getDistanceAlongStreet() {
		return mDistanceAlongStreet;
	}

	public double getDistanceFromStreet() {
		return mDistanceFromStreet;
	}

	public double getIntersectionDistanceAlongRoute() {
		return mIntersectionDistanceAlongRoute;
	}
	
	public Point getIntersectionPoint() {
		return mIntersectionPoint;
	}
	
	public double getNextIntersectionDistanceAlongStreet() {
		return mNextIntersectionDistanceAlongStreet;
	}

	public double getPrevIntersectionDistanceAlongStreet() {
		return mPrevIntersectionDistanceAlongStreet;
	}

	public Street getStreet() {
		return mStreet;
	}
	
	public boolean isAtIntersection() {
		return mAtIntersection;
	}
	
	public void setDistanceAlongStreet(double distanceAlongStreet) {
		this.mDistanceAlongStreet = distanceAlongStreet;
	}

	public void setDistanceFromStreet(double distanceFromStreet) {
		this.mDistanceFromStreet = distanceFromStreet;
	}

	public void setNextIntersectionDistanceAlongStreet(
			double nextIntersectionDistanceAlongStreet) {
		this.mNextIntersectionDistanceAlongStreet = nextIntersectionDistanceAlongStreet;
	}

	public void setPrevIntersectionDistanceAlongStreet(
			double prevIntersectionDistanceAlongStreet) {
		this.mPrevIntersectionDistanceAlongStreet = prevIntersectionDistanceAlongStreet;
	}

	public void setStreet(Street street) {
		this.mStreet = street;
	}

	/**
	 * Needs a non-null street. The labels are joined with no separators between values.
	 */
	public String toString() {
		String string =
			"Street: " + getStreet().getStreetName()
			+ "Distance along street: " + getDistanceAlongStreet()
			+ "Distance from street: " + getDistanceFromStreet()
			;
		if (isAtIntersection())
					string += "At intersection at: " + getIntersectionPoint()
							+ getIntersectionDistanceAlongRoute()
			;
		else	string += "Between: "
							+ getPrevIntersectionDistanceAlongStreet()
							+ " and "
							+ getNextIntersectionDistanceAlongStreet()
						;
		return string;
	}

} // end public class StreetAutoUpdate extends AutoUpdate
//
//******************************************************************************
