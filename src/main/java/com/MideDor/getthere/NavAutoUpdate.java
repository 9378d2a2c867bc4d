package com.MideDor.getthere;

import android.location.Location;

/**
 * Class NavAutoUpdate extends class AutoUpdate and adds instance variables and methods specific to navigation auto-update.
 *
 *
 */
public class NavAutoUpdate extends AutoUpdate {
	/**
	 * A snapshot taken at creation; evaluateConditions measures new fixes against it and against
	 * the stored distances.
	 */
	private Location mPreviousLocation;
	private boolean mUseChangeInLocation = false;
	
	private double mDistanceAlongRoute;
	private double mDistanceFromRoute;
	private double mIntersectionThreshold = 0.0D;
	
	protected final static double UPDATE_BASED_ON_DISTANCE_MOVED = 25.0D; // meters
	private static final String TAG = "GT";
	
	public NavAutoUpdate() {
		super();
	}
	
	public NavAutoUpdate(Location previousLocation, LocationOnRoute locationOnRoute) {
		mUnconditionalCondition = false;
		mPreviousLocation = previousLocation;
		mUseChangeInLocation = false;
		mDistanceAlongRoute = locationOnRoute.getDistanceAlongPath();
		mDistanceFromRoute =  locationOnRoute.getDistanceFromSegment();
	}
	
	/*
	 * Returns whether or not the location conditions warrant an auto-update.
	 */
	@Override
	public boolean evaluateConditions(Location p) {
		// Checks run in order: unconditional, no route, distance moved, then the route-based
		// tests.
		if ( isUnconditionalCondition() ) {
			return true;
		}
		if ( ! Navigation.isRoute() ) { 
			return ! Navigation.isAutoStreetUpdate(); // without a route, update only if automatic street updates are disabled
		}
		if ( getUseChangeInLocation() ) {
			// If previous location isn't known, auto update gets turned on.
			Location prevLoc = getPreviousLocation();
			if ( prevLoc == null ) {
				return true;
			}
			// Example: 30 m from the previous fix triggers an update, 20 m does not.
			double locationChanged = p.distanceTo(prevLoc);
			return locationChanged >= UPDATE_BASED_ON_DISTANCE_MOVED;
		}
		
		Route route = Navigation.getRoute();
		LocationOnRoute locOnRoute = route.getLocationOnRoute(p);
		double distanceAlongPath = locOnRoute.getDistanceAlongPath();
		double distanceFromPath = locOnRoute.getDistanceFromSegment();
		boolean offCourse = offCourse();
		if ( offCourse ) {
			// if off course, see if user just moved onto course; if so, auto-update
			double deltaFromPath = Math.abs(distanceFromPath-mDistanceFromRoute);
			if ( deltaFromPath > Navigation.SIGNIFICANT_LATERAL_PROGRESS ) {
				return true;
			}
		} else { 
			if ( distanceFromPath > Navigation.LATERAL_OFF_COURSE_TOLERANCE ) {
				return true;
			}
		}
		if ( 	( ! offCourse ) &&
				goingBackwards(locOnRoute) ) {
			return true;
		}
		// With no threshold set (0), any positive distance along the route triggers an update.
		double distanceToThreshold = distanceAlongPath-getIntersectionThreshold();
		if ( distanceToThreshold > 0.0D ) {	// check if the intersection threshold has been passed
			return true;
		}
		return false;
	}
	
	public boolean offCourse( ) {
		return ( mDistanceFromRoute > Navigation.LATERAL_OFF_COURSE_TOLERANCE );
	}
	
	public boolean goingBackwards( LocationOnRoute lp ) {
		// true if the user has moved significantly back along the route
		double regress = mDistanceAlongRoute - lp.getDistanceAlongPath();
		return ( regress > Navigation.SIGNIFICANT_REGRESS_ALONG_ROUTE );
	}
	
	@Override
	public String toString() {
		if ( mUnconditionalCondition ) 
				return "unconditional update";
		// mPreviousLocation must be non-null here unless the update is unconditional.
		return "Previous location: [" + mPreviousLocation.getLatitude() + ", " + mPreviousLocation.getLongitude() + "]\n" +
				"Use change in location to generate auto-update: " + mUseChangeInLocation + "\n" +
				"Distance along route: " + mDistanceAlongRoute + "\n" +
				"Distance from route: " + mDistanceFromRoute + "\n" +
				"Threshold for next intersection: " + mIntersectionThreshold;
	}
	
	/**
	 * @return the distanceFromRoute
	 */
	public double getDistanceFromRoute() {
		return mDistanceFromRoute;
	}

	/**
	 * @return the intersectionThreshold
	 */
	public double getIntersectionThreshold() {
		return mIntersectionThreshold;
	}

	protected Location getPreviousLocation() {
		return mPreviousLocation;
	}

	protected boolean getUseChangeInLocation() {
		return mUseChangeInLocation;
	}

	public boolean isAnIntersectionThreshold() {
		return ( mIntersectionThreshold > 0.0D );
	}

	@Override
	public NavAutoUpdate returnAsNavUpdate() {
		return this;
	}
	
	public void setIntersectionThreshold(double thresholdInMeters) {
		mIntersectionThreshold = thresholdInMeters;
	}

	/*
	 * Sets the intersection threshold if none is set yet or if the new one is lower.
	 */
	public void setThresholdIfLower(double thresholdInMeters) {
		// Zero means unset, so the first call always sets the threshold and later calls only lower
		// it. Example: 40 then 25 gives 25; a later 60 keeps 25.
		if ( mIntersectionThreshold == 0.0d || mIntersectionThreshold > thresholdInMeters ) {
			mIntersectionThreshold = thresholdInMeters;
		}
	}

	public void setUseChangeInLocation(boolean useChangeInLocation) {
		mUseChangeInLocation = useChangeInLocation;
	}
	
	

}
