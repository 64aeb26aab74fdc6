/*
 * Runs a callback after five minutes pass with no new call to schedule while the device is on
 * battery, and never while it is plugged in. A battery broadcast receiver updates the power state
 * on the handler's thread, and each update or call to schedule restarts the countdown; start
 * registers and schedules, and stop cancels and unregisters.
 */
package app.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

public final class ChargeIdleTimer {
  private final Context context;
  private final BroadcastReceiver receiver;
  private boolean registered = false;
  private boolean onBattery;
  private Handler handler;
  private Runnable timeoutTask;

  public ChargeIdleTimer(Context context, Runnable onTimeout) {
    this.context = context;
    this.timeoutTask = onTimeout;
    this.receiver = new BatteryReceiver();
    // Created with no looper argument, so it posts to the thread that constructs this object, and
    // that thread must have a Looper.
    this.handler = new Handler();
  }

  private void cancelPending() {
    // Removes every pending callback on this handler, including queued power-state updates, not
    // only the timeout.
    this.handler.removeCallbacksAndMessages(null);
  }
  private void setOnBattery(boolean onBattery) {
    this.onBattery = onBattery;
    if (registered)
      schedule();
  }
  private void register() {
    if (!registered) {
      context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      registered = true;
    }
  }
  private void unregister() {
    if (registered) {
      context.unregisterReceiver(receiver);
      registered = false;
    }
  }

  public void schedule() {
    cancelPending();
    if (onBattery) {
      handler.postDelayed(timeoutTask, 5 * 60 * 1000); // 5 minutes
    }
  }

  public void stop() {
    cancelPending();
    unregister();
  }

  public void start() {
    register();
    schedule();
  }

  private final class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
        // A missing extra reads as -1 and a plugged value of 0 means unplugged, so both count as
        // on battery.
        final boolean onBattery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0;
        handler.post(new Runnable() {
          @Override
          public void run() {
            setOnBattery(onBattery);
          }
        });
      }
    }
  }
}
