package com.MideDor.getthere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;

/** A later start, the welcome done, on a phone that holds two maps and none chosen. */
public class StartUpSeveralMapsTest extends MainScreenCase {

	@Test
	public void theUserChoosesAMap() {
		welcomed();
		offline();
		town("North Town.mapdb");
		town("South Town.mapdb");
		MainActivity main = launchApp();
		Intent choice = shadowOf(main).getNextStartedActivity();
		assertEquals(ChooseMapActivity.class.getName(), choice.getComponent().getClassName());
		String[] maps = choice.getStringArrayExtra("dbList");
		assertEquals(2, maps.length);
		assertEquals("North Town.mapdb", new File(maps[0]).getName());
		assertNull(hearWithin(1000));
	}
}
