package com.MideDor.getthere;

import android.location.Location;
import android.os.Bundle;

import com.MideDor.routing.GTNode;
import com.MideDor.routing.RouteCandidate;
import com.MideDor.routing.RouteStep;
import com.MideDor.routing.Router;

/**
 * The route generator for GetThere proper.
 *
 */
public class GTRouteGenerator implements RouteGenerator {

	/**
	 * Pointer back to the Navigation, passed into generateRoute(), so we
	 * can use it in callback methods.
	 */
	protected Navigation mNavigation;
	
	/**
	 * Flag to indicate whether user cancelled route request.
	 */
	protected boolean mUserCancelled;
	
	/**
	 * Router used during route calculation, in case we want to stop it
	 * in midstream.
	 */
	protected Router mRouter = null;
	
	/**
	 * Initialize default parameters.  This route generator has none,
	 * so this method has no effect.
	 * <br>
     * @param da The data area holding default parameters.
	 */
	@Override public void initDefaultParams(Bundle da) {
		// no action
	}
	
	/**
	 * Generate a route from origin to destination.  The results are
	 * delivered to <code>rrh</code>.  This route generator simply calls
	 * the <code>Router</code>.
	 * <br>
     * @param nav The current Navigation instance.
	 * @param origin Origin point on the map
	 * @param destination Destination point on the map
	 * @param rd Route candidate passed on to the <code>Router</code>.
	 * @param da The data area with persisted values.  Not used by this
	 * route generator.
	 * @param pd Object used to report the progress of the route generation.
     * @param didUserCancel Used to determine if the user has prematurely
     * cancelled the generation of the route.
	 * @param rrh An object to receive the calculated route.
	 */
	@Override
	public void generateRoute(Navigation nav, Point origin, Point destination, RouteCandidate rd, Bundle da,
			ProgressUpdater pd, DidUserCancel didUserCancel, RoutingResultsHandler rrh) {
		// Kept for callbacks. The cancel flag is cleared so a cancel from an earlier request does
		// not end this one.
		mNavigation = nav;
		mUserCancelled = false;
		MapDatabase mapDatabase = nav.getMapDatabase();
		BlacklistManager bm = BlacklistManager.getBlacklistManager();
		// The blacklist manager gets the database before the null check, so it is updated even
		// when no map is loaded.
		bm.setMapDatabase(mapDatabase);
		if (mapDatabase == null) {
			new NavMessage(R.string.noMapNoLocation);
			// Failures always report a null route with a message string ID; success passes 0
			// instead.
			rrh.routingResults(null, R.string.couldNotInvokeRouter);
			return;
		}

		// find start & destination points on map itself 
		LocationOnPath startLocationOnPath;
		LocationOnPath destinationLocationOnPath;
		try {
			Location startLocation = origin.makeLocation();
			startLocationOnPath = nav.getClosestStreetLocation(mapDatabase, startLocation, false, 0.0);
			Location destinationLocation = destination.makeLocation();
			destinationLocationOnPath = nav.getClosestStreetLocation(mapDatabase, destinationLocation, false, 0.0);
		} catch (NavigationException e) {
			rrh.routingResults(null, R.string.couldNotInvokeRouter);
			return;
		}
		// Both ends snap to the nearer end point of their nearest street segment, so the route
		// begins and ends at a segment endpoint rather than at the exact requested points. When
		// both would snap to the same point, the destination takes the other end of its segment.
		Point newStart = nearerEnd(startLocationOnPath, null);
		Point newDestination = nearerEnd(destinationLocationOnPath, newStart);

		// and find path between them
		GTNode startNode = new GTNode(newStart);
		GTNode endNode = new GTNode(newDestination);
		// Held in a field so a running search can be stopped from outside this method.
		mRouter = new Router(startNode, endNode, rd, mapDatabase, bm);
		// The cancel check and progress reporting are handed to the router; a null result is
		// reported as no route.
		RouteCandidate rc = mRouter.findRoute(didUserCancel, pd);
		if (rc == null) {
			rrh.routingResults(null, R.string.noRouteBetweenThesePoints);
			return;
		}
		rrh.routingResults(makeGTRouteFromCandidate(rc, newStart, newDestination, mapDatabase), 0);		
	}
	
	/**
	 * The end point of the location's segment nearer to the location, or the other one when that
	 * is the point to avoid.
	 */
	protected static Point nearerEnd(LocationOnPath lop, Point avoid) {
		Segment seg = lop.getSegment();
		boolean nearStart = lop.getDistanceAlongSegment() <= lop.getDistanceToSegmentEnd();
		if (avoid != null && (nearStart ? seg.getStart() : seg.getEnd()).getPointID() == avoid.getPointID())
			nearStart = !nearStart;
		return nearStart ? seg.getStart() : seg.getEnd();
	}

	/**
	 * Convert a RouteCandidate (the units used by the Router) into a Route
	 * (the units used by the rest of GetThere) by adding the end point
	 * of each step in the RouteCandidate to the Route, together with the
	 * display name of the step's street.
	 * <br>
	 * @param rc The RouteCandidate to convert.
	 * @param newStart The starting point on the map; the first point of the route.
	 * @param newDestination The destination point on the map (not used here).
	 * @param db The MapDatabase used to look up street names
	 * @return A Route object reflecting the RouteCandidate
	 */
	public Route makeGTRouteFromCandidate(RouteCandidate rc, Point newStart, Point newDestination,
			MapDatabase db) {
		// The start point goes in first, so each later add forms a segment ending at a step's end
		// node, which then takes that step's street name. Example: steps ending at B on street 7
		// and C on street 9 give points start, B, C, with segments named from streets 7 and 9.
		// With no steps the route holds only the start point.
		Route r = new Route();
		r.add(newStart);
		for (RouteStep step: rc.getSteps()) {
			long streetID = step.getStreetID();
			String streetName = db.getStreetName(streetID);
			String displayName = Navigation.getDisplayName(streetName);
			r.add(step.getEndNode().getPoint());
			r.getLastSegment().setStreetName(displayName);
		}
		return r;		
	}
}
