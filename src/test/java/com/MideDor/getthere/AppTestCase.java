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
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.MideDor.ui.Speak;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A phone as a user has it: GPS, the app's permissions granted; helpers that hear what the
 * app says, let its speech end, and follow it from screen to screen.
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

	/** Lets the utterance now speaking come to its end, as the engine tells the app. */
	protected void speechDone() {
		try {
			Field f = Speak.class.getDeclaredField("sListener");
			f.setAccessible(true);
			UtteranceProgressListener listener = (UtteranceProgressListener)f.get(null);
			Field id = listener.getClass().getDeclaredField("mMyID");
			id.setAccessible(true);
			listener.onDone((String)id.get(listener));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Hears the next utterance and lets it end. */
	protected String hearAll() {
		String text = hear();
		speechDone();
		return text;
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

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
