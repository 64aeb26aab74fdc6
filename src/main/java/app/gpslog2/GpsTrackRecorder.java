/*
 * Records a GPS track while logging is active and can forward each accepted fix to a paired
 * Bluetooth LE camera. Location updates reach LocationUpdateCallback on the main looper.
 * saveLocation filters each fix by age, accuracy and distance, appends GGA/RMC pairs to a
 * temporary .LOG file under TempLog, and hands the fix to sendLocation, which sends a binary
 * packet on a single-thread executor. The lock object serializes controller calls, and failure
 * paths post message 10 to NotifyHandler, which calls reconnect 10 s later. While active is true,
 * WorkManager jobs tagged NOTIFY_WORK_TAG and SENSOR_WORK_TAG reschedule themselves for periodic
 * notifications and pressure sampling. startLocation must precede stopLocation, which stamps end
 * times into the headers, copies the files into GPSLog, inserts an ActivityInfo row and empties
 * TempLog; startSendLocation and stopSendLocation drive the BLE side separately.
 */
package app.gpslog2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;

import activity.ActivityDatabaseAdapter;
import activity.ActivityInfo;
import app.ble.control.BleController;
import app.ble.control.DeviceInfo;
import app.gpslog.TrackLog;
import gps.track.TrackParser;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.service.CommonWorker;
import com.caldaro.oishare.track.loglist.TrackUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Per-recording state lives in fields that startLocation, generateFileNames and
 * removeLocationClient reset, so an instance can record again after stopLocation.
 */
public class GpsTrackRecorder {
    /**
     * Assigned in the static block below; scheduleNotify enqueues its requests with this tag and
     * cancelNotifyWorker cancels them by it.
     */
    public static final String NOTIFY_WORK_TAG;

    /**
     * Tag for the chained sensor workers; cancelSensorWorker removes all pending requests carrying
     * it.
     */
    public static final String SENSOR_WORK_TAG;

    private static final String TAG = "b";

    /**
     * アプリケーションクラス
     */
    private OIShareApplication app = null;

    /**
     * 位置情報のコールバック
     */
    private LocationUpdateCallback locationCallback = null;

    /**
     * 位置情報取得クライアント
     */
    private FusedLocationProviderClient locationClient = null;
    /**
     * 最後に取得した位置情報
     */
    private Location mLastLocation = null;
    /**
     * 前回ログに保存した位置情報
     */
    private Location mPreviousLocation = null;
    /**
     * <RMC>で送信する位置情報
     */
    private Location lastSentLocation = null;

    /**
     * Bluetooth通信用のスレッド
     */
    private ExecutorService executor = null;

    /**
     * 10秒後に処理を実行するハンドラ
     */
    private NotifyHandler handler = null;

    /**
     * Bluetooth接続中？（True：接続中）
     */
    private boolean bleRunning = false;
    
    /**
     * センサーデータレコーダ
     */
    private PressureLogger sensorRecorder = null;

    /**
     * 通知カウント
     */
    private int notifyCount = 0;

    /**
     * 位置情報取得中（True:取得中）
     */
    private boolean active = false;

    /**
     * 前回保存データ(NMEA)
     */
    private String lastSavedData = null;

    /**
     * gpsTempファイル名
     */
    private String logFileName;

    /**
     * センサーログファイル名
     */
    private String snsFileName;

    /**
     * ロガー動作開始時の日付
     */
    private Date startTime;

    /**
     * <RMC>送信の排他ロック用
     */
    private Object lock = new Object();
    /*
     * レシーバーの登録ON/OFF
     */
    private boolean receiverRegistered = false;

    /**
     * Set when the first sendGpsData call after startLocation returns 0, so analytics event 26 is
     * logged at most once per recording; startLocation clears it.
     */
    private boolean rmcSent = false;

    static {
        // Both tags get the simple class name as prefix, e.g. GpsTrackRecorder_WorkTagNotify and
        // GpsTrackRecorder_WorkTagSensor, which keeps the two tag sets apart.
        String className = GpsTrackRecorder.class.getSimpleName();
        NOTIFY_WORK_TAG = className + "_WorkTagNotify";
        SENSOR_WORK_TAG = className + "_WorkTagSensor";
    }

    /**
     * コンストラクタ。アプリケーションクラス、通知メッセージをハンドルするスレッドを設定する。
     */
    public GpsTrackRecorder(OIShareApplication app){
        super();
        this.app = app;
        // Bound to the main looper, so the delayed what=10 reconnect messages run on the main
        // thread whichever thread posts them (listeners, the BLE executor or location callbacks).
        this.handler = new NotifyHandler(this, Looper.getMainLooper());

        // センサーデータレコーダ
        sensorRecorder = new PressureLogger(app);
    }

    /**
     * TempLogのGPSログとセンサーログをGPSLogへコピーしてDBに保存する。
     */
    private int saveToDatabase(){
        // Copies TempLog/<logFileName> and TempLog/<snsFileName> into GPSLog and builds an
        // ActivityInfo, first from the sensor summary and then from the parsed GPS log. It inserts
        // the row and returns its id, or -1 if any step throws; TempLog is emptied in both cases.
        AppLogger.debugIfLoggable(TAG, TAG + ".addDatabase");
        File oldlogFile = null;
        // A null or empty name leaves both the source and destination File null for that log type,
        // so its copy and its parsing are skipped.
        if (!Utilities.isEmpty(logFileName)) {
            oldlogFile = new File(app.getFilesDir().getAbsolutePath() + "/TempLog/" + logFileName);
        }
        File oldsnsFile = null;
        if (!Utilities.isEmpty(snsFileName)) {
            oldsnsFile = new File(app.getFilesDir().getAbsolutePath() + "/TempLog/" + snsFileName);
        }

        // The folder is created on demand; if it cannot be created, opening the destination stream
        // below throws and the method returns -1.
        File newDataDir = new File(app.getFilesDir(), "/GPSLog");
        if (!newDataDir.exists()) {
            AppLogger.debugIfLoggable(TAG, TAG + ".addDatabase /GPSLogフォルダなし");
            newDataDir.mkdirs();
        }

        File newlogFile = null;
        if (!Utilities.isEmpty(logFileName)) {
            newlogFile = new File(newDataDir + "/" + logFileName);
        }
        File newsnsFile = null;
        if (!Utilities.isEmpty(snsFileName)) {
            newsnsFile = new File(newDataDir + "/" + snsFileName);
        }

        int result;
        try {
            // A name that is set but whose temp file is missing makes FileInputStream throw, which
            // jumps to the outer catch and skips the database insert.
            FileChannel src = null;
            FileChannel dst = null;
            if (oldlogFile != null) {
                src = new FileInputStream(oldlogFile).getChannel();
            }
            if (newlogFile != null) {
                dst = new FileOutputStream(newlogFile).getChannel();
            }
            if (src != null && dst != null) {
                try {
                    // Copies the whole source from position 0. A transfer error is only printed
                    // and both channels are still closed, so the destination file exists and is
                    // parsed below.
                    src.transferTo(0, src.size(), dst);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    src.close();
                    dst.close();
                }
            }

            // Both channel variables are reset so the sensor-file copy starts without the already
            // closed log channels.
            src = null;
            dst = null;
            if (oldsnsFile != null) {
                src = new FileInputStream(oldsnsFile).getChannel();
            }
            if (newsnsFile != null) {
                dst = new FileOutputStream(newsnsFile).getChannel();
            }
            if (src != null && dst != null) {
                try {
                    src.transferTo(0, src.size(), dst);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    src.close();
                    dst.close();
                }
            }

            // Filled first from the .SNS summary and then from the .LOG. For the fields both
            // sources set (start times, end values, title), the GPS values are written last and
            // win whenever a .LOG file was copied.
            ActivityInfo activityInfo = new ActivityInfo();
            TrackLog snsLog = null;
            if (newsnsFile != null && newsnsFile.exists()) {
                // センサーログファイル(".SNS")を読み込む
                BufferedInputStream bis = null;
                byte[] snsByte = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(newsnsFile));
                    // The buffer is sized from available() on a freshly opened local file and
                    // filled by one read call; any exception leaves snsByte null and skips
                    // parsing.
                    snsByte = new byte[bis.available()];
                    bis.read(snsByte);
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (null != snsByte) {
                    // Decoded with the platform default charset and trimmed before TrackLog parses
                    // the text.
                    String sns_string = new String(snsByte).trim();
                    snsLog = new TrackLog(sns_string);
                    // Local times add the stored offset to the UTC milliseconds; e.g. a start of 0
                    // ms with an offset of 32,400,000 ms gives a local start nine hours later.
                    Date startTimeLocal = new Date(snsLog.getStartTime() + snsLog.getStartTimeOffset()); // タイムゾーン変換後の開始日付
                    Date endTimeLocal = new Date(snsLog.getEndTime() + snsLog.getEndTimeOffset()); // タイムゾーン変換後の終了日付
                    Date snsStartTime = new Date(snsLog.getStartTime());
                    Date snsEndTime = new Date(snsLog.getEndTime());

                    activityInfo.setSnsLogFilePath(newsnsFile.getPath());
                    // The start fields are replaced only when no start is set yet, or when the
                    // sensor log begins earlier than the existing start.
                    if (null != activityInfo.getStartDate()) {
                        if (snsStartTime.before(activityInfo.getStartDate())) {
                            activityInfo.setStartDateLocal(TrackUtils.formatTimestamp(startTimeLocal));
                            activityInfo.setStartDateTime(TrackUtils.formatTimestamp(snsStartTime));
                            activityInfo.setActivityTitle(snsLog.getTitle());
                        }
                    } else {
                        activityInfo.setStartDateLocal(TrackUtils.formatTimestamp(startTimeLocal));
                        activityInfo.setStartDateTime(TrackUtils.formatTimestamp(snsStartTime));
                        activityInfo.setActivityTitle(snsLog.getTitle());
                    }

                    // Likewise, the end fields are written only when none is set, or when the
                    // sensor log ends after the stored end.
                    if (activityInfo.getEndDateTime() != null) {
                        Date end = TrackUtils.parseTimestamp(activityInfo.getEndDateTime());
                        if (snsEndTime.after(end)) {
                            activityInfo.setGpsLogPath(TrackUtils.formatTimestamp(endTimeLocal));
                            activityInfo.setSnsLogPath(TrackUtils.formatTimestamp(snsEndTime));
                        }
                    } else {
                        activityInfo.setGpsLogPath(TrackUtils.formatTimestamp(endTimeLocal));
                        activityInfo.setSnsLogPath(TrackUtils.formatTimestamp(snsEndTime));
                    }
                    // The sensor summary values are copied straight through; the GPS section below
                    // sets a separate set of fields (speeds and moving distance), so none of these
                    // are overwritten.
                    activityInfo.setMinAltitude(snsLog.getMinAltitude());
                    activityInfo.setAvgPressure(snsLog.getAvgPressure());
                    activityInfo.setMaxTemperature(snsLog.getMaxTemperature());
                    activityInfo.setMaxAltitude(snsLog.getSpeedMin());
                    activityInfo.setMinPressure(snsLog.getMinPressure());
                    activityInfo.setMaxPressure(snsLog.getMaxPressure());
                    activityInfo.setMinTemperature(snsLog.getMinTemperature());
                    activityInfo.setAvgAltitude(snsLog.getAvgAltitude());
                    activityInfo.setAvgTemperature(snsLog.getAvgTemperature());

                    activityInfo.setTotalPlusElevation(snsLog.getTotalPlusElevation());
                    activityInfo.setMaxVerticalSpeed(snsLog.getMaxVerticalSpeed());
                    activityInfo.setTotalMinusElevation(snsLog.getTotalMinusElevation());
                    activityInfo.setTotalDistance(snsLog.getTotalDistance());

                }
            } else {
                AppLogger.debugIfLoggable(TAG, TAG + ".addDatabase SNSファイルなし");
            }

            TrackParser.GpsLogParseResult gpsLogEntity = null;
            if (newlogFile != null && newlogFile.exists()) {
                // The sensor log's duration goes to the parser when a .SNS was read; otherwise
                // null is passed.
                Long duration = null;
                if (null != snsLog) {
                    duration = snsLog.getDuration();
                }
                gpsLogEntity = TrackParser.parseFile(newlogFile.getAbsolutePath(), duration);

                activityInfo.setGpsLogFilePath(newlogFile.getAbsolutePath());
                activityInfo.setStartDateLocal(TrackUtils.formatTimestamp(gpsLogEntity.startDateLocal));
                activityInfo.setStartDateTime(TrackUtils.formatTimestamp(gpsLogEntity.startDateTime));
                activityInfo.setGpsLogPath(TrackUtils.formatTimestamp(gpsLogEntity.endDateLocal));
                activityInfo.setSnsLogPath(TrackUtils.formatTimestamp(gpsLogEntity.endDateTime));
                activityInfo.setActivityTitle(gpsLogEntity.title);
                activityInfo.setAvgSpeed(gpsLogEntity.avgSpeed);
                activityInfo.setMovingDistance(gpsLogEntity.distance);
                activityInfo.setMaxSpeed(gpsLogEntity.maxSpeed);
                activityInfo.setAvgVerticalSpeed(gpsLogEntity.avgVerticalSpeed);
            } else {
                AppLogger.debugIfLoggable(TAG, TAG + ".addDatabase GPSファイルなし");
            }

            // タイトル名作成
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(app);
            // Default title is the two-digit sequence from countLogFiles plus the localized start
            // date; e.g. with two earlier recordings on the same day the prefix is "03", and the
            // whole string is then wrapped by the log_title_format resource.
            String defTitle = String.format(Locale.US, "%02d", countLogFiles()) + String.format("(%s)",
                    new Object[] { dateFormat.format(TrackUtils.parseTimestamp(activityInfo.getStartDateLocal())) });
            String title = this.app.getResources().getString(R.string.log_title_format, new Object[] { defTitle });

            activityInfo.setTitle(title);

            // Any exception from open or insert lands in the catch below, and the method then
            // returns -1.
            ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app);
            db.open();
            db.insert(activityInfo);
            db.close();
            // The returned value is the id held by activityInfo after insert.
            result = activityInfo.getId();
        } catch (Exception e) {
        	e.printStackTrace();
            result = -1;
        }

        // 一時ファイルの削除
        File tempLogDir = new File(app.getFilesDir(), "/TempLog");
        // Cleanup runs whether or not the insert succeeded, so the temp copies are gone after this
        // call; only plain files are deleted and subdirectories remain.
        File[] files = tempLogDir.listFiles();
        if (null != files) {
            for (File file : files) {
                AppLogger.debugIfLoggable(TAG, TAG + ".addDatabase name=" + file.getAbsolutePath());
                if (file.isFile()) {
                    file.delete();
                }
            }
        }

        return result;
    }

    /**
     * 接続先のBluetoothデバイスと接続し認証を行う。
     */
    private void connectBle() {

        // Reached from detectListener once a device with its location flag on is found; nothing
        // happens unless both a stored device name and a password exist.
        AppLogger.debugIfLoggable(TAG, TAG + ".connectBle");
        // 接続先のBLEデバイス名を取得する
        SettingsStore prefs = app.getPreferences();
        String name = prefs.getString("str.bleName");
        // 接続先のBLEデバイスPWを取得する
        String passwd = prefs.getString("str.blePass");

        AppLogger.debugIfLoggable(TAG,  TAG + ".connectBle name=" + name);
        if (!Utilities.isEmpty(name) && !Utilities.isEmpty(passwd)) {

            // Bluetooth通信
            BleConnectManager manager = this.app.getRemoteControl();
            // The grant flag is cleared before connecting, so sendLocation holds packets back
            // until connectListener's success path runs startLocationGrant and that call returns
            // 0.
            mGrantOk = false;
            manager.connect(name, passwd, 0, connectListener);
            AppLogger.debugIfLoggable(TAG,  TAG + ".connectBle　接続開始");
        }
    }

    /**
     * 位置情報を取得する為の初期化処理
     */
    private void createLocationClient() {
        AppLogger.debugIfLoggable(TAG,  TAG + ".createLocationClient");
        // A client is built only when none exists; removeLocationClient nulls it, so each
        // stop/start cycle builds a fresh one.
        if (locationClient == null) {
            // Looperに属するHandlerオブジェクトを取得する。
            Handler handler = new Handler(Looper.getMainLooper());
            // メインスレッドでFusedLocationProviderClientの生成とlocationCallbackの登録をする
            handler.post(new Runnable() {
                // Runs after createLocationClient returns, because the setup is posted to the main
                // looper; locationClient stays null until this task has run.
                @Override
                public void run() {
                    // 位置情報を取得する為のクライアントの準備
                    locationClient = standin.StandInLocationClient.create(app);
                    // 位置情報要求オブジェクト
                    LocationRequest locationRequest = new LocationRequest();
                    // 通知間隔（ミリ秒）
                    locationRequest.setInterval(10 * 1000);
                    // 最速の取得間隔
                    locationRequest.setFastestInterval(5 * 1000);
                    // 位置情報を最優先にするリクエスト
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    // GPSロケーションを要求
                    locationCallback = new LocationUpdateCallback();
                    // Updates are requested every 10 s at high accuracy and accepted as often as
                    // every 5 s. With a null looper, callbacks arrive on the calling thread's
                    // looper, which here is the main thread.
                    locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                }
            });
        }
    }

    /**
     * Bluetooth接続を解除する。
     */
    private void disconnectBle() {
        // shutdownNow drops queued BLE tasks. Nulling the field makes sendGpsRmc,
        // startLocationGrant and stopLocationGrant return early until startSendLocation or
        // restartSendLocation creates a new executor.
        if (null != executor) {
            executor.shutdownNow(); /* for BLE API */
            executor = null;
        }
        mGrantOk = false;
        bleRunning = false;
        // BLEの切断
        BleConnectManager manager = app.getRemoteControl();
        // Both listeners are detached before the disconnect, so this recorder stops reacting to
        // detect and connect results until they are registered again.
        manager.removeDetectListener(detectListener);
        manager.removeConnectListener(connectListener);
        manager.disconnect();
    }

    private String nmeaChecksum(String nmeatext) {
        // NMEAのチェックサム算出
        // 算出時、'$'と'*'は除外
        int checksum = 0;
        // XORs every character after '$' up to the first '*'; e.g. for "$AB*" the result is 0x41 ^
        // 0x42 = 0x03, returned as "3" because toHexString adds no leading zero.
        for (int i = 0; i < nmeatext.length(); i++) {
            char c = nmeatext.charAt(i);
            if (c == '$') {
                continue;
            }
            if (c == '*') {
                break;
            }
            // The hex round trip gives back the character's own code, so each step is simply
            // checksum ^= c.
            String temp = Integer.toHexString(nmeatext.charAt(i));
            int ans = Integer.parseInt(temp, 16);
            checksum ^= ans;
        }
        String chksum = Integer.toHexString(checksum);
        return chksum;
    }

    /**
     * GPS位置情報送信用パケットを生成する。
     */
    private byte[] buildGpsPacket() {

        // Returns null when no fix is pending; saveLocation sets lastSentLocation for each
        // accepted fix and the send task in sendGpsRmc clears it again.
        if (lastSentLocation == null) {
            return null;
        }

        // 位置情報の取得
        final double latitude = lastSentLocation.getLatitude();
        final double longitude = lastSentLocation.getLongitude();

        int minute = 0;
        int degree = 0;
        // Minutes are scaled by 100000 and stored as a 24-bit little-endian value; e.g. latitude
        // 35.5 gives degree 35 and minute 0.5 * 60 * 100000 = 3,000,000, bytes 0xC0 0xC6 0x2D. The
        // largest minute, 5,999,999, still fits in 24 bits.
        degree = (int) Math.abs(latitude);
        minute = (int) Math.abs((Math.abs(latitude) - degree) * 60.0 * 100000.0);

        // Byte order for each axis: whole degrees, three minute bytes from low to high, then a
        // hemisphere flag where 0 means north (or east) and 1 means south (or west).
        byte[] dcmLat = new byte[]{
                (byte) degree, // mNmSndLocInfnottion[1]:緯度（度）
                (byte) (minute & 0x000000FF), // mNmSndLocInfnottion[2]:緯度（分）下位
                (byte) ((minute >> 8) & 0x000000FF), // mNmSndLocInfnottion[3]:緯度（分）
                (byte) ((minute >> 16) & 0x000000FF), // mNmSndLocInfnottion[4]:緯度（分）
                (byte) ((0.0 <= latitude) ? 0 : 1), // mNmSndLocInfnottion[5]:緯度（北緯:0　南緯:1）
        };
        minute = 0;
        degree = 0;
        // Longitude degrees reach 180, which (byte) stores as the bit pattern 0xB4.
        degree = (int) Math.abs(longitude);
        minute = (int) Math.abs((Math.abs(longitude) - degree) * 60.0 * 100000.0);

        byte[] dcmLng = new byte[]{
                (byte) degree, // mNmSndLocInfnottion[6]:経度（度）
                (byte) (minute & 0x000000FF), // mNmSndLocInfnottion[7]:経度（分）下位
                (byte) ((minute >> 8) & 0x000000FF), // mNmSndLocInfnottion[8]:経度（分）
                (byte) ((minute >> 16) & 0x000000FF), // mNmSndLocInfnottion[9]:経度（分）
                (byte) ((0.0 <= longitude) ? 0 : 1), // mNmSndLocInfnottion[10]:経度（東経:0　西経:1）
        };

        // 11 bytes in total: one mode byte, five latitude bytes, then five longitude bytes.
        byte[] mNmSndLocInfnottion = new byte[dcmLat.length + dcmLng.length + 1];

        mNmSndLocInfnottion[0] = 0x00; // GPSトランスペアレントモード(ログ無し)

        System.arraycopy(dcmLat, 0, mNmSndLocInfnottion, 1, dcmLat.length);
        System.arraycopy(dcmLng, 0, mNmSndLocInfnottion, 1 + dcmLat.length, dcmLng.length);

        return mNmSndLocInfnottion;
    }

    private int countLogFiles() {
        // Returns 1 plus the number of other GPSLog files that share the current recording's
        // yyyyMMdd prefix. A .LOG counts, and a .SNS counts only when it has no .LOG of the same
        // base name, so a pair counts once; e.g. one earlier pair plus one lone .SNS gives 3.
        AppLogger.debugIfLoggable(TAG,  TAG + ".setIndex");

        // GPSLogフォルダ上の同じ日付のLOG/SNSファイルの数から連番を算出する。

        File dir = new File(app.getFilesDir(), "/GPSLog");
        String[] datafiles = null;
        if(dir.isDirectory()){
            datafiles = dir.list(); // フォルダ配下のファイルを取得
        }else{
            datafiles = new String[0];
        }

        // saveToDatabase has already copied the current files into GPSLog, so the name.equals
        // checks below skip them and they are not counted.
        int postfix = 1;
        for(String name : datafiles){

            // 8桁数字が存在しない場合ｽｷｯﾌﾟ
            if( name == null || name.length() < 8) {
                continue;
            }

            // The first 8 characters of the stem are the yyyyMMdd part from generateLogFileName;
            // the length check above keeps shorter names out of this comparison.
            if(logFileName != null && name.startsWith(logFileName.substring(0, 8)) &&
                    name.toUpperCase().endsWith(".LOG")){
                if(name.equals(logFileName)){ // 現在処理対象のログ
                    continue;
                }
            }else if(snsFileName != null && name.startsWith(snsFileName.substring(0, 8)) &&
                    name.toUpperCase().endsWith(".SNS")
                    && !(new File(dir, name.substring(0, name.length() - 3) + "LOG").exists())){ //LOGファイルが存在しない場合、カウント
                if(name.equals(snsFileName)){ // 現在処理対象のログ
                    continue;
                }
            }else{
                continue;
            }
            // .LOGファイルか、対応する.LOGファイルが存在しない.SNSファイルを数える。
            postfix++;
        }

        // Always at least 1, which happens when GPSLog is missing, empty, or holds no other file
        // from that day.
        return postfix;
    }

    /**
     * GPSと通信するBluetoothのデバイスと再接続する。
     */
    private void reconnect(){
        // Runs from NotifyHandler 10 s after a failure. If still connected, it retries only the
        // grant; if disconnected while bleRunning is true, it restarts detection through
        // startSendLocation; otherwise sending has been stopped and nothing is done.
        AppLogger.debugIfLoggable(TAG,  TAG + ".reconnect");
        BleConnectManager manager = app.getRemoteControl();
        if(manager != null && manager.isConnected()){
            AppLogger.debugIfLoggable(TAG,  TAG + ".reconnect 接続済み");
            if(bleRunning && !mGrantOk && manager.isLocationEnabled()){
                startLocationGrant();
            }
        }else if(bleRunning) {
            // A new connection needs its own successful startLocationGrant before packets are
            // sent, so the flag is cleared first.
            mGrantOk = false;
            startSendLocation();
        }else{
            AppLogger.debugIfLoggable(TAG,  TAG + ".reconnect 既に終了済みなので何もしない");
        }
    }

    /**
     * GPSの位置情報の更新を解除し、位置情報取得用のクライアントを破棄する。
     *
     * 更新開始時：
     * createLocationClient => requestLocationUpdates
     *
     * 更新終了時
     * removeLocationClient => removeLocationUpdates
     */
    private void removeLocationClient() {
        // Posted to the main looper like createLocationClient, so the two tasks run in call order
        // on one thread.
        AppLogger.debugIfLoggable(TAG,  TAG + ".removeLocationClient");
        // Looperに属するHandlerオブジェクトを取得する。
        Handler handler = new Handler(Looper.getMainLooper());
        // メインスレッドで位置情報の更新を解除する
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Updates are removed only if both objects exist, which is the case once
                // createLocationClient's posted task has run.
                if (locationClient != null && locationCallback != null) {
                    AppLogger.debugIfLoggable(TAG,  TAG + ".removeLocationClient " + "removeLocationUpdates");
                    locationClient.removeLocationUpdates(locationCallback);
                }

                // These fields are cleared when the posted task runs, not when
                // removeLocationClient returns.
                locationClient = null;
                locationCallback = null;
                lastSentLocation = null;
                mPreviousLocation = null;
                mLastLocation = null;
            }
        });
    }

    /**
     * Synchronized on the instance, like saveLocation. A string equal to the last one written is
     * skipped, which avoids a duplicate when stopSaveLog writes the final fix again.
     */
    private synchronized void saveGpsTempLog(String data) {
        AppLogger.debugIfLoggable(TAG, TAG + ".saveGpsTempLog");
        if (null != lastSavedData && lastSavedData.equals(data)) {
            AppLogger.debugIfLoggable(TAG, TAG + ".saveGpsTempLog 前回と同じデータなので保存しない");
            return;
        }
        lastSavedData = data;

        File dir = new File(app.getFilesDir(), "/TempLog");
        if (!dir.exists()) {
            AppLogger.debugIfLoggable(TAG, TAG + ".saveGpsTempLog LOG_SAVE_PATHフォルダなし");
            dir.mkdirs();
        }

        FileOutputStream fos = null;
        try {
            // logFileName must already be set; saveLocation calls generateLogFileName before the
            // first call.
            File file = new File(dir, logFileName);
            // A new file first gets LogHeader.buildHeader(), and stopSaveLog later overwrites the
            // end time at byte offset 28 of that header.
            if (!file.isFile() || !file.exists()) {
                File path = file;
                path.createNewFile();
                AppLogger.debugIfLoggable(TAG, TAG + ".saveGpsTempLog path=" + file.getAbsolutePath());
                fos = new FileOutputStream(file.getAbsolutePath(), true);
                fos.write(LogHeader.buildHeader().getBytes(StandardCharsets.UTF_8));
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Append mode, so each call adds one GGA/RMC pair after the header and the earlier
            // pairs.
            fos = new FileOutputStream(file.getAbsolutePath(), true);
            fos.write(data.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fos = null;
            }
        }
    }

    // 位置情報をログに保存し、対応デバイスへ送信する。
    private synchronized void saveLocation(){
        // Called from each location callback right after mLastLocation is set; it decides whether
        // the fix is forwarded to the camera, written to the log, both, or neither.
        AppLogger.debugIfLoggable(TAG,  TAG + ".saveLocation");

        // 位置情報が取得出来ているかのチェック
        if (mLastLocation == null) {
            AppLogger.debugIfLoggable(TAG,  TAG + ".saveLocation 位置情報が取得出来ていません");
            return;
        }
        // 位置情報の中身をチェック(精度)
        boolean hasAccuracy = mLastLocation.hasAccuracy();
        float accuracy=mLastLocation.getAccuracy();

        long locationTime=mLastLocation.getTime();
        Date now = new Date();
        // Age is measured against the phone's clock; fixes older than 60 s are dropped, e.g. one
        // stamped 61,000 ms ago returns here.
        long diff=now.getTime()-locationTime;
        // 1分過ぎた古い位置情報は使用しない
        if (60 * 1000 < diff) {
            AppLogger.debugIfLoggable(TAG,  TAG + ".saveLocation 1分以上古い位置情報なので使用しません");
            return ;
        }

        // 前の位置情報との距離を算出
        float distance = -1;
        // distance stays -1 for the first fix of a recording, or after removeLocationClient,
        // meaning that no point has been logged yet.
        if (mPreviousLocation != null) {
            distance = mPreviousLocation.distanceTo(mLastLocation);
        }

        boolean distanceChk = false;
        // True for the first fix or any non-negative distance; it only gates sending and logging
        // below.
        if (mPreviousLocation == null || 0.0f <= distance) {
            distanceChk = true;
        }

        AppLogger.debugIfLoggable(TAG,  TAG + ".saveLocation: "
                + String.format(Locale.US,"緯度:%f 経度:%f 高度:%.1fm 方向:%.1f 精度:%.1fm 移動距離:%.2fm",
                mLastLocation.getLatitude(),
                mLastLocation.getLongitude(),
                mLastLocation.getAltitude(),
                mLastLocation.getBearing(),
                accuracy,
                distance));

        // Only fixes that report an accuracy under 150 m are used; e.g. 149.9 passes, while 150.0
        // or a fix without accuracy is ignored.
        if( hasAccuracy && (150.0F > accuracy) && distanceChk){
            // Every fix that passes is offered to the camera, including ones too close to the
            // previous point to be logged.
            lastSentLocation = mLastLocation;
            // GPSと通信するBluetoothのデバイスとMsg通信を行う。対応デバイスへのみ送信する。
            sendLocation();

            // Logging needs no previous point, or a move of more than 10 m. mPreviousLocation is
            // not updated for shorter moves, so e.g. three 4 m steps are measured from the same
            // anchor and the third (12 m) gets logged.
            if( (-1 == distance) || (10.0F < distance)){
                // gpsTempのファイル作成
                if(logFileName == null){
                    // The .LOG name is created lazily from startTime, so a recording with no
                    // accepted fix leaves logFileName null and saveToDatabase skips the GPS file.
                    generateLogFileName();
                }
                // gpsTempのファイル保存
                String messageText = locationToNmea(mLastLocation);
                saveGpsTempLog(messageText);

                // The anchor moves only when a point is actually written, so the 10 m rule above
                // always measures from the last logged point.
                mPreviousLocation = mLastLocation;
            }
        }else{
            AppLogger.debugIfLoggable(TAG,  TAG + ".sendLocation 誤差が150m以上なので何もしない");
        }
    }
    // BLEのデバイスと通信接続、BLE位置情報送信関数を実行する。対応デバイスへのみ送信する。
    private void sendLocation(){
        // While sending is off, this starts it if a capable camera is configured. While sending is
        // on, it sends the pending fix if the camera is connected, location-enabled and granted,
        // or otherwise schedules one reconnect 10 s later.
        AppLogger.debugIfLoggable(TAG,  TAG + ".sendLocation mRunningBle=" + bleRunning);
        // With bleRunning false, every accepted fix retries startSendLocation, so listener paths
        // that clear bleRunning lead to a full restart on the next fix.
        if(!bleRunning){
            SettingsStore set = app.getPreferences();
            // 接続先のBLEデバイス名を取得する
            String name = set.getString("str.bleName");
            // 接続先のカメラがBLEでの位置情報付与に対応しているか
            boolean hasLocationBleCap = set.getBoolean("is.CameraSupportBleLocation");
            if (!Utilities.isEmpty(name) && hasLocationBleCap) {
                AppLogger.debugIfLoggable(TAG,  TAG + ".sendLocation ログ記録中にBLE位置付与対応機とかんたん接続された");
                // GPSと通信するBluetoothのデバイスと通信接続を開始する。対応デバイスへのみ送信する。
                startSendLocation();
            }else{
                AppLogger.debugIfLoggable(TAG,  TAG + ".sendLocation カメラには送信しない");
            }
        }else{
            // BLEのデバイスと通信接続
            BleConnectManager manager = app.getRemoteControl();
            if (null != manager) {
                manager.getBleController();
            }

            if (null != manager && manager.isConnected() && manager.isLocationEnabled()) {

                // 位置情報が取得出来ているかのチェック
                if (mLastLocation == null) {
                    AppLogger.debugIfLoggable(TAG,  TAG + ".sendLocation 位置情報が取得出来ていません");
                }else if(!mGrantOk){ // 位置情報付与が開始されていない
                    AppLogger.debugIfLoggable(TAG,  TAG + ".sendLocation 位置情報付与開始されていない");
                }else{ // 対象カメラに位置情報を送信
                    sendGpsRmc();
                }

            }else{ // BLE未接続、または、位置情報送信のフラグがOFF
                AppLogger.debugIfLoggable(TAG,  TAG + ".sendLocation BLE未接続 or Locationフラグ" + "OFF mRunningBle=" + bleRunning);

                // hasMessages keeps at most one pending reconnect, so repeated fixes during an
                // outage do not stack retries.
                if(!handler.hasMessages(10)){
                    AppLogger.debugIfLoggable(TAG,  TAG + ".sendLocation 10秒後に再接続");
                    handler.sendEmptyMessageDelayed(10, 10000L);
                }else{
                    AppLogger.debugIfLoggable(TAG,  TAG + ".sendLocation 10秒後に再接続待機中");
                }
            }

            // BLE接続は切断しない。ロガー動作停止時に切断する。
        }
    }

    private void generateLogFileName() {
        AppLogger.debugIfLoggable(TAG,  TAG + ".setFileName");
        // Locale.US keeps the digits ASCII; yyyyMMddHHmmss gives a 14-digit stem plus .LOG, the
        // same stem as the .SNS name because both use startTime.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        this.logFileName = sdf.format(startTime) + ".LOG";
    }

    private void sendGpsRmc(){
        // The packet is built on the caller's thread from lastSentLocation. The controller call
        // runs on the BLE executor, so the location callback does not wait on the camera.
        AppLogger.debugIfLoggable(TAG,  TAG + ".setGpsRMC");

        if(null == executor){
            AppLogger.debugIfLoggable(TAG,  TAG + ".setGpsRMC RMCデータ（rmc8）送信 null == mExecutor");
            return;
        }

        // Capturing the packet before queueing means a newer fix arriving later does not change
        // the bytes of this send.
        final byte[] packet = buildGpsPacket();
        if(null == packet){
            AppLogger.debugIfLoggable(TAG,  TAG + ".setGpsRMC RMCデータnull");
            return;
        }

        executor.execute(new Runnable() {

            @Override
            public void run() {

                BleConnectManager manager = app.getRemoteControl();
                BleController controller = null;
                if(null != manager){
                    controller = manager.getBleController();
                }

                // bleRunning is checked again on the executor thread because stopSendLocation may
                // have cleared it after this task was queued.
                if(null != controller && bleRunning){ // ロガー動作開始中進む

                    if(!manager.isLocationEnabled()){
                        AppLogger.debugIfLoggable(TAG, TAG + ".setGpsRMC Location フラグがOFFなので何もしない");
                        return ;
                    }

                    int retCode = 0;
                    // lock is shared with the grant calls in startLocationGrant and
                    // stopLocationGrant, so a send and a grant change never overlap on the
                    // controller.
                    synchronized (lock){ // <RMC>送信の排他ロック
                        retCode = controller.sendGpsData(packet, 5000);
                    }
                    // lastSentLocation is cleared after every attempt, successful or not, so a
                    // failed fix is not resent; the next accepted fix replaces it.
                    AppLogger.debugIfLoggable(TAG,  TAG + ".setGpsRMC ret=" + retCode);
                    // Event 26 is logged on the first return code of 0 after startLocation resets
                    // rmcSent.
                    if (retCode == 0 && !rmcSent) {
                        rmcSent = true;
                        AnalyticsTracker tracker=AnalyticsTracker.getInstance(app);
                        tracker.logEvent(26);
                    }

                    // 送信した位置情報の削除
                    lastSentLocation = null;

                }else{ // BLE未接続、またはロガー動作停止中
                    // Reached when the manager or controller is missing or sending was stopped;
                    // the fix is left pending.
                    AppLogger.debugIfLoggable(TAG,  TAG + ".setGpsRMC RMCデータ送信 nmOlyBle=" + controller + " mRunningBle=" + bleRunning);
                }
            }
        });
    }

    private void stopLocationGrant() {
        // Queued on the executor behind any pending sends. It sends grant 0 and disconnects only
        // if bleRunning is false when it runs, which stopSendLocation ensures by clearing it
        // before the call.
        AppLogger.debugIfLoggable(TAG,  TAG + ".setLocationInfoOff");

        if (null == executor) {
            return;
        }
        // Cleared at once, so sendLocation stops forwarding fixes even before the queued task
        // runs.
        mGrantOk = false;
        executor.execute(new Runnable() {

            @Override
            public void run() {

                BleConnectManager manager = app.getRemoteControl();
                BleController controller = null;
                if (null != manager && manager.isConnected()) {
                    controller = manager.getBleController();
                }

                // センサー停止ではなく通信停止
                if(null != controller && !bleRunning){ // ロガー動作停止中中進む

                    // Runs only with a connected controller and sending stopped; otherwise the
                    // task only logs and the connection stays as it is.
                    AppLogger.debugIfLoggable(TAG,  TAG + ".setLocationInfoOff BLE_LOCATION_GRANT_END -->");
                    int retCode = 0;
                    synchronized (lock) {
                        retCode = controller.setLocationGrant(0, 5000);
                    }
                    AppLogger.debugIfLoggable(TAG,  TAG + ".setLocationInfoOff <-- BLE_LOCATION_GRANT_END ret=" + retCode);
                    // disconnectBle here runs on the executor's own thread, and it also nulls the
                    // executor field, so later grant or send calls return early.
                    synchronized (lock) {
                        // GPSと通信するBluetoothのデバイスと切断を行う。
                        disconnectBle();
                    }
                }else{
                    AppLogger.debugIfLoggable(TAG,  TAG + ".setLocationInfoOff olyBle=" + controller + " mRunningBle=" + bleRunning);
                }
            }
        });
    }

    private void startLocationGrant() {
        // Does nothing without an executor; otherwise asks the connected controller for grant 1
        // and records success in mGrantOk.
        AppLogger.debugIfLoggable(TAG,  TAG + ".setLocationInfoOn");

        if (null == executor) {
            return;
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {

                BleConnectManager manager = app.getRemoteControl();
                BleController controller = null;
                if (null != manager && manager.isConnected()) {
                    controller = manager.getBleController();
                }

                if(null != controller && bleRunning){ // ロガー動作開始中進む

                    AppLogger.debugIfLoggable(TAG,  TAG + ".setLocationInfoOn BLE_LOCATION_GRANT_START -->");
                    int retCode = 0;
                    synchronized (lock) {
                        retCode = controller.setLocationGrant(1, 5000);
                    }
                    AppLogger.debugIfLoggable(TAG,  TAG + ".setLocationInfoOn <-- BLE_LOCATION_GRANT_START ret=" + retCode);

                    // A non-zero code, or no controller in the else branch, leaves mGrantOk false
                    // and schedules reconnect, which calls this again while the device is still
                    // connected.
                    if(0==retCode){
                        mGrantOk = true;
                    }else{
                        if(!handler.hasMessages(10)){
                            handler.sendEmptyMessageDelayed(10, 10000L);
                        }

                        mGrantOk = false;
                    }
                }else{
                    AppLogger.debugIfLoggable(TAG,  TAG + ".setLocationInfoOn olyBle=" + controller + " mRunningBle=" + bleRunning);
                    if(!handler.hasMessages(10)){
                        handler.sendEmptyMessageDelayed(10, 10000L);
                    }

                    mGrantOk = false;
                }
            }
        });
    }

    private void showNotification(int notifyTime){
        // Called from the notify worker observer with the elapsed hours; if the service manager
        // reports the service is no longer running, it cancels further notify work instead of
        // posting.
        AppLogger.debugIfLoggable(TAG, TAG + ".setNotification");
        if (!(app.getServiceManager().isRunning())) {
            cancelNotifyWorker();
            return;
        }

        // 通知文
        String notifyText = app.getResources().getString(R.string.loglist_notify, notifyTime);

        String CHANNEL_ID = "Channel_RecordingLog";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(app, CHANNEL_ID);

        // "NotificationChannel"でバイブレーションなどの設定を切替える
        String channelText = app.getResources().getString(R.string.loglist_log);
        // The channel is created on every call; vibration and lights are turned off at the channel
        // level, which is where these settings take effect.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelText, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(false);
        channel.enableLights(false);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null){
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder.setChannelId(CHANNEL_ID);  // チャンネルID
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(app.getResources().getString(R.string.loglist_log));  // オプションタイトル
        bigTextStyle.bigText(notifyText);  // オプション内容
        notificationBuilder
                .setSmallIcon(R.drawable.logauto_ic_oishare_white_24dp) // 通知アイコン(必須）
                .setContentTitle(app.getResources().getString(R.string.loglist_log))  // タイトル
                .setContentText(notifyText) // 通知文(必須）
                .setColor(Color.rgb(0x55, 0xB4, 0xFF))
                .setGroup("Group_RecordingLog")
                .setStyle(bigTextStyle) ;

        Notification notification = notificationBuilder.build();
        NotificationManager notificationGroupRecordingLog = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id Integer.MAX_VALUE - 4 makes each notification replace the previous one
        // instead of stacking.
        notificationGroupRecordingLog.notify(Integer.MAX_VALUE - 4, notification);

    }

    private void generateSnsFileName() {
        AppLogger.debugIfLoggable(TAG, TAG + ".setFileName");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // snsFileName is assigned only on devices with a pressure sensor; otherwise it is left
        // unchanged, and the file helpers treat null or empty as no sensor log.
        if (PressureLogger.hasPressureSensor(this.app)) {
            this.snsFileName = sdf.format(this.startTime) + ".SNS";
        }
    }

    /**
     * GPSのデータをNMEAフォーマット（GPGGA、GPRMC）に変換して返す。
     */
    private String locationToNmea(Location location) {
        // Returns null for a null location; otherwise two CRLF-terminated sentences, GGA then RMC,
        // each ending with its checksum after '*'.
        AppLogger.debugIfLoggable(TAG, TAG + ".LocationToNmea");
        if (location == null) {
            return null;
        }

        // 緯度をNMEAフォーマットに変換する
        double latitudeTmp = location.getLatitude();
        // FORMAT_MINUTES gives degrees:minutes, e.g. "35:30" for 35.5. ':' ',' and '.' are all
        // mapped to '|' and split into degrees, whole minutes and the optional fraction, which
        // defaults to "0".
        String latitudeStringTmp = Location.convert(latitudeTmp, Location.FORMAT_MINUTES);
        String[] latTmp = latitudeStringTmp.replaceAll(":", "|").replaceAll(",", "|").replaceAll("\\.", "|").split("\\|", -1);
        String latSec = "0";
        if(latTmp.length > 2){
            latSec = latTmp[2];
        }

        // Degrees and minutes are packed as dddmm.f; e.g. 35:30 becomes "03530.0", which parses to
        // 3530.0.
        String latitudeString = String.format(Locale.US, "%03d%02d.%s", Integer.valueOf(latTmp[0]).intValue(), Integer.valueOf(latTmp[1]).intValue(), latSec);
        double latitude = Double.valueOf(latitudeString).doubleValue();
        // A value between 0 and -1 converts to "-0:…", and Integer.valueOf loses that sign, so the
        // text is checked and the sign restored; e.g. -0.5 gives "-0:30" and then -30.0.
        boolean minus = latTmp[0].equals("-0");
        if (minus)
        {
            latitude *= -1.0D;
        }

        // 経度をNMEAフォーマットに変換する
        double longtitudeTmp = location.getLongitude();
        String longtitudeStringTmp = Location.convert(longtitudeTmp, Location.FORMAT_MINUTES);
        String[] longtTmp = longtitudeStringTmp.replaceAll(":", "|").replaceAll(",", "|").replaceAll("\\.", "|").split("\\|", -1);
        String longtSec = "0";
        if(longtTmp.length > 2){
            longtSec = longtTmp[2];
        }

        String longtitudeString = String.format(Locale.US, "%03d%02d.%s", Integer.valueOf(longtTmp[0]).intValue(), Integer.valueOf(longtTmp[1]).intValue(), longtSec);
        double longtitude = Double.valueOf(longtitudeString).doubleValue();
        minus = longtTmp[0].equals("-0");
        if (minus) {
            longtitude *= -1.0D;
        }

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debugIfLoggable(TAG, "location " + "latitudeTmp: " + latitudeTmp + " latitudeStringTmp: " + latitudeStringTmp + " latitudeString: " + latitudeString + " latitude: " + latitude + " longtitudeTmp: " + longtitudeTmp + " longtitudeStringTmp: " + longtitudeStringTmp + " longtitudeString: " + longtitudeString + " longtitude: " + longtitude);
        }

        // The sign becomes the hemisphere letter and only the magnitude is kept; e.g. -3530.0
        // turns into 3530.0 with "S".
        String latDirection = "N";
        if (0.0D <= latitude) {
            latDirection = "N";
        } else {
            latDirection = "S";
            latitude = 0.0D - latitude;
        }

        String longDirection = "E";
        if (0.0D <= longtitude) {
            longDirection = "E";
        } else {
            longDirection = "W";
            longtitude = 0.0D - longtitude;
        }
        try
        {
            // Formats latitude as ddmm.mmmm with exactly four fraction digits and at least four
            // integer digits, e.g. 3530.0 becomes "3530.0000".
            DecimalFormat df = new DecimalFormat();

            df.applyPattern("0");

            df.setMaximumFractionDigits(4);

            df.setMinimumFractionDigits(4);

            df.setMinimumIntegerDigits(4);

            latitudeString = df.format(Double.valueOf(latitude));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try
        {
            // Longitude uses at least five integer digits (dddmm.mmmm), e.g. 13930.5 becomes
            // "13930.5000" and 930.5 becomes "00930.5000".
            DecimalFormat df = new DecimalFormat();

            df.applyPattern("0");

            df.setMaximumFractionDigits(4);

            df.setMinimumFractionDigits(4);

            df.setMinimumIntegerDigits(5);

            longtitudeString = df.format(Double.valueOf(longtitude));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        java.text.DateFormat df = java.text.DateFormat.getTimeInstance();
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        // Both sentences carry the phone's current GMT time and date at formatting time, not the
        // fix's own timestamp.
        Date currentTime = new Date();

        // The GGA time has a millisecond field after the dot; the RMC time below uses whole
        // seconds.
        SimpleDateFormat time = new SimpleDateFormat("HHmmss.S", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat rmcTime = new SimpleDateFormat("HHmmss", Locale.US);
        rmcTime.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat date = new SimpleDateFormat("ddMMyy",Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));

        // ,と.が混在する場合があるので、,を.に変換する
        String utc = time.format(currentTime);
        String rmcUtc = rmcTime.format(currentTime);
        String dateS = date.format(currentTime);
        // DecimalFormat uses the default locale's decimal separator, so a comma (e.g. "3530,0000")
        // is turned into a dot.
        latitudeString = latitudeString.replaceAll(",", ".");
        longtitudeString = longtitudeString.replaceAll(",", ".");

        // The fields after the position are fixed: fix quality 1, zero satellites and HDOP, and
        // zero altitude. The trailing '*' marks where nmeaChecksum stops.
        String srcGGA = "$GPGGA," + utc + "," + latitudeString + "," + latDirection + "," + longtitudeString + "," + longDirection + ",1,00,00.00,0.0,M,0,M,0,*";
        // RMC uses status A, zero speed and course, and the ddMMyy GMT date.
        String srcRMC = "$GPRMC," + rmcUtc + ",A," + latitudeString + "," + latDirection + "," + longtitudeString + "," + longDirection + ",000.0,000.0," + dateS + ",00,*";

        String sumGGA=this.nmeaChecksum(srcGGA);
        String sumRMC=this.nmeaChecksum(srcRMC);

        // The checksum is appended directly after each '*', and each sentence ends with CRLF, so
        // one call yields one GGA/RMC pair for saveGpsTempLog.
        String NMEA = srcGGA+sumGGA + "\r\n" + srcRMC+sumRMC + "\r\n";

        AppLogger.debugIfLoggable(TAG, TAG + ".LocationToNmea=\n" + NMEA);
        return NMEA;
    }

    private void generateFileNames() {
        // startTime fixes the name stem for both files of this recording.
        AppLogger.debugIfLoggable(TAG,  TAG + ".setFileName");
        // 開始時間を記憶
        startTime = new Date();
        // Nulled so the .LOG name is created only when the first fix is saved.
        logFileName = null;
        // ファイル名のセット
        generateSnsFileName();
    }

    private void scheduleNotify(int interval, int count) {
        // Chains one-shot workers: each waits interval hours, and on success shows a notification
        // for interval * notifyCount hours and schedules the next. With interval 1 and count 3,
        // notifications appear at 1, 2 and 3 hours, and then the chain ends.
        AppLogger.debugIfLoggable(TAG,  TAG + ".startNotifyWorker mActive=" + active + " mNotifyCount=" + notifyCount);

        if (!active) {
            return;
        }
        // Stops once count workers have been started; e.g. count 0 means no notification is ever
        // scheduled.
        if (count <= notifyCount) {
            AppLogger.debugIfLoggable(TAG,  TAG + ".startNotifyWorker 通知終了");
            return;
        }
        notifyCount++;

        // Pending notify work is cancelled before enqueueing, so only the newest request carries
        // the tag.
        cancelNotifyWorker();

        // メイン処理の開始をWork処理にする
        WorkRequest worker_request = new OneTimeWorkRequest.Builder(CommonWorker.class)
                .setInitialDelay(interval, TimeUnit.HOURS)
                .addTag(NOTIFY_WORK_TAG)
                .build();

        WorkManager workManager = WorkManager.getInstance(app);

        workManager.enqueue(worker_request);
        // observeForever needs no lifecycle owner, and LiveData delivers the state changes on the
        // main thread.
        workManager.getWorkInfoByIdLiveData(worker_request.getId()).observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo objects) {
                handleState(objects);
            }
            public void handleState(WorkInfo state) {
                if(null != state){
                    WorkInfo.State getState = state.getState();

                    AppLogger.debugIfLoggable(TAG,  TAG + ".startNotifyWorker getState=" + getState);

                    if(WorkInfo.State.SUCCEEDED==getState){
                        AppLogger.debugIfLoggable(TAG,  TAG + ".startNotifyWorker 正常終了 mNotifyCount=" + notifyCount);
                        // notifyCount was incremented before enqueueing, so e.g. interval 2 with
                        // the second worker finished shows 4 hours.
                        showNotification(interval * notifyCount);

                        scheduleNotify(interval, count);
                    }
                }

            }
        });
    }

    private void startSensorWorker() {
        // On each pass it calls sensorRecorder.start with the .SNS name and enqueues a 10 s
        // delayed worker. When that worker succeeds, the observer calls this method again, giving
        // a 10 s loop that ends when active is false or the work is cancelled.
        AppLogger.debugIfLoggable(TAG,  TAG + ".startSensorWorker mActive=" + active);

        if(!PressureLogger.hasPressureSensor(app)){
            AppLogger.debugIfLoggable(TAG,  TAG + ".startSensorWorker 圧力センサーをサポートしていない");
            return ;
        }

        if (!active) {
            return;
        }
        // Called only with a pressure sensor present, which is also when generateSnsFileName set
        // snsFileName.
        sensorRecorder.start(this.snsFileName);

        cancelSensorWorker();
        // メイン処理の開始をWork処理にする
        WorkRequest worker_request = new OneTimeWorkRequest.Builder(CommonWorker.class)
                .setInitialDelay(10L, TimeUnit.SECONDS)
                .addTag(SENSOR_WORK_TAG)
                .build();

        WorkManager workManager = WorkManager.getInstance(app);

        workManager.enqueue(worker_request);
        final LiveData<WorkInfo> workInfoLiveData = workManager.getWorkInfoByIdLiveData(worker_request.getId());
        workInfoLiveData.observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo objects) {
                handleState(objects);
            }
            public void handleState(WorkInfo state) {
                if(null != state){
                    WorkInfo.State getState = state.getState();

                    AppLogger.debugIfLoggable(TAG,  TAG + ".startSensorWorker getState=" + getState);

                    // The observer detaches itself once the work reaches a terminal state, so
                    // passes do not pile up observers.
                    if (getState.isFinished()) {
                        workInfoLiveData.removeObserver(this);
                    }

                    if(WorkInfo.State.SUCCEEDED==getState){
                        AppLogger.debugIfLoggable(TAG,  TAG + ".startSensorWorker 正常終了 mNotifyCount=" + notifyCount);
                        // The next pass checks active again, so stopLocation or reset ends the
                        // loop even if this worker succeeded.
                        startSensorWorker(); // 次のセンサー処理を予約する
                    }
                }
            }
        });

    }

    private void cancelNotifyWorker() {
        WorkManager.getInstance(app).cancelAllWorkByTag(NOTIFY_WORK_TAG);
    }

    private void stopSaveLog() {
        // Writes the last fix if it differs from the last logged one and is under 150 m accuracy,
        // then overwrites the end time at offset 28 in both temp headers.
        AppLogger.debugIfLoggable(TAG,  TAG + ".stopSaveLog");
        try {
            // gpsTempのNMEAログのヘッダ部の時刻の書き換え.
            String loggerName = app.getFilesDir().getAbsolutePath() + "/TempLog/" + logFileName;
            AppLogger.debugIfLoggable(TAG,  TAG + ".stopSaveLog path=" + loggerName);

            // The final fix skips saveLocation's age and 10 m distance checks; only accuracy is
            // tested.
            File file = new File(loggerName);
            // 前回と異なる位置情報
            if (file.exists() && !mLastLocation.equals(mPreviousLocation)) {
                // 位置情報の中身をチェック(精度)
                boolean hasAccuracy = mLastLocation.hasAccuracy();
                float accuracy=mLastLocation.getAccuracy();

                if(hasAccuracy && (150.0F > accuracy)){
                    String messageText = locationToNmea(mLastLocation);
                    saveGpsTempLog(messageText);
                }
            }
            // ヘッダに終了時刻を書き込む
            RandomAccessFile randomFile = new RandomAccessFile(loggerName, "rw");
            // Byte 28 is where the end time sits in the header that LogHeader.buildHeader writes;
            // the write replaces bytes in place without shifting the NMEA data after it.
            randomFile.seek(28L); // 時刻位置確保
            randomFile.write(LogHeader.buildEndTime().getBytes(StandardCharsets.UTF_8));
            randomFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // The .SNS update has its own try, so an exception on the .LOG does not prevent it; no
            // .SNS is touched when snsFileName is empty.
            if (!Utilities.isEmpty(snsFileName)) {
                String snsFilePath = app.getFilesDir().getAbsolutePath() + "/TempLog/" + snsFileName;
                // ヘッダに終了時刻を書き込む
                RandomAccessFile randomFile = new RandomAccessFile(snsFilePath, "rw");
                randomFile.seek(28L); // 時刻位置確保
                randomFile.write(LogHeader.buildEndTime().getBytes(StandardCharsets.UTF_8));
                randomFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void cancelSensorWorker() {
        WorkManager.getInstance(app).cancelAllWorkByTag(SENSOR_WORK_TAG);
    }

    /**
     * ロガーの変数を初期化してDBに保存前の一時ログを全て削除する。
     * 圧力センサーも停止する。
     */
    public void reset(){
        // Cancels both workers, stops updates and the sensor, and empties TempLog without saving;
        // unlike stopLocation it writes no end time and inserts no row.
        cancelNotifyWorker();

        cancelSensorWorker();

        // With active false, a worker that still succeeds does not reschedule, because
        // scheduleNotify and startSensorWorker both return early.
        active = false;

        removeLocationClient();

        // TempLogに残っている一時ファイルを削除する。
        String gpsTmpPath= "/TempLog";
        File dir = new File(app.getFilesDir(), gpsTmpPath);
        File[] files = dir.listFiles();
        if(files != null)
        {
            for(File file : files){
                AppLogger.debugIfLoggable(TAG,  TAG + ".addDatabase name=" + file.getAbsolutePath());
                if(file.isFile()){
                    file.delete();
                }
            }
        }

        // The sensor is stopped after the temp files are deleted.
        sensorRecorder.stop();
    }

    public File getTempLogFile() {
        // The path is built whether or not a fix was saved, so the file may not exist.
        return new File(app.getFilesDir().getAbsolutePath() + "/TempLog/" + logFileName);
    }

    public File getSnsTempFile() {
        // null when snsFileName was never set, i.e. the device had no pressure sensor.
        if (Utilities.isEmpty(snsFileName)) {
            return null;
        }
        return new File(app.getFilesDir().getAbsolutePath() + "/TempLog/" + snsFileName);
    }

    // 再起動時に起動する
    public void restartSendLocation() {
        // Recreates the executor if needed and starts detection. It does not change bleRunning or
        // register the GPS receiver, so the listeners' next steps depend on bleRunning's current
        // value.
        AppLogger.debugIfLoggable(TAG,  TAG + ".restartSendLocation");

        // BLE次回接続用
        if (null == executor) {
            executor = Executors.newSingleThreadExecutor();
        }
        // BLEのデバイスと通信する。対応デバイスへのみ送信する。
        BleConnectManager manager = app.getRemoteControl();
        SettingsStore prefs = app.getPreferences();
        String name = prefs.getString("str.bleName");
        boolean hasLocationBleCap = prefs.getBoolean("is.CameraSupportBleLocation");
        // The same conditions as startSendLocation: a stored device name and the camera marked as
        // supporting BLE location.
        if (!Utilities.isEmpty(name) && hasLocationBleCap) {// 再接続あり
            // Results come back through detectListener, which may lead to connectBle and then
            // startLocationGrant.
            manager.startDetect(name, 10000,detectListener);
        }
    }

    /**
     * 位置情報取得の開始
     */
    public void startLocation() {
        // Order matters: the file names are set before startSensorWorker so the recorder gets the
        // new .SNS name, and active is set true before the workers because both return at once
        // while it is false.
        AppLogger.debugIfLoggable(TAG,  TAG + ".startLocation");
        // ファイル名のセット
        generateFileNames();

        // 位置情報を取得する為の初期化処理
        createLocationClient();

        // Counters and flags are reset for the new recording before any worker or fix can read
        // them.
        notifyCount = 0;
        active = true;
        rmcSent=false;

        // インターバルと回数を設定
        int interval = Integer.parseInt(app.getPreferences().getSettingValue("settings.recording.notify.interval"));
        // Both settings are stored as strings; a non-numeric value throws NumberFormatException
        // here, after location updates have already been requested and active set.
        int count = Integer.parseInt(app.getPreferences().getSettingValue("settings.recording.notify.count"));

        AppLogger.debugIfLoggable(TAG,  TAG + ".startLocation interval=" + interval + " count=" + count);

        // 通知を開始する
        scheduleNotify(interval, count);

        // センサーワーカー開始
        startSensorWorker();
    }

    // BLEのデバイスと通信接続、BLE位置情報送信関数を実行する。対応デバイスへのみ送信する。
    public void startSendLocation() {
        // Turns on camera forwarding only when a device name is stored and the camera is marked as
        // supporting BLE location; otherwise it just sets bleRunning to false.
        AppLogger.debugIfLoggable(TAG,  TAG + ".startSendLocation");

        if(null == executor){
            executor = Executors.newSingleThreadExecutor();
        }

        // 接続先のBLEデバイス名を取得する
        SettingsStore prefs = app.getPreferences();
        String name = prefs.getString("str.bleName");
        // 接続先のカメラがBLEでの位置情報付与に対応しているか
        boolean hasLocationBleCap = prefs.getBoolean("is.CameraSupportBleLocation");
        AppLogger.debugIfLoggable(TAG,  TAG + ".startSendLocation name=" + name);

        if (!Utilities.isEmpty(name) && hasLocationBleCap) {// 再接続あり

            // Set before detection so the listeners see sending as wanted and continue to connect
            // and grant.
            bleRunning = true;

            BleConnectManager manager = app.getRemoteControl();
            // The connect listener is removed before detection; connectBle passes it to
            // manager.connect again after a capable device is found.
            manager.removeConnectListener(connectListener);
            manager.startDetect(name, 10000,detectListener);

            // GPSの状態を取得するためのレシーバーを登録する
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.location.PROVIDERS_CHANGED");
            intentFilter.addAction("android.intent.action.PROVIDER_CHANGED");
            // From Android 14, registerReceiver takes an export flag; a NOT_EXPORTED receiver
            // still gets system broadcasts such as PROVIDERS_CHANGED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                app.registerReceiver(mGpsStateReceiver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else
            {
                app.registerReceiver(mGpsStateReceiver, intentFilter);
            }

            // Lets stopSendLocation unregister only after a registration has happened.
            receiverRegistered = true;
        }else{
            bleRunning = false;
        }
    }

    /**
     * GPSロガーの終了
     */
    public int stopLocation() {
        // Returns the database id from saveToDatabase, or -1 if saving failed; stopSaveLog runs
        // first, so the copied files already carry the end time.
        AppLogger.debugIfLoggable(TAG,  TAG + ".stopLocation");
        cancelNotifyWorker();

        cancelSensorWorker();

        // active false stops the notify and sensor chains from rescheduling if a worker still
        // completes.
        active = false;

        removeLocationClient();

        // 作成したテンポラリファイルのヘッダーに終了時刻を付与する
        stopSaveLog();

        // 圧力センサー停止
        sensorRecorder.stop();

        // RecordingLogにデータを保存
        return saveToDatabase();
    }

    // 位置情報送信を停止させる。
    public void stopSendLocation() {
        // Stops camera forwarding without touching location logging; the recording itself goes on
        // until stopLocation.
        AppLogger.debugIfLoggable(TAG,  TAG + ".stopSendLocation");

        // Must be false before stopLocationGrant queues its task, because that task sends grant 0
        // and disconnects only when bleRunning is false.
        bleRunning = false;
        stopLocationGrant(); // 通信停止関数を実行する。

        try {
            if(receiverRegistered){
                app.unregisterReceiver(mGpsStateReceiver);
            }
        } catch (IllegalArgumentException e) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is printed and ignored.
            e.printStackTrace();
        } finally
        {
            // Reset in finally, so the flag is false after any outcome.
            receiverRegistered = false;
        }
    }

    // BLEデバイス検索結果のリスナー
    private BleConnectManager.DetectListener detectListener = new BleConnectManager.DetectListener()
    {

        /**
         * This method is notices the result.
         * @param result  The result of detect operation.
         *                "0 : BLE_RESULT_SUCCESS"
         *                "1 : BLE_RESULT_ALREADY_CONNECTED"
         *                "2 : BLE_RESULT_NOT_FOUND"
         *                "5 : BLE_RESULT_SEARCHING"
         *                "36 : BLE_RESULT_FINALIZE"
         *                "128 : BLE_RESULT_ABNORMAL_CONDITION"
         * @param list The list of the detected DeviceInfo, if detection success.
         */
        @Override
        public void onDetectResult(int result, ArrayList list)
        {
            // Success with a location-enabled device leads to connectBle; already connected
            // retries the grant if needed; searching is only logged; not found, finalize, abnormal
            // and unknown codes schedule one reconnect 10 s later.
            AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleDetectListener result=" + result);
            switch (result) {
                case 0 : // BLE_RESULT_SUCCESS
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleDetectListener 検索成功");

                    // Only the first detected device is examined.
                    if(null != list && !list.isEmpty()){
                        DeviceInfo deviceInfo = (DeviceInfo)list.get(0);
                        if(null != deviceInfo && deviceInfo.isLocationFlagOn()){
                            connectBle();
                        }else{
                            AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleDetectListener Location フラグがOFFなので何もしない");
                            BleConnectManager manager = app.getRemoteControl();
                            // With the camera's location flag off, detection results are no longer
                            // handled and no retry is scheduled.
                            manager.removeDetectListener(detectListener);
                        }

                    }
                    break;

                case 1 : // BLE_RESULT_ALREADY_CONNECTED
                {
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleDetectListener 既に接続済み");
                    BleConnectManager manager = app.getRemoteControl();
                    // The grant is retried only while sending is wanted, not yet granted, and
                    // location is enabled on the manager.
                    if (bleRunning && !mGrantOk && manager.isLocationEnabled()) {
                        startLocationGrant();
                    }
                }
                break;

                case 2 : // BLE_RESULT_NOT_FOUND
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleDetectListener BLE_RESULT_NOT_FOUND");
                    if(!handler.hasMessages(10)){
                        handler.sendEmptyMessageDelayed(10, 10000L);
                    }
                    break;

                case 36: // BLE_RESULT_FINALIZE
                {
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleDetectListener BLE_RESULT_FINALIZE");
                    // The grant is cleared so sending waits for a fresh grant after reconnecting.
                    mGrantOk = false;
                    AppLogger.debugIfLoggable(TAG,  TAG + ".mGrantOk=" + mGrantOk);

                    if(!handler.hasMessages(10)){
                        handler.sendEmptyMessageDelayed(10, 10000L);
                    }
                }
                break;

                case 5 : // BLE_RESULT_SEARCHING
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleDetectListener 検索中");
                    break;

                case 128 : // BLE_RESULT_ABNORMAL_CONDITION
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleDetectListener BLE_RESULT_ABNORMAL_CONDITION");

                    //ここでBLEをRelease
                    app.releaseRemoteControl();

                    // reconnect reads getRemoteControl again and handles a null manager, so the
                    // retry works after the release above.
                    if(!handler.hasMessages(10)){
                        handler.sendEmptyMessageDelayed(10, 10000L);
                    }
                    break;

                default:
                    // Unknown codes are treated as failures and retried.
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleDetectListener その他 result=" + result);
                    if(!handler.hasMessages(10)){
                        handler.sendEmptyMessageDelayed(10, 10000L);
                    }
                    break;
            }
        }
    };

    /*
     * 位置情報の送受信を許可するか否かのフラグ
     */
    private boolean mGrantOk = false;

    /**
     * BLE接続結果のリスナー
     */
    private BleConnectManager.ConnectListener connectListener = new BleConnectManager.ConnectListener()
    {

        /**
         * This method is notices the connection result.
         * @param result  The result of connect operation.
         *                "0 : BLE_RESULT_SUCCESS"
         *                "6 : BLE_RESULT_CONNECTING"
         *                "5 : BLE_RESULT_SEARCHING"
         *                "36 : BLE_RESULT_FINALIZE"
         *                "1 : BLE_RESULT_ALREADY_CONNECTED"
         *                "2 : BLE_RESULT_NOT_FOUND"
         *                "3 : BLE_RESULT_DISCONNECTED"
         *                "17 : BLE_RESULT_GPS_OFF"
         *                "33 : BLE_RESULT_BLUETOOTH_OFFON"
         *                "34 : BLE_RESULT_PASSCODE_ERROR"
         *                "35 : BLE_RESULT_POWON_ERROR"
         */
        @Override
        public void onConnectResult(int result)
        {
            // Success starts the grant only while sending is wanted and otherwise disconnects.
            // Finalize, Bluetooth off/on and GPS off clear bleRunning, so the next accepted fix
            // restarts sending through startSendLocation. Not found, code 4 and disconnected
            // schedule one reconnect; passcode and power-on errors are only logged.
            switch (result) {

                case 0: // BLE_RESULT_SUCCESS
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_SUCCESS");
                    // bleRunning may have been cleared by stopSendLocation while connecting, in
                    // which case the new connection is dropped at once.
                    if(bleRunning){
                        startLocationGrant();
                    }else{
                        disconnectBle();
                    }
                    break;

                case 6: // BLE_RESULT_CONNECTING
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_CONNECTING");
                    break;

                case 5: // BLE_RESULT_SEARCHING
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_SEARCHING");
                    break;

                case 36: // BLE_RESULT_FINALIZE
                {
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_FINALIZE");
                    // With bleRunning false, reconnect does nothing, and only sendLocation's
                    // restart path brings sending back.
                    bleRunning = false;
                }
                break;

                case 1: // BLE_RESULT_ALREADY_CONNECTED
                {
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_ALREADY_CONNECTED");
                    BleConnectManager manager = app.getRemoteControl();
                    if (bleRunning && !mGrantOk && manager.isLocationEnabled()) {
                        startLocationGrant();
                    }else{
                        if(!bleRunning){
                            disconnectBle();
                        }
                    }
                }
                break;

                case 2:
                // Code 4 is handled the same way as NOT_FOUND.
                case 4:
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_NOT_FOUND");
                    if(!handler.hasMessages(10)){
                        handler.sendEmptyMessageDelayed(10, 10000L);
                    }
                    break;

                case 3: // BLE_RESULT_DISCONNECTED
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_DISCONNECTED");
                    if(!handler.hasMessages(10)){
                        handler.sendEmptyMessageDelayed(10, 10000L);
                    }
                    break;

                case 33: // BLE_RESULT_BLUETOOTH_OFFON
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_BLUETOOTH_OFFON");
                    // Like finalize, this leaves any restart to the next accepted fix through
                    // sendLocation.
                    bleRunning = false;
                    break;

                case 34: // BLE_RESULT_PASSCODE_ERROR
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_PASSCODE_ERROR");
                    break;

                case 35: // BLE_RESULT_POWON_ERROR
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_POWON_ERROR");
                    break;

                case 17: // BLE_RESULT_GPS_OFF
                    AppLogger.debugIfLoggable(TAG,  TAG + ".OlyBleConnectListener BLE_RESULT_GPS_OFF");
                    bleRunning = false;
                    break;
                default :
                    break;
            }
        }
    };

    /**
     * GPSの状態を通知するレシーバー
     */
    private BroadcastReceiver mGpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the GPS provider turns off while forwarding is on, revokes the grant and
            // disconnects. bleRunning stays true, so the reconnect paths in sendLocation and
            // reconnect still apply once fixes arrive again.
            String action = intent.getAction();
            if ("android.location.PROVIDERS_CHANGED".equals(action)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Other actions in the filter are ignored here; only PROVIDERS_CHANGED leads to a
                // check.
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                AppLogger.debugIfLoggable(TAG, TAG + ".mGpsStateReceiver isGpsEnabled=" + isGpsEnabled);
                if (!isGpsEnabled) {
                    BleConnectManager manager = app.getRemoteControl();
                    BleController olyBle = null;
                    if (null != manager && manager.isConnected()) {
                        olyBle = manager.getBleController();
                    }

                    if (null != olyBle && bleRunning) {
                        // Runs on the main thread, because the receiver was registered without a
                        // handler, and outside the executor queue.
                        olyBle.setLocationGrant(0, 5000);

                        // Cleared so sendLocation stops forwarding until a new grant succeeds.
                        mGrantOk = false;

                        manager.removeDetectListener(detectListener);
                        manager.removeConnectListener(connectListener);
                        manager.disconnect();
                    } else {
                        AppLogger.debugIfLoggable(TAG, TAG + ".mGpsStateReceiver olyBle=" + olyBle + " mRunningBle=" + bleRunning);
                    }
                }
            }
        }
    };

    /**
     * 位置情報を取得する為のクライアントのコールバック
     */
    private class LocationUpdateCallback extends LocationCallback {
        /**
         * 取得した最新の位置情報を保存/送信する
         */
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Each batch sets mLastLocation to the newest fix only; earlier fixes in the same
            // result are not processed.
            super.onLocationResult(locationResult);

            // A null result leaves mLastLocation unchanged and saves nothing.
            if(locationResult == null){
                return ;
            }

            // 位置情報を取得
            mLastLocation = locationResult.getLastLocation();
            // A non-null fix goes through saveLocation, which applies the age, accuracy and
            // distance rules.
            if( null != mLastLocation){
                String msg = String.format(Locale.US, "緯度:%f 経度:%f",
                        mLastLocation.getLatitude(), mLastLocation.getLongitude());
                AppLogger.debugIfLoggable(TAG, TAG + ".LocationCallbackEx.onLocationResult : " + msg);
                // 位置情報の保存/送信
                saveLocation();
            }
        }
    }

    /**
     * 通知メッセージをハンドルするスレッド
     */
    private class NotifyHandler extends Handler {

        /**
         * A weak reference, so a pending delayed message does not keep the recorder reachable.
         */
        WeakReference owner;

        /**
         * コンストラクタ。Looperを設定する。
         * @param loop	Looper
         */
        NotifyHandler(GpsTrackRecorder mainActivity,Looper loop){
            super(loop);
            // The owner is only used to skip handling once it has been collected.
            owner=new WeakReference(mainActivity);
        }

        /**
         * 通知メッセージの処理
         */
        @Override
        public void handleMessage(Message msg){
            // 所有者が既に解放されていれば何もしない

            GpsTrackRecorder mainActivity =(GpsTrackRecorder)owner.get();
            // If the owner has been collected, the message is dropped.
            if(mainActivity==null){
                return;
            }

            // Only what=10 is handled. The failure paths post it with a 10,000 ms delay and check
            // hasMessages(10) first, so at most one is queued.
            switch(msg.what) {
                case 10: // BLE接続に失敗すると10秒後に呼び出される。
                    // Calls the enclosing instance's reconnect on the main thread.
                    reconnect();
                    break;

                default:
                    break;
            }
        }
    }

}
