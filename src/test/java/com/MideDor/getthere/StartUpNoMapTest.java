/*
 * Tests a start with no map and no connection. The app says a first download needs the Internet
 * and offers the Wi-Fi settings, whether or not the welcome was done.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;

/** A start with no map on the phone and no Internet connection. */
public class StartUpNoMapTest extends MainScreenCase {

	/** A fresh start of the app, as a new process. */
	private MainActivity start() throws ReflectiveOperationException {
		// The flag is static and outlives earlier tests, so it is set here to make this a first
		// start.
		setStatic(MainActivity.class, "sAppStartUp", true);
		offline();
		return launchApp();
	}

	@Test
	public void theUserIsToldAndAskedToTurnOnWiFi() throws ReflectiveOperationException {
		welcomed();
		MainActivity main = start();
		assertEquals(app.getString(R.string.noInternetConnectionFor1stDownload), hear());
		assertEquals(app.getString(R.string.qGoToWiFiSettings), answer(main, true));
		assertEquals(app.getString(R.string.afterWiFi), hear());
		idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void noToWiFiSettingsAfterTheWelcomeBringsTheTitleBack() throws ReflectiveOperationException {
		MainActivity main = start();
		// Without welcomed(), the two welcome pages come first and the no-Internet message follows
		// them. The title stays empty until the question is answered.
		status(main);
		status(main);
		assertEquals(app.getString(R.string.noInternetConnectionFor1stDownload), hear());
		assertEquals("", main.getTitle().toString());
		answer(main, false);
		assertEquals(app.getString(R.string.title_main), main.getTitle().toString());
	}
}
