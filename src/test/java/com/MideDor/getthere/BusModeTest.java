package com.MideDor.getthere;

import static org.junit.Assert.*;

import org.junit.Test;

public class BusModeTest extends MainScreenCase {

	@Test
	public void busModeSaysLessAfterARestart() {
		welcomed();
		offline();
		new TestMap(app, "Avenues.mapdb").metadata("DATE", "2026-12-01")
				.point(1, 44.0, -72.010).point(2, 44.0, -72.005).point(3, 44.0, -71.999).point(4, 44.0, -71.990)
				.point(5, 44.001, -72.005).point(6, 43.999, -72.005).point(7, 44.001, -71.999).point(8, 43.999, -71.999)
				.street(1, "Long Street", 1, 2, 3, 4)
				.street(2, "First Avenue", 6, 2, 5)
				.street(3, "Second Avenue", 8, 3, 7).save();
		setting(R.string.pref_auto_notnav, true);
		setting(R.string.pref_busmode_notnav, true);
		launchApp();
		assertEquals("You are on Long Street.", walk(new double[] {44.00003, -72.0049, 90}).trim());
		// Only the next cross street, once the bus is within 250 m of it. One fix that strays onto
		// First Avenue does not make it the bus's street.
		assertEquals("[Second Avenue]", walk(new double[] {44.00003, -72.0045, 90},
				new double[] {44.0003, -72.00502, 0}, new double[] {44.00003, -72.0030, 90}, new double[] {44.00003, -72.0020, 90}).trim());
	}
}
