package com.caldaro.oishare.remocon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.util.AppLogger;

/**
 * Home button receiver.<br>
 *     Homeボタンレシーバー。
 * 
 */
public class DeviceHomeReceiver extends BroadcastReceiver {
	private static final String TAG = DeviceHomeReceiver.class.getSimpleName();

	/**
	 * Number of register calls not yet matched by unregister. The system registration exists only
	 * while this is above zero.
	 */
	private int mRefCount = 0; // reference count<br> 参照カウント
	private Object mLock = new Object(); // lock<br> ロック
	
	public interface OnHomePressListener {
		void onHomePressed();
	}
	
	private OnHomePressListener mListener = null; // Home button listener<br> Homeボタン押下リスナー

	/**
	 * Constructor.<br>
	 *     コンストラクタ。
	 * 
	 * @param listener Home button listener.<br> Homeボタン押下リスナー
	 */
	public DeviceHomeReceiver(OnHomePressListener listener) {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "DeviceHomeReceiver");
    	this.mListener = listener;
    }
	
	/**
	 * Register the receiver.<br>
	 *     レシーバーの登録。
	 * 
	 * @param context The context.<br> コンテキストオブジェクト
	 * @return The reference count.<br> 参照カウント
	 */
    public int register(Context context) {
    	if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "DeviceHomeReceiver.registerReceiver");

        // The check and the increment share the lock, so two first callers cannot both register
        // with the system.
        synchronized(mLock) {
            // Only the first caller registers. Later callers just raise the count, so three
            // registers followed by two unregisters leave the receiver registered.
            if(mRefCount == 0) {
                IntentFilter filter = new IntentFilter();
            	filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); // Home button
                // on Android 14 or later, register as RECEIVER_NOT_EXPORTED.<br> Android 14 以降はRECEIVER_NOT_EXPORTEDで登録する
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this, filter);
                }
            }
            
            mRefCount++;
            return mRefCount;
        }
        
    }

    /**
     * Unregister the receiver.<br>
     *     レシーバーの登録解除。
     * 
     * @param context The context.<br> コンテキストオブジェクト
     * @return The reference count.<br> 参照カウント
     */
    public int unregister(Context context) {
    	if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "DeviceHomeReceiver.unregisterReceiver");

    	synchronized(mLock) {
            mRefCount--;
            // The system registration is released when the last holder leaves. The returned count
            // is read after the lock is released.
            if(mRefCount <= 0) {
                context.unregisterReceiver(this);
            }    		
    	}

        return mRefCount;
    }

    /**
     * Executed when the system broadcasts Home button.<br>
     *     システムからHomeボタンが通知された時に実行される。
     * 
     */
    @Override
	public void onReceive(Context context, Intent intent) {
    	if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "DeviceHomeReceiver.onReceive");

    	// Without a listener the broadcast is ignored.
    	if (mListener == null) {
    		return;
    	}
    	
        mListener.onHomePressed();
    }

}
