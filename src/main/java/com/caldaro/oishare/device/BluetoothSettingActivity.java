/*
 * Guides the user to find a paired Bluetooth LE device, enter its numeric passcode, connect to it,
 * and then return a result to the caller. A scan click calls startScan(true), after a permission
 * check on newer platforms. startScan probes the controller and may first turn Bluetooth on or
 * resolve location settings; either path calls startScan again. A background watcher ends the
 * detection window and posts scanFinishedTask, which chooses between the no-device dialog, the
 * chooser and the passcode prompt. Confirming a passcode calls startScan(false), which connects,
 * and connectResultListener reports the outcome. The busy flag guards scanning and connecting
 * against re-entry, and several dialog builders return early while errorDialog is showing.
 */
package com.caldaro.oishare.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ble.control.BleController;
import app.ble.control.DeviceInfo;
import app.util.AppLogger;
import app.util.AppSettings;
import app.util.Utilities;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ListDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class BluetoothSettingActivity extends BaseFragmentActivity {

    private static final String TAG = "BluetoothSettingActivity";

    /**
     * Request code that onActivityResult matches when the location-settings resolution screen
     * returns.
     */
    private static final int REQUEST_LOCATION_ON = 5;
    /**
     * Request code that onRequestPermissionsResult matches for the combined scan and connect
     * permission request.
     */
    private static final int REQUEST_PERMISSION = 17;
    /**
     * Scan window: the watcher thread sleeps RETRY_INTERVAL ms up to RETRY_COUNT times, so a scan
     * lasts at most about 120 × 100 = 12000 ms unless busy is cleared earlier.
     */
    private static final int RETRY_INTERVAL = 120;
    private static final int RETRY_COUNT = 100;

    /**
     * Created in onCreate on the main thread; the scan watcher and EnableAdapterTask post their
     * follow-up work through it, which is why it is package-visible.
     */
    Handler uiHandler = null;
    /**
     * Devices found in the current scan, kept unique by case-insensitive address; the raw list
     * holds DeviceInfo items that are cast when read.
     */
    private List devices = new ArrayList();
    /**
     * True while a scan or connect is in progress; the connect callback, onPause, the cancel
     * dialog and scanFinishedTask clear it, and the scan watcher stops waiting as soon as it reads
     * false.
     */
    private boolean busy = false;
    /**
     * Holds the current alert; builders check isShowing on it so a second alert is not stacked on
     * top.
     */
    private AlertDialog errorDialog = null;
    /**
     * Kept after the prompt is hidden so failure paths can reshow the same prompt with its text;
     * set to null when cancelled or dismissed.
     */
    private AlertDialog passcodeDialog = null;
    private DeviceInfo selectedDevice = null;
    /**
     * Last passcode entered, or empty if none; it pre-fills the prompt, is sent to connect, and is
     * saved on success.
     */
    private String passcode = "";
    /**
     * True once a device has been chosen; error and location-result paths then reopen the passcode
     * prompt instead of only re-enabling the scan button.
     */
    private boolean autoConnect = false;
    /**
     * Set when the success dialog appears and reset in onResume.
     */
    private boolean connected = false;
    private ListDialogFragment deviceListDialog = null;
    /**
     * Cleared before the enable thread starts and set in onResume; EnableAdapterTask keeps polling
     * only while this is false.
     */
    boolean resumed = false;
    private BleConnectManager bleManager = null;

    /**
     * The button is made unclickable first so repeated taps cannot start another scan; autoConnect
     * is reset because no device is chosen yet.
     */
    private View.OnClickListener scanClickListener = new View.OnClickListener() {
        public synchronized void onClick(View view) {
            setScanButtonEnabled(false);
            autoConnect = false;

            // From API 31 the BLUETOOTH_SCAN runtime permission is required; without it the
            // rationale dialog opens, and the scan starts later from onRequestPermissionsResult.
            if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                String scanPermission = Manifest.permission.BLUETOOTH_SCAN;
                int rc = checkSelfPermission(scanPermission);
                if (PackageManager.PERMISSION_GRANTED != rc) {
                    showPermissionRationale();
                } else {
                    startScan(true);
                }
            } else {
                startScan(true);
            }
        }
    };

    /**
     * Posted by the scan watcher when the window ends, and chooses by device count: 0 shows the
     * no-device dialog, 2 or more open the chooser, and exactly 1 is selected directly and goes to
     * the passcode prompt.
     */
    private Runnable scanFinishedTask = new Runnable() {
        public void run() {
            busy = false;

            if (devices.size() <= 0) {
                showNoDevicesDialog();
            } else if (1 < devices.size()) {
                showDeviceChooser();
            } else {
                autoConnect = true;
                selectedDevice = (DeviceInfo) devices.get(0);
                showPasscodeDialog();
            }
        }
    };

    /**
     * Receives the chooser's pick; its Parcelable methods write nothing.
     */
    private ListDialogFragment.ListDialogListener deviceChosenListener = new ListDialogFragment.ListDialogListener() {
        public int describeContents() {
            return 0;
        }

        public void onItemSelected(int id, int item) {
            setScanButtonEnabled(true);
            // A negative item selects no device, but the button above is still made clickable
            // again.
            if (item >= 0) {
                autoConnect = true;
                selectedDevice = (DeviceInfo) devices.get(item);
                showPasscodeDialog();
            }
        }

        public void writeToParcel(Parcel out, int flags) {
        }
    };

    /**
     * Called by BleConnectManager during startDetectOnce; any nonzero result adds nothing, and
     * result 0 merges named, paired devices into the list.
     */
    private BleConnectManager.DetectListener deviceDetectListener = new BleConnectManager.DetectListener() {
        public void onDetectResult(int result, ArrayList<DeviceInfo> infolist) {
            boolean flag = false;
            int i = 0;

            AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleDetectListener.onResult result=" + result);

            if (result == 0) {
                // find paired BLE Device
                for (DeviceInfo info : infolist) {
                    // flag marks an address that is already listed; for example "ab:cd" and
                    // "AB:CD" match after upper-casing, so the second one is not added.
                    flag = false;
                    if (info == null) {
                        continue;
                    }
                    String name = info.getName();
                    // Entries with a null or empty name, or that are not paired, are skipped.
                    if ((null != name) && (!name.isEmpty()) && (info.isPaired())) {
                        for (i = 0; i < devices.size(); i++) {
                            if (info.getAddress().toUpperCase().equals(((DeviceInfo) devices.get(i)).getAddress().toUpperCase())) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            devices.add(info);
                        }
                    }
                }
            }
        }
    };

    /**
     * Shared entry point for both phases: true scans, false connects to selectedDevice. A
     * temporary BleController is initialized and released only to read a status code. Code 130
     * diverts to enabling Bluetooth and code 131 to the location check; both call back here with
     * the same flag once resolved. Any other code proceeds. RetryStartRunnable calls this method
     * from outside the class.
     */
    final synchronized void startScan(boolean isDefaultBle) {
        if (isFinishing())
            return;

        // Stops here when the device lacks Bluetooth; the dialog shown re-enables the scan button.
        if (Utilities.isBluetoothUnsupported(getApplication())) {
            showBluetoothUnavailableDialog();
            return;
        }

        BleController ctrl = new BleController(getApplicationContext());
        int errorCode = ctrl.initialize(null);
        ctrl.release();

        switch (errorCode) {
            case 130:
                // Bluetooth is off: turn it on, then retry
                enableBluetoothAndRetry(isDefaultBle);
                return;

            // If location settings are satisfied, startScan runs again in the same mode.
            case 131:
                checkLocationSettings(isDefaultBle);
                return;

            default:
                break;
        }

        if (isDefaultBle) {
            scanForDevices();
        } else {
            startConnection();
        }
    }

    /**
     * Asks Play services whether location settings satisfy a balanced-power request, and success
     * repeats startScan in the same mode. Only a ResolvableApiException gets a dialog. Its
     * positive button launches the system resolution under REQUEST_LOCATION_ON, and the outcome is
     * handled in onActivityResult.
     */
    private void checkLocationSettings(boolean isDefaultBle) {
        // Captured for the anonymous listeners, where "this" would refer to the listener instead.
        BluetoothSettingActivity activity = this;
        LocationRequest locationRequest = LocationRequest.create()
                                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest locReq = new LocationSettingsRequest.Builder()
                                .setAlwaysShow(true)
                                .addLocationRequest(locationRequest)
                                .build();
        SettingsClient locMgr = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> taskToCheck = locMgr.checkLocationSettings(locReq);
        // Registering with the activity scopes both listeners to its lifecycle, so the Task drops
        // them when the activity stops.
        taskToCheck.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                                    public void onSuccess(LocationSettingsResponse response) {
                                        startScan(isDefaultBle);
                                    }
                                });
        taskToCheck.addOnFailureListener(this, new OnFailureListener() {
                                    public void onFailure(Exception e) {
                                        if (e instanceof ResolvableApiException) {
                                            ResolvableApiException resolvable = (ResolvableApiException) e;
                                            DialogInterface.OnClickListener allowListener = null;
                                            allowListener = new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The hidden passcode prompt is discarded before
                                                    // leaving for settings; if autoConnect is set,
                                                    // onActivityResult builds a fresh one when the user
                                                    // declines.
                                                    if (passcodeDialog != null) {
                                                        passcodeDialog.dismiss();
                                                        passcodeDialog = null;
                                                    }

                                                    try {
                                                        resolvable.startResolutionForResult(activity, REQUEST_LOCATION_ON);
                                                    } catch (IntentSender.SendIntentException ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            };

                                            // Returns without a new dialog while an error dialog
                                            // is already on screen.
                                            if (errorDialog != null) {
                                                boolean showing = errorDialog.isShowing();
                                                if (showing) {
                                                    return;
                                                }
                                            }
                                            AlertDialog.Builder build = new AlertDialog.Builder(activity);
                                            build.setTitle(null);
                                            build.setMessage(activity.getResources().getString(2131820939));
                                            build.setCancelable(false);
                                            String tmp = getResources().getString(2131822017);
                                            build.setPositiveButton(tmp, allowListener);
                                            build.setNegativeButton(2131822325, new DialogInterface.OnClickListener() {

                                                // Declining reshows the hidden passcode prompt if
                                                // one is kept, and otherwise only makes the scan
                                                // button clickable.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (passcodeDialog != null) {
                                                        passcodeDialog.show();
                                                    } else {
                                                        setScanButtonEnabled(true);
                                                    }
                                                }
                                            });

                                            errorDialog = build.create();
                                            errorDialog.setCanceledOnTouchOutside(false);

                                            errorDialog.show();
                                            Utilities.setDefaultDialogFontSize(errorDialog);
                                        }
                                    }
                                });
    }

    /**
     * Starts one detection pass and a watcher thread that waits out the scan window while busy
     * stays true. If busy is still true at the end, detection stops and scanFinishedTask is posted
     * to the main thread. If busy was cleared first, for example by onPause or the cancel dialog,
     * the watcher posts nothing.
     */
    private synchronized void scanForDevices() {
        if (busy)
            return;

        // A new scan starts with no kept prompt and an empty passcode.
        passcodeDialog = null;
        passcode = "";
        busy = true;
        showProgress(this.getResources().getString(2131821994));

        // Cleared before detection so devices from the previous scan do not mix in.
        devices.clear();

        bleManager.startDetectOnce(null, deviceDetectListener);

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                int n = BluetoothSettingActivity.RETRY_COUNT;
                int retry = 0;

                try
                {
                    // For example, if busy is cleared after 30 sleeps, the loop exits after about
                    // 30 × 120 = 3600 ms.
                    while(retry < n && busy)
                    {
                        Thread.sleep(BluetoothSettingActivity.RETRY_INTERVAL);
                        retry++;
                    }
                }
                catch (InterruptedException e){}
                if(busy)
                {
                    bleManager.stopDetect(deviceDetectListener);
                    uiHandler.post(scanFinishedTask);
                }
            }
        };
        thread.start();
    }

    /**
     * Toggles clickability only, not the view's enabled state.
     */
    private void setScanButtonEnabled(boolean enabled) {
        View button = findViewById(R.id.bt_ble_scan_device);
        button.setClickable(enabled);
    }

    private void showBluetoothUnavailableDialog() {
        setScanButtonEnabled(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(2131820991);
        builder.setPositiveButton(2131822367, null);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Utilities.setDefaultDialogFontSize(dialog);
    }

    /**
     * The message depends on state: one text when no passcode was entered, another for error 34,
     * and a third for any other code. OK reshows the kept passcode prompt or, if it was cleared
     * and a device was chosen, builds a new one.
     */
    private void showErrorDialog(int error) {
        setScanButtonEnabled(true);
        showProgress(null);

        if (errorDialog != null) {
            boolean showing = errorDialog.isShowing();
            if (showing) {
                return;
            }
        }
        String errMsg = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // startConnection passes -3 when the passcode is empty, which always lands in this branch.
        if (passcode == null || passcode.isEmpty()) {
            // Passcode not set
            errMsg = getResources().getString(2131821682);
        } else {
            if (error == 34) {
                errMsg = getResources().getString(2131820764);
            } else {
                errMsg = getResources().getString(2131820759);
            }
        }
        builder.setMessage(errMsg);

        builder.setPositiveButton(2131820820, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (passcodeDialog != null) {
                    passcodeDialog.show();
                } else if (autoConnect) {
                    showPasscodeDialog();
                }
            }
        });
        builder.setCancelable(false);
        errorDialog = builder.create();
        errorDialog.setCanceledOnTouchOutside(false);

        errorDialog.show();
        Utilities.setDefaultDialogFontSize(errorDialog);
    }

    /**
     * resumed is cleared so the background task keeps polling until the adapter reports on or
     * onResume sets resumed again.
     */
    private void enableBluetoothAndRetry(boolean isDefaultBle) {
        this.resumed = false;
        Thread tmpThread = new Thread(new EnableAdapterTask(this, isDefaultBle));
        tmpThread.start();
    }

    /**
     * Needs selectedDevice to be set; the passcode prompt that leads here is shown only after a
     * device is chosen. The outcome arrives asynchronously through connectResultListener.
     */
    private synchronized void startConnection() {
        if (busy) {
            return;
        }

        if (null == passcode || passcode.isEmpty()) {
            showErrorDialog(-3);
            return;
        }

        busy = true;

        showProgress(this.getResources().getString(2131820762));
        bleManager.connect(selectedDevice.getName(),
                passcode,
                4,
                connectResultListener);
    }

    /**
     * Also used for connect results 2 and 4; its OK button only makes the scan button clickable
     * again.
     */
    private void showNoDevicesDialog() {
        showProgress(null);
        if (errorDialog != null) {
            boolean showing = errorDialog.isShowing();
            if (showing) {
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setMessage(this.getResources().getString(2131820759));
        builder.setPositiveButton(2131822367, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setScanButtonEnabled(true);
            }
        });

        errorDialog = builder.create();
        errorDialog.setCanceledOnTouchOutside(false);

        errorDialog.show();

        Utilities.setDefaultDialogFontSize(errorDialog);
    }

    /**
     * null hides the progress row and makes the scan button clickable, so many paths use it as a
     * reset; any other text shows the row with that text.
     */
    private void showProgress(String state) {
        if (null == state) {
            findViewById(R.id.ll_ble_config_scanning).setVisibility(android.view.View.GONE);
            setScanButtonEnabled(true);
        } else {
            findViewById(R.id.ll_ble_config_scanning).setVisibility(android.view.View.VISIBLE);
            ((TextView) findViewById(R.id.bt_ble_config_scanning)).setText(state);
        }
    }

    /**
     * Names are listed in the same order as devices, so the index the chooser returns maps
     * straight back into devices; -1 opens it with no row preselected.
     */
    private void showDeviceChooser() {
        showProgress(null);
        if (errorDialog != null) {
            boolean showing = errorDialog.isShowing();
            if (showing) {
                return;
            }
        }

        Resources resources = this.getResources();
        List names = new ArrayList();
        for (Object device : devices) {
            names.add(((DeviceInfo) device).getName());
        }
        String title = resources.getString(2131822021);
        String message = resources.getString(2131820758);
        String[] elements = (String[]) names.toArray(new String[0]);
        int selectIndex = -1;
        String buttonName = resources.getString(2131822325);

        deviceListDialog = ListDialogFragment.newInstance(title, message, elements, selectIndex, buttonName, -1, deviceChosenListener);
        deviceListDialog.setCancelable(false);
        // showNow commits the fragment synchronously, so getDialog on the next line returns the
        // created dialog.
        deviceListDialog.showNow(getSupportFragmentManager(), TAG);
        Dialog d = deviceListDialog.getDialog();
        Utilities.setDefaultDialogFontSize(d);
    }

    /**
     * Discards the kept passcode prompt, then shows the success alert; its OK button returns
     * RESULT_OK with isBleConnected set to true and finishes.
     */
    private void showConnectedDialog() {
        if (passcodeDialog != null) {
            passcodeDialog.dismiss();
            passcodeDialog = null;
        }

        connected = true;
        showProgress(null);
        if (errorDialog != null) {
            boolean showing = errorDialog.isShowing();
            if (showing) {
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setMessage(getResources().getString(2131821624));
        builder.setPositiveButton(2131822367, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent resultData = new Intent();
                resultData.putExtra("isBleConnected", true);
                setResult(Activity.RESULT_OK, resultData);
                finish();
            }
        });

        errorDialog = builder.create();
        errorDialog.setCanceledOnTouchOutside(false);

        errorDialog.show();
        Utilities.setDefaultDialogFontSize(errorDialog);
    }

    /**
     * Explains why the scan permission is needed; OK requests it, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    @TargetApi(31)
    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);

        builder.setTitle(2131821900);
        builder.setMessage(2131821901);
        builder.setCancelable(false);
        builder.setPositiveButton(2131820820, (di,which) -> requestBluetoothScanPermission(di,which));

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(di -> applyDialogStyleOnShow(dialog, di));

        dialog.show();
    }

    @TargetApi(31)
    private void requestBluetoothScanPermission( DialogInterface dialog, int which) {
        int rc = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        if (PackageManager.PERMISSION_GRANTED == rc) {
            return;
        }
        String[] perms = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
        int requestCode = REQUEST_PERMISSION;
        requestPermissions(perms, requestCode);
    }

    /**
     * Click handler for the denial notice; the dialog closes itself.
     */
    private static void doNothing(DialogInterface dialog, int which ) {
        return;
    }

    private static void applyDialogStyleOnShow( AlertDialog dialog, DialogInterface dialog_) {
        Utilities.setDefaultDialogFontSize(dialog);
    }

    /**
     * Builds the prompt for selectedDevice: digits only, at most 6, pre-filled with the last
     * value. The positive handler is attached after show() because getButton returns null until
     * then. Attaching it this way replaces the default close, so the handler can hide the dialog
     * instead, and failure paths reshow the same dialog with its text intact.
     */
    private void showPasscodeDialog() {

        showProgress(null);
        if (errorDialog != null) {
            boolean showing = errorDialog.isShowing();
            if (showing) {
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(this.getResources().getString(2131822021));
        builder.setMessage(this.getResources().getString(2131820945, selectedDevice.getName()));

        final EditText input = new EditText(this);
        // For example, typing 1234567 keeps 123456.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (passcode.length() > 0) {
            input.setText(passcode);
        }
        builder.setView(input);

        String tmp = this.getResources().getString(2131822017);
        // null for now; the real handler is attached below once the button exists.
        builder.setPositiveButton(tmp, null);
        builder.setNegativeButton(2131822325, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                setScanButtonEnabled(true);
                passcodeDialog = null;
            }
        });

        passcodeDialog = builder.create();
        passcodeDialog.setCanceledOnTouchOutside(false);
        passcodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(input, 0);
            }
        });

        passcodeDialog.show();
        Utilities.setDefaultDialogFontSize(passcodeDialog);

        Button positiveButton = passcodeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                passcode = input.getText().toString();
                setScanButtonEnabled(false);
                // hide keeps the dialog object and its text so failure paths can reshow it after a
                // failed connect.
                passcodeDialog.hide();
                startScan(false);
            }
        });

        setScanButtonEnabled(true);
    }

    /**
     * Any denied entry shows a notice and stops; otherwise, including when grantResults is empty,
     * the scan starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AppLogger
                .debugIfLoggable(TAG, TAG + ".onRequestPermissionsResult");

        if (REQUEST_PERMISSION != requestCode) {
            return;
        }
        String msg;
        for (int grant: grantResults) {
            if (PackageManager.PERMISSION_GRANTED != grant) {
                AlertDialog.Builder build = new AlertDialog.Builder(this);
                String msg1 = getResources().getString(2131821609);
                String deny = getString(2131821900);
                msg = msg1 + "\n- " + deny;

                DialogInterface.OnClickListener listener = (di,which) -> doNothing(di,which);

                build.setMessage(msg);
                build.setCancelable(false);
                build.setPositiveButton(2131820820, listener);
                build.show();
                return;
            }
        }

        startScan(true);
        return;
    }

    /**
     * Clears busy at once, then routes all dialog work through runOnUiThread.
     */
    private BleConnectManager.ConnectListener connectResultListener =
            new BleConnectManager.ConnectListener() {

                public void onConnectResult(int result) {

                    busy = false;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch(result) {
                                case 0:
                                case 1:
                                    // Success
                                    AppSettings pref = getOiShareApplication().getAppSettings();
                                    pref.putString("str.bleName", selectedDevice.getName());
                                    pref.putString("str.blePass", passcode);

                                    showConnectedDialog();
                                    break;

                                case 2:
                                case 4:
                                    showNoDevicesDialog();
                                    break;

                                case 3:
                                case 17:
                                case 34:
                                case 35:
                                    showErrorDialog(result);
                                    break;

                                // Code 33 shows the dialog built by showBluetoothDisabledDialog.
                                case 33:
                                    showBluetoothDisabledDialog();
                                    break;

                                // Other codes change nothing beyond clearing busy.
                                default:
                                    break;
                            }
                        }
                    });
                }
            };

    /**
     * Posts to the main looper and checks isFinishing there, because the activity may be closing
     * by the time the task runs.
     */
    private void showBluetoothDisabledDialog() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }

                setScanButtonEnabled(true);
                showProgress(null);
                AlertDialog.Builder build = new AlertDialog.Builder(BluetoothSettingActivity.this);

                build.setTitle(null);
                build.setMessage(2131821622);
                build.setCancelable(false);
                build.setPositiveButton(2131820820, null);
                errorDialog = build.create();
                errorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Utilities.setDefaultDialogFontSize(errorDialog);
                    }
                });
                errorDialog.show();
                return;
            }
        });
    }

    /**
     * Handles the location resolution result. Accepted retries startScan in the mode implied by
     * autoConnect: connect once a device was chosen, scan otherwise. Declined reopens the passcode
     * prompt or just makes the button clickable.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_LOCATION_ON == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // For example, autoConnect true gives startScan(false), a connect attempt.
                startScan(!autoConnect);
            } else if (autoConnect) {
                showPasscodeDialog();
            } else {
                setScanButtonEnabled(true);
            }
            return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BluetoothSettingActivity.onCreate");
        }

        setContentView(2131492894);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(2131822244));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Bound to the main looper, since onCreate runs there.
        uiHandler = new Handler();
        bleManager = getOiShareApplication().getBleConnectManager();
        View button = findViewById(R.id.bt_ble_scan_device);
        button.setOnClickListener(scanClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // super is skipped for Back, so the default back handling does not run and only the
        // confirmation appears.
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK){
            showCancelConfirmDialog();
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Closes the current dialog and resets busy and progress, then asks the user to confirm
     * leaving. The negative button clears the saved camera connection and finishes with RESULT_OK;
     * the positive one just closes the prompt.
     */
    private void showCancelConfirmDialog() {
        if (isFinishing()) {
            return;
        }

        // Close any dialog that is showing
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog = null;
        } else if (passcodeDialog != null && passcodeDialog.isShowing()) {
            passcodeDialog.dismiss();
            passcodeDialog = null;
        }

        // Clearing busy also ends a running scan watcher without it posting results.
        busy = false;
        showProgress(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        builder.setNegativeButton(2131820794, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                getOiShareApplication().getAppSettings().clearCameraConnection();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        builder.setPositiveButton(2131820862, null);

        builder.setMessage(2131820821);

        errorDialog = builder.create();
        errorDialog.setCanceledOnTouchOutside(false);

        errorDialog.show();
        Utilities.setDefaultDialogFontSize(errorDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = 0;
        synchronized (this) {
            itemId = item.getItemId();
            // The home item opens the cancel confirmation. Every other id goes to the superclass.
            if (itemId != android.R.id.home) {
                boolean handled = super.onOptionsItemSelected(item);
                return handled;
            } else {
                showCancelConfirmDialog();
            }
        }
        return false;
    }

    /**
     * Removes connectResultListener from the manager, resets busy and progress, and closes the
     * chooser and passcode prompt; a running scan watcher then ends without posting.
     */
    @Override
    protected void onPause() {
        super.onPause();

        bleManager.removeConnectListener(connectResultListener);
        busy = false;
        showProgress(null);
        if ((null != deviceListDialog) && deviceListDialog.getShowsDialog()) {
            deviceListDialog.dismiss();
        }
        if ((passcodeDialog != null) && passcodeDialog.isShowing()) {
            passcodeDialog.dismiss();
            passcodeDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setting resumed also ends EnableAdapterTask's polling loop.
        resumed = true;
        connected = false;
        setScanButtonEnabled(true);
    }
}
