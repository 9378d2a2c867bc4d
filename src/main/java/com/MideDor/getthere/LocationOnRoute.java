package com.MideDor.getthere;

/**
 * Narrows the path and segment to Route and RouteSegment. The casts fail unless populated with
 * route segments.
 */
public class LocationOnRoute extends LocationOnPath {
	@Override
	public Route getPath () { return ((Route) super.getPath()); } 
	
	public Route getRoute () { return (getPath()); } 
	
	@Override
	public RouteSegment getSegment() { return ((RouteSegment) super.getSegment()); }

	public double getDistanceToNextIntersection() {
		RouteSegment segNext = getNextSegmentEndingAtIntersection();
		// Infinity stands for "no intersection ahead", so distance comparisons against it stay
		// false.
		if (segNext == null) return (Double.POSITIVE_INFINITY);
		// Measured from the end of that segment. For example, a segment starting at 500 m with
		// length 100, when we are at 320, gives 280.
		return (segNext.getCumulativePrevLength() + segNext.getLength() - getDistanceAlongPath());
	}

	// return point for next intersection
	public Point getNextIntersectionPoint() {
		RouteSegment segNext = getNextSegmentEndingAtIntersection();
		if (segNext == null) return (null);
		return (segNext.getEnd());
	}
	
	public double getDistanceToNextTurn() {
		RouteSegment segNext = getNextSegmentEndingAtTurn();
		if (segNext == null) return (Double.POSITIVE_INFINITY);
		return (segNext.getCumulativePrevLength() + segNext.getLength() - getDistanceAlongPath());
	}
	
	public RouteSegment getNextSegmentEndingAtIntersection() {
		RouteSegment seg = getSegment();
		// if at end of segment, we need to look at next segment first
		if (getDistanceAlongSegment() == getSegment().getLength()) seg = seg.getNextSegment();
		while ((seg != null) && (! seg.getEndIsIntersection())) {
			seg = seg.getNextSegment();
		}
		return (seg);
	}

	// scan forward to detect segment where there is a turn
	public RouteSegment getNextSegmentEndingAtTurn() {
		RouteSegment seg = getSegment();
		// if at end of segment, we need to look at next segment first
		if (getDistanceAlongSegment() == getSegment().getLength()) seg = seg.getNextSegment();
		// A turn counts only when its absolute size is strictly greater than TURN_THRESHOLD.
		while ((seg != null) && (! (Math.abs(seg.getTurnAtEnd()) > Navigation.TURN_THRESHOLD))) {
			seg = seg.getNextSegment();
		}
		return (seg);
	}
}
