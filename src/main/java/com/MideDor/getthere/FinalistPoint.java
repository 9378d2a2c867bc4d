/*
 * A Point that carries a distance and orders by it, smallest first, so sorting puts the nearest
 * points first. The distance is 0 until setDistance is called.
 */
package com.MideDor.getthere;

public class FinalistPoint extends Point implements Comparable<FinalistPoint>
{
	protected float	mDistance;
	
	public FinalistPoint(long nodeID, double latitude, double longitude) {
		super(nodeID, latitude, longitude);
	}
	
	public int compareTo(FinalistPoint other) {
		float otherDistance = other.getDistance();
		float thisDistance = getDistance();
		if ( thisDistance<otherDistance ) return -1;
		if ( otherDistance<thisDistance ) return 1;
		// Equal distances compare as 0, and so does a NaN distance, since both tests above are
		// then false.
		return 0;
	}
	
	/**
	 * @return the distance
	 */
	public float getDistance() {
		return mDistance;
	}

	/**
	 * @param distance the distance to set
	 */
	public void setDistance(float distance) {
		this.mDistance = distance;
	}

}
