/*
 * A route step that runs along one street between two point indices, adding to RouteStep the
 * street ID, the start and end indices, the direction of travel, the point next to the start and
 * links for piggy-backing onto a following step. makeRouteStepFromSegment builds one from a
 * RouteSegment by looking up the street and the indices of the segment's ends, then deriving the
 * direction and whether the step stops at the street's last point. getEventualEndNode follows the
 * chain of piggy-back next steps to find where a merged run of steps finishes.
 */
package com.MideDor.routing;

import com.MideDor.getthere.OSMdbAccess;
import com.MideDor.getthere.Point;
import com.MideDor.getthere.RouteSegment;

/**
 * GTRouteStep
 */
public class GTRouteStep extends RouteStep
{
	protected long mStreetID;
	protected int mStartPointIndex;
	protected int mEndPointIndex;
	/**
	 * May be null: makeRouteStepFromSegment passes null, and so does GTNode when building steps
	 * for a reverse search.
	 */
	protected Point mPoint1;	// point next to the start along the street
	protected boolean mAscendingIndex;
	protected boolean mPiggyBackPrev;
	protected boolean mPiggyBackNext;
	protected GTRouteStep mPiggyBackNextStep;
	
	public GTRouteStep(long streetID,
						int startPointIndex,
						int endPointIndex,
						boolean ascendingIndex,
						RouteStep previousRouteStep,
						Node startNode,
						Point point1,
						Node endNode,
						float length,
						Point destinationLocation)
	{
		super(previousRouteStep,
			startNode,
			endNode,
			length,
			destinationLocation);
		mStreetID = streetID;
		mStartPointIndex=startPointIndex;
		mEndPointIndex=endPointIndex;
		mPoint1 = point1;
		mAscendingIndex = ascendingIndex;
		mPiggyBackPrev=false;
		// mPiggyBackNextStep is left null, so getEventualEndNode returns this step's own end node
		// until a next step is set.
		mPiggyBackNext=false;	// init values...
	}
	
	public static GTRouteStep makeRouteStepFromSegment(
		RouteStep routeStep,
		RouteSegment segment,
		Point destinationPoint,
		OSMdbAccess osmdbAccess
		)
	{
		String streetName = segment.getStreetName();
		Point start = segment.getStart();
		Point end = segment.getEnd();
		long destinationPointID = destinationPoint.getPointID();
		long endPointID = end.getPointID();
		int startPointIndex, endPointIndex;
		boolean ascendingIndex;
		long streetID = osmdbAccess.getStreetIdFromStreetNameAndPoints(streetName, start, end);
		long[] points = osmdbAccess.getPointsOnStreet(streetID);
		int numPoints = points.length;
		startPointIndex = osmdbAccess.getIndexAlongStreet(segment.getStart().getPointID(), points);
		endPointIndex = osmdbAccess.getIndexAlongStreet(end.getPointID(), points);
		// Equal start and end indices give false, so a zero-length segment counts as descending.
		ascendingIndex = endPointIndex > startPointIndex;
		boolean endOfStreet = true;
		// The last index in the direction of travel; for example, 10 points ascending gives 9.
		// Ending anywhere else leaves endOfStreet false.
		int junctureIndex = ascendingIndex ? numPoints - 1 : 0;
		if (endPointIndex != junctureIndex)
			endOfStreet = false;
		float length = (float)segment.getLength();
		//
		GTRouteStep gtRouteStep =
			new GTRouteStep(
				streetID,
				startPointIndex,
				endPointIndex,
				ascendingIndex,
				routeStep,
				new GTNode(start),
				null,
				new GTNode(end),
				length,
				destinationPoint);
		// The first flag is true only when the segment's end point has the same point ID as the
		// destination.
		gtRouteStep.setRST(destinationPointID == endPointID, endOfStreet);
		return gtRouteStep;
	}
	
	/**
	 * Recurses through each piggy-back next step until one has no next step, then returns that
	 * step's end node.
	 */
	public Node getEventualEndNode()
	{
		GTRouteStep gtRouteStep = getPiggyBackNextStep();
		if (gtRouteStep==null)
			return getEndNode();
		return gtRouteStep.getEventualEndNode();
	}
	
	/**
	 * The junction ID is the start point's index along the street, not a database point ID.
	 */
	public int getJunctionID() {
		return mStartPointIndex;
	}
	
	public GTRouteStep getPiggyBackNextStep() {
		return mPiggyBackNextStep;
	}

	public Point getPoint1() {
		return mPoint1;
	}
	
	public long getStreetID() {
		return mStreetID;
	}

	public boolean isAscendingIndex() {
		return mAscendingIndex;
	}
	
	public boolean isPiggyBackNext() {
		return mPiggyBackNext;
	}
	
	public boolean isPiggyBackPrev() {
		return mPiggyBackPrev;
	}
	
	public void setPiggyBackNext(boolean piggyBackNext) {
		mPiggyBackNext = piggyBackNext;
	}

	public void setPiggyBackNextStep(GTRouteStep piggyBackNextStep) {
		mPiggyBackNextStep = piggyBackNextStep;
	}

	public void setPiggyBackPrev(boolean piggyBackPrev) {
		mPiggyBackPrev = piggyBackPrev;
	}
			
} // end public class GTRouteStep
//
//*****************************************************************************
