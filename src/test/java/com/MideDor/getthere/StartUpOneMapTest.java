/*
 * Tests that a first start with one map plays the two welcome pages, then opens that map, stores
 * its name as the chosen map and marks the welcome as seen.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;

/** The first start on a phone that holds one map. */
public class StartUpOneMapTest extends MainScreenCase {

	@Test
	public void theWelcomeComesOnceThenTheOnlyMapOpens() {
		offline();
		town("Small Town.mapdb");
		MainActivity main = launchApp();
		assertEquals(app.getString(R.string.welcome_no_accessibility), status(main));
		assertEquals(app.getString(R.string.welcome_common), status(main));

		assertTrue(MapDatabase.isOpen());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("Small Town.mapdb", prefs.getString(app.getString(R.string.pref_key_map_name), null));
		assertFalse(main.shouldGoToWelcome());
	}
}
