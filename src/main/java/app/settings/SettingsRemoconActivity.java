/*
 * A remote-control settings screen that looks up four preferences and checks for a vibrator when
 * it is created. Its hands-free entry runs a microphone permission flow before calling
 * showRemoconReleaseHandsFree. If the permission is missing, an explanation dialog comes first;
 * its OK button re-enters the check, which then hands over to
 * VoiceInputController.showPermissionDialog. Results for request code 16 either re-enter the check
 * or show an error dialog. A result handler set in onCreate closes the host activity when a child
 * screen returns 2.
 */
package app.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.util.AppLogger;
import app.util.BasePreferenceFragment;
import app.util.SettingsStore;
import app.util.Utilities;
import app.util.VoiceInputController;
import app.wifi2.DeviceHelper;

import com.caldaro.oishare.R;

/*--------------------------------------------------*/
/* Module Preferences                               */
/*--------------------------------------------------*/
public class SettingsRemoconActivity extends BasePreferenceFragment {
    private static final String TAG = "A";
    /**
     * The four preference fields are looked up in onCreate; findPreference leaves a field null if
     * the XML lacks its key.
     */
    private Preference halfPushPref = null;
    private Preference remoconSoundPref = null;
    private Preference remoconVibePref = null;
    private Preference remoconNightPref = null;
    /**
     * Set in onCreate from Utilities.hasVibrator for the host activity.
     */
    private boolean vibeEnabled = false;
    /**
     * Cleared on every onResume.
     */
    private boolean permissionPending = false;

    public SettingsRemoconActivity() {
        super(2131821962);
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
            AppLogger.debug(TAG, "SettingsRemoconActivity.onOptionsItemSelected itemId: " + itemId);
        }

        switch ( itemId ) {
        case android.R.id.home:
            // The up button pops this fragment's child back stack instead of finishing the host,
            // and returns false.
            getChildFragmentManager().popBackStack();
            return false;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * [onPause]
     *
     * @see androidx.fragment.app.Fragment#onPause
     */
    @Override
    public void onPause() {
        if (AppLogger.isEnabled()) {
            AppLogger.debug( TAG , "SettingsRemoconActivity.onPause" );
        }

        super.onPause();
    }

    /**
     * .
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
        // Empty grantResults counts as a denial, so an interrupted request also shows the error
        // dialog. A grant re-enters checkRecordPermission(false), which skips the explanation
        // dialog and reaches showRemoconReleaseHandsFree once checkSelfPermission agrees.
        case 16:
            // パーミッション拒否択の場合、エラー表示
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // パーミッション設定OK
                checkRecordPermission(false);
            } else {
                // パーミッション設定NG
                AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
                builder.setMessage(getResources().getString(R.string.s_sys_err_48));
                // Not cancelable, so only OK dismisses it, and OK does nothing further; the user
                // must tap the entry again.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.s_comm_13, (dialog, which) -> ignorePermissionDialog(dialog, which));
                builder.show();
            }
            break;
        }
    }

    /**
     * [onResume]
     *
     * @see androidx.fragment.app.Fragment#onResume
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppLogger.isEnabled()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onResume");
        }

        // マイクパーミッション設定中フラグクリア
        permissionPending = false;
    }

    /**
     * Called during {@link #onCreate(Bundle)} to supply the preferences for this fragment.
     * Subclasses are expected to call {@link #setPreferenceScreen(PreferenceScreen)} either
     * directly or via helper methods such as {@link #setPreferencesFromResource(int, String)}.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state,
     *                           this is the state.
     * @param rootKey            If non-null, this preference fragment should be rooted at the
     *                           {@link PreferenceScreen} with this key.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_remocon, rootKey);
    }

    /**
     * [onCreate]
     *
     * @see androidx.fragment.app.Fragment#onCreate
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLogger.isEnabled()) {
            AppLogger.debug(TAG,"SettingsRemoconActivity.onCreate");
        }

        // 設定の読み込み
        Resources res = this.getResources();
        SettingsStore prefs = getApp().getPreferences();
        // resultListener is a field initializer, so it is already built when it is passed here.
        setResultHandler(resultListener);
        // The result is only stored and logged in this class.
        vibeEnabled = Utilities.hasVibrator(settingsActivity);
        if (AppLogger.isEnabled()) {
            AppLogger.debug(TAG,"flgVibe: " + vibeEnabled);
        }

        // ハーフプッシュAF/AEのOn/Off
        halfPushPref = findPreference( "settings.is.halfPush" );

        // リモコンサウンドの設定
        remoconSoundPref = findPreference( "settings.is.remoconSound" );
        // リモコンバイブの設定
        remoconVibePref = findPreference( "settings.is.remoconVibe" );
        remoconNightPref = findPreference("settings.is.remoconNight");

        // ハンズフリーボタン
        PreferenceScreen pref = findPreference("settings.remoconReleaseHandsfree");
        // Every click is handed to checkRecordPermission with the explanation dialog enabled.
        pref.setOnPreferenceClickListener(preference -> onHandsfreeClick(preference));
    }

    /**
     * リモートコントロールのハンズフリーのクリック処理
     *
     * @param preference
     * @return
     */
    private boolean onHandsfreeClick(Preference preference) {
        checkRecordPermission(true);
        // Always returns true so the click counts as handled.
        return true;
    }

    /**
     * 録音権限チェックメソッド
     *
     * @param bShowDialog
     */
    // 録音パーミッションを確認し、パーミッションがなければ申請するかを尋ねるメソッド
    private void checkRecordPermission(boolean bShowDialog) {
        // パーミッションを持っているか確認。
        if (bShowDialog && !DeviceHelper.hasRecordAudioPermission(settingsActivity)) {
            // ダイアログを出す
            AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
            // Shown only on the first pass (bShowDialog true) when DeviceHelper reports no
            // microphone permission. Its OK re-enters with false, so the dialog cannot repeat in a
            // loop.
            builder.setMessage(R.string.s_sys_err_4f);
            builder.setCancelable(false);
            // OK is the only way out, and it always continues to the next permission step.
            builder.setPositiveButton(R.string.s_comm_13, (dialog, which) -> confirmPermissionDialog(dialog, which));
            builder.show();
            return;
        } else {
            // Reached on the second pass, or on the first when DeviceHelper reports the permission
            // as held. Example: first tap without permission shows the explanation dialog, then OK
            // leads here, where the missing permission shows the VoiceInputController dialog and
            // stops. With permission, both checks pass and hands-free setup runs.
            if(settingsActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                VoiceInputController.showPermissionDialog(settingsActivity);
                return;
            }
        }

        // マイクのパーミッション設定OKなので以降の処理を行う
        showRemoconReleaseHandsFree();
    }

    /**
     * 確認ダイアログ：ON
     *
     * @param dialog
     * @param which
     */
    private void confirmPermissionDialog(DialogInterface dialog, int which) {
        // 録音パーミッションを確認し、パーミッションがなければ申請する
        checkRecordPermission(false);
    }

    /**
     * 確認ダイアログ:異常終了
     *
     * @param dialog
     * @param which
     */
    private static void ignorePermissionDialog(DialogInterface dialog, int which) {
        // 何もしない
    }

    /**
     * 上の階層に戻る処理 結果を受け取る
     */
    ActivityResultHandler resultListener = new ActivityResultHandler() {
        /** 成功時の処理. */
        @Override
        public void onPositiveResult(ActivityResult result) {
            // Handles codes the same way as the notice screen: 2 forwards the code and any data to
            // the host's caller and finishes it, while 1 and other codes are ignored. The
            // negative-result callback below does nothing.
            int resultCode = result.getResultCode();
            Intent data = result.getData();

            switch (resultCode) {
            case 1:
                // なにもしない
                break;

            case 2:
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

        /** キャンセル時の処理. */
        @Override
        public void onNegativeResult(ActivityResult result) {

        }
    };
}
