/*
 * Keeps the camera's connection timeout extended by re-sending set_timeout.cgi on a
 * self-rescheduling timer while the phone is on the camera access point in the private play mode.
 * startPolling clears the stop flag, sends the request at once and queues message 1. WeakHandler
 * turns each message 1 into another sendSetTimeout, whose callbacks queue the next message with a
 * delay that depends on success, error or a busy client. The stopped flag and failCount are shared
 * between these callbacks and the public start and stop calls. A separate static helper sends
 * get_connectmode.cgi when the session asks for a wakeup.
 */
package app.polling;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.AppLogger;
import app.util.CameraInfo;
import app.util.CgiResponseParser;
import app.wifi.WifiSwitcher;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;

import java.lang.ref.WeakReference;
import java.util.Map;

public class KeepAlivePoller {
    private final static String TAG = "k";
    private OIShareApplication application = null;

    /**
     * Base period for every delay below: half (300 s) at start and after a response, a quarter
     * (150 s) when the client is busy, a tenth (60 s) after an error.
     */
    private int timeoutSec = 600;
    /** send a message every half timeout **/
    private WeakHandler handler = null;
    private int failCount = 0;
    /**
     * sendSetTimeout sends nothing while this is true, so a tick still queued after stopping does
     * nothing.
     */
    private boolean stopped = true;

    public KeepAlivePoller (OIShareApplication application) {
        AppLogger.debugIfLoggable(TAG, TAG);
        this.application = application;
        handler = new WeakHandler(this);
        stopped = true;
        timeoutSec = 600;
    }

    /**
     * Returns true only when the switcher reports a camera AP connection, the mode is exactly
     * playmodeonly_private and the camera config lists the set_timeout CGI; a NullPointerException
     * along the way yields false.
     */
    private boolean isCommunicationAllowed () {
        AppLogger.debugIfLoggable(TAG, TAG+" .checkCommunicationCondition");

        boolean ret = false;
        try {
            WifiSwitcher switcher = this.application.getWifiSwitcher();
            String mode = null;
                if(switcher.isConnectedToCameraAp()) {
                mode = switcher.getCurrentMode();
            }
            CgiResponseParser config = this.application.getCameraConfig();
            boolean hasCgi = false;
            if (null != config) {
                hasCgi = config.hasCgi("set_timeout");
            }
            if (null != mode && (mode.equals("playmodeonly_private") && hasCgi)) {
                ret = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        AppLogger.debugIfLoggable(TAG, TAG+" .checkCommunicationCondition ret="+ret);
        return ret;
    }

    /**
     * 通信 * タイムアウト時間*3を設定する
     *
     */
    private void sendSetTimeout () {
        AppLogger.debugIfLoggable(TAG, TAG+" .setTimeout");

        // Both checks repeat on every tick, so leaving the camera AP or changing mode ends the
        // chain: no request goes out and nothing is rescheduled.
        if (this.isCommunicationAllowed() && !this.stopped) {
            try {
                HttpClient client = this.application.getHttpClient();
                // While another request is in flight the send is deferred: any pending tick is
                // dropped and a single one is queued for 150 s with the default period.
                if (0 < client.getActiveRequestCount()) {
                    if (null != this.handler) {
                        if (this.handler.hasMessages(1)) {
                            this.handler.removeMessages(1);
                        }
                        AppLogger.debugIfLoggable(TAG, TAG+" .setTimeout 通信中なので先送り");
                        this.handler.sendEmptyMessageDelayed(1, ((timeoutSec/4)*1000));
                    }
                    return;
                }
                String url = HttpClient.cameraUrl() + "/set_timeout.cgi?timeoutsec=1800";
                client.sendRequest(url, new HttpClient.ResponseCallback () {

                    @Override
                    public void onError(int statusCode, Throwable error, int errorCode) {
                        AppLogger.debugIfLoggable(TAG, TAG +" .setTimeout onError statusCode="+statusCode);
                        int max_count = 3;
                        // The check fails for failCount 0 to 3, so four errors in a row each retry
                        // after 60 s, and the fifth sets stopped without rescheduling.
                        if (max_count < failCount) {
                            stopped = true;
                            return;
                        }
                        failCount++;
                        if (null != handler) {
                            handler.sendEmptyMessageDelayed(1, ((timeoutSec/10)*1000));
                        }
                    }

                    @Override
                    public void onReceive(int statusCode, Map headers, byte[] body) {
                        AppLogger.debugIfLoggable(TAG, TAG+" .setTimeout onReceive statusCode="+statusCode);
                        // Any response, whatever its status code, counts as success and restarts
                        // the 300 s cycle; the pending tick is removed first so only one stays
                        // queued.
                        failCount = 0;
                        if (null != handler) {
                            if (handler.hasMessages(1)) {
                                handler.removeMessages(1);
                            }
                            handler.sendEmptyMessageDelayed(1, ((timeoutSec/2)*1000));
                        }
                    }

                    @Override
                    public String onProgress(long current, long total) {
                        return null;
                    }

                }, 3000);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * カメラへ get_connectmode.cgi を送信する
     * http://192.168.0.10/get_connectmode.cgi
     */
    public static void queryConnectMode(OIShareApplication application) {
        // Sends without waiting on the outcome: it returns early when the application or client is
        // null, a request is already active, or the session is absent or needs no Wi-Fi wakeup;
        // the response is only logged and errors are ignored.
        HttpClient client;
        if (null == application) {
            return;
        }
        client = application.getHttpClient();
        if (null == client || (0 < client.getActiveRequestCount())) {
            return;
        }
        CameraInfo session = application.getCameraSession();
        boolean isWakeupNeeded = false;
        if (null != session) {
            isWakeupNeeded = session.isWifiWakeupNeeded();
        }
        if (!isWakeupNeeded) {
            return;
        }

        AppLogger.debugIfLoggable(TAG, TAG+".tryTcpSend");
        String url = HttpClient.cameraUrl() + "/get_connectmode.cgi";
        client.sendRequest(url, new HttpClient.ResponseCallback () {

            @Override
            public void onError(int statusCode, Throwable error, int errorCode) {
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG +".getConnectMode onReceive statusCode="+statusCode);
            }

            @Override
            public String onProgress(long current, long total) {
                return null;
            }
        }, 300);
    }

    public boolean startPolling () {
        AppLogger.debugIfLoggable(TAG, TAG+" .startPolling");
        boolean ret = false;
        try {
            // Starts only from the stopped state, so a second call while running returns false and
            // adds no second timer chain.
            if (this.isCommunicationAllowed() && this.stopped) {
                this.stopped = false;
                failCount = 0;
                this.sendSetTimeout();
                if (null != this.handler) {
                    this.handler.sendEmptyMessageDelayed(1, ((timeoutSec/2)*1000));
                }
                ret = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public boolean stopPolling () {
        boolean ret = true;
        AppLogger.debugIfLoggable(TAG, TAG+" .stopPolling");
        try {
            // stopped is set even if this throws, so the result only reports whether the handler
            // was present.
            if (this.handler.hasMessages(1)) {
                this.handler.removeMessages(1);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            ret = false;
        }
        this.stopped = true;
        return ret;
    }

    /**
     * Holds the poller through a WeakReference so delayed messages do not keep it reachable; once
     * it is collected, messages are dropped. It runs on the looper current when the poller was
     * constructed.
     */
    private static class WeakHandler extends Handler {

        WeakReference controllerRef;

        WeakHandler(KeepAlivePoller controller) {
            super(Looper.myLooper());
            this.controllerRef = new WeakReference(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            KeepAlivePoller controller = (KeepAlivePoller)this.controllerRef.get();
            if(controller == null) {
              return;
            } else {
              if(msg.what == 1) {
                controller.sendSetTimeout();
              }
            }
          }

    }
}
