/*
 * Drops a camera access point in the background, waits for another network, then probes the
 * internet and reports to a WifiSwitchListener. The constructor takes the WifiSwitcher from the
 * application and sets cameraApEnabled when one exists; onPreExecute and onCancelled notify the
 * listener only in that case. doInBackground disconnects and removes the camera AP, then polls
 * connectivity using the first activity. onPostExecute resets the retry counter and starts
 * checkInternet, which sends HTTP GETs through the application's client and calls onSwitchFinished
 * on success, once retries run out, or at once when no application is set.
 */
package app.wifi2;

import android.app.Activity;
import android.os.Handler;

import app.util.AppLogger;

import app.wifi.WifiSwitcher;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;

import java.util.Map;

import jp.garvefen.olypare.async.RunnableAsyncTask;

public class WifiCheckTask extends RunnableAsyncTask<Activity, Void, Void> {

    private static final String TAG = "k";

    private WifiSwitcher wifiSwitcher = null;
    private WifiSwitchListener listener = null;
    private boolean cameraApEnabled  = false;
    private OIShareApplication app = null;

    /**
     * Counts failed internet probes since onPostExecute; reset to 0 there and raised in onFailure.
     */
    private int mRetryCount = 0;
    private boolean mIsCheckRunning = false;

    @Override
    protected void onPostExecute(Void result) {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onPostExecute");
        }
        mRetryCount = 0;
        // The counter is reset before probing so that each run gets its full retry budget.
        checkInternet();
    }

    /**
     * クライアント向けインターネットの有無をチェック
     */
    private void checkInternet() {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkInternet mRetryCount=" + mRetryCount);
        // Without an application there is no HTTP client, so the listener is finished immediately
        // rather than left waiting.
        if(app == null) {
            if(listener != null) {
                listener.onSwitchFinished();
            }
            return;
        }
        final HttpClient client = app.getHttpClient();
        // The probe target can be overridden through a system property; otherwise the built-in
        // default address is used.
        String url = System.getProperty("oishare.internet.check", "https://gateway.example/soft/check/index.html");
        client.requestGet(url, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Map headers, byte[] response) {
                AppLogger.debugIfLoggable(TAG, TAG + ".checkInternet ネット接続OK");
                if(listener != null) {
                    listener.onSwitchFinished();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                // Retries continue while the count is at most 10: failures 1 through 10 each
                // schedule another probe 3000 ms later, and the 11th failure finishes, so at most
                // 11 requests are made.
                mRetryCount++;
                // A cancelled task stops retrying without calling onSwitchFinished; cancellation
                // is reported through onCancelled instead.
                if (isCancelled()) {
                    AppLogger.debugIfLoggable(TAG, TAG + ".checkInternet タスクが終了されているので抜ける");
                    return;
                }
                if (10 < mRetryCount) {
                    AppLogger.debugIfLoggable(TAG, TAG + ".checkInternet リトライオーバー");
                    if(listener != null) {
                        listener.onSwitchFinished();
                    }
                } else {
                    AppLogger.debugIfLoggable(TAG, TAG + ".checkInternet ネット接続なし mRetryCount=" + mRetryCount);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkInternet();
                        }
                    }, 3000);
                }
            }

            @Override
            public String onProgress(long total, long read) {
                return null;
            }
        }, 3000);
    }

    public WifiCheckTask(OIShareApplication app, WifiSwitchListener wifiSwitchListener) {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG,"wifiSwitcher       = "+ wifiSwitcher);
            AppLogger.debug(TAG,"wifiSwitchListener = "+ wifiSwitchListener);
        }
        this.app = app;
        wifiSwitcher = app.getWifiSwitcher();
        listener = wifiSwitchListener;

        // cameraApEnabled becomes true whenever a switcher exists, whatever isConnectedToCameraAp
        // returns.
        if(wifiSwitcher!=null) {
            wifiSwitcher.isConnectedToCameraAp();
            cameraApEnabled = true;
        }

        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG,"isWifiCameraApEnabled = "+ String.valueOf(cameraApEnabled));
        }
    }

    /**ネットワークの接続が完了するまで待つ
	 * @return true=接続完了
	 */
	private boolean waitForNetwork(Activity activity) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"waitConnectingNetwork activity = "+ activity);
		}
		if(activity == null) {
			return false;
		}

		boolean result = false;

		// Polls every 100 ms while a network is available. The loop ends with true once connected,
		// or with false when the network stops being available or the sleep is interrupted.
		while(DeviceHelper.isNetworkAvailable(activity) == true) {
			if(DeviceHelper.isNetworkConnected(activity) == true) {
				result = true;

				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,"waitConnectingNetwork connected!");
				}

				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG,e.getLocalizedMessage());
					}

					break;
				}

				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,"waitConnectingNetwork connecting...");
				}
			}
		}

		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"waitConnectingNetwork result = "+ String.valueOf(result));
		}

		return result;
	}



    @Override
    protected Void doInBackground(Activity... activities) {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG,"doInBackground");
        }
        if(cameraApEnabled&&wifiSwitcher!=null) {
            // The AP is removed and the state refreshed even when the disconnect fails; in that
            // case the thread pauses 1000 ms before moving on to the network wait.
            boolean result = wifiSwitcher.disconnectCameraAp();
            wifiSwitcher.onWifiStateChanged();
            wifiSwitcher.removeCameraAp();
            if(AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG,"doInBackground (Camera AP)disconnect = "+ String.valueOf(result));
            }
            if(!result) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {

                }
            }
        }
        if(activities != null) {
            // Only the first activity is used, as the context for the DeviceHelper connectivity
            // checks.
            waitForNetwork(activities[0]);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onCancelled");
        }

        if(cameraApEnabled && listener != null) {
            listener.onSwitchCancelled();
        }
    }

    @Override
    protected void onPreExecute() {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onPreExecute");
        }
        if(cameraApEnabled && listener != null) {
            listener.onSwitchStarted();
        }
    }

}
