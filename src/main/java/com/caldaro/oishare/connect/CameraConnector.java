package com.caldaro.oishare.connect;

import android.content.Context;

import app.wifi.WifiConnector;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.QrCodeParser;

/**
 * Keeps the home screen's camera connection: checks whether the phone is on the camera access
 * point, or joins it, and reports to a ConnectionListener. The work is done by a WifiConnector.
 */
public class CameraConnector {

    /** Connection events for the home screen. */
    public interface ConnectionListener {
        void onConnectCameraAP();
        void onCameraError(String message, int code);
        void onChangeWifi(boolean connected);
        void onConnectionFailed(int code);
        void onConnectTimeout();
    }

    private final Context context;
    private final OIShareApplication app;
    private WifiConnector connector;
    private ConnectionListener listener = null;
    private boolean autoCheck = false;

    private final WifiConnector.WifiConnectListener connectListener = new WifiConnector.WifiConnectListener() {
        @Override
        public void onConnected() {
            if (listener != null) {
                listener.onConnectCameraAP();
            }
        }

        @Override
        public void onConnectError(String ssid, int code) {
            if (listener != null) {
                listener.onCameraError(ssid, code);
            }
        }

        @Override
        public void onWifiChanged(boolean connected) {
            if (listener != null) {
                listener.onChangeWifi(connected);
            }
        }

        @Override
        public void onConnectionFailed(int code) {
            if (listener != null) {
                listener.onConnectionFailed(code);
            }
        }

        @Override
        public void onConnectTimeout() {
            if (listener != null) {
                listener.onConnectTimeout();
            }
        }
    };

    public CameraConnector(Context context, OIShareApplication app) {
        this.context = context;
        this.app = app;
        this.connector = new WifiConnector(context, app);
        this.connector.setListener(connectListener);
    }

    /** With auto check on, start() follows network changes and checks the connection on each. */
    public void setAutoCheck(boolean autoCheck) {
        this.autoCheck = autoCheck;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (connector != null && autoCheck) {
            connector.start();
        }
    }

    public void stop() {
        if (connector != null) {
            connector.stop();
        }
    }

    public void release() {
        if (connector != null) {
            connector.release();
            connector = null;
        }
        listener = null;
    }

    /** True once the camera answered on its access point. */
    public boolean isConnected() {
        return connector != null && connector.isCameraConnected();
    }

    public boolean isCheckingConnection() {
        return connector != null && connector.isChecking();
    }

    /** Checks whether the phone is already on the camera's access point, without joining it. */
    public int check(QrCodeParser.QrConnectInfo info) {
        if (connector == null) {
            return -1;
        }
        return connector.check(toQrInfo(info));
    }

    /** Waits for the user to join the camera's access point. Same as {@link #check}. */
    public int waitConnect(QrCodeParser.QrConnectInfo info) {
        return check(info);
    }

    /**
     * Joins the camera's access point.
     *
     * @return 0 when started, a negative value without a usable target.
     */
    public int connect(QrCodeParser.QrConnectInfo info) {
        if (connector == null) {
            return -1;
        }
        return connector.connect(toQrInfo(info));
    }

    public void disconnect() {
        if (connector != null) {
            connector.disconnect();
        }
    }

    private static QrCodeParser.QrInfo toQrInfo(QrCodeParser.QrConnectInfo info) {
        if (info == null) {
            return null;
        }
        QrCodeParser.QrInfo qrInfo = new QrCodeParser.QrInfo();
        qrInfo.ssid = info.ssid;
        qrInfo.password = info.password;
        qrInfo.mode = info.mode;
        qrInfo.securityType = info.securityType;
        qrInfo.networkId = info.networkId;
        qrInfo.bleName = info.bleName;
        qrInfo.blePassword = info.blePassword;
        return qrInfo;
    }
}
