/*
 * Exercises the place commands through the screens a user reaches: creating a place at the current
 * fix or from a geocoded address, listing, renaming, deleting, measuring distance, and exporting
 * and importing places as comma-separated text. Each test opens menus through PlacesTestCase and
 * answers the app's spoken questions by typing, by voice or by yes and no. It then checks what the
 * app said, which screen it moved to and what PoiManager now holds. Geocoding goes through
 * TestGeocoder, whose failure setting is a static field that a test must clear itself.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.MideDor.ui.GetTextActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Geocoding in every test of this class goes through TestGeocoder, which answers the addresses
 * given to its know method and fails when sFailure is set.
 */
@Config(shadows = TestGeocoder.class)
public class PlacesTest extends PlacesTestCase {

	@Test
	public void createPlaceAtCurrentLocation() {
		PlaceMenuActivity menu = placeMenu();
		fix(40.5, -73.25, 0);
		press(menu, R.id.button_add_poi);
		assertEquals("Create a place at your current location?", answer(menu, true));
		// The outer spaces of the typed name are trimmed and its inner run of spaces is cut to
		// one, giving My Home; type returns the prompt that was spoken before typing.
		assertTrue(type(menu, "  My   Home ").startsWith("Say the name of the new place"));
		assertEquals("Created the place My Home.", status(menu));
		PointOfInterest home = find("My Home");
		assertEquals(40.5, home.getLatitude(), 1e-9);
		assertEquals(-73.25, home.getLongitude(), 1e-9);
		// A place taken from the fix counts as site generated, unlike one made from an address.
		assertTrue(home.isSiteGenerated());
		// Once the status is said, the app goes on to the navigation menu.
		assertTrue(next(status) instanceof NavigationMenuActivity);
	}

	@Test
	public void duplicateNameIsRefusedAndAskedAgain() {
		place("Home", 1, 1);
		PlaceMenuActivity menu = placeMenu();
		fix(40.5, -73.25, 0);
		press(menu, R.id.button_add_poi);
		answer(menu, true);
		// HOME clashes with Home, so names are compared without regard to case, and the name is
		// then asked for again rather than given up.
		type(menu, "HOME");
		assertEquals("A place with that name already exists.", status(menu));
		assertTrue(type(menu, "Office").startsWith("Say the name of the new place"));
		assertEquals("Created the place Office.", status(menu));
		// Only Office was added beside Home, and it took the fix given before the duplicate name
		// was typed.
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
		EditText field = (EditText)name.findViewById(R.id.text);
		// Text of nothing but spaces counts as nothing typed.
		field.setText("   ");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Nothing was typed.", hearAll());
		// The text screen stays open to ask whether to try again; declining finishes it, and
		// giveBack passes its result to the menu.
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
		// A fix exists but the GPS provider is off, so the app reports location as off despite the
		// fix.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		press(menu, R.id.button_add_poi);
		answer(menu, true);
		assertEquals("Location is turned off.", hearAll());
		assertEquals("Do you want to go to the location settings?", answer(menu, true));
		hearAll();
		Intent settings = shadowOf(app).getNextStartedActivity();
		// Accepting starts the system location settings screen, and no place is made.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		assertTrue(PoiManager.getActivePOIs().isEmpty());
	}

	@Test
	public void createPlaceFromAddress() {
		Address found = new Address(Locale.US);
		found.setLatitude(42.3601);
		found.setLongitude(-71.0589);
		found.setAddressLine(0, "1 Main Street");
		found.setAddressLine(1, "Boston, MA 02108");
		TestGeocoder.know("1 Main St", found);
		PlaceMenuActivity menu = placeMenu();
		press(menu, R.id.button_add_poi); // no fix: the address is asked
		// With no fix the app asks for the address straight away instead of offering the current
		// location.
		assertTrue(type(menu, "1 Main St").startsWith("Say the address of the new place"));
		assertEquals("Use the address as the name of the place?", answer(menu, true));
		// The place is named after the typed text, while its stored address joins the geocoder's
		// two address lines with a comma and a space.
		assertEquals("Created the place 1 Main St.", status(menu));
		PointOfInterest p = find("1 Main St");
		assertEquals(42.3601, p.getLatitude(), 1e-9);
		assertEquals("1 Main Street, Boston, MA 02108", p.getAddress());
		// A place made from an address is not site generated.
		assertFalse(p.isSiteGenerated());
	}

	@Test
	public void addressLookupFailuresAreReported() {
		PlaceMenuActivity menu = placeMenu();
		press(menu, R.id.button_add_poi_address);
		type(menu, "12 Nowhere Rd");
		// An address the geocoder does not know gives this message, and the app then returns to
		// the navigation menu.
		assertEquals("Could not find the address 12 Nowhere Rd.", status(menu));
		assertTrue(next(status) instanceof NavigationMenuActivity);
		// A geocoding service that fails outright gets the same answer.
		TestGeocoder.sFailure = new IllegalStateException("no geocoding service");
		// Because sFailure is static, finally clears it even when an assertion fails, so later
		// tests do not see the failure.
		try {
			press(menu, R.id.button_add_poi_address);
			type(menu, "1 Main St");
			assertEquals("Could not find the address 1 Main St.", status(menu));
		} finally {
			TestGeocoder.sFailure = null;
		}
		assertTrue(PoiManager.getActivePOIs().isEmpty());
	}

	@Test
	public void addressWithoutConnectionOffersWiFiSettings() {
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the address button reports the missing connection instead of
		// asking for an address.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		PlaceMenuActivity menu = placeMenu();
		press(menu, R.id.button_add_poi_address);
		assertEquals("An Internet connection is needed to look up an address.", hearAll());
		assertEquals("Do you want to go to the Wi-Fi settings?", answer(menu, true));
		hearAll();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void listPlacesHighlightsAlarmsAndOpensThePlaceMenu() {
		PlaceMenuActivity menu = placeMenu();
		press(menu, R.id.button_list_pois);
		// With no places the list screen is not opened; a status says so instead.
		assertEquals("There are no places.", status(menu));
		place("Home", 40.5, -73.25);
		place("Office", 40.6, -73.2);
		// An alarm at the initial distance on Office makes its row take the alarm colour.
		PoiManager.getPoiManager().createAlarm(find("Office"), PoiManager.getInitialAlarmDistance());
		press(menu, R.id.button_list_pois);
		PoiListActivity list = next(menu);
		assertEquals(app.getColor(R.color.poiDefaultColor), row(list, "Home").getCurrentTextColor());
		assertEquals(app.getColor(R.color.poiAlarmColor), row(list, "Office").getCurrentTextColor());
		tap(list, "Office");
		PoiMenuActivity office = next(list);
		assertEquals("Office", office.getIntent().getStringExtra(PoiMenuActivity.EXTRA_POI_NAME));
		// The cancel-alarm button shows because Office has an alarm.
		assertEquals(View.VISIBLE, office.findViewById(R.id.button_cancel_poi_alarm).getVisibility());
	}

	@Test
	public void renamePlace() {
		place("Home", 40.5, -73.25);
		place("Office", 40.6, -73.2);
		PoiMenuActivity home = poiMenu("Home");
		String title = home.getTitle().toString();
		press(home, R.id.button_rename_poi);
		// home matches Home when case is ignored, so it counts as the same name and nothing is
		// renamed.
		type(home, "home");
		assertEquals("The new name is the same as the old one, so the place was not renamed.", hearAll());
		assertEquals(title, home.getTitle().toString());
		press(home, R.id.button_rename_poi);
		// office clashes with Office: the prompt comes first, the clash message follows, and the
		// name is asked again, answered here by voice.
		assertTrue(type(home, "office").startsWith("Say the new name for this place"));
		assertEquals("A place with that name already exists.", hearAll());
		say(home, "House");
		assertEquals("Renamed Home to House.", status(home));
		PlaceMenuActivity menu = next(status);
		press(menu, R.id.button_list_pois);
		PoiListActivity list = next(menu);
		assertNotNull(row(list, "House"));
		assertNull(row(list, "Home"));
		// Renaming keeps the coordinates.
		assertEquals(40.5, find("House").getLatitude(), 1e-9);
	}

	@Test
	public void deletePlaceOnlyWhenConfirmed() {
		place("Home", 40.5, -73.25);
		PoiMenuActivity home = poiMenu("Home");
		press(home, R.id.button_delete_poi);
		assertEquals("Delete the place Home?", answer(home, false));
		assertEquals("The place was not deleted.", status(home));
		assertNotNull(find("Home"));
		press(home, R.id.button_delete_poi);
		answer(home, true);
		assertEquals("Deleted the place Home.", status(home));
		assertNull(find("Home"));
		PlaceMenuActivity menu = next(status);
		press(menu, R.id.button_list_pois);
		assertEquals("There are no places.", status(menu));
	}

	@Test
	public void distanceAndDirectionToPlace() {
		// Imperial units make the distance come out in feet.
		Util.setStringPreference(app, R.string.pref_distance_units, app.getString(R.string.pref_distance_units_imperial));
		place("Home", 40.5, -73.25);
		PoiMenuActivity home = poiMenu("Home");
		fix(40.501, -73.25, 0);
		press(home, R.id.button_distance_from_poi);
		// 0.001 degrees of latitude is about 111 metres, which is 364 feet, and the fix lies north
		// of Home.
		assertEquals("You are 364 feet north of Home.", status(home));
		assertTrue(status.isFinishing()); // back to the place's menu
		// The status screen finishes without starting another, so the user is back at the place's
		// menu.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void exportPlacesOnceStoragePermissionIsGranted() {
		// Permission is denied at first so that pressing Export has to request it.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PlaceMenuActivity menu = placeMenu();
		place("Home", 40.5, -73.25);
		PoiManager.getPoiManager().createPOI("Bob \"B\", Inc", 1.5, 2.5, false, "1 Main St, Boston", "shop");
		press(menu, R.id.button_export_pois);
		PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granting it and feeding the result back makes the app open the document picker.
		menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
		Uri document = Uri.parse("content://com.example.documents/places.csv");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Writes to the chosen document land in this in-memory stream.
		shadowOf(app.getContentResolver()).registerOutputStream(document, written);
		shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
		assertEquals("Places exported.", status(menu));
		// Each row is name, address, category, latitude, longitude, then A for an address place or
		// G for a site-generated one; fields holding a comma or quote are quoted with inner quotes
		// doubled, and Home's null address and empty category both come out empty. Bob's row comes
		// first although Home was made first.
		assertEquals("\"Bob \"\"B\"\", Inc\",\"1 Main St, Boston\",shop,1.5,2.5,A\nHome,,,40.5,-73.25,G\n",
				new String(written.toByteArray(), StandardCharsets.UTF_8));
	}

	/**
	 * Serves the text as the file picked for import and runs the import from the Places menu up to
	 * the results screen.
	 */
	private ImportResultsActivity importFile(String text) {
		Uri document = Uri.parse("content://com.example.documents/places.csv");
		shadowOf(app.getContentResolver()).registerInputStream(document,
				new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		PlaceMenuActivity menu = placeMenu();
		press(menu, R.id.button_import_pois);
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		// Handing the document back as the picker's result starts the import.
		shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
		return next(menu);
	}

	/**
	 * Reads the adapter's items as strings, so the rows come out as the results list holds them
	 * rather than as drawn.
	 */
	private static List<String> rows(MyListActivity list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getListView().getAdapter().getCount(); i++)
			rows.add(String.valueOf(list.getListView().getAdapter().getItem(i)));
		return rows;
	}

	@Test
	public void importPlaces() {
		ImportResultsActivity results = importFile(
				"\"Bob \"\"B\"\", Inc\",\"1 Main St, Boston\",shop,1.5,2.5,A\n\nHome,,,40.5,-73.25,g\n");
		assertEquals(Arrays.asList("Places imported: 2. Lines not imported: 0.",
				"Created the place Bob \"B\", Inc.", "Created the place Home."), rows(results));
		PointOfInterest bob = find("Bob \"B\", Inc");
		assertEquals("1 Main St, Boston", bob.getAddress());
		assertEquals("shop", bob.getCategory());
		assertFalse(bob.isSiteGenerated());
		assertTrue(find("Home").isSiteGenerated());
		assertEquals(-73.25, find("Home").getLongitude(), 1e-9);
	}

	@Test
	public void importReportsEachBadLine() {
		ImportResultsActivity results = importFile("Home,,,40.5,-73.25,G\n"
				+ "Park,,,95,-73.25,G\n" + "Pier,,,40.5,-190,G\n" + "Shop,,,40.5,-73.25,X\n"
				+ "Mall,,,40.5,-73.25,G,more\n" + "School,,,40.5\n" + "home,,,1,1,G\n");
		assertEquals(Arrays.asList("Places imported: 1. Lines not imported: 6.",
				"Created the place Home.",
				"Line 2, Park: the latitude is not valid.",
				"Line 3, Pier: the longitude is not valid.",
				"Line 4, Shop: the origin code is not valid.",
				"Line 5, Mall: the line has too many fields.",
				"Line 6, School: a field is missing or could not be read.",
				"Line 7: a place named home already exists."), rows(results));
		// A bad line adds nothing, so only Home remains.
		assertEquals(1, PoiManager.getActivePOIs().size());
	}
}
