/*
 * Process-wide state for the camera connection, handed out to screens: lazily built helpers
 * (settings store, Wi-Fi switcher, HTTP client, BLE manager, service connector), camera capability
 * flags, and the connected camera's parsed command list and session info. Many public getters are
 * aliases that return one of these same objects or flags. It also runs the camera-log upload:
 * scheduleCameraLogSend queues valid log files in camLogList, waits ten seconds, checks the
 * internet, fetches an endpoint through CameraLog, and sendCameraLogs uploads the queue head one
 * file at a time. sendApplicationLog enters the same upload through CheckAndSendTask and shares
 * camLogList, sendCount and sendingCameraLog.
 */
package com.caldaro.oishare;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.ble.control.BleController;
import app.util.AppLogger;
import app.util.AppSettings;
import app.util.SettingsStore;
import app.util.Utilities;
import app.util.AppUtil;
import app.util.CameraInfo;
import app.util.CgiResponseParser;
import app.util.CompleteListener;
import app.util.ForegroundTracker;
import app.wifi.WifiSwitcher;
import app.wifi.WifiSwitcherImpl;
import com.caldaro.oishare.remocon.DeviceHomeReceiver;
import com.caldaro.oishare.service.DeviceLogServiceConnector;
import com.caldaro.oishare.service.TransferSession;
import com.caldaro.oishare.connect.BrowseState;
import base.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.sellerex.olytools.CameraLog;

public class OIShareApplication extends BaseApplication implements androidx.work.Configuration.Provider {
    /**
     * Log tag for this class and for the package's callback classes, which prefix their messages
     * with it.
     */
    static final String TAG = OIShareApplication.class.getSimpleName();

    /**
     * Published in onCreate, so it is null before the application has been created.
     */
    static private OIShareApplication instance = null;
    static public OIShareApplication getInstance() { return instance; }

    private SettingsStore preferences = null;
    private WifiSwitcher wifiSwitcher = null;
    private BleController oliBle = null;
    private HttpClient httpClient = null;
    private boolean wifiAnim = false;
    private boolean connectionReady = false;
    private String cameraSupportVersion = null;
    private boolean cameraSupportAFLock = false;
    private boolean cameraSupportScreenNail = false;
    private boolean cameraSupportSvga = false;
    private boolean cameraFlagL = false;
    private boolean takeMovie = false;
    private boolean movieThrough = false;
    private boolean movieSet1 = false;
    private boolean showAfPosition = false;
    private Date lastCheckDate = null;
    private Object syncLock = new Object();
    private CgiResponseParser cameraConfig = null;
    private CameraInfo cameraSession = null;
    private boolean doubleSlotFlag = false;
    private boolean secondaryFlag = false;
    private boolean wifiFlag = false;
    private boolean sendFlag = false;
    private boolean cleanupOnRelease = true;    // Release時にWiFi接続情報を破棄する
    private boolean cameraFlagZ = false;
    private ForegroundTracker activityTracker = null;
    private boolean bleFlag = false;
    private DeviceHomeReceiver homeReceiver = null;        // ホームボタン押下検知用
    private boolean homePushed = false;                    // ホームキーボタン押下あり/なし

    /**
     * Absolute paths of the log files to upload, oldest first. It is rebuilt by
     * scheduleCameraLogSend and replaced by InternetCheckCallback, and sendCameraLogs reads index
     * 0 and removes it only once the PUT has received a response.
     */
    List camLogList = new ArrayList();
    /**
     * Background uploads counted on the day of the last send, mirrored to the stored
     * GetCameraLogCount; at 10 the background chain stops for that day.
     */
    private int sendCount = 0;
    /**
     * Loaded from the stored SendCameraLogTime so that its calendar day can be compared with
     * today's.
     */
    private long lastSendTime = 0;
    /**
     * Set once a delayed send has been posted and cleared on each exit of the check and upload
     * chain; while it is set, scheduleCameraLogSend rebuilds the list but posts nothing.
     */
    private boolean sendingCameraLog = false;

    private BleConnectManager remoteControl = null;

    private boolean wifiEnabled = true;
    private boolean serviceFlag = false;
    private boolean movieFlag = false;
    private boolean savedFlag = false;
    private DeviceLogServiceConnector serviceManager = null;
    private boolean slotFlag = false;
    private boolean dualFlag = false;
    private boolean cameraSendFlag = false;
    private ConnectivityManager connectivityManager = null;
    private BrowseState browseState = null;
    private boolean transStarted = false;
    private boolean dualCardInfoShown = false;



    public CameraInfo getCameraSession() {
        return this.cameraSession;
    }

    public void setCameraSupportScreenNail(boolean supported) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".setCameraSupportScreenNail");
        cameraSupportScreenNail = supported;
    }

    public String getCameraSupportVersion() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".getCameraSupportVersion");
        return cameraSupportVersion;
    }

    public void setCameraSupportSvga(boolean bCameraFlagS) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".setCameraSupportSvga");
        cameraSupportSvga = bCameraFlagS;
    }

    /**
     * Null or empty gives 0; otherwise Float.valueOf parses the text, so "2.20" gives 2.2, and
     * text that is not a number throws NumberFormatException.
     */
    public float getCameraSupportVersionNumber() {
        if (cameraSupportVersion == null || cameraSupportVersion.isEmpty()) {
            return 0;
        }
        return Float.valueOf(cameraSupportVersion);
    }

    public void setCameraSupportVersion(String version) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".setCameraSupportVersion");
        cameraSupportVersion = version;
    }

    public CgiResponseParser getCameraConfig() {
        return cameraConfig;
    }

    /** Same as {@link #getCameraConfig()}. */
    public CgiResponseParser getCgiResponseParser() {
        return getCameraConfig();
    }

    /**
     * Null or empty text keeps the current parser; otherwise the old parser is cleared before the
     * new one replaces it.
     */
    public void initCameraConfig(String configText) {
        if (configText != null && !configText.isEmpty()) {
            if (cameraConfig != null) cameraConfig.clear();
            cameraConfig = new CgiResponseParser(configText);
        }
    }

    public Activity getCurrentActivity() {
        if (activityTracker == null) return null;
        return activityTracker.getCurrentActivity();
    }

    /**
     * Binds the whole process to the Wi-Fi network so that its sockets go over the camera link. It
     * returns the result of bindProcessToNetwork, or false when no network reports Wi-Fi
     * transport.
     */
    public Boolean bindWifiNetwork() {
        AppLogger.debugIfLoggable(TAG, "OIShareApplication.setDefaultNetwork -->");
        // Stored in the field because resetDefaultNetwork returns without doing anything while the
        // manager is null.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Boolean result = null;
        Network networkWiFi = null;

        Network[] networks = connectivityManager.getAllNetworks();
        // The loop does not break, so when several networks report Wi-Fi transport the last one in
        // getAllNetworks order is bound.
        for (int i = 0; i < networks.length; i++) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(networks[i]);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                networkWiFi = networks[i];
            }
        }
        // Drops any earlier binding before the new one is made, and also when no Wi-Fi network was
        // found.
        resetDefaultNetwork();

        if (null != networkWiFi) {
            result = connectivityManager.bindProcessToNetwork(networkWiFi);
            AppLogger.debugIfLoggable(TAG, "OIShareApplication.setDefaultNetwork bindProcessToNetwork=" + result);
        } else if (null == networkWiFi){
            // 接続しているWi-Fiが無ければfalseを返す。
            AppLogger.debugIfLoggable(TAG, "OIShareApplication.setDefaultNetwork null == networkWiFi");
            result = Boolean.valueOf(false);
        }
        AppLogger.debugIfLoggable(TAG, "<-- OIShareApplication.setDefaultNetwork");
        return result;
    }

    public void setWifiFlag(boolean b) {
        wifiFlag = b;
    }

    /**
     * Returns the cache directory plus "/firm" and creates it when it is missing; any exception
     * turns the result into null.
     */
    public String getFirmDir() {
        String result = null;

        try {
            //ディレクトリが存在しない場合は作成する
            result = getCacheDir().getAbsolutePath() + "/firm";
            File mediaStorageDir = new File(result);
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public void setDualFlag(boolean b) {
        dualFlag = b;
    }

    /** The firmware directory also holds the downloaded firmware and the My Set backups (Myset_*.bin). */
    public String getFirmupDirectoryPath() {
        return getFirmDir();
    }

    public String getMysetFolder() {
        return getFirmDir();
    }

    public String getRootPath() {
        return getFirmDir();
    }

    /** Ends a firmware update (finished, stopped or failed): the downloaded files are removed. */
    public void resetFirmupState() {
        clearFirmDir();
    }

    /** The stored strings (the paired camera SSID and the like). */
    public SettingsStore getLocalizer() {
        return getPreferences();
    }

    /** The phone is no longer on the camera access point. */
    public boolean isConnectionLost() {
        // Builds the Wi-Fi switcher on first use, so calling this never meets a null switcher.
        return !getWifiSwitcher().isConnectedToCameraAp();
    }

    public WifiSwitcher getWifiInfo() {
        return getWifiSwitcher();
    }

    /** The camera information (caminfo) of the current session: its limits and what it supports. */
    public CameraInfo getTransferConfig() {
        return getCameraSession();
    }

    public CameraInfo getCameraCapability() {
        return getCameraSession();
    }

    /** Same as {@link #getCameraConfig()}. */
    public CgiResponseParser getCgiParser() {
        return getCameraConfig();
    }


    /**
     * Built on first use; release sets it back to null, so the next call creates a new client.
     */
    public HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new HttpClient(getApplicationContext(), this);
            if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "httpClient created.");
        }
        return httpClient;
    }

    public void setMovieSet1(boolean b) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".setMovieSet1");
        movieSet1 = b;
    }

    public BleController getOlyBle() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".getOlyBle olyBle=" + oliBle);
        return oliBle;
    }

    public void setMovieThrough(boolean b) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".setMovieThrough");
        movieThrough = b;
    }

    /**
     * Built and initialised on first use; releaseRemoteControl finalises it and sets it to null,
     * so the next call builds a fresh manager.
     */
    public BleConnectManager getRemoteControl() {
        if (remoteControl == null) {
            remoteControl = new BleConnectManager();
            remoteControl.initializeBleManager(this);
        }
        return remoteControl;
    }

    public void setSlotFlag(boolean bSlotFlag) {
        slotFlag = bSlotFlag;
    }

    /**
     * Built on first use; release sets it back to null, so the next call builds a new store.
     */
    public SettingsStore getPreferences() {
        if (preferences == null) {
            preferences = new SettingsStore(this);
            if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "preference created.");
        }
        return preferences;
    }

    /** Same as {@link #getPreferences()}. */
    public SettingsStore getAppSettings() {
        return getPreferences();
    }

    public void setSendFlag(boolean b) {
        sendFlag = b;
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public void setCleanupOnRelease(boolean b) {
        cleanupOnRelease = b;
    }

    /**
     * Loads the list stored under a fixed key into a new list on each call, so callers may change
     * the result without touching the store.
     */
    public List getSavedFileList() {
        ArrayList list = new ArrayList();
        String path = "list.jp.garvefen.savedFileList";
        getPreferences().loadStringList(path, list);
        return list;
    }

    public void setWifiEnabled(boolean b) {
        wifiEnabled = b;
    }

    public boolean isSavedFlag() {
        return savedFlag;
    }

    /**
     * Writes only when the list differs from the stored one, and keeps only the newest 9999
     * entries by dropping them from the front. For example, 10001 entries give last = 2, so
     * indices 0 and 1 are removed. The input is copied first, so the caller's list is not trimmed.
     */
    public void setSavedFileList(List list) {
        if (!getSavedFileList().equals(list)) {
            String path = "list.jp.garvefen.savedFileList";
            List sav = new ArrayList(list);
            int idx = 9999;
            if (idx < sav.size()) {
                int last = sav.size() - idx;
                sav.subList(0, last).clear();
            }
            getPreferences().saveStringList(path, sav);
        }
    }

    public boolean isMovieFlag() {
        return movieFlag;
    }

    /** The release remote's photo/movie mode; the same state as the movie flag. */
    public boolean isMovieMode() {
        return isMovieFlag();
    }

    public void setMovieModeState(boolean b) {
        setMovieFlag(b);
    }

    public BleConnectManager getBleConnectManager() {
        return getRemoteControl();
    }

    public TransferSession getSession() {
        return getTransferSession();
    }

    /**
     * Wraps the same settings store in a new object on every call.
     */
    public DebugSettings getDebugSettings() {
        return new DebugSettings(getSettings());
    }

    public void setSavedFlag(boolean b) {
        savedFlag = b;
    }

    public void setShowAfPosition(boolean b) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".setShowAfPosition");
        showAfPosition = b;
    }

    /**
     * Built on first use; shutdownCamera, release and sendApplicationLog read the field directly,
     * so they see null until this getter has run.
     */
    public WifiSwitcher getWifiSwitcher() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".getWifiSwitcher");
        if (wifiSwitcher == null) {
            wifiSwitcher = new WifiSwitcherImpl(this);
        }
        return wifiSwitcher;
    }

    /** Same as {@link #getWifiSwitcher()}. */
    public WifiSwitcher getWifiController() {
        return getWifiSwitcher();
    }

    public void setMovieFlag(boolean b) {
        movieFlag = b;
    }

    public void setSecondaryFlag(boolean b) { secondaryFlag = b; }

    /**
     * Returns false until onCreate has created the tracker.
     */
    public boolean isBackground() {
        if (activityTracker == null) return false;
        return activityTracker.isBackground();
    }

    public void setDoubleSlotFlag(boolean doubleSlot) {
        doubleSlotFlag = doubleSlot;
    }

    public boolean isCameraSupportAFLock() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".isCameraSupportAFLock");
        return cameraSupportAFLock;
    }

    public void setTakeMovie(boolean b) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".setTakeMovie");
        takeMovie = b;
    }

    public boolean isCameraSupportScreenNail() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".isCameraSupportScreenNail");
        return cameraSupportScreenNail;
    }

    public void setWifiAnim(boolean b) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".setWifiAnim");
        wifiAnim = b;
    }

    public boolean isCameraSupportSvga() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".isCameraSupportSvga");
        return cameraSupportSvga;
    }

    public void setCameraSendFlag(boolean b) {
        cameraSendFlag = b;
    }

    /**
     * True only when a session exists and that session reports isCompact.
     */
    public boolean isCameraSessionReady() {
        if (cameraSession != null) {
            if (cameraSession.isCompact()) {
                return true;
            }
        }
        return false;
    }

    public interface ShutdownListener extends EventListener {
        void onComplete(int statusCode);
    }

    /**
     * カメラ電源OFF
     */
    public void shutdownCamera(final ShutdownListener listener) {
        AppLogger.debugIfLoggable(TAG, TAG + ".shutdownCamera");
        // With no switcher built yet this stays false, so the withble mode is not added.
        boolean isWifiPlayOnlyPrivate = false;
        if (wifiSwitcher != null) {
            isWifiPlayOnlyPrivate = wifiSwitcher.isWifiPlayOnlyPrivateEnabled();
        }
        final CgiResponseParser cameraConfig = getCameraConfig();
        
        String cgi = HttpClient.cameraUrl() + "/exec_pwoff.cgi";
        // The mode is added only when the command list declares the withble parameter for
        // exec_pwoff and the play-only-private option is on.
        if (cameraConfig != null && cameraConfig.hasCgiParam("exec_pwoff", "withble") && isWifiPlayOnlyPrivate) {
            cgi += "?mode=withble";
        }
        getHttpClient().get(cgi, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".shutdownCamera onReceive statusCode=" + statusCode);
                if (listener != null) listener.onComplete(statusCode);
            }

            @Override
            public void onError(int statusCode, Throwable error, int errorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".shutdownCamera onError statusCode=" + statusCode);
                if (listener != null) listener.onComplete(statusCode);
            }

            @Override
            public String onProgress(long sent, long total) {
                return null;
            }
        }, 5000);
    }

    /**
     * True only when the command list has set_playtargetslot, the session reports double-slot
     * support, and the first field of the "n/m" external slot string is 2.
     */
    public boolean isDoubleSlotProc() {
        AppLogger.debugIfLoggable(TAG, TAG + ".isDoubleSlotProc");
        boolean isCGISupport = false;
        Boolean extendSupport = null;
        int extendNum = 1;
        CgiResponseParser cgiResponseParser = getCameraConfig();
        CameraInfo cameraSession = getCameraSession();
        if (null != cgiResponseParser && null != cameraSession) {
            isCGISupport = cgiResponseParser.hasCgi("set_playtargetslot");
            extendSupport = cameraSession.getDoubleSlotSupport();
            String slotNum = cameraSession.getExtMediaSlot();
            if (null != slotNum) {
                String[] items = slotNum.split("/");
                // For example, "2/2" gives extendNum 2 and "1/2" gives 1. A string without exactly
                // one slash keeps the default 1, and a first field that is not a number makes
                // Integer.valueOf throw.
                if (null != items && 2 == items.length) {
                    extendNum = Integer.valueOf(items[0]);
                }
            }
        }

        boolean bDoubleSlot = false;
        if (null != extendSupport && extendSupport && 2 == extendNum && isCGISupport) {
            bDoubleSlot = true;
        }
        AppLogger.debugIfLoggable(TAG, TAG + ".isDoubleSlotProc bDoubleSlot=" + bDoubleSlot);

        return bDoubleSlot;
    }

    /**
     * Starts the BLE service in mode 1 only when a BLE name is stored, auto transfer is on in
     * settings, and cameraSendFlag is clear. The service manager is created first, even when the
     * method then returns early.
     */
    public void autoTransferIfEnabled() {
        DeviceLogServiceConnector service = getServiceManager();

        AppSettings setting = getPreferences();
        String bleName = setting.getString("str.bleName");
        if (null == bleName){
            return;
        }

        boolean isAutoTrans = setting.getSettingBoolean("settings.is.autoTrans");
        if(!isAutoTrans){
            return;
        }

        // This flag is the one set by setWifiCheckWaiting, setWifiSettingsPending and setWifiMode.
        if (cameraSendFlag) {
            return;
        }

            service.startBleService(1);
    }

    /** Dialogs are not touched once the app went to the background (track map screen). */
    public boolean isReleased() {
        return isBackground();
    }

    /** Busy while the Wi-Fi switcher is toggling or restoring the network. */
    public boolean isBusy() {
        return getWifiSwitcher().isApChangerBusy();
    }

    /** Leaves the camera access point so the phone goes back to its usual network. */
    public void restoreWifi() {
        getWifiSwitcher().disconnectCameraAp();
    }

    /** Internet reachability check (status code to the listener). */
    public void checkConnection(CompleteListener listener) {
        checkInternet(listener);
    }

    public boolean isWifiFlag() {
        return wifiFlag;
    }

    public void stopServiceIfRunning() {
        DeviceLogServiceConnector service = getServiceManager();
        if (service.isRunningDeviceLogService()) {
            service.stopBleService(1);
        }
    }

    public boolean isDualFlag() {
        return dualFlag;
    }

    /**
     * homePushed is cleared only when unregister returns 0 or less. The receiver object is kept,
     * so a later register reuses it.
     */
    public void unregisterDeviceHomeReceiver() {
        AppLogger.debugIfLoggable(TAG, TAG + ".unregisterDeviceHomeReceiver");
        if (homeReceiver != null) {
            int unregisterReceiver = homeReceiver.unregister(this);
            AppLogger.debugIfLoggable(TAG, TAG + ".unregisterDeviceHomeReceiver unregisterReceiver=" + unregisterReceiver);
            if (unregisterReceiver <= 0) {
                this.homePushed = false;
            }
        }
    }

    public boolean isServiceFlag() {
        return serviceFlag;
    }

    /**
     * BaseContext Attach
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Installs multidex right after the base context is attached, before classes from the
        // secondary dex files are loaded.
        super.attachBaseContext(base);
            androidx.multidex.MultiDex.install(this);
    }

    /**
     * Null when there is no session; otherwise the session's own Boolean is returned unchanged.
     */
    public Boolean getCameraSessionStatus() {
        if(null != cameraSession){
            return cameraSession.getMisoaExpComp();
        }else{
            return null;
        }
    }

    public boolean isMovieThrough() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".isMovieThrough");
        return movieThrough;
    }

    public boolean isHomePushed() {
        AppLogger.debugIfLoggable(TAG, TAG + ".isPushHomeButton=" + homePushed);
        return homePushed;
    }

    public boolean isSlotFlag() {
        return slotFlag;
    }

    public boolean isSendFlag() {
        return sendFlag;
    }

    public boolean isShowAfPosition() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".isShowAfPosition");
        return showAfPosition;
    }

    public boolean isSecondaryFlag() {
        return secondaryFlag;
    }

    public boolean isDoubleSlotFlag() {
        return doubleSlotFlag;
    }

    /**
     * Returns the session's raw-image support as a plain boolean: false when there is no session
     * or the value is null, which is the same result as isRawSupported.
     */
    public boolean isCameraRecording() {
        CameraInfo session = getCameraSession();
        if (null != session) {
            Boolean support = session.getRawImageSupport();
            if ((null != support) && (support)) {
                return true;
            }
        }
        return false;
    }

    public boolean isTakeMovie() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".isTakeMovie");
        return takeMovie;
    }

    /**
     * Matches the exact string "2.20", so a version stored as "2.2" gives false.
     */
    public boolean isURLEncode() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".isURLEncode");
        return cameraSupportVersion != null && cameraSupportVersion.equals("2.20");
    }

    public boolean isWifiAnim() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".isWifiAnim");
        return wifiAnim;
    }

    /**
     * The receiver is created only once, but register is called on every call. A home press sets
     * homePushed, which stays set until an unregister returns 0 or less.
     */
    public void registerDeviceHomeReceiver() {
        AppLogger.debugIfLoggable(TAG, TAG + ".registerDeviceHomeReceiver");
        if (homeReceiver == null) {
            // ホームキーボタン押下受信用初期化
            homeReceiver = new DeviceHomeReceiver(new DeviceHomeReceiver.OnHomePressListener() {
                @Override
                public void onHomePressed() {
                    // ホームボタン押下あり
                    homePushed = true;
                    AppLogger.debugIfLoggable(TAG, TAG + ".registerDeviceHomeReceiver ホームボタンPush");
                }
            });
            AppLogger.debugIfLoggable(TAG, TAG + ".registerDeviceHomeReceiver DeviceHomeReceiver初期化");
        }
        if (homeReceiver != null) {
            int i = homeReceiver.register(this);
            AppLogger.debugIfLoggable(TAG, TAG + ".registerDeviceHomeReceiver registerReceiver=" + i);
        }
    }

    /**
     * 開始処理
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".onCreate");
        // Set before the tracker is created, so getInstance works as soon as the base onCreate has
        // returned.
        instance = this;

        // isBackground, getCurrentActivity and the keep-alive setting all depend on this tracker
        // receiving the lifecycle callbacks.
        activityTracker = new ForegroundTracker(this);
        registerActivityLifecycleCallbacks(activityTracker);
    }

    /**
     * オブジェクト解放
     */
    public void release() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".release");
        setSlotFlag(false);
        // BLE is released only while the app is in the background, and releaseRemoteControlIfIdle
        // keeps it while the location service runs.
        if (isBackground()) releaseRemoteControlIfIdle();
        if (wifiSwitcher != null) {
            if (wifiSwitcher.isConnectedToCameraAp() && wifiSwitcher.isWifiPlayOnlyPrivateEnabled()) {
                shutdownCamera(new ShutdownListener() {
                    @Override
                    public void onComplete(int statusCode) {
                        wifiSwitcher.onWifiEnableChanged(false);
                        wifiSwitcher.removeCameraAp();
                        getPreferences().putString("wifiNetMode", null);
                        getPreferences().putString("wifiNetName", null);
                        // Cleared only after the two putString calls above, which need the store;
                        // the next getPreferences call builds a new one.
                        preferences = null;
                        wifiSwitcher = null;
                        httpClient = null;
                        cameraSupportVersion = null;
                    }
                });
                // Scheduled right away, without waiting for the power-off response.
                sendCameraLogDelayed();
                return;
            } else {
                if (cleanupOnRelease) {
                    wifiSwitcher.onWifiEnableChanged(false);
                    wifiSwitcher.removeCameraAp();    // プロファイルも削除
                    getPreferences().putString("wifiNetMode", null);
                    getPreferences().putString("wifiNetName", null);
                }
                wifiSwitcher = null;
                releaseCameraConfigAndSession();
            }
        }
        preferences = null;
        httpClient = null;
        cameraSupportVersion = null;
        sendCameraLogDelayed();
    }

    /**
     * 遠隔操作停止
     */
    public void releaseRemoteControl() {
        if (remoteControl != null) {
            remoteControl.finalizeBleManager();
            remoteControl = null;
        }
    }

    /**
     * 特定のネットワークと紐づけなくする（Wi-Fi以外でのインターネット接続許可）
     */
    public void resetDefaultNetwork() {
        if (connectivityManager == null) {
            return;
        }
        boolean result = connectivityManager.bindProcessToNetwork(null);
        AppLogger.debugIfLoggable(TAG, "OIShareApplication.resetDefaultNetwork bindProcessToNetwork : " + result);
    }

    /**
     * インターネットアクセス確認
     */
    public void checkInternet(final CompleteListener listener) {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkInternet");
        getHttpClient().get(System.getProperty("oishare.internet.check", "https://gwapp.example/soft/check/index.html"), new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".checkInternet ネット接続OK");
                if (listener != null) listener.onComplete(statusCode, body);
            }

            @Override
            public void onError(int statusCode, Throwable error, int errorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".checkInternet ネット接続NG");
                if (listener != null) listener.onComplete(statusCode, null);
            }

            @Override
            public String onProgress(long sent, long total) {
                return null;
            }
        }, 3000);
    }

    /**
     * Reports -1 for an empty path and -2 while the phone is on the camera access point; otherwise
     * the check and upload run on a worker thread through CheckAndSendTask. The early -1 return
     * needs a listener, so with a null listener an empty path goes on to the next steps.
     */
    public void sendApplicationLog(final String filePath, final CompleteListener listener) {
        AppLogger.debugIfLoggable(TAG, TAG + ".sendApplicationLog filePath=" + filePath);
        if (Utilities.isEmpty(filePath) && listener != null) {
            listener.onComplete(-1, null);
            return;
        }

        // Stored before the access point check, so the time is recorded even when the send is
        // refused.
        getPreferences().putLong("SendSurveyTime", System.currentTimeMillis());
        if (wifiSwitcher != null && wifiSwitcher.isConnectedToCameraAp()) {
            if (listener != null) listener.onComplete(-2, null);
            return;
        }

        // Each call makes its own executor; shutdown lets the one queued task run to the end and
        // then lets the thread stop.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new CheckAndSendTask(this, filePath, listener));
        executorService.shutdown();
    }

    /**
     * カメラ関連情報の解放
     */
    public void releaseCameraConfigAndSession() {
        if (cameraConfig != null) {
            cameraConfig.clear();
            cameraConfig = null;
        }
        if (cameraSession != null) {
            cameraSession.clear();
            cameraSession = null;
        }
    }

    /**
     * Returns false when the directory cannot be listed, or at the first file that fails to
     * delete, leaving the files after it in place. An empty directory gives true.
     */
    public boolean deleteCamLogFiles() {
        String dirpath = getCamLogDir();
        File dir = new File(dirpath);
        String[] list = dir.list();
        if (null == list)
            return false;
        for (String name : list) {
            String path = dirpath + "/" + name;
            File myFile = new File(path);
            if (!myFile.delete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears only these four flags; the other flags keep their values.
     */
    public void resetFlags() {
        doubleSlotFlag = false;
        secondaryFlag = false;
        wifiFlag = false;
        sendFlag = false;
    }

    /**
     * Deletes the whole firmware directory; the next getFirmDir call creates it again empty.
     */
    public void clearFirmDir() {
        final String firstDir = getFirmDir();
        File file = new File(firstDir);
        Utilities.deleteRecursively(file);
    }

    /**
     * 貯まっているカメラログファイルを日付順にソートして一番古いものを送信する
     */
    public void sendCameraLogDelayed() {
        scheduleCameraLogSend(true);
    }

    public void setServiceFlag(boolean b) {
        serviceFlag = b;
    }

    /**
     * Runs only when automatic time zone is on, the default zone is Asia/Tokyo, and the locale's
     * country and language match Locale.JAPAN. It then rebuilds camLogList from the log directory,
     * applies the daily cap, and posts checkNetworkForCameraLog ten seconds later on the calling
     * thread's looper.
     */
    public void scheduleCameraLogSend(final boolean checkNetwork) {
        AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLogWait");

        // 端末の自動タイムゾーン設定がOFFのときはカメラログを送信しない
        if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0 /*OFF*/) != 1/*ON*/) {
            AppLogger.debugIfLoggable(TAG, "端末のタイムゾーン自動設定がONになっていないためカメラログを送信しません。");
            return;
        }

        // 日本以外のタイムゾーンの場合はカメラログを送信しない
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneId = timeZone.getID();
        if (!timeZoneId.equals("Asia/Tokyo")) {
            AppLogger.debugIfLoggable(TAG, "端末の現在位置が日本ではないためカメラログを送信しません。");
            return;
        }

        // 日本以外の地域設定の場合はカメラログを送信しない
        String deviceCountry = Locale.getDefault().getCountry();
        String targetCountryCode = Locale.JAPAN.getCountry();
        if (!deviceCountry.equals(targetCountryCode)) {
            AppLogger.debugIfLoggable(TAG, "端末の地域設定が日本ではないためカメラログを送信しません。");
            return;
        }

        // 日本語以外の言語設定の場合はカメラログを送信しない
        String deviceLanguage = Locale.getDefault().getLanguage();
        String targetLanguage = Locale.JAPAN.getLanguage();
        if (!deviceLanguage.equals(targetLanguage)) {
            AppLogger.debugIfLoggable(TAG, "端末の言語設定が日本語ではないためカメラログを送信しません。");
            return;
        }

        // The user's send setting; it is read here but tested only after the list has been
        // rebuilt.
        boolean sendSituation = getPreferences().getSettingBoolean("settings.is.sendSituation2");

        String dirpath = getCamLogDir();
        File dir = new File(dirpath);
        // 古いものから送信するよう日付順でソートしておく
        String[] names = dir.list();
        // Sorted by modification time so that index 0 is the oldest file and is uploaded first.
        Arrays.sort(names, new FileTimeComparator(dirpath));
        // Replaces whatever InternetCheckCallback left in the queue.
        camLogList.clear();
        for (String name : names) {
            if( !Utilities.isEmpty(name) ) {
                // Prefix読込,IDチェックを実施
                String csString = dirpath + "/" + name;
                if (isValidLogFile(csString)) {
                    camLogList.add(dirpath + "/" + name);
                }
            }
        }

        AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLogWait mCamLogList=" + camLogList.size() + " sendSituation=" + sendSituation);

        // The list is rebuilt even when a send is already pending, so the pending chain uploads
        // from this fresh list.
        if (camLogList.isEmpty() || sendingCameraLog || !sendSituation) {
            AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLogWait mbSendingCamLog=" + sendingCameraLog);
            return;
        }

        AppSettings sw = getPreferences();
        int gettedCamLogCount = sw.getInt("GetCameraLogCount");
        lastSendTime = sw.getLong("SendCameraLogTime");

        Calendar thenCal = Calendar.getInstance();
        thenCal.setTimeInMillis(lastSendTime);
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(System.currentTimeMillis());

        // A different calendar day, in the default time zone, resets the count to 0 and stores it.
        // A value of 0, when nothing has been sent yet, is the epoch and always falls on another
        // day.
        if (thenCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR) || thenCal.get(Calendar.MONTH) != nowCal.get(Calendar.MONTH) || thenCal.get(Calendar.DAY_OF_MONTH) != nowCal.get(Calendar.DAY_OF_MONTH)) {
            sendCount = 0;
            sw.putInt("GetCameraLogCount", sendCount);
        } else {
            // On the same day the in-memory count is tested first and, when it is under 10,
            // replaced with the stored count.
            if (10 <= sendCount) {
                AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLogWait 同じ日に10個以上送っていたら何もしない mSendCamLogCount=" + sendCount);
                return;
            }
            else
                sendCount = gettedCamLogCount;
        }

        // ログ送信待ち状態へ変更
        sendingCameraLog = true;

        // 本処理の開始を遅らせる（10秒後）
        Handler h = new Handler(Looper.myLooper());
        h.postDelayed(new Runnable() {
            public void run() {
                checkNetworkForCameraLog(checkNetwork);
            }
        }, 10 * 1000);    // 10秒後

    }

    /**
     * With the flag true, which is how sendCameraLogDelayed calls it, the send goes on only while
     * the app is in the background. Each path that stops clears sendingCameraLog, so a later
     * schedule can post again.
     */
    private void checkNetworkForCameraLog(final boolean checkIfBackground) {
        AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLogCheckNet");
        if (checkIfBackground) {
            boolean isBg = isBackground();
            AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLogCheckNet isBackground=" + isBg);
            if (!isBg) {
                sendingCameraLog = false;
                return;
            }
        }
        // インターネット接続確認
        checkInternet(new CompleteListener() {
            @Override
            public void onComplete(int statusCode, byte[] body) {
                if (HttpURLConnection.HTTP_OK == statusCode) {
                    // カメラログ＿製品版からカメラログ取得
                    CameraLog cameraLog = new CameraLog(getApplicationContext(), "product");
                    // Request type 2 returns the upload URL and a key; a null or empty URL ends
                    // the chain.
                    cameraLog.getData(2, new CameraLog.CameraLogListener2() {
                        @Override
                        public void onComplete(final String url, String x_api_key) {
                            AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLogCheckNet onComplete s=" + url + " s1=" + x_api_key);
                            if (url == null || url.isEmpty()) {
                                sendingCameraLog = false;
                                return;
                            }
                            sendPendingCameraLog( url, x_api_key);
                        }
                    });
                } else {
                    sendingCameraLog = false;
                }
            }
        });
    }

    /**
     * Orders the file names of one directory by lastModified, oldest first. A trailing slash is
     * added when missing, and a missing file's lastModified is 0, so it sorts first.
     */
    static public class FileTimeComparator implements Comparator {
        private String dir = "";
        public FileTimeComparator(String directory) {
            dir = directory;
            if( !directory.endsWith("/") ) {
                dir += "/";
            }
        }
        public int compareByModified(String f1, String f2) {
            File file1 = new File(dir + f1);
            File file2 = new File(dir + f2);
            Date date1 = new Date(file1.lastModified());
            Date date2 = new Date(file2.lastModified());
            return date1.compareTo(date2);
        }
        @Override
        public int compare(Object o1, Object o2) {
            return compareByModified((String)o1, (String)o2);
        }
    }

    /**
     * The background path: no listener and toCompleteListener false, so the daily cap applies and
     * each received response sends the next file.
     */
    private void sendPendingCameraLog( String url, String x_api_key ) {
        sendCameraLogs(url, x_api_key, false, null);
    }

    /**
     * Today's date in UTC as eight digits, year then month then day; the fixed locale keeps the
     * output the same whatever the device locale.
     */
    private String getUtcDateString() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        DateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        fmt.setTimeZone(cal.getTimeZone());
        return fmt.format(cal.getTime());
    }

    /**
     * Boolean.valueOf gives true only for the text "true" in any case; any other resource text
     * selects the other header and target.
     */
    private boolean isTestMode() {
        String apiKey = getResources().getString(R.string.api001);
        return Boolean.valueOf(apiKey);
    }

    /**
     * Valid only when the first four bytes equal a fixed four-character prefix and the path
     * contains the DeviceId that CameraLog keeps in its shared preferences. A read failure, a file
     * shorter than four bytes or a missing id gives false.
     */
    final boolean isValidLogFile(String filepath ) {
        AppLogger.debugIfLoggable(TAG, TAG + ".isValidLogFile path=" + filepath);
        String prefix = null;
        try (InputStream in = new FileInputStream(filepath)) {
            byte[] data = new byte[4+1];
            int count = in.read(data, 0, 4);
            AppLogger.debugIfLoggable(TAG, TAG + ".isValidLogFile count=" + count);
            if (4 <= count) {
                prefix = new String(data, 0, 4);
                AppLogger.debugIfLoggable(TAG, TAG + ".isValidLogFile prefix=" + prefix);
            }
            in.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        String tag = CameraLog.class.getSimpleName();
        SharedPreferences prefs = getSharedPreferences(tag, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(tag + ".DeviceId", null);
        AppLogger.debugIfLoggable(TAG, TAG + ".isValidLogFile id=" + deviceId);
        boolean ok = false;
        if (!Utilities.isEmpty(prefix) && prefix.equals("OLYM")) {
            if (!Utilities.isEmpty(deviceId) && filepath.contains(deviceId)) {
                ok = true;
            }
        }
        AppLogger.debugIfLoggable(TAG, TAG + ".isValidLogFile ok=" + ok);
        return ok;
    }

    /**
     * Uploads the head of camLogList with a PUT. With toCompleteListener true, as used for the
     * application log, it reports once and stops; with false it counts the send and recurses until
     * the queue is empty or the daily count reaches 10.
     */
    final void sendCameraLogs( final String url, final String x_api_key, final boolean toCompleteListener, final CompleteListener listener ) {
        AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLog mCamLogList=" + camLogList.size() + " mSendCamLogCount=" + sendCount + " appLog=" + toCompleteListener);

        AppSettings sw = getPreferences();
        boolean sendSituation = sw.getSettingBoolean("settings.is.sendSituation2");
        // An empty queue or a reached cap reports 200, since there is nothing left to do; the send
        // setting being off reports -1.
        if (camLogList.isEmpty() || (!toCompleteListener && 10 <= sendCount) || !sendSituation) {
            sendingCameraLog = false;
            if (listener != null) listener.onComplete((camLogList.isEmpty() || (!toCompleteListener && 10 <= sendCount))?200:-1, null);
            return;
        }

        Map headers = new HashMap();
        String targetBucket;
        // In test mode the key value returned by CameraLog serves as the upload base, otherwise
        // the returned URL does.
        if (isTestMode()) {
            headers.put("x-api-key", "TEST_API_KEY_PLACEHOLDER");
            targetBucket = x_api_key;
        } else {
            headers.put("x-api-key", "PROD_API_KEY_PLACEHOLDER");
            targetBucket = url;
        }

        String filePath = (String)camLogList.get(0);
        File file = new File(filePath);

        // A missing file reports -1 and stays in the queue; the next schedule rebuilds the list
        // from the directory.
        if( !file.exists() ) {
            sendingCameraLog = false;
            if (listener != null) listener.onComplete(-1, null);
            return;
        }

        byte[] availableByte = null;
        try (InputStream in = new FileInputStream(filePath)) {
            // The buffer is sized by available() and filled with one read call.
            availableByte = new byte[in.available()];
            in.read(availableByte);
            in.close();
        } catch(IOException e) {
            e.printStackTrace();
            availableByte = null;
        }

        // An empty file or a failed read reports -1 and leaves the file in place.
        if (null == availableByte || availableByte.length <= 0) {
            sendingCameraLog = false;
            if (listener != null) listener.onComplete(-1, null);
            return;
        }
        String uploadUrl;
        try {
            // Base B, date D and file "a b.log" give B + D + "/a+b.log", because URLEncoder turns
            // a space into '+'.
            uploadUrl = targetBucket + getUtcDateString() + "/" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sendingCameraLog = false;
            if (listener != null) listener.onComplete(-1, null);
            return;
        }
        // The timeout here is 10 seconds.
        getHttpClient().put(uploadUrl, availableByte, headers, new HttpClient.ResponseCallback() {
            @Override
            public String onProgress(long sent, long total) {
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable error, int errorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLog onError statusCode=" + statusCode);
                sendingCameraLog = false;
                if (listener != null) listener.onComplete(statusCode, null);
                error.printStackTrace();
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".sendCameraLog onReceive statusCode=" + statusCode);

                // ログファイルの削除
                String filePath = (String) camLogList.get(0);
                File file = new File(filePath);
                if( file.exists() ) {
                    file.delete();
                }
                camLogList.remove(0);

                if (toCompleteListener) {
                    if (listener != null) listener.onComplete(statusCode, null);
                } else {
                    // For example, with a count of 8 and five files queued, two more uploads take
                    // the count to 9 and 10, and the next call then stops at the cap and clears
                    // sendingCameraLog.
                    sendCount++;
                    AppSettings sw = getPreferences();
                    sw.putLong("SendCameraLogTime", System.currentTimeMillis());
                    sw.putInt("GetCameraLogCount", sendCount);
                    sendPendingCameraLog(url, x_api_key);
                }
            }
        }, 10 * 1000);
    }

    /**
     * Keeps the BLE manager while the service reports location as running.
     */
    public void releaseRemoteControlIfIdle() {
        DeviceLogServiceConnector sm = getServiceManager();
        if (sm.isRunningLocation()) {
            return;
        }
        if (remoteControl != null) {
            remoteControl.finalizeBleManager();
            remoteControl = null;
        }
    }

    public void setActivityTracking(boolean b) {
        if (activityTracker != null) activityTracker.setKeepAlive(b);
    }

    /**
     * Built on first use and kept for the rest of the process.
     */
    public DeviceLogServiceConnector getServiceManager(){
        if (null == serviceManager){
            serviceManager = new DeviceLogServiceConnector(getApplicationContext());
        }
        return serviceManager;
    }

    /**
     * A null or empty uuid keeps the current session; otherwise the old session is cleared before
     * it is replaced.
     */
    public void initCameraSession(String uuid) {
        if (uuid != null && !uuid.isEmpty()) {
            // 取得時点のカメラ情報をオブジェクトに格納
            if (cameraSession != null) cameraSession.clear();
            cameraSession = new CameraInfo(this, uuid);
        }
    }

    /**
     * Returns the files directory plus "/CamLog" and creates it when it is missing; any exception
     * turns the result into null.
     */
    public String getCamLogDir() {
        String result = null;
        try {
            result = this.getFilesDir().getPath() + "/CamLog";
            File mediaStorageDir = new File(result);
            //ディレクトリが存在しない場合は作成する
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * AFロック対応フラグのセット
     */
    public void setCameraSupportAFLock(boolean bCameraSupportAFlock) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".setCameraSupportAFLock");
        cameraSupportAFLock = bCameraSupportAFlock;
    }

    /** Same store as getPreferences(). */
    public SettingsStore getSettings() {
        return getPreferences();
    }

    /** Same store as getPreferences(). */
    public SettingsStore getSettingsStore() {
        return getPreferences();
    }

    /**
     * Built on first use.
     */
    public BrowseState getBrowseState() {
        if (browseState == null) {
            browseState = new BrowseState(this);
        }
        return browseState;
    }

    /** The camera information of the current session. */
    public CameraInfo getCameraInfo() {
        return getCameraSession();
    }

    /** The camera's command list (get_commandlist.cgi), null until a camera has been connected. */
    public CgiResponseParser getCommandList() {
        return getCameraConfig();
    }

    public BleConnectManager getBleManager() {
        return getRemoteControl();
    }

    /** Same as {@link #getServiceManager()}. */
    public DeviceLogServiceConnector getDeviceLogServiceConnector() {
        return getServiceManager();
    }

    /** The background service session (location log, auto transfer): the service manager. */
    public TransferSession getTransferSession() {
        // Returns the service connector itself, so it must be a TransferSession.
        return getServiceManager();
    }

    /** The one-time device animation of the home screen has run in this application session. */
    public boolean isDeviceAnimDone() {
        return isWifiAnim();
    }

    public void setDeviceAnimDone(boolean b) {
        setWifiAnim(b);
    }

    public boolean isSupportedTouchAF() {
        return isCameraSupportAFLock();
    }

    public boolean isDualSlot() {
        return isDoubleSlotProc();
    }

    public void requestPowerOff(final ShutdownListener listener) {
        shutdownCamera(listener);
    }

    /** Set while the home screen is starting an image transfer; cleared when it finishes. */
    public void setTransStarted(boolean b) {
        transStarted = b;
    }

    /** The dual-card notice is shown at most once per application session. */
    public boolean isDualCardInfoShown() {
        return dualCardInfoShown;
    }

    public void setDualCardInfoShown(boolean b) {
        dualCardInfoShown = b;
    }

    /** Leaves the camera access point. */
    public void disconnectWifi() {
        getWifiSwitcher().disconnectCameraAp();
    }

    /**
     * Orders the file names of one directory from oldest to newest, as FileTimeComparator does.
     */
    static public class FileNameComparator extends FileTimeComparator {
        public FileNameComparator(String directory) {
            super(directory);
        }
    }

    private boolean homeShown = false;
    private boolean finishing = false;
    private boolean locationAlwaysAsked = false;
    private android.net.wifi.WifiManager.MulticastLock multicastLock = null;

    /** The home screen is showing (cleared when it finishes). */
    public void setHomeShown(boolean b) {
        homeShown = b;
    }

    public boolean isHomeShown() {
        return homeShown;
    }

    /** Stops the background service work (location log, auto transfer). */
    public void stopBackgroundTasks() {
        stopServiceIfRunning();
    }

    /** Ends the BLE link to the camera. */
    public void closeConnection() {
        releaseRemoteControl();
    }

    /** The app is finishing (the home screen was left with Back). */
    public void setFinishing(boolean b) {
        finishing = b;
    }

    public boolean isInBackground() {
        return isBackground();
    }

    /** The "allow all the time" location prompt was shown in this application session. */
    public boolean isLocationAlwaysAsked() {
        return locationAlwaysAsked;
    }

    public void setLocationAlwaysAsked(boolean b) {
        locationAlwaysAsked = b;
    }

    /**
     * Set before a screen opens the Wi-Fi settings for the user to join the camera, cleared when
     * it starts checking the connection: the camera send flag.
     */
    public void setWifiCheckWaiting(boolean b) {
        setCameraSendFlag(b);
    }

    /**
     * Like setWifiCheckWaiting and setWifiMode, it sets cameraSendFlag, which stops
     * autoTransferIfEnabled while set.
     */
    public void setWifiSettingsPending(boolean b) {
        setCameraSendFlag(b);
    }

    public void setWifiMode(boolean b) {
        setCameraSendFlag(b);
    }

    /** Releases the Wi-Fi multicast lock if one is held. */
    public void releaseMulticastLock() {
        // With no lock held this only resets the field.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        multicastLock = null;
    }

    /** Starts a Wi-Fi scan on a worker thread, so the camera access point list is fresh. */
    public void startScanThread() {
        final android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Each call starts a new thread that makes one startScan request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                wifiManager.startScan();
            }
        }).start();
    }

    /** The camera is connected over Wi-Fi: requests go over the Wi-Fi network. */
    public void onCameraConnected() {
        // The result of the bind is not read, so a failed bind is not reported to the caller.
        bindWifiNetwork();
    }

    public float getCameraVersion() {
        return getCameraSupportVersionNumber();
    }

    public boolean isHomeKeyPressed() {
        return isHomePushed();
    }

    public Activity getTopActivity() {
        return getCurrentActivity();
    }

    /** The connected camera can send RAW images. */
    public boolean isRawSupported() {
        // Boolean.TRUE.equals makes a null value count as false.
        return cameraSession != null && Boolean.TRUE.equals(cameraSession.getRawImageSupport());
    }

    /** Same as getPreferences. */
    public SettingsStore getPreference() {
        return getPreferences();
    }

    /** Whether the image being edited has been cropped in this edit session. */
    private boolean cropped = false;

    public boolean isCropped() {
        return cropped;
    }

    // Names the transfer and remote-control screens use.
    /** The app has gone to the background: screens stop starting dialogs and next screens. */
    public boolean isAppExiting() { return isBackground(); }

    /**
     * Like isTerminated below, it returns isBackground.
     */
    public boolean isExitRequested() { return isBackground(); }

    public boolean isTerminated() { return isBackground(); }

    /** Set while the user is in the system Wi-Fi settings to join the camera by hand. */
    public void setWifiManualMode(boolean b) { setWifiFlag(b); }

    public void setWifiSettingMode(boolean b) { setWifiFlag(b); }

    /** Set when the user has pressed retry on the BLE error; cleared once the connection works. */
    public boolean isBleRetryPending() { return bleFlag; }

    public void setBleRetryPending(boolean b) { bleFlag = b; }

    public WifiSwitcher getWifiState() { return getWifiSwitcher(); }

    public WifiSwitcher getWifiHelper() { return getWifiSwitcher(); }

    /** See {@link #setTransStarted(boolean)}. */
    public boolean isTransferActive() { return transStarted; }

    public BleController getBleController() { return getOlyBle(); }

    public float getRemoconVersion() { return getCameraSupportVersionNumber(); }

    /**
     * WorkManager's set-up (the GPS recorder's timed work), asked for on first use: this build does not merge the
     * library manifests, so WorkManager's start-up provider is not there to initialise it.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // Returns the default configuration; a new one is built on each call.
        return new androidx.work.Configuration.Builder().build();
    }
}
