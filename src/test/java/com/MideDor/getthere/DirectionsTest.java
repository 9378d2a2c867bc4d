/*
 * Walks through getting directions between two places picked from lists, reviewing the turns,
 * declining exclusions, stopping navigation, and then getting the same pair again so that the
 * stored route is used.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Directions between two places picked from the lists, stored, described, and used again. */
public class DirectionsTest extends RouteTestCase {

	@Test
	public void directionsBetweenPlacesFromListsAreStoredDescribedAndReused() {
		openTownWithHomeAndPark();
		DirectionsMenuActivity menu = directionsMenu();
		menu.clickGetDirections(null);
		answer(menu, R.string.qGetStartFromList, true);
		assertEquals(app.getString(R.string.poiListStart), hearAll());
		pickPlace(menu, "Home");
		assertEquals(say(R.string.confirmStartPoi, "Home"), hearAll());
		answer(menu, R.string.qGetEndFromList, true);
		assertEquals(app.getString(R.string.poiListEnd), hearAll());
		pickPlace(menu, "Park");
		assertEquals(say(R.string.confirmEndPoi, "Park"), hearAll());
		assertEquals(app.getString(R.string.routeStored), hearAll());
		// After the route is stored, the cancel dialog must be closed.
		assertFalse("the cancel dialog stays", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		answer(menu, R.string.qDescribeRoute, true);
		ReviewDirectionsActivity review = next(menu);
		// The turns are read from the rows of the review list.
		String turns = rows(review.getListView());
		assertTrue(turns, turns.startsWith("Go north on Oak Avenue toward Mill Street."));
		assertTrue(turns, turns.contains("turn right from Oak Avenue onto High Street"));
		// Leaving the review asks about exclusions; the answer is no, and the screen that is then
		// started begins navigation with no location known.
		review.onBackPressed();
		answer(review, R.string.qAddExclusions, false);
		next(review);
		assertEquals(app.getString(R.string.startingNavigationNoLocation), hearAll());

		menu = directionsMenu();
		// Stopping navigation clears the route, and the status screen then returns to the main
		// screen.
		menu.clickStopNavigation(null);
		StatusActivity status = next(menu);
		assertEquals(app.getString(R.string.stoppedNavigation), hearAll());
		assertFalse(Navigation.isRoute());
		assertTrue(next(status) instanceof MainActivity);

		menu = directionsMenu();
		menu.clickGetDirections(null);
		// Because a route is stored, the app offers to reuse it, and the test says yes.
		answer(menu, R.string.qUseStoredRoute, true);
		assertEquals(app.getString(R.string.poiListStart), hearAll());
		pickPlace(menu, "Home");
		assertEquals(say(R.string.confirmStartPoi, "Home"), hearAll());
		assertEquals(app.getString(R.string.poiListEnd), hearAll());
		pickPlace(menu, "Park");
		assertEquals(say(R.string.confirmEndPoi, "Park"), hearAll());
		// The second time the route is not described; it is marked as retrieved from what was
		// stored.
		answer(menu, R.string.qDescribeRoute, false);
		assertTrue(Navigation.getRoute().getWasRetrieved());
	}
}
