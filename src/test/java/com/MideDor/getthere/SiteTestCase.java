package com.MideDor.getthere;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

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
		setStatic(MainActivity.class, "sAppStartUp", true);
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
}
