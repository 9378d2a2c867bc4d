package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class WhereAmITest extends MainScreenCase {

	/**
	 * The main screen as the app holds it, so each press reaches the instance that is running.
	 */
	private static MainActivity main() {
		return (MainActivity)BaseActivity.getMainActivity();
	}

	/**
	 * What is said must match the screen text once line breaks become spaces.
	 */
	private String pressWhereAmI() {
		MainActivity main = main();
		main.findViewById(R.id.button_navigate).performClick();
		String said = hear();
		assertEquals(said.replace('\n', ' ').trim(), screenText(main).trim());
		return said;
	}

	@Test
	public void whereAmIByButtonAndByShake() {
		welcomed();
		offline();
		town("Town.mapdb");
		setting(R.string.pref_nearby_pois_notnav, true);
		setting(R.string.pref_shake_where_am_i, true);
		SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the launch, so the app finds one to listen to for
		// shakes.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		launchApp();

		assertEquals(app.getString(R.string.noLocation), pressWhereAmI());

		PoiManager.getPoiManager().createPOI("Bakery", 44.0002, -72.0015, false, null, "");
		// The fix lies 0.00015 degrees of latitude south of the bakery at the same longitude,
		// about 17 meters, hence "south of Bakery".
		fix(44.00005, -72.0015, 90);
		String said = pressWhereAmI();
		assertTrue(said, said.startsWith("You are on Main Street going from a dead end toward Oak Street, 120 meters"));
		assertTrue(said, said.contains("Nearby places: you are") && said.contains("south of Bakery"));

		// Ten seconds pass so that the shake's answer starts with the fix's age.
		sleep(10000);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {30, 0, 9.8f}).build());
		said = hear();
		assertTrue(said, said.matches("Your location is \\d+ seconds old\\. You are on Main Street(.|\n)*"));

		// With GPS off, the button asks to open the location settings instead of giving a
		// location.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = main();
		main.findViewById(R.id.button_navigate).performClick();
		assertEquals(app.getString(R.string.gpsNotEnabled), hear());
		assertEquals(app.getString(R.string.qGoToLocationSettings), answer(main, true));
		assertEquals(app.getString(R.string.afterLocationSetting), hear());
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
