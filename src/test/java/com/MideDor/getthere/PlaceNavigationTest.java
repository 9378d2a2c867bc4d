/*
 * Drives navigation on the RouteTestCase town with a location fix: Park's own menu starts
 * navigation there, then the place menu creates School from an address and navigates to it. Each
 * time the route is not stored yet, so the app says so and asks whether to describe it, and the
 * test checks the destination that Navigation's route holds.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Directions from where the user stands to a place, from its menu and to a new address place. */
public class PlaceNavigationTest extends RouteTestCase {

	@Test
	public void aPlaceIsReachedFromItsMenuAndANewAddressPlaceWhenCreated() {
		openTownWithHomeAndPark();
		// The fix lies 0.0002 degrees east of Home, on Main Street short of the Elm Avenue corner.
		fix(lat(0), lon(0) + 0.0002, 90);

		Intent intent = new Intent(app, PoiMenuActivity.class).putExtra(PoiMenuActivity.EXTRA_POI_NAME, "Park");
		PoiMenuActivity poiMenu = Robolectric.buildActivity(PoiMenuActivity.class, intent).setup().get();
		poiMenu.clickNavToPOI(null);
		assertEquals(app.getString(R.string.routeNotStored), hearAll());
		answer(poiMenu, R.string.qDescribeRoute, false);
		told(poiMenu, R.string.startingNavigation);
		assertEquals("Park", ((PointOfInterest)Navigation.getRoute().getDestination()).getPOIname());

		PlaceMenuActivity placeMenu = Robolectric.buildActivity(PlaceMenuActivity.class).setup().get();
		placeMenu.setNewPOILocation(lat(2), lon(0));
		placeMenu.setNewPOIsiteGenerated(false);
		placeMenu.setNormalizedAddress("1 High Street");
		placeMenu.addPOI("School");
		answer(placeMenu, R.string.qNavToNewPOI, true);
		assertEquals(app.getString(R.string.routeNotStored), hearAll());
		answer(placeMenu, R.string.qDescribeRoute, true);
		String turns = rows(((ReviewDirectionsActivity)next(placeMenu)).getListView());
		// School stands at lat(2), lon(0), two blocks up Oak Avenue from the fix.
		assertTrue(turns, turns.startsWith("Go north on Oak Avenue"));
		assertEquals("School", ((PointOfInterest)Navigation.getRoute().getDestination()).getPOIname());
	}
}
