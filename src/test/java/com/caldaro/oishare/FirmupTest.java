package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import app.util.SettingsStore;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.settings.firmup.FirmupCameraInfoActivity;
import com.caldaro.oishare.settings.firmup.FirmupDownloadActivity;
import com.caldaro.oishare.settings.firmup.FirmupLicenseActivity;
import com.caldaro.oishare.settings.firmup.FirmupServerInfoActivity;
import com.caldaro.oishare.settings.firmup.FirmupUploadActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInCamera;
import standin.StandInFirmwareServer;

/**
 * Firmware update from Home → Settings → camera management → camera update: the camera's versions are read, the
 * firmware server is asked, the licence accepted, the body firmware downloaded and sent to the camera, which updates
 * itself with its My Set kept around the update. No update, a broken download and a camera that goes away give the
 * code's messages and retries.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmupTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private StandInFirmwareServer server;
    private Phone phone;

    /** A registered camera that can be updated, whose Wi-Fi the phone is on; the firmware server is on loopback. */
    @Before
    public void connectedCamera() throws Exception {
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        SettingsStore prefs = app.getPreferences();
        Phone.consent(Phone.PERMISSIONS);
        server = new StandInFirmwareServer();
        server.start(0);
        System.setProperty("olytools.server", server.getUrl());
        System.setProperty("oishare.internet.check", server.getUrl() + "/check");
        camera = new StandInCamera();
        camera.setFirmupSupported(true);
        Phone.startCamera(camera);
        camera.keepMysets("current", "myset1");
        prefs.putInt("num.wifiNetId", 7);
        prefs.putBoolean("is.CameraSupportFirmup", true);
        Phone.registerCamera(app, camera);
        Phone.joinWifi(camera.getSsid(), 7);
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 1000000, 1000000);
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 1000000, 1000000);
        phone = new Phone();
    }

    @After
    public void stopServers() {
        if (camera != null) camera.stop();
        if (server != null) server.stop();
        System.clearProperty("olytools.server");
        System.clearProperty("oishare.internet.check");
    }

    /** The message of the alert in front (a progress dialog may have been made after it). */
    private String dialogMessage() {
        String message = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d instanceof AlertDialog && d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (m != null) message = m.getText().toString();
        }
        return message;
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    /** Home (connected to the camera) → Settings → camera management → camera update: the camera's versions. */
    private FirmupCameraInfoActivity cameraInfo() {
        phone.start(new Intent(app, HomeActivity.class));
        assertTrue(phone.until(() -> app.getCgiParser() != null, 30000));
        assertTrue(phone.tap("imageView_settings"));
        phone.run(1000);
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_camera_manage)));
        phone.run(1000);
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_camera_update)));
        Activity a = phone.runUntil(FirmupCameraInfoActivity.class, 10000);
        assertTrue(phone.until(() -> a.findViewById(R.id.firmup_update_button).isShown(), 30000));
        return (FirmupCameraInfoActivity) a;
    }

    /** Asks the firmware server: its answer is shown. */
    private void askServer() {
        assertTrue(phone.tap("firmup_update_button"));
        assertTrue(phone.runUntil(FirmupServerInfoActivity.class, 60000) instanceof FirmupServerInfoActivity);
    }

    /** Licence → download screen → start: the firmware is fetched. */
    private void acceptAndDownload() {
        assertTrue(phone.tap("serverFirmupInfoLicense01"));
        assertTrue(phone.runUntil(FirmupLicenseActivity.class, 10000) instanceof FirmupLicenseActivity);
        assertTrue(phone.tap("firmup_license_next"));
        assertTrue(phone.runUntil(FirmupDownloadActivity.class, 10000) instanceof FirmupDownloadActivity);
        startDownload();
    }

    /** The phone's internet is its mobile network: the download's size is shown and the user goes on. */
    private void startDownload() {
        assertTrue(phone.tap("button_ok"));
        phone.run(500);
        assertTrue(phone.tap("button1"));
    }

    @Test
    public void bodyFirmwareIsDownloadedAndSentToTheCamera() throws Exception {
        server.addFirmware(camera.getHardCode(), "E", camera.getModel(), "1200", 20000);
        server.addFirmware("2220", "L", "STANDIN 12-40mm", "1300", 10000);
        camera.attach("Lens", "2220-00001300-LENS0001");
        camera.attach("Flash", "3330-00000200-FLASH001");
        String mysets = camera.getMyset("current") + camera.getMyset("myset1");
        cameraInfo();
        assertEquals("1.1", text(R.id.firmup_body_version));
        assertEquals("1.3", text(R.id.firmup_lens_version));
        assertEquals("0.2", text(R.id.firmup_other_version));
        askServer();
        assertTrue(server.getDemands().get(0).contains("<hard_code>4110</hard_code><firmware_version>00001100</firmware_version>"));
        assertTrue(server.getDemands().get(0).contains("<hard_code>2220</hard_code><firmware_version>00001300</firmware_version>"));
        assertEquals("ver 1.2", text(R.id.serverFirmupInfoVersion01));
        assertEquals(app.getString(R.string.firmup_status_update_detected), text(R.id.serverFirmupInfoUpdateNoticeCell01));
        assertEquals(app.getString(R.string.firmup_status_latest_version), text(R.id.serverFirmupInfoUpdateNoticeCell02));
        acceptAndDownload();

        // Downloaded, then sent to the camera in maintenance mode with its My Set backed up first; the camera updates.
        assertTrue(phone.runUntil(FirmupUploadActivity.class, 60000) instanceof FirmupUploadActivity);
        assertTrue(phone.until(() -> camera.getUpdateCount() == 1, 120000));
        assertEquals("00001200", camera.getFirmwareVersion());
        String log = camera.getRequestLog().toString();
        assertTrue(log, log.indexOf("request_getmysetdata.cgi?mode=myset1") < log.indexOf("fwup_sendinfo.cgi?ObjectCompressSize=20000"));

        // The screen walks the user through the camera's restart; then the My Set data go back and the camera restarts.
        camera.setMyset("current", "[Current]\nIsoSpeed=6400\n");
        for (int step = 0; step < 3; step++) {
            assertTrue(phone.until(() -> phone.top().findViewById(R.id.activity_firmup_upload_action).isShown(), 30000));
            assertTrue(phone.tap("activity_firmup_upload_check"));
            assertTrue(phone.tap("activity_firmup_upload_action"));
            phone.run(500);
        }
        assertTrue(phone.until(() -> camera.getRebootCount() == 1, 60000));
        assertEquals(mysets, camera.getMyset("current") + camera.getMyset("myset1"));
        assertTrue(phone.until(() -> app.getString(R.string.firmup_complete).equals(dialogMessage()), 30000));
    }

    @Test
    public void noUpdateShowsTheLatestVersion() throws Exception {
        server.addFirmware(camera.getHardCode(), "E", camera.getModel(), "1100", 20000);
        cameraInfo();
        askServer();
        assertEquals(app.getString(R.string.firmup_status_latest_version), text(R.id.serverFirmupInfoUpdateNoticeCell01));
        assertTrue(!phone.top().findViewById(R.id.serverFirmupInfoUpdateNoticeCell01View).isShown());
    }

    @Test
    public void brokenDownloadGivesTheMessageAndIsRetried() throws Exception {
        server.addFirmware(camera.getHardCode(), "E", camera.getModel(), "1200", 20000);
        server.setDownloadsFail(true);
        cameraInfo();
        askServer();
        acceptAndDownload();
        assertTrue(phone.until(() -> app.getString(R.string.firmup_no_storage).equals(dialogMessage()), 60000));
        assertTrue(phone.top() instanceof FirmupDownloadActivity);
        assertTrue(!camera.getRequestLog().toString().contains("fwup_sendinfo"));

        // The server answers again: the user closes the message and starts the download once more.
        server.setDownloadsFail(false);
        assertTrue(phone.tap("button1"));
        startDownload();
        assertTrue(phone.runUntil(FirmupUploadActivity.class, 60000) instanceof FirmupUploadActivity);
    }

    @Test
    public void lostCameraIsRetried() throws Exception {
        server.addFirmware(camera.getHardCode(), "E", camera.getModel(), "1200", 20000);
        camera.failTransfer("/fwup_sendsplit.cgi");
        cameraInfo();
        askServer();
        acceptAndDownload();
        assertTrue(phone.until(() -> app.getString(R.string.common_comm_error).equals(dialogMessage()), 120000));
        assertTrue(phone.top() instanceof FirmupUploadActivity);
        assertEquals(0, camera.getUpdateCount());

        // The camera answers again; Retry connects anew and sends the firmware once more.
        camera.mendTransfer("/fwup_sendsplit.cgi");
        assertTrue(phone.tap("button1"));
        assertTrue(phone.until(() -> camera.getUpdateCount() == 1, 120000));
        assertEquals("00001200", camera.getFirmwareVersion());
    }
}
