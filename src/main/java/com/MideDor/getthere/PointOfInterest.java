package com.MideDor.getthere;

/*  The Surveyor:  PointOfInterest
 * 
 *  This is a type of Point that represents one of the pre-existing
 *  Points of Interest from the Category maps.  This can also represent
 *  one of the site-generated locations for an address.
 * 
 */

public class PointOfInterest extends Point {
	protected long mPOIid;
	protected String mPOIname;
	protected String mAddress;
	protected String mMapName;
	protected boolean mSiteGenerated;
	
	/**
	 * The inherited Point ID is always 0 here. The POI's own ID is kept in mPOIid, so getID() and
	 * hasID() are independent of getPointID().
	 */
	public PointOfInterest (long POIid, String POIname,
						double Lat, double Lon, 
						boolean siteGenerated, String address, String mapName) {
		super(0, Lat, Lon);
		mPOIid = POIid;
		mPOIname = POIname;
		mSiteGenerated = siteGenerated;
		mAddress = address;
		mMapName = mapName;
	}

	public String getAddress() {
		return mAddress;
	}
	
	/**
	 * Category and map name are the same stored value.
	 */
	public String getCategory() {
		return mMapName;
	}
	
	public long getID() {
		return mPOIid;
	}

	public String getMapName() {
		return mMapName;
	}

	public String getPOIname() {
		return mPOIname;
	}
	
	// True if this PointOfInterest has a non-zero DB ID
	public boolean hasID() {
		return mPOIid != 0;
	}
	
	public boolean isSiteGenerated() {
		return mSiteGenerated;
	}
}
