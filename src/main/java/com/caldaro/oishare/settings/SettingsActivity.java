/*
 * Hosts the settings fragments in the R.id.fragment container. It starts with
 * MainSettingsFragment, built from launchSource, which comes from the intent extras. Fragments
 * navigate with replaceFragment, register menus through inflateMenu and the callback, and add or
 * remove back-stack listeners. Back and home-up share one rule: finish with a result code at the
 * root or on the fragment the launcher asked for, otherwise pop one entry. releaseResources runs
 * on pause, on stop and after destroy. It decides from Wi-Fi state, the top task, rotation, screen
 * state and inherited flags whether to call app.release().
 */
package com.caldaro.oishare.settings;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.SettingsStore;
import app.util.BaseFragmentActivity;
import app.util.AppLog;
import app.wifi.WifiSwitcher;
import app.settings.MainSettingsFragment;
import app.settings.ImgTransSettingsFragment;
import app.settings.RemoconSettingsFragment;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

import java.util.List;

public class SettingsActivity extends BaseFragmentActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * 0 by default, 1 when the keyFromRemocon extra is true, 2 when IntentDataFromImgTrans is
     * true; the back and home-up handling reads it.
     */
    private int launchSource = 0;

    @Override
    protected void releaseResources() {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "BasePreferenceActivity.release");

        OIShareApplication app = getApp();
        app.getHttpClient();
        // プリファレンスを取得する
        SettingsStore pref = app.getPreferences();
        // 使用ネットワーク、wifi接続状況
        int wifiStandardId = pref.getInt("num.stdNetId");
        // When num.stdNetId is negative, Wi-Fi is enabled and the switcher reports a camera AP
        // connection, the method returns early and nothing is released.
        if (wifiStandardId < 0) {
            WifiSwitcher wifiSwitcher = app.getWifiSwitcher();
            boolean wifiEnabled = pref.getBoolean("is.wifiEnable");
            boolean connectedToCameraAp = wifiSwitcher.isConnectedToCameraAp();
            if (wifiEnabled && connectedToCameraAp) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debug(TAG,
                            "標準APへの登録がまだでWifi接続されているので処理を抜けます。" +
                                    " wifiStandardId: " + wifiStandardId +
                                    " wifiEnabled: " + wifiEnabled +
                                    " flgWifi: " + connectedToCameraAp
                    );
                }
                return;
            }
        }
        // 起動中のActivityを確認し、開放するかどうかを判断する。
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Only the top task is requested; an empty or null list skips the top-activity check
        // entirely.
        final List<ActivityManager.RunningTaskInfo> taskInfoList = manager.getRunningTasks(1);
        if (taskInfoList != null && !taskInfoList.isEmpty()) {
            ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);
            final String topActivityPkgName = taskInfo.topActivity.getPackageName();
            final String topActivityClassName = taskInfo.topActivity.getShortClassName();
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "topActivity.pkgName: " + topActivityPkgName);
                AppLog.debug(TAG, "topActivity.shortClassName: " + topActivityClassName);
            }
            // GalleryもしくはOIShare起動していないかチェック
            if (!topActivityPkgName.startsWith("com.caldaro.oishare") && !topActivityPkgName.startsWith("com.android.settings") && topActivityClassName.toUpperCase().indexOf("GALLERY") < 0) {
                // 起動中の画面として確認されなかったので、各種接続等の解除をする。
                if (!initialized) {
                    // Release happens here only when the inherited initialized flag is false and
                    // the top activity fails all three checks. For example, a launcher activity
                    // from another package triggers release, while a class name containing
                    // "Gallery" in any case does not.
                    app.release();
                }
            }
        }
        // A configuration change that includes orientation stops here, so rotation alone never
        // reaches the final release below.
        if ((getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) != 0)
            return;
        // Activity終了中に画面オフしたかの判定
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // A null PowerManager is treated as screen on, so the check passes.
        boolean isScreenOff = (pm != null) ? !pm.isInteractive() : false;
        if (isScreenOff)
            return;
        // This second release needs both inherited flags, initialized and resumedFlag, to be false
        // and the application to report being in the background.
        if (!initialized && !resumedFlag && getApp().isBackground()) {
            // OIShare内のActivityが起動中には起動していないとき、各種接続等の解除をする。
            app.release();
        }
    }

    public void removeBackStackListener(FragmentManager.OnBackStackChangedListener listener) {
        FragmentManager manager = getSupportFragmentManager();
        manager.removeOnBackStackChangedListener(listener);
    }

    /**
     * Lets a fragment receive the ids of option items this activity does not handle itself.
     */
    public interface MenuItemCallback {
        void onItemSelected(int itemId);
    }

    /**
     * Only one callback is held: inflateMenu replaces it and clearMenuCallback removes it.
     */
    private MenuItemCallback menuItemCallback;
    /**
     * Set in onCreateOptionsMenu; inflateMenu inflates into this field, so that method must have
     * run first.
     */
    public Menu menu;

    public void clearMenuCallback() {
        this.menuItemCallback = null;
    }

    public void replaceFragment(Fragment fragment, String name) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Each call adds a back-stack entry under the given name, so back or Up returns to the
        // previous fragment.
        transaction.replace(R.id.fragment, fragment).addToBackStack(name).commit();
    }

    public void setTitleAndHomeUp(int title, boolean isHomeUp) {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(isHomeUp);
    }

    public void inflateMenu(int menuRes, MenuItemCallback callback) {
        getMenuInflater().inflate(menuRes, menu);
        this.menuItemCallback = callback;
    }

    public void addBackStackListener(FragmentManager.OnBackStackChangedListener listener) {
        FragmentManager manager = getSupportFragmentManager();
        manager.addOnBackStackChangedListener(listener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "SettingsActivity.onCreate");
        setContentView(R.layout.activity_settings);

        Intent intent = getIntent();
        if (intent != null) {
            // The image-transfer extra wins if both extras are set. It is removed from the intent
            // after reading, so later getIntent() reads no longer find it; keyFromRemocon is left
            // in place.
            if (intent.getBooleanExtra("IntentDataFromImgTrans", false)) {
                launchSource = 2;
                intent.removeExtra("IntentDataFromImgTrans");
            } else if (intent.getBooleanExtra("keyFromRemocon", false)) {
                launchSource = 1;
            }
        }

        // The first fragment is added only on a fresh start; after recreation the FragmentManager
        // restores the stack. It is pushed to the back stack, so a count of 1 marks the root.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment, MainSettingsFragment.newInstance(launchSource)).addToBackStack(null).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Only the Menu reference is stored here; items are added later through inflateMenu.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "BaseFragmentActivity.onDestroy");
        // Runs after super.onDestroy, so the release checks see the activity already destroyed.
        releaseResources();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "SettingsActivity.onKeyUp keyCode: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = manager.findFragmentById(R.id.fragment);
            // At the root the activity finishes with result 2 instead of popping, which would
            // leave the container empty.
            if (manager.getBackStackEntryCount() == 1) {
                setResult(2);
                finish();
            } else if (launchSource == 2 && fragment.getClass() == ImgTransSettingsFragment.class) {
                // Finishes with result 13 when the image-transfer fragment reports changed
                // settings, and 12 otherwise.
                setResult(((ImgTransSettingsFragment) fragment).hasChangedSettings() ? 13 : 12);
                finish();
            } else if (launchSource == 1 && fragment.getClass() == RemoconSettingsFragment.class) {
                setResult(1);
                finish();
            } else {
                manager.popBackStackImmediate();
            }
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "SettingsActivity.onOptionsItemSelected itemId: " + itemId);
        // Mirrors the back-key rule in onKeyUp, so Up and the back key end with the same result
        // codes.
        if (itemId == android.R.id.home) {
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = manager.findFragmentById(R.id.fragment);
            if (manager.getBackStackEntryCount() == 1) {
                setResult(2);
                finish();
            } else if (launchSource == 2 && fragment.getClass() == ImgTransSettingsFragment.class) {
                setResult(((ImgTransSettingsFragment) fragment).hasChangedSettings() ? 13 : 12);
                finish();
            } else if (launchSource == 1 && fragment.getClass() == RemoconSettingsFragment.class) {
                setResult(1);
                finish();
            } else {
                manager.popBackStackImmediate();
            }
            return false;
        } else if (this.menuItemCallback != null) {
            // Any other item is forwarded to the registered fragment callback instead of the
            // default handling.
            menuItemCallback.onItemSelected(itemId);
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "BasePreferenceActivity.onPause");
        releaseResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "SettingsActivity.onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "BasePreferenceActivity.onStop");
        // getClass() is the runtime class, so a subclass in a package other than the three listed
        // returns before releasing.
        Package pack = this.getClass().getPackage();
        String packName = pack.getName();
        if (!(packName.equals("com.caldaro.oishare.edit")
                || packName.equals("com.caldaro.oishare.guide")
                || packName.equals("com.caldaro.oishare.settings"))) {
            return;
        }
        releaseResources();
    }

    @Override
    protected void onUserLeaveHint() {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "SettingsActivity.onUserLeaveHint");
    }
}
