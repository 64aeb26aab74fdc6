/*
 * Shows one recorded device log inside TrackMainActivity, either as a route on a Google map or as
 * a sensor chart, and lets the user start a camera connection for it. onResume picks a Wi-Fi path
 * and usually ends in loadLogFile. loadLogFile reads the log details, GPS points and sensor text
 * on a worker thread, then posts showLoadedLog to the main thread to choose a view mode and set up
 * the map. While the fragment is active, WeakHandler message 100 runs refreshLogInBackground every
 * 10 seconds to reload the points and redraw the start marker and path. onPause stops that chain
 * through finalizeRecording.
 */
package app.devicelog;

import gps.track.TrackParser;

import activity.ActivityDetail;

import app.gpslog.TrackLog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppLogger;
import app.util.CompleteListener;
import app.util.SettingsStore;
import app.util.Utilities;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.track.CameraConnectHelper;
import com.caldaro.oishare.track.TrackMainActivity;
import com.caldaro.oishare.track.loglist.ChartPointView;
import com.caldaro.oishare.track.loglist.TrackUtils;
import com.caldaro.oishare.view.ToastHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Depends on its host being a TrackMainActivity, because onCreate casts getActivity() to that
 * type. Many methods also read views through rootView, so they can only run after onViewCreated.
 */
public class DeviceLogFragment extends Fragment {


    /**
     * Shared by every AppLogger call in this class and in the static WeakHandler.
     */
    private static final String TAG = "e";

    // Activity
    TrackMainActivity activity = null;

    // Application
    OIShareApplication app = null;

    // ハンドラ
    private WeakHandler handler = null;

    /**
     * Set to true in onResume before loading and cleared by finalizeRecording. It gates
     * refreshLogInBackground, the main-thread half of each refresh, and the internet-error toast.
     */
    private boolean active = false;

    private View rootView = null;

    /**
     * Replaced on a worker thread by each load and each refresh, then read on the main thread by
     * the view methods, which assume it is non-null once the first load has posted back.
     */
    private ActivityDetail logFile = null;

    private boolean playServicesAvailable = false;

    private Dialog playServicesDialog = null;

    private GoogleMap map;

    private SupportMapFragment mapFragment = null;

    /**
     * Insertion-ordered map of Long keys to LatLng points, so index 0 of its entry list is the
     * first parsed point. loadLogData swaps in a new map instead of editing this one in place.
     */
    private volatile LinkedHashMap pathPoints = new LinkedHashMap();

    /**
     * lastZoom and lastBearing hold the last zoom and bearing seen by the camera listener.
     * onResume resets both to 0 so the listener starts tracking again.
     */
    private float lastZoom = 0.0f;

    private float lastBearing = 0.0f;

    /**
     * Kept so drawPath can remove the previous line before adding a new one; otherwise each
     * refresh would stack another polyline.
     */
    private Polyline  pathLine = null;

    /**
     * Kept so addStartMarker can remove the old pin before placing a new one at the first point.
     */
    private Marker startMarker = null;

    private ChartPointView chartView = null;

    private View radioGroupView = null;

    private ViewGroup mapContainer = null;

    private ViewGroup sensorContainer = null;

    private RadioButton mapModeButton = null;

    private RadioButton sensorModeButton = null;

    private RadioGroup modeGroup = null;

    /**
     * Filled by readLogText with the parsed sensor text, then read by the chart, the duration
     * warning and the sensor statistics.
     */
    private TrackLog logData = new TrackLog(null);

    /**
     * Makes the long-recording toast appear at most once for each fragment instance.
     */
    private boolean timeWarningShown = false;

    /**
     * Display density read in initControls; drawPath multiplies it by 3 to set the line width.
     */
    private float density = 1.0f;

    /**
     * Created on first use in connectCamera and reused afterwards. onStop cancels its connection
     * when the app goes to the background.
     */
    private CameraConnectHelper logRecorder = null;

    /**
     * Set in onStop when the app goes to the background. During a transfer, onResume returns early
     * unless this flag is set.
     */
    private boolean resumeRecording = false;

    /**
     * Set to 12 when the user accepts the connect-settings dialog in connectCamera. The next
     * onResume then retries connectCamera if the settings are complete, and resets this to 0 after
     * its branch.
     */
    private int pendingAction = 0;

    /**
     * Value returned by TrackLog.readDurationFromFile for the sensor file, or 0 when that file or
     * value is missing. Both TrackParser calls receive it as their second argument.
     */
    private long logId;

    /**
     * Limits the delayed internet check in updateMapStats to once per created view; onViewCreated
     * resets it.
     */
    private boolean warningShown = false;

    /**
     * True while the user has been sent to the system Wi-Fi settings. The next onResume resets the
     * default network and loads the log.
     */
    boolean wifiReconnecting = false;

    /**
     * Holds the fragment through a WeakReference, so a delayed message still in the queue does not
     * keep a discarded fragment in memory.
     */
    static class WeakHandler extends Handler {

        WeakReference fragmentRef;

        WeakHandler(DeviceLogFragment fragment, Looper looper) {
            super(looper);

            if ( AppLogger.isDebugLoggable() ) {
                AppLogger.debug(TAG, "HomeActivity#HomeHander");
            }

            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            // When the fragment has been collected, the message is dropped. No new refresh is
            // scheduled after that, because only refreshLogInBackground reschedules message 100.
            DeviceLogFragment fragment = (DeviceLogFragment)fragmentRef.get();
            if ( fragment == null ) {

                AppLogger.debugIfLoggable(TAG, "parent is null");

                return;
            }

            // Message 100 is the periodic refresh request sent by loadLogFile and
            // refreshLogInBackground; any other message is ignored.
            if ( msg.what == 100 ) {
                fragment.refreshLogInBackground();
            }
        }
    }

    /**
     * Runs three checks in order, and each failure stops the method. First, settings count as
     * complete only with an SSID plus either a password or the manual-connect flag; for example,
     * an SSID with an empty password and manual connect off opens the settings prompt. Second, the
     * GPS log file must exist, or an error dialog is shown. Third, the shared recorder, file path,
     * false and start date-time are handed to activity.confirmAndFinish.
     */
    private void connectCamera () {
        // 接続設定チェック
        SettingsStore prefs = app.getPreferences();
        String ssid = prefs.getString("str.wifi.camera.ssid");
        String password = prefs.getString("str.wifi.camera.password");
        if ( Utilities.isEmpty(ssid) ||
                ( Utilities.isEmpty(password) && !prefs.getBoolean("is.wifiManualConnect") ) ) {
            // 接続設定処理
            activity.showConfirmDialog(
                    R.string.message_camera_connect,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Setting 12 before opening the connect screen tells the next onResume
                            // to retry this method.
                            pendingAction = 12;
                            activity.showDeviceConnectDefault();
                        }
                    },
                    null);

            // Nothing is attempted now; the retry happens in onResume once the user comes back.
            return;
        }

        // ログファイル有無チェック
        String filePath = logFile.getGpsLogFilePath();
        // An empty path or a file that is missing on disk both lead to the generic error dialog,
        // which is given a null argument.
        if ( Utilities.isEmpty(filePath) ||
             !(new File(filePath).exists()) ) {

            activity.showErrorDialog(null);
            return;
        }

        // 最終処理
        String recDate = logFile.getStartDateTime();
        if ( logRecorder == null ) {
            logRecorder = new CameraConnectHelper(app);
        }
        activity.confirmAndFinish(logRecorder, filePath, false, recDate);
    }

    /**
     * 開始座標にマーカーを追加する処理
     */
    private void addStartMarker() {
        if ( AppLogger.isDebugLoggable() ) {
            AppLogger.debug(TAG, "DeviceLogActivity.addStartMarker");
        }

        // map stays null until onMapReady, and an empty path has no start point, so either case
        // makes this a no-op.
        if ( !pathPoints.isEmpty() && map != null ) {
            // 座標情報を取得
            ArrayList<Map.Entry<Long, LatLng>> entryList = new ArrayList<>(pathPoints.entrySet());
            // 座標情報から最初の座標を取得
            LatLng startMarkerLatLng = entryList.get(0).getValue();

            if ( AppLogger.isDebugLoggable() ) {
                AppLogger.debug(TAG, "startMarkerLatLng:" + startMarkerLatLng);
            }

            // マーカーを削除
            if ( startMarker != null ) {
                // Removing the old pin keeps repeated refreshes from leaving several start
                // markers.
                startMarker.remove();
            }

            // マーカー設定の用意
            MarkerOptions startMarkerOption = new MarkerOptions();
            startMarkerOption.position(startMarkerLatLng);
            startMarkerOption.title("START PIN");
            // In the Maps API, the anchor gives the fractions of the icon's width and height that
            // are placed on the coordinate.
            startMarkerOption.anchor(0.313f, 0.84f);
            startMarkerOption.icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.marker_start));

            // 再作成してマーカーの用意(残しておく設定)
            startMarker = map.addMarker(startMarkerOption);
        }
    }

    /**
     * 記録時間が長い場合の警告処理
     */
    private void checkDurationWarning() {
        // センサ表示かつ記録時間が長い場合
        if ( sensorContainer.isShown() && logData != null && !timeWarningShown ) {

            // The warning can only fire while the sensor container is shown and before it has
            // fired once. A zero or negative time span never triggers it; only a span above
            // 360000000 in TrackLog's time units does.
            long duration = logData.getEndTime() - logData.getStartTime();

            if ( 0 < duration && 360000000L < duration ) {
                // 警告トーストを表示
                String message = getResources().getString(R.string.message_time_length_warning);
                ToastHelper.makeToastWithText(getContext(), message, Toast.LENGTH_SHORT).show();
                // チェック済みにする
                timeWarningShown = true;
            }
        }
    }

    /**
     * Called from showLoadedLog on every load that has a GPS log. If Play Services is unavailable,
     * it shows Google's error dialog unless one is already showing. If it is available, it
     * dismisses any leftover dialog, adds the SupportMapFragment once into logPhotoMapFragment,
     * and requests the map. getMapAsync runs on every call, so each load sets up the map again.
     */
    private void setupMapFragment() {

        if ( AppLogger.isDebugLoggable() ) {
            AppLogger.debug(TAG,"LogCollectionPhotoMapActivity.checkGooglePlayService");
        }

        // Google　Play　Serv　ice　の状態のチェック
        int statusCode = GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(getContext());

        // 無効の場合
        if ( statusCode != ConnectionResult.SUCCESS ) {

            playServicesAvailable = false;

            // Checking for a dialog that is already showing keeps repeated loads from stacking
            // error dialogs.
            if ( playServicesDialog == null || !playServicesDialog.isShowing() ) {

                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                // Uses request code 1. The null check that follows covers a status for which no
                // dialog is returned.
                playServicesDialog = googleApiAvailability.getErrorDialog(activity, statusCode, 1);

                if ( playServicesDialog != null ) {
                    playServicesDialog.show();
                }
            }
        }
        else {
            playServicesAvailable = true;

            if ( playServicesDialog != null ) {
                playServicesDialog.dismiss();
                playServicesDialog = null;
            }
        }

        // マップの初期設定処理
        if ( playServicesAvailable ) {
            // マップフラグメントの作成
            if ( mapFragment == null ) {
                // Created only on the first successful call; later calls reuse the same fragment
                // and only request the map again.
                mapFragment = SupportMapFragment.newInstance();
                // フラグメントトランザクションを開始
                activity.getSupportFragmentManager().beginTransaction().add(
                        R.id.logPhotoMapFragment,
                        mapFragment ).commit();
            }
            // コンテキストを渡してマップを呼び出し
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // initGoogleMap clears the map and installs the camera listener, configureMap
                    // sets the map type and controls, and fitMapToPath moves the camera to the
                    // route. If that move changes zoom or bearing, the listener calls
                    // reloadMarker, which redraws the pin and line removed by clear.
                    if ( googleMap != null ) {
                        // マップの取得
                        map = googleMap;

                        // マップの表示設定
                        initGoogleMap();
                        // マップの設定
                        configureMap();

                        fitMapToPath();
                    }
                }
            });
        }
    }

    /**
     * ログデータをテキストから取得する
     *
     * @return GPSログがある場合 true
     */
    private boolean loadLogData() {

        // Runs on a worker thread. It returns false only when there is no log or no GPS path;
        // otherwise it returns true, even when parsing yields nothing.
        if ( AppLogger.isDebugLoggable() ) {
            AppLogger.debug(TAG,"DeviceLogActivity.getLogData");
        }

        if ( logFile == null || !logFile.hasGpsLogFilePath() ) {
            return false;
        }

        // Reset on every load, so a log without a sensor file uses 0 rather than a value left from
        // an earlier log.
        logId = 0;

        if ( logFile.hasSnsLogFilePath() ) {
            Long duration = TrackLog.readDurationFromFile(logFile.getSnsLogFilePath());

            if ( duration != null ) {
                logId = duration.longValue();
            }
        }

        // GPSログから座標を読み込む
        LinkedHashMap points = TrackParser.parseTimedPoints(logFile.getGpsLogFilePath(), logId);

        // When parsing returns null, the previous pathPoints stay in place and the old route is
        // drawn again.
        if ( points != null ) {
            pathPoints = new LinkedHashMap(points);
        }

        return true;
    }

    /**
     * Tries the GPS provider's last fix first and falls back to the network provider. It returns
     * null when fine-location permission is missing or neither provider has a fix.
     */
    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);

        Location location = null;

        if ( activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if ( location == null ) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        return location;
    }

    /**
     * Reads the whole sensor file into one byte array sized by available(), decodes it, trims it
     * and parses it into logData. If opening the file fails, data stays null and logData keeps its
     * earlier contents.
     */
    private void readLogText() {

        if ( !logFile.hasSnsLogFilePath() ) {
            return;
        }

        byte[] data = null;
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(
                    new FileInputStream(logFile.getSnsLogFilePath()));

            data = new byte[bis.available()];
            bis.read(data);
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( bis != null ) {
                try {
                    bis.close();
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }

        if ( data == null ) {
            return;
        }

        // The String constructor without a charset decodes with the platform default charset.
        String sbuf = new String(data).trim();

        logData.parseLog(sbuf);
    }

    /**
     * Shows the mode radio group only when both a GPS and a sensor log exist. It gives the chart
     * unit 0 for "unit_km" and 1 for any other setting, then sets view type 1. It refreshes the
     * options menu so the camera item matches the mode, and finally checks the duration warning.
     */
    private void updateLogView() {

        if ( logFile.hasGpsLogFilePath() && logFile.hasSnsLogFilePath() ) {
            radioGroupView.setVisibility(View.VISIBLE);
        }
        else {
            radioGroupView.setVisibility(View.GONE);
        }

        int unit = 0;
        // 設定単位に合わせる
        String Unit = app.getPreferences().getSettingString("settings.valUnit");
        // For example, "unit_km" keeps unit at 0, and any other stored value such as a mile
        // setting gives 1.
        if ( !Unit.equals("unit_km") ) {
            unit = 1;
        }

        chartView.setData(logData, unit);
        chartView.setViewType(1);
        // メニュー無効化
        activity.invalidateOptionsMenu();

        checkDurationWarning();
    }

    /**
     * Must run before any load posts back, because showLoadedLog, the refresh and
     * onPrepareOptionsMenu use the views found here.
     */
    private void initControls(View v) {
        AppLogger.debugIfLoggable(TAG, TAG + ".initControls");

        WindowManager wm = (WindowManager)app.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Density is the scale from dp to pixels; drawPath uses it for the line width.
        density = metrics.density;

        mapContainer = (ViewGroup)v.findViewById(R.id.mapContainer);
        sensorContainer = (ViewGroup)v.findViewById(R.id.sensorContainer);
        modeGroup = (RadioGroup)v.findViewById(R.id.modeGroup);
        mapModeButton = (RadioButton)v.findViewById(R.id.btnMap);
        sensorModeButton = (RadioButton)v.findViewById(R.id.btnSensor);

        // ラジオボタン変更イベント
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button decides the branch. The map branch refreshes the map header
                // and footer, styles the map button bold as selected, and shows the map. The
                // sensor branch does the reverse and then checks the duration warning. The map
                // container is made INVISIBLE rather than GONE, so it stays laid out and keeps the
                // size fitMapToPath reads.
                if ( mapModeButton.isChecked() ) {

                    updateMapStats();

                    mapModeButton.setBackgroundDrawable(null);
                    mapModeButton.setBackgroundResource(R.drawable.mode_map_selected);
                    mapModeButton.setTextColor(getResources().getColor(R.color.modeOn));
                    mapModeButton.setTypeface(Typeface.DEFAULT_BOLD);
                    sensorModeButton.setBackgroundDrawable(null);
                    sensorModeButton.setBackgroundResource(R.drawable.mode_sensor_selected);
                    sensorModeButton.setTextColor(getResources().getColor(R.color.modeOff));
                    sensorModeButton.setTypeface(Typeface.DEFAULT);

                    mapContainer.setVisibility(View.VISIBLE);
                    sensorContainer.setVisibility(View.GONE);
                }
                else {

                    updateSensorStats();

                    mapModeButton.setBackgroundDrawable(null);
                    mapModeButton.setBackgroundResource(R.drawable.mode_map_deselected);
                    mapModeButton.setTextColor(getResources().getColor(R.color.modeOff));
                    mapModeButton.setTypeface(Typeface.DEFAULT);
                    sensorModeButton.setBackgroundDrawable(null);
                    sensorModeButton.setBackgroundResource(R.drawable.mode_sensor_deselected);
                    sensorModeButton.setTextColor(getResources().getColor(R.color.modeOn));
                    sensorModeButton.setTypeface(Typeface.DEFAULT_BOLD);

                    mapContainer.setVisibility(View.INVISIBLE);
                    sensorContainer.setVisibility(View.VISIBLE);

                    // The sensor view has just become visible, which is the condition the warning
                    // checks.
                    checkDurationWarning();
                }

                // メニュー無効化
                activity.invalidateOptionsMenu();
            }
        });

        chartView = (ChartPointView)v.findViewById(R.id.chartPointView);
        // Found with the same id as modeGroup, so both fields point to one view.
        radioGroupView = v.findViewById(R.id.modeGroup);
        // Hidden until updateLogView or showLoadedLog shows it for logs that have both GPS and
        // sensor data.
        radioGroupView.setVisibility(View.GONE);
    }

    /**
     * Does nothing until both a map and route points exist. First it animates toward the device's
     * last known location; fitMapToPath later moves to the route.
     */
    private void initGoogleMap() {
        if ( AppLogger.isDebugLoggable() ) {
            AppLogger.debug(TAG, "DeviceLogActivity.initGoogleMap");
        }

        if ( !pathPoints.isEmpty() && map != null ) {
            // 現在位置チェック

            Location location = getLastLocation();
            if ( location != null ) {

                // 初期位置にセットする
                LatLng logCollectionLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraUpdate camera = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder().target(logCollectionLatLng).build());
                map.animateCamera(camera);

            }

            // Clearing removes every marker and polyline on the map, so the route must be drawn
            // again through the camera listener below.
            map.clear();

            // Calls reloadMarker only when zoom or bearing differs from the stored pair. If
            // nothing changed but either stored value is 0 or below, it just records the current
            // pair. For example, after onResume both are 0; a camera at zoom 15 and bearing 0
            // differs in zoom, so the route is redrawn and 15 and 0 are stored.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    //カメラ移動、ズーム等を確認

                    if ( AppLogger.isDebugLoggable() ) {
                        AppLogger.debug(TAG, "googleMap#onCameraChange");
                        AppLogger.debug(TAG, "currBearing" + lastBearing);
                        AppLogger.debug(TAG, "chngBearing" + map.getCameraPosition().bearing);
                    }
                    float currBearing = 0f;
                    float currZoomValue = 0f;
                    currBearing = map.getCameraPosition().bearing;
                    currZoomValue = map.getCameraPosition().zoom;
                    //ズーム、ベアリングが変更された場合
                    if ( lastZoom != currZoomValue || currBearing != lastBearing ) {//ズーム、ベアリングが変わった場合


                        reloadMarker();//マーカー設置の設定処理


                        lastZoom = currZoomValue;
                        lastBearing = currBearing;

                    } else if ( lastZoom <= 0 || lastBearing <= 0 ) {//ズーム、ベアリングが以前のものと同じである場合

                        lastZoom = currZoomValue;
                        lastBearing = currBearing;

                    }
                }
            });

            // 変更前の向きを記録
            lastBearing = map.getCameraPosition().bearing;
        }
    }

    private void configureMap() {

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if ( AppLogger.isDebugLoggable() ) {
                    AppLogger.debug(TAG, "googleMap#OnMapLoadedCallback");
                }
            }
        });

        // マップタイプの設定
        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        // "terrain" selects terrain tiles, "satellite" selects hybrid tiles, and any other value
        // keeps the normal map.
        String Unit = app.getPreferences().getSettingString("settings.mapType");
        if ( Unit.equals("terrain") ) {
            mapType = GoogleMap.MAP_TYPE_TERRAIN;
        }
        else if ( Unit.equals("satellite") ) {
            mapType = GoogleMap.MAP_TYPE_HYBRID;
        }

        map.setMapType(mapType);

        // 現在地表示を有効にする
        if ( activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            // The my-location layer is turned on only when fine-location permission is granted;
            // without it the layer stays off.
            map.setMyLocationEnabled(true);
        }

        UiSettings uis = map.getUiSettings();

        uis.setCompassEnabled(false);
        uis.setZoomControlsEnabled(true);
        uis.setMyLocationButtonEnabled(true);
        uis.setMapToolbarEnabled(false);
    }

    /**
     * 経路に合わせてカメラを移動
     */
    private void fitMapToPath() {
        // Runs only when a map and points exist. It frames every route point inside the map
        // container, leaving room for the top bar.
        if ( AppLogger.isDebugLoggable() ) {
            AppLogger.debug(TAG,"DeviceLogActivity.initMapLocation");
        }

        if ( !pathPoints.isEmpty() && map != null ) {

            View topLine = rootView.findViewById(R.id.topLine);
            // Returning true consumes each touch on the top bar, so touches there do not reach the
            // map beneath it.
            topLine.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Sets the map's top padding to the top bar's height, so the route framing below is
            // not hidden under the bar.
            updateMapPadding();

            // 外枠生成
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // 座標変換
            ArrayList<Map.Entry<Long, LatLng>> entryList = new ArrayList<>(pathPoints.entrySet());

            // Every point is included, so the bounds cover the whole route, including points that
            // drawPath skips.
            for ( int cnt = 0; cnt < entryList.size(); cnt++ ) {

                builder.include(entryList.get(cnt).getValue());
            }

            // 外枠取得
            LatLngBounds bounds = builder.build();

            // 外枠からカメラを作成
            RelativeLayout mapLayout = (RelativeLayout) rootView.findViewById(R.id.mapContainer);
            // Leaves a 64-pixel margin on each side. newLatLngBounds is given the container's
            // measured width and height, so those must already be laid out.
            int padding = 64;
            int width = mapLayout.getWidth();
            int height = mapLayout.getHeight();
            CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

            // カメラを移動させるイベントを発行
            map.moveCamera(camera);
        }
    }

    /**
     * If the activity already asked for a restart, clears that state and loads the log now.
     * Otherwise it shows the Wi-Fi-mode message, whose button marks a restart, sets
     * wifiReconnecting and the camera send flag, then opens Wi-Fi settings. The next onResume then
     * takes its wifiReconnecting branch.
     */
    private void confirmLogReload() {
        if ( getActivity() == null ) return;
        if ( activity.restartRequested ) {
            activity.restartRequested = false;
            wifiReconnecting = false;
            loadLogFile();
            pendingAction = 0;

        } else {
            activity.showMessageDialog(
                    getResources().getString(R.string.message_camera_set_wifimode),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            activity.restartRequested = true;
                            wifiReconnecting = true;
                            app.setCameraSendFlag(true);
                            Utilities.showWifiSettings(activity);
                        }
                    });
        }
    }

    /**
     * Clears the restart and reconnect state and loads the log at once, with no prompt.
     */
    private void resetAndReload() {
        if ( getActivity() == null ) return;
        activity.restartRequested = false;
        wifiReconnecting = false;
        loadLogFile();
        pendingAction = 0;
    }

    /**
     * Follows the same steps as confirmLogReload, using the same message and the same button
     * action.
     */
    private void confirmLogReloadAlt() {
        if ( getActivity() == null ) return;
        if ( activity.restartRequested ) {
            activity.restartRequested = false;
            wifiReconnecting = false;
            loadLogFile();
            pendingAction = 0;
        }
        else {
            activity.showMessageDialog(
                    getResources().getString(R.string.message_camera_set_wifimode),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            activity.restartRequested = true;
                            wifiReconnecting = true;
                            app.setCameraSendFlag(true);
                            Utilities.showWifiSettings(activity);
                        }
                    });
        }
    }

    /**
     * Shows a loading dialog, then does the file work on a new single-thread executor so the main
     * thread is not blocked. Loading the details, the GPS points and the sensor text happens in
     * order before the result is posted back.
     */
    private void loadLogFile() {
        AppLogger.debugIfLoggable(TAG, TAG + ".loadLogFile");

        activity.showLoadDialog(R.string.label_drawing_map);
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override public void run() {

                // バックグラウンドでログ情報を読み込む
                ActivityDetailLoader loader = new ActivityDetailLoader(app);
                ActivityDetail detail = loader.load();
                logFile = detail;

                // Load from file
                loadLogData();
                readLogText();

                // Show loaded log
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {

                        // The fragment may have been detached while the worker ran; without an
                        // activity the views must not be touched.
                        if ( getActivity() == null ) {
                            return;
                        }
                        showLoadedLog();
                        activity.hideLoadDialog();
                    }
                });

                // Schedules the first refresh 10 seconds later, and only for GPS logs. Each
                // refresh schedules the next, until finalizeRecording removes the message.
                if ( logFile.hasGpsLogFilePath() ) {
                    // 定期更新を予約
                    handler.sendEmptyMessageDelayed(100, 10 * 1000); // 10s
                }
            }
        });
    }

    /**
     * With both logs, keeps the mode the user chose and refreshes that mode's statistics. With
     * only a GPS log, it forces map mode. Otherwise it forces sensor mode and hides the selector.
     * The map is set up only when a GPS log exists.
     */
    private void showLoadedLog() {
        updateLogView();

        if ( logFile.hasGpsLogFilePath() && logFile.hasSnsLogFilePath() ) {
            modeGroup.setVisibility(View.VISIBLE);
            if ( mapModeButton.isChecked() ) {
                updateMapStats();
            } else {
                updateSensorStats();
            }
        }
        else {
            if ( logFile.hasGpsLogFilePath() ) {
                sensorContainer.setVisibility(View.GONE);
                mapContainer.setVisibility(View.VISIBLE);
                mapModeButton.setChecked(true);
                updateMapStats();
            }
            else {
                mapContainer.setVisibility(View.INVISIBLE);
                sensorContainer.setVisibility(View.VISIBLE);
                sensorModeButton.setChecked(true);
                updateSensorStats();
            }
            modeGroup.setVisibility(View.GONE);
        }

        if ( logFile.hasGpsLogFilePath() ) {
            setupMapFragment();
        }
    }

    /**
     * Skipped when inactive. The worker reloads the details and GPS points but not the sensor
     * text. The main-thread half checks active again, refreshes the map statistics in map mode,
     * and redraws the route. The next refresh is scheduled here right away rather than when the
     * worker finishes.
     */
    private void refreshLogInBackground() {
        if ( !active ) return;

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override public void run() {

                ActivityDetailLoader loader = new ActivityDetailLoader(app);
                ActivityDetail detail = loader.load();

                logFile = detail;

                // Load from file
                loadLogData();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {

                        if ( !active ) {
                            return;
                        }

                        if ( mapModeButton.isChecked() ) {
                            updateMapStats();
                        }
                        reloadMarker();
                    }
                });
            }
        });

        if ( logFile.hasGpsLogFilePath() ) {
            // 定期更新を予約
            handler.sendEmptyMessageDelayed(100, 10 * 1000); // 10s
        }
    }

    /**
     * Takes no arguments; everything the fragment shows comes from ActivityDetailLoader when it
     * loads.
     */
    public static DeviceLogFragment newInstance() {
        DeviceLogFragment fragment = new DeviceLogFragment();

        return fragment;
    }

    /**
     * Only for logs with a GPS file. It places the start pin and then the line; both do nothing
     * until the map is ready and points exist.
     */
    private void reloadMarker() {
        AppLogger.debugIfLoggable(TAG, TAG + ".reloadMarker");

        if ( logFile.hasGpsLogFilePath() ) {

            addStartMarker();
            drawPath();
        }
    }

    /**
     * Returns early until onMapReady has set map; afterwards the top padding follows the top bar's
     * current height.
     */
    private void updateMapPadding() {
        if ( map == null ) {
            return ;
        }

        View topLine = rootView.findViewById(R.id.topLine);
        int height = topLine.getHeight();
        map.setPadding(0, height, 0, 0);
    }

    /**
     * Parses the GPS file again to get the start and end times. The header shows the start time
     * followed by " - ". The footer shows the moving distance in the chosen unit and the elapsed
     * time in whole hours and minutes; for example, 5,430,000 ms becomes 5430 s, giving 1 h and 90
     * − 60 = 30 min, shown as "1h 30min".
     */
    private void updateMapStats() {

        TrackParser.GpsLogParseResult result = TrackParser.parseFile(logFile.getGpsLogFilePath(), logId);

        if ( result == null ) {
            return;
        }

        Date startTime = result.startTime;
        String dateString = TrackUtils.formatDateTimeWithSeconds(getContext(), startTime);
        TextView textView = (TextView)rootView.findViewById(R.id.txtMapHeader);
        textView.setText(dateString + " - ");

        String unitPref = app.getPreferences().getSettingString("settings.valUnit");
        // ログファイルから取得
        float distance = logFile.getMovingDistance();
        TrackUtils.Measurement m = TrackUtils.formatDistanceLong(getResources(), unitPref, distance);
        String distanceString = m.value + " " + m.unit;

        long duration = (result.endTime.getTime() - result.startTime.getTime()) / 1000;
        long hour = duration / 3600;
        long min = duration / 60 - 60 * hour;
        String durationString = hour + "h " + min + "min";

        textView = (TextView)rootView.findViewById(R.id.txtMapFooter);
        textView.setText(distanceString + "　" + durationString);

        // Schedules one connectivity check 5 seconds later, and only while the map is visible and
        // the fragment is active. warningShown stops later calls from scheduling another.
        if ( !warningShown && mapContainer.isShown() && active ) {

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    app.checkInternet(new CompleteListener() {
                        @Override
                        public void onComplete(int responseCode, byte[] responseBody) {

                            // Any response code other than 200 counts as no internet. The toast is
                            // skipped if the fragment became inactive during the check.
                            if ( 200 != responseCode ) {
                                if (active) {
                                    String message = getResources().
                                            getString(R.string.message_internet_error);

                                    ToastHelper.makeToastWithText(app, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }, 5000);

            warningShown = true;
        }
    }

    /**
     * Builds the same header and footer as the map mode, using sensor data instead. The times come
     * from logData's elapsed values. The footer value is speedMin minus speedMax, or null when
     * either is missing, formatted by formatDistanceCompact. For example, a span of 7,260,000 ms
     * becomes 7260 s, shown as "2h 1min".
     */
    private void updateSensorStats() {

        Date startDate = new Date(logData.getStartElapsed());
        Date endDate = new Date(logData.getEndElapsed());
        String dateString = TrackUtils.formatDateTimeWithSeconds(getContext(), startDate);
        TextView textView = (TextView)rootView.findViewById(R.id.txtMapHeader);
        textView.setText(dateString + " - ");

        String unitPref = app.getPreferences().getSettingString("settings.valUnit");
        Float speedMin = logData.getSpeedMin();
        Float speedMax = logData.getSpeedMax();
        Float altDiff = null;
        if ( speedMin != null && speedMax != null ) {
            altDiff = Float.valueOf(speedMin - speedMax);
        }
        TrackUtils.Measurement m = TrackUtils.formatDistanceCompact(getResources(), unitPref, altDiff);
        String distanceString = m.value + " " + m.unit;

        long duration = endDate.getTime() - startDate.getTime();

        if ( AppLogger.isDebugLoggable() ) {

            AppLogger.debug(TAG,"DeviceLogActivity.setViewStringSensor");
            AppLogger.debug(TAG,"開始gettime:" + startDate.getTime());
            AppLogger.debug(TAG,"終了gettime:" + endDate.getTime());
            AppLogger.debug(TAG,"総時間　秒:" + duration);
            AppLogger.debug(TAG,"総時間　分:" + (duration / 1000 / 60 - (duration / 1000 / 3600) * 60));
            AppLogger.debug(TAG,"総時間　時:" + duration / 1000 / 3600);
        }

        duration /= 1000;
        long hour = duration / 3600;
        long min = duration / 60 - 60 * hour;
        String durationString = hour + "h " + min + "min";

        textView = (TextView)rootView.findViewById(R.id.txtMapFooter);
        textView.setText(distanceString + "　" + durationString);
    }

    /**
     * Thins the route before drawing. The first point is always added. Each later point is added
     * only if it lies more than 20 m from the last added point, and the final point is always
     * added. For example, with A, then B 5 m from A, then C 30 m from A, B is skipped and C is
     * added.
     */
    private void drawPath() {
        if ( AppLogger.isDebugLoggable() ) {
            AppLogger.debug(TAG, "DeviceLogActivity.writePath");
        }

        if ( !pathPoints.isEmpty() && map != null ) {

            float[] results = new float[3];

            LatLng lastPoint = null;

            final PolylineOptions polylineOptions = new PolylineOptions();
            // ライン
            polylineOptions.color(0xbf007aff);
            // 線の太さ
            polylineOptions.width(3 * density);

            if ( pathLine != null ) {
                // Removing the old line prevents duplicate overlapping lines after each refresh.
                pathLine.remove();
            }

            // ログの座標取得
            ArrayList<Map.Entry<Long, LatLng>> entryList = new ArrayList<>(pathPoints.entrySet());

            for ( int cnt = 0; cnt < entryList.size(); cnt++ ) {

                LatLng currPoint = entryList.get(cnt).getValue();

                if ( null == lastPoint ) {
                    polylineOptions.add(currPoint);
                }
                else {
                    Location.distanceBetween(lastPoint.latitude, lastPoint.longitude,
                            currPoint.latitude, currPoint.longitude, results);

                    // 20mより離れていた場合追加
                    if ( 20 < results[0] ) {
                        polylineOptions.add(currPoint);
                    }
                    else if ( cnt == entryList.size() - 1 ) {
                        polylineOptions.add(currPoint);
                    }
                    else {
                        // Skipping sets no new lastPoint, so the next point is measured from the
                        // last added point rather than the skipped one.
                        continue;
                    }
                }

                lastPoint = currPoint;
            }

            pathLine = map.addPolyline(polylineOptions);
        }
    }

    /**
     * Called from onPause. Clearing active makes any refresh still running drop its main-thread
     * update. Removing message 100 ends the 10-second chain.
     */
    public void finalizeRecording() {
        AppLogger.debugIfLoggable(TAG, TAG + ".finalizeRecordingLog");

        active = false;

        if ( handler != null && handler.hasMessages(100) ) {

            handler.removeMessages(100);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debugIfLoggable(TAG, TAG + ".onCreate");

        // The cast fails for any other host activity. app comes from the host, so the host must be
        // attached before onCreate.
        activity = (TrackMainActivity)this.getActivity();
        app = activity.getOiShareApplication();

        // Uses the main looper, so the refresh message and the scheduling in
        // refreshLogInBackground run on the UI thread.
        handler = new WeakHandler(this, Looper.getMainLooper());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 1 is the camera-connect action, handled in onOptionsItemSelected and hidden in
        // sensor mode by onPrepareOptionsMenu.
        menu.add(0, 1, 0, R.string.label_connect_logdata)
                .setIcon(R.drawable.ic_camera_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onCreateView");

        return inflater.inflate(R.layout.fragment_device_log, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if ( id == 1 ) { // カメラ接続
            connectCamera();
            // Returns false even though the item was handled, after starting connectCamera.
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // 中止処理
        finalizeRecording();

        AppLogger.debugIfLoggable(TAG, TAG + ".onPause");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(1);

        // Shows the camera item only in map mode; each mode change calls invalidateOptionsMenu to
        // re-run this.
        if ( mapModeButton.isChecked() ) {
            item.setVisible(true);
        }
        else {
            item.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.debugIfLoggable(TAG, TAG + ".onResume");

        // Returning from Wi-Fi settings: restores the default network, clears the camera send
        // flag, and loads directly. It returns before pendingAction is reset.
        if ( wifiReconnecting ) {
            app.resetDefaultNetwork();
            app.setCameraSendFlag(false);
            wifiReconnecting = false;
            active = true;
            loadLogFile();

            return;
        }
        else {
            // During a transfer it returns early unless the app was sent to the background
            // (resumeRecording). In that case it hides the loading dialog and continues.
            if ( activity.isTransferring() ) {
                if ( !resumeRecording)  return;
                activity.hideLoadDialog();
            }
            resumeRecording = false;
        }

        // カメラ接続設定後の処理
        if ( 12 == pendingAction ) {
            // 接続設定チェック
            SettingsStore prefs = app.getPreferences();
            // This is the opposite of connectCamera's completeness test, so the connection is
            // retried only once SSID and password or manual connect are set. This branch loads no
            // log.
            String ssid = prefs.getString("str.wifi.camera.ssid");
            String password = prefs.getString("str.wifi.camera.password");
            if ( !Utilities.isEmpty(ssid) &&
                    ( !Utilities.isEmpty(password) || prefs.getBoolean("is.wifiManualConnect") ) ) {
                // 接続設定処理
                connectCamera();
            }
        } else {
            // Resetting both values makes the camera listener treat the first camera position as
            // new.
            lastZoom = 0.0f;
            lastBearing = 0.0f;

            active = true;



            // With manual connect, the activity checks the camera's access point and calls one of
            // three callbacks, each of which may load the log. Returning here skips the
            // pendingAction reset.
            if ( app.getPreferences().getBoolean("is.wifiManualConnect") ) {

                activity.checkEasyConnectCameraAP(() -> confirmLogReload(),
                        () -> resetAndReload(),
                        () -> confirmLogReloadAlt());

                return;
            }
            else if ( activity.isSecureWifiAvailable() && !wifiReconnecting ) {

                // When secure Wi-Fi is available, the user is offered the Wi-Fi page. Accepting
                // sets wifiReconnecting, so the next onResume loads the log.
                activity.showChoiceDialog(R.string.message_wifi_connect_camera,
                        R.string.button_wifiPage, new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                wifiReconnecting = true;
                                app.setCameraSendFlag(true);
                                activity.openWifiSettings();
                            }
                        });

                return;
            } else {
                // With no Wi-Fi step needed, the log is loaded immediately.
                wifiReconnecting = false;
                loadLogFile();
            }
        }

        // Reached after the connect retry or the immediate load, so a pending 12 triggers only one
        // retry.
        pendingAction = 0;
    }

    @Override
    public void onStop() {
        super.onStop();

        // バックグラウンドの場合
        if ( app.isBackground() ) {
            // Lets the next onResume continue past an ongoing transfer. Cancelling also stops any
            // camera connection started from the menu.
            resumeRecording = true;
            if ( logRecorder != null ) {
                logRecorder.cancelConnect();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppLogger.debugIfLoggable(TAG, TAG + ".onViewCreated");

        setHasOptionsMenu(true);

        // Kept so later methods can find the header, footer, top bar and map container.
        rootView = view;

        initControls(view);

        // Allows one connectivity check for each newly created view.
        warningShown = false;
    }
}
