/*
 * Checks that, with the auto setting on, launching the app starts the service in the foreground.
 * The service's notification must open DummyActivity, and a wake lock must be held. Between these
 * checks an alarm on the Bakery is set and then cancelled. Unticking the setting in the settings
 * screen must stop the service and release the lock.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class KeepAwakeTest extends MainScreenCase {

	/**
	 * Clicks the button and returns the screen it started, taken with next().
	 */
	private <T extends Activity> T press(Activity screen, int button) {
		screen.findViewById(button).performClick();
		return next(screen);
	}

	private void pickBakery(Activity alarmMenu, int button) {
		MyListActivity list = press(alarmMenu, button);
		// Row 1 is clicked with a null view, and status(list) then handles the screen the choice
		// leads to.
		list.getListView().performItemClick(null, 1, 1);
		status(list);
	}

	@Test
	public void theAppKeepsThePhoneAwakeWhileItWatches() {
		welcomed();
		offline();
		town("Town.mapdb");
		setting(R.string.pref_auto_notnav, true);
		MainActivity main = launchApp();

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GetThereService.class.getName(), service.getComponent().getClassName());
		// The service is built from the recorded start intent and given a start command here,
		// which is what brings it to its foreground state for the checks below.
		GetThereService running = Robolectric.buildService(GetThereService.class, service).create().startCommand(0, 1).get();
		Notification notification = shadowOf(running).getLastForegroundNotification();
		assertEquals(DummyActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		PoiManager.getPoiManager().createPOI("Bakery", 44.0002, -72.0015, false, null, "");
		NavigationMenuActivity navigation = press(main, R.id.button_navigation);
		AlarmMenuActivity alarms = press(navigation, R.id.button_alarms_menu);
		pickBakery(alarms, R.id.button_set_alarm);
		pickBakery(alarms, R.id.button_cancel_alarm);

		SettingsActivity settings = press(press(main, R.id.button_setup), R.id.button_settings);
		PreferenceFragment fragment = (PreferenceFragment)settings.getFragmentManager().findFragmentById(android.R.id.content);
		CheckBoxPreference auto = (CheckBoxPreference)fragment.findPreference(app.getString(R.string.pref_auto_notnav));
		assertTrue(auto.isChecked());
		// Clicking the checkbox through the fragment's preference screen turns it off, which must
		// stop the service and release the wake lock.
		auto.performClick(fragment.getPreferenceScreen());
		assertFalse(auto.isChecked());
		assertEquals(GetThereService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
