/*
 * An abstract routing node placed at a Point, whose ID is that point's ID and whose distances are
 * measured from that point. Subclasses implement generateBranches to produce the route steps
 * leaving the node, and the list helpers forward street and junction checks to a BlacklistManager.
 */
package com.MideDor.routing;

import com.MideDor.getthere.BlacklistManager;
import com.MideDor.getthere.OSMdbAccess;
import com.MideDor.getthere.Point;

import java.util.List;

/**
 * Node
 */
public abstract class Node
{
	protected Point mPoint;

	public Node(Point point)
	{
		mPoint=point;
	}
	
	public long getID()
	{	return getPoint().getPointID();
	}
	
	/**
	 * A null node gives a distance of 0 rather than an exception.
	 */
	public float distanceTo(Node node)
	{	if (node==null) return 0F;
		return distanceTo(node.getPoint());
	}
	
	public float distanceTo(Point point)
	{	return getPoint().distanceTo(point);
	}
	
	/**
	 * The flags let a caller ignore the blacklist and search from the destination back toward the
	 * start.
	 */
	public abstract List<RouteStep> generateBranches(
		RouteStep	previousRouteStep,
		Node				destinationNode,
		OSMdbAccess				osMdbAccess,
		BlacklistManager		blacklistManager,
		boolean				alwaysGenerateBranches,
		boolean 			reverseSearch
	);
		
	
	//-------------------------------------------------------------------------
	
	protected boolean isStreetOnBlacklist(BlacklistManager blacklistManager, long streetID) {
		if (blacklistManager.isStreetOnBlacklist(streetID))
				return true;
		return false;
	}
	
	protected boolean isStreetOnWhitelist(BlacklistManager blacklistManager, long streetID) {
		if (blacklistManager.isStreetOnWhitelist(streetID))
			return true;
		return false;
	}
	
	public boolean isJunctionOnWhitelist(BlacklistManager blacklistManager, long streetID, int junctionID) {
		return blacklistManager.isJunctionOnWhitelist(streetID, junctionID);
	}
	
	public Point getPoint()
	{	return mPoint;
	}
	
} // end public class Node
//
//*****************************************************************************
