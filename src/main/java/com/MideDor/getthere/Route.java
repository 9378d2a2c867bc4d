package com.MideDor.getthere;

import android.location.Location;

public class Route extends Path {
	// The segments are kept in order, the last one being
	// the one with the destination.
	
	protected Point mOrigin;
	protected Point mDestination;
	protected boolean mWasRetrieved;
	protected boolean mWasStored;
	
	/**
	 * Throws IllegalArgumentException unless the origin is a PointOfInterest, including when it is
	 * null. Returns the POI's own ID, not getPointID(). Check isStoreable() first.
	 */
	public long getOriginPointID() {
		Point p = getOrigin();
		// Must originate at a POI
		if (!(p instanceof PointOfInterest))
			throw new IllegalArgumentException("Not a POI");
		return ((PointOfInterest)p).getID();
	}
	
	public long getDestinationPointID() {
		Point p = getDestination();
		// Must be a POI
		if (!(p instanceof PointOfInterest))
			throw new IllegalArgumentException("Not a POI");
		return ((PointOfInterest)p).getID();
	}
	
	// Indicate whether this Route can be stored. It can be if
	// both origin and destination Points are POI's.
	public boolean isStoreable() {
		// A null origin or destination gives false, since instanceof is false for null.
		return (getOrigin() instanceof PointOfInterest) &&
				(getDestination() instanceof PointOfInterest);
	}
	
	// Create a new, unlinked RouteSegment.
	@Override
	public Segment newSegment(Point start, Point end, double length) {
		return new RouteSegment(this, start, end, length);
	}

	// Get the nth segment
	@Override
	public RouteSegment getSegment(int n) {
		return (RouteSegment) mSegmentList.get(n);
	}
	
	// Another one, just for ease-of-use
	@Override
	public RouteSegment getFirstSegment() {
		// On an empty list this throws, unlike getLastSegment(), which returns null.
		return (RouteSegment) mSegmentList.get(0);
	}
	
	// Yet another one, for more ease-of-use
	@Override
	public RouteSegment getLastSegment() {
		if (mSegmentList.size() == 0)
			return null;
		return (RouteSegment) mSegmentList.getLast();
	}
	
	// Return the length (meters) of the entire route
	@Override
	public double getTotalLength() {
		// Cumulative length before the last segment plus its own, e.g. 1200 + 300 = 1500 m. On an
		// empty route getLastSegment() returns null and this throws.
		RouteSegment lastSegment = getLastSegment();
		return lastSegment.getCumulativePrevLength() +
				lastSegment.getLength();
	}
	
	// Return the segment that follows the given segment, possibly null
	@Override
	public RouteSegment getNextSegment(Segment afterThis) {
		// The last segment has no successor, so the index lookup below never goes past the end.
		if (afterThis == this.getLastSegment())
			return null;
		
		// If this segment doesn't belong, also return null
		int thatIndex = mSegmentList.indexOf(afterThis);
		if (thatIndex == -1)
			return null;
		return (RouteSegment) mSegmentList.get(thatIndex + 1);
	}
	
	// Return a new (undefined) location on path, applicable for use
	// with this subclass.
	@Override
	public LocationOnRoute allocateLocationOnPath() {
		return new LocationOnRoute();
	}
	
	// Return the LocationOnRoute that corresponds to the given Location.
	@Override
	public LocationOnRoute getLocationOnPath(Location oneHere) {
		return (LocationOnRoute) super.getLocationOnPath(oneHere);
	}
	
	// Another name for getLocationOnPath()
	public LocationOnRoute getLocationOnRoute(Location oneHere) {
		return getLocationOnPath(oneHere);
	}
	
	// Return a properly initialized IntersectionFinder to use
	// with this Route.
	public IntersectionFinder getIntersectionFinder() {
		// Initialize according to whatever is at the start of the journey
		LocationOnRoute locationOnRoute = getLocationOnRoute(getStartLocation());
		// Starts from the first segment's start point, not the current position. The route must
		// have at least one segment.
		return new IntersectionFinder(locationOnRoute, true);
	}
	
	// Return the Location at the start of the first segment
	public Location getStartLocation() {
		RouteSegment firstSegment = this.getFirstSegment();
		Point firstPoint = firstSegment.getStart();
		return firstPoint.makeLocation();
	}
	
	// Return the destination Point
	public Point getDestination() {
		return mDestination;
	}
	
	// Return the origin Point
	public Point getOrigin() {
		return mOrigin;
	}

	// Return whether this Route was retrieved from the DB
	public boolean getWasRetrieved() {
		return mWasRetrieved;
	}
	
	// Return whether this Route is stored in the DB
	public boolean getWasStored() {
		return mWasStored;
	}
	
	// Set the destination Point
	public void setDestination(Point destination) {
		mDestination = destination;
	}
	 
	// Set the origin Point
	public void setOrigin(Point origin) {
		mOrigin = origin;
	}
	
	// Set if this Route was retrieved from the DB
	public void setWasRetrieved(boolean wasRetrieved) {
		mWasRetrieved = wasRetrieved;
	}
	
	// Set if this Route is stored in the DB
	public void setWasStored(boolean wasStored) {
		mWasStored = wasStored;
	}
}
