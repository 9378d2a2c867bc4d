package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;

/** A start with no map on the phone and no Internet connection. */
public class StartUpNoMapTest extends MainScreenCase {

	@Test
	public void theUserIsToldAndAskedToTurnOnWiFi() {
		welcomed();
		offline();
		MainActivity main = launchApp();
		assertEquals(app.getString(R.string.noInternetConnectionFor1stDownload), hear());
		assertEquals(app.getString(R.string.qGoToWiFiSettings), answer(main, true));
		assertEquals(app.getString(R.string.afterWiFi), hear());
		idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
