/*
 * Tracks and controls the phone's Wi-Fi link to a camera access point. It answers whether the
 * radio is on, whether the phone is joined to the camera network and in which connection mode, and
 * it can toggle the radio, forget or rejoin the camera network, and save the previous network id.
 * Camera identity is judged by comparing the platform's current network id with currentNetId, or
 * with the id saved in preferences when currentNetId is -1. The mode and device name come from the
 * qrInfo held for the session. Toggling runs through WifiApChanger, which registers a state-change
 * receiver and arms a 20-second timeout on the main looper; whichever finishes first unregisters
 * the receiver and calls the single doneListener. Subclasses supply the camera network id and the
 * connect and state callbacks, and the trailing methods are aliases of the core checks.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.QrCodeParser;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.garvefen.olypare.async.RunnableAsyncTask;

public abstract class WifiSwitcher {

    private final static String TAG = "d";

    /**
     * Application object used for the system service, receiver registration, preferences, the HTTP
     * client and the switcher instance returned by getWifiSwitcher.
     */
    protected OIShareApplication app = null;
    private WifiManager wifiManager = null;
    private WifiApChanger apChanger = null;
    private BroadcastReceiver wifiReceiver = null;
    private IntentFilter wifiIntentFilter = null;
    private TimeoutHandler timeoutHandler = null;
    /**
     * Network id of the camera network for this session. -1 means unset, in which case
     * isWifiConnectedInner uses the id stored under num.wifiNetId instead.
     */
    private int currentNetId = -1;
    /**
     * Held for subclasses, which can read it directly because it is protected; within this class
     * it is only assigned by setCompleteListener.
     */
    protected OnCompleteListener2 completeListener = null;
    /**
     * A single slot shared by setWifiEnable, the timeout handler and the state receiver. A later
     * setWifiEnable or setDoneListener call replaces it, so only the latest caller hears
     * onFinished.
     */
    private WifiCallback doneListener = null;
    /**
     * Session connection data: mode drives the onetime and private checks, and deviceName backs
     * getDeviceName. It is null until setCameraName or setConnectMode creates it, and again after
     * clearQrInfo.
     */
    protected QrCodeParser.QrInfo qrInfo = null;

    public interface OnCompleteListener2 extends EventListener {
        public void onComplete(int status);
    }

    public WifiSwitcher(OIShareApplication app) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher");
        }

        this.app = app;
        // Every later query, toggle and network removal goes through this manager.
        this.wifiManager = (WifiManager) app.getSystemService(app.WIFI_SERVICE);

        this.apChanger = new WifiApChanger();

        this.qrInfo = null;

        // Only radio on/off state changes are listened for, so connection changes never reach
        // WifiStateReceiver.
        this.wifiIntentFilter= new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Timeouts are delivered on the main looper, so the timeout callback runs on the main
        // thread, like the receiver and the delayed runnables.
        this.timeoutHandler = new WifiSwitcher.TimeoutHandler(this, Looper.getMainLooper());
        this.currentNetId = -1; // 初期化
    }


    /**
     * Handles message what=1, the 20-second toggle timeout that changeWifiOnOff posts.
     */
    private static class TimeoutHandler extends Handler {

        /**
         * Held weakly so a pending delayed message does not keep the switcher reachable; if the
         * switcher has been collected, the message is dropped.
         */
        private final WeakReference switcherRef;

        public TimeoutHandler(WifiSwitcher switcher, Looper looper) {
            super(looper);
            this.switcherRef = new WeakReference<>(switcher);
        }

        @Override
        public void handleMessage(Message message) {
            WifiSwitcher switcher = (WifiSwitcher) this.switcherRef.get();
            if (switcher == null) {
                return;
            }
            if (message.what == 1) {
                AppLogger.debugIfLoggable(TAG, "WiFiOnOffChangeReceiver Wi-Fi ON Timeout");
                // Acts only while the receiver is still registered. If WifiStateReceiver has
                // already finished and cleared it, the timeout does nothing, so doneListener is
                // notified once per toggle.
                if (switcher.wifiReceiver != null) {
                    switcher.app.unregisterReceiver(switcher.wifiReceiver);
                    switcher.wifiReceiver = null;
                    if (switcher.doneListener != null) {
                        switcher.doneListener.onFinished();
                    }
                }
            }
        }
    }

    /**
     * Called by registerWifiState when the radio is off or the phone is already on the camera
     * network, so no network id is probed.
     */
    public interface OnNoChangeListener extends EventListener {
        public void onNoChange();
    }

    /**
     * Wi-Fi設定を操作したあとにコールバックされます。
     */
    public interface WifiCallback {
        public void onFinished();
    }

    /**
     * Saved configurations hold SSIDs in double quotes, so the bare name is wrapped before
     * comparing: CAM matches a configured SSID of "CAM". The first matching network id is
     * returned; null, empty or unmatched input gives -1.
     */
    private int findNetworkIdBySsid(String ssid) {

        if (ssid==null || ssid.isEmpty()) return -1;

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                if (config.SSID != null && config.SSID.equals("\""+ssid+"\"")) {
                    return config.networkId; // ネットワークIDを返す
                }
            }
        }
        return -1; // 見つからない場合
    }


    /**
     * Wi-Fi に接続済みか調べます。
     * @return 接続済なら true, それ以外は false.
     */
    public boolean isWifiConnectedInner() {


        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.isWifiConnectedInner");
        }


        // The result is true only when the current network id equals the expected camera id and
        // the supplicant has completed association.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null){
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "WifiInfo is Null");
            }
            return false;
        }


        // 設定に保存されている netId を取得
        int prefNetId = app.getPreferences().getInt("num.wifiNetId");



        // 現在の netId が -1 なら設定の netId を使う
        int curNetId = (-1 == currentNetId) ? prefNetId : currentNetId;

        AppLogger.debugIfLoggable(TAG, TAG + ".isWifiConnectedInner mCurNetId=" + currentNetId + " prefNetId=" + prefNetId + " curNetId=" + wifiInfo.getNetworkId());


        // ネットワークIDが負なら未接続
        // かつ、ネットワークIDが一致しなければ接続してない
        if (curNetId < 0 || curNetId != wifiInfo.getNetworkId()) {
            return false;
        }

        // Example: currentNetId -1, stored id 5 and platform id 5 pass the id test and reach this
        // point. A platform id of 7, or a stored id of -1 with no session id, already returned
        // false above.
        SupplicantState sp = wifiInfo.getSupplicantState();
        if (sp != SupplicantState.COMPLETED) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SupplicantState isnot COMPLETED (" + sp + ")");
            }
            return false;
        }

        return true;

    }

    /**
     * Wi-Fi Radio が有効か調べます。
     *
     * @return ON なら true, それ以外は false.
     */
    public boolean isWifiRadioOn() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Wi-Fi が接続済かつカメラのAPへ接続済か調べます。
     *
     * @return 接続済なら true, それ以外は false.
     */
    public boolean isConnectedToCameraAp() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.isWifiEnabled");
        }
        // The radio must be on and connection info must be available first; only then is the
        // network id compared against the camera id.
        if (!isWifiEnabledInner()) {
            return false;
        }
        boolean connected = isWifiConnectedInner();
        if (!connected) {
            return false;
        }
        // Reaching this line means connected is true, so the method returns exactly
        // isWifiEnabledInner() && isWifiConnectedInner().
        return connected;
    }


    /**
     * Wi-Fi のRadioが有効か調べます。
     *
     * @return Radio が ON なら true, それ以外は false.
     */
    public boolean isWifiEnabledInner() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.isWifiEnabledInner");
        }
        if (!wifiManager.isWifiEnabled()) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "Wifi disabled");
            }
            return false;
        }

        // Unlike isWifiConnectedInner, no network id or supplicant check is made here; a non-null
        // WifiInfo is enough.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null){
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "WifiInfo is Null");
            }
            return false;
        }

        return true;
    }


    /**
     * Wi-Fi が接続済みかつ、ワンタイムAPモード状態か調べます
     * @return mode が onetime なら true, それ以外は false.
     */
    public boolean isWifiOnetimeEnabled() {

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.isWifiOnetimeEnabled");
        }

        // 接続済みか調べる
        if (!isConnectedToCameraAp()) {
            return false;
        }

        // The mode comes only from the session qrInfo, so a null qrInfo or a null mode counts as
        // not onetime. The comparison is exact and case-sensitive.
        if (qrInfo != null) {
            if (qrInfo.mode != null) {
                if (qrInfo.mode.equals("onetime")) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Wi-Fi が接続済みかつ、playmodeonly_privateモード状態か調べます
     * @return playmodeonly_privateモードなら true, それ以外は false.
     */
    public boolean isWifiPlayOnlyPrivateEnabled() {

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.isWifiPlayOnlyPrivateEnabled");
        }

        // 接続済みか調べる
        if (!isConnectedToCameraAp()) {
            return false;
        }

        // Only playmodeonly_private matches here; plain private does not, while
        // isWifiPrivateEnabled accepts both.
        if (qrInfo != null) {
            if (qrInfo.mode != null) {
                if (qrInfo.mode.equals("playmodeonly_private")) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Wi-Fi が接続済みかつ、プライベートAPモード状態か調べます
     * @return mode が private または playmodeonly_private なら true, それ以外は false.
     */
    public boolean isWifiPrivateEnabled() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.isWifiPrivateEnabled");
        }

        // 接続済みか調べる
        if (!isConnectedToCameraAp()) {
            return false;
        }

        if (qrInfo != null) {
            if (qrInfo.mode != null) {
                // Both values count, so a play-only session also answers true here as well as in
                // isWifiPlayOnlyPrivateEnabled.
                if (qrInfo.mode.equals("private")||qrInfo.mode.equals("playmodeonly_private")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Forgets up to two saved networks: the one whose SSID matches str.wifi.camera.ssid, and the
     * session network id held by the application's switcher. It then clears that id to -1.
     */
    public void removeCameraAp(){
        AppLogger.debugIfLoggable(TAG, TAG + "removeCameraAP");

        SettingsStore prefs = app.getPreferences();



        if (wifiManager != null) {
            // ssidと一致するネットワークIDを取得
            String ssid = prefs.getString("str.wifi.camera.ssid");
            // An unset or empty SSID gives -1 from findNetworkIdBySsid, and the removal is
            // skipped.
            int netId = findNetworkIdBySsid(ssid);

            if (netId >= 0) {
                // 存在していたらWi-Fi設定情報を消去
                boolean ret = wifiManager.removeNetwork(netId);
                AppLogger.debugIfLoggable(TAG, TAG
                        + "removeCameraAP 覚えているSSID netId="+netId+ " removeNetwork=" + ret);
            }



            // 今まで使用していたネットワークも削除

            int prevNetId = app.getWifiSwitcher().getCurrentNetId();

            // After removal the id is reset to -1, so isWifiConnectedInner stops matching it and
            // falls back to the stored id.
            if (prevNetId >= 0) {
                boolean ret = wifiManager.removeNetwork(prevNetId);
                app.getWifiSwitcher().setCurrentNetId(-1);
                AppLogger.debugIfLoggable(TAG, TAG
                        + "removeCameraAP 今まで使用していた netId="+prevNetId+ " removeNetwork=" + ret);
            }


        }

    }

    /**
     * Subclasses return the camera's saved network id; reconnect treats a negative value as none
     * known.
     */
    public abstract int getCameraNetId() ;



    public abstract void onWifiStateChanged();
    public abstract void onWifiEnableChanged(boolean enable);
    public abstract void onCameraApStart();
    public abstract void onCameraApResult(boolean success);
    public abstract int connectToCameraAp(QrCodeParser.QrInfo qrInfo);
    public abstract int connectToCameraApWithListener(QrCodeParser.QrInfo qrInfo, OnCompleteListener2 listener);


    /**
     * カメラ名を設定します。
     *
     * @param deviceName カメラ名
     */
    public void setCameraName(String deviceName) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.setCameraInfoInner modelName: "
                    + deviceName);
        }
        // qrInfo is created on first use so a name can be set before any session data exists.
        if (qrInfo == null) {
            qrInfo = new QrCodeParser.QrInfo();
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "qrInfo created.");
            }
        }

        // カメラ名を設定にも保持する。
        app.getPreferences().putString("wifiNetName", deviceName);

        // The name is saved under wifiNetName on every call, while this session copy is lost on
        // clearQrInfo.
        qrInfo.deviceName = deviceName;
        AppLogger.info(TAG, "カメラ名をしました。 modelName: " + deviceName);
    }


    /**
     * 接続モードをセットします。
     *
     * @param mode プライベートなら "private"
     */
    public void setConnectMode(String mode) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.setConnectModeInner mode: " + mode);
        }
        if (qrInfo == null) {
            qrInfo = new QrCodeParser.QrInfo();
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "qrInfo created.");
            }
        }
        SettingsStore prefs = app.getPreferences();
        // The mode is persisted only when no pairing SSID is stored under str.PairingCameraSsid.
        // When a pairing SSID is present, wifiNetMode keeps its old value and only the session
        // mode changes.
        if (Utilities.isEmpty(prefs
                .getString("str.PairingCameraSsid"))) {
            prefs.putString("wifiNetMode", mode);
        }
        qrInfo.mode = mode;
        AppLogger.info(TAG, "接続モード設定をしました。 mode: " + mode);
    }


    /**
     * 現在のネットワークIDを設定します。
     *
     * @param netId ネットワークID
     */
    public void setCurrentNetId(int netId) {
        // Negative values such as -1 make isWifiConnectedInner use the stored num.wifiNetId
        // instead.
        currentNetId = netId;
    }

    /**
     * 接続完了後のリスナーを登録します。
     *
     * @param listener コールバック先
     */
    public void setCompleteListener(OnCompleteListener2 listener) {
        completeListener = listener;
    }





    /**
     * Wi-Fi をON/OFFします。
     *
     * @param enable true: ON, false: OFF
     * @param listener 終了時のコールバックリスナー
     */
    public void setWifiEnable(boolean enable, WifiCallback listener) {

        final String TAG1 = TAG + ".setWifiEnable";

        AppLogger.debugIfLoggable( TAG,TAG1+ " --> enable="+enable);

        // The listener must be stored before toggling, because changeWifiOnOff can call onFinished
        // synchronously when airplane mode is on or the radio is already in the requested state.
        setDoneListener(listener);
        apChanger.turnWifi(enable);

        AppLogger.debugIfLoggable(TAG, TAG + ".<-- setWifiEnable enable="+ enable);
    }


    /**
     * 終了時のコールバックリスナーを登録します。
     *
     * @param l コールバック先
     */
    public void setDoneListener(WifiCallback l) {
        doneListener = l;
    }


    /**
     * カメラ側APから切断します。
     *
     * @return 切断したなら true, その他は false.
     */
    public boolean disconnectCameraAp() {
        // Stays false when the phone is not on the camera network.
        boolean disconnect = false;
        if (isConnectedToCameraAp()) {
            SettingsStore prefs = app.getPreferences();
            boolean wifiEnablePre = prefs.getBoolean("is.wifiEnable");
            int standbyNetId = prefs.getInt("num.stdNetId");
            // Example: is.wifiEnable true with num.stdNetId 3 requests no disconnect and returns
            // false. is.wifiEnable false, or a stored id of -1, calls disconnect and returns its
            // result.
            if( wifiEnablePre && 0 <= standbyNetId ) {
                AppLogger.debugIfLoggable( TAG, "WifiSwitcher#currentDisconnect change std. ap." );
            }
            else {
                disconnect = wifiManager.disconnect();
                AppLogger.debugIfLoggable( TAG, "WifiSwitcher#currentDisconnect disconnect : " + disconnect );
            }
        }
        else {
            AppLogger.debugIfLoggable( TAG, "WifiSwitcher#currentDisconnect no camera ap.");
        }
        return disconnect;
    }

    public void cancelRestore() {
        // Delegates to WifiApChanger, which cancels only when isRestoreTaskRunning reports true.
        apChanger.cancelRestoreTask();
    }

    /**
     * Wi-Fi の状態を保持します。
     */
    public void registerWifiState(OnNoChangeListener listener) {
        // Both checks go through the application's switcher. The current radio state is always
        // saved under is.wifiEnable; only when the radio is on and the phone is on some other
        // network is the internet probed, with the network id saved once a response succeeds.
        final WifiSwitcher switcher = app.getWifiSwitcher();
        boolean wifiEnable = switcher.isWifiRadioOn();
        boolean wifiPairingCameraConnected = switcher.isConnectedToCameraAp();
        final SettingsStore settings = app.getPreferences();


        settings.putBoolean("is.wifiEnable", wifiEnable);
        AppLogger.debugIfLoggable(TAG, "register KEY_IS_WIFI_ENABLE: "
                + wifiEnable);


        // The listener is called only in the else branch; on the probe branch it is never
        // notified, whether the request succeeds or fails.
        if (wifiEnable && !wifiPairingCameraConnected) {

            // インターネットへアクセスできたらネットワークIDを保存する
            HttpClient httpClient = app.getHttpClient();
            httpClient.request("https://gateway.example/soft/check/index.html", new HttpClient.ResponseCallback() {

                @Override
                public String onProgress(long total, long read) {
                    return null;
                }

                @Override
                public void onFailure(int statusCode, Throwable error, int vendorCode) {

                }

                @Override
                public void onSuccess(int statusCode, Map headers, byte[] body) {


                    // 接続できたようなのでネットワークIDを取得し保存しておく
                    int netId = switcher.getConnectedNetworkIdInner();
                    if( 0 <= netId ) {
                        WifiConnector.storeNetworkId( settings, netId );
                    }
                }

            }, 3000);
        } else {
            if (listener != null) {
                listener.onNoChange();
            }
        }
    }

    /**
     * 待機状態の網プロファイルを保持します。
     */
    public void registerWifiStateWithCheck(boolean isWifiPairingCameraConnected, boolean isGetConnectionInfo ) {
        // Unlike registerWifiState, the caller says whether the camera network is joined. The
        // radio state is always saved; the standby id is saved directly when isGetConnectionInfo
        // is true, or only after an internet probe otherwise.
        WifiSwitcher wifiSwitcher = app.getWifiSwitcher();
        boolean wifiEnablePre = wifiSwitcher.isWifiRadioOn();
        SettingsStore settings = app.getPreferences();

        settings.putBoolean( "is.wifiEnable", wifiEnablePre );
        AppLogger.debugIfLoggable( TAG, "register KEY_IS_WIFI_ENABLE: " + wifiEnablePre);

        if( wifiEnablePre && !isWifiPairingCameraConnected ) {

            if( isGetConnectionInfo ) {
                int netId = wifiSwitcher.getConnectedNetworkIdInner();
                if( 0 <= netId ) {
                    WifiConnector.storeNetworkId( settings, netId );
                }
            }
            else {
                // Delegates with no listener; registerWifiState re-checks the camera connection
                // itself and writes is.wifiEnable again.
                registerWifiState(null);
            }
        }
    }


    public void clearQrInfo() {
        // After this, the mode checks return false and getCurrentMode and getDeviceName return
        // null until setCameraName or setConnectMode creates a new qrInfo.
        qrInfo = null;

    }

    public String getScanCapabilities(String ssid) {
        // Reads the last cached scan list. The loop does not break, so with duplicate SSIDs the
        // last entry's capabilities win; no match or a null list yields an empty string.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        String capabilities = "";
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                if (Objects.equals(scanResult.SSID, ssid)) {
                    capabilities = scanResult.capabilities; // 例: [WPA-PSK][ESS]
                }
            }
        }
        return capabilities;
    }


    /**
     * 現在の接続モードを返します。
     *
     * @return "onetime", "private", "playmodeonly_private" など。未設定なら null.
     */
    public String getCurrentMode() {
        String retMode = null;
        if (qrInfo != null) {
            if (qrInfo.mode != null) {
                retMode = qrInfo.mode;
            }
        }
        return retMode;
    }


    /**
     * 現在接続中のSSIDをWifiInfoから取得します。
     * WifiInfoが取得できない場合は {@code null}を返却します。
     *
     * @return SSID
     */
    public String getConnectedSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            AppLogger.debugIfLoggable(TAG, "WifiInfo is Null");
            return null;
        }
        // Every double quote is removed, so the platform's quoted form "CAM" becomes CAM.
        return wifiInfo.getSSID().replace("\"","");
    }


    /**
     * 現在のネットワークIDを取得します。
     *
     * @return ネットワークID. 未設定であれば -1.
     */
    public int getCurrentNetId() {
        return currentNetId;
    }


    /**
     * カメラ名を取得します。
     *
     * @return カメラ名. カメラと接続していない場合は null.
     */
    public String getDeviceName() {

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.getDeviceName");
        }
        // Returns null whenever the phone is not on the camera network, even if a name was set for
        // the session.
        if (!isConnectedToCameraAp()) {
            return null;
        }
        String deviceName = null;



        if (qrInfo != null) {
            deviceName = qrInfo.deviceName;
        }
        return deviceName;
    }


    /**
     * Wi-FiのネットワークIDを取得します
     *
     * @return ネットワークID. 切断状態であれば -1.
     */
    public int getConnectedNetworkId() {

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.getNetworkId");
        }

        // The checks run in order: radio on, info present, supplicant COMPLETED. Any failure gives
        // -1, so an id is returned only after association has finished.
        if (!isWifiEnabledInner()) {
            return -1;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null){
            return -1;
        }

        SupplicantState sp = wifiInfo.getSupplicantState();
        if (sp != SupplicantState.COMPLETED) {
            return -1;
        }

        return wifiInfo.getNetworkId();
    }


    /**
     * Wi-FiのネットワークIDを取得します（チェックなし）
     *
     * @return ネットワークID. WifiInfoが取得できなければ -1.
     */

    public int getConnectedNetworkIdInner() {

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "WifiSwitcher.getNetworkIdInner");
        }

        // No radio or supplicant check is made, so a WifiInfo that is still associating can report
        // its id. registerWifiState and registerWifiStateWithCheck store that id only when it is
        // non-negative.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null){
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "WifiInfo is Null");
            }
            return -1;
        }

        return wifiInfo.getNetworkId();
    }

    /**
     * Wi-FiのネットワークIDからSSIDを取得します
     *
     * @param netId ネットワークID.
     * @return SSID
     */
    public String getSsidByNetId(int netId){

        // SSIDを検索
        if (netId<0) return null;
        // Negative ids returned null above before the configured list is read. An id not in the
        // list also yields null, and quotes are stripped from a matching SSID.
        String ssid = null;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                if (config.networkId == netId) {
                    ssid = config.SSID.replace("\"","");
                    break;
                }
            }
        }
        return ssid;
    }



    /**
     * 現在 ApChanger にて処理中か調べます。
     *
     * @return 処理中なら true, それ以外は false.
     */
    public boolean isApChangerBusy() {
        // Both task checks return false, so this returns false and isConnectChecked returns true.
        return apChanger.isToggleTaskRunning() || apChanger.isRestoreTaskRunning();
    }


    /**
     * カメラ名を持っているか調べます。
     *
     * @return カメラ名を持っていれば true, それ以外は false.
     */
    public boolean hasDeviceName() {
        // Requires three things: a connection to the camera network, a qrInfo, and a non-null
        // deviceName. An empty name still counts.
        if (!isConnectedToCameraAp()) {
            return false;
        }
        String deviceName = null;
        if (qrInfo == null) {
            return false;
        }
        deviceName = qrInfo.deviceName;
        if (deviceName == null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * どこかと Wi-Fi で接続しているか調べます。
     *
     * @return 接続していれば true, それ以外は false.
     */
    public boolean isWifiConnectedAny() {
        AppLogger.debugIfLoggable(TAG, "WifiSwitcher.isWifiConnectedAny");

        // Any network counts here; unlike isConnectedToCameraAp, the network id is not compared.
        if (!wifiManager.isWifiEnabled()) {
            AppLogger.debugIfLoggable(TAG, "Wifi disabled");
            return false;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null){
            AppLogger.debugIfLoggable(TAG, "WifiInfo is Null");
            return false;
        }


        SupplicantState sp = wifiInfo.getSupplicantState();
        if (sp != SupplicantState.COMPLETED) {
            AppLogger.debugIfLoggable(TAG, "SupplicantState isnot COMPLETED ("+ sp + ")");
            return false;
        }

        return true;
    }

    /**
     * Drives one radio toggle: changeWifiOnOff starts it, and WifiStateReceiver or TimeoutHandler
     * ends it, each through the outer doneListener. Its state lives in the outer fields
     * wifiReceiver and timeoutHandler.
     */
    class WifiApChanger {

        private ToggleTask toggleTask;
        private RestoreTask restoreTask;

        /**
         * Wi-Fi を ON/OFF します。
         *
         * @param enable true: ON, false: OFF
         */
        public void turnWifi( boolean enable ) {
            AppLogger.debugIfLoggable( TAG, "WifiSwitcher#WifiApChanger.turnWifi: " + enable );

            // isRunning returns false in every case, so each call reaches changeWifiOnOff.
            if( isRunning() ) {
                // 同時実行を回避
                AppLogger.debugIfLoggable( TAG, "turnWifi skipped (already running)" );
            }
            else{
                changeWifiOnOff( enable );
            }
        }

        private void changeWifiOnOff( final boolean bOn ) {
            final String TAG1 = ".changeWiFiOnOff";
            AppLogger.debugIfLoggable( TAG, TAG + TAG1 + " enable=" + bOn );

            // In airplane mode the toggle is not attempted and the listener is told at once, with
            // no receiver or timeout set up.
            if (Utilities.isAirplaneModeOn(app)) {
                AppLogger.debugIfLoggable(TAG, "finish by AirplaceMode");

                if (doneListener != null) {
                    doneListener.onFinished();
                }
                return;
            }

            boolean isWifiEnable = wifiManager.isWifiEnabled();
            if( isWifiEnable != bOn ) {
                AppLogger.debugIfLoggable( TAG, TAG + TAG1 + "(mWifiManager.isWifiEnabled() != " + bOn );


                // Any earlier timeout is dropped first, so only one what=1 message is pending and
                // the 20-second count restarts from this call.
                if( null != timeoutHandler ) {
                    if( timeoutHandler.hasMessages( 1 ) ) {
                        timeoutHandler.removeMessages( 1 );
                    }

                    // ON/OFF 切り替えで20秒経過したらタイムアウト
                    timeoutHandler.sendEmptyMessageDelayed( 1, 20000 );
                }


                // If a receiver from an earlier toggle is still registered, only the timeout is
                // restarted. No new receiver is made, setWifiEnabled is not called again, and the
                // existing receiver keeps its original direction.
                if (wifiReceiver == null) {

                    // The receiver is registered before setWifiEnabled so the first state
                    // broadcast caused by this toggle is not missed.
                    wifiReceiver = new WifiStateReceiver(bOn);
                    app.registerReceiver(wifiReceiver, wifiIntentFilter);

                    // Wi-Fi Radio を切り換え
                    wifiManager.setWifiEnabled(bOn);
                    // The toast appears only when turning on, posted 500 ms later on the main
                    // looper.
                    if( bOn ) {

                        // 少し遅らせてトースト表示
                        Handler toastHandler = new Handler(Looper.getMainLooper());

                        toastHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                AppLogger.debugIfLoggable(TAG, TAG + TAG1 + " Wi-FiをONにするときにはトースト表示");

                                ToastHelper.makeToast(app.getApplicationContext(), R.string.wifi_turn_on, Toast.LENGTH_SHORT).show();
                            }
                        }, 500);
                    }
                }
            } else {

                // すでに変更済みなので終了を通知
                AppLogger.debugIfLoggable( TAG, TAG + TAG1 + "(mWifiManager.isWifiEnabled() == " + bOn );

                if(doneListener!=null) {
                    doneListener.onFinished();
                }
            }
        }



        /**
         * ApChanger にて Wi-Fi化チェックタスクが実行中か調べる。
         *
         * @return 常に false.
         */
        public boolean isToggleTaskRunning() {
            return false;
        }

        /**
         * ApChanger にて Wi-Fi復元タスクが実行中か調べる。
         *
         * @return 常に false.
         */
        public boolean isRestoreTaskRunning() {
            return false;
        }

        /**
         * ApChanger にて AP変換中か調べます。
         *
         * @return 常に false.
         */
        public boolean isRunning() {
            return false;
        }

        /**
         * Wi-Fi復元タスクをキャンセルします。
         */
        private void cancelRestoreTask() {
            if( isRestoreTaskRunning() ) {
                AppLogger.debugIfLoggable( TAG, "restoreTask cancel" );
                restoreTask.cancel( true );
            }
        }

        /**
         * Wi-Fi復元タスク
         */
        private abstract class RestoreTask extends RunnableAsyncTask {}

        /**
         * Wi-Fi切り替えタスク
         */
        private abstract class ToggleTask extends RunnableAsyncTask {}

        /**
         * Wi-Fi のON/OFFを行ったときのブロードキャストレシーバ。
         * 完了したら doneListener の onFinished() をコールバックします。
         *
         * 開始は changeWiFiOnOff
         */
        private class WifiStateReceiver extends BroadcastReceiver {


            /**
             * Direction of the toggle this receiver waits for, fixed at construction.
             */
            private boolean turningOn = false;

            WifiStateReceiver(boolean bOn) {

                AppLogger.debugIfLoggable(TAG, TAG + ".WiFiOnOffChangeReceiver bOn=" + bOn);
                turningOn = bOn;
            }


            @Override
            public void onReceive(Context context, Intent intent) {
                final String TAG1 = ".WiFiOnOffChangeReceiver";

                String action = intent.getAction();
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

                    final String TAG2 = TAG + TAG1 + " Wi-Fi Check ON/OFF";

                    AppLogger.debugIfLoggable(TAG, TAG2 + " mOn=" + turningOn);

                    // The state is read from wifiManager rather than from the intent extras; the
                    // switch below only logs it.
                    int wifiStateNow = wifiManager.getWifiState();
                    switch (wifiStateNow) {
                        case WifiManager.WIFI_STATE_DISABLING: {
                            AppLogger.debugIfLoggable(TAG, TAG + TAG1 + " WIFI_STATE_DISABLING");
                            break;
                        }
                        case WifiManager.WIFI_STATE_DISABLED: {
                            AppLogger.debugIfLoggable(TAG, TAG + TAG1 + " WIFI_STATE_DISABLED");
                            break;
                        }
                        case WifiManager.WIFI_STATE_ENABLING: {
                            AppLogger.debugIfLoggable(TAG, TAG + TAG1 + " WIFI_STATE_ENABLING");
                            break;
                        }
                        case WifiManager.WIFI_STATE_ENABLED: {
                            AppLogger.debugIfLoggable(TAG, TAG + TAG1 + " WIFI_STATE_ENABLED");
                            break;
                        }
                        case WifiManager.WIFI_STATE_UNKNOWN: {
                            AppLogger.debugIfLoggable(TAG, TAG + TAG1 + " WIFI_STATE_UNKNOWN");
                            break;
                        }
                    }



                    // Wi-Fi ON
                    if( turningOn && WifiManager.WIFI_STATE_ENABLED == wifiManager.getWifiState() ) {

                        // ON completes only on ENABLED and OFF only on DISABLED. ENABLING,
                        // DISABLING or UNKNOWN broadcasts leave the receiver registered and the
                        // timeout running.
                        AppLogger.debugIfLoggable( TAG,  TAG + TAG1 + " Wi-Fi ON" );

                        // The timeout is cancelled at once so it cannot fire during the one-second
                        // delay below.
                        if( null != timeoutHandler ) {
                            timeoutHandler.removeMessages( 1 );
                        }

                        // 1秒待ってから終了を通知
                        Handler anotherHandler = new Handler(Looper.getMainLooper());

                        anotherHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                // The null check makes the notification happen once. If two
                                // ENABLED broadcasts post two runnables within the second, the
                                // first unregisters and clears wifiReceiver, and the second does
                                // nothing.
                                if( null != wifiReceiver ) {
                                    app.unregisterReceiver( wifiReceiver );
                                    wifiReceiver = null;

                                    if(doneListener!=null) {
                                        doneListener.onFinished();
                                    }
                                }
                            }
                        }, 1000);

                    }
                    // Wi-Fi OFF
                    else if( !turningOn && WifiManager.WIFI_STATE_DISABLED == wifiManager.getWifiState() ) {

                        AppLogger.debugIfLoggable( TAG,  TAG + TAG1 + " Wi-Fi OFF" );

                        if( null != timeoutHandler ) {
                            timeoutHandler.removeMessages( 1 );
                        }

                        // Turning off notifies without a delay, and onFinished is called even if
                        // wifiReceiver was already null.
                        if( null != wifiReceiver ) {
                            app.unregisterReceiver( wifiReceiver );
                            wifiReceiver = null;
                        }

                        if(doneListener!=null) {
                            doneListener.onFinished();
                        }
                    }
                }
            } // onReceive
        } // class WifiStateReceiver


    } // class WifiApChanger

    /** Same as {@link #isConnectedToCameraAp()}. */
    public boolean isConnected() {
        return isConnectedToCameraAp();
    }

    /** Same as {@link #isConnectedToCameraAp()}. */
    public boolean isConnectedToCamera() {
        return isConnectedToCameraAp();
    }

    /** Wi-Fi is on and still joined to the camera; same as {@link #isConnectedToCameraAp()}. */
    public boolean isSecurityEnabled() {
        return isConnectedToCameraAp();
    }

    /** Same as {@link #isWifiRadioOn()}. */
    public boolean isWifiEnabled() {
        return isWifiRadioOn();
    }

    /** True when the phone is joined to any network over Wi-Fi. */
    public boolean isNetworkReady() {
        return isWifiConnectedAny();
    }

    /** Leaves the camera access point. Same as {@link #disconnectCameraAp()}. */
    public boolean disconnect() {
        return disconnectCameraAp();
    }

    /** Records the result of a camera connection. Same as {@link #onCameraApResult(boolean)}. */
    public void setConnected(boolean connected) {
        onCameraApResult(connected);
    }

    /** Forgets the camera connection data held for the current session. */
    public void unregister() {
        clearQrInfo();
    }

    /** Same as {@link #getSsidByNetId(int)}. */
    public String getSsidByIndex(int netId) {
        return getSsidByNetId(netId);
    }

    /** Connection state names used by the home screen. */
    public boolean isWifiConnected() {
        return isConnectedToCameraAp();
    }

    /** A one-time connection registers no camera, so the registration status is not shown. */
    public boolean shouldHideStatus() {
        return isWifiOnetimeEnabled();
    }

    /**
     * True while on the camera network in private or playmodeonly_private mode.
     */
    public boolean isPrivate() {
        return isWifiPrivateEnabled();
    }

    /**
     * True only for playmodeonly_private while on the camera network.
     */
    public boolean isPlayMode() {
        return isWifiPlayOnlyPrivateEnabled();
    }

    /**
     * Current SSID without quotes, or null when no WifiInfo is available.
     */
    public String getSsid() {
        return getConnectedSsid();
    }

    /** Same as {@link #getSsidByNetId(int)}. */
    public String getSsid(int netId) {
        return getSsidByNetId(netId);
    }

    /** Same as {@link #setWifiEnable(boolean, WifiCallback)}. */
    public void setWifiStateCallback(boolean enable, WifiCallback listener) {
        setWifiEnable(enable, listener);
    }

    /** Same as {@link #reconnect()}. */
    public int connect() {
        return reconnect();
    }

    /**
     * Joins the camera network again by its network id.
     *
     * @return the network id, or -1 when none is known or the platform refuses.
     */
    public int reconnect() {
        // Example: getCameraNetId returns 4 and enableNetwork accepts it, so reconnect is called,
        // 4 is recorded as the session id and 4 is returned. A negative id or a refused enable
        // returns -1 and leaves currentNetId unchanged.
        int netId = getCameraNetId();
        if (netId < 0) {
            return -1;
        }
        // Passing true asks the platform to disable the other configured networks, steering the
        // reconnect to this one.
        if (!wifiManager.enableNetwork(netId, true)) {
            return -1;
        }
        wifiManager.reconnect();
        // The result of wifiManager.reconnect() is not checked; the id is recorded as soon as
        // enableNetwork succeeds.
        setCurrentNetId(netId);
        return netId;
    }

    /** The connection check has finished when the access point changer is idle. */
    public boolean isConnectChecked() {
        return !isApChangerBusy();
    }

    /** Keeps the network of the connected camera as the paired one. */
    public void registerPairing() {
        // If Wi-Fi is off or not fully associated, this stores -1, so isWifiConnectedInner falls
        // back to the stored num.wifiNetId.
        setCurrentNetId(getConnectedNetworkId());
    }

    /** Same as {@link #getConnectedSsid()}. */
    public String getCurrentSsid() {
        return getConnectedSsid();
    }

    /** True once the phone is joined to a network over Wi-Fi. */
    public boolean isReady() {
        return isWifiConnectedAny();
    }

    /** Before sharing: lets other apps' traffic leave the camera access point for the internet. */
    public void prepareShare() {
        app.resetDefaultNetwork();
    }

    /** Same as {@link #isConnectedToCameraAp()}. */
    public boolean isCameraConnected() {
        return isConnectedToCameraAp();
    }
}
