/*
 * Runs the camera-management settings screen. From it the user picks the current paired camera
 * among the registered ones, or opens screens for firmware update, the registered-camera list,
 * myset backup and GPS assist data. onCreate wires the listeners, creates the camera repository
 * and shapes the screen. Each onResume reshapes the screen, refreshes the GPS-data summary and
 * reloads the camera list from the database. Choosing a different camera tears down the current
 * connection, copies that camera's stored record into SettingsStore, and reshapes the screen to
 * match its capabilities. Returning from any screen opened through cameraInfoLauncher asks a
 * connected camera in maintenance mode to switch to play mode.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import app.camera.store.CameraDbAdapter;
import app.camera.store.CameraInfo;
import app.util.AppLogger;
import app.util.BasePreferenceFragment;
import app.util.CgiResponseParser;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiSwitcher;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.LongListPreference;
import com.caldaro.oishare.settings.camera.CameraInfoListActivity;
import com.caldaro.oishare.settings.firmup.FirmupCameraInfoActivity;
import com.caldaro.oishare.settings.myset.MysetSettingsActivity;
import com.caldaro.oishare.service.DeviceLogServiceConnector;
import com.caldaro.oishare.track.gpsassistdata.GpsAssistDataActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * カメラ管理設定画面のUI処理
 *
 */
public class CameraManageSettingsFragment extends BasePreferenceFragment {
    private final static String TAG = "l";
	/**
	 * Raw list of CameraInfo read from the database. It stays null until loadCameraList runs in
	 * onResume. saveCameraSettings iterates it, so a camera switch depends on it having been
	 * loaded.
	 */
	List cameraList;

    // プリファレンス
    private LongListPreference  cameraConnectionPref = null;
    private Preference          preferencePlaceholder = null;
    private Preference          registeredCameraManagementPref = null;
    private Preference          cameraUpdatePref = null;
    private Preference          mysetBackupPref = null;
    @SuppressWarnings("FieldCanBeLocal")
    private Preference          updateGpsPref = null;
    /**
     * Assigned only by refreshPreferences, when the preference is found inside the
     * registered-camera category.
     */
    private Preference          agpsNotificationPref = null;

    /**
     * Created in onCreate. It is opened and closed around each read in loadCameraList.
     */
    CameraDbAdapter cameraRepository;

    // 遷移先からの結果受け取り用のリスナ
    ActivityResultLauncher<Intent> cameraInfoLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::dispatchDefaultResult);
    /**
     * Results from the GPS assist data screen are ignored. Unlike cameraInfoLauncher, returning
     * from that screen triggers no play-mode request.
     */
    ActivityResultLauncher<Intent> gpsDataLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    CameraManageSettingsFragment::dispatchPrivacyResult);

    /**
     * Runs on every return through cameraInfoLauncher, whatever the result code.
     */
    private void dispatchDefaultResult(final ActivityResult result) {
        requestPlayMode();
    }

    private static void dispatchPrivacyResult(final ActivityResult result) {
        // nop(スコープだけ)
    }

    /**
     * コンストラクタ
     */
    public CameraManageSettingsFragment() {
        super(R.string.title_activity_settings_camera_manage);
    }

    /**
     * Makes the camera whose camera SSID equals ssid the current pairing camera by copying its
     * record into settings. Integer capability flags become true only when they equal 1; for
     * example, a getSupportGpsLink of 0 stores false. If no entry matches, nothing is written. If
     * several match, the last one wins. Objects.equals also lets a null ssid match an entry whose
     * SSID is null.
     */
    private void saveCameraSettings(String ssid) {
        OIShareApplication app = getApp();
        SettingsStore pref = app.getPreferences();
        for (CameraInfo cameraInfo : (List<CameraInfo>) cameraList) {
            if (Objects.equals(cameraInfo.getCameraSsid(), ssid)) {
                pref.putString("str.wifi.camera.ssid", cameraInfo.getWifiSsid());
                pref.putString("str.wifi.camera.bssid", cameraInfo.getWifiBssid());
                pref.putString("str.wifi.camera.password", cameraInfo.getWifiPassword());
                pref.putInt("str.wifi.Security.Type", cameraInfo.getWifiSecurityType());
                pref.putInt("num.wifiNetId", cameraInfo.getWifiNetId());
                pref.putInt("num.stdNetIdBak", cameraInfo.getStdNetIdBak());
                pref.putString("wifiNetMode", cameraInfo.getWifiNetMode());
                pref.putString("wifiNetName", cameraInfo.getWifiNetName());
                pref.putString("str.bleName", cameraInfo.getBleName());
                pref.putString("str.blePass", cameraInfo.getBlePassword());
                pref.putString("str.bleAddress", cameraInfo.getBleAddress());
                pref.putString("str.PairingCameraName", cameraInfo.getCameraName());
                pref.putString("str.PairingCameraSsid", cameraInfo.getCameraSsid());
                pref.putBoolean("is.CameraSupportFirmup", cameraInfo.getSupportFirmup() == 1);
                pref.putBoolean("is.CameraSupportBleRelease", cameraInfo.getSupportRelease() == 1);
                pref.putBoolean("is.CameraSupportBleLocation", cameraInfo.getSupportLocation() == 1);
                pref.putBoolean("is.CameraSupportGpsLink", cameraInfo.getSupportGpsLink() == 1);
                pref.putBoolean("is.DisplayBleRemoconMessage", cameraInfo.getShowBleMessage() == 1);
                pref.putBoolean("is.wifiManualConnect", cameraInfo.getWifiManualConnect() == 1);
            }
        }
    }
    /**
     * カメラを切り替える
     * @param ssid 以下の条件を満たすSSID
     *             ・カメラ情報テーブルに登録されている
     *             ・現在登録されているカメラと異なる
     */
    private void switchCamera(final String ssid) {
        // The previous camera's remote control and Wi-Fi AP are released before the stored
        // settings are overwritten with the new camera's values.
        OIShareApplication app = getApp();

        // リモコン接続を切断
        app.releaseRemoteControl();

        // カメラからWi-Fi切断
        app.getWifiSwitcher().removeCameraAp();

        saveCameraSettings(ssid);

        DeviceLogServiceConnector connector = app.getServiceManager();
        // BLEログ取得機能停止
        if (connector.isRunningDeviceLogService()) {
            connector.stopBleService(1);
        }

        app.clearFirmDir();
    }

    /**
     * A-GPSデータが最新かどうかを表示する。
     */
    private void updateCameraModeSummary() {
        // Needs updateGpsPref to be non-null. onCreate assigns it before onResume calls this
        // method.
        boolean isAgpsDataFresh = isAgpsDataFresh();
        if (isAgpsDataFresh) {
            updateGpsPref.setSummary(R.string.settings_gps_assist_data_latest);
        } else {
            updateGpsPref.setSummary(R.string.settings_gps_assist_data_not_latest);
        }
    }

    /**
     * カメラ接続中でmaintenanceモードへの切替に対応している場合、再生モードへ切り替える
     */
    private void requestPlayMode() {
        // カメラに接続されているか
        WifiSwitcher wifiSwitcher = getApp().getWifiSwitcher();
        boolean isCameraConnected = wifiSwitcher.isConnectedToCameraAp();
        boolean isWifiPrivate = wifiSwitcher.isWifiPrivateEnabled();
        // カメラと接続されて無ければ処理しない
        if (!isCameraConnected || !isWifiPrivate) {
            return;
        }

        // 切替対象でなければ処理しない
        CgiResponseParser cameraConfig = getApp().getCameraConfig();
        // True when there is no camera configuration, or when switch_cammode does not list
        // "maintenance"; in both cases nothing is sent. For example, a configuration that offers
        // maintenance gives false, so the play request goes out.
        boolean isPlayMode = cameraConfig == null || !cameraConfig.hasCgiParam("switch_cammode", "maintenance");
        if (isPlayMode) {
            return;
        }
        // 再生モードに切り替え
        getApp().getHttpClient().request(HttpClient.cameraUrl() + "/switch_cammode.cgi?mode=play", new HttpClient.ResponseCallback() {
            @Override
            public void onError(int statusCode, Throwable throwable, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, (TAG + ".setPlayMode.onError statusCode=" + statusCode + " venderCode=" + vendorCode));
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, (TAG + ".setPlayMode.onReceive statusCode=" + statusCode));
            }

            @Override
            public String onProgress(long current, long total) {
                return null;
            }
        });
    }

    /**
     * カメラ登録状態に応じてプリファレンスの構成を変更する。
     */
    private void refreshPreferences() {
        // Reshapes the screen from stored state. It only removes items, except for the three in
        // the else branch that are removed and then added back. Because of this, anything taken
        // off an earlier call stays off for the life of this fragment.
        PreferenceGroup screen = getPreferenceScreen();
        SettingsStore pref = getApp().getPreferences();

        String pairingCameraSsid = pref.getString("str.PairingCameraSsid");
        boolean supportFirmup = pref.getBoolean("is.CameraSupportFirmup");
        boolean supportGpsLink = pref.getBoolean("is.CameraSupportGpsLink");
        int cameraCount = pref.getInt("num.registeredCameraCount");

        AppLogger.debugIfLoggable(TAG, "cameraCount = " + cameraCount);

        // 登録カメラが1台もなければ、ペアリングカメラの選択リストは引く
        if (cameraCount < 1) {
            if (cameraConnectionPref != null) {
                screen.removePreference(cameraConnectionPref);
            }
            PreferenceGroup cat = findPreference("settings.category.registeredCameraManagement");
            if (cat != null) {
                screen.removePreference(cat);
            }
        }

        // ペアリング中のカメラがなければ「登録カメラ」カテゴリを引く
        if (Utilities.isEmpty(pairingCameraSsid)) {
            Preference categoryReisterdCamera = screen.findPreference("settings.category.reisterdCamera");
            if (categoryReisterdCamera != null) {
                screen.removePreference(categoryReisterdCamera);
            }
            // バックアップ関連のカテゴリを外し、その項目は画面直下へ移す。
            PreferenceGroup cat = findPreference("settings.category.mysetBackup");
            if (cat != null) {
                // Always taking child 0 works because each removal shifts the remaining children
                // down. For example, with children A and B, A moves first and then B, and the loop
                // ends when the count reaches 0.
                while (cat.getPreferenceCount() > 0) {
                    Preference child = cat.getPreference(0);
                    cat.removePreference(child);
                    screen.addPreference(child);
                }
                screen.removePreference(cat);
            }
        } else {
            // Three items are detached and then added back only when the camera supports them, so
            // a camera switch can hide or restore them. When an item was already removed on an
            // earlier call, findPreference returns null. The field then keeps the earlier
            // reference, which is what lets it be added back later.
            PreferenceGroup category = findPreference("settings.category.reisterdCamera");
            Preference foundCameraUpdate = category.findPreference("settings.id.cameraUpdate");
            Preference foundUpdateGps = category.findPreference("settings.id.updateGps");
            Preference foundAgpsNotification = category.findPreference("settings.is.agpsNotification");

            if (foundCameraUpdate != null) {
                cameraUpdatePref = foundCameraUpdate;
                category.removePreference(cameraUpdatePref);
            }
            if (foundUpdateGps != null) {
                updateGpsPref = foundUpdateGps;
                category.removePreference(updateGpsPref);
            }
            if (foundAgpsNotification != null) {
                agpsNotificationPref = foundAgpsNotification;
                category.removePreference(agpsNotificationPref);
            }

            // Items added back go to the end of the category in the order firmware update, GPS
            // update, A-GPS notification.
            if (supportFirmup) {
                category.addPreference(cameraUpdatePref);
            }
            if (supportGpsLink) {
                category.addPreference(updateGpsPref);
                category.addPreference(agpsNotificationPref);
            }
        }
    }

    /**
     * カメラ情報テーブルにある全カメラ情報を読み込む
     * （「ペアリングカメラ」の選択肢を設定するためにSSIDと表示名だけを使う）
     */
    private void loadCameraList() {
        // Closing right after the read means cameraList is the only copy used later, for example
        // in saveCameraSettings.
        cameraRepository.open();
        cameraList = cameraRepository.getAllCameras();
        cameraRepository.close();

        // With no cameras in the table, the list entries and summary are left as they were.
        if (cameraList.isEmpty()) {
            return;
        }
        ArrayList<CharSequence> displayTextList = new ArrayList<>();
        ArrayList<String> cameraSsidList = new ArrayList<>();

        for (CameraInfo cameraInfo : (List<CameraInfo>) cameraList) {
            displayTextList.add(cameraInfo.getDisplayText());
            cameraSsidList.add(cameraInfo.getCameraSsid());
        }

        // The two arrays are parallel: entry i is the display text and value i is the camera SSID
        // for the same camera.
        cameraConnectionPref.setEntries(displayTextList.toArray(new CharSequence[0]));
        cameraConnectionPref.setEntryValues(cameraSsidList.toArray(new CharSequence[0]));

        //選択肢からデフォルトの値を設定する
        CharSequence[] displayTextArray = cameraConnectionPref.getEntries();
        // Index of the stored pairing SSID among the entry values. It is -1 when that SSID is not
        // registered, and then the list keeps its previous selection and summary.
        int selectedDefault = cameraConnectionPref.findIndexOfValue(getApp().getPreferences().getString("str.PairingCameraSsid"));
        if (selectedDefault < 0) {
            return;
        }
        CharSequence selectedDisplayText = displayTextArray[selectedDefault];
        cameraConnectionPref.setValueIndex(selectedDefault);
        cameraConnectionPref.setSummary(selectedDisplayText);
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsCameraManageActivity.onCreate");
        }

        Resources resources = getResources();

        cameraConnectionPref = findPreference("settings.id.cameraConnection");
        //リスト表示前に行う処理
        cameraConnectionPref.setPrecondition(() -> {
            boolean isConnectedCamera = getApp().getWifiSwitcher().isConnectedToCameraAp();
            int count = getApp().getPreferences().getInt("num.registeredCameraCount");
            if (count == 1) {
                return true;
            }
            if (isConnectedCamera) { //カメラ接続時表示するダイアログ
                String messageCameraConnected = getResources().getString(R.string.pref_warning_camera_connected);
                AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
                builder.setCancelable(false);
                builder.setMessage(messageCameraConnected);
                builder.setNegativeButton(R.string.btn_ok, (dialogInterface, which) -> dialogInterface.dismiss());
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Utilities.setDefaultDialogFontSize(dialog);
                return true;
            }
            return false;
        });
        // A pick whose display text equals the current summary is treated as no change. Otherwise
        // the summary is set to the new name, the camera is switched, and the screen is reshaped.
        // Returning true in every case lets the selected SSID be stored.
        cameraConnectionPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String cameraSsid = (String) newValue;
            CharSequence[] cameraNameList = cameraConnectionPref.getEntries();
            int selectedIndex = cameraConnectionPref.findIndexOfValue(cameraSsid);
            CharSequence cameraName = cameraNameList[selectedIndex];

            // カメラ切替: 選択同じ時は、処理しない。
            if (cameraConnectionPref.getSummary().toString().equals(cameraName.toString())) {
                return true;
            }
            // summaryを変更（ListPreferenceのsummaryを選択したものと同じにする）
            cameraConnectionPref.setSummary(cameraName);
            // The value at selectedIndex is the SSID that was picked, because entries and values
            // were built in parallel in loadCameraList.
            CharSequence[] cameraSsidList = cameraConnectionPref.getEntryValues();
            // カメラ切替
            switchCamera(cameraSsidList[selectedIndex].toString());
            // プリファレンス更新
            refreshPreferences();
            return true;
        });

        // Firmware update, registered-camera list and myset backup all share cameraInfoLauncher.
        // Returning from any of them runs requestPlayMode.
        cameraUpdatePref = findPreference("settings.id.cameraUpdate");
        cameraUpdatePref.setOnPreferenceClickListener(preference -> {

            // カメラアップデート画面へ遷移する。
            Intent intent = new Intent(settingsActivity, FirmupCameraInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            cameraInfoLauncher.launch(intent);

            return true;
        });

        registeredCameraManagementPref = findPreference("settings.id.registeredCameraManagement");
        registeredCameraManagementPref.setOnPreferenceClickListener(preference -> {

            // 登録カメラのリスト画面へ遷移する。
            Intent intent = new Intent(settingsActivity, CameraInfoListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            cameraInfoLauncher.launch(intent);

            return true;
        });

        mysetBackupPref = findPreference("settings.id.mysetBackup");
        mysetBackupPref.setOnPreferenceClickListener(preference -> {

            // マイセットリスト画面へ遷移する。
            Intent intent = new Intent(settingsActivity, MysetSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            cameraInfoLauncher.launch(intent);

            return true;
        });

        CheckBoxPreference autoTimeCheckBox = findPreference("settings.is.AutoTimeSetting");
        TwoStatePreference autotimeSettingPreference = autoTimeCheckBox;
        // A note is appended after a blank line to both the on and off summaries, but only when
        // both summaries exist.
        if (autotimeSettingPreference != null) {
            autotimeSettingPreference.isChecked();
            CharSequence summaryOff = autotimeSettingPreference.getSummaryOff();
            CharSequence summaryOn = autotimeSettingPreference.getSummaryOn();

            if (summaryOff != null && summaryOn != null) {
                String noteMessage = resources.getString(R.string.pref_autotime_setting_note_message);
                autotimeSettingPreference.setSummaryOff(summaryOff.toString() + "\n\n" + noteMessage);
                autotimeSettingPreference.setSummaryOn(summaryOn.toString() + "\n\n" + noteMessage);
            }
        }

        updateGpsPref = findPreference("settings.id.updateGps");
        updateGpsPref.setOnPreferenceClickListener(preference -> {
            // A-GPSアップデート画面へ遷移する。
            Intent intent = new Intent(settingsActivity, GpsAssistDataActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            gpsDataLauncher.launch(intent);
            return true;
        });

        // Must exist before onResume, because loadCameraList calls open on it.
        cameraRepository = new CameraDbAdapter(settingsActivity);

        refreshPreferences();
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The screen is reshaped before the GPS summary is set and the camera list is reloaded.
        // The list entries are rebuilt from the database on every resume.
        refreshPreferences();
        updateCameraModeSummary();
        loadCameraList();
    }

    /**
     * A-GPSデータ(AGPS_DATA_00030000) の更新日がいつなのかをタイムスタンプから判断する。
     *
     * @return boolean 本日更新されているかどうかを返す
     */
    public boolean isAgpsDataFresh() {
        // Compares the file's last-modified day with today, both formatted as yyyyMMdd in the
        // default time zone. A file written at 23:50 the previous day gives false. A missing file
        // also gives false.
        File agpsData = new File(getApp().getCacheDir().getAbsolutePath(), "AGPS_DATA_00030000");
        if (agpsData.exists()) {
            AppLogger.debug(TAG, "A-GPSデータファイルあり");
            Date agpsDataDate = new Date(agpsData.lastModified());
            Date nowDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String agpsDateString = sdf.format(agpsDataDate);
            String nowDateString = sdf.format(nowDate.getTime());
            return nowDateString.equals(agpsDateString);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see androidx.preference.PreferenceFragmentCompat#onCreatePreferences(android.os.Bundle, java.lang.String)
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.setting_camera_manage, rootKey);
    }

}
