/*
 * Builds a small road map, makes it the database Navigation uses, and asks GTRouteGenerator for
 * routes between grid points, with the callback filling route and status. Each grid step is 0.001
 * degrees from 40 N, 75 W. Each test checks the status, the street of each segment and the point
 * IDs where the route starts and ends.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The router's rules, through GTRouteGenerator as Navigation calls it. Elm Road leads straight
 * to the destination D; the longer way round takes Main, Pine and Top Road. An island road has
 * no street to the rest; from it a long road runs 45 km north.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {

	/**
	 * Point IDs of the map: S at grid (0,0), C0 (0,1), C2 (2,1), D (3,1), EAST (0,2), P3 (3,2),
	 * ISLAND (5,0) and ISLAND_END (5,1).
	 */
	static final long S = 50, C0 = 51, C2 = 52, D = 53, EAST = 54, P3 = 55, ISLAND = 61, ISLAND_END = 62;
	Navigation nav;
	Route route;
	/**
	 * The value stays at -1 if the generator never calls back.
	 */
	int status = -1;

	static double lat(double y) { return 40.0 + 0.001 * y; }
	static double lon(double x) { return -75.0 + 0.001 * x; }

	@Before
	public void setUp() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Util.setContext(app);
		TestMap map = new TestMap(app, "roads.mapdb");
		map.point(S, lat(0), lon(0)).point(C0, lat(0), lon(1)).point(C2, lat(2), lon(1)).point(D, lat(3), lon(1))
			.point(EAST, lat(0), lon(2)).point(P3, lat(3), lon(2)).point(56, lat(2), lon(0))
			.point(ISLAND, lat(5), lon(0)).point(ISLAND_END, lat(5), lon(1)).point(57, 40.41, lon(0))
			.street(1, "Elm Road", C0, C2, D).street(2, "Main Road", S, C0, EAST).street(3, "Pine Road", EAST, P3)
			.street(4, "Top Road", P3, D).street(5, "Side Road", C2, 56)
			.street(6, "Island Road", ISLAND, ISLAND_END).street(7, "Long Road", ISLAND, 57).save();
		assertTrue(MapDatabase.useDatabasePath(map.file.getAbsolutePath(), false));
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString(app.getString(R.string.pref_key_map_name), "roads.mapdb").commit();
		nav = new Navigation(Robolectric.buildActivity(DirectionsMenuActivity.class).setup().get());
		BlacklistManager.getNewBlacklistManager();
	}

	void route(double y1, double x1, double y2, double x2) {
		// The callback stores the route and status for the asserts to read.
		new GTRouteGenerator().generateRoute(nav, new Point(0, lat(y1), lon(x1)), new Point(0, lat(y2), lon(x2)),
				null, null, null, () -> false, (r, s) -> { route = r; status = s; });
	}

	List<String> streets() {
		List<String> names = new ArrayList<>();
		for (Iterator<Segment> i = route.segmentIterator(); i.hasNext(); )
			names.add(((RouteSegment)i.next()).getStreetName());
		return names;
	}

	long end() {
		return route.getLastSegment().getEnd().getPointID();
	}

	@Test
	public void theShortestOfSeveralRoutesIsChosenAndEndsAtTheDestination() {
		// Main then Elm is 1 + 3 = 4 grid steps, while the way round by Main, Pine and Top is 2 +
		// 3 + 1 = 6.
		route(0, 0, 3, 1);
		assertEquals(0, status);
		assertEquals(S, route.getFirstSegment().getStart().getPointID());
		assertEquals(D, end());
		assertEquals(List.of("Main Road", "Elm Road", "Elm Road"), streets());
	}

	@Test
	public void anExcludedStreetIsAvoidedEvenWhenTheDestinationIsOnIt() {
		BlacklistManager bm = BlacklistManager.getBlacklistManager();
		bm.setMapDatabase(MapDatabase.getMapDatabase("roads.mapdb"));
		// Street 1 is Elm Road, so the route must take the six-step way round and still end at D,
		// which lies on Elm.
		bm.addStreetToBlacklist(1, true);
		route(0, 0, 3, 1);
		assertEquals(0, status);
		assertEquals(D, end());
		assertEquals(List.of("Main Road", "Main Road", "Pine Road", "Top Road"), streets());
	}

	@Test
	public void noRouteWhenNoStreetLeadsThere() {
		// (5,0) is ISLAND, which no street joins to S.
		route(0, 0, 5, 0);
		assertNull(route);
		assertEquals(R.string.noRouteBetweenThesePoints, status);
	}

	@Test
	public void aRouteFoundIsKeptWhenAnotherWayRunsPastTheRoutersLimit() {
		// ISLAND to ISLAND_END is one step on Island Road; Long Road also leaves ISLAND and ends
		// 0.41 degrees, about 45 km, north.
		route(5, 0, 5, 1);
		assertEquals(0, status);
		assertEquals(ISLAND_END, end());
	}

	@Test
	public void twoPlacesNearTheSameEndOfOneStreetGetARouteAlongIt() {
		// Both points lie on Pine Road between EAST (0,2) and P3 (3,2).
		route(0.5, 2, 1.2, 2);
		assertEquals(0, status);
		assertEquals(EAST, route.getFirstSegment().getStart().getPointID());
		assertEquals(P3, end());
	}
}
