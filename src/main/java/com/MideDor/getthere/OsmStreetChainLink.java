package com.MideDor.getthere;

public class OsmStreetChainLink {
	
	// one link (stretch) of a street chain (single named street)
	
	protected long mOsmStreetID;
	protected boolean mForwardsDirection;
	protected int mNumPoints;  // total number of entries in link list of points for this streetID

	public OsmStreetChainLink(long streetID, boolean direction, int numPoints) {
		mOsmStreetID = streetID;
		mForwardsDirection = direction;
		mNumPoints = numPoints;
	}

	/**
	 * A forwards link runs from index 0 to mNumPoints-1, and a backwards link swaps these. With 5
	 * points, a backwards link starts at 4 and ends at 0.
	 */
	public int getEndIndex() {
		return mForwardsDirection ? mNumPoints-1 : 0;
	}

	public long getOsmStreetID() {
		return mOsmStreetID;
	}

	public int getStartIndex() {
		return mForwardsDirection ? 0 : mNumPoints-1;
	}

}
