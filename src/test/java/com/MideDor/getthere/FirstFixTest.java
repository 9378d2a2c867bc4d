/*
 * Sets up the main screen through its controller and pauses it, then opens the maps menu and a
 * status message before two GPS fixes arrive. The position is heard only once that message is
 * dismissed. A later fix, 2.5 seconds on, brings no repeat within 4 seconds.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The GPS's first fix comes while a message is shown: it is announced when the message ends, once. */
public class FirstFixTest extends MainScreenCase {

	private <T extends Activity> T press(Activity screen, int button) {
		screen.findViewById(button).performClick();
		return next(screen);
	}

	@Test
	public void aFirstFixHeldBackByAMessageIsAnnouncedOnce() {
		welcomed();
		offline();
		town("Town.mapdb");
		setting(R.string.pref_auto_notnav, true);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main.get().findViewById(R.id.button_setup).performClick();
		// Pausing takes the main screen out of the foreground while the later screens show.
		main.pause();
		MapMenuActivity maps = press(next(main.get()), R.id.button_map_menu);
		StatusActivity message = press(maps, R.id.button_cancel_download);
		fix(44.00005, -72.0015, 90);
		fix(44.00005, -72.00149, 90);
		assertEquals(app.getString(R.string.noDownloadInProgress), hear());
		next(message);	// back to the maps menu
		assertTrue(hear().startsWith("You are on Main Street"));

		sleep(2500);
		fix(44.00005, -72.00148, 90);
		assertNull(hearWithin(4000));
	}
}
