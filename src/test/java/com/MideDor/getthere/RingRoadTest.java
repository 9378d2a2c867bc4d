package com.MideDor.getthere;

import static org.junit.Assert.*;

import org.junit.Test;

/** A street whose ways close in a ring is excluded as one. */
public class RingRoadTest extends RouteTestCase {

	@Test
	public void aRingRoadIsExcludedWhole() {
		// Ring Road is two ways that meet at both ends; a lane leads to Home and one to Park.
		new TestMap(app, "ring.mapdb").point(1, lat(0), lon(0)).point(2, lat(0), lon(2)).point(3, lat(2), lon(2))
				.point(4, lat(2), lon(0)).point(5, lat(-1), lon(2)).point(6, lat(3), lon(0))
				.street(1, "Ring Road", 1, 2, 3).street(2, "Ring Road", 3, 4, 1)
				.street(3, "Home Lane", 5, 2).street(4, "Park Lane", 4, 6).save();
		useMap("ring.mapdb");
		launchApp();
		hush();
		place("Home", lat(-1), lon(2));
		place("Park", lat(3), lon(0));
		DirectionsMenuActivity menu = directionsByVoice("Home", "Park");
		answer(menu, R.string.qDescribeRoute, true);
		exclude(next(menu), false, "Ring Road");
		assertEquals(app.getString(R.string.noRouteBetweenThesePoints), hearAll());
	}
}
