/*
 * Hosts three tabs in a RadioGroup and swaps one fragment per tab in a shared container. The
 * checked button's id, written as a string, is both the tab id and the fragment tag, so
 * currentTabId is enough to find the fragment on screen. A tab change passes through the
 * checked-change listener into switchFragment, which checks that tab's preconditions and then
 * either replaces the fragment or shows an error and re-checks an earlier tab. The messageDialog
 * field holds the single message dialog and is cleared whenever it is dismissed. A result code of
 * 2 carrying a "keyTrans" extra is passed up to the caller and ends the activity.
 */
package com.caldaro.oishare.track;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiSwitcher;
import app.devicelog.DeviceLogFragment;
import app.gpslog.GpsLogListFragment;
import network.WifiChecker;

import com.caldaro.oishare.R;
import com.caldaro.oishare.service.DeviceLogServiceConnector;
import com.caldaro.oishare.track.importtrackdata.ImportTrackDataActivity;
import com.caldaro.oishare.track.loglist.LogListFragment;

import java.io.File;

/**
 * Activity to control GPS logging.
 */
public class TrackMainActivity extends TrackConnectActivity {

    private static final String logTag = TrackMainActivity.class.getSimpleName();

    public static final String savedLogExtraKey = TrackMainActivity.class.getSimpleName() + "IntentDataSavedLog";

    /**
     * Must be non-null before any check() call, because the listener calls equals on it; onCreate
     * seeds it. It changes only when switchFragment really places a fragment.
     */
    private String currentTabId = null;
    /**
     * Set to currentTabId at every switch attempt that gets past the busy check, refused ones
     * included.
     */
    private String lastTabId = null;

    /**
     * At most one message dialog is tracked; each dismiss listener clears this field so the
     * isShowing checks never see a stale dialog.
     */
    private AlertDialog messageDialog = null;

    /**
     * Ignores a cleared selection and a re-check of the tab already shown. On a real change, switches
     * and, if the switch took place, tells the outgoing fragment to stop its work (unless the app is busy).
     */
    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            String tabId = null;
            if (RadioGroup.NO_ID != checkedId) {
                tabId = String.valueOf(checkedId);
                // Re-checking the tab already shown gives a null tabId, which stops the work
                // below.
                if (currentTabId.equals(tabId)) {
                    tabId = null;
                }
            }
            if (!Utilities.isEmpty(tabId)) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTabId);
                String previousTabId = currentTabId;
                switchFragment(tabId);
                // The outgoing fragment keeps running while the app is busy or when the switch
                // was refused.
                if (fragment != null && !getApp().isBusy() && !previousTabId.equals(currentTabId)) {
                    if (fragment instanceof GpsLogListFragment) {
                        GpsLogListFragment gpsLogListFragment = (GpsLogListFragment) fragment;
                        // Stop loading log
                        gpsLogListFragment.stopLogLoad();
                    } else if (fragment instanceof DeviceLogFragment) {
                        DeviceLogFragment deviceLogFragment = (DeviceLogFragment) fragment;
                        // Stop transfer
                        deviceLogFragment.finalizeRecording();
                    } else if (fragment instanceof LogListFragment) {
                        LogListFragment logListFragment = (LogListFragment) fragment;
                        logListFragment.finalizeLogList();
                    }
                }
            }
        }
    };

    private void switchFragment(String tabId) {
        // While the app is busy nothing changes, neither currentTabId nor lastTabId, and the
        // outgoing fragment is not stopped.
        if (getApp().isBusy()) {
            // switch is not permitted
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = null;
        Fragment tmpFragment = null;
        if (currentTabId != null) {
            tmpFragment = fragmentManager.findFragmentByTag(currentTabId);
        }
        // Recorded before the checks, so after a refused libre switch lastTabId equals
        // currentTabId. restoreLastTab then re-checks the shown tab, and the listener ignores
        // that.
        lastTabId = currentTabId;
        if (String.valueOf(R.id.track_main_radio_libre).equals(tabId)) {
            // display log list (libre)
            boolean cameraSupportGpsLink = getApp().getSettingsStore().getBoolean("is.CameraSupportGpsLink");
            String pairingCameraSsid = getApp().getSettingsStore().getString("str.PairingCameraSsid");
            boolean isWifiConnected = getApp().getWifiSwitcher().isConnected();
            // Example: no GPS link support, Wi-Fi down and a stored pairing SSID leave fragment
            // null, so the pairing error is shown and nothing is replaced.
            if (cameraSupportGpsLink || isWifiConnected || Utilities.isEmpty(pairingCameraSsid)) {
                fragment = GpsLogListFragment.newInstance();
            } else {
                showPairingErrorDialog();
            }
        } else if (String.valueOf(R.id.track_main_radio_gps_logger).equals(tabId)) {
            // transfer
            int transferState = getTransferState();
            // -1 means the service is not connected and 0 means no cache file exists. Re-checking
            // currentTabId resets the radio button, and the listener ignores that re-check because
            // it matches the shown tab.
            if (-1 == transferState || 0 == transferState) {
                // error
                showErrorDialog(transferState);
                // restore current tab
                RadioGroup radioGroup = (RadioGroup) findViewById(R.id.track_main_tab);
                radioGroup.check(Integer.parseInt(currentTabId));
                return;
            } else {
                WifiSwitcher wifiSwitcher = getApp().getWifiSwitcher();
                // Clears the switcher's connected flag when it reports connected; otherwise asks
                // the app to restore Wi-Fi.
                if (wifiSwitcher.isConnected()) {
                    wifiSwitcher.setConnected(false);
                } else {
                    // wifi restoring
                    getApp().restoreWifi();
                }
                fragment = DeviceLogFragment.newInstance();
            }
        } else if (String.valueOf(R.id.track_main_radio_log).equals(tabId)) {
            // display log list (local)
            fragment = LogListFragment.newInstance();
        }

        if (fragment != null) {
            if (tmpFragment != null) {
                // The old fragment is removed in a separate transaction that tolerates state loss,
                // before the replace commits.
                fragmentManager.beginTransaction().remove(tmpFragment).commitAllowingStateLoss();
            }
            // The tag is the tab id, so later findFragmentByTag(currentTabId) calls find this
            // fragment.
            fragmentTransaction.replace(R.id.track_main_fragment_container, fragment, tabId).commit();
            currentTabId = tabId;
        }
    }

    /**
     * Check if GPS data has been transferred
     */
    private int getTransferState() {
        // Stays -1 when the service is not connected; otherwise 1 if either cache file exists,
        // else 0.
        int result = -1;
        DeviceLogServiceConnector deviceLogServiceConnector = getApp().getDeviceLogServiceConnector();
        if (deviceLogServiceConnector.isConnected()) {
            File gpsCacheFile = deviceLogServiceConnector.getGpsCacheFile();
            File videoCacheFile = deviceLogServiceConnector.getVideoCacheFile();
            if ((gpsCacheFile != null && gpsCacheFile.exists()) || (videoCacheFile != null && videoCacheFile.exists())) {
                result = 1;
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Shown at most once, tracked by a stored flag. It is skipped while another messageDialog is showing
     * or Wi-Fi is off. The flag is set before showing, so either button counts as done.
     */
    private void showConfusionMessage() {
        SettingsStore settingsStore = getApp().getSettingsStore();
        boolean alreadyDone = settingsStore.getBoolean("is.ActivityConfusionMessage");
        boolean isWifiConnected = WifiChecker.isWifiConnected(this);
        if (alreadyDone || (null != messageDialog && messageDialog.isShowing()) || !isWifiConnected) {
            return;
        }
        settingsStore.putBoolean("is.ActivityConfusionMessage", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(R.string.confusion_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Either button dismisses the dialog; only the positive one opens the import
                // screen.
                Intent intent = new Intent(TrackMainActivity.this, ImportTrackDataActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.no_thanks, null);
        messageDialog = builder.create();
        messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(messageDialog);
            }
        });
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                messageDialog = null;
            }
        });
        messageDialog.show();
    }

    /**
     * Show error
     */
    private void showErrorDialog(int transferState) {
        if (isFinishing()) {
            // already finished
            return;
        }
        // Any showing dialog is closed first, so only one message is on screen.
        if (null != messageDialog && messageDialog.isShowing()) {
            // error dialog already
            messageDialog.dismiss();
        }
        String title = null;
        String message = getResources().getString(R.string.an_error_occurred);
        // transferState -1 keeps the generic error text, and 0 shows the no-data text.
        if (0 == transferState) {
            // not cached
            message = getResources().getString(R.string.no_data);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        // A null click listener lets the button just close the dialog.
        builder.setPositiveButton(2131820820, null);
        messageDialog = builder.create();
        messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(messageDialog);
            }
        });
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                messageDialog = null;
            }
        });
        messageDialog.show();
    }

    /**
     * Show Pairing error
     */
    private void showPairingErrorDialog() {
        if (isFinishing()) {
            // already finished
            return;
        }
        if (null != messageDialog && messageDialog.isShowing()) {
            // error dialog already
            messageDialog.dismiss();
        }

        // Puts the radio selection back on the tab recorded before this switch attempt.
        restoreLastTab();

        String title = null;
        String error_msg = getResources().getString(R.string.loggings_pairing_select_error_msg);
        String connection_msg = getResources().getString(R.string.loggings_pairing_follow_process_msg);
        String message = error_msg + "\n" + connection_msg;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(2131820820, null);
        messageDialog = builder.create();
        messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(messageDialog);
            }
        });
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                messageDialog = null;
            }
        });
        messageDialog.show();
    }

    public void showLogListTab() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.track_main_tab);
        // Goes through the checked-change listener, so the usual switch rules and busy check
        // apply.
        radioGroup.check(R.id.track_main_radio_log);
    }

    public void restoreLastTab() {
        // No-op until some switch attempt has recorded a tab.
        if (lastTabId == null) {
            return;
        }
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.track_main_tab);
        radioGroup.check(Integer.parseInt(lastTabId));
    }

    public boolean isTransferring() {
        // Reports the connecting field inherited from the parent activity.
        return connecting;
    }

    /**
     * Confirm dialog and finish Activity
     */
    public void confirmAndFinish(CameraConnectHelper dataSource, String filePath, boolean storeGpsEnabled, final String storeKey) {
        // When connectCamera invokes this listener, the activity returns result code 2 with
        // keyTrans 2 and finishes. onActivityResult forwards the same pair.
        connectCamera(dataSource, filePath, storeGpsEnabled, storeKey, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("keyTrans", 2);
                setResult(2, intent);
                finish();
            }
        });
    }

    public void setActionBarTitle(String title) {
        getActionBar().setTitle(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes a child's result up the chain: code 2 plus any keyTrans other than -1 makes this
        // activity return the same intent and finish.
        if (2 == resultCode && data != null) {
            int mode = data.getIntExtra("keyTrans", -1);
            if (-1 != mode) {
                setResult(2, data);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppLogger.debugIfLoggable(logTag, logTag + ".onBackPressed");
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(currentTabId);
        // Removes the shown fragment after the default back handling, unless the app is busy.
        if (fragment != null && !getApp().isBusy()) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.debugIfLoggable(logTag, logTag + ".onCreate");

        setContentView(R.layout.activity_track_main);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.menu_logging));
        actionBar.setLogo(R.drawable.actionbar_request_and_get_location);
        actionBar.setDisplayHomeAsUpEnabled(true);

        RadioGroup tabRadioGroup = (RadioGroup) findViewById(R.id.track_main_tab);
        tabRadioGroup.setOnCheckedChangeListener(checkedChangeListener);

        // Must be set before check() below, because the listener compares against it.
        // Another tab's id than the one checked below, so the listener places the first fragment.
        currentTabId = String.valueOf(R.id.track_main_radio_libre);
        // State 1 means cached data exists, so the transfer tab opens; otherwise the local log
        // list opens. Both differ from the seeded libre id, so the listener places the fragment.
        if (1 == getTransferState()) {
            tabRadioGroup.check(R.id.track_main_radio_gps_logger);
        } else {
            tabRadioGroup.check(R.id.track_main_radio_log);
        }

        // Runs before onResume. Its dialog is already showing when showConfusionMessage first
        // runs, so that call returns early.
        if (getIntent().getBooleanExtra("StopAutoTrans", false)) {
            showSavedLogMessage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.debugIfLoggable(logTag, logTag + ".onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.debugIfLoggable(logTag, logTag + ".onResume");

        // Skipped while the saved-log message is showing; that dialog's dismiss listener calls it
        // again.
        showConfusionMessage();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showSavedLogMessage() {
        SettingsStore settingsStore = getApp().getSettingsStore();

        boolean isAlreadyDone = settingsStore.getBoolean("is.SavedLogMessageDone");

        // Unlike the confusion message, the done flag is stored only when the positive button is
        // pressed, so a dialog dismissed any other way shows again next time.
        if (!isAlreadyDone) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.save_log);
            builder.setMessage(R.string.saved_log_message);
            builder.setCancelable(false);
            builder.setPositiveButton(2131820820, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    messageDialog = null;
                    SettingsStore settingsStore = getApp().getSettingsStore();
                    settingsStore.putBoolean("is.SavedLogMessageDone", true);
                }
            });
            messageDialog = builder.create();
            messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Utilities.setDefaultDialogFontSize(messageDialog);
                }
            });
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    messageDialog = null;
                    // Shows the confusion message that the onResume call skipped while this dialog
                    // was showing.
                    showConfusionMessage();
                }
            });
            messageDialog.show();
        }
    }
}
