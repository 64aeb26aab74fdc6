package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer helper that runs onFire() on the main thread, only while not cancelled.
 */
public abstract class PeriodicTimer {
	private int delay = 0;
	private int initialDelay = 0;
	private Timer timer = null;
	private TimerTask task = null;
	/**
	 * Bound to the main looper, so onFire always runs on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Clearing timer makes runnables already posted to the main thread skip onFire.
	 */
	public void cancel() {
		if ((timer != null) && (task != null)) {
			timer.cancel();
			timer = null;
		}
	}

	protected abstract void onFire();

	/** Same as {@link #scheduleOnce(int)}. */
	public void start(int delay) {
		scheduleOnce(delay);
	}

	public void scheduleOnce(int delay) {
		this.delay = delay;
		task = new TimerTask() {
			@Override
			public void run() { // timer thread: post to the main thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread, so a cancel made before this runnable runs
						// suppresses the call.
						if (timer != null) // not cancelled
						{
							// A one-shot timer cancels itself before its single run.
							PeriodicTimer.this.cancel();
							onFire();
						}
					}
				});
			}
		};
		// A daemon Timer does not keep the process alive.
		timer = new Timer(true);
		timer.schedule(task, delay);
	}

	public void schedulePeriodic(int initialDelay, int delay) {
		this.initialDelay = initialDelay;
		this.delay = delay;
		task = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (timer != null) // not cancelled
						{
							onFire();
						}
					}
				});
			}
		};
		cancel();
		timer = new Timer(true);
		// Timer.schedule with a period is fixed-delay: each run is timed from when the previous
		// one actually ran.
		timer.schedule(task, this.initialDelay, this.delay);
	}
}
