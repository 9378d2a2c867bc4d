package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;

/**
 * A small town to walk in: three streets each way on a grid of 0.001 degrees, a lane that ends
 * south of Main Street, a lake road that no street reaches and a road 55 km north. Places are made through the app's PoiManager.
 */
public abstract class RouteTestCase extends AppTestCase {

	static double lat(int y) { return 40.0 + 0.001 * y; }
	static double lon(int x) { return -75.0 + 0.001 * x; }

	/** Builds the town map, makes it the current map, and passes the welcome. */
	protected void buildTown() {
		TestMap map = new TestMap(app, "town.mapdb");
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 3; x++)
				map.point(10 * y + x + 1, lat(y), lon(x));
		map.point(5, lat(-1), lon(1)).point(31, lat(4), lon(0)).point(32, lat(4), lon(1)).point(41, 40.5, lon(0)).point(42, 40.5, lon(1))
			.street(1, "Main Street", 1, 2, 3).street(2, "Mill Street", 11, 12, 13).street(3, "High Street", 21, 22, 23)
			.street(4, "Oak Avenue", 1, 11, 21).street(5, "Elm Avenue", 2, 12, 22).street(6, "Pine Avenue", 3, 13, 23)
			.street(7, "Lake Road", 31, 32).street(8, "Far Road", 41, 42).street(9, "Spur Lane", 2, 5).save();
		useMap("town.mapdb");
	}

	/** Makes the given map the current one and passes the welcome. */
	protected void useMap(String filename) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString(app.getString(R.string.pref_key_map_name), filename)
			.putString(app.getString(R.string.pref_key_show_welcome), app.getString(R.string.pref_string_boolean_no))
			.commit();
	}

	/** Opens the app on the town map with two places, Home and Park, at opposite corners. */
	protected void openTownWithHomeAndPark() {
		buildTown();
		launchApp();
		hush();
		place("Home", lat(0), lon(0));
		place("Park", lat(2), lon(2));
	}

	protected void place(String name, double latitude, double longitude) {
		PoiManager.getPoiManager().createPOI(name, latitude, longitude, true, "", null);
	}

	protected DirectionsMenuActivity directionsMenu() {
		return Robolectric.buildActivity(DirectionsMenuActivity.class).setup().get();
	}

	/**
	 * The latest screen of the given kind that was started; the others started until now (a
	 * status message going on to its menu) are passed over.
	 */
	protected Intent started(Activity from, Class<?> kind) {
		Intent intent, latest = null;
		for (long end = System.currentTimeMillis() + 10000; latest == null && System.currentTimeMillis() < end; sleep(20)) {
			idle();
			while ((intent = shadowOf(from).getNextStartedActivity()) != null)
				if (intent.getComponent().getClassName().equals(kind.getName()))
					latest = intent;
		}
		assertNotNull("no " + kind.getSimpleName() + " was started", latest);
		return latest;
	}

	/** The question the given screen asks now (a YesNoActivity it started). */
	protected Intent asked(Activity from, int question) {
		Intent intent = started(from, com.MideDor.ui.YesNoActivity.class);
		assertEquals(app.getString(question), intent.getStringExtra("question"));
		return intent;
	}

	/** Answers the question the screen asks now, as the user presses yes or no. */
	protected void answer(Activity from, int question, boolean yes) {
		shadowOf(from).receiveResult(asked(from, question), yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		idle();
	}

	/**
	 * Gets directions between two places said by voice, from the Directions menu, up to the
	 * question whether to describe the route.
	 */
	protected DirectionsMenuActivity directionsByVoice(String from, String to) {
		DirectionsMenuActivity menu = directionsMenu();
		askByVoice(menu, from, to);
		assertEquals(app.getString(R.string.routeStored), hearAll());
		return menu;
	}

	/** Asks the Directions menu for directions between two places said by voice. */
	protected void askByVoice(DirectionsMenuActivity menu, String from, String to) {
		menu.clickGetDirections(null);
		if (Gps.getMyLocation() != null)
			answer(menu, R.string.qStartNavFromCurrentLocation, false);
		answer(menu, R.string.qGetStartFromList, false);
		sayName(menu, R.string.qPOIforNavStart, from);
		answer(menu, R.string.qGetEndFromList, false);
		sayName(menu, R.string.qPOIforNavEnd, to);
	}

	/** The screen shows and says the given message. */
	protected StatusActivity told(Activity from, int message) {
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class, started(from, StatusActivity.class)).setup().get();
		assertEquals(app.getString(message), hearAll());
		return status;
	}

	/** Says a place name when the screen asks for one, with the names offered. */
	protected void sayName(Activity from, int prompt, String name) {
		Intent ask = started(from, com.MideDor.ui.GetTextActivity.class);
		assertEquals(app.getString(prompt), ask.getStringExtra("prompt"));
		assertTrue(java.util.Arrays.asList(ask.getStringArrayExtra("suggestions")).contains(name));
		shadowOf(from).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("result", name));
		idle();
	}

	/** Taps the row of a list screen that shows the given text. */
	protected void tapRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (text(row).contains(text)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no row shows " + text);
	}

	/** Presses the button of the row of a list screen that shows the given text. */
	protected void pressInRow(ListView list, String text, int buttonId) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (text(row).startsWith(text)) {
				row.findViewById(buttonId).performClick();
				idle();
				return;
			}
		}
		fail("no row shows " + text);
	}

	/** Picks a place from the place list the given screen opened, as a user taps its row. */
	protected void pickPlace(Activity from, String name) {
		PoiListActivity list = next(from);
		shadowOf(list).setCallingPackage(app.getPackageName());
		tapRow(list.getListView(), name);
		assertEquals(say(R.string.confirmPOIselected, name), hearAll());
		giveBack(from, list);
	}

	/** All the text a view shows. */
	protected static String text(View view) {
		if (view instanceof android.widget.TextView)
			return ((android.widget.TextView)view).getText().toString();
		StringBuilder all = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
				all.append(text(((android.view.ViewGroup)view).getChildAt(i))).append('\n');
		return all.toString();
	}

	/** All the rows a list screen shows. */
	protected static String rows(ListView list) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			all.append(text(list.getAdapter().getView(i, null, list))).append('\n');
		return all.toString();
	}

	protected String say(int id, Object... params) {
		NavMessage message = new NavMessage(id);
		for (Object p : params)
			message.addParameter(p);
		return message.getText(app);
	}

	/**
	 * Backs out of the review of a route, declines to change it (asked of an edited route),
	 * agrees to exclude streets, excludes the given ones from the list, and keeps the others.
	 */
	AddExclusionsActivity exclude(ReviewDirectionsActivity review, boolean edited, String... streets) {
		review.onBackPressed();
		if (edited)
			answer(review, R.string.qModifyRoute, false);
		answer(review, R.string.qAddExclusions, true);
		AddExclusionsActivity add = next(review);
		for (String street : streets) {
			pressInRow(add.getListView(), street, R.id.directions_button_exclude);
			assertEquals(say(R.string.street_now_excluded, street), hearAll());
		}
		add.onBackPressed();
		answer(add, R.string.qCancelExclusions, false);
		return add;
	}
}
