/*
 * Shows a checkbox screen of photo-info (EXIF) items whose display order is kept in a serialized
 * ExifSortConfig in a private file. onCreate loads the preferences from XML. Every onResume
 * rebuilds the screen in the stored key order. The first time, while the "setting.exif.sort" flag
 * reads false, it seeds the order from PREF_KEYS, saves it and sets the flag; after that it reads
 * the order back from the file. The edit menu item starts PaletteExifSortActivity, and returning
 * from it passes through onResume, so the list is rebuilt from the file.
 */
package com.caldaro.oishare.settings.palette;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.caldaro.oishare.R;
import com.caldaro.oishare.exif.data.sort.ExifSortConfig;
import com.caldaro.oishare.BaseActivity2;
import app.util.AppLog;
import com.caldaro.oishare.settings.LongTextCheckBoxPreference;
import app.util.SettingsStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class PalettePhotoInfoActivity extends BaseActivity2 {

    /**
     * ログ用
     */
    private static final String LOG_TAG = PalettePhotoInfoActivity.class.getSimpleName();

    /**
     * キーの保持配列
     */
    public static String[] PREF_KEYS = 
        { "setting.exif.model.name",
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
     * Current key order; buildPreferenceScreen assigns it before saveSortConfig writes it, because
     * saveSortConfig serializes this field and takes no argument.
     */
    private ExifSortConfig sortConfig;

    /**
     * プリファレンス設定画面の作成
     *
     * @return プリファレンス設定画面
     */
    private PreferenceScreen buildPreferenceScreen() {
        // A new root is built each time, so preferences re-added below take their new order values
        // instead of keeping old positions.
        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
        final SettingsStore settingsStore = getApp().getSettingsStore();
        if(settingsStore.getBoolean("setting.exif.sort")){
            // On a missing, unreadable or mistyped file, loadSortConfig returns a new
            // ExifSortConfig rather than throwing.
            sortConfig = loadSortConfig();
        }else{
            sortConfig = new ExifSortConfig ();
            // The key array is copied into a new ArrayList, so the stored list is resizable rather
            // than the fixed-size view that Arrays.asList returns.
            sortConfig.sortKeys = new ArrayList<String>( Arrays.asList(PREF_KEYS) );
            // The save comes before the flag is set. If the save only logs an error, the flag is
            // set anyway, and later loads take loadSortConfig's fallback path.
            saveSortConfig();
            settingsStore.putBoolean("setting.exif.sort", true);
        }
        
        // Orders follow list position from 1; for example, the third key in sortKeys gets order 3.
        int order = 1;
        for(final String key: sortConfig.sortKeys){
            // Each key must name a LongTextCheckBoxPreference on the current screen. A key with no
            // matching preference leaves pref null, and setOrder then throws.
            LongTextCheckBoxPreference pref = (LongTextCheckBoxPreference)this.findPreference(key);
            pref.setOrder(order++);
            root.addPreference(pref);
        }
        
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppLog.isEnabled()) {
            AppLog.debug(LOG_TAG, "SettingsPhotoInfoActivity.onActivityResult" + " requestCode: " + requestCode + " resultCode: "
                    + resultCode);
        }

        // Only request code 1 is handled. Result 1 keeps this screen open; result 2 is passed to
        // this screen's caller, with the Intent if one came back, and then this screen closes.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case 1:
                        // 何もしない
                        break;

                    case 2:
                        // 設定画面を閉じる
                        if (AppLog.isEnabled()) {
                            AppLog.debug(LOG_TAG, "finishします。");
                        }
                        if (data != null) {
                            setResult(2, data);
                        } else {
                            setResult(2);
                        }
                        finish();
                        break;
                }
                break;
                
            default:
                if (AppLog.isEnabled()) {
                    AppLog.debug(LOG_TAG, "requestCodeが対象がいないので抜けます。");
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLog.isEnabled()) {
            AppLog.debug(LOG_TAG, "SettingsPhotoInfoActivity.onCreate");
        }

        // プリファレンス設定画面の読み込み
        addPreferencesFromResource(R.xml.settings_photo_info);

        // タイトルを設定する
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.ID_SETTINGS_SHOOTING_INFO);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu's menu_edit item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.exif_info_menu, menu);
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLog.isEnabled()) {
            AppLog.debug(LOG_TAG, "SettingsPhotoInfoActivity.onKeyUp" + " keyCode: " + keyCode);
        }

        // 4 is KeyEvent.KEYCODE_BACK. Back closes the screen on key release, and false is returned
        // instead of passing the event to super.
        if (keyCode == 4) {
            finish();
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (AppLog.isEnabled()) {
            AppLog.debug(LOG_TAG, "SettingsPhotoInfoActivity.onOptionsItemSelected" + " itemId: " + itemId);
        }
        // Every item, handled here or not, is still passed to super afterwards.
        switch(item.getItemId()){
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_edit:
            // This uses startActivity rather than startActivityForResult, so onActivityResult is
            // not involved; the reorder shows up through onResume.
            startActivity(new Intent(this, PaletteExifSortActivity.class));
            break;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The screen is rebuilt on every resume, so an order saved while this screen was hidden
        // appears when it returns.
        setPreferenceScreen(buildPreferenceScreen());
    }
    
    public ExifSortConfig loadSortConfig() {
        // This locks on the interned string literal, so it is serialized with any code that
        // synchronizes on that same literal.
        synchronized ("exif_sort_config_name") {
            ObjectInputStream objectInput = null;
            FileInputStream fileInput = null;
            ExifSortConfig retVal = null;

            try {
                fileInput = openFileInput("exif_sort_config_name");
                objectInput = new ObjectInputStream(fileInput);
                // The cast may throw ClassCastException, which is caught below and gives a fresh
                // config.
                retVal = (ExifSortConfig) objectInput.readObject();
            } catch (FileNotFoundException e) {
                AppLog.error(LOG_TAG, "file not found");
                retVal = new ExifSortConfig();
            } catch (ClassNotFoundException | ClassCastException e) {
                AppLog.logError(LOG_TAG, "classnot found", e);
                retVal = new ExifSortConfig();
            } catch (IOException e) {
                AppLog.logError(LOG_TAG, "io exception", e);
                retVal = new ExifSortConfig();
            } finally {
                // Both streams are closed; errors while closing are ignored, so they never replace
                // the value being returned.
                try {
                    if (fileInput != null) {
                        fileInput.close();
                    }
                    if (objectInput != null) {
                        objectInput.close();
                    }
                } catch (Exception e) {
                }
            }
            return retVal;
        }
    }

    public void saveSortConfig() {
        // Each exception is logged rather than thrown, so callers cannot tell whether the write
        // succeeded.
        synchronized (this) {
            ObjectOutputStream os = null;
            FileOutputStream fo = null;

            try {
                // MODE_PRIVATE replaces any existing file content with this single serialized
                // object.
                fo = openFileOutput("exif_sort_config_name", Context.MODE_PRIVATE);
                os = new ObjectOutputStream(fo);

                os.writeObject(sortConfig);
            } catch (Exception e) {
                AppLog.logError(LOG_TAG, "save error", e);
            } finally {
                try {
                    // The object stream is closed first, so its buffered bytes are flushed into
                    // the file stream before that stream is closed.
                    if (os != null) {
                        os.close();
                    }
                    if (fo != null) {
                        fo.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
