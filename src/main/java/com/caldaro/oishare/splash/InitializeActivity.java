/*
 * Decides what appears first after launch, and re-evaluates it on every onResume. In order: the
 * privacy policy screen when an update is needed; then, on Android 13 and above, the
 * notification-permission screen; then either the welcome screen on first start or
 * CheckPermissionsActivity. The two result launchers are fields, and getLauncher picks one by
 * request code. Either child screen can return 9, which finishes this activity; any other return
 * resumes this activity and the next step is chosen again.
 */
package com.caldaro.oishare.splash;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.util.AppLogger;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.SettingsNotificationPermissionsActivity;
import com.caldaro.oishare.settings.SettingsPrivacyPolicyActivity;

/**
 * Initialize Activity
 *
 */
public class InitializeActivity extends BaseFragmentActivity {

    /**
     * Log Cat Tag
     */
    private static final String TAG = InitializeActivity.class.getSimpleName();

    /**
     * CCPA updated flag.
     * This is forwarded to the privacy policy screen.
     */
    private boolean updateCcpa = false;
    /**
     * connect the camera.
     * Whether it contains a key is the judgment of the camera connection.
     */
    private boolean connectCamera = false;
    /** Start From Module */
    private String startFromModule = null;

    /**
     * Set on RESULT_OK from the notification screen; it stops onResume from reopening that screen
     * even if the system permission is still missing.
     */
    private boolean notificationPermissionGranted = false;

    /**
     * Registered at construction, because registerForActivityResult must be called before the
     * activity is started.
     */
    private final ActivityResultLauncher privacyPolicyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPrivacyPolicyResult(result)
    );

    private final ActivityResultLauncher notificationSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onNotificationSettingsResult(result)
    );

    /**
     * start CheckPermissionsActivity.
     * Start CheckPermissionsActivity and finish InitializeActivity.
     */
    private void startCheckPermissions() {

        // Passes on the module name and camera flag that CheckPermissionsActivity reads in its
        // onCreate, then finishes so this screen is not returned to.
        Intent intent = new Intent(InitializeActivity.this, CheckPermissionsActivity.class);

        intent.putExtra("IntentDataStartFromModule", startFromModule);

        // Connect Camera flag
        intent.putExtra("IntentDataConnectCamera", connectCamera);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void openPrivacyPolicy() {
        // Skips the launch once finish() has been called, for example after a child screen
        // returned 9.
        if (isFinishing()) {
            return;
        }

        pendingTransition = true;

        // Resetting is.privacyPolicyState to 0 also makes CheckPermissionsActivity skip its CCPA
        // check until the state is 1 again.
        OIShareApplication app = getOiShareApplication();

        // (再)表示の必要があるので 初期化。
        app.getPreferences().putInt("is.privacyPolicyState", 0);

        Intent intent = new Intent(InitializeActivity.this, SettingsPrivacyPolicyActivity.class);
        intent.putExtra("IntentDataUpdateCCPA", updateCcpa);
        // RESULT_FIRST_USER is used here only as a key; any code other than 18 maps to the privacy
        // policy launcher.
        getLauncher(Activity.RESULT_FIRST_USER).launch(intent);
    }

    /**
     * Privacy Policy画面の結果を処理する。
     * @param result
     */
    private void onPrivacyPolicyResult(ActivityResult result) {
        // A result of 9 finishes this activity; any other result returns here, and onResume picks
        // the next step.
        if (result.getResultCode() == 9) {
            finish();
        }
    }

    private void onNotificationSettingsResult(ActivityResult result) {
        int resultCode = result.getResultCode();

        // A result of 9 finishes this activity; RESULT_OK records the grant so onResume moves past
        // the notification step.
        if (resultCode == 9) {
            finish();
        }

        if (resultCode == Activity.RESULT_OK) {
            notificationPermissionGranted = true;
        }
    }

    private void openNotificationSettings() {
        if (isFinishing()) {
            return;
        }

        pendingTransition = true;
        Intent intent = new Intent(InitializeActivity.this, SettingsNotificationPermissionsActivity.class);
        intent.putExtra("IntentDataShowNotificationPermissionMessage", true);
        // 18 makes getLauncher return notificationSettingsLauncher.
        getLauncher(18).launch(intent);
    }

    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_initialize);
        Intent intent = getIntent();
        if (null != intent) {
            connectCamera = intent.getBooleanExtra("IntentDataConnectCamera", false);
            startFromModule = intent.getStringExtra("IntentDataStartFromModule");
            intent.removeExtra("IntentDataStartFromModule");
        }
    }

    /**
     * onReusme
     */
    @Override
    protected void onResume() {
        super.onResume();

        // プライバシーポリシーの表示が必要な場合は画面を開く
        if (isPrivacyPolicyUpdateNeeded() || updateCcpa) {
            openPrivacyPolicy();
            return;
        }
      
        boolean notificationPermissionMissing = false;
        // POST_NOTIFICATIONS exists only from Android 13, so earlier versions never open the
        // notification screen.
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            notificationPermissionMissing = (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED);
        }
        if (!notificationPermissionGranted && notificationPermissionMissing) {
            openNotificationSettings();
            return;
        }

        final boolean flgStart = getOiShareApplication().getPreferences().getBoolean("is.startStandard");
        if(AppLogger.isDebugLoggable()){
            AppLogger.debug(TAG, "flgStart: " + flgStart);
        }

        // The flag is written before the welcome screen, so a later resume that passes the earlier
        // checks goes straight to CheckPermissionsActivity.
        if (!flgStart) {
            getOiShareApplication().getPreferences().putBoolean("is.startStandard", true);

            // 初回起動時はウェルカム画面を表示する
            pendingTransition = true;
            showWelcome(true);
        } else {
            startCheckPermissions();
        }
    }

    @Override
    protected ActivityResultLauncher getLauncher(int requestCode) {
        if (requestCode == 18) {
            return notificationSettingsLauncher;
        }
        return privacyPolicyLauncher;
    }
}
