/*
 * Watches Wi-Fi networks through a ConnectivityManager callback and tells the listener when a
 * Wi-Fi network is lost. On Android 15 and later the listener is told at once. On earlier versions
 * the loss is first confirmed by polling the WifiManager supplicant state every 100 ms. register
 * stores the context that this polling later uses. unregister cancels pending polls, resets the
 * retry count and removes the callback.
 */
package com.caldaro.oishare.remocon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.util.AppLogger;

/**
 * Class to receive change of connection state.<br>
 *     接続状態変化を受信するクラス。
 * 
 */
public class RemoconConnectReceiver extends ConnectivityManager.NetworkCallback {
	private static final String TAG = RemoconConnectReceiver.class.getSimpleName();

	public interface OnNetworkLostListener {
		void onNetworkLost();
	}
	
	private OnNetworkLostListener mListener = null; // listener<br> インターフェース
	private ConnectivityManager mConnectivityManager = null; // Connectivity manager<br> 接続管理
	private Context mContext = null; // context<br> コンテキスト
	/**
	 * Bound to the main looper, so retry polls posted by checkDisconnected run on the main thread
	 * whatever thread delivered onLost.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()); // handler<br> ハンドラ
	/**
	 * Polls so far that did not show DISCONNECTED; it is reset to 0 on success, after the tenth
	 * try and in unregister.
	 */
	private int mRetryCount = 0;

	/**
	 * Constructor.<br>
	 *     コンストラクタ。
	 * 
	 * @param listener Listener.<br>
	 *     インターフェース
	 */
	public RemoconConnectReceiver(OnNetworkLostListener listener) {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconConnectReceiver");
    	this.mListener = listener;
    }
	
	/**
	 * Receiver registration.<br>
	 *     レシーバーの登録。
	 * 
	 * @param context The context.<br> コンテキストオブジェクト
	 */
    public void register(Context context) {
    	if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconConnectReceiver.registerReceiver");
    	mContext = context;
    	// The manager is looked up once and kept until unregister nulls it, so a later register
    	// fetches it again.
    	if(mConnectivityManager == null) {
    		mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	}
    	// Only networks with Wi-Fi transport match, so onLost fires for Wi-Fi loss and not for
    	// other transports.
    	NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
    	mConnectivityManager.registerNetworkCallback(request,this);
    }

    /**
     * Receiver registration removal.<br>
     *     レシーバーの登録解除。
     * 
     */
    public void unregister() {
    	if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconConnectReceiver.unregisterReceiver");

    	// Removing all posts first stops a retry queued before unregister from calling the
    	// listener afterwards.
    	mHandler.removeCallbacksAndMessages(null);
    	mRetryCount = 0;

    	if(mConnectivityManager == null) {
    		return;
    	}

    	// Any exception from unregistering is printed and swallowed, so the manager reference
    	// below is still cleared.
    	try {
			mConnectivityManager.unregisterNetworkCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

    	mConnectivityManager = null;
    }

    /**
     * Disconnect occurred.<br>
     *     切断が発生した。
     * 
     */
    @Override
	public void onLost(Network network) {
    	super.onLost(network);
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconConnectReceiver.onReceive");
		
		AppLogger.debugIfLoggable(TAG,TAG+".onReceive 切断された");

    	if (mListener == null) {
    		return;
    	}

    	// From Android 15 the callback is acted on directly; earlier versions wait until the
    	// supplicant state confirms the disconnect.
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15 以降
    		mListener.onNetworkLost();
		}else {
			checkDisconnected(mContext);
		}

    }
    
	/**
	 * Check if disconnected.<br>
	 *     切断状態の確認をする。
	 */
    private void checkDisconnected(Context context) {
        // The first check runs at once on the caller's thread through run(); retries re-post this
        // same instance to mHandler. If the state never reads DISCONNECTED, runs 1 to 9 each post
        // again, and the tenth run reaches a count of 10 and stops without notifying, about 900 ms
        // after the first check.
        new Runnable() {
            @Override
            public void run() {
                WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();
                // A null WifiInfo counts as not yet disconnected and is retried.
                if (wi != null && wi.getSupplicantState() == SupplicantState.DISCONNECTED) {
                    AppLogger.debugIfLoggable(TAG, "切断完了");
                    mRetryCount =0;
                    mListener.onNetworkLost();
                } else {
                    mRetryCount++;
                    if (mRetryCount < 10) {
                        AppLogger.debugIfLoggable(TAG, "切断完了していない："+mRetryCount);
                        mHandler.postDelayed(this, 100);
                    } else {
                        mRetryCount = 0;
                    }
                }
            }
        }.run();
    }
}
