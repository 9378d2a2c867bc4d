/*
 * Marks where travel along a route path reaches a segment boundary: the segment's end when heading
 * forwards, or its start when heading backwards, optionally flagged as a dead end. The factory
 * methods set the inherited location fields so the position sits exactly on that boundary. The
 * accessors then derive the point, the approach bearing and the corner data from the route segment
 * whose end is this intersection. classifyForRoute turns the turn angle, cross streets and street
 * names into an IntersectionType for the route and UI.
 */
package com.MideDor.getthere;

import java.util.List;

public class NextIntersection extends LocationOnPath {
	public static final int CF_NOTHING = 0;
	public static final int CF_INTERSECTION = 1;
	public static final int CF_TURN_AT_INTERSECTION = 2;
	public static final int CF_TURN_ALONG_STREET = 3;
	public static final int CF_TURN_ALONG_UNNAMED_STREET = 4;
	public static final int CF_NO_TURN_BUT_NAME_CHANGED = 5;
	public static final int CF_NAME_CHANGE_AT_INTERSECTION = 6;
	public static final int CF_DESTINATION = 7;

	boolean mForwardsDirection;
	boolean mDeadEnd;

	public static NextIntersection makeNextIntersection(Segment s) {
		return makeNextIntersection(s, true, false);
	}
	public static NextIntersection makePreviousIntersection(Segment s) {
		return makeNextIntersection(s, false, false);
	}
	public static NextIntersection makeDeadEndNext(Segment s) {
		return makeNextIntersection(s, true, true);
	}
	public static NextIntersection makeDeadEndPrevious(Segment s) {
		return makeNextIntersection(s, false, true);
	}
	/**
	 * Forwards places the location at distance getLength() (for example 120.0 on a 120-long
	 * segment), backwards at 0.0, with no sideways offset.
	 */
	public static NextIntersection makeNextIntersection(Segment s, boolean fwd, boolean deadEnd) {
		NextIntersection n = new NextIntersection();
		n.mForwardsDirection = fwd;
		n.mDeadEnd = deadEnd;
		n.mSegment = s;
		n.mDistanceInSegment = fwd ? s.getLength() : 0.0;
		n.mDistanceFromSegment = 0.0;
		n.mBeyondStart = false;
		n.mBeyondEnd = false;
		n.mOffToTheRight = false;
		return n;
	}
	
	public Point getIntersectionPoint() {
		Segment s = this.getSegment();
		return mForwardsDirection ?	s.getEnd() : s.getStart();
	}
	public double getBearingApproachingIntersection() {
		Segment s = this.getSegment();
		return mForwardsDirection ? s.getBearing() : s.getReverseBearing();
	}
	/**
	 * Uses the absolute difference, so the caller's position may be on either side; for example,
	 * 350 and 200 both give 150.
	 */
	public double distanceToIntersection(LocationOnPath x) {
		return Math.abs(getDistanceAlongPath() - x.getDistanceAlongPath());
	}
	/**
	 * True only at the outer boundary of the whole path, meaning the last segment's end or the
	 * first segment's start. It relies on exact double equality, which the factory's values
	 * satisfy.
	 */
	public boolean isAtT() {
		if (mForwardsDirection) {
			return getSegment().equals(getSegment().getPath().getLastSegment()) &&
					this.mDistanceInSegment == getSegment().getLength();
		} else {
			return getSegment().equals(getSegment().getPath().getSegment(0)) &&
					this.mDistanceInSegment == 0.0;
		}
	}
	public boolean forwardsDirection() {
		return mForwardsDirection;
	}
	public boolean isDeadEnd() {
		return mDeadEnd;
	}
	public void setDeadEnd(boolean b) {
		mDeadEnd = b;
	}
		
	public RouteSegment getRouteSegment() {
		Segment s = getSegment();
		RouteSegment rs = (RouteSegment)s;
		// Heading backwards, the intersection is at the start of s, which is the end of the
		// previous route segment. The corner and street data are therefore read from that previous
		// segment, and the callers below treat a null result as having no corner.
		return mForwardsDirection ? rs : rs.getPreviousSegment();
	}	
	public StreetCorner getIntersectionStreetCorner() {
		// Corner is at the end of the forwards-directed route segment
		RouteSegment rs = getRouteSegment();
		if (rs == null)
			return null;
		return rs.getStreetCorner();
	}		
	public List<String> getCrossStreets() {
		// Corner is at the end of the forwards-directed route segment
		RouteSegment rs = getRouteSegment();
		if (rs == null)
			return null;
		return rs.getCrossStreets();
	}
	
	/*
	 * Consider the current segment resolved, and
	 * classify the type of this intersection for the purpose of the Route and UI
	 */
	public IntersectionType classifyForRoute() {
		RouteSegment rs = getRouteSegment();
		if (rs == null)
			return IntersectionType.CF_NOTHING;
		
		double degreesLeft = rs.getTurnAtEnd();
		boolean realTurn = Math.abs(degreesLeft) > Navigation.TURN_THRESHOLD;
		boolean crossStreets = rs.getEndIsIntersection();
		RouteSegment nextRS = rs.getNextSegment();
		// A missing next segment means the route ends here, and this check comes before any name
		// or turn test.
		if (nextRS == null)
			return IntersectionType.CF_DESTINATION;
		
		String streetName = rs.getStreetName();
		String nextStreetName = nextRS.getStreetName();
		boolean streetUnnamed = streetName == null || streetName.length() == 0 || streetName.equals(Navigation.getUnnamedStreetName());
		// Marks a name change when exactly one name is null or when the names differ; for example,
		// "Main" then null gives true, but null then null gives false.
		boolean nameChange = (streetName == null) != (nextStreetName == null);
		if (streetName != null && !streetName.equals(nextStreetName))
			nameChange = true;
		
		// At mapped cross streets, a real turn takes priority over a name change, and a straight
		// pass is then checked for a fork.
		if (crossStreets) {
			if (realTurn)
				return IntersectionType.CF_TURN_AT_INTERSECTION;
			else if (nameChange)
				return IntersectionType.CF_NAME_CHANGE_AT_INTERSECTION;
			else {
				// Check for fork
				StreetCorner sc = rs.getStreetCorner();
				if (sc != null && sc.isFork())
					return IntersectionType.CF_GO_STRAIGHT_AT_FORK;
				else
					return IntersectionType.CF_INTERSECTION;
			}
		}
		else if (nameChange) {
			if (realTurn)
				return IntersectionType.CF_TURN_AT_UNMAPPED_INTERSECTION;
			else
				return IntersectionType.CF_NO_TURN_BUT_NAME_CHANGED;
		}
		else {
			// With no cross streets and no name change, only a bend beyond
			// TURN_ALONG_STREET_THRESHOLD is reported, split by whether the name is null, empty or
			// the unnamed placeholder.
			if (Math.abs(degreesLeft) > Navigation.TURN_ALONG_STREET_THRESHOLD) {
				if (streetUnnamed)
					return IntersectionType.CF_TURN_ALONG_UNNAMED_STREET;
				else
					return IntersectionType.CF_TURN_ALONG_STREET;
			}
			else
				return IntersectionType.CF_NOTHING;
		}
	}
}
