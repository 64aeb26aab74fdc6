/*
 * Lists the cameras stored in the camera database and lets the user forget one after a
 * confirmation dialog. Each time the screen resumes, the list is reloaded and a fresh adapter is
 * attached. Forgetting a camera removes it from the database and refreshes the list and the count
 * shown in the menu. If the removed camera was the current one, its connection state is cleared
 * and the first remaining camera's values are written into the settings. The screen closes when no
 * camera is left.
 */
package com.caldaro.oishare.settings.camera;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.store.CameraDbAdapter;
import app.camera.store.CameraInfo;
import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiSwitcher;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.service.DeviceLogServiceConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CameraInfoListActivity extends BaseFragmentActivity{
    /**
     * Created in onCreate and opened only around each read or removal, then closed again.
     */
    CameraDbAdapter cameraInfoDatabase;
    RecyclerView recyclerView;
    /**
     * First item of the options menu, used only to show the registered-camera count; it stays null
     * until onCreateOptionsMenu runs.
     */
    MenuItem countMenuItem;

    private static final String TAG = "CameraInfoListActivity";

    /**
     * Reloads every stored camera and replaces the adapter, so changes made elsewhere appear after
     * each resume.
     */
    private void refreshCameraList() {
        cameraInfoDatabase.open();
        ArrayList cameras = cameraInfoDatabase.getAllCameras();
        cameraInfoDatabase.close();
        CameraInfoAdapter cameraInfoAdapter = new CameraInfoAdapter(cameras);
        // onResume calls this repeatedly, and each added decoration would draw another divider, so
        // the divider is added only the first time.
        if (recyclerView.getItemDecorationCount() == 0) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(cameraInfoAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle){
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_list_cameras);
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            actionBar.setTitle(R.string.title_pairing_list);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // These fields must be set here because onResume, which follows onCreate, reads them
        // through refreshCameraList.
        cameraInfoDatabase = new CameraDbAdapter(this);
        recyclerView = findViewById(R.id.listPairingCameras);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_list, menu);
        countMenuItem = menu.getItem(0);
        // Shows the stored count over a fixed 10, for example "3/10".
        countMenuItem.setTitle(getOiShareApplication().getPreferences().getInt("num.registeredCameraCount") + "/10");
        // Disabled so the count item reads as a label and cannot be tapped.
        countMenuItem.setEnabled(false);
        return true;
    }

    @Override
    protected void onPause() {
        AppLogger.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLogger.debug(TAG, "onResume");
        super.onResume();
        // The list is loaded here rather than in onCreate so it is reloaded on every return to the
        // screen.
        refreshCameraList();
    }

    /**
     * Caches the row's views so binding does not search the layout again for each item.
     */
    public static class CameraInfoViewHolder extends RecyclerView.ViewHolder{
        public TextView nameText;
        public TextView ssidText;
        public TextView bleNameText;
        public TextView bleNameLabel;
        public Button forgetButton;

        public CameraInfoViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.listCamerasItemNameText);
            ssidText = itemView.findViewById(R.id.listCamerasItemSsidText);
            bleNameText = itemView.findViewById(R.id.listCamerasItemBleText);
            bleNameLabel = itemView.findViewById(R.id.listCamerasItemBleLabel);
            forgetButton = itemView.findViewById(R.id.listCamerasItemForgetButton);
        }
    }

    public class CameraInfoAdapter extends RecyclerView.Adapter{

        /**
         * Raw list whose elements are cast to CameraInfo when bound; it is replaced by
         * setCameraInfos after a removal.
         */
        private List cameraInfos;
        /**
         * The confirmation dialog currently open, or null; it stops a second dialog opening for
         * the same adapter.
         */
        private AlertDialog dialog = null;

        public CameraInfoAdapter(List cameraInfos) {
            this.cameraInfos = cameraInfos;
        }

        /**
         * Fills one row, hiding each text view whose value is empty so no blank line is left, and
         * wires the forget button for that row.
         */
        public void bindCameraInfo(final CameraInfoViewHolder holder, int pos){
            String cameraName=((CameraInfo)cameraInfos.get(pos)).getCameraName();
            String cameraSsid=((CameraInfo)cameraInfos.get(pos)).getWifiSsid();
            String cameraBle=((CameraInfo)cameraInfos.get(pos)).getBleName();
            if(Utilities.isEmpty(cameraName)){
                holder.nameText.setVisibility(View.GONE);
            }else{
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(cameraName);
            }

            if(Utilities.isEmpty(cameraSsid)){
                holder.ssidText.setVisibility(View.GONE);
            }else{
                holder.ssidText.setVisibility(View.VISIBLE);
                holder.ssidText.setText(cameraSsid);
            }

            // The BLE label is hidden or shown together with its value so it never appears without
            // text.
            if(Utilities.isEmpty(cameraBle)){
                holder.bleNameText.setVisibility(View.GONE);
                holder.bleNameLabel.setVisibility(View.GONE);
            }else{
                holder.bleNameText.setVisibility(View.VISIBLE);
                holder.bleNameText.setText(cameraBle);
                holder.bleNameLabel.setVisibility(View.VISIBLE);
            }

            holder.forgetButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public synchronized void onClick(View v) {
                    // The onDismiss listener resets dialog to null, so a tap while a dialog is
                    // showing does nothing.
                    if(dialog == null || !dialog.isShowing()){
                        // The SSID comes from the row's displayed text, so it matches what
                        // bindCameraInfo last set.
                        String ssid = holder.ssidText.getText().toString();
                        String confirmMessage = getResources().getString(R.string.dialog_camera_forget_text, ssid);
                        boolean isConfirmNo = false;
                        WifiSwitcher wifiSwitcher = getOiShareApplication().getWifiSwitcher();
                        boolean isConnected = wifiSwitcher.isConnectedToCameraAp();
                        String connectedSsid = wifiSwitcher.getConnectedSsid();
                        // The camera currently connected cannot be forgotten
                        if(isConnected && Objects.equals(connectedSsid, ssid)){
                            confirmMessage = getResources().getString(R.string.dialog_camera_forget_text_is_connectd);
                            isConfirmNo = true;
                        }else{
                            SettingsStore settings = getOiShareApplication().getPreferences();
                            int cameraCount = settings.getInt("num.registeredCameraCount");
                            String settingsSsid = settings.getString("str.wifi.camera.ssid");
                            // Warns that the current camera will change. Example: count 3, stored
                            // SSID "A", forgetting "A" appends the note, and after removal the
                            // first of the remaining cameras becomes current.
                            if (cameraCount > 1 && settingsSsid.equals(ssid)) {
                                confirmMessage += "\n" + getResources().getString(R.string.dialog_camera_forget_text_is_changed);
                            }
                            boolean isRunningAgps = getOiShareApplication().getServiceManager().isRunningLocation();
                            boolean isSupportAgps = settings.getBoolean("is.CameraSupportBleLocation");
                            // The extra note is added only when the location service is running
                            // and the current camera supports BLE location.
                            if(isRunningAgps && isSupportAgps){
                                confirmMessage += "\n" + getResources().getString(R.string.dialog_camera_forget_text_agps_is_running);
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(CameraInfoListActivity.this);
                        builder.setCancelable(false);
                        builder.setMessage(confirmMessage);
                        // Same test as above, negated; only a camera that is not the connected one
                        // gets a Yes button.
                        if(!isConnected || !Objects.equals(connectedSsid, ssid)) {
                            builder.setPositiveButton(R.string.dialog_generic_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cameraInfoDatabase.open();
                                    // Removes the camera by the SSID shown in the row and returns
                                    // the cameras that remain.
                                    List cameraRemainder = cameraInfoDatabase.removeCamera(getOiShareApplication().getPreferences(), holder.ssidText.getText().toString());
                                    cameraInfoDatabase.close();

                                    // Setting the same adapter again makes the view rebind every
                                    // row from the new list.
                                    recyclerView.setAdapter(setCameraInfos(cameraRemainder));
                                    // The count is read back from the preferences after the
                                    // removal; it uses the same count/10 form as
                                    // onCreateOptionsMenu.
                                    String countMessage = String.format("%s/%s", getOiShareApplication().getPreferences().getInt("num.registeredCameraCount"), 10);
                                    countMenuItem.setTitle(countMessage);
                                    // Only removing the current camera triggers the cleanup;
                                    // clearAgpsCache runs first so the first remaining camera's
                                    // values are written after the connection is cleared.
                                    if (holder.ssidText.getText().toString().equals(getOiShareApplication().getPreferences().getString("str.wifi.camera.ssid"))) {
                                        clearAgpsCache();
                                        applyCameraSettings(cameraRemainder);
                                    }
                                    // With no camera left there is nothing to list, so the screen
                                    // closes.
                                    if(cameraRemainder.isEmpty()) {
                                        finish();
                                    }

                                }
                            });
                        }
                        int noLabel = R.string.dialog_generic_cancel;
                        if(isConfirmNo){
                            noLabel = R.string.dialog_generic_no;
                        }
                        builder.setNegativeButton(noLabel, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CameraInfoAdapter.this.dialog = null;
                            }
                        });
                        // Kept in the field before it is shown so the guard at the top of onClick
                        // sees it at once.
                        dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        // Applied after show so that the dialog's views exist when their font size
                        // is set.
                        Utilities.setDefaultDialogFontSize(dialog);
                    }
                }
            });
            return;
        }

        // Makes the first remaining camera the current one
        private void applyCameraSettings(List cameraInfos){

            if(cameraInfos.isEmpty()){
                return;
            }

            SettingsStore settings = getOiShareApplication().getPreferences();
            CameraInfo cameraInfo = (CameraInfo) cameraInfos.get(0);

            settings.putString("str.wifi.camera.ssid", cameraInfo.getWifiSsid());
            settings.putString("str.wifi.camera.bssid", cameraInfo.getWifiBssid());
            settings.putString("str.wifi.camera.password", cameraInfo.getWifiPassword());
            settings.putInt("str.wifi.Security.Type", cameraInfo.getWifiSecurityType());
            settings.putInt("num.wifiNetId", cameraInfo.getWifiNetId());
            settings.putInt("num.stdNetIdBak", cameraInfo.getStdNetIdBak());
            settings.putString("wifiNetMode", cameraInfo.getWifiNetMode());
            settings.putString("wifiNetName", cameraInfo.getWifiNetName());
            settings.putString("str.bleName", cameraInfo.getBleName());
            settings.putString("str.blePass", cameraInfo.getBlePassword());
            settings.putString("str.bleAddress", cameraInfo.getBleAddress());
            settings.putString("str.PairingCameraName", cameraInfo.getCameraName());
            settings.putString("str.PairingCameraSsid", cameraInfo.getCameraSsid());
            settings.putBoolean("is.CameraSupportFirmup", cameraInfo.getSupportFirmup() == 1);
            settings.putBoolean("is.CameraSupportBleRelease", cameraInfo.getSupportRelease() == 1);
            settings.putBoolean("is.CameraSupportBleLocation", cameraInfo.getSupportLocation() == 1);
            settings.putBoolean("is.CameraSupportGpsLink", cameraInfo.getSupportGpsLink() == 1);
            settings.putBoolean("is.DisplayBleRemoconMessage", cameraInfo.getShowBleMessage() == 1);
            settings.putBoolean("is.wifiManualConnect", cameraInfo.getWifiManualConnect() == 1);
            return;
        }

        /**
         * Drops the link to the current camera: remote control, camera access point, stored
         * connection, the BLE service when the device log service is running, and the firmware
         * directory.
         */
        private void clearAgpsCache(){
            OIShareApplication app = getOiShareApplication();
            SettingsStore settings = app.getPreferences();
            app.releaseRemoteControl();
            app.getWifiSwitcher().removeCameraAp();
            settings.clearCameraConnection();
            DeviceLogServiceConnector serviceConnector = app.getServiceManager();
            if (serviceConnector.isRunningDeviceLogService()) {
                serviceConnector.stopBleService(1);
            }
            app.clearFirmDir();
            // The count is read after the removal, so the cache files below are deleted only when
            // the last camera is forgotten.
            int registeredCameraCount = settings.getInt("num.registeredCameraCount");
            if (registeredCameraCount != 0) {
                return;
            }
            // No camera left: drop the cached assist GPS data
            File agpsNyNetFile = new File(getCacheDir().getAbsolutePath(), "AGPS_DATA_00020000");
            if (agpsNyNetFile.exists()) {
                agpsNyNetFile.delete();
            }
            File agpsSiaNetFile = new File(getCacheDir().getAbsolutePath(), "AGPS_DATA_00030000");
            if (agpsSiaNetFile.exists()) {
                agpsSiaNetFile.delete();
            }
            File agpsTrnNetFile = new File(getCacheDir().getAbsolutePath(), "AGPS_DATA_00040000");
            if (agpsTrnNetFile.exists()) {
                agpsTrnNetFile.delete();
            }
        }

        @Override
        public CameraInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            View  cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_camera_list, parent, false);
            CameraInfoViewHolder viewHolder = new CameraInfoViewHolder(cell);
            return viewHolder;
        }

        /**
         * Returns this so the call can be passed straight to setAdapter.
         */
        public CameraInfoListActivity.CameraInfoAdapter setCameraInfos(List cameraInfos) {
            this.cameraInfos = cameraInfos;
            return this;
        }

        @Override
        public int getItemCount() {
            return cameraInfos.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            // The cast holds because onCreateViewHolder creates only CameraInfoViewHolder
            // instances.
            bindCameraInfo((CameraInfoViewHolder)holder, pos);
        }
    }
}
