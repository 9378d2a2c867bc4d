package com.MideDor.getthere;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The platform's geocoding service as a test gives it. On SDK 35 Geocoder.getFromLocationName
 * (String,int) asks a system service that Robolectric's ShadowGeocoder does not stand in for:
 * this shadow answers it from the addresses the test made known, and nothing for others.
 */
@Implements(Geocoder.class)
public class TestGeocoder {
	private static final Map<String, Address> sKnown = new HashMap<>();
	/** When set, the service fails with it, as a missing or broken geocoding service does. */
	static RuntimeException sFailure;

	static void know(String typed, Address found) {
		sKnown.put(typed.toLowerCase(), found);
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		if (sFailure != null)
			throw sFailure;
		List<Address> found = new ArrayList<>();
		Address a = sKnown.get(locationName.toLowerCase());
		if (a != null && maxResults > 0)
			found.add(a);
		return found;
	}
}
