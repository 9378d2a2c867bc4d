package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;

/** Streets excluded from the route, a revised route that fails, and exclusions cancelled. */
public class ExclusionsTest extends RouteTestCase {

	/** Excludes streets of the route from the list of them, and keeps the others. */
	AddExclusionsActivity exclude(String... streets) {
		DirectionsMenuActivity menu = directionsMenu();
		menu.gotoAddExclusions(false);
		AddExclusionsActivity add = next(menu);
		for (String street : streets) {
			pressInRow(add.getListView(), street, R.id.directions_button_exclude);
			assertEquals(say(R.string.street_now_excluded, street), hearAll());
		}
		add.onBackPressed();
		answer(add, R.string.qCancelExclusions, false);
		return add;
	}

	@Test
	public void excludedStreetsAreAvoidedAndCancelledWhenNoRouteRemains() {
		openTownWithHomeAndPark();
		DirectionsMenuActivity menu = directionsByVoice("Home", "Park");
		answer(menu, R.string.qDescribeRoute, false);
		next(menu);
		hearAll();

		AddExclusionsActivity add = exclude("High Street");
		assertEquals(app.getString(R.string.routeStored), hearAll());
		answer(add, R.string.qDescribeRoute, true);
		String turns = rows(((ReviewDirectionsActivity)next(add)).getListView());
		assertFalse(turns, turns.contains("from Oak Avenue onto High Street"));

		add = exclude("Oak Avenue", "Mill Street", "Elm Avenue");
		assertEquals(app.getString(R.string.routeStored), hearAll());
		answer(add, R.string.qDescribeRoute, false);
		next(add);
		hearAll();
		add = exclude("Main Street");
		assertEquals(app.getString(R.string.noRouteBetweenThesePoints), hearAll());
		answer(add, R.string.qCancelExclusions, true);
		CancelExclusionsActivity cancel = next(add);
		ListView excluded = cancel.getListView();
		assertEquals("High Street\nInclude\n\nOak Avenue\nInclude\n\nMill Street\nInclude\n\n"
				+ "Elm Avenue\nInclude\n\nMain Street\nInclude\n\n", rows(excluded));
		pressInRow(excluded, "Elm Avenue", R.id.blacklist_button_cancel);
		assertEquals(say(R.string.street_not_excluded, "Elm Avenue"), hearAll());
		cancel.onBackPressed();
		assertEquals(app.getString(R.string.routeStored), hearAll());
		answer(cancel, R.string.qDescribeRoute, true);
		turns = rows(((ReviewDirectionsActivity)next(cancel)).getListView());
		assertTrue(turns, turns.contains("onto Elm Avenue"));
	}
}
