/*
 * Walks a town map with automatic announcements on and checks that moving onto another street is
 * announced.
 */
package com.MideDor.getthere;

import static org.junit.Assert.*;

import org.junit.Test;

public class AutoAnnouncementsTest extends MainScreenCase {

	@Test
	public void walkingOntoAnotherStreetIsAnnounced() {
		welcomed();
		offline();
		town("Town.mapdb");
		setting(R.string.pref_auto_notnav, true);
		launchApp();

		assertTrue(walk(new double[] {44.00005, -72.0015, 90}).startsWith("You are on Main Street"));
		// The first fix stays on Main Street; the ones after it head north (bearing 0) along
		// another street.
		String said = walk(new double[] {44.00005, -72.0012, 90}, new double[] {44.0002, -71.99995, 0},
				new double[] {44.0003, -71.99995, 0}, new double[] {44.0004, -71.99995, 0});
		assertTrue(said, said.startsWith("You are on Oak Street"));
	}
}
