/*
 * Stores registered camera connection records in a SQLite table, one row per Wi-Fi SSID, in a
 * camera folder under the app's files directory. The constructor only creates the folder and the
 * open helper. open() must run before any query or write, because every data method uses the
 * database field it sets, and close() releases it. Adds are capped by a ten-entry limit read from
 * the settings store, and both add and remove write the table's fresh row count back under that
 * same settings key. Reads rebuild CameraInfo objects column by column, newest update date first,
 * using the column names shared from CameraTableSchema.
 */
package app.camera.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppLogger;
import app.util.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import static app.camera.store.CameraTableSchema.*;

public class CameraDbAdapter {
    private static final String TAG = "a";
    /**
     * Passed to the helper as the schema version. onUpgrade does nothing, so raising this value
     * runs no migration.
     */
    private static final int CAMERA_DATABASE_VERSION = 1;
    /**
     * Null until open() runs, and every query, insert, update and delete dereferences it.
     */
    private SQLiteDatabase database = null;
    private DatabaseHelper dbHelper = null;

    public CameraDbAdapter(final Context context) {
        AppLogger.debugIfLoggable(TAG, "CameraDBAdapter.DBAdapter");
        // mkdirs also creates any missing parent folders, so the helper can later create camera.db
        // inside this directory.
        String dbDirectory = context.getFilesDir().getPath() + "/camera";
        File file = new File(dbDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The helper gets a full file path rather than a bare name. No database file is opened or
        // created until open() asks for a writable database.
        dbHelper = new DatabaseHelper(context, dbDirectory + "/camera.db");
    }

    /**
     * Deletes the row whose SSID equals the argument; wifi_ssid is the primary key, so at most one
     * row goes. String.valueOf turns a null argument into the text null, which matches only a
     * stored SSID spelled that way.
     */
    private void deleteBySsid(final String wifiSsid) {
        database.delete(TABLE_NAME, COL_WIFI_SSID + " = ?", new String[]{String.valueOf(wifiSsid)});
    }

    /**
     * Looks up a column index cached in the map. A missing key yields -1, the same value
     * Cursor.getColumnIndex returns for an absent column, so callers test one sentinel for both
     * cases.
     */
    private int getColumnIndexFromMap(final Map recordMap, final String key) {
        Integer ret = (Integer) recordMap.get(key);
        return ret != null ? ret : -1;
    }

    /**
     * Writes all twenty fields of the record in one transaction. If an SQLException is caught,
     * setTransactionSuccessful is never reached and endTransaction rolls back. A record whose SSID
     * is already stored conflicts with the primary key; SQLiteDatabase.insert reports that by
     * returning -1 instead of throwing, so no row is added and the existing row is kept.
     */
    private void insertCamera(final CameraInfo cameraInfo) {
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(COL_WIFI_SSID, cameraInfo.getWifiSsid());
            values.put(COL_WIFI_BSSID, cameraInfo.getWifiBssid());
            values.put(COL_WIFI_PASSWORD, cameraInfo.getWifiPassword());
            values.put(COL_WIFI_SECURITY_TYPE, cameraInfo.getWifiSecurityType());
            values.put(COL_WIFI_NET_ID, cameraInfo.getWifiNetId());
            values.put(COL_STD_NET_ID_BAK, cameraInfo.getStdNetIdBak());
            values.put(COL_WIFI_NET_MODE, cameraInfo.getWifiNetMode());
            values.put(COL_WIFI_NET_NAME, cameraInfo.getWifiNetName());
            values.put(COL_BLE_NAME, cameraInfo.getBleName());
            values.put(COL_BLE_PASSWORD, cameraInfo.getBlePassword());
            values.put(COL_BLE_ADDRESS, cameraInfo.getBleAddress());
            values.put(COL_CAMERA_NAME, cameraInfo.getCameraName());
            values.put(COL_CAMERA_SSID, cameraInfo.getCameraSsid());
            values.put(COL_SUPPORT_FIRMUP, cameraInfo.getSupportFirmup());
            values.put(COL_SUPPORT_RELEASE, cameraInfo.getSupportRelease());
            values.put(COL_SUPPORT_LOCATION, cameraInfo.getSupportLocation());
            values.put(COL_SUPPORT_GPS_LINK, cameraInfo.getSupportGpsLink());
            values.put(COL_SHOW_BLE_MSG, cameraInfo.getShowBleMessage());
            values.put(COL_WIFI_MANUAL_CONNECT, cameraInfo.getWifiManualConnect());
            values.put(COL_UPDATE_DATE, cameraInfo.getUpdateDate());
            database.insert(TABLE_NAME, null, values);
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            AppLogger.debugIfLoggable(TAG, "insertCamera error:" + e.toString());
        } finally {
            // Runs on both success and failure, so the transaction begun above is always closed.
            database.endTransaction();
        }
    }

    /**
     * Closing the helper closes the database it handed out, so the adapter needs open() again
     * before further use.
     */
    public void close() {
        AppLogger.debugIfLoggable(TAG, "CameraDBAdapter.close");
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Deletes the SSID's row and stores the recounted total, so addCamera's limit sees the freed
     * slot. It then returns the remaining cameras newest first; the raw ArrayList holds the
     * CameraInfo elements built by getAllCameras.
     */
    public ArrayList removeCamera(SettingsStore settingsStore, final String wifiSsid) {
        deleteBySsid(wifiSsid);
        settingsStore.putInt("num.registeredCameraCount", countCameras());
        return getAllCameras();
    }

    /**
     * Loads every row, sorted by update_date descending, into new CameraInfo objects. Integer
     * columns are read with getInt and the date with getLong. An empty table yields an empty list.
     */
    public ArrayList<CameraInfo> getAllCameras() {
        ArrayList<CameraInfo> cameraList = new ArrayList<CameraInfo>();
        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, COL_UPDATE_DATE + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    CameraInfo cameraInfo = new CameraInfo();
                    // Indices are re-read for each row, but all rows of one cursor share the same
                    // columns, so either every row passes the check below or none does.
                    Map<String, Integer> recordMap = new HashMap<String, Integer>();
                    recordMap.put(COL_WIFI_SSID, cursor.getColumnIndex(COL_WIFI_SSID));
                    recordMap.put(COL_WIFI_BSSID, cursor.getColumnIndex(COL_WIFI_BSSID));
                    recordMap.put(COL_WIFI_PASSWORD, cursor.getColumnIndex(COL_WIFI_PASSWORD));
                    recordMap.put(COL_WIFI_SECURITY_TYPE, cursor.getColumnIndex(COL_WIFI_SECURITY_TYPE));
                    recordMap.put(COL_WIFI_NET_ID, cursor.getColumnIndex(COL_WIFI_NET_ID));
                    recordMap.put(COL_STD_NET_ID_BAK, cursor.getColumnIndex(COL_STD_NET_ID_BAK));
                    recordMap.put(COL_WIFI_NET_MODE, cursor.getColumnIndex(COL_WIFI_NET_MODE));
                    recordMap.put(COL_WIFI_NET_NAME, cursor.getColumnIndex(COL_WIFI_NET_NAME));
                    recordMap.put(COL_BLE_NAME, cursor.getColumnIndex(COL_BLE_NAME));
                    recordMap.put(COL_BLE_PASSWORD, cursor.getColumnIndex(COL_BLE_PASSWORD));
                    recordMap.put(COL_BLE_ADDRESS, cursor.getColumnIndex(COL_BLE_ADDRESS));
                    recordMap.put(COL_CAMERA_NAME, cursor.getColumnIndex(COL_CAMERA_NAME));
                    recordMap.put(COL_CAMERA_SSID, cursor.getColumnIndex(COL_CAMERA_SSID));
                    recordMap.put(COL_SUPPORT_FIRMUP, cursor.getColumnIndex(COL_SUPPORT_FIRMUP));
                    recordMap.put(COL_SUPPORT_RELEASE, cursor.getColumnIndex(COL_SUPPORT_RELEASE));
                    recordMap.put(COL_SUPPORT_LOCATION, cursor.getColumnIndex(COL_SUPPORT_LOCATION));
                    recordMap.put(COL_SUPPORT_GPS_LINK, cursor.getColumnIndex(COL_SUPPORT_GPS_LINK));
                    recordMap.put(COL_SHOW_BLE_MSG, cursor.getColumnIndex(COL_SHOW_BLE_MSG));
                    recordMap.put(COL_WIFI_MANUAL_CONNECT, cursor.getColumnIndex(COL_WIFI_MANUAL_CONNECT));
                    recordMap.put(COL_UPDATE_DATE, cursor.getColumnIndex(COL_UPDATE_DATE));
                    boolean isPassed = true;
                    // Checks every entry without stopping, so the log names each missing column. A
                    // single missing column drops the row.
                    for (Map.Entry<String, Integer> entry : recordMap.entrySet()) {
                        if (getColumnIndexFromMap(recordMap, entry.getKey()) == -1) {
                            AppLogger.debugIfLoggable(TAG, "getAllCameraInfoInfo error " + entry.getKey());
                            isPassed = false;
                        }
                    }
                    if (isPassed) {
                        AppLogger.debugIfLoggable(TAG, "getAllCameraInfoInfo success " + recordMap.toString());
                        // setWifiSsid also logs the value it receives.
                        cameraInfo.setWifiSsid(cursor.getString(getColumnIndexFromMap(recordMap, COL_WIFI_SSID)));
                        cameraInfo.setWifiBssid(cursor.getString(getColumnIndexFromMap(recordMap, COL_WIFI_BSSID)));
                        cameraInfo.setWifiPassword(cursor.getString(getColumnIndexFromMap(recordMap, COL_WIFI_PASSWORD)));
                        cameraInfo.setWifiSecurityType(cursor.getInt(getColumnIndexFromMap(recordMap, COL_WIFI_SECURITY_TYPE)));
                        cameraInfo.setWifiNetId(cursor.getInt(getColumnIndexFromMap(recordMap, COL_WIFI_NET_ID)));
                        cameraInfo.setStdNetIdBak(cursor.getInt(getColumnIndexFromMap(recordMap, COL_STD_NET_ID_BAK)));
                        cameraInfo.setWifiNetMode(cursor.getString(getColumnIndexFromMap(recordMap, COL_WIFI_NET_MODE)));
                        cameraInfo.setWifiNetName(cursor.getString(getColumnIndexFromMap(recordMap, COL_WIFI_NET_NAME)));
                        cameraInfo.setBleName(cursor.getString(getColumnIndexFromMap(recordMap, COL_BLE_NAME)));
                        cameraInfo.setBlePassword(cursor.getString(getColumnIndexFromMap(recordMap, COL_BLE_PASSWORD)));
                        cameraInfo.setBleAddress(cursor.getString(getColumnIndexFromMap(recordMap, COL_BLE_ADDRESS)));
                        cameraInfo.setCameraName(cursor.getString(getColumnIndexFromMap(recordMap, COL_CAMERA_NAME)));
                        cameraInfo.setCameraSsid(cursor.getString(getColumnIndexFromMap(recordMap, COL_CAMERA_SSID)));
                        cameraInfo.setSupportFirmup(cursor.getInt(getColumnIndexFromMap(recordMap, COL_SUPPORT_FIRMUP)));
                        cameraInfo.setSupportRelease(cursor.getInt(getColumnIndexFromMap(recordMap, COL_SUPPORT_RELEASE)));
                        cameraInfo.setSupportLocation(cursor.getInt(getColumnIndexFromMap(recordMap, COL_SUPPORT_LOCATION)));
                        cameraInfo.setSupportGpsLink(cursor.getInt(getColumnIndexFromMap(recordMap, COL_SUPPORT_GPS_LINK)));
                        cameraInfo.setShowBleMessage(cursor.getInt(getColumnIndexFromMap(recordMap, COL_SHOW_BLE_MSG)));
                        cameraInfo.setWifiManualConnect(cursor.getInt(getColumnIndexFromMap(recordMap, COL_WIFI_MANUAL_CONNECT)));
                        cameraInfo.setUpdateDate(cursor.getLong(getColumnIndexFromMap(recordMap, COL_UPDATE_DATE)));
                        cameraList.add(cameraInfo);
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return cameraList;
    }

    /**
     * Counts rows by fetching only the SSID column. An empty table gives 0 from getCount, and a
     * null cursor also leaves 0.
     */
    public int countCameras() {
        Cursor cursor = database.query(TABLE_NAME, new String[]{COL_WIFI_SSID}, null, null, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Scans every row and compares SSIDs with Objects.equals, so a null argument matches a stored
     * null. The loop stops at the first match: for stored SSIDs A, B and C and the argument B, it
     * compares A, then B, and returns true without reading C.
     */
    public boolean containsSsid(final String wifiSsid) {
        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
        boolean result = false;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int columnIndex = cursor.getColumnIndex(COL_WIFI_SSID);
                if (columnIndex != -1) {
                    result = Objects.equals(cursor.getString(columnIndex), wifiSsid);
                }
            } while (!result && cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * The limit reads the count kept in the settings store, not the table, so it holds only while
     * every add and remove goes through this class and refreshes that key. With a stored count of
     * 9 the insert runs and the count becomes 10; the next call sees 10 and does nothing. The
     * count is rewritten from the table, so an insert that added no row leaves it unchanged.
     */
    public void addCamera(SettingsStore settingsStore, final CameraInfo cameraInfo) {
        // At most 10 cameras are registered
        int registeredCameraCount = settingsStore.getInt("num.registeredCameraCount");
        if (registeredCameraCount < 10) {
            insertCamera(cameraInfo);
            settingsStore.putInt("num.registeredCameraCount", countCameras());
        }
    }

    /**
     * Returns this for chaining, or null when there is no helper. On first use,
     * getWritableDatabase creates the table through onCreate.
     */
    public CameraDbAdapter open() {
        AppLogger.debugIfLoggable(TAG, "CameraDBAdapter.open");
        if (dbHelper == null) {
            return null;
        }
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * The caller supplies values keyed by CameraTableSchema column names. Only rows matching the
     * SSID change, and a null SSID becomes the text null, as in deleteBySsid.
     */
    public void updateCamera(final String wifiSsid, ContentValues contentValues) {
        database.update(TABLE_NAME, contentValues, COL_WIFI_SSID + " = ?", new String[]{String.valueOf(wifiSsid)});
    }

    /**
     * Opens the database file at the path given by the adapter and creates the camera table when
     * the file is first created.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context, final String path) {
            super(context, path, null, CAMERA_DATABASE_VERSION);
            AppLogger.debugIfLoggable(CameraDbAdapter.TAG, "DatabaseHelper.DatabaseHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            AppLogger.debugIfLoggable(CameraDbAdapter.TAG, "DatabaseHelper.onCreate");
            try {
                // A failure here is printed and logged but not rethrown, so opening the database
                // still succeeds.
                database.execSQL(CameraTableSchema.createTableSql());
            } catch (SQLException e) {
                e.printStackTrace();
                AppLogger.debugIfLoggable(CameraDbAdapter.TAG, e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            AppLogger.debugIfLoggable(CameraDbAdapter.TAG, "DatabaseHelper.onUpgrade");
        }
    }
}
