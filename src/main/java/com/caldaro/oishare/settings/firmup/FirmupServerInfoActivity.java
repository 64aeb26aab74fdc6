/*
 * Shows firmware details for three slots (the camera body, the first lens entry and a third slot
 * filled from the flash getters), reading everything from the inherited firmwareManager. onCreate
 * binds the views and click listeners, then calls refreshFirmwareInfo once to fill names and
 * versions and mark slots whose update is newer. In each slot, the download link opens that
 * update's detail URL, and the license button starts FirmupLicenseActivity through
 * licenseResultLauncher, passing the slot number 1, 2 or 3. When the license screen returns a
 * positive code other than 102, this screen hands that code back to its caller and finishes. Any
 * exception while filling the views hides the check text and shows a load-error dialog.
 */
package com.caldaro.oishare.settings.firmup;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.firmup.FirmupInfo.FirmwareItem;

import app.util.AnalyticsTracker;
import app.util.Utilities;

import java.util.HashMap;
import java.util.List;

/**
 * Serverモード時のアップデート情報を表示する.
 */
public class FirmupServerInfoActivity extends FirmupBaseActivity {
    /**
     * Each slot has a whole-row container and an update-notice container. Camera means slot 1,
     * Slot2 is the lens and Slot3 is the third slot, and refreshFirmwareInfo switches each one
     * between VISIBLE and GONE.
     */
    private View infoRowCamera = null;
    private View updateNoticeCamera = null;
    private View infoRowSlot2 = null;
    private View updateNoticeSlot2 = null;
    private View infoRowSlot3 = null;
    private View updateNoticeSlot3 = null;

    /**
     * The per-slot text views below follow the same naming. Each slot has a name, a version, a
     * download link, a license button, a status line and a size detail line.
     */
    private TextView cameraNameText = null;
    private TextView cameraVersionText = null;
    private TextView downloadLinkCamera = null;
    private TextView licenseButtonCamera = null;
    private TextView updateStatusCamera = null;
    private TextView updateDetailCamera = null;

    private TextView nameSlot2Text = null;
    private TextView versionSlot2Text = null;
    private TextView downloadLinkSlot2 = null;
    private TextView licenseButtonSlot2 = null;
    private TextView updateStatusSlot2 = null;
    private TextView updateDetailSlot2 = null;

    private TextView nameSlot3Text = null;
    private TextView versionSlot3Text = null;
    private TextView downloadLinkSlot3 = null;
    private TextView licenseButtonSlot3 = null;
    private TextView updateStatusSlot3 = null;
    private TextView updateDetailSlot3 = null;
    /**
     * Registered in a field initializer so it exists before the activity reaches STARTED, which
     * the AndroidX result API requires. Every license request from this screen goes through this
     * one launcher.
     */
    private final ActivityResultLauncher licenseResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleLicenseResult(result));

    /**
     * Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so both of these, and also 102, leave
     * this screen open. For example, a result of 101 is passed to setResult(101) and the screen
     * finishes, while -1 changes nothing.
     */
    private void handleLicenseResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        if (resultCode > 0 && 102 != resultCode) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls, or they return null and the
        // setOnClickListener calls below throw.
        setContentView(R.layout.activity_firmup_serverinfo);

        infoRowCamera = findViewById(R.id.serverFirmupInfoRowCell01);
        updateNoticeCamera = findViewById(R.id.serverFirmupInfoUpdateNoticeCell01View);
        infoRowSlot2 = findViewById(R.id.serverFirmupInfoRowCell02);
        updateNoticeSlot2 = findViewById(R.id.serverFirmupInfoUpdateNoticeCell02View);
        infoRowSlot3 = findViewById(R.id.serverFirmupInfoRowCell03);
        updateNoticeSlot3 = findViewById(R.id.serverFirmupInfoUpdateNoticeCell03View);

        cameraNameText = findViewById(R.id.serverFirmupInfoName01);
        cameraVersionText = findViewById(R.id.serverFirmupInfoVersion01);

        downloadLinkCamera = findViewById(R.id.serverFirmupInfoDownload01);
        downloadLinkCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot number 1 maps to the body update in both openFirmwareLink and
                // startLicenseActivity. The other two listener pairs use 2 and 3 the same way.
                openFirmwareLink(1);
            }
        });

        licenseButtonCamera = findViewById(R.id.serverFirmupInfoLicense01);
        licenseButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLicenseActivity(1);
            }
        });

        updateStatusCamera = findViewById(R.id.serverFirmupInfoUpdateNoticeCell01);
        updateDetailCamera = findViewById(R.id.serverFirmupInfoUpdateNoticeDetail01);

        nameSlot2Text = findViewById(R.id.serverFirmupInfoName02);
        versionSlot2Text = findViewById(R.id.serverFirmupInfoVersion02);

        downloadLinkSlot2 = findViewById(R.id.serverFirmupInfoDownload02);
        downloadLinkSlot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFirmwareLink(2);
            }
        });

        licenseButtonSlot2 = findViewById(R.id.serverFirmupInfoLicense02);
        licenseButtonSlot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLicenseActivity(2);
            }
        });

        updateStatusSlot2 = findViewById(R.id.serverFirmupInfoUpdateNoticeCell02);
        updateDetailSlot2 = findViewById(R.id.serverFirmupInfoUpdateNoticeDetail02);

        nameSlot3Text = findViewById(R.id.serverFirmupInfoName03);
        versionSlot3Text = findViewById(R.id.serverFirmupInfoVersion03);

        downloadLinkSlot3 = findViewById(R.id.serverFirmupInfoDownload03);
        downloadLinkSlot3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFirmwareLink(3);
            }
        });

        licenseButtonSlot3 = findViewById(R.id.serverFirmupInfoLicense03);
        licenseButtonSlot3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLicenseActivity(3);
            }
        });

        updateStatusSlot3 = findViewById(R.id.serverFirmupInfoUpdateNoticeCell03);
        updateDetailSlot3 = findViewById(R.id.serverFirmupInfoUpdateNoticeDetail03);

        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no platform action bar, so the title is set
        // only when one exists.
        if (actionBar != null) {
            actionBar.setTitle(R.string.firmup_server_label);
        }

        // The data are read only here, so later onResume calls do not refresh the slots.
        refreshFirmwareInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the inherited pendingTransition flag each time the screen comes back to the
        // foreground, for example after the license screen or the browser closes.
        pendingTransition = false;
    }

    /**
     * Compares installed and offered versions by their first two digits. An installed version is
     * an 8-character string whose last four characters are kept, and an update version is 4
     * digits; both are parsed and divided by 100. Example: installed "00001230" gives "1230",
     * which gives 12; update "1310" gives 13; since 12 < 13, an update is shown. Against "1250",
     * both give 12, so the slot reads as latest.
     */
    private void refreshFirmwareInfo() {
        try {
            // Firmware information for body.
            FirmwareItem bodyInfo = firmwareManager.getBodyInfo();
            // bodyInfo is not null-checked; a null item throws here and lands in the catch block,
            // which shows the load error.
            String bodyVersion = bodyInfo.getFirmwareVersion();
            String bodyInfoVersion = "9999";
            // The value stays "9999" unless the installed version is exactly eight characters
            // long.
            if (!Utilities.isEmpty(bodyVersion) && 8 == bodyVersion.length()) {
                bodyInfoVersion = bodyVersion.substring(4, 8);
            }
            String bodyUpdateVersion = "9999";
            FirmwareItem bodyUpdate = firmwareManager.getBodyUpdate();
            String updateBodyVersion = bodyUpdate.getVersion();
            // An update version is taken only when it is exactly four characters long; otherwise
            // "9999" is kept.
            if (!Utilities.isEmpty(updateBodyVersion) && 4 == updateBodyVersion.length()) {
                bodyUpdateVersion = updateBodyVersion;
            }

            String bodyName = bodyUpdate.getModelName();
            // If the update carries no model name, the camera name stored in the app settings
            // under str.PairingCameraName is shown instead.
            if (Utilities.isEmpty(bodyName)) {
                bodyName = getOiShareApplication().getSettings().getString("str.PairingCameraName");
            }
            cameraNameText.setText(bodyName);
            // The version text shows the offered update version, not the installed one.
            String bodyVersionString = "ver " + formatVersionString(bodyUpdateVersion);
            cameraVersionText.setText(bodyVersionString);
            // parseInt throws NumberFormatException on non-digit text; that is caught below and
            // ends the whole refresh, so later slots stay as the layout left them.
            int bodyInfoVer = Integer.parseInt(bodyInfoVersion) / 100;
            int bodyUpdateVer = Integer.parseInt(bodyUpdateVersion) / 100;
            if (bodyInfoVer < bodyUpdateVer) {
                updateNoticeCamera.setVisibility(View.VISIBLE);
                updateStatusCamera.setText(R.string.firmup_status_update_detected);
                String sizeString = formatFileSize(bodyUpdate.getFileSize());
                // The size line is hidden when formatFileSize returns an empty string.
                if (!Utilities.isEmpty(sizeString)) {
                    updateDetailCamera.setText(sizeString);
                    updateDetailCamera.setVisibility(View.VISIBLE);
                } else {
                    updateDetailCamera.setVisibility(View.GONE);
                }
            } else {
                updateNoticeCamera.setVisibility(View.GONE);
                updateStatusCamera.setText(R.string.firmup_status_latest_version);
                updateDetailCamera.setVisibility(View.GONE);
            }

            // Firmware information for lens.
            String lensInfoVersion = null;
            // Only the first lens entry is used. The raw List needs the cast to FirmwareItem.
            List lensInfos = firmwareManager.getLensInfos();
            if (null != lensInfos && !lensInfos.isEmpty()) {
                FirmwareItem lensInfo = (FirmwareItem)lensInfos.get(0);
                lensInfoVersion = lensInfo.getFirmwareVersion();
            }
            // Unlike the body, a lens version that is not eight characters is kept whole, not
            // replaced by a default.
            if (!Utilities.isEmpty(lensInfoVersion) && 8 == lensInfoVersion.length()) {
                lensInfoVersion = lensInfoVersion.substring(4, 8);
            }
            String lensUpdateVersion = null;
            FirmwareItem lensUpdate = firmwareManager.getLensUpdate();
            if (null != lensUpdate) {
                lensUpdateVersion = lensUpdate.getVersion();
            }
            // The status is compared only when both versions are present. Otherwise the notice and
            // status views keep whatever state they already had.
            if (!Utilities.isEmpty(lensInfoVersion) && !Utilities.isEmpty(lensUpdateVersion)) {
                int lensInfoVer = Integer.parseInt(lensInfoVersion) / 100;
                int lensUpdateVer = Integer.parseInt(lensUpdateVersion) / 100;
                if (lensInfoVer < lensUpdateVer) {
                    updateNoticeSlot2.setVisibility(View.VISIBLE);
                    updateStatusSlot2.setText(R.string.firmup_status_update_detected);
                    String sizeString = formatFileSize(lensUpdate.getFileSize());
                    if (!Utilities.isEmpty(sizeString)) {
                        updateDetailSlot2.setText(sizeString);
                        updateDetailSlot2.setVisibility(View.VISIBLE);
                    } else {
                        updateDetailSlot2.setVisibility(View.GONE);
                    }
                } else {
                    updateNoticeSlot2.setVisibility(View.GONE);
                    updateStatusSlot2.setText(R.string.firmup_status_latest_version);
                    updateDetailSlot2.setVisibility(View.GONE);
                }
            }

            // An empty or absent lens list leaves lensInfoVersion null, which hides the whole slot
            // 2 row.
            if (Utilities.isEmpty(lensInfoVersion)) {
                // Noneの場合非表示
                infoRowSlot2.setVisibility(View.GONE);
            }
            else {
                infoRowSlot2.setVisibility(View.VISIBLE);

                // With no lens update, the name view keeps its previous text, and
                // formatVersionString below receives null.
                if (null != lensUpdate) {
                    // 型名(製品名)
                    String modelName = lensUpdate.getModelName();
                    nameSlot2Text.setText(modelName);
                }

                // Version
                String lensVersionString = "ver " + formatVersionString(lensUpdateVersion);
                versionSlot2Text.setText(lensVersionString);
            }

            //  スロット3
            FirmwareItem flashInfo = firmwareManager.getFlashInfo();
            // flashInfo is not null-checked, unlike flashUpdate; a null item throws and ends in
            // the load-error path.
            String flashVersion = flashInfo.getFirmwareVersion();
            if (!Utilities.isEmpty(flashVersion) && 8 == flashVersion.length()) {
                flashVersion = flashVersion.substring(4, 8);
            }

            FirmwareItem flashUpdate = firmwareManager.getFlashUpdate();
            String flashUpdateVersion = null;
            if (null != flashUpdate) {
                flashUpdateVersion = flashUpdate.getVersion();
            }
            // The same two-digit comparison as the body and lens slots, run only when both strings
            // are non-empty. Example: "0210" against "0300" gives 2 < 3, so an update is shown.
            if (!Utilities.isEmpty(flashVersion) && !Utilities.isEmpty(flashUpdateVersion)) {
                int flashInfoVer = Integer.parseInt(flashVersion) / 100;
                int flashUpdateVer = Integer.parseInt(flashUpdateVersion) / 100;
                if (flashInfoVer < flashUpdateVer) {
                    updateNoticeSlot3.setVisibility(View.VISIBLE);
                    updateStatusSlot3.setText(R.string.firmup_status_update_detected);
                    String sizeString = formatFileSize(flashUpdate.getFileSize());
                    if (!Utilities.isEmpty(sizeString)) {
                        updateDetailSlot3.setText(sizeString);
                        updateDetailSlot3.setVisibility(View.VISIBLE);
                    } else {
                        updateDetailSlot3.setVisibility(View.GONE);
                    }
                } else {
                    updateNoticeSlot3.setVisibility(View.GONE);
                    updateStatusSlot3.setText(R.string.firmup_status_latest_version);
                    updateDetailSlot3.setVisibility(View.GONE);
                }
            }

            // Slot 3 is hidden only when the installed version is empty. A missing update still
            // shows the row, with the name left unchanged.
            if (Utilities.isEmpty(flashVersion)) {
                // Noneの場合非表示
                infoRowSlot3.setVisibility(View.GONE);
            } else {
                infoRowSlot3.setVisibility(View.VISIBLE);
                if (null != flashUpdate) {
                    // 型名(製品名)
                    String modelName = flashUpdate.getModelName();
                    nameSlot3Text.setText(modelName);
                }

                // Version
                String flashVersionString = "ver " + formatVersionString(flashUpdateVersion);
                versionSlot3Text.setText(flashVersionString);
            }

        } catch (Exception e) {
            e.printStackTrace();

            // Check 表示を非表示にする.
            final View checkView = findViewById(R.id.serverFirmupInfoCheckText);
            // INVISIBLE keeps the check text's space in the layout, whereas GONE would collapse
            // it.
            checkView.setVisibility(View.INVISIBLE);

            showLoadError();
        }
    }

    /**
     * firmType uses the same 1/2/3 slot numbers as the click listeners. Any other value leaves
     * item null, and nothing is opened.
     */
    private void openFirmwareLink(int firmType) {
        FirmwareItem item = null;
        switch (firmType) {
            case 1:
                item = firmwareManager.getBodyUpdate();
                break;

            case 2:
                item = firmwareManager.getLensUpdate();
                break;

            case 3:
                item = firmwareManager.getFlashUpdate();
                break;

            default:
                break;
        }

        String url = null;
        if (null != item) {
            url = item.getDetailUrl();
        }
        // A null or empty detail URL, or a missing update item, means the tap does nothing.
        if (!Utilities.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * The request code is ignored, so every caller gets the same license launcher, and results
     * always arrive at handleLicenseResult.
     */
    @Override
    protected ActivityResultLauncher getLauncher(int requestCode) {
        return licenseResultLauncher;
    }

    private void startLicenseActivity(int firmType) {
        Intent intent = new Intent(this, FirmupLicenseActivity.class);
        // The license screen receives the slot number under the inherited INTENT_FIRM_TYPE_KEY, so
        // it can tell which update it belongs to.
        intent.putExtra(INTENT_FIRM_TYPE_KEY, firmType);
        getLauncher(1).launch(intent);

        // 解析イベント送信
        HashMap<String, String> params = new HashMap<String, String>();
        // An FW_Start analytics event with type 10 is logged on every license-button tap, after
        // the launch call.
        params.put("key", "FW_Start");
        AnalyticsTracker.getInstance(this.getApplicationContext()).logEventWithParams(10, params);
    }

    /**
     * ロードエラーメッセージボックスを表示する.
     */
    private void showLoadError() {
        // The message resource is formatted with the number 10, and 100 is passed on to the
        // inherited showMessageDialog along with the button title.
        showMessageDialog(
                getResources().getString(R.string.firmup_server_loaderror_message, Integer.valueOf(10)),
                getResources().getString(R.string.firmup_server_loaderror_button_check_title),
                100);
    }
}
