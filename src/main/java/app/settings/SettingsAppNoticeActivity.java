/*
 * A preference screen with two entries that open the app license screen and the third-party
 * software screen. Both are launched with request code 1, whose result handler closes the host
 * settings activity when a child screen returns 2. onCreate also checks whether Google Play
 * services are available. If not, it shows the library's error dialog; if they are and an earlier
 * dialog is still held, it dismisses it.
 */
package app.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;

import app.util.AppLogger;
import app.util.BasePreferenceFragment;
import app.util.Utilities;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.SettingsApp3rdSoftActivity;
import com.caldaro.oishare.settings.SettingsAppLicenseActivity;

/**
 * 「アプリケーション」画面
 *
 */
public class SettingsAppNoticeActivity extends BasePreferenceFragment {
    private static final String TAG = "d";
    private Dialog playServicesDialog = null;
    /**
     * The launchers are registered as field initializers, while the fragment is being built,
     * because AndroidX requires registration before the fragment is started.
     */
    private final ActivityResultLauncher<Intent> finishResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> dispatchDefaultResult(result));
    /**
     * Results for this launcher are only logged.
     */
    private final ActivityResultLauncher<Intent> ignoreResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> dispatchPrivacyResult(result));


    /**
     * リザルト振り分け（デフォルト用）
     *
     * @param result
     */
    private void dispatchDefaultResult(ActivityResult result) {
        // Code 1 and any unknown code are ignored. Code 2 passes the code and any returned data to
        // the host activity's caller and finishes it, so closing a child with 2 also closes this
        // settings screen.
        int resultCode = result.getResultCode();
        Intent data = result.getData();

        switch (resultCode) {
        case 1:
            // なにもしない
            break;

        case 2:
            // Finishする
            if (AppLogger.isEnabled()){ AppLogger.debug(TAG, "finishします。"); }
            if (null != data) {
                settingsActivity.setResult(2, data);
            } else {
                settingsActivity.setResult(2);
            }
            settingsActivity.finish();
            break;

        default:
            break;
        }
    }

    /**
     * リザルト振り分け(無視用）
     *
     * @param result
     */
    private static void dispatchPrivacyResult(ActivityResult result) {
        // Static because it only logs and touches no fragment state.
        if (AppLogger.isEnabled()) {
            AppLogger.debug(TAG, "requestCodeが対象がいないので抜けます。");
        }
    }

    /**
     * [showSettingsApp3rdSoft]
     * 第3者ライセンス画面を開く
     */
    private void showThirdPartySoftware() {
        if (AppLogger.isEnabled()){ AppLogger.debug(TAG, "SettingsAppNoticeActivity.showSettingsApp3rdSoft"); }

        Intent intent = new Intent(settingsActivity, SettingsApp3rdSoftActivity.class);
        // getActivityLauncher(1) returns finishResultLauncher, so a code 2 from this screen closes
        // the host as well.
        getActivityLauncher(1).launch(intent);
    }

    /**
     * [showSettingsAppLicense]
     * 著作権表示画面を開く
     */
    private void showLicense() {
        if (AppLogger.isEnabled()){ AppLogger.debug(TAG, "SettingsAppNoticeActivity.showSettingsAppLicense"); }

        // アプリケーションライセンス画面へ遷移
        Intent intent = new Intent(settingsActivity, SettingsAppLicenseActivity.class);
        getActivityLauncher(1).launch(intent);
    }

    /**
     * リクエストに応じたランチャーを返す
     *
     * @param requestCode
     * @return
     */
    @Override
    protected ActivityResultLauncher<Intent> getActivityLauncher(int requestCode) {
        // Only request code 1 maps to the finishing launcher; any other code gets the launcher
        // whose results are only logged.
        switch (requestCode) {
        case 1:
            return finishResultLauncher;
        }

        return ignoreResultLauncher;
    }

    /*--------------------------------------------------*/
    /* constructors                                     */
    /*--------------------------------------------------*/
    public SettingsAppNoticeActivity() {
        super(2131821561);
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first: PreferenceFragmentCompat inflates the screen from
        // onCreatePreferences during it, so the findPreference calls below can find the two
        // entries.
        super.onCreate(savedInstanceState);
        if (AppLogger.isEnabled()){ AppLogger.debug(TAG, "SettingsAppNoticeActivity.onCreate"); }

        // 著作権
        findPreference( "settings.id.appLicense" ).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Returning true marks the click as handled; the same applies to the third-party entry
            // below.
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppLogger.isEnabled()){ AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefAppLicense"); }
                showLicense();
                return true;
            }
        });

        // 第3者ソフト利用
        findPreference( "settings.id.app3rdSoft" ).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppLogger.isEnabled()){ AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefApp3rdSoft"); }
                showThirdPartySoftware();
                return true;
            }
        });

        // Google Play Servicesをサポートするデバイス上にあるかどうかを確認する。
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(settingsActivity.getApplicationContext());
        // The error dialog is created with request code 1. A dialog still showing from an earlier
        // onCreate on this instance is kept rather than replaced, and the null check skips the
        // call to show when no dialog is returned.
        if (result != ConnectionResult.SUCCESS) {
            // サポートしていない場合、エラーダイアログ出力
            if(null == playServicesDialog || !playServicesDialog.isShowing()) {
                playServicesDialog = GooglePlayServicesUtil.getErrorDialog(result, settingsActivity, 1);
                if (null != playServicesDialog) {
                    playServicesDialog.show();
                    Utilities.setDefaultDialogFontSize(playServicesDialog);
                }
            }
        } else {
            // サポートしている場合はダイアログが残っていれば閉じる
            if (null != playServicesDialog) {
                // Clearing the field lets a later failed check create a new dialog.
                playServicesDialog.dismiss();
                playServicesDialog = null;
            }
        }
    }

    /**
     * オプションメニュー押下時の処理
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (AppLogger.isEnabled()) {
            AppLogger.debug(TAG, "SettingsAppNoticeActivity.onOptionsItemSelected itemId: " + itemId);
        }

        switch ( itemId ) {
        // The up button finishes the whole host activity rather than popping a fragment, and
        // returns false.
        case android.R.id.home:
            settingsActivity.finish();
            return  false;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onResume();
     */
    @Override
    public void onResume(){
        super.onResume();

        if (AppLogger.isEnabled()){ AppLogger.debug(TAG, "SettingsActivity.onResume"); }
    }

    /**
     * Called during {@link #onCreate(Bundle)} to supply the preferences for this fragment. Subclasses are expected to
     * call {@link #setPreferenceScreen(PreferenceScreen)} either directly or via helper methods such as {@link
     * #setPreferencesFromResource(int, String)}.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     * @param rootKey            If non-null, this preference fragment should be rooted at the {@link PreferenceScreen}
     *                           with this key.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Runs from super.onCreate and inflates settings_appnotice, which must define the two keys
        // used in onCreate.
        setPreferencesFromResource(R.xml.settings_appnotice, rootKey);
    }
}
