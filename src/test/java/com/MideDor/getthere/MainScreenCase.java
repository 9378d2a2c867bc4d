package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import com.MideDor.ui.YesNoActivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSpeechRecognizer;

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

	/** Answers the question the asker put, by a button, as the user would; returns the question. */
	protected String answer(Activity asker, boolean yes) {
		YesNoActivity question = next(asker);
		String asked = hear();
		question.findViewById(yes ? R.id.button_yes : R.id.button_no).performClick();
		shadowOf(asker).receiveResult(question.getIntent(), shadowOf(question).getResultCode(), null);
		idle();
		return asked;
	}

	/** Waits, the phone running, until the condition holds. */
	protected static void until(BooleanSupplier condition) {
		for (int wait = 0; wait < 250 && !condition.getAsBoolean(); wait++) {
			idle();
			sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Says the answer to the speech recognizer, once it listens. */
	protected static void say(String answer) {
		until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(answer)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		idle();
	}

	/** Hears out the message the caller showed, not asking to repeat it; returns the message. */
	protected String message(Activity caller) {
		StatusActivity status = next(caller);
		String said = hear();
		if (status.getIntent().getBooleanExtra("repeatable", false))
			answer(status, false);
		if (status.getIntent().getBooleanExtra("returnResult", false)) {
			shadowOf(caller).receiveResult(status.getIntent(), shadowOf(status).getResultCode(), null);
			idle();
		}
		return said;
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
