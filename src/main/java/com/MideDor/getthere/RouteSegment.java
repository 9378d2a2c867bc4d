package com.MideDor.getthere;

import java.util.ArrayList;
import java.util.List;

/*  The Surveyor: RouteSegment
 * 
 *  A RouteSegment is a segment along a Route, along a road (or crossing
 *  between two such roads). As such, this extends the Segment class.
 * 
 *  A Route includes a series of RouteSegments.
 * 
 */

public class RouteSegment extends Segment {

	public static final String TAG = "GT";
	
	protected StreetCorner mStreetCorner;
	protected String mStreetName;
	protected boolean mIsUnnamedStreet;
	protected boolean mEndIsIntersection;
	/**
	 * Sign gives direction: 0 is straight on, positive a right turn.
	 */
	protected double mTurnAtEnd;			// negative if turning left
	
	public RouteSegment(Path owningPath, Point start, Point end, double length) {
		super(owningPath, start, end, length);

		// A new segment starts with no intersection at its end and no turn; the route builder sets
		// these afterwards.
		setEndIsIntersection(false);
		setTurnAtEnd(0.0);
	}

	@Override
	public RouteSegment getPreviousSegment() {
		// The cast holds because Route.newSegment only creates RouteSegments.
		return (RouteSegment) super.getPreviousSegment();
	}
	
	@Override
	public RouteSegment getNextSegment() {
		return (RouteSegment) super.getNextSegment();
	}

	// Return a List containing each street name associated with this Segment's
	// end, excluding the one common to this segment (leaving only crosses).
	public List<String> getCrossStreets() {
		List<String> crossList = new ArrayList<String>();
		String mainStreetName = getStreetName();
		StreetCorner endCorner = getStreetCorner();
		
		if (endCorner != null) {
			for (String oneOfThem : endCorner.getStreetNames()) {
				// Don't add this to the list if it's the common street
				if (mainStreetName != null &&
						mainStreetName.equals(oneOfThem))
					continue;
				
				crossList.add(oneOfThem);
			}
		}
		return crossList;
	}

	public boolean getEndIsIntersection() {
		return mEndIsIntersection;
	}
	
	public StreetCorner getStreetCorner() {
		return mStreetCorner;
	}

	public String getStreetName() {
		return mStreetName;
	}

	// The turn angle at the end of the street. 0 means continue straight.
	// positive indicates a right turn, while negative indicates a left turn.
	public double getTurnAtEnd() {
		return mTurnAtEnd;
	}

	public boolean isUnnamedStreet() {
		return mIsUnnamedStreet;
	}

	public void setEndIsIntersection(boolean endIsIntersection) {
		mEndIsIntersection = endIsIntersection;
	}

	// Whether this is an unnamed street.
	public void setIsUnnamedStreet(boolean isUnnamedStreet) {
		mIsUnnamedStreet = isUnnamedStreet;
	}

	public void setStreetCorner(StreetCorner sc) {
		mStreetCorner = sc;
	}

	public void setStreetName(String streetName) {
		mStreetName = streetName;
	}

	public void setTurnAtEnd(double turnAtEnd) {
		mTurnAtEnd = turnAtEnd;
	}

}
