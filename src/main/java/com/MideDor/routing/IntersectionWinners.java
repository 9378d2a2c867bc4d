/*
 * Keeps, for each intersection ID, the route candidate that has reached it with the shortest
 * distance so far. attemptAdd stores the first candidate seen and replaces the stored one only
 * when a strictly shorter distance arrives, first passing the displaced candidate to the
 * Dethroner. The TreeMap keeps winners ordered by intersection ID.
 */
package com.MideDor.routing;

import java.util.SortedMap;
import java.util.TreeMap;

//======================================================

public class IntersectionWinners
//================================
{
	protected SortedMap<Long, Winner> mWinners;

	protected Dethroner mDethroner;

	public IntersectionWinners(Dethroner dethroner)
	{
		mWinners = new TreeMap<Long, Winner>();
		mDethroner = dethroner;
	}

	/**
	 * Returns true when the offered candidate now holds the intersection. With 120 stored, an
	 * offer of 100 replaces it and returns true, while an offer of 120 ties and returns false.
	 */
	public boolean attemptAdd(long intersectionID,
		RouteCandidate routeCandidate, float candidateDistance)
	{
		Winner winner = mWinners.get(intersectionID);
		if (winner==null)
		{
			winner = new Winner(routeCandidate, candidateDistance);
			winner.mIntersectionID = intersectionID;
			mWinners.put(intersectionID, winner);
			return true;
		}
		else if (candidateDistance < winner.getDistance())
		{
			// The Dethroner is told before the Winner is overwritten, since afterwards the old
			// candidate can no longer be reached through it.
			getDethroner().dethrone(winner.getCandidate());
			winner.dethrone(routeCandidate, candidateDistance);
			return true;
		}
		else return false;
	}
	
	public Dethroner getDethroner()
	{	return mDethroner;
	}

	public SortedMap<Long, Winner> getIntersectionWinners()
	{	return mWinners;
	}


	protected class Winner
	{
	/**
	 * Not set by the constructor; attemptAdd assigns it right after creating the Winner.
	 */
	long mIntersectionID;
	RouteCandidate mCandidate;
		float mDistance;
			
	public Winner(RouteCandidate candidate, float distance)
	{
		mCandidate = candidate;
		mDistance = distance;
	}
	
	public void dethrone(RouteCandidate routeCandidate, float distance)
	{
		mCandidate = routeCandidate;
		mDistance = distance;
	}
	
	public RouteCandidate getCandidate()
	{	return mCandidate;
	}
	
	public float getDistance()
	{	return mDistance;
	}
	
	public long getID()
	{	return mIntersectionID;
	}
	
	} // end public class Winner
	
	//-------------------------------------------------

public static interface Dethroner
{
	public void dethrone(RouteCandidate candidate);  // Tells whoever cares that a previous
			// winner has now been dethroned.
}

	//-------------------------------------------------

} // end public class IntersectionWinners
//
//================================
