package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.MideDor.ui.Speak;
import com.MideDor.ui.YesNoActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A phone as a user has it: GPS, the app's permissions granted; helpers that hear what the
 * app says, let its speech end, answer it, and follow it from screen to screen.
 * Each test class runs in a JVM of its own (surefire reuseForks=false): the app's statics
 * start fresh for each class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application app;
	private int heard = 0;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(locationManager()).setLocationEnabled(true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The speaker outlives a test (a static of the app): what it said before is not heard.
		TextToSpeech tts = Speak.getSpeakerIfAny();
		if (tts != null)
			heard = shadowOf(tts).getSpokenTextList().size();
	}

	protected LocationManager locationManager() {
		return (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A GPS fix at the given place, heading the given way (degrees from north). Fixes come a
	 * second apart by the phone's clock, as the LocationManager wants them.
	 */
	protected void fix(double latitude, double longitude, float bearing) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setBearing(bearing);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		idle();
	}

	/** Starts the launcher activity named in the manifest, as the launcher does. */
	protected MainActivity launchApp() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		idle();
		return main;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's next utterance and returns it. */
	protected String hear() {
		String text = hearWithin(10000);
		if (text == null)
			fail("the app said nothing more");
		return text;
	}

	/** The app's next utterance if it comes within the given time, else null. */
	protected String hearWithin(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			TextToSpeech tts = Speak.getSpeakerIfAny();
			if (tts != null) {
				List<String> spoken = shadowOf(tts).getSpokenTextList();
				if (spoken.size() > heard)
					return spoken.get(heard++);
			}
			sleep(20);
		}
		return null;
	}

	/** Lets what the app said so far pass unheard. */
	protected void hush() {
		idle();
		TextToSpeech tts = Speak.getSpeakerIfAny();
		heard = tts == null ? 0 : shadowOf(tts).getSpokenTextList().size();
	}

	/**
	 * Hears the next utterance and lets it end. Robolectric's TextToSpeech tells the app itself
	 * that an utterance with an id is done (posted to the main looper), so the test only runs it.
	 */
	protected String hearAll() {
		String text = hear();
		idle();
		sleep(50);
		idle();
		return text;
	}

	/** Hears utterances until one that contains the given text, and returns it. */
	protected String hearUntil(String text) {
		String said;
		while (!(said = hearAll()).contains(text)) {
		}
		return said;
	}

	/** The words the speech recognizer makes out, once it listens. */
	protected static void speak(String words) {
		await("a speech recognizer", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		idle();
	}

	/** Starts the screen that the given one asked for, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		try {
			Class<T> c = (Class<T>)Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(c, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the next screen of the given kind that the app asked for, passing over others. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Activity from, Class<T> kind) {
		await("a " + kind.getSimpleName(), () -> {
			Intent intent = shadowOf(from).peekNextStartedActivity();
			if (intent != null && !intent.getComponent().getClassName().equals(kind.getName()))
				shadowOf(from).getNextStartedActivity();
			return intent != null && intent.getComponent().getClassName().equals(kind.getName());
		});
		return next(from);
	}

	/** Hands the result of a finished screen back to the one that started it, as Android does. */
	protected void giveBack(Activity caller, Activity started) {
		assertTrue(started.isFinishing());
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
		idle();
	}

	/** Hears the yes/no question the caller asked, presses yes or no and hands the answer back. */
	protected String answer(Activity caller, boolean yes) {
		YesNoActivity question = open(caller, YesNoActivity.class);
		String asked = hearUntil("?");
		question.findViewById(yes ? R.id.button_yes : R.id.button_no).performClick();
		idle();
		giveBack(caller, question);
		return asked;
	}

	/**
	 * Hears out the message on the status screen the caller started, not asking to repeat it, and
	 * hands its result back if it ends there; returns the message.
	 */
	protected String status(Activity caller) {
		status = open(caller, StatusActivity.class);
		String said = hearAll();
		if (status.getIntent().getBooleanExtra("repeatable", false))
			answer(status, false);
		if (status.isFinishing())
			giveBack(caller, status);
		return said;
	}
	protected StatusActivity status;

	/** Waits until the condition holds, running the app's main thread meanwhile. */
	protected static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited in vain: " + what, System.currentTimeMillis() < end);
			idle();
			sleep(20);
		}
		idle();
	}

	/** Sets a static of the app, as a new process would have it. */
	protected static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
