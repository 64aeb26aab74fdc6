/*
 * Shared base for firmware-update screens: it finds update images in the application's firmware
 * directory, formats sizes, versions and marker-delimited text for display, and manages the
 * screen's dialogs. Two dialog slots are kept. alertDialog holds the current AlertDialog, and each
 * new alert dismisses the one still showing. messageDialog holds a spinner ProgressDialogFragment
 * that is reused until dismissMessageDialog clears it. onPause tears down the alert unless
 * autoReleaseSkip is set, and file deletion is split by the Myset_ prefix and runs half a second
 * after it is requested, on the caller's looper.
 */
package com.caldaro.oishare.settings.firmup;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import app.util.AppLogger;
import app.util.Utilities;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ProgressDialogFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public abstract class FirmupBaseActivity extends BaseFragmentActivity {
    private static final String LOG_TAG = "b";
    /**
     * Tag under which the spinner fragment is added; showDialogFragment looks it up to detect a
     * spinner that is already attached.
     */
    private static final String FRAGMENT_TAG = FirmupBaseActivity.class.getSimpleName() + ":FlagmentTag";
    /**
     * Intent extra keys carry the class's simple name as a prefix so they stay apart from other
     * extras in the same Intent.
     */
    protected static final String INTENT_FIRM_TYPE_KEY = FirmupBaseActivity.class.getSimpleName() + ":IntentDataFirmType";
    protected static final String INTENT_FIRM_PATH_KEY = FirmupBaseActivity.class.getSimpleName() + ":IntentDataFirmPath";
    protected static final String INTENT_RETRY_KEY = FirmupBaseActivity.class.getSimpleName() + ":IntentDataRetry";
    /**
     * Spinner shown by showDialogFragment, or null when none is shown; dismissMessageDialog sets
     * it back to null even if dismissal throws.
     */
    private ProgressDialogFragment messageDialog = null;
    protected FirmupInfo firmwareManager = null;
    /**
     * Single AlertDialog slot shared by showWifiSsidDialog and showMessageDialog; its own dismiss
     * listener and onPause set it back to null.
     */
    protected AlertDialog alertDialog = null;

    /**
     * A null listing (no configured directory, or one that can't be read) and an empty listing
     * both count as having no files.
     */
    protected boolean hasFirmwareFiles(boolean nonMysetOnly) {
        String[] files = listFirmwareFiles(nonMysetOnly);
        return files != null && files.length > 0;
    }

    /**
     * Turns a byte count given as decimal text into a short label; null or empty input returns
     * null.
     */
    protected String formatFileSize(String sizeStr) {
        AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".getFileSizeString=" + sizeStr);
        if (Utilities.isEmpty(sizeStr)) {
            return null;
        }
        // A non-numeric string makes Long.valueOf throw NumberFormatException; only null and empty
        // input are screened out above.
        long size = Long.valueOf(sizeStr).longValue();
        // The thresholds are strict, so exactly 1024 bytes gives "1024 B" and exactly 1048576
        // bytes gives "1024 KB".
        String newSizeStr = size > 1048576 ? "%.1f MB" : size > 1024 ? "%d KB" : "%d B";
        String retStr = "";
        if (size > 1048576) {
            // Megabytes are rounded up to one decimal, so 1500000 bytes is 1.43... MB and shows as
            // "1.5 MB".
            newSizeStr = String.format(Locale.US, newSizeStr, Double.valueOf(new BigDecimal(((double) size) / 1048576.0d).setScale(1, RoundingMode.CEILING).floatValue()));
            retStr = newSizeStr;
        } else if (size > 1024) {
            // Kilobytes are rounded up to a whole number, so 1025 bytes gives "2 KB".
            newSizeStr = String.format(Locale.US, newSizeStr, Integer.valueOf((int) Math.ceil(((double) size) / 1024.0d)));
            retStr = newSizeStr;
        } else {
            newSizeStr = String.format(Locale.US, newSizeStr, Integer.valueOf((int) size));
            retStr = newSizeStr;
        }
        AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".getFileSizeString size=" + newSizeStr);
        return retStr;
    }

    /**
     * With nonMysetOnly true it returns .bin names that don't start with Myset_; with false it
     * returns only Myset_ .bin names. An empty directory path returns null.
     */
    protected String[] listFirmwareFiles(final boolean nonMysetOnly) {
        String firmupDir = getOiShareApplication().getFirmupDirectoryPath();
        if (Utilities.isEmpty(firmupDir)) {
            return null;
        }
        // File.list returns bare names rather than full paths, and null when the directory is
        // missing or unreadable.
        return new File(firmupDir).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (nonMysetOnly) {
                    if (name.endsWith(".bin") && !name.startsWith("Myset_")) {
                        return true;
                    }
                } else if (name.endsWith(".bin") && name.startsWith("Myset_")) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the text between the first start marker and the first end marker. For example,
     * contents "<v>12</v>" with markers "<v>" and "</v>" gives start 0, end 5 and the result "12".
     * If either marker is absent it returns null.
     */
    protected String extractBetweenMarkers(byte[] contents, String startMarker, String endMarker) {
        if (contents == null || Utilities.isEmpty(startMarker) || Utilities.isEmpty(endMarker)) {
            return null;
        }
        // The bytes are decoded with the platform default charset.
        String contentVal = new String(contents);
        String value = null;
        AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".getUpdateMode.onReceive contentVal=" + contentVal);
        int startIndex = contentVal.indexOf(startMarker);
        int endIndex = contentVal.indexOf(endMarker);
        // Each marker is searched from the beginning on its own, so the end marker's first
        // occurrence has to come after the start marker for the substring bounds to hold.
        if (startIndex >= 0 && endIndex >= 0) {
            value = contentVal.substring(startMarker.length() + startIndex, endIndex);
        }
        return value;
    }

    protected String formatVersionString(String versionStr) {
        // Input shorter than four characters yields an empty string, not null.
        if (Utilities.isEmpty(versionStr) || 4 > versionStr.length()) {
            return "";
        }
        String newVerStr = "";
        int end = versionStr.length() - 4;
        // Only the first two of the last four characters are used, e.g. "0110" becomes "0.1"
        while (end < versionStr.length()) {
            newVerStr = newVerStr + versionStr.substring(end, end + 1);
            if (versionStr.length() - 3 <= end) {
                return newVerStr;
            }
            newVerStr = newVerStr + ".";
            end++;
        }
        return newVerStr;
    }

    protected void setKeepScreenOn(boolean keepScreen) {
        AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".setFlagKeepScreen keepScreen=" + keepScreen);
        Window win = super.getWindow();
        if (keepScreen) {
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected void showWifiSsidDialog() {
        // Posting to the main looper lets callers on worker threads use this; the dialog is built
        // only when the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The camera SSID stored in settings under str.wifi.camera.ssid is substituted
                // into the introduction text.
                String message = FirmupBaseActivity.this.getResources().getString(R.string.str_wifi_setting_introduce, FirmupBaseActivity.this.getOiShareApplication().getSettings().getString("str.wifi.camera.ssid"));
                AlertDialog.Builder builder = new AlertDialog.Builder(FirmupBaseActivity.this);
                builder.setTitle(null);
                builder.setPositiveButton(R.string.str_wifi_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirmupBaseActivity.this.pendingTransition = true;
                        Utilities.showWifiSettings(FirmupBaseActivity.this);
                    }
                });
                builder.setMessage(message);
                // Not cancelable, so Back doesn't close it; only the button or onPause does.
                builder.setCancelable(false);
                if (!(FirmupBaseActivity.this.alertDialog == null || !FirmupBaseActivity.this.alertDialog.isShowing())) {
                    FirmupBaseActivity.this.alertDialog.dismiss();
                }
                FirmupBaseActivity.this.alertDialog = builder.create();
                FirmupBaseActivity.this.alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Utilities.setDefaultDialogFontSize(FirmupBaseActivity.this.alertDialog);
                    }
                });
                FirmupBaseActivity.this.alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The identity check stops a late dismissal of a replaced dialog from
                        // clearing the field that already holds its successor.
                        if (FirmupBaseActivity.this.alertDialog == dialog) {
                            FirmupBaseActivity.this.alertDialog = null;
                        }
                    }
                });
                FirmupBaseActivity.this.alertDialog.show();
            }
        });
    }

    protected void showErrorDialog(String errStr, final int errResult) {
        showMessageDialog(errStr, null, errResult);
    }

    protected void showMessageDialog(String message, String button, final int messageResult) {
        String errButton;
        // running is cleared even when the activity is finishing and no dialog is shown.
        running = false;
        if (isFinishing()) {
            AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".showMessageDialog isFinishing=" + isFinishing());
            return;
        }
        Resources res = getResources();
        String errMsg = message;
        if (Utilities.isEmpty(errMsg)) {
            errMsg = res.getString(R.string.err_firmup_unknown_error);
        }
        String closeLabel = res.getString(R.string.str_btn_close);
        if (Utilities.isEmpty(button)) {
            errButton = closeLabel;
        } else {
            errButton = button;
        }
        // Unlike showWifiSsidDialog, building and showing happen on the calling thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(errMsg);
        builder.setCancelable(false);
        builder.setPositiveButton(errButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A positive code ends the activity with that result, so 3 finishes with result 3.
                // Zero or a negative code only closes the dialog, because the positive button
                // dismisses it.
                if (messageResult > 0) {
                    FirmupBaseActivity.this.setResult(messageResult);
                    FirmupBaseActivity.this.finish();
                }
            }
        });
        // Any alert still showing is dismissed first so that only the newest one stays on screen.
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        this.alertDialog = builder.create();
        this.alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(FirmupBaseActivity.this.alertDialog);
            }
        });
        this.alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (FirmupBaseActivity.this.alertDialog == dialog) {
                    FirmupBaseActivity.this.alertDialog = null;
                }
            }
        });
        this.alertDialog.show();
    }

    /**
     * Each of these wrappers passes resultCode through, so a positive code finishes the activity
     * when the user closes the dialog.
     */
    protected void showDefaultErrorDialog(int resultCode) {
        showErrorDialog(getResources().getString(R.string.err_firmup_unknown_error), resultCode);
    }

    protected void showFailureDialog(int resultCode) {
        showErrorDialog(getResources().getString(R.string.err_firmup_failure), resultCode);
    }

    protected void showAbortDialog(int resultCode) {
        showErrorDialog(getResources().getString(R.string.err_firmup_update_aborted), resultCode);
    }

    /**
     * This overload always makes the spinner cancelable.
     */
    protected void showListenerDialog(String message, ProgressDialogFragment.ProgressListener listener) {
        showDialogFragment(message, true, listener);
    }

    protected void showListenerDialog(String message, boolean cancelable, ProgressDialogFragment.ProgressListener listener) {
        showDialogFragment(message, cancelable, listener);
    }

    protected void showProgressDialog(String message, ProgressDialogFragment.ProgressListener listener) {
        showListenerDialog(message, listener);
    }

    protected void showDialogFragment(String message, boolean cancelable, ProgressDialogFragment.ProgressListener listener) {
        try {
            // A new spinner is made when no ProgressDialogFragment is attached under the tag or
            // the field is null. Otherwise the one already showing stays, and the new message and
            // listener are ignored.
            if (!(getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) instanceof ProgressDialogFragment) || this.messageDialog == null) {
                this.messageDialog = ProgressDialogFragment.createSpinner(message, true, cancelable, listener);
                this.messageDialog.show(getSupportFragmentManager(), FRAGMENT_TAG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void dismissMessageDialog() {
        if (this.messageDialog != null) {
            try {
                this.messageDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The field is cleared even when dismiss throws, so the next showDialogFragment builds a
        // fresh spinner.
        this.messageDialog = null;
    }

    /**
     * Removes ordinary .bin images and keeps Myset_ ones; deleteMysetFiles does the reverse.
     */
    protected void deleteNonMysetFirmwareFiles() {
        deleteFirmwareFilesDelayed(true);
    }

    public void resetFirmupState() {
        getOiShareApplication().resetFirmupState();
    }

    protected void deleteMysetFiles() {
        deleteFirmwareFilesDelayed(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "FirmupBaseActivity.onCreate");
        }
        // FirmupInfo is obtained with the application context rather than the activity.
        this.firmwareManager = FirmupInfo.getInstance(getApplicationContext());
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.str_firm_update_info);
            actionBar.setLogo(2131623936);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When autoReleaseSkip is set, the alert survives the pause; otherwise it is dismissed and
        // the slot is emptied.
        if (this.autoReleaseSkip) {
            return;
        }
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        this.alertDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void deleteFirmwareFilesDelayed(boolean deleteNonMyset) {
        String[] firmwareFiles;
        if (deleteNonMyset) {
            firmwareFiles = listFirmwareFiles(true);
        } else {
            firmwareFiles = listFirmwareFiles(false);
        }
        // The names are read once, now, so files that appear during the delay are not deleted.
        final String[] deleteFiles = firmwareFiles;
        final String firmupDir = getOiShareApplication().getFirmupDirectoryPath();
        if (deleteFiles != null && !Utilities.isEmpty(firmupDir)) {
            // The runnable runs 500 ms later on the looper of the calling thread.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (String file : deleteFiles) {
                        // Each file is tried on its own, so one exception doesn't stop the rest,
                        // and a false return from delete is ignored.
                        try {
                            String firmwarePath = firmupDir + "/" + file;
                            File f = new File(firmwarePath);
                            if (f.exists()) {
                                f.delete();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, 500);
        }
    }
}
