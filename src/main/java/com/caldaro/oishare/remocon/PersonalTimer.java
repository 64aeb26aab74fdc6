package com.caldaro.oishare.remocon;

import android.os.Handler;
import android.os.SystemClock;

import app.util.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for timers.<br>
 *     タイマーの基底クラス。
 * 
 */
public abstract class PersonalTimer {
	private static final String TAG = PersonalTimer.class.getSimpleName();

	private int mPeriod = 0;
	private int mDelay = 0;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	protected long mFireTime = 0;
	protected long mLastTime = 0;
	protected boolean mRunning = false;
	/** Uptime when startTimer was called; subclasses set endDate from it. */
	protected long startDate = 0;
	protected long endDate = 0;
	
	private Handler mHandler;

	/**
	 * Constructor.<br>
	 *     コンストラクタ。
	 * 
	 */
	public PersonalTimer() {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "PersonalTimer");

		// The handler binds to the constructing thread's looper, so onTick always runs on that
		// thread. Construct this object on a thread that has a looper.
		mHandler = new Handler();
	}
	
	/**
	 * Returns the current status of the timer.<br>
	 *     タイマーの動作状態を取得する。
	 * 
	 * @return false: stopped, true: running.<br>
	 *     動作してない：false 動作中：true
	 */
	public boolean isRunning() {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "PersonalTimer.isRun");
		return mRunning;
	}

	/**
	 * To stop the running timer.<br>
	 *     動作中のタイマーを停止する。
	 */
	public void killTimer() {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "PersonalTimer.killTimer");
		mRunning = false;
		if(mTimer != null && mTimerTask != null) {
			if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "PersonalTimer.killTimer mTimer is null");
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Called at the timed interval.<br>
	 *     一定間隔で呼び出される。
	 */
	protected abstract void tick();

	/**
	 * To start the timer.<br>
	 *     タイマーの開始。
	 * 
	 * @param firstDelay Amount of delay time until first called (milliseconds).<br>
	 *     ミリ秒 最初に呼び出されるまでの遅延時間
	 * @param interval Time between calls (milliseconds).<br>
	 *     ミリ秒 呼び出される間隔
	 */
    public void startTimer(int firstDelay, int interval) {
    	if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "PersonalTimer.startTimer");

    	mDelay = firstDelay;
    	mPeriod = interval;

		mTimerTask = new TimerTask() {
			public void run() {
				// The timer thread only posts here. The tick itself runs on the handler's thread.
				mHandler.post(new Runnable() {
					public void run() {
						// Drops ticks that were already queued when killTimer cleared mTimer.
						if (mTimer != null) {
							tick();
						}
						else {
							if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "PersonalTimer.startTimer mTimer is null");
						}
					}
				});
			}
		};
		
		if (mTimer != null) {
			mTimer.cancel();
		}
		// A daemon thread, so a live timer does not keep the process alive.
		mTimer = new Timer(true);
		// At a fixed rate, a late run is followed by catch-up runs. Timer throws if the interval
		// is not positive or the delay is negative.
		mTimer.scheduleAtFixedRate(mTimerTask, mDelay, mPeriod);
		// Uptime of the first tick: startTimer(500, 1000) called at uptime 10000 gives 10500.
		startDate = SystemClock.uptimeMillis();
		mFireTime = SystemClock.uptimeMillis() + firstDelay;
		mRunning = true;
    }

}
