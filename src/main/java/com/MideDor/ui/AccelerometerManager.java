package com.MideDor.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the accelerometer and tells one listener of each reading and of each shake.
 * A shake is an acceleration beyond the force threshold (in g), at most one per interval.
 */
public class AccelerometerManager {

	private static final float SHAKE_THRESHOLD_G = 2.5f;
	private static final long SHAKE_INTERVAL_MS = 1000;

	private static SensorManager sSensorManager;
	private static Sensor sSensor;
	private static AccelerometerListener sListener;
	private static long sLastShake = 0;

	private static final SensorEventListener sSensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			AccelerometerListener listener = sListener;
			if (listener == null)
				return;
			listener.onAccelerationChanged(x, y, z);
			float force = (float)Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			long now = System.currentTimeMillis();
			if (force > SHAKE_THRESHOLD_G && now - sLastShake > SHAKE_INTERVAL_MS) {
				sLastShake = now;
				listener.onShake(force);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// no action
		}
	};

	public static boolean isSupported(Context context) {
		if (sSensorManager == null) {
			sSensorManager = (SensorManager)context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			if (sSensorManager != null)
				sSensor = sSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		return (sSensor != null);
	}

	public static void startListening(AccelerometerListener listener) {
		if (sListener != null)
			sSensorManager.unregisterListener(sSensorEventListener);
		sListener = listener;
		sSensorManager.registerListener(sSensorEventListener, sSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Stops, unless the listener is a screen that is still alive: a screen that ends after
	 * the next one has started listening leaves that one listening.
	 */
	public static void stopListening() {
		if (sListener instanceof Activity
				&& !((Activity)sListener).isFinishing() && !((Activity)sListener).isDestroyed())
			return;
		if (sSensorManager != null)
			sSensorManager.unregisterListener(sSensorEventListener);
		sListener = null;
	}
}
