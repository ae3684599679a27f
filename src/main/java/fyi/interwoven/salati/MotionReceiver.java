/*
 * Listens to the step detector for the life of the process. The first step after going to
 * sleep (fa_sleptAt later than fa_upAt) is sent to FajrAlarm as UP; up() then records fa_upAt,
 * so later steps send nothing until the next night.
 */
package fyi.interwoven.salati;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MotionReceiver implements SensorEventListener {
  /** The one listener of this process, null until registered. */
  static MotionReceiver on;
  private final Context app;

  private MotionReceiver(Context app) { this.app = app; }

  static synchronized void register(Context c) {
    if (on != null) return;
    SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
    Sensor steps = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    if (steps == null) return;   // no step detector on this device: nothing to hear
    on = new MotionReceiver(c.getApplicationContext());
    sm.registerListener(on, steps, SensorManager.SENSOR_DELAY_NORMAL);
  }

  @Override public void onSensorChanged(SensorEvent e) {
    SharedPreferences p = FajrAlarm.prefs(app);
    if (p.getLong("fa_sleptAt", 0) > p.getLong("fa_upAt", 0))
      app.sendBroadcast(new Intent(app, FajrAlarm.class).setAction(FajrAlarm.UP));
  }

  @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
}
