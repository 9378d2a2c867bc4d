/*
 * Plans a route by voice from a fix on High Street to Home, then feeds a series of walking fixes
 * and compares each spoken guidance with exact text. The fixes run from progress along the route,
 * through a wrong-way heading and a sideways offset, to points far enough off that the route is
 * recalculated twice.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import org.junit.Test;

/** Directions from where the user stands, then turn-by-turn guidance as the user walks. */
public class GuidanceTest extends RouteTestCase {

	/** A fix some time after the last, as the user walks on. */
	String walk(double y, double x, float bearing) {
		// Clears the stored time of the latest update before each fix, so the fix counts as coming
		// some time after the last.
		AutoUpdate.setMostRecentUpdateTimestamp(null);
		// y and x are thousandths of a degree north and east of point 0: walk(2, 1.2, 270) puts
		// the fix at lat(0)+0.002, lon(0)+0.0012, heading west.
		fix(lat(0) + 0.001 * y, lon(0) + 0.001 * x, bearing);
		return hearAll();
	}

	@Test
	public void guidanceAlongTheRouteFromHere() {
		openTownWithHomeAndPark();
		fix(lat(2), lon(2) - 0.0002, 270);
		DirectionsMenuActivity menu = directionsMenu();
		menu.clickGetDirections(null);
		answer(menu, R.string.qStartNavFromCurrentLocation, true);
		answer(menu, R.string.qGetEndFromList, false);
		sayName(menu, R.string.qPOIforNavEnd, "Home");
		assertEquals(app.getString(R.string.routeNotStored), hearAll());
		answer(menu, R.string.qDescribeRoute, true);
		ReviewDirectionsActivity review = next(menu);
		assertTrue(rows(review.getListView()).startsWith("Go west on High Street toward Elm Avenue."));
		review.onBackPressed();
		answer(review, R.string.qAddExclusions, false);
		StatusActivity status = next(review);
		assertEquals(app.getString(R.string.startingNavigation), hearAll());
		next(status);
		assertEquals("Go west on High Street toward Elm Avenue. You are 60 meters east of the next intersection.  Keep going. ",
				walk(2, 1.7, 270));
		assertEquals("Go west on High Street toward Elm Avenue. In 17 meters you will reach the intersection with Elm Avenue"
				+ " where Elm Avenue only goes left. In 102 meters, turn left from High Street onto Oak Avenue."
				+ " 325 meters to the destination.", walk(2, 1.2, 270));
		assertEquals("Turn left from High Street onto Oak Avenue. 232 meters to the destination.", walk(2, 0.12, 270));
		assertTrue(walk(1.6, 0, 180).startsWith("In 67 meters you will reach the intersection with Mill Street"));
		assertTrue(walk(1.9, 0, 0).contains("but going the wrong way. Turn around. Head toward Oak Avenue."));
		assertTrue(walk(1.5, 0.3, 180).startsWith("You are 26 meters to the left of Oak Avenue."));
		// At 85 m off the route the app says so, then speaks the recalculation notice and the new
		// route's first direction as separate utterances, each read by its own hearAll().
		assertEquals("You are 85 meters from the route.", walk(1.0, 1.0, 180));
		assertEquals(app.getString(R.string.recalculatingRoute), hearAll());
		assertTrue(hearAll().startsWith("Go west on Mill Street toward Oak Avenue."));
		assertEquals("You are 56 meters south of the destination. Turn around. ", walk(-0.5, 0, 180));
		// Far off the route, with no street nearer: one recalculation, then guidance on the new route.
		assertEquals("You are 68 meters from the route.", walk(1.0, -0.8, 0));
		assertEquals(app.getString(R.string.recalculatingRoute), hearAll());
		assertTrue(hearAll().startsWith("Go south on Oak Avenue toward Main Street."));
		assertNull(hearWithin(2000));
	}
}
