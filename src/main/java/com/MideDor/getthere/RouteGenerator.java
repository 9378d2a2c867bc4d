package com.MideDor.getthere;

import android.os.Bundle;

import com.MideDor.routing.RouteCandidate;

/*  The Surveyor:  RouteGenerator
 * 
 *  Perform a set of methods that can be used by a thread performing
 *  the generation of a new route. It also provides associated
 *  callback interfaces.
 * 
 */

public interface RouteGenerator {
	
	/**
	 * Receives status text while a route is being generated.
	 */
	public interface ProgressUpdater {
		public void updateProgress(String message);
	}
	
	/**
	 * Lets the generator ask whether the user has cancelled.
	 */
	public interface DidUserCancel {
		public boolean didUserCancel();
	}
	
	// Generate a route according to the given routing instructions.
	public void generateRoute(Navigation navigation,
			Point origin, Point destination,
			RouteCandidate routeCandidate, Bundle defaultPreferences,
			ProgressUpdater progressUpdater, DidUserCancel userCancelCheck,
			RoutingResultsHandler resultsHandler);
	
	
	// Initialize default preferences
	public void initDefaultParams(Bundle defaultPreferences);
	
}
