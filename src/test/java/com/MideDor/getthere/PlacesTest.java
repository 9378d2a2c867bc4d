package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.MideDor.ui.GetTextActivity;

import org.junit.Test;

public class PlacesTest extends PlacesTestCase {

	@Test
	public void createPlaceAtCurrentLocation() {
		PlaceMenuActivity menu = placeMenu();
		fix(40.5, -73.25, 0);
		press(menu, R.id.button_add_poi);
		assertEquals("Create a place at your current location?", answer(menu, true));
		assertTrue(type(menu, "  My   Home ").startsWith("Say the name of the new place"));
		assertEquals("Created the place My Home.", status(menu));
		PointOfInterest home = find("My Home");
		assertEquals(40.5, home.getLatitude(), 1e-9);
		assertEquals(-73.25, home.getLongitude(), 1e-9);
		assertTrue(home.isSiteGenerated());
		assertTrue(next(status) instanceof NavigationMenuActivity);
	}

	@Test
	public void duplicateNameIsRefusedAndAskedAgain() {
		place("Home", 1, 1);
		PlaceMenuActivity menu = placeMenu();
		fix(40.5, -73.25, 0);
		press(menu, R.id.button_add_poi);
		answer(menu, true);
		type(menu, "HOME");
		assertEquals("A place with that name already exists.", status(menu));
		assertTrue(type(menu, "Office").startsWith("Say the name of the new place"));
		assertEquals("Created the place Office.", status(menu));
		assertEquals(2, PoiManager.getActivePOIs().size());
		assertEquals(40.5, find("Office").getLatitude(), 1e-9);
	}

	@Test
	public void emptyTypedNameIsRefused() {
		PlaceMenuActivity menu = placeMenu();
		fix(40.5, -73.25, 0);
		press(menu, R.id.button_add_poi);
		answer(menu, true);
		GetTextActivity name = next(menu);
		hearAll();
		press(name, R.id.button_use_keypad);
		android.widget.EditText field = (android.widget.EditText)name.findViewById(R.id.text);
		field.setText("   ");
		field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		assertEquals("Nothing was typed.", hearAll());
		assertFalse(name.isFinishing());
		assertEquals("Do you want to try again?", answer(name, false));
		assertTrue(name.isFinishing());
		giveBack(menu, name);
		assertEquals("No place was created.", status(menu));
		assertTrue(PoiManager.getActivePOIs().isEmpty());
	}

	@Test
	public void createPlaceWithGpsOffOffersLocationSettings() {
		PlaceMenuActivity menu = placeMenu();
		fix(40.5, -73.25, 0);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		press(menu, R.id.button_add_poi);
		answer(menu, true);
		assertEquals("Location is turned off.", hearAll());
		assertEquals("Do you want to go to the location settings?", answer(menu, true));
		hearAll();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		assertTrue(PoiManager.getActivePOIs().isEmpty());
	}
}
