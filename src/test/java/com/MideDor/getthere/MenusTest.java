/*
 * Launches the app and checks that each setup and navigation button opens the expected screen
 * class, and that the settings screen holds a PreferenceFragment. press() asserts that the click
 * reached a listener and that the opened class matches before it returns the screen. Later presses
 * can then start from that screen.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.app.Activity;
import android.preference.PreferenceFragment;

import org.junit.Test;

/** Each menu screen opens from its button. */
public class MenusTest extends AppTestCase {

	private <T extends Activity> T press(Activity screen, int button, Class<T> expected) {
		// performClick returns true only when a click listener ran.
		assertTrue(screen.findViewById(button).performClick());
		T opened = next(screen);
		assertEquals(expected, opened.getClass());
		return opened;
	}

	@Test
	public void everyMenuOpensFromItsButton() {
		MainActivity main = launchApp();
		SetupMenuActivity setup = press(main, R.id.button_setup, SetupMenuActivity.class);
		press(setup, R.id.button_map_menu, MapMenuActivity.class);
		SettingsActivity settings = press(setup, R.id.button_settings, SettingsActivity.class);
		assertTrue(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof PreferenceFragment);

		NavigationMenuActivity navigation = press(main, R.id.button_navigation, NavigationMenuActivity.class);
		press(navigation, R.id.button_places_menu, PlaceMenuActivity.class);
		press(navigation, R.id.button_directions_menu, DirectionsMenuActivity.class);
		press(navigation, R.id.button_alarms_menu, AlarmMenuActivity.class);
	}
}
