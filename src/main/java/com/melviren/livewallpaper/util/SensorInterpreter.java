package com.melviren.livewallpaper.util;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Turns rotation-vector events into the change of the device's orientation since the previous
 * event, as angles in radians: index 1 about the device's x axis, index 2 about its y axis.
 */
public class SensorInterpreter {
    private float[] mLastRotation = null;

    /**
     * Null for the first event after creation or reset().
     */
    public float[] interpretSensorEvent(Context context, SensorEvent event) {
        float[] rotation = new float[9];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // The axes are turned with the display, so x and y stay those of the screen as seen.
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
        }
        float[] remapped = new float[9];
        SensorManager.remapCoordinateSystem(rotation, axisX, axisY, remapped);
        float[] last = mLastRotation;
        mLastRotation = remapped;
        if (last == null) {
            return null;
        }
        float[] angleChange = new float[3];
        SensorManager.getAngleChange(angleChange, remapped, last);
        return angleChange;
    }

    public void reset() {
        mLastRotation = null;
    }
}
