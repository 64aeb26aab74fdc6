/*
 * Applies the Analytics setting that follows from the stored privacy choice, optionally asking for
 * the notification permission first, then closes with RESULT_OK. onCreate loads the policy state
 * and the send-situation flag, treating an agreed policy (state 1) as also allowing sending. On
 * API 33 and later, when the launching intent sets IntentDataShowNotificationPermissionMessage,
 * showNotificationMessage explains and requests POST_NOTIFICATIONS, and onRequestPermissionsResult
 * loops back to it once on refusal; otherwise onCreate closes at once. The paths end in
 * finishWithSettings, which saves the flag, turns Analytics on or off from resolveAgreementState,
 * and finishes.
 */
package com.caldaro.oishare.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import common.Analytics;
import app.util.AppLogger;
import app.util.Utilities;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

public class SettingsNotificationPermissionsActivity extends Activity {
    private static final String TAG = SettingsNotificationPermissionsActivity.class.getSimpleName();

    /**
     * resolveAgreementState returns the first failing check in the order policy, sending,
     * notification; for example, an unagreed policy is reported even if notifications are also
     * refused.
     */
    private enum ResultState {
        ALL_ALLOW, //!< 全て同意
        PRIVACY_POLICY_IS_NOT_AGREE, //!< PRIVACYを同意していない
        SEND_SITUATION_IS_NOT_ALLOW, //!< アプリケーションの改善へ情報を提供を許可していない
        NOTIFICATION_IS_NOT_ALLOW, //!< 通知を許可していない
    }
    /**
     * Loaded in onCreate and forced to true when the policy is agreed. It is cleared on a
     * permission grant when the policy is not agreed, and written back by
     * saveSendSituationSetting.
     */
    private boolean sendSituationAllowed = false;

    /**
     * Raw is.privacyPolicyState value, read once in onCreate; only 1 counts as agreed, and any
     * other value counts as not agreed.
     */
    private int privacyPolicyState;
    /**
     * Raised in the dialog's OnShowListener and held only by this instance.
     */
    private int permissionPromptCount = 0;

    /**
     * OIShareApplicationを取得します.
     *
     * @return OIShareApplication
     */
    public OIShareApplication getOIShareApplication() {
        return (OIShareApplication) getApplication();
    }

    /**
     * 通知に対する権限を確認します。
     * @return true:未許可
     */
    private boolean isNotificationPermissionMissing() {
        // Before API 33 there is no runtime notification permission, so it is never reported
        // missing there.
        if (Build.VERSION_CODES.TIRAMISU <= android.os.Build.VERSION.SDK_INT) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
    /**
     * アプリケーションの同意状態を取得します。
     * @return 　アプリケーションの同意状態がわかるステータス
     */
    private ResultState resolveAgreementState() {

        // 1: プライバシーポリシー同意済み
        if (privacyPolicyState != 1) {
            return ResultState.PRIVACY_POLICY_IS_NOT_AGREE;
        }
        if (!this.sendSituationAllowed) {
            return ResultState.SEND_SITUATION_IS_NOT_ALLOW;
        }
        if (isNotificationPermissionMissing()) {
            return ResultState.NOTIFICATION_IS_NOT_ALLOW;
        }
        return  ResultState.ALL_ALLOW;
    }
    /**
     * アプリケーションの同意状態を終了します。
     */
    private void finishWithSettings() {
        // 送信するソフトウェア状況設定保存
        saveSendSituationSetting();

        // The flag is saved before the state is resolved, so a value cleared in
        // onRequestPermissionsResult is persisted whatever the Analytics outcome.
        ResultState state = resolveAgreementState();
        // アプリケーションの同意状態を設定します。
        switch (state) {
            // ALL_ALLOW falls through into the NOTIFICATION_IS_NOT_ALLOW case: a refused
            // notification permission leaves Analytics on, and only the policy and sending checks
            // switch it off.
            case ALL_ALLOW:
                // 全て同意している
            case NOTIFICATION_IS_NOT_ALLOW:
                // 通知を許可していない
            Analytics.getInstance(this.getApplicationContext()).setAnalyticsCollectionEnabled(true);
            break;
            case PRIVACY_POLICY_IS_NOT_AGREE:
                // PRIVACYを同意していない
            case SEND_SITUATION_IS_NOT_ALLOW:
            // アプリケーションの改善へ情報を提供を許可していない
                Analytics.getInstance(this.getApplicationContext()).setAnalyticsCollectionEnabled(false);
                break;
        }
        // RESULT_OK is set for every outcome, so the result code says nothing about the agreement;
        // that is kept only in preferences and the Analytics setting.
        setResult(Activity.RESULT_OK);
        finish();
    }
    /**
     * 通知の権限を要求します。
     */
    private void requestNotificationPermission() {
        // Code 18 is the one onRequestPermissionsResult matches; the answer arrives there after
        // the system dialog closes.
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 18);
    }

    /**
     * アプリケーション改善への情報を設定保存します。
     */
    private void saveSendSituationSetting()
    {
        this.getOIShareApplication().getPreferences().putSettingBoolean("settings.is.sendSituation2", this.sendSituationAllowed);
    }

    private void showNotificationMessage()
    {
        AppLogger.debugIfLoggable(TAG, TAG + ".showNotificationMessage ");

        // 許可の必要があるにもかかわらず、されていない
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !this.getOIShareApplication().getPreferences().getBoolean("is.NotificationPermissionDenied")) {
            // The first pass shows the dialog. A later pass, with the count at 1, takes the else
            // branch, which stores is.NotificationPermissionDenied so the condition above skips
            // the prompt on any later run.
            if (permissionPromptCount < 1) {
                // 許可されていないので許可画面を表示する
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(null);
                builder.setTitle(R.string.stringNotificationPermissionsTitle);
                builder.setMessage(R.string.stringNotificationPermissionMessage);
                // Not cancelable and with only a positive button, so the dialog can be left only
                // by going on to the system permission request.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.stringOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        requestNotificationPermission();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface di) {

                        Utilities.setDefaultDialogFontSize(dialog);
                        // Counted when shown, not when tapped, so the prompt is used up as soon as
                        // it appears.
                        permissionPromptCount++;
                    }
                });
                dialog.show();
            }
            else {
                this.getOIShareApplication().getPreferences().putBoolean("is.NotificationPermissionDenied",true);
                finishWithSettings();
            }
        }
        else {
            // 全て終了
            finishWithSettings();
        }
    }
    /**
     * @see Activity#onActivityResult(int requestCode, int resultCode, Intent data)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 端末の回転
     * @see Activity#onConfigurationChanged(Configuration)
     */
    @Override
    public void onConfigurationChanged(
            final Configuration newConfig)
    {
        //端末の回転後にサイズ調整を行う
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, TAG + ".onConfigurationChanged");
        }
        super.onConfigurationChanged(newConfig);

        Utilities.applyNaturalOrientation(this);
    }
    /**
     * @see Activity#onCreate(Bundle savedInstanceState)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.debugIfLoggable(TAG, TAG + ".onCreate ");

        setContentView(R.layout.activity_notification_permissions);

        boolean showNotificationPermissionMessage = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            showNotificationPermissionMessage = intent.getBooleanExtra("IntentDataShowNotificationPermissionMessage", false);
            intent.removeExtra("IntentDataShowNotificationPermissionMessage");
        }
        final OIShareApplication oiShareApplication = getOIShareApplication();
        privacyPolicyState = oiShareApplication.getPreferences().getInt("is.privacyPolicyState");
        this.sendSituationAllowed =  oiShareApplication.getPreferences().getSettingBoolean("settings.is.sendSituation2");
        // Example: state 1 with a stored flag of false still yields true here, and
        // finishWithSettings then saves true back.
        if (privacyPolicyState == 1) {
            // プライバシーに同意しているときはアプリケーション改善への情報提供を許可扱いにする
            this.sendSituationAllowed =  true;
        }

        // Both conditions are required; below API 33, or without the extra, the activity applies
        // the Analytics setting and closes without prompting.
        if (Build.VERSION_CODES.TIRAMISU <= android.os.Build.VERSION.SDK_INT && showNotificationPermissionMessage) {
            showNotificationMessage();
        } else {
            finishWithSettings();
        }
    }
    /**
     * @see Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 18) {
            boolean permissionGranted = true;
            // An empty grantResults array, as delivered when the request is interrupted, leaves
            // permissionGranted true and takes the granted branch.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
            // On refusal, showNotificationMessage runs again; with permissionPromptCount now 1, it
            // stores the denial and finishes rather than asking twice.
            if (permissionGranted) {
                // アプリケーション改善への情報への送信解除に変更
                if (privacyPolicyState != 1) {
                    // Example: state 2 with a stored flag of true becomes false here, and
                    // finishWithSettings writes false.
                    sendSituationAllowed = false;
                }
                this.finishWithSettings();
            } else {
                // Notification is not allow
                this.showNotificationMessage();
            }
        }
    }
    /**
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

}
