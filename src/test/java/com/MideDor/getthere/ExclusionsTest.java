/*
 * Drives a Home-to-Park route through street exclusions that pile up. The first exclusion is
 * checked against the reviewed turns. Adding more exclusions leaves no route, and cancelling one
 * exclusion from the list brings back a route that uses that street. Each screen is taken with
 * next(), and the spoken result is read with hearAll() before the next question is answered.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;

/** Streets excluded from the route, a revised route that fails, and exclusions cancelled. */
public class ExclusionsTest extends RouteTestCase {

	@Test
	public void excludedStreetsAreAvoidedAndCancelledWhenNoRouteRemains() {
		openTownWithHomeAndPark();
		DirectionsMenuActivity menu = directionsByVoice("Home", "Park");
		answer(menu, R.string.qDescribeRoute, true);

		AddExclusionsActivity add = exclude(next(menu), false, "High Street");
		assertEquals(app.getString(R.string.routeStored), hearAll());
		answer(add, R.string.qDescribeRoute, true);
		ReviewDirectionsActivity review = next(add);
		String turns = rows(review.getListView());
		assertFalse(turns, turns.contains("from Oak Avenue onto High Street"));

		add = exclude(review, true, "Oak Avenue", "Mill Street", "Elm Avenue");
		assertEquals(app.getString(R.string.routeStored), hearAll());
		answer(add, R.string.qDescribeRoute, true);
		// With High Street, Oak Avenue, Mill Street and Elm Avenue already excluded, adding Main
		// Street leaves no route, so noRouteBetweenThesePoints is spoken instead of routeStored.
		add = exclude(next(add), true, "Main Street");
		assertEquals(app.getString(R.string.noRouteBetweenThesePoints), hearAll());
		answer(add, R.string.qCancelExclusions, true);
		CancelExclusionsActivity cancel = next(add);
		ListView excluded = cancel.getListView();
		assertEquals("High Street\nInclude\n\nOak Avenue\nInclude\n\nMill Street\nInclude\n\n"
				+ "Elm Avenue\nInclude\n\nMain Street\nInclude\n\n", rows(excluded));
		// Only Elm Avenue is cancelled, so the route recalculated on leaving the list can pass
		// through it, which the last turn check confirms.
		pressInRow(excluded, "Elm Avenue", R.id.blacklist_button_cancel);
		assertEquals(say(R.string.street_not_excluded, "Elm Avenue"), hearAll());
		cancel.onBackPressed();
		assertEquals(app.getString(R.string.routeStored), hearAll());
		answer(cancel, R.string.qDescribeRoute, true);
		turns = rows(((ReviewDirectionsActivity)next(cancel)).getListView());
		assertTrue(turns, turns.contains("onto Elm Avenue"));
	}
}
