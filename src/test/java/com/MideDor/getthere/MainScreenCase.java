package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * A phone that has met the app before (the welcome is done) and has no Internet connection,
 * with a small town map: Main Street runs east from a dead end across Oak Street and Elm Street,
 * about 80 m apart, which run north.
 */
public abstract class MainScreenCase extends AppTestCase {

	protected void welcomed() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_show_welcome), "no").commit();
	}

	protected void offline() {
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected void setting(int key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), on).commit();
	}

	protected void town(String fileName) {
		new TestMap(app, fileName).metadata("DATE", "2026-12-01")
				.point(1, 44.0, -72.002).point(2, 44.0, -72.001).point(3, 44.0, -72.000)
				.point(4, 44.0, -71.999).point(5, 44.0, -71.998)
				.point(6, 44.001, -72.000).point(7, 43.999, -72.000)
				.point(8, 44.001, -71.999).point(9, 43.999, -71.999)
				.street(1, "Main Street", 1, 2, 3, 4, 5)
				.street(2, "Oak Street", 7, 3, 6)
				.street(3, "Elm Street", 9, 4, 8).save();
	}

	protected static String screenText(Activity main) {
		return ((TextView)main.findViewById(R.id.text)).getText().toString();
	}

	/**
	 * Walks through the given points {latitude, longitude, heading}, a fix at each, until the app
	 * speaks, and returns what it said, which the main screen showing at that fix shows too.
	 */
	protected String walk(double[]... points) {
		for (double[] point : points) {
			Activity showing = BaseActivity.getMainActivity();
			fix(point[0], point[1], (float)point[2]);
			String said = hearWithin(6000);
			if (said != null) {
				sleep(50);
				idle();
				assertEquals(said.replace('\n', ' ').trim(), screenText(showing).trim());
				return said;
			}
		}
		fail("nothing was said on the way");
		return null;
	}
}
