/*
 * The app's one screen: the Fajr config and the prayer times as JSON text, the status
 * notification switch, and Save / Cancel / Test. Everything it saves lands in the salati_native
 * preferences, where FajrAlarm, PrayerAlert, StatusService and BootReceiver read it.
 */
package fyi.interwoven.salati;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setContentView(R.layout.activity_main);
    SharedPreferences p = FajrAlarm.prefs(this);
    EditText cfg = findViewById(R.id.cfg), times = findViewById(R.id.times);
    CheckBox status = findViewById(R.id.status);
    cfg.setText(FajrAlarm.cfg(this).toString());
    times.setText(p.getString("pa_times", "{}"));
    status.setChecked(p.getBoolean("statusOn", false));
    status.setOnCheckedChangeListener((v, on) -> {
      p.edit().putBoolean("statusOn", on).apply();
      if (on) StatusService.start(this); else stopService(new Intent(this, StatusService.class));
    });
    findViewById(R.id.save).setOnClickListener(v -> {
      JSONObject c = json(cfg), t = json(times);
      if (c == null || t == null) return;
      FajrAlarm.save(this, c);
      p.edit().putString("pa_times", t.toString()).apply();
      PrayerAlert.scheduleNext(this);
    });
    findViewById(R.id.cancel).setOnClickListener(v -> FajrAlarm.cancel(this));
    findViewById(R.id.test).setOnClickListener(v ->
      sendBroadcast(new Intent(this, FajrAlarm.class).setAction(FajrAlarm.RING_TEST)));
    askPermissions(this);
  }

  /** The field's JSON, or null with the parse error shown on the field. */
  static JSONObject json(EditText f) {
    try { return new JSONObject(f.getText().toString()); }
    catch (JSONException e) { f.setError(e.getMessage()); return null; }
  }

  /** Notifications (33+) for every alert, activity recognition (29+) for the step detector. */
  static void askPermissions(Activity a) {
    List<String> need = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      need.add(Manifest.permission.POST_NOTIFICATIONS);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      need.add(Manifest.permission.ACTIVITY_RECOGNITION);
    if (!need.isEmpty()) a.requestPermissions(need.toArray(new String[0]), 8180);
  }
}
