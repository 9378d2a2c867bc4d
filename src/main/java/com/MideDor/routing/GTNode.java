package com.MideDor.routing;

import com.MideDor.getthere.BlacklistManager;
import com.MideDor.getthere.OSMdbAccess;
import com.MideDor.getthere.Point;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * GTNode
 */
public class GTNode extends Node {

	public GTNode(Point point) {
		super(point);
	}
	
	/**
	 * For each street through this point, walks away from it toward lower and/or higher point
	 * indices. It adds at most one branch per direction, ending at the first point shared with
	 * another street, at the street's end, or at the destination.
	 */
	public List<RouteStep> generateBranches(
		RouteStep previousRouteStep,
		Node destinationNode,
		OSMdbAccess osMdbAccess,
		BlacklistManager blacklistManager,
		boolean alwaysGenerateBranches,
		boolean reverseSearch
		)
	{
		long destinationNodeID = destinationNode.getID();
		List<RouteStep> branches = new LinkedList<RouteStep>();
		boolean ascendingIndex;
		boolean descendingIndex;
			
		long nodeID = getID();
			// The ID of the Node is the ID of this point
			
		long[] streetIDs = osMdbAccess.getStreetIDsAtPoint(getPoint());
		boolean doNotDiscoverStartNodeTwice = false;
		for (long streetID : streetIDs)
		{
			// Set when the street passes through this point twice. The second copy is skipped,
			// since the first already walked both ways.
			if (doNotDiscoverStartNodeTwice) break;

			boolean currentJunctionIsWhitelisted = false;
			// A blacklisted street is skipped unless it is also whitelisted. A whitelisted one
			// goes on only if this junction is whitelisted.
			if (!alwaysGenerateBranches
				&& isStreetOnBlacklist(blacklistManager, streetID)
				)
			{
				if (isStreetOnWhitelist(blacklistManager, streetID))
					currentJunctionIsWhitelisted = true;
				else continue;
			}
			
			if (previousRouteStep==null
				|| !(previousRouteStep instanceof GTRouteStep))
			{
				ascendingIndex = descendingIndex = true;
			}
			else
			{
				GTRouteStep previousGTRouteStep = (GTRouteStep) previousRouteStep; 
				long previousStreetID = previousGTRouteStep.getStreetID();
				// On the street of the previous step, only its direction is kept, so the search
				// doesn't turn back. For example, streetIDs {7, 7} here marks a street that starts
				// and ends at this point.
				if (previousStreetID != streetID)
					ascendingIndex = descendingIndex = true;
				else
				{
					// on the same street as the previous step, keep its direction
					ascendingIndex = previousGTRouteStep.isAscendingIndex();
					descendingIndex = !ascendingIndex;
					if (streetIDs.length==2 && streetIDs[0]==streetIDs[1])
						doNotDiscoverStartNodeTwice = true;
				}
			}
			long points[] = osMdbAccess.getPointsOnStreet(streetID);
				
			int nodeIndex = -1;
			for (int j=0; j<points.length; j++) {
				if (points[j]==nodeID) {
					nodeIndex = j;
					break;
				}
			}
			// This point is not on the street's point list, so the street gives no branch.
			if (nodeIndex==-1) continue;
			
			if (currentJunctionIsWhitelisted
				&& !isJunctionOnWhitelist(blacklistManager, streetID, nodeIndex))
			{
				continue;
			} // if this junction is not on the whitelist, skip this street
			
			// On a street that starts and ends here, the descending walk starts from the last
			// index and the ascending walk from 0. For example, with 10 points, those are 9 and 0.
			if (doNotDiscoverStartNodeTwice && descendingIndex)
				nodeIndex = points.length-1;
			// Shared by both walks. The descending walk always ends in a branch, by k==0 at the
			// latest, which resets this to 0 before the ascending walk.
			float distance = 0F;
			if (nodeIndex>0 && descendingIndex) {
				// Walk toward lower indices until a junction, the street's end or the destination.
				for (int k=nodeIndex-1; k>=0; k--) {
					long idPrev= points[k+1];
					long id    = points[k];
					Point point    = osMdbAccess.getPoint(id);
					Point pointPrev= osMdbAccess.getPoint(idPrev);
					distance += point.distanceTo(pointPrev);
					boolean atOtherNode = (id==destinationNodeID);
					boolean atEndOfStreet = (k==0);	// first point on the street
					int numStreetsAtPoint = osMdbAccess.getNumStreetsAtPoint(point);
					if
						(numStreetsAtPoint > 1
							|| atEndOfStreet
							|| atOtherNode)
						{
						GTNode gtNode = new GTNode(point);
						// The neighbour of this node, not of the junction found.
						Point backwardPoint = osMdbAccess.getPoint(points[nodeIndex-1]);
						GTRouteStep gtRouteStep;
						// A reverse search stores the far point as start with ascending true,
						// since going from k back to nodeIndex the index rises. No point1 is
						// given.
						if (reverseSearch)
							gtRouteStep =
								new GTRouteStep(
									streetID,
									k,	// start...!!!
									nodeIndex,
									true,
									previousRouteStep,
									this,
									null,
									gtNode,
									distance,
									destinationNode.getPoint()
									);
						else gtRouteStep =
							new GTRouteStep(
								streetID,
								nodeIndex,
								k,	// end...!!!
								false,
								previousRouteStep,
								this,
								backwardPoint,
								gtNode,
								distance,
								destinationNode.getPoint()
								);
						distance = 0F;
						gtRouteStep.setRST(atOtherNode, atEndOfStreet);
						branches.add(gtRouteStep);
						break;
						}	// stop at the first junction found
				}	// for (int k=nodeIndex-1; k>=0; k--)...
			}	// if nodeIndex>0 and descendingIndex...
			
			if (doNotDiscoverStartNodeTwice && ascendingIndex) nodeIndex = 0;
			
			if (nodeIndex<points.length-1 && ascendingIndex)
			{
				// Walk toward higher indices until a junction, the street's end or the destination.
				for (int k=nodeIndex+1; k<points.length; k++)
				{
					long idPrev= points[k-1];
					long id    = points[k];
					Point pointPrev= osMdbAccess.getPoint(idPrev);
					Point point    = osMdbAccess.getPoint(id);
					distance += point.distanceTo(pointPrev);
					boolean atOtherNode = (id==destinationNodeID);
					boolean atEndOfStreet = (k==points.length-1);
					int numStreetsAtPoint =
						osMdbAccess.getNumStreetsAtPoint(point);
					if
						(numStreetsAtPoint > 1
							|| atEndOfStreet
							|| atOtherNode)
						{
						GTNode gtNode = new GTNode(point);
						Point forwardPoint =
							osMdbAccess.getPoint(points[nodeIndex+1]);
						GTRouteStep gtRouteStep;
						// In reverse, travel goes from k down to nodeIndex, so ascending is false.
						if (reverseSearch)
							gtRouteStep =
								new GTRouteStep(
									streetID,
									k,	// start...!!!
									nodeIndex,
									false,
									previousRouteStep,
									this,
									null,
									gtNode,
									distance,
									destinationNode.getPoint()
									);
						else gtRouteStep =
							new GTRouteStep(
								streetID,
								nodeIndex,
								k,	// end...!!!
								true,	// ascending...
								previousRouteStep,
								this,
								forwardPoint,
								gtNode,
								distance,
								destinationNode.getPoint()
								);					
						gtRouteStep.setRST(atOtherNode, atEndOfStreet);
						branches.add(gtRouteStep);
						break;
						}	// stop at the first junction found
					}	// for (int k=nodeIndex+1; k<points.length; k++)...
				}	// if nodeIndex<points.length-1 and ascendingIndex...
			
		}	// for each StreetID passing through this node
		return branches;
	}
	
} // end public class GTNode
//
//*****************************************************************************
