package com.MideDor.getthere;

import android.location.Location;

/**
 * Where a location falls relative to one segment of a path: which segment, how far along it, how
 * far off it, and the bearing back towards it. The values are filled in by populate().
 */
public class LocationOnPath {

	protected Segment mSegment;	// the segment on the path
	protected double mDistanceInSegment;	// distance from start of segment
	protected double mDistanceFromSegment;	// distance to closest point in segment
	protected double mBearingToRoute;	// when off route, bearing towards route
	protected boolean mBeyondStart = false;	// location beyond start of route?
	protected boolean mBeyondEnd = false;		// location beyond end of route?
	protected boolean mOffToTheRight = false;	// location off route to the right?
	
	public int getSegmentNumber () { return (mSegment.getSegmentNumber()); }
	public Path getPath () { return (getSegment().getPath()); } 
	
	// distance from beginning of the path to this point
	public double getDistanceAlongPath () {
		// Path distance is the length of all earlier segments plus the offset in this one. For
		// example, 250 m of earlier segments and 40 m into this one gives 290.
		return (mDistanceInSegment + mSegment.getCumulativePrevLength());
	}

	// distance to the end of the segment we're in
	public double getDistanceToSegmentEnd () {
		return (mSegment.getLength() - mDistanceInSegment);
	}

	// distance along the path to where it ends
	public double getDistanceAlongPathToEnd () {
		return (mSegment.getPath().getTotalLength() - getDistanceAlongPath());
	}
	
	// total distance to path end, including cross-track distance
	public double getTotalDistanceToPathEnd () {
		// Adds the cross-track gap to the remaining along-path length. For example, 30 m off the
		// route with 400 m left gives 430.
		return (mDistanceFromSegment + getDistanceAlongPathToEnd());
	}
	
	public double getBearingAlongPath() {
		return (mSegment.getBearing());
	}
	
	/**
	 * Moves to the very end of the previous segment, with no cross-track distance. This does
	 * nothing on the first segment, and it leaves the bearing and flags unchanged.
	 */
	public void backupToPreviousSegment () {
		Segment segPrev = getSegment().getPreviousSegment();
		if (segPrev == null) return;
		mSegment = segPrev;
		mDistanceInSegment = segPrev.getLength();
		mDistanceFromSegment = 0;
	}
	
	// calculate geometry of a point from a location to a line segment in the path
	public void populate (Location loc, Segment seg) {
		mSegment = seg;
		double distToEnd, distToStart;
		double distFromSeg, distAlongSeg;
		// bearing is left unchanged when location is at an end point of the segment
		double bearingToPath = mBearingToRoute;
		boolean right;
		mBeyondStart = false;
		mBeyondEnd = false;
			
		double segLength = mSegment.getLength();
		distToStart = seg.getStart().distanceTo(loc);
		distToEnd = seg.getEnd().distanceTo(loc);
		
		// check for being at START or END of segment
		if (Util.isZeroDistance(distToStart)) {
			distAlongSeg = 0; 
			distFromSeg = 0;
		}
		else if (Util.isZeroDistance(distToEnd)) {
			distAlongSeg = segLength;
			distFromSeg = 0;
		}
		else {
			// project location onto segment using the angle at the start
			double bearingSeg = seg.getBearing();
			double bearingReverseSeg = seg.getReverseBearing();
			double bearingFromStart = seg.getStart().bearingTo(loc);
			double bearingFromEnd = seg.getEnd().bearingTo(loc);
			double angle = Util.getAngle(bearingSeg, bearingFromStart);
			double angleAtEnd = Util.getAngle(bearingReverseSeg, bearingFromEnd);
			// A right angle at the start means the location is level with the start point. The
			// nearest point is the start, and the bearing points back at it.
			if (Util.isRightAngle(angle)) {
				distAlongSeg = 0;
				distFromSeg = distToStart;
				bearingToPath = Util.reverseBearing(bearingFromStart);
			}
			else if (Util.isRightAngle(angleAtEnd)) {
				distAlongSeg = segLength; 
				distFromSeg = distToEnd;
				bearingToPath = Util.reverseBearing(bearingFromEnd);
			}
			else if (Util.isObtuseAngle(angle)) {
				mBeyondStart = true; 
				distAlongSeg = 0; 
				distFromSeg = distToStart;
				bearingToPath = Util.reverseBearing(bearingFromStart);
			}
			else if (Util.isObtuseAngle(angleAtEnd)) {
				mBeyondEnd = true; 
				distAlongSeg = segLength; 
				distFromSeg = distToEnd;
				bearingToPath = Util.reverseBearing(bearingFromEnd);
			}

			else {
				// Projects the distance from the start onto the segment. For example, 100 m at a
				// 30 degree angle gives about 86.6 m along and 50 m off.
				distAlongSeg = (distToStart * Math.cos(Util.toRadians(angle)));
				distFromSeg = (Math.abs(distToStart * Math.sin(Util.toRadians(angle)))); 
				// A positive angle means the location is right of the segment's direction, so the
				// route lies 90 degrees to the left of the segment bearing.
				right = (angle > 0);
				mOffToTheRight = right;
				// bearing towards route
				if (right) bearingToPath = Util.normalizeBearingSigned(bearingSeg - 90);
				else bearingToPath = Util.normalizeBearingSigned(bearingSeg + 90);
			}
		}
		
		// update instance
		mDistanceInSegment = distAlongSeg;
		mDistanceFromSegment = distFromSeg;
		mBearingToRoute = bearingToPath;

	}
	
	public String toString () {
		String s = "Seg # " + mSegment.getSegmentNumber() + ", dist along: " + mDistanceInSegment + 
				", dist from: " + mDistanceFromSegment;
		if (mBeyondStart) return ("[" + "Beyond start" + "] " + s);
		if (mBeyondEnd) return ("[" + "Beyond end" + "] " + s);
		if (mOffToTheRight) return (s + " [RIGHT]");
		return (s + " [LEFT]");	
	}

	public double getBearingToPath() {
		return mBearingToRoute;
	}

	public double getDistanceAlongSegment() {
		return mDistanceInSegment;
	}

	public double getDistanceFromSegment() {
		return mDistanceFromSegment;
	}

	public Segment getSegment() {
		return mSegment;
	}

	public boolean isBeyondEnd() {
		return mBeyondEnd;
	}

	public boolean isBeyondStart() {
		return mBeyondStart;
	}

	public boolean isOffToTheRight() {
		return mOffToTheRight;
	}

}
