package com.MideDor.getthere;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric refuses GpsStatus listeners on every SDK above 30, whatever the app targets;
 * Android refuses them only to apps that target 31 or later. This app targets 30, so its
 * listener is taken, as a device would take it, and hears of the first fix.
 */
@Implements(LocationManager.class)
public class TargetSdkLocationManager extends ShadowLocationManager {

	public final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.add(listener);
		return true;
	}

	private boolean fixed = false;

	/** A receiver tells its status listeners of its first fix as that fix comes. */
	@Override
	public void simulateLocation(Location location) {
		if (!fixed && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			fixed = true;
			for (GpsStatus.Listener listener : gpsStatusListeners)
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		}
		super.simulateLocation(location);
	}
}
