package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.MideDor.ui.YesNoActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import mapsite.MapServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app with its download servers: the stand-in server (stubs/mapsite) on a free loopback
 * port, reached through the JVM's HTTP proxy setting, as a device reaches the sites through
 * its proxy. Ample free space on the phone.
 */
public abstract class SiteTestCase extends AppTestCase {

	protected File site;
	private HttpServer server;

	@Before
	public void startSite() throws Exception {
		site = Files.createTempDirectory("site").toFile();
		server = MapServer.start(site, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// The app's statics outlive a test of the class: a fresh start, no map open, no download.
		java.lang.reflect.Field startUp = MainActivity.class.getDeclaredField("sAppStartUp");
		startUp.setAccessible(true);
		startUp.setBoolean(null, true);
		MapDatabase.closeIfOpen();
		MapDownloadManager.sDownloadManager = null;
	}

	@After
	public void stopSite() {
		server.stop(0);
	}

	/** Puts a file on the site at the given path, with the given date (yyyy-MM-dd). */
	protected File publish(String path, byte[] content, String date) throws Exception {
		File file = new File(site, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		file.setLastModified(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(date).getTime());
		return file;
	}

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

	/** Hears utterances until one that contains the given text, and returns it. */
	protected String hearUntil(String text) {
		String said;
		while (!(said = hear()).contains(text)) {
		}
		return said;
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

	/** Hears the question the given screen asked and answers it by its yes or no button, as Android hands it back. */
	protected String answer(Activity asker, boolean yes) {
		YesNoActivity question = open(asker, YesNoActivity.class);
		String asked = hearUntil("?");
		question.findViewById(yes ? R.id.button_yes : R.id.button_no).performClick();
		shadowOf(asker).receiveResult(question.getIntent(), shadowOf(question).getResultCode(), null);
		idle();
		return asked;
	}

	/** Hears the message the given screen shows next. */
	protected String status(Activity from) {
		open(from, StatusActivity.class);
		return hear();
	}
}
