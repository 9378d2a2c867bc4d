/*
 * Checks place alarms: setting and canceling them from the alarms menu and from a place's own
 * menu, the messages shown when nothing can be done, that a missing place is reported only once,
 * and that an alarm survives a restart and goes off as GPS fixes near the place. Each test drives
 * the screens through the helper methods, hearing what the app says on each status screen and then
 * starting the screen that status screen asks for, so the calls follow the app's own order of
 * screens.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.MideDor.ui.Speak;

import org.junit.Test;

public class AlarmsTest extends PlacesTestCase {

	private AlarmMenuActivity alarmMenu() {
		return menu(R.id.button_alarms_menu);
	}

	@Test
	public void setAndCancelAlarmFromAlarmsMenu() {
		place("Home", 40.5, -73.25);
		place("Office", 40.6, -73.2);
		AlarmMenuActivity menu = alarmMenu();
		press(menu, R.id.button_set_alarm);
		SetAlarmActivity set = next(menu);
		tap(set, "Home");
		// status opens the status screen the set screen started, hears its whole message and hands
		// the result back if that screen ends.
		assertEquals("Alarm set for Home.", status(set));
		assertTrue(PoiManager.getPoiManager().isAlarm(find("Home")));
		assertEquals("Home\n", Util.getAlarmListString(app));
		// Once its message is over, the status screen starts the alarms menu again, so the test
		// carries on from a fresh menu.
		menu = next(status);
		press(menu, R.id.button_cancel_alarm);
		CancelAlarmActivity cancel = next(menu);
		// Office has no alarm, so it has no row in the cancel list.
		assertNull(row(cancel, "Office"));
		tap(cancel, "Home");
		assertEquals("Alarm canceled for Home.", status(cancel));
		assertFalse(PoiManager.anyAlarms());
		assertEquals("", Util.getAlarmListString(app));
	}

	@Test
	public void alarmsMenuMessages() {
		AlarmMenuActivity menu = alarmMenu();
		press(menu, R.id.button_set_alarm);
		// No place exists yet, so there is nothing to set an alarm on.
		assertEquals("Create a place before setting an alarm.", status(menu));
		place("Home", 40.5, -73.25);
		// Home exists but has no alarm, so there is nothing to cancel.
		press(menu, R.id.button_cancel_alarm);
		assertEquals("There are no alarms to cancel.", status(menu));
		assertTrue(next(status) instanceof AlarmMenuActivity);
		// Home is the only place, so with this alarm every place has one.
		PoiManager.getPoiManager().createAlarm(find("Home"), PoiManager.getInitialAlarmDistance());
		press(menu, R.id.button_set_alarm);
		assertEquals("Every place already has an alarm.", status(menu));
	}

	@Test
	public void setAndCancelAlarmFromThePlaceMenu() {
		place("Home", 40.5, -73.25);
		PoiMenuActivity home = poiMenu("Home");
		assertEquals(View.INVISIBLE, home.findViewById(R.id.button_cancel_poi_alarm).getVisibility());
		press(home, R.id.button_set_poi_alarm);
		assertEquals("Alarm set for Home.", status(home));
		// A status screen started from a place menu returns to the place list, not to the alarms
		// menu.
		assertTrue(next(status) instanceof PlaceMenuActivity);
		home = poiMenu("Home");
		assertEquals(View.INVISIBLE, home.findViewById(R.id.button_set_poi_alarm).getVisibility());
		press(home, R.id.button_cancel_poi_alarm);
		assertEquals("Alarm canceled for Home.", status(home));
		assertFalse(PoiManager.anyAlarms());
	}

	@Test
	public void placeNotFoundIsSaidOnce() {
		place("Home", 40.5, -73.25);
		PoiManager.getPoiManager().createAlarm(find("Home"), PoiManager.getInitialAlarmDistance());
		PoiMenuActivity home = poiMenu("Home");
		PoiManager.getPoiManager().deletePOI("Home"); // gone while its menu is open
		press(home, R.id.button_cancel_poi_alarm);
		// hearAll lets the first utterance end; the sleep and idle that follow give a repeat the
		// time to be spoken, and the count of spoken texts must stay at one.
		assertEquals("That place was not found.", hearAll());
		sleep(1000);
		idle();
		assertEquals(1, shadowOf(Speak.getSpeakerIfAny()).getSpokenTextList().size());
	}

	@Test
	public void alarmSurvivesRestartAndGoesOffNearby() throws ReflectiveOperationException {
		place("Home", 40.5, -73.25);
		PoiMenuActivity home = poiMenu("Home");
		press(home, R.id.button_set_poi_alarm);
		// The set message is heard out before the restart, so it is not taken for the alarm's
		// words.
		status(home);
		restart();
		launchApp();
		assertTrue(PoiManager.getPoiManager().isAlarm(find("Home")));
		fix(40.5045, -73.25, 180); // 500 m north of Home, within the first alarm distance
		assertEquals("You are 500 meters north of Home.", hear());
		Vibrator vibrator = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
		// The alarm also vibrates for Util.VIBRATE_DURATION milliseconds.
		assertEquals(Util.VIBRATE_DURATION, shadowOf(vibrator).getMilliseconds());
		// Within the last warning distance the alarm is said once, then it ends.
		fix(40.5001, -73.25, 180);
		// 0.0001 degrees of latitude is about 11 m, which is inside the last warning distance.
		assertEquals("You are 11 meters north of Home.", hearAll());
		fix(40.50005, -73.25, 180);
		// About 5.5 m from Home, nothing more is said within 3 s, and Home no longer has an alarm.
		assertNull(hearWithin(3000));
		assertFalse(PoiManager.getPoiManager().isAlarm(find("Home")));
		assertEquals("", Util.getAlarmListString(app));
	}
}
