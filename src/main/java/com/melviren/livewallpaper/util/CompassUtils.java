/*
 * Turns rotation-vector sensor readings into two rotation angles for an OpenGL view. resume
 * registers or unregisters the sensor listener when visibility changes. Each reading goes through
 * SensorInterpreter; the two deltas it returns are dropped if too large, otherwise added to
 * running totals. The totals are compressed before they reach OnCompassChangeListener. reset
 * clears the totals and reports zero.
 */
package com.melviren.livewallpaper.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.melviren.livewallpaper.Constants;

public class CompassUtils implements SensorEventListener {
    private static final String TAG = "CompassUtils";

    private boolean mVisible = false;
    /**
     * Running totals of accepted deltas, in radians: index 0 feeds rotateX and index 1 feeds
     * rotateY.
     */
    private float[] mCurrentValue = new float[2];

    private final SensorManager mSensorManager;
    private OnCompassChangeListener mOnCompassChangeListener;
    private SensorInterpreter mSensorInterpreter;
    private Context mContext;

    interface OnCompassChangeListener {
        void onCompassChanged(float openGl_rotateX, float openGl_rotateY);
    }

    CompassUtils(Context context, OnCompassChangeListener listener) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mOnCompassChangeListener = listener;
        mSensorInterpreter = new SensorInterpreter();
        mContext = context;

        mCurrentValue[0] = mCurrentValue[1] = 0f;
    }

    /**
     * Clears both the interpreter and the totals, then reports zero to the listener even while not
     * visible.
     */
    void reset() {
        mSensorInterpreter.reset();
        mCurrentValue[0] = mCurrentValue[1] = 0f;
        updateCompassToCallback(mCurrentValue[0], mCurrentValue[1]);
    }

    /**
     * Repeated calls with the same value return early, so the listener is never registered twice
     * or unregistered while absent.
     */
    void resume(boolean resume) {
        if(mVisible == resume) {
            if(Constants.DEBUG) {
                Log.w(TAG, "resume but status is not changing : " + resume);
            }
            return;
        }
        if(Constants.DEBUG) {
            Log.w(TAG, "resume called : " + resume);
        }
        mVisible = resume;
        if (mVisible) {
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            mSensorManager.unregisterListener(this);
        }
    }


    //y = (x+1)^0.7-1, x and y in degrees
    private float transformRotationLimit(float value) {
        // Keeps the sign and compresses the magnitude: 10 degrees becomes about 4.36 degrees and
        // 90 degrees about 22.5; 0 maps to 0.
        float sign = value > 0 ? 1 : -1;
        return (float) Math.toRadians((float) Math.pow((float)Math.toDegrees(Math.abs(value))+1, 0.7)-1) * sign;
    }

    private void updateCompassToCallback(float x, float y) {
        if(mOnCompassChangeListener != null) {
            mOnCompassChangeListener.onCompassChanged(transformRotationLimit(x), transformRotationLimit(y));
        }
    }

    // drops changes larger than 0.1 in one step
    private float transformRotationDiffLimit(float x) {
        // A delta of 0.05 rad passes through, while 0.2 or -0.2 adds nothing, so a single jump
        // cannot move the totals.
        if(x > 0.1 || x < -0.1) {
            return 0f;
        }
        return x;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event == null || event.sensor == null) {
            Log.w(TAG, "SensorEvent is null");
            return;
        }
        if(mSensorInterpreter == null) return;
        float[] values = mSensorInterpreter.interpretSensorEvent(mContext, event);
        // A null result from the interpreter means there is nothing to apply for this event.
        if(values == null) return;
        //x is for upAngle, y is for leftRightAngle from observation
        mCurrentValue[0] += transformRotationDiffLimit(values[2]);
        // The Y total subtracts, so its direction is opposite to the sign of values[1].
        mCurrentValue[1] -= transformRotationDiffLimit(values[1]);
        if(mVisible) {
            updateCompassToCallback(mCurrentValue[0], mCurrentValue[1]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
