/*
 * Models one straight leg of a Path between two Points, with its length and bearing computed once
 * from the endpoints when it is built, plus the distance along the route before the leg begins.
 * Questions about neighbours, position and whether the leg is last are passed back to the owning
 * Path, so they depend on the four-argument constructor having recorded that path. The turn at the
 * end of a leg is derived from this leg's bearing and the next leg's bearing. Two lighter
 * constructors make a point-only segment with zero length, zero bearing and no route.
 */
package com.MideDor.getthere;

public class Segment {
    private static final String TAG = "GT";

    Path mRoute;
    Point mStart;
    Point mEnd;
    double mLength;
    /**
     * Example: if the first two legs are 100 and 50 long, the third leg holds 150 here.
     */
    double mCumulativePrevLength;	// total distance from start of route, through previous segments, to start of this segment
    double mBearing;

    /**
     * Length and bearing are fixed here from start and end; changing the points later would not
     * update them.
     */
    public Segment(Path path, Point start, Point end, double cumulativeSegmentLength) {
        mRoute = path;
        mStart = start;
        mEnd = end;
        mCumulativePrevLength = cumulativeSegmentLength;
        mLength = start.distanceTo(end);
        mBearing = mStart.bearingTo(end);
    }

    /**
     * Leaves mRoute and mEnd empty, so only the start point and zero values are meaningful.
     */
    public Segment(Point start) {
        mStart = start;
        mEnd = null;
        mLength = 0;
        mCumulativePrevLength = 0;
        mBearing = 0;
    }

    public Segment(double latitude, double longitude) {
        // Wraps the coordinates in a new Point; otherwise it matches the single-point constructor.
        mStart = new Point(0, latitude, longitude);
        mEnd = null;
        mLength = 0;
        mCumulativePrevLength = 0;
        mBearing = 0;
    }

    public double getReverseBearing() {
        return Util.reverseBearing(mBearing);
    }

    public boolean isApproachingDestination() {
        // Compares by reference, so only the exact object the route holds as its last leg counts.
        return this == mRoute.getLastSegment();

    }

    public Segment getPreviousSegment() {
        return mRoute.getPreviousSegment(this);
    }

    public Segment getNextSegment() {
        return mRoute.getNextSegment(this);
    }

    /**
     * Returns 0.0 on the last leg or when no next leg exists; otherwise the angle from this
     * bearing to the next leg's bearing.
     */
    public double getNextTurn() {
        if (isApproachingDestination()) {
            return 0.0;
        }
        Segment nextSegment = getNextSegment();
        if (nextSegment == null) {
            return 0.0;
        }
        return Util.getAngle(getBearing(), nextSegment.getBearing());
    }

    public int getSegmentNumber() {
        return mRoute.getSegmentNumber(this);
    }

    public String toString() {
        return "Track segment @ "
                + mStart.getLatitude() + ", " + mStart.getLongitude()
                + " Length: " + getLength()
                + " Cumulative:  "
                + getCumulativePrevLength()
                + " Bearing: "
                + getBearing();
    }

    public double getBearing() {
        return mBearing;
    }

    public double getCumulativePrevLength() {
        return mCumulativePrevLength;
    }

    public Point getEnd() { return mEnd; }

    public double getLength() {
        return mLength;
    }

    public Path getPath() {
        return mRoute;
    }

    public Point getStart() { return mStart; }

    /**
     * Overwrites the value given to the constructor; getCumulativePrevLength returns whatever was
     * set last.
     */
    public void setCumulativePrevLength(double cumulativeLength)
    {
        mCumulativePrevLength = cumulativeLength;
    }
}
