package com.MideDor.getthere;

/**
 * Handler passed to RouteGenerator.generateRoute to receive the generated Route and a status code.
 */
public interface RoutingResultsHandler {
	
	// Deliver the generated Route along with a status code.
	public void routingResults(Route theRoute, int statusCode);
}
