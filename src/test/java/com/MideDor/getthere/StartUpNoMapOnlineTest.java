package com.MideDor.getthere;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** A start with no map on the phone and an Internet connection. */
public class StartUpNoMapOnlineTest extends MainScreenCase {

	@Test
	public void theAppGoesToDownloadAMap() throws ReflectiveOperationException {
		Field site = Util.class.getDeclaredField("URL_DOWNLOAD_SITE_B");
		site.setAccessible(true);
		site.set(null, "http://127.0.0.1:9");	// the listing itself is another test's
		welcomed();
		launchApp();
		assertEquals(app.getString(R.string.offToDownloadMap), hear());
	}
}
