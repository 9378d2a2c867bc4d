package com.MideDor.getthere;

import android.location.Location;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A Path represents a sequence of points, such as map node locations, stored
 * as a list of Segments between successive points.
 */
public class Path {
    /** Tag for debugging messages */
    private static final String TAG = "GT";

    protected LinkedList<Segment> mSegmentList;
    protected Point mLastPoint;
    protected double mTotalLength;

    /**
     * Construct a Path object.
     */
    public Path() {
        super();
        this.mSegmentList = new LinkedList<Segment>();
        this.mLastPoint = null;
        this.mTotalLength = 0;  // track total length from start of Path to end of Path
    }

    /**
     * Return an iterator that iterates over successive Path segments
     */
    public Iterator<Segment> segmentIterator() {
        return mSegmentList.iterator();
    }

    public int getNumSegments() {
        return mSegmentList.size();
    }

    public Segment getSegment(int n) {
        return mSegmentList.get(n);
    }

    public Segment getFirstSegment() {
        // This throws IndexOutOfBoundsException on a path with no segments.
        return mSegmentList.get(0);
    }

    public Segment getLastSegment() {
        if (mSegmentList.size() == 0) {
            return null;
        } else {
            return mSegmentList.get(mSegmentList.size()-1);
        }
    }

    public Segment getNextSegment(Segment currentSegment) {
        int segmentNumber;
        // Segments are compared by reference. On an empty path a null argument matches the null
        // last segment, so null is returned.
        if (currentSegment == getLastSegment()) {
            return null;  // there is no next segment
        }
        segmentNumber = mSegmentList.indexOf(currentSegment);
        if (segmentNumber == -1) {
            return null;  // currentSegment not found
        }
        return mSegmentList.get(segmentNumber+1);
    }

    public Segment getPreviousSegment(Segment currentSegment) {
        int segmentNumber;
        // The path must have at least one segment, because getFirstSegment throws when it has
        // none.
        if (currentSegment == getFirstSegment()) {
            return null;  // there is no previous segment
        }
        segmentNumber = mSegmentList.indexOf(currentSegment);
        if (segmentNumber == -1) {
            return null;  // currentSegment not found
        }
        return mSegmentList.get(segmentNumber-1);
    }

    public int getSegmentNumber(Segment s) {
        return mSegmentList.indexOf(s);
    }

    /**
     * Append a Point (as a Segment from the previous Point) to the end of the Path
     *
     * @param point
     */
    public void add(Point point) {
        // The first point only sets the anchor. A one-point path has no segments and a length of
        // 0.
        if (mLastPoint == null) {  // this is first Point in Path
            mLastPoint = point;
        } else {
            // The starting length is the distance covered before this segment. With segment
            // lengths 10 and 5, the second segment starts at 10 and the total is 15.
            Segment s = newSegment(mLastPoint, point, mTotalLength);
            mSegmentList.add(s);
            mLastPoint = point;
            mTotalLength += s.getLength();
        }
    }

    public void add(double latitude, double longitude) {
        // Point ID 0 marks a position that did not come from a map node.
        add(new Point(0, latitude, longitude));
        return;
    }

    /**
     * Create a new Segment (usually a {@link Segment Segment} subclass)
     */
    public Segment newSegment(Point p1, Point p2, double startingLength) {
        return new Segment(this, p1, p2, startingLength);
    }

    public LocationOnPath allocateLocationOnPath() {
        return new LocationOnPath();
    }

    /**
     * Find closest position to the passed GPS position on the Path.
     * Return a {@link LocationOnPath LocationOnPath} object, which
     * contains the segment on the path that's closest, along with other
     * useful information.
     */
    public LocationOnPath getLocationOnPath(Location passedLocation) {
        LocationOnPath minDistLocation = null;
        LocationOnPath location;

        double minDist = 0;

        // On a path with no segments the loop never runs, and null is returned.
        for (Segment s : mSegmentList) {
            location = allocateLocationOnPath();
            location.populate(passedLocation, s);
            double distFromSegment = location.getDistanceFromSegment();
            if (minDistLocation == null) {
                minDistLocation = location;  // if null, set to first
                minDist = distFromSegment;
            } else if (distFromSegment <= minDist) {
                minDistLocation = location;  // this is new minimum
                minDist = distFromSegment;
            }
        }

        return minDistLocation;
    }

    /**
     * Get total cumulative length of all segments in Path.
     * The total length of a Path is the sum of the length of
     * all its constituent Segments.
     *
     * @return Total length of all Segments on Path.
     */
    public double getTotalLength() {
        return mTotalLength;
    }

}
