/*
 * Shows the messages that explain each case in turn, each step adding what the one before lacked:
 * no map, no places, only one place and it is too close, and then pairs of places given by voice
 * that fail for different reasons.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;

/** What the Directions menu says when directions cannot be had. */
public class DirectionsMessagesTest extends RouteTestCase {

	@Test
	public void directionsThatCannotBeHadAreExplained() {
		Util.setContext(app);
		DirectionsMenuActivity menu = directionsMenu();
		menu.clickGetDirections(null);
		told(menu, R.string.navNeedsMap);

		buildTown();
		// The town map is selected, so the next message is about places.
		assertTrue(MapDatabase.useDatabaseFilename(app, "town.mapdb", false));
		menu.clickGetDirections(null);
		told(menu, R.string.navNeedsPOIs);

		place("Home", lat(0), lon(0));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The fix is 0.0001 degrees, about 11 m, north of Home, which is too close to navigate.
		here.setLatitude(lat(0) + 0.0001);
		here.setLongitude(lon(0));
		here.setTime(System.currentTimeMillis());
		Gps.setMyLocation(here);
		menu.clickGetDirections(null);
		// The only-one-place notice is handed back first, and then the app asks whether to
		// navigate to that place.
		giveBack(menu, told(menu, R.string.navOnly1POI));
		answer(menu, R.string.qNavToOnlyPOI, true);
		assertEquals(say(R.string.navigatingTo, "Home"), hearAll());
		told(menu, R.string.navTooClose);

		place("Park", lat(2), lon(2));
		place("Lake", lat(4), lon(0));
		// Camp and Away use fixed latitudes: Away is outside the map, and Camp is in the map but
		// too far away.
		place("Camp", 40.5, lon(0));
		place("Away", 41.5, lon(0));
		askByVoice(menu, "Home", "Home");
		told(menu, R.string.navSameStartAndEnd);
		askByVoice(menu, "Home", "Away");
		told(menu, R.string.navEndPoiNotInCurrentMap);
		askByVoice(menu, "Home", "Camp");
		told(menu, R.string.navTooFar);
		askByVoice(menu, "Home", "Lake");
		told(menu, R.string.noRouteBetweenThesePoints);
	}
}
