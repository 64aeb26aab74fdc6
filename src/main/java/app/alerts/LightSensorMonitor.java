/*
 * Reads the ambient light sensor and reports dark or light to a callback, posting each report to
 * the thread that created the monitor. Listening starts only when the settings store has the light
 * sensor enabled, and stopListening must be called to unregister from the sensor manager.
 */
package app.alerts;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.preview.size.LightStateCallback;
import app.preview.size.SettingsStore;

public final class LightSensorMonitor implements SensorEventListener {

  private Context context;
  private Sensor lightSensor;
  private LightStateCallback listener;
  private Handler handler;

  private SettingsStore settings;

  public LightSensorMonitor(Context context, LightStateCallback listener, SettingsStore settings) {
    this.context = context;
    this.listener = listener;
    this.settings = settings;
    this.handler = new Handler();
  }

  private void notifyChanged(final boolean isDarkTheme) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onLightStateChanged(isDarkTheme);
      }
    });
  }

  public void startListening() {
    if (!settings.isLightSensorEnabled()) {
      return;
    }
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    // A device without a light sensor gets no registration, and lightSensor stays null, so
    // stopListening then does nothing.
    if (lightSensor != null) {
      sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
  }

  public void stopListening() {
    if (lightSensor != null) {
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensorManager.unregisterListener(this);
      lightSensor = null;
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // do nothing
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float ambientLightLux = event.values[0];
    if (listener != null) {
      // The two thresholds leave a gap: a reading of 100 lux sends no notification, so the state
      // changes only at 45 lux or below, or at 450 lux or above.
      if (ambientLightLux <= 45.0f) {
        // Dark
        notifyChanged(true);
      } else if (ambientLightLux >= 450){
        // Light
        notifyChanged(false);
      }
    }
  }

}
