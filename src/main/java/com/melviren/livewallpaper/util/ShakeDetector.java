package com.melviren.livewallpaper.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calls its listener once the device has been shaken a set number of times close together. It
 * listens to the accelerometer only while enabled.
 */
public class ShakeDetector implements SensorEventListener {
    /**
     * A shake further than this from the previous one starts the count again.
     */
    private static final long SHAKE_WINDOW_NS = 1000000000L;

    public interface OnShakeListener {
        void onShake();
    }

    private final SensorManager mSensorManager;
    private final OnShakeListener mListener;
    // How far the acceleration must be from gravity, in m/s², to count as a shake.
    private float mSensitivity = 3f;
    private int mShakeCount = 3;
    private int mCount = 0;
    private long mLastShakeTime = 0;
    private boolean mIsShaking = false;
    private boolean mEnabled = false;
    private boolean mDestroyed = false;

    private ShakeDetector(SensorManager sensorManager, OnShakeListener listener) {
        mSensorManager = sensorManager;
        mListener = listener;
    }

    public static ShakeDetector create(Context context, OnShakeListener listener) {
        return new ShakeDetector((SensorManager) context.getSystemService(Context.SENSOR_SERVICE), listener);
    }

    public void updateConfiguration(float sensitivity, int shakeCount) {
        mSensitivity = sensitivity;
        mShakeCount = shakeCount;
        mCount = 0;
    }

    public void setEnable(boolean enable) {
        if (mDestroyed || enable == mEnabled) {
            return;
        }
        mEnabled = enable;
        mCount = 0;
        if (enable) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        } else {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Stops listening for good.
     */
    public void destroy() {
        setEnable(false);
        mDestroyed = true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float acceleration = (float) Math.sqrt(x * x + y * y + z * z);
        boolean isShaking = Math.abs(acceleration - SensorManager.GRAVITY_EARTH) > mSensitivity;
        // A shake counts once, when the acceleration first goes beyond the sensitivity.
        if (isShaking && !mIsShaking) {
            if (event.timestamp - mLastShakeTime > SHAKE_WINDOW_NS) {
                mCount = 0;
            }
            mLastShakeTime = event.timestamp;
            mCount++;
            if (mCount >= mShakeCount) {
                mCount = 0;
                mListener.onShake();
            }
        }
        mIsShaking = isShaking;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
