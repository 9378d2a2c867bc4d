package com.MideDor.getthere;

/**
 * A thin wrapper around one MapDatabase; most methods delegate to it directly.
 */
public class OSMdbAccess {

	private MapDatabase mDB;	

	public OSMdbAccess(MapDatabase db) {
		mDB = db;
		return;
	}

	public String getStreetName(long streetID) {
		return getDB().getStreetName(streetID);
	}

	public long[] getPointsOnStreet(long streetID) {
		// get points [in sequence] on this street; returns list of ids 
		return getDB().getPointsOnStreet(streetID);
	}
	
	public long[] getStreetIDsAtPoint(Point point) {
		// get ids of streets that include the given point
		long pointID = point.getPointID();
		return getDB().getStreetIDsAtPointID(pointID);
	}

	public int getIndexAlongStreet(long mapID, long[] idList) {
		// idList is list of map IDs for each point on street, in sequence along street
		// mapID is the ID we're looking for as we traverse the idList
		// return -1 if not found, otherwise return idList index for the mapID
		int numIDs = idList.length;
		// This is a linear scan, and the first index is returned when mapID occurs more than once.
		for(int i=0; i<numIDs; i++) {
			if (idList[i] == mapID) {
				return i;
			}
		}
		return -1;  // not found
	}

	/**
	 * The whole point list is fetched only to count its entries.
	 */
	public int getNumPoints(long streetID) {
		// get number of points on given street
		return getPointsOnStreet(streetID).length;
	}

	public Point getPoint(long pointID) {
		// get Point object for coordinates at point with given pointID
		return getDB().getPoint(pointID);
	}

	public Long getMapIDforPoint(Point point) {
		// starting with a point, find a point on the map with the same location
		// if found, return the map's point's ID; otherwise return null
		Point mapPoint = getDB().getMapPoint(point);
		if (mapPoint == null) {
			return null;
		}
		return mapPoint.getPointID();
	}

	public void updatePointWithID(Point cyclePoint) {
		// find point on map corresponding to the given point (e.g., cyclePoint)
		// and update its pointID with what's found
		Long pointID = getMapIDforPoint(cyclePoint);
		// If no map point has the same location, cyclePoint keeps its existing ID.
		if (pointID != null) {
			cyclePoint.updatePointID(pointID);
		}
		return;
	}

	public long getOSMnodeOnStreet(long streetID, int index) {
		// get nth node along street specified (0-based)
		long[] pointList = getPointsOnStreet(streetID);
		// The index must be between 0 and the point count minus 1, or the array access throws.
		return pointList[index];
	}

	public long[] getOsmStreetsAtNode(long nodeID) {
		// get ids of streets that include this point
		return getDB().getStreetIDsAtPointID(nodeID);
	}

	public int getNumStreetsAtPoint(Point point) {
		return getDB().getNumStreetsAtPoint(point);
	}

	public long getStreetIdFromStreetNameAndPoint(String streetName, Point point) {
		return getDB().getStreetIdFromStreetNameAndPoint(streetName, point);
	}

	public long getStreetIdFromStreetNameAndPoints(String streetName, Point pt1, Point pt2) {
		return getDB().getStreetIdFromStreetNameAndPoints(streetName, pt1, pt2);
	}
	public MapDatabase getDB() {
		return mDB;
	}

}
