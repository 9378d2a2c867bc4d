/*
 * Callback pair for acceleration readings by axis, and for shakes with a force.
 */
package com.MideDor.ui;

public interface AccelerometerListener {
    public void onAccelerationChanged(float x, float y, float z);
    public void onShake(float force);
}
