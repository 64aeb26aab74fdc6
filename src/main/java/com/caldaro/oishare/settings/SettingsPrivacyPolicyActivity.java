/*
 * Shows the privacy policy and records the user's answer. onCreate shows an agree screen with both
 * buttons when isPrivacyPolicyUpdateNeeded returns true or the intent sets agree_check, and
 * otherwise a read-only screen with the buttons hidden. Agreeing stores state 1, the policy
 * versions, the send-situation flag and a CCPA timestamp, and enables Analytics; disagreeing
 * stores state 2 and disables both. Taps share clickEnabled, which the first accepted tap clears
 * and onResume restores. While on a camera access point, the two web links open after a
 * five-second spinner.
 */
package com.caldaro.oishare.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import common.Analytics;
import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiSwitcher;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ProgressDialogFragment;

/**
 * SettingsPrivacyPolicyActivity.
 */
public class SettingsPrivacyPolicyActivity extends BaseFragmentActivity {
    private static final String TAG = SettingsPrivacyPolicyActivity.class.getSimpleName();
    /**
     * Tag for the spinner fragment, letting showLoadingDialog and hideLoadingDialog find the same
     * instance.
     */
    private static final String FRAGMENT_TAG = SettingsPrivacyPolicyActivity.class.getSimpleName() + ":FlagmentTag";
    /**
     * Kept so showExitConfirmDialog can return early while its previous dialog is still showing.
     */
    private AlertDialog exitDialog = null;
    /**
     * Monitor taken by the agree, disagree, notice and CCPA listeners, so that testing and
     * clearing clickEnabled happen as one step.
     */
    private Object lock = new Object();
    /**
     * Cleared by the first accepted tap and set again in onResume. After agree or disagree the
     * activity finishes; after a link it stays false until the user comes back.
     */
    private boolean clickEnabled = true;
    /**
     * Set from IntentDataUpdateCCPA in onCreate and consumed on the first onResume, which then
     * opens the CCPA link by itself.
     */
    private boolean updateCcpa = false;
    private int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsPrivacyPolicyActivity.onCreate");
        }

        this.setContentView(R.layout.activity_privacy_policy_info);

        final Intent intent = this.getIntent();
        if (intent != null) {
            updateCcpa = intent.getBooleanExtra("IntentDataUpdateCCPA", false);
            intent.removeExtra("IntentDataUpdateCCPA");
        }

        // The theme must supply a platform ActionBar, as the value is used without a null check.
        final ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(R.string.pp_settings_action_bar_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Button btnAgree = findViewById(R.id.pp_agree_btn);
        Button btnDisagree = findViewById(R.id.pp_disagree_btn);
        btnAgree.setOnClickListener(agreeClickListener);
        btnDisagree.setOnClickListener(disagreeClickListener);
        String notice = "";
        boolean agree = getIntent().getBooleanExtra("agree_check",false);
        Resources res = getResources();
        TextView textView;
        // agree_check forces the agree screen even when no update is needed; the read-only screen
        // hides both buttons, leaving only the three links active.
        if(isPrivacyPolicyUpdateNeeded() || agree){
            // 同意画面
            textView = findViewById(R.id.text_message_agree);
            textView.setVisibility(View.VISIBLE);
            btnAgree.setVisibility(View.VISIBLE);
            notice = res.getString(R.string.pp_show_agree_dialog_message1);
        } else {
            // 同意やめる画面
            textView = findViewById(R.id.text_message_agree_return);
            textView.setVisibility(View.VISIBLE);
            btnAgree.setVisibility(View.GONE);
            btnDisagree.setVisibility(View.GONE);
            notice = res.getString(R.string.pp_message_agree_return_1);
        }
        // Example: the chosen first message, then three newlines (two blank lines), then paragraph
        // common_2, all set into whichever message view was just made visible.
        notice += "\n\n\n";
        notice +=  res.getString(R.string.pp_message_content_paragraph_common_2);
        textView.setText(notice);

        TextView noticeLink = findViewById(R.id.text_message_option_app_mail_notice);
        // OR-ing in the underline flag keeps the view's other paint flags; the CCPA and policy
        // links below are styled the same way.
        noticeLink.setPaintFlags(noticeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        noticeLink.setOnClickListener(noticeClickListener);

        TextView ccpaLink = findViewById(R.id.text_message_option_California_Consumer_Privacy_Act);
        ccpaLink.setPaintFlags(ccpaLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ccpaLink.setOnClickListener(ccpaClickListener);

        TextView policyLink = findViewById(R.id.text_message_option_privacy_policy);
        policyLink.setPaintFlags(policyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        policyLink.setOnClickListener(policyClickListener);
    }

    /**
     * プライバシーポリシーに同意します。
     */
    private void agreePrivacyPolicy(){
        Context context = getApplicationContext();
        // Order: versions first, then state 1 with send-situation true, then Analytics on, then
        // the CCPA timestamp in epoch milliseconds, and only then the result and finish.
        savePolicyVersion();
        // State 1 is the value SettingsNotificationPermissionsActivity treats as agreed.
        this.getOiShareApplication().getPreferences().putInt("is.privacyPolicyState", 1);
        this.getOiShareApplication().getPreferences().putSettingBoolean("settings.is.sendSituation2", true);
        Analytics.getInstance(context).setAnalyticsCollectionEnabled(true);
        // ccpa
        this.getOiShareApplication().getPreferences().putLong("long.CCPA_UpdateTime", System.currentTimeMillis());
        // Reached from the pp_agree_btn handler and from a granted request with code 18.
        setResult(Activity.RESULT_OK);
        finish();
    }
    private void savePolicyVersion(){
        SettingsStore preferences = this.getOiShareApplication().getPreferences();
        // The policy version 2 is stored every time; if package info cannot be read, the catch
        // below skips only the checked-version write.
        preferences.putInt("is.privacyPolicyVer", 2);
        try {
            // Math.toIntExact throws ArithmeticException when the long version code exceeds the
            // int range, and only NameNotFoundException is caught here.
            preferences.putInt("is.privacyPolicyCheckedVer",
                    Math.toIntExact(getApplication().getPackageManager().getPackageInfo(this.getPackageName(), 0)
                            .getLongVersionCode()));
        } catch (PackageManager.NameNotFoundException e) {
            // 取得できなければ確認済みバージョンは保存しない
        }
    }
    /**
     * synchronized together with the isShowing test keeps a second confirmation from opening over
     * a visible one; a dismissed dialog is simply replaced.
     */
    private synchronized void showExitConfirmDialog() {
        if (exitDialog != null && exitDialog.isShowing()){
            return;
        }
        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);

        alertDlgBuilder.setCancelable(false);
        // メッセージ設定
        String message = getResources().getString(R.string.pp_message_disagree_exit);
        alertDlgBuilder.setMessage(message);
        alertDlgBuilder.setPositiveButton(R.string.stringYes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Result code 9 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
                        // confirming exit is reported apart from an ordinary cancel.
                        setResult(9);
                        finish();
                    }

                });
        // Negative ボタン追加
        int cancelLabel = R.string.stringCancel;
        // A null listener only dismisses the dialog, leaving this screen open.
        alertDlgBuilder.setNegativeButton(cancelLabel, null);
        exitDialog = alertDlgBuilder.create();
        exitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(exitDialog);
            }
        });
        // With setCancelable(false) above, neither back nor an outside tap can close it; the user
        // must pick Yes or Cancel.
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.show();
    }
    /**
     * ロード中を非表示にします.
     */
    public void hideLoadingDialog() {
        AppLogger.debugIfLoggable(TAG, TAG + ".hideLoadDialog");

        // While the activity is finishing, or when the application reports being in the
        // background, the spinner is left in place.
        if (isFinishing() || this.getOiShareApplication().isBackground()) {
            AppLogger.debugIfLoggable(TAG, TAG + ".hideLoadDialog return");
            return;
        }

        // Failures in finding or dismissing the fragment are only printed, so the delayed
        // startActivity that follows still runs.
        try {
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if ((fragment != null) && (fragment instanceof ProgressDialogFragment)) {
                ((ProgressDialogFragment) fragment).dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * ロード中を表示します.
     */
    public void showLoadingDialog() {
        if (isFinishing()) {
            return;
        }

        AppLogger.debugIfLoggable(TAG, TAG + ".showLoadDialog");

        {
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            // A spinner is added only if none is registered under FRAGMENT_TAG, so repeated calls
            // keep a single one.
            if ((fragment == null) || !(fragment instanceof ProgressDialogFragment)) {
                final ProgressDialogFragment progressDialog = ProgressDialogFragment.createSpinner("",
                        true, false, null);
                progressDialog.show(getSupportFragmentManager(), FRAGMENT_TAG);
            }
        }
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsPrivacyPolicyActivity.onKeyUp keyCode: " + keyCode);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While an update is pending, back opens the exit confirmation, so the user cannot
            // leave without answering; otherwise the screen closes with RESULT_CANCELED.
            if (isPrivacyPolicyUpdateNeeded()) {
                showExitConfirmDialog();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsPrivacyPolicyActivity.onOptionsItemSelected itemId: " + itemId);
        }
        switch (itemId)
        {
            case android.R.id.home:
                // The up arrow follows the same rule as back.
                if (isPrivacyPolicyUpdateNeeded()) {
                    showExitConfirmDialog();
                }else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onUserLeaveHint(){

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsPrivacyPolicyActivity.onUserLeaveHint");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables taps whenever the screen returns, for example after the notice screen or a
        // browser opened by a link is closed.
        clickEnabled = true;
        if (updateCcpa) {
            TextView textView = findViewById(R.id.text_message_option_California_Consumer_Privacy_Act);
            // performClick runs ccpaClickListener, which needs the clickEnabled value just set;
            // clearing updateCcpa stops later resumes from reopening the link.
            textView.performClick();
            updateCcpa = false;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLogger.debugIfLoggable(TAG, TAG + ".onRequestPermissionsResult");

        if (requestCode == 18) {
            // Only the first result is checked, and an empty array leads to no action; a grant for
            // request code 18 is handled as agreement.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 権限が許可されたら同意として処理する
                agreePrivacyPolicy();
            }
        }
    }
    /**
     * Handler for pp_disagree_btn: stores state 2, turns off collection and send-situation, and
     * returns RESULT_CANCELED.
     */
    private View.OnClickListener disagreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (lock) {
                // Test and clear happen under lock, so of two near-simultaneous taps only the
                // first gets through.
                if (!clickEnabled) return;
                clickEnabled = false;
                // Versions are saved on disagree too, so both answers record the same policy
                // version; state 2 then marks the refusal.
                savePolicyVersion();
                // ファイヤーベースのステイタスを無効に設定
                Analytics.getInstance(SettingsPrivacyPolicyActivity.this.getApplicationContext()).setAnalyticsCollectionEnabled(false);
                // アプリ改善の情報提供は解除する
                SettingsPrivacyPolicyActivity.this.getOiShareApplication()
                        .getPreferences()
                        .putInt("is.privacyPolicyState", 2);
                SettingsPrivacyPolicyActivity.this.getOiShareApplication()
                        .getPreferences()
                        .putSettingBoolean("settings.is.sendSituation2", false);
                // プライバシーポリシーをキャンセル扱い
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    };
    /**
     * Handler for pp_agree_btn: calls agreePrivacyPolicy, which stores state 1 and turns
     * collection on.
     */
    private View.OnClickListener agreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (lock) {
                // Same guard as disagree; agreePrivacyPolicy then finishes the activity, so
                // clickEnabled is not reset.
                if (!clickEnabled) return;
                clickEnabled = false;
                agreePrivacyPolicy();
            }
        }
    };
    private View.OnClickListener noticeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (lock) {
                if (!clickEnabled) return;
                clickEnabled = false;
                final Intent intent = new Intent(SettingsPrivacyPolicyActivity.this, SettingsGdprNoticeActivity.class);
                // Opens SettingsGdprNoticeActivity through the launcher that getLauncher(1)
                // returns; taps stay disabled until onResume runs after it closes.
                getLauncher(1).launch(intent);
            }
        }
    };
    private View.OnClickListener ccpaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (lock) {
                if (!clickEnabled) return;
                clickEnabled = false;
                WifiSwitcher wifiSwitcher = getOiShareApplication().getWifiSwitcher();
                String url = "https://www.vendor.example/en/privacy_management/global_notice_en.html#ccpa";
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // On a camera access point, onWifiStateChanged is called and the page opens after
                // a fixed 5000 ms main-thread delay behind a spinner; the delay is a timer, not a
                // wait on the switch.
                if (wifiSwitcher.isConnectedToCameraAp()) {
                    // カメラのAPに接続中は切り替えを待ってから開く
                    showLoadingDialog();
                    wifiSwitcher.onWifiStateChanged();
                    // If the activity finishes during the 5 seconds, hideLoadingDialog returns
                    // early but startActivity is still called.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                            startActivity(intent);
                        }
                    }, 5000);
                } else {
                    startActivity(intent);
                }
            }
        }
    };
    private View.OnClickListener policyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!clickEnabled) return;
            clickEnabled = false;
            // Works like ccpaClickListener, with the same camera access point delay and spinner,
            // and differs only in the page it opens.
            WifiSwitcher wifiSwitcher = getOiShareApplication().getWifiSwitcher();
            String url = "https://support.vendor.example/en/support/imsg/digicamera/download/policy/app.html";
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (wifiSwitcher.isConnectedToCameraAp()) {
                // カメラのAPに接続中は切り替えを待ってから開く
                showLoadingDialog();
                wifiSwitcher.onWifiStateChanged();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        startActivity(intent);
                    }
                }, 5000);
            } else {
                startActivity(intent);
            }

        }
    };
    private View.OnTouchListener touchHighlightListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundColor(getResources().getColor(R.color.click_button_background_color, null));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundColor(getResources().getColor(R.color.transparency, null));
            }
            return false;
        }
    };
}
