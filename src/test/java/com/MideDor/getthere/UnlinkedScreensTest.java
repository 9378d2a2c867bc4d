/*
 * Starts screens that no menu leads to and checks that each is declared in the manifest. It also
 * checks that the welcome says and shows its text and that each screen's buttons open the expected
 * screens.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Screens of the tree that no menu of this version opens: each is registered and works when started. */
public class UnlinkedScreensTest extends MainScreenCase {

	private <T extends Activity> T start(Class<T> screen) throws PackageManager.NameNotFoundException {
		// Throws NameNotFoundException when the activity is not declared for the app, failing the
		// test before the screen is built.
		app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0);
		return Robolectric.buildActivity(screen).setup().get();
	}

	/**
	 * Clicks the button and checks the class of the activity the screen started. Each call takes
	 * the next started intent, so the checks on one screen must follow its clicks in order.
	 */
	private void opens(Activity screen, int button, Class<? extends Activity> expected) {
		screen.findViewById(button).performClick();
		assertEquals(expected.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void welcomeOptionsAndNavMenusWork() throws PackageManager.NameNotFoundException {
		offline();
		WelcomeActivity welcome = start(WelcomeActivity.class);
		// The welcome text is the two welcome strings joined with nothing between them, heard and
		// shown as one text.
		String text = app.getString(R.string.welcome_no_accessibility) + app.getString(R.string.welcome_common);
		assertEquals(text, hear());
		assertEquals(text, screenTextOf(welcome));
		assertFalse(welcome.shouldGoToWelcome());
		opens(welcome, R.id.button_next, MainActivity.class);

		OptionsMenuActivity options = start(OptionsMenuActivity.class);
		opens(options, R.id.button_map_menu, MapMenuActivity.class);
		opens(options, R.id.button_nav_menu, NavMenuActivity.class);
		opens(options, R.id.button_settings, SettingsActivity.class);
		opens(options, R.id.button_exit_menu, MainActivity.class);

		opens(start(NavMenuActivity.class), R.id.button_exit_menu, MainActivity.class);
	}

	private static String screenTextOf(WelcomeActivity welcome) {
		return ((android.widget.TextView)welcome.findViewById(R.id.welcome_text)).getText().toString();
	}
}
