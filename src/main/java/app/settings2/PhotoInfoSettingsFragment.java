/*
 * Builds a settings page of EXIF check-box preferences ordered by a key list that is saved to a
 * private app file through Java serialization. onCreatePreferences loads the preferences from a
 * resource, and every onResume rebuilds the screen by moving them, in the saved order, into a new
 * screen. onResume also installs a menu whose plus item opens ExifSortFragment, and onPause
 * removes that menu again. When the "setting.exif.sort" flag is off, or no list could be read, the
 * default order is written to the file and the flag is set. A result of 2 for request 1 is passed
 * on to the host activity, which then finishes.
 */
package app.settings2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.util.AppLogger;
import app.util.BasePreferenceFragment;
import app.util.SettingsStore;

import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.config.ExifSortConfig;
import com.caldaro.oishare.settings.LongTextCheckBoxPreference;
import com.caldaro.oishare.settings.SettingsActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class PhotoInfoSettingsFragment extends BasePreferenceFragment {

    private static final String TAG = "c";

    /* デフォルトのキーワード配列 */
    public static String[] EXIF_SORT_KEYS = new String[] {
            "setting.exif.model.name",
            "setting.exif.lens.info",
            "setting.exif.photo.mode",
            "setting.exif.focal",
            "setting.exif.shutter",
            "setting.exif.aperture",
            "setting.exif.exposure",
            "setting.exif.white.balance",
            "setting.exif.iso"
    };

    /**
     * Current order, set by buildPreferenceScreen; saveSortConfig serializes whatever object is
     * held here.
     */
    private ExifSortConfig sortConfig;

    public PhotoInfoSettingsFragment() {
        super(2131822406);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsPhotoInfoActivity.onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        }

        // Only request code 1 is handled. Result 1 does nothing, and result 2 sets result 2 on the
        // host activity (with the intent when one came back) and closes it.
        switch (requestCode) {
            case 1:
                if (resultCode == 1) {

                } else if (resultCode == 2) {
                    if (AppLogger.isDebugLoggable()) {
                        AppLogger.debug(TAG, "finishします。");
                    }

                    if (data != null) {
                        settingsActivity.setResult(2, data);
                    } else {
                        settingsActivity.setResult(2);
                    }
                    settingsActivity.finish();
                }
                break;

            default:
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "requestCodeが対象がいないので抜けます。");
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsPhotoInfoActivity.onCreate");
        }
    }

    @Override
    public void onPause() {
        // onResume inflates the menu and sets a callback on every resume, so pause removes both to
        // keep them paired.
        settingsActivity.menu.clear();
        settingsActivity.clearMenuCallback();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        settingsActivity.inflateMenu (2131558403, new SettingsActivity.MenuItemCallback() {
            @Override
            public void onItemSelected(int id) {
                if(id == R.id.menu_item_plus) {
                    // 並べ替え画面へ
                    settingsActivity.replaceFragment(new ExifSortFragment(), null);
                }
            }
        });
        // The screen is rebuilt on every resume, so an order changed in ExifSortFragment shows
        // when the user returns.
        setPreferenceScreen(buildPreferenceScreen());
    }

    /*
     * リソースファイルに定義したPreferenceの内容を取り込むメソッド
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(2132017167, rootKey);
    }

    /*
     * 保存された順序でEXIF項目のプリファレンスを並べた画面を生成する
     */
    private PreferenceScreen buildPreferenceScreen() {
        // Starts empty and receives the existing preference objects in sorted order, not copies.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
        SettingsStore settingsStore = getApp().getSettingsStore();
        // ソートの順番が変更されている場合はそちらを優先
        if (settingsStore.getBoolean("setting.exif.sort")) {
            // 設定の読み込み
            ExifSortConfig config = loadSortConfig();
            sortConfig = config;
            // The loader returns a fresh ExifSortConfig on a missing file or a read error, so a
            // null list here means nothing usable was stored, and the defaults are written in its
            // place.
            if (config == null || config.exifSortList == null) {
                sortConfig = new ExifSortConfig();
                sortConfig.exifSortList = new ArrayList<>(Arrays.asList(EXIF_SORT_KEYS));
                saveSortConfig();
                // 初期設定を今後利用するのでフラグを変更
                settingsStore.putBoolean("setting.exif.sort", true);
            }
        } else {
            // With the flag off there is no saved order yet, so the defaults are stored and the
            // flag is set so that later builds read the file.
            sortConfig = new ExifSortConfig();
            sortConfig.exifSortList = new ArrayList<>(Arrays.asList(EXIF_SORT_KEYS));
            saveSortConfig();
            // 初期設定を今後利用するのでフラグを変更
            settingsStore.putBoolean("setting.exif.sort", true);
        }

        // ソートされた順序で追加
        int index = 1;
        // Order values start at 1 and follow the list. For example, a list [iso, model.name] gives
        // iso order 1 and model.name order 2, so iso is shown first.
        for (String key : sortConfig.exifSortList) {
            Preference pref = (LongTextCheckBoxPreference) findPreference(key);
            // The preference still sits in the resource hierarchy or in the screen built by the
            // previous resume, so it is detached before being added to the new screen.
            if (pref.getParent() != null) {
                pref.getParent().removePreference(pref);
            }
            // ソートされた順序で設定する必要があるので設定
            pref.setOrder(index);
            index++;
            screen.addPreference(pref);
        }
        return screen;
    }

    /**
     * 保存されているEXIFソート情報を取得する。
     *
     * @return 設定情報
     */
    public ExifSortConfig loadSortConfig() {

        // Each failure path (file not found, unknown class, I/O error) yields a new
        // ExifSortConfig. Null is returned only when the file itself holds a null object.
        synchronized ("exif_sort_config_name") {

            FileInputStream fis = null;
            ObjectInputStream ois = null;
            ExifSortConfig config = null;
            try {
                fis = settingsActivity.openFileInput("exif_sort_config_name");
                ois = new ObjectInputStream(fis);
                config = (ExifSortConfig) ois.readObject();
            } catch (FileNotFoundException e) {
                // 初回起動かデータ not found で,この場合はそのまま return
                AppLogger.info(TAG, "file not found");
                config = new ExifSortConfig();
            } catch (ClassNotFoundException e) {
                AppLogger.errorWithCause(TAG, "classnot found", e);
                config = new ExifSortConfig();
            } catch (IOException e) {
                AppLogger.errorWithCause(TAG, "io exception", e);
                config = new ExifSortConfig();
            } finally {
                // Close errors are ignored, because the config has already been read or replaced
                // by a fallback.
                try {
                    if (fis != null)
                        fis.close();
                    if (ois != null)
                        ois.close();
                } catch (Exception e) {
                    // NOP
                }
            }
            return config;
        }

    }

    /**
     * EXIFのソート情報を保存する
     */
    public void saveSortConfig() {
        // Writes sortConfig with MODE_PRIVATE, which replaces the earlier file contents. Any
        // exception is only logged, so the caller gets no signal.
        synchronized (this) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = settingsActivity.openFileOutput("exif_sort_config_name", Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(sortConfig);
            } catch (Exception e) {
                AppLogger.errorWithCause(TAG, "save error", e);
            } finally {
                try {
                    if (oos != null)
                        oos.close();
                    if (fos != null)
                        fos.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
