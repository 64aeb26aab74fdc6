/*
 * Builds the app-notice settings screen from an XML preference resource and guards one checkbox,
 * "settings.is.sendSituation2", with the stored integer "is.privacyPolicyState". The four result
 * launchers are registered when the fragment is constructed, and getActivityLauncher maps a
 * request code to one of them. If the user ticks the box while the state is 2, the privacy policy
 * screen opens and the tick is rejected. If that screen returns RESULT_OK, the
 * notification-permissions screen opens through code 18. When that screen returns, this fragment
 * is replaced by a fresh instance so the checkbox shows the current stored values.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.util.BasePreferenceFragment;

import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.LongTextCheckBoxPreference;
import com.caldaro.oishare.settings.SettingsNotificationPermissionsActivity;
import com.caldaro.oishare.settings.SettingsPrivacyPolicyActivity;

import app.util.AppLogger;

public class AppNoticeSettingsFragment extends BasePreferenceFragment {
    private final static String TAG = "i";

    // 遷移先からの結果受け取り用のリスナ
    private final ActivityResultLauncher<Intent> finishResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::dispatchDefaultResult);
    /**
     * Receives results for any request code that getActivityLauncher does not map, and only logs
     * them.
     */
    private final ActivityResultLauncher<Intent> ignoredResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), AppNoticeSettingsFragment::dispatchPrivacyResult);
    private final ActivityResultLauncher<Intent> privacyPolicyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPrivacyPolicyResult);
    private final ActivityResultLauncher<Intent> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onRestartResult);

    /**
     * コンストラクタ
     */
    public AppNoticeSettingsFragment() {
        super(R.string.title_activity_settings_app_notice);
    }

    /**
     * Forwards result code 2 to the host activity and closes it, passing the returned Intent along
     * when there is one. Code 1 and every other code are consumed with no effect. For example, a
     * child screen that returns (2, data) makes settingsActivity finish with (2, data).
     */
    private void dispatchDefaultResult(final ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();

        switch (resultCode) {
            case 1:
                break;
            case 2:
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "finishします。");
                }
                if (data != null) {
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
     * Results that arrive here carry no work, so the only effect is a debug log line when logging
     * is enabled.
     */
    private static void dispatchPrivacyResult(final ActivityResult result) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "requestCodeが対象がいないので抜けます。");
        }
    }

    private void onPrivacyPolicyResult(final ActivityResult result) {
        // 再開しない
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        // The permissions screen is reached only after the policy was accepted. Its result comes
        // back to onRestartResult through the launcher mapped to code 18.
        Intent intent = new Intent(settingsActivity, SettingsNotificationPermissionsActivity.class);
        getActivityLauncher(18).launch(intent);
    }

    /**
     * Runs for every result code, including a cancel.
     */
    private void onRestartResult(final ActivityResult result) {
        // 再読み込み処理実行
        settingsActivity.getSupportFragmentManager().popBackStack();
        settingsActivity.replaceFragment(new AppNoticeSettingsFragment(), null);
    }

    /**
     * Maps a request code to a launcher: 8 is the privacy policy, 18 is notification permissions,
     * 1 is finish-forwarding, and any other value is ignored. Because the launchers are fields,
     * each code always returns the same instance.
     */
    protected ActivityResultLauncher<Intent> getActivityLauncher(int requestCode) {
        ActivityResultLauncher<Intent> launcher;
        switch (requestCode) {
            case 8:
                launcher = privacyPolicyLauncher;
                break;
            case 18:
                launcher = notificationPermissionLauncher;
                break;
            case 1:
                launcher = finishResultLauncher;
                break;
            default:
                launcher = ignoredResultLauncher;
                break;
        }
        return launcher;
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppNoticeActivity.onCreate");
        }

        LongTextCheckBoxPreference preference = findPreference("settings.is.sendSituation2");
        // Returning false from this listener keeps the checkbox at its old value. Returning true
        // lets the new value be stored. A value that is not a Boolean is accepted without touching
        // the policy state.
        preference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            if (newValue != null && newValue instanceof Boolean) {
                boolean isChecked = (Boolean) newValue;
                // Example with state 2: ticking the box opens the policy screen, returns false,
                // and leaves the box unticked until the user agrees there.
                int state = getApp().getPreferences().getInt("is.privacyPolicyState");
                // 同意する方向への変更で状態が2の時は、プライバシーポリシー画面を表示する
                if (isChecked && state == 2) {
                    Intent intent = new Intent(settingsActivity, SettingsPrivacyPolicyActivity.class);
                    intent.putExtra("agree_check", true);
                    getActivityLauncher(8).launch(intent);
                    return false;
                }
                // Reached when the box is unticked, or ticked while the state is not 2. Both cases
                // store 2, so a later tick will route through the policy screen. For example, with
                // state 0, a tick is accepted and the state becomes 2.
                getApp().getPreferences().putInt("is.privacyPolicyState", 2);
            }
            return true;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppNoticeActivity.onOptionsItemSelected itemId: " + itemId);
        }

        switch (itemId) {
            // The Up button closes the whole host activity instead of popping back to the previous
            // settings page.
            case android.R.id.home:
                settingsActivity.finish();
                return false;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsActivity.onResume");
        }
    }

    /*
     * (non-Javadoc)
     * @see androidx.preference.PreferenceFragmentCompat#onCreatePreferences(android.os.Bundle, java.lang.String)
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.setting_app_notice, rootKey);
    }
}
