/*
 * Wraps two Android SharedPreferences stores behind null-checked typed getters and setters.
 * appPrefs is a private named file that holds app state such as camera connection data and
 * counters. settingsPrefs is the default preference store that holds user settings. Getters on
 * appPrefs fall back to fixed values (false, -1 or null) when a key is absent, while the
 * getSetting* readers fall back to the strings in DEFAULTS. Each write commits its own editor, and
 * lists and maps are kept as one JSON string under a single key, rebuilt into a container the
 * caller supplies.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.google.gson.Gson;

public class AppSettings {

    private static final String TAG = "C";

    /**
     * Holds the fallback for each settingsPrefs key. Every value is a String, including the
     * booleans, which getSettingBoolean parses with Boolean.valueOf. A key missing here yields
     * null from getSettingString and false from getSettingBoolean.
     */
    private static final Map DEFAULTS;

    /**
     * Named private store used by the plain get/put methods, the list and map helpers, remove and
     * clearCameraConnection.
     */
    private SharedPreferences appPrefs;
    /**
     * Default preference store; only the methods with Setting in their name, getSettingsPrefs and
     * the aliases that call them touch it.
     */
    private SharedPreferences settingsPrefs;

    static {
        // Filled once when the class loads; instances only read it, so all of them share the same
        // defaults.
        DEFAULTS = new HashMap<String, Object>();
        DEFAULTS.put("settings.imgTransSize", "2048x1536");
        DEFAULTS.put("settings.movTransSize", "FullHD");
        DEFAULTS.put("settings.is.showMovie", "true");
        DEFAULTS.put("settings.is.showRaw", "false");
        DEFAULTS.put("settings.is.autoTrans", "false");
        DEFAULTS.put("settings.imgEditSize", "2048x1536");
        DEFAULTS.put("settings.imgChk", "9");
        DEFAULTS.put("settings.liveview", "speed");
        DEFAULTS.put("settings.is.timer", "true");
        DEFAULTS.put("settings.logAlertCount", "2");
        DEFAULTS.put("settings.logAlertTime", "2");
        DEFAULTS.put("settings.logInterval", "60");
        DEFAULTS.put("settings.remoconMode", "control");
        DEFAULTS.put("settings.is.halfPush", "false");
        DEFAULTS.put("settings.is.remoconSound", "true");
        DEFAULTS.put("settings.is.remoconVibe", "true");
        DEFAULTS.put("settings.imgTransThumbSize", "middle");
        DEFAULTS.put("settings.imgTransThumbOrder", "descending");
        DEFAULTS.put("settings.is.thumbAspect", "false");
        DEFAULTS.put("settings.is.showSavedFile", "true");
        DEFAULTS.put("settings.timerContTime", "2");  // 連写タイマー
        DEFAULTS.put("settings.timerMovieTime", "4"); // 動画タイマー
        DEFAULTS.put("settings.intervalCountNormal", "2");  // 単写モード　インターバル撮影撮影枚数設定
        DEFAULTS.put("settings.intervalCountCont", "10");   // 連写モード　インターバル撮影撮影枚数設定
        DEFAULTS.put("settings.intervalCountMovie", "10");  // 動画モード　インターバル動画撮影枚数設定
        DEFAULTS.put("settings.intervalTimeNormal", "0.5"); // 単写モード　インターバル撮影間隔時間設定
        DEFAULTS.put("settings.intervalTimeCont", "3");     // 連写モード　インターバル撮影間隔時間設定
        DEFAULTS.put("settings.intervalTimeMovie", "3");    // 動画モード　インターバル動画撮影間隔時間設定
        DEFAULTS.put("settings.is.sendSituation2", "false");
        DEFAULTS.put("settings.is.AutoTimeSetting", "true");
        DEFAULTS.put("settings.valUnit", "unit_km");
        DEFAULTS.put("settings.temperatureValUnit", "unit_C");
        DEFAULTS.put("settings.elevationDepthGrid", "2");
        DEFAULTS.put("settings.mapType", "map");

        DEFAULTS.put("settings.recording.notify.interval", "2"); // 記録開始/途中経過通知のインターバル
        DEFAULTS.put("settings.recording.notify.count", "2"); // 記録開始/途中経過通知の回数
        DEFAULTS.put("settings.is.agpsNotification", "true");
        DEFAULTS.put("setting.save.size", "1"); // 保存サイズ設定
        DEFAULTS.put("setting.panel.location", "1");
        DEFAULTS.put("setting.input.date", "0");
    }

    /**
     * The context is used only to open the two stores and is not kept.
     */
    public AppSettings(Context context) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "Preference");
        }
        // MODE_PRIVATE keeps the file private to this app, and the same name yields the same
        // store, so separate instances see the same data.
        appPrefs = context.getSharedPreferences("com.caldaro.oishare.preference", Context.MODE_PRIVATE);
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * カメラ接続状態をクリアする。
     */
    public void clearCameraConnection() {
        // WiFi
        SharedPreferences.Editor appEditor = appPrefs.edit();
        // All removals go into one editor and take effect together at the single commit below;
        // keys that are not present are simply skipped.
        appEditor.remove("num.wifiNetId");
        appEditor.remove("num.stdNetIdBak");
        appEditor.remove("wifiNetMode");
        appEditor.remove("wifiNetName");
        appEditor.remove("str.wifi.camera.ssid");
        appEditor.remove("str.wifi.camera.bssid");
        appEditor.remove("str.wifi.camera.password");
        appEditor.remove("str.wifi.Security.Type");

        // BLE
        appEditor.remove("str.bleName");  // Camera Name
        appEditor.remove("str.blePass");
        appEditor.remove("str.bleAddress");
        appEditor.remove("str.PairingCameraName");   // ペアリング済みカメラ名
        appEditor.remove("str.PairingCameraSsid");   // ペアリング済みSSID
        appEditor.remove("is.CameraSupportFirmup");
        appEditor.remove("is.CameraSupportBleRelease");
        appEditor.remove("is.CameraSupportBleLocation");
        appEditor.remove("is.DisplayBleRemoconMessage");
        appEditor.remove("is.CameraSupportGpsLink");
        // Only appPrefs is cleared; user settings in settingsPrefs stay as they are.
        appEditor.commit();
    }

    public boolean getBoolean(String key) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return false;
        }

        // A missing key reads as false, the same value returned for a null key, so a stored false
        // and an absent value look alike.
        Boolean def = false;
        return appPrefs.getBoolean(key, def);
    }

    public float getFloat(String key) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return -1;
        }

        float def = -1;
        return appPrefs.getFloat(key, def);
    }

    public int getInt(String key) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return -1;
        }

        // -1 is both the missing-key default and the null-key result, so a stored -1 reads the
        // same as no value.
        int def = -1;
        return appPrefs.getInt(key, def);
    }

    public long getLong(String key) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return -1;
        }

        long def = -1;
        return appPrefs.getLong(key, def);
    }

    public boolean getSettingBoolean(String key) {
        if (settingsPrefs == null || key == null) {
            AppLogger.info(TAG, "settingsPrefs or key is null. key :" + key);
            return false;
        }

        // Example: if "settings.is.showMovie" is absent from settingsPrefs, DEFAULTS gives "true"
        // and the result is true; for a key not in DEFAULTS, Boolean.valueOf(null) gives false.
        Boolean def = Boolean.valueOf((String)DEFAULTS.get(key));
        return settingsPrefs.getBoolean(key, def);
    }

    public SharedPreferences getSettingsPrefs() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "Preference.getSettingsPref");
        }
        // Returns the store object itself, so changes made through it are seen by the getSetting*
        // readers at once.
        return settingsPrefs;
    }

    public String getSettingString(String key) {
        if (settingsPrefs == null || key == null) {
            AppLogger.info(TAG, "settingsPrefs or key is null. key :" + key);
            return null;
        }

        // Only keys listed in DEFAULTS get a non-null fallback; for example "settings.logInterval"
        // reads as "60" until a value is saved.
        String def = (String)DEFAULTS.get(key);
        return settingsPrefs.getString(key, def);
    }

    public String getString(String key) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return null;
        }

        String def = null;
        // No fallback here: an absent key returns null.
        return appPrefs.getString(key, def);
    }

    /**
     * Appends the elements of the JSON array stored under key to listDst, each converted with
     * optString, without clearing listDst first. An empty or absent value, unparsable JSON or an
     * empty array leaves listDst unchanged.
     */
    public void loadStringList(String key, List listDst) {
        if (appPrefs == null || key == null || listDst == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return;
        }

        // preferenceファイルから読み込む
        String stringData = appPrefs.getString(key, "");
        if (stringData.isEmpty()) {
            return;
        }

        // 文字列からJSONに変換
        JSONArray jsonArray = null;
        // On a parse error the stack trace is printed and jsonArray stays null, which the check
        // below turns into an early return.
        try {
            jsonArray = new JSONArray(stringData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray == null || jsonArray.length() <= 0) {
            return;
        }

        // JSON→ArrayListに変換
        for (int i = 0 ; i < jsonArray.length(); i++) {
            listDst.add(jsonArray.optString(i));
        }
    }

    /**
     * Merges the JSON object stored under key into mapDst with putAll, so entries already in
     * mapDst under the same keys are overwritten and other entries are kept. Any exception,
     * including malformed JSON, is printed and swallowed.
     */
    public void loadMap(String key, Map mapDst) {
        if (appPrefs == null || key == null || mapDst == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return;
        }

        try {
            String stringData = appPrefs.getString(key, "");
            // preferenceファイルから読み込み&stringData文字列からMapに変換
            if (!stringData.isEmpty()) {
                final Gson converter = new Gson();
                // The target type is the raw HashMap class, so Gson does not enforce the
                // String,String parameters; each value is whatever Gson makes of the JSON value.
                Map tmp = (Map) converter.fromJson(stringData, new HashMap<String, String>().getClass());
                mapDst.putAll(tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Commits only when the key exists in appPrefs, so removing a missing key writes nothing and
     * logs nothing.
     */
    public void remove(String key) {
        if (key == null) {
            AppLogger.info(TAG, "key is null.");
            return;
        }

        if (!appPrefs.contains(key)) {
            return;
        }

        SharedPreferences.Editor editor = appPrefs.edit();
        editor.remove(key);
        editor.commit();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "値を削除しました。 key: " + key);
        }
    }

    public void putBoolean(String key, boolean val) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return;
        }

        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putBoolean(key, val);
        // commit persists the change synchronously before returning.
        editor.commit();
    }

    public void putFloat(String key, float val) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return;
        }

        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putFloat(key, val);
        editor.commit();
    }

    public void putInt(String key, int val) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return;
        }

        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public void putLong(String key, long val) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return;
        }

        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putLong(key, val);
        editor.commit();
    }

    public void putSettingBoolean(String key, boolean val) {
        if (settingsPrefs == null || key == null) {
            AppLogger.info(TAG, "settingsPrefs or key is null. key :" + key);
            return;
        }

        // Stores a real boolean; later reads of this key use the stored value instead of the
        // string in DEFAULTS.
        SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public void putSettingString(String key, String val) {
        if (settingsPrefs == null || key == null) {
            AppLogger.info(TAG, "settingsPrefs or key is null. key :" + key);
            return;
        }

        SharedPreferences.Editor editor = settingsPrefs.edit();
        // putString with a null val removes the key, so the next getSettingString falls back to
        // DEFAULTS.
        editor.putString(key, val);
        editor.commit();
    }

    public void putString(String key, String val) {
        if (appPrefs == null || key == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return;
        }

        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * Replaces the value under key with listSrc written as one JSON array string. Null elements
     * are skipped, but each kept element keeps its index, so ["a", null, "c"] puts "c" at index 2
     * and index 1 becomes a JSON null.
     */
    public void saveStringList(String key, List listSrc) {
        if (appPrefs == null || key == null || listSrc == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return;
        }

        JSONArray jsonArray = new JSONArray();

        // ArrayList→JSONに変換
        for (int i = 0; i < listSrc.size(); i++) {
            try {
                if (null != listSrc.get(i)) {
                    jsonArray.put(i, listSrc.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonArray.length() >= 0) {
            // 前のデータを削除（上書き）
            remove(key);
            // JSON→文字列に変換
            String stringData = jsonArray.toString();

            // preferencesに書き込み
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putString(key, stringData);
            editor.commit();
        }
    }

    /**
     * Stores mapSrc as one Gson JSON string under key, replacing any previous value; loadMap reads
     * it back.
     */
    public void saveMap(String key, Map mapSrc) {
        if (appPrefs == null || key == null || mapSrc == null) {
            AppLogger.info(TAG, "sharedPrefs or key is null. key :" + key);
            return;
        }

        try {
            if (mapSrc.size() >= 0) {
                // 前のデータを削除（上書き）
                remove(key);

                // preferencesに書き込み
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putString(key, new Gson().toJson(mapSrc));
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Names the callers use for the accessors above, on the same two stores.

    public boolean getFlag(String key) {
        return getBoolean(key);
    }

    public void setFlag(String key, boolean val) {
        putBoolean(key, val);
    }

    /**
     * Same as setFlag: writes to appPrefs, not to settingsPrefs.
     */
    public void setBoolean(String key, boolean val) {
        putBoolean(key, val);
    }

    public boolean getSettingFlag(String key) {
        return getSettingBoolean(key);
    }

    public void setSettingFlag(String key, boolean val) {
        putSettingBoolean(key, val);
    }

    public void setString(String key, String val) {
        putString(key, val);
    }

    public void setSettingString(String key, String val) {
        putSettingString(key, val);
    }

    public void setInt(String key, int val) {
        putInt(key, val);
    }

    /**
     * Returns nothing; the list passed in receives the loaded strings.
     */
    public void getList(String key, List listDst) {
        loadStringList(key, listDst);
    }

    public void getStringList(String key, List listDst) {
        loadStringList(key, listDst);
    }

    public void setList(String key, List listSrc) {
        saveStringList(key, listSrc);
    }

    /**
     * Reads settingsPrefs with the DEFAULTS fallback, exactly as getSettingValue does.
     */
    public String getValue(String key) {
        return getSettingString(key);
    }

    public String getSettingValue(String key) {
        return getSettingString(key);
    }

    /**
     * Returns settingsPrefs, the default store, not the appPrefs file.
     */
    public SharedPreferences getPreferences() {
        return getSettingsPrefs();
    }
}
