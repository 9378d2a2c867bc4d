/*
 * A Path identified by one primary street ID and a name, which can collect further IDs so that
 * several IDs match the same street. Start and end points come from the first and last segments,
 * and are null when the path has no segments.
 */
package com.MideDor.getthere;

import java.util.ArrayList;
import java.util.List;

public class Street extends Path {
    protected String mStreetName;
    protected long mStreetID;
    /**
     * Always begins with the primary ID; later additions are not checked for duplicates.
     */
    List<Long> mStreetIDlist;

    public Street(long streetID, String streetName) {
        mStreetID = streetID;
        mStreetIDlist = new ArrayList<Long>();
        mStreetIDlist.add(streetID);
        mStreetName = streetName;
    }

    /**
     * Copies only the ID, name and ID list, into a new list so adding IDs to the copy leaves the
     * original unchanged.
     */
    public Street(Street street) {
        mStreetID = street.mStreetID;
        mStreetIDlist = new ArrayList<Long>();
        mStreetIDlist.addAll(street.mStreetIDlist);
        mStreetName = street.mStreetName;
    }

    public void addStreetID(long streetID) {
        mStreetIDlist.add(streetID);
    }

    public boolean matchesID(long streetID) {
        // The cast boxes the ID to a Long, so contains compares values with equals.
        return mStreetIDlist.contains((Long) streetID);
    }

    public Point getStartPoint() {
        Segment startSegment = getFirstSegment();
        if (startSegment == null) {
            return null;
        }
        return startSegment.getStart();
    }

    public Point getEndPoint() {
        Segment endSegment = getLastSegment();
        if (endSegment == null) {
            return null;
        }
        return endSegment.getEnd();
    }

    public long getStreetID() {
        return mStreetID;
    }

    public String getStreetName() {
        return mStreetName;
    }


}
