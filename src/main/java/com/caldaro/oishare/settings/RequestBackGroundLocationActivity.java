/*
 * Shows an explanation layout and asks for background location permission if it is not yet
 * granted. When the result reports that permission granted, settings.is.autoTrans is switched on.
 * The screen finishes once any result arrives. If the permission is already granted, no request is
 * made, so the result callback and its finish() never run.
 */
package com.caldaro.oishare.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

import app.util.SettingsStore;

public class RequestBackGroundLocationActivity extends BaseFragmentActivity {

    /**
     * The result callback compares against this code to ignore results of other requests.
     */
    private final  int requestCode= 10101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imgtrans_device_setting_location_bg_request_permission);

        // 権限確認
        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=  PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 要求が中断された場合は空の配列が渡される
        if(requestCode==this.requestCode && permissions.length > 0 && grantResults.length > 0){
            // Only the first entry is checked because exactly one permission was requested.
            if(permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                SettingsStore prefs = getOiShareApplication().getPreferences();
                prefs.putSettingBoolean("settings.is.autoTrans",true);
            }
        }
        // The screen finishes whether permission was granted, denied or the request was
        // interrupted.
        finish();
    }
}
