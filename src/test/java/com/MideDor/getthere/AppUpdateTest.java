/*
 * Checks the app-update check against files published on the test site. One test offers a newer
 * version at start-up: its news is heard, the file is downloaded and handed to the package
 * installer, and after the installer comes back the map check runs. Other tests show that a
 * failing check is not reported as up to date, that an older file or a listing with no date counts
 * as up to date, and that a start-up check that finds nothing still goes on to check the maps. The
 * static flags Util.sAlreadyCheckedForAppUpdate and BaseActivity.alreadyCheckedForMapUpdates
 * decide whether start-up checks at all, so some tests clear them before launching.
 */
package com.MideDor.getthere;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppUpdateTest extends SiteTestCase {

	/**
	 * The same file name is published both in the apk folder and at the site's root.
	 */
	private static final String APK = "GetThere-v2.5-b123.apk";

	/** A map on the phone, the welcome over. */
	private void welcomedWithMap() {
		new TestMap(app, "andorra.mapdb").save();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_show_welcome), app.getString(R.string.pref_string_boolean_no))
				.commit();
	}

	/** The app after the welcome, with a map, once its own check at start-up is over. */
	private MainActivity start() {
		welcomedWithMap();
		MainActivity main = launchApp();
		// The test waits for the start-up check to end, so that what it hears next comes from its
		// own check.
		await("the check at start-up", () -> !Util.sAppUpdateCheckInProgress);
		return main;
	}

	private SetupMenuActivity setupMenu(MainActivity main) {
		main.findViewById(R.id.button_setup).performClick();
		// open passes over any other screens main started until it reaches a SetupMenuActivity.
		return open(main, SetupMenuActivity.class);
	}

	@Test
	public void newerVersionOfferedAtStartUpIsInstalledThenMapsAreChecked() throws Exception {
		// Both flags are cleared so that this launch runs the update check and then the map check.
		Util.sAlreadyCheckedForAppUpdate = false;
		BaseActivity.alreadyCheckedForMapUpdates = false;
		publish("GetThere/stuff/apk/" + APK, "the new app".getBytes(UTF_8), "2031-05-06");
		publish("GetThere/" + APK, "the new app".getBytes(UTF_8), "2031-05-06");
		publish("GetThere/newest.html", "Faster maps.".getBytes(UTF_8), "2031-05-06");
		welcomedWithMap();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The controller is kept so the test can pause and resume main later, as happens on coming
		// back from the installer.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity main = controller.get();
		StatusActivity news = open(main, StatusActivity.class);
		// The message is the app's fixed sentence followed by the text of newest.html.
		assertEquals("A new version of the app is available.\nFaster maps.", hear());
		answer(news, false);
		// The status screen's result goes back to main by hand, with no result intent.
		shadowOf(main).receiveResult(news.getIntent(), shadowOf(news).getResultCode(), null);
		assertEquals(app.getString(R.string.qDownloadUpdate), answer(main, true));
		// hearUntil passes over earlier utterances up to the first one that contains "update",
		// which must be the provenance notice.
		assertEquals(app.getString(R.string.apkProvenance), hearUntil("update"));
		// A lambda can only capture locals that are effectively final, so a one-element array
		// holds the installer intent it finds.
		Intent[] install = new Intent[1];
		await("the installer", () -> {
			// Each started screen is taken off the queue in turn; only the one whose action is
			// ACTION_INSTALL_PACKAGE is kept.
			Intent started = shadowOf(main).getNextStartedActivity();
			if (started != null && Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction()))
				install[0] = started;
			return install[0] != null;
		});
		File apk = new File(app.getExternalFilesDir(null), "temp/" + APK);
		assertEquals("the new app", new String(Files.readAllBytes(apk.toPath()), UTF_8));
		// The installer gets a content URI from the app's FileProvider authority for the
		// downloaded file, and the flag checked below lets it read that file.
		assertEquals(FileProvider.getUriForFile(app, "com.MideDor.getthere.provider", apk), install[0].getData());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// Back from the installer, the map-update check runs.
		assertFalse(BaseActivity.alreadyCheckedForMapUpdates);
		controller.pause().resume();
		await("the map check", () -> BaseActivity.alreadyCheckedForMapUpdates);
	}

	@Test
	public void checkThatFailsIsNotAnsweredUpToDate() throws Exception {
		SetupMenuActivity setup = setupMenu(start());
		setup.findViewById(R.id.button_check_for_app_update).performClick();
		// Nothing was published, so the check fails, and the app must say so instead of saying it
		// is up to date.
		assertEquals(app.getString(R.string.appUpdateCheckFailed), hear());
	}

	@Test
	public void noNewerVersionOrNoDateIsUpToDate() throws Exception {
		SetupMenuActivity setup = setupMenu(start());
		// The published file is dated 2020-01-01, which counts as no newer version.
		publish("GetThere/stuff/apk/" + APK, "the old app".getBytes(UTF_8), "2020-01-01");
		setup.findViewById(R.id.button_check_for_app_update).performClick();
		assertEquals(app.getString(R.string.appIsUpToDate), hear());

		new File(site, "GetThere/stuff/apk/" + APK).delete();
		new File(site, "GetThere/stuff/apk").delete();
		// The apk folder is replaced by an HTML listing that names the file but gives it no date,
		// and the app still answers up to date.
		publish("GetThere/stuff/apk", ("<html><body><pre><a href=\"" + APK + "\">" + APK + "</a></pre></body></html>").getBytes(UTF_8), "2031-05-06");
		setup.findViewById(R.id.button_check_for_app_update).performClick();
		assertEquals(app.getString(R.string.appIsUpToDate), hear());
	}

	@Test
	public void checkAtStartUpWithoutUpdateEndsAndChecksMaps() throws Exception {
		Util.sAlreadyCheckedForAppUpdate = false;
		BaseActivity.alreadyCheckedForMapUpdates = false;
		publish("GetThere/stuff/apk/" + APK, "the old app".getBytes(UTF_8), "2020-01-01");
		start();
		// Start-up finds only an older file, and the check still goes on to set the map-check
		// flag.
		await("the map check", () -> BaseActivity.alreadyCheckedForMapUpdates);
	}
}
