/*
 * Exercises map download, choosing, deletion and update checks against the site that SiteTestCase
 * serves, with map files built by TestMap. Maps are built in a folder and then renamed into place.
 * served() also publishes a map with a date, and onPhone() puts one in the app's files folder.
 * network() reroutes the phone's HTTP proxy through a local relay that can drop requests or stall
 * answers, so a test can fail a size lookup or hold a download midway to cancel it. Screens are
 * reached by clicking buttons and taking the activity that opens next.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.MideDor.ui.Speak;

public class MapsTest extends SiteTestCase {

	/** A small map with its metadata, built in the given folder. */
	private File map(File folder, String region, String name, String date) throws Exception {
		// TestMap always writes built.mapdb, so the result is renamed to name.mapdb in the wanted
		// folder, whose parent folders are made first; the assert stops the test if the rename
		// fails.
		File built = new TestMap(app, "built.mapdb").point(1, 42.5, 1.5).point(2, 42.51, 1.5)
				.street(1, "Main Street", 1, 2).metadata("MAPNAME", name).metadata("REGION", region)
				.metadata("DATE", date).save();
		File file = new File(folder, name + ".mapdb");
		file.getParentFile().mkdirs();
		assertTrue(built.renameTo(file));
		return file;
	}

	private File served(String region, String name, String date) throws Exception {
		File file = map(new File(site, "apps/getthere/" + region), region, name, date);
		// The built bytes are published under the site's apps/getthere/region path with the given
		// date, and the file publish returns is what the size assertions compare against.
		return publish("apps/getthere/" + region + "/" + name + ".mapdb", Files.readAllBytes(file.toPath()), date);
	}

	private File onPhone(String name) throws Exception {
		// Every phone map gets region Europe and the same fixed date, which checkForNewerMaps
		// first matches and then exceeds on the site.
		return map(app.getExternalFilesDir(null), "Europe", name, "2024-01-01");
	}

	/** The app started as a user has it after the welcome. */
	private MainActivity start() {
		// Storing the no string under the welcome key skips the welcome, so launchApp lands on the
		// main screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_show_welcome), app.getString(R.string.pref_string_boolean_no))
				.commit();
		return launchApp();
	}

	private MapMenuActivity mapMenu(MainActivity main) {
		main.findViewById(R.id.button_setup).performClick();
		SetupMenuActivity setup = open(main, SetupMenuActivity.class);
		setup.findViewById(R.id.button_map_menu).performClick();
		return open(setup, MapMenuActivity.class);
	}

	private static void pick(MyListActivity list, int row) {
		ListView view = list.getListView();
		// populateItems has the ListView build its rows, so performItemClick by row index works
		// without a layout pass.
		shadowOf(view).populateItems();
		shadowOf(view).performItemClick(row);
	}

	/** From a download listing, the region's listing, then its first map. */
	private DownloadListActivity pickMap(DownloadListActivity regions, String region, String map) {
		// Both listings are checked at row 1 before that row is clicked, so a wrong listing fails
		// on its text rather than opening the wrong next screen.
		assertEquals(region, regions.getListView().getAdapter().getItem(1));
		pick(regions, 1);
		DownloadListActivity maps = open(regions, DownloadListActivity.class);
		assertEquals(map, maps.getListView().getAdapter().getItem(1));
		pick(maps, 1);
		return maps;
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Returns the first posted notification, or null when none was posted, so callers can test
		// for its absence.
		return all.isEmpty() ? null : all.get(0);
	}

	@Test
	public void firstStartDownloadsAndOpensTheOnlyMap() throws Exception {
		File served = served("Europe", "andorra", "2024-03-01");
		MainActivity main = start();
		assertEquals(app.getString(R.string.offToDownloadMap), hear());
		pickMap(open(main, DownloadListActivity.class), "Europe", "Andorra");
		assertEquals("Starting to download Andorra.", hearUntil("Andorra"));
		File map = new File(app.getExternalFilesDir(null), "andorra.mapdb");
		await("the map downloaded", map::exists);
		assertEquals(served.length(), map.length());
		assertFalse(new File(app.getExternalFilesDir(null), "temp/andorra.mapdb").exists());
		assertEquals("Andorra was downloaded.", shadowOf(notification()).getContentText());
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(ChooseMapActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("andorra.mapdb", Util.getMapFilename(app));
		assertTrue(MapDatabase.isOpen());
	}

	@Test
	public void downloadWhoseSizeLookupFailsStillArrives() throws Exception {
		File served = served("Europe", "andorra", "2024-03-01");
		onPhone("monaco");
		MapMenuActivity menu = mapMenu(start());
		menu.findViewById(R.id.button_download_map).performClick();
		DownloadListActivity regions = open(menu, DownloadListActivity.class);
		pick(regions, 1);
		DownloadListActivity maps = open(regions, DownloadListActivity.class);
		// The relay closes any request mentioning uncompressedSize.cgi, and the latch already at
		// zero never holds an answer, so only the size lookup fails.
		network("uncompressedSize.cgi", new CountDownLatch(0));
		pick(maps, 1);
		hearUntil("Starting to download Andorra");
		File map = new File(app.getExternalFilesDir(null), "andorra.mapdb");
		await("the map downloaded", map::exists);
		assertEquals(served.length(), map.length());
		assertEquals("Andorra was downloaded.", shadowOf(notification()).getContentText());
	}

	@Test
	public void downloadWithoutConnectionOrListing() throws Exception {
		onPhone("monaco");
		MapMenuActivity menu = mapMenu(start());
		menu.findViewById(R.id.button_download_map).performClick();
		// Nothing is published on the site in this test, so the first press reports
		// downloadDirectoryError.
		assertEquals(app.getString(R.string.downloadDirectoryError), status(menu));

		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a Wi-Fi network marked disconnected, the same button instead gives the
		// no-connection message and the Wi-Fi settings question, answered no.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		menu.findViewById(R.id.button_download_map).performClick();
		assertEquals(app.getString(R.string.noInternetConnectionForDownload), hear());
		assertEquals(app.getString(R.string.qGoToWiFiSettings), answer(menu, false));
	}

	@Test
	public void cancelDownloadStopsItAndRemovesTheTempFile() throws Exception {
		served("Europe", "andorra", "2031-03-01");
		onPhone("monaco");
		MapMenuActivity menu = mapMenu(start());
		menu.findViewById(R.id.button_cancel_download).performClick();
		assertEquals(app.getString(R.string.noDownloadInProgress), status(menu));

		menu.findViewById(R.id.button_download_map).performClick();
		DownloadListActivity regions = open(menu, DownloadListActivity.class);
		pick(regions, 1);
		DownloadListActivity maps = open(regions, DownloadListActivity.class);
		CountDownLatch release = new CountDownLatch(1);
		// No request contains the text "no request", so nothing is dropped, and the latch at 1
		// stalls each answer after its first 2 KB, keeping the download under way until released.
		network("no request", release);
		pick(maps, 1);
		hearUntil("Starting to download Andorra");
		File temp = new File(app.getExternalFilesDir(null), "temp/andorra.mapdb");
		await("the download under way", temp::exists);
		// The download handler is kept so its thread can be joined after the cancellation.
		BaseActivity.MapDownloadHandler download =
				(BaseActivity.MapDownloadHandler)MapDownloadManager.getDownloadManager().getCurrentDownload();

		// The progress is told each half minute; other speech that starts as it is told, before
		// its end is heard (the main looper is not run meanwhile), does not hold up the next.
		ShadowTextToSpeech tts = shadowOf(Speak.getSpeakerIfAny());
		int told = tts.getSpokenTextList().size();
		// The first wait does not run the main looper; it polls up to 40 s for the first progress
		// report.
		for (long end = System.currentTimeMillis() + 40000; tts.getSpokenTextList().size() == told && System.currentTimeMillis() < end; )
			sleep(5);
		assertTrue(tts.getSpokenTextList().get(told).startsWith("Downloading Andorra:"));
		Speak.speakText(menu, "Hello");
		sleep(400);
		idle();
		told = tts.getSpokenTextList().size();
		// This loop runs idle() between sleeps so queued speech events are handled, and it must
		// see another progress report within 40 s.
		for (long end = System.currentTimeMillis() + 40000; tts.getSpokenTextList().size() == told && System.currentTimeMillis() < end; idle())
			sleep(20);
		assertTrue(tts.getSpokenTextList().size() > told);
		assertTrue(tts.getSpokenTextList().get(told).startsWith("Downloading Andorra:"));
		hush();

		menu.findViewById(R.id.button_cancel_download).performClick();
		// answer() returns the spoken question, here naming the map, and replies yes.
		assertEquals("Cancel the download of Andorra?", answer(menu, true));
		assertEquals(app.getString(R.string.cancelingDownload), hearUntil("Canceling"));
		await("the download canceled", () -> !temp.exists());
		assertFalse(temp.exists());
		assertFalse(MapDownloadManager.getDownloadManager().downloadInProgress());
		// The stalled relay is released only after cancelling, so the download thread can finish;
		// afterwards it must be dead, with no map, temp file or notification text left.
		release.countDown();
		download.getDownloadFileThread().join(10000);
		idle();
		assertFalse(download.getDownloadFileThread().isAlive());
		assertFalse(new File(app.getExternalFilesDir(null), "andorra.mapdb").exists());
		assertFalse(temp.exists());
		assertNull(notification() == null ? null : shadowOf(notification()).getContentText());
	}

	/**
	 * Like Runnable but allowed to throw, so the relay loops can call blocking socket and latch
	 * methods directly.
	 */
	private interface Job {
		void run() throws Exception;
	}

	/**
	 * Daemon threads do not keep the JVM alive after the tests; any exception, such as from a
	 * closed socket, just ends the thread.
	 */
	private static void daemon(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The phone's network to the site from now on: it drops the connection of a request that
	 * contains the given text, and holds each answer after its first 2 KB until released.
	 */
	private void network(String dropped, CountDownLatch release) throws Exception {
		// The site's port is read from the current proxy setting before the last line overwrites
		// it, so the relay still forwards to the site.
		int sitePort = Integer.parseInt(System.getProperty("http.proxyPort"));
		// Port 0 takes any free port; the socket listens on loopback only, with a backlog of 5.
		ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket phone = proxy.accept();
				Socket server = new Socket(InetAddress.getLoopbackAddress(), sitePort);
				daemon(() -> {
					byte[] b = new byte[8192];
					// Copies phone to server: a chunk containing the dropped text closes the
					// phone's socket, the loop still writes that chunk on, and the next read
					// fails, which ends this thread.
					for (int n; (n = phone.getInputStream().read(b)) != -1; server.getOutputStream().write(b, 0, n))
						if (new String(b, 0, n).contains(dropped))
							phone.close();
				});
				daemon(() -> {
					byte[] b = new byte[1024];
					int total = 0;
					// Copies server to phone: once more than 2048 bytes have passed, for example
					// from the third 1024-byte chunk, each chunk waits on the latch before it is
					// written, so a count of 0 never waits and a count of 1 stalls until
					// countDown.
					for (int n; (n = server.getInputStream().read(b)) != -1; phone.getOutputStream().write(b, 0, n))
						if ((total += n) > 2048)
							release.await();
				});
			}
		});
		// Later requests go through the relay because the http.proxyPort system property now names
		// its port.
		System.setProperty("http.proxyPort", Integer.toString(proxy.getLocalPort()));
	}

	@Test
	public void chooseMapAddsToTheOpenOneOrReplacesIt() throws Exception {
		File andorra = onPhone("andorra");
		File monaco = onPhone("monaco");
		// An empty SQLite file named notes.mapdb shows in the chooser as Notes but has no streets.
		SQLiteDatabase.openOrCreateDatabase(new File(app.getExternalFilesDir(null), "notes.mapdb"), null).close();
		Util.setMapName(app, "andorra.mapdb");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_combine_maps), true).commit();
		MainActivity main = start();
		MapMenuActivity menu = mapMenu(main);

		// A file with no streets is not added, and the next map still is.
		menu.findViewById(R.id.button_choose_map).performClick();
		ChooseMapActivity choose = open(menu, ChooseMapActivity.class);
		assertEquals("Notes", choose.getListView().getAdapter().getItem(3));
		// Picking Notes asks whether to add it to the one current map; answering yes still leaves
		// only Andorra open.
		pick(choose, 3);
		assertEquals(app.getString(R.string.qAddMapTo1Current), answer(choose, true));
		assertArrayEquals(new String[] {andorra.getAbsolutePath()}, MapDatabase.getMapDatabase(null).getAllMapPathnames());

		menu.findViewById(R.id.button_choose_map).performClick();
		choose = open(menu, ChooseMapActivity.class);
		assertEquals("Monaco", choose.getListView().getAdapter().getItem(2));
		pick(choose, 2);
		assertEquals(app.getString(R.string.qAddMapTo1Current), answer(choose, true));
		assertArrayEquals(new String[] {andorra.getAbsolutePath(), monaco.getAbsolutePath()},
				MapDatabase.getMapDatabase(null).getAllMapPathnames());
		assertEquals("andorra.mapdb", Util.getMapFilename(app));

		menu.findViewById(R.id.button_choose_map).performClick();
		choose = open(menu, ChooseMapActivity.class);
		pick(choose, 2);
		// Answering no replaces the open set with Monaco alone and makes it the saved map name.
		answer(choose, false);
		assertEquals("monaco.mapdb", Util.getMapFilename(app));
		assertArrayEquals(new String[] {monaco.getAbsolutePath()}, MapDatabase.getMapDatabase(null).getAllMapPathnames());
	}

	@Test
	public void deleteTheOpenMap() throws Exception {
		File andorra = onPhone("andorra");
		MapMenuActivity menu = mapMenu(start());
		assertTrue(MapDatabase.isOpen());
		menu.findViewById(R.id.button_delete_map).performClick();
		DeleteMapActivity delete = open(menu, DeleteMapActivity.class);
		pick(delete, 1);
		assertEquals("Delete the map Andorra?", answer(delete, true));
		assertEquals("The map Andorra was deleted.", status(delete));
		assertFalse(andorra.exists());
		// Deleting the open map also closes the database and clears the saved map name.
		assertFalse(MapDatabase.isOpen());
		assertNull(Util.getMapFilename(app));
	}

	@Test
	public void deleteThatFailsSaysSo() throws Exception {
		onPhone("andorra");
		File stuck = new File(app.getExternalFilesDir(null), "monaco.mapdb");
		// A folder named monaco.mapdb with a file inside lists as Monaco, but deleting it as a map
		// fails, so errorDeletingMap is shown.
		assertTrue(new File(stuck, "inside").mkdirs());
		MapMenuActivity menu = mapMenu(start());
		menu.findViewById(R.id.button_delete_map).performClick();
		DeleteMapActivity delete = open(menu, DeleteMapActivity.class);
		assertEquals("Monaco", delete.getListView().getAdapter().getItem(2));
		pick(delete, 2);
		answer(delete, true);
		assertEquals(app.getString(R.string.errorDeletingMap), status(delete));
	}

	@Test
	public void checkForNewerMaps() throws Exception {
		File andorra = onPhone("andorra");
		// Published with the phone map's own date, the check finds no update; republished later
		// with a newer date, it offers one.
		publish("apps/getthere/Europe/andorra.mapdb", Files.readAllBytes(andorra.toPath()), "2024-01-01");
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network lets the update check reach the site.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MapMenuActivity menu = mapMenu(start());
		menu.findViewById(R.id.button_check_for_updates).performClick();
		assertEquals(app.getString(R.string.noUpdatedMapsAreAvailable), hearUntil("map"));

		publish("apps/getthere/Europe/andorra.mapdb", Files.readAllBytes(andorra.toPath()), "2024-06-01");
		menu.findViewById(R.id.button_check_for_updates).performClick();
		assertEquals("An updated map of Andorra is available. Download it now?", answer(menu, true));
		assertEquals("Starting to download Andorra.", hearUntil("Andorra"));
		await("the new map", () -> notification() != null);
		assertEquals("Andorra was downloaded.", shadowOf(notification()).getContentText());
	}

	@Test
	public void oneDriveScreenDownloadsThePickedMap() throws Exception {
		onPhone("andorra");
		File drive = Files.createTempDirectory("onedrive").toFile();
		File monaco = map(new File(drive, "Maps"), "Europe", "monaco", "2024-05-01");
		// The onedrive.root property points the drive download manager at a temp folder that holds
		// Maps/monaco.mapdb.
		System.setProperty("onedrive.root", drive.getPath());
		MainActivity main = start();
		ODDownloadManager.AvailableMap[][] offered = new ODDownloadManager.AvailableMap[1][];
		// Only deliverAvailableMaps records anything; the one-slot array lets the anonymous
		// handler pass the listing to the test thread, which polls for it.
		ODDownloadManager.getDownloadManager().getAvailableMaps(main, new ODDownloadManager.AvailableMapHandler() {
			public void startWorkingMessage() {}
			public void stopWorkingMessage() {}
			public void deliverAvailableMaps(ODDownloadManager.AvailableMap[] maps) { offered[0] = maps; }
			public void authError() {}
			public void directoryError() {}
			public void mapError() {}
		});
		await("the OneDrive listing", () -> offered[0] != null);
		ODDownloadManager.AvailableMap found = offered[0][0];
		// The list screen is given the found map's file name, id, size and date as parallel
		// one-element extras, matched by index.
		Intent intent = new Intent(app, DownloadODmapListActivity.class)
				.putExtra(DownloadODmapListActivity.EXTRA_MAP_NAMES, new String[] {"Monaco"})
				.putExtra(DownloadODmapListActivity.EXTRA_MAP_FILENAMES, new String[] {found.filename})
				.putExtra(DownloadODmapListActivity.EXTRA_FILE_IDS, new String[] {found.fileID})
				.putExtra(DownloadODmapListActivity.EXTRA_FILE_SIZES, new int[] {found.filesize})
				.putExtra(DownloadODmapListActivity.EXTRA_FILE_DATESTRINGS, new String[] {found.dateString});
		DownloadODmapListActivity list = Robolectric.buildActivity(DownloadODmapListActivity.class, intent).setup().get();
		pick(list, 1);
		assertEquals("Starting to download Monaco.", hearUntil("Monaco"));
		File map = new File(app.getExternalFilesDir(null), "monaco.mapdb");
		await("the map downloaded", map::exists);
		assertEquals(monaco.length(), map.length());
		assertEquals("Monaco was downloaded.", shadowOf(notification()).getContentText());
	}
}
