/*
 * Drives the registered-camera screens through a Robolectric phone and checks both the database
 * and the stored preferences after each step. Every test starts from the consented app set up in
 * the @Before, then stores cameras straight into CameraDbAdapter the way a completed join would,
 * with the last one stored becoming the current camera. From there the tests walk Settings, Camera
 * management and the list, or the manual-add screen. They tap forget rows and dialog buttons, then
 * compare the rows shown, the menu's count, num.registeredCameraCount and str.wifi.camera.ssid.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;
import app.camera.store.CameraDbAdapter;
import app.camera.store.CameraInfo;
import app.util.SettingsStore;
import com.caldaro.oishare.device.ManualSettingActivity;
import com.caldaro.oishare.device.WifiSettingActivity;
import com.caldaro.oishare.settings.SettingsActivity;
import com.caldaro.oishare.settings.camera.CameraInfoListActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The registered-camera list: reached from Settings › Camera management and from the limit of 10 when adding one. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
    /**
     * Assigned again before each test; the tests read and change the preferences of this
     * application, which hold the current camera and the registered count.
     */
    private OIShareApplication app;

    @Before
    public void consentGiven() {
        app = Phone.consent(Phone.NO_MEDIA);
    }

    /** Registers cameras as ConnectCompleteActivity does (from the settings of the camera just joined); the last is current. */
    private void registerCameras(int count) {
        // With the shared prefix, the Wi-Fi SSID and the camera SSID of camera n are both CAM-n,
        // so either can be matched by the same text.
        registerCameras(count, "CAM-");
    }

    /** As above, with the cameras' Wi-Fi SSIDs under their own prefix (the camera SSIDs stay CAM-n). */
    private void registerCameras(int count, String wifiPrefix) {
        SettingsStore prefs = app.getPreferences();
        // Each camera is read from the preferences written just before it, so the puts must come
        // before readFromSettings in every pass.
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        for (int i = 1; i <= count; i++) {
            prefs.putString("str.wifi.camera.ssid", wifiPrefix + i);
            prefs.putString("str.PairingCameraSsid", "CAM-" + i);
            prefs.putString("str.PairingCameraName", "Camera " + i);
            // Only even-numbered cameras get a BLE name, so with three cameras only BLE-2 appears
            // in the list; the odd ones store a null name.
            prefs.putString("str.bleName", i % 2 == 0 ? "BLE-" + i : null);
            CameraInfo camera = new CameraInfo().readFromSettings(prefs);
            // Dates rise by 1000 ms per camera, so camera i is always newer than camera i-1; the
            // assertions expect getAllCameras newest first, for example CAM-2 before CAM-1.
            camera.setUpdateDate(1_700_000_000_000L + i * 1000L); // registered one after another
            // Past the tenth camera, addCamera does not store the entry, as tenCamerasAreTheLimit
            // checks with eleven.
            db.addCamera(prefs, camera);
        }
        db.close();
    }

    private static List<String> ssids(CameraDbAdapter db) {
        // Collects Wi-Fi SSIDs, not camera SSIDs, in the order getAllCameras returns them; with
        // the WIFI- prefix these would read WIFI-n.
        return db.getAllCameras().stream().map(CameraInfo::getWifiSsid).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void settingsListShowsCamerasAndForgetsOne() {
        registerCameras(3);
        Phone phone = new Phone();
        phone.start(new Intent(app, SettingsActivity.class));
        phone.run(500);
        assertTrue(phone.tapText("Camera management"));
        phone.run(500);
        assertTrue(phone.tapText("Registered camera list"));
        Activity list = phone.runUntil(CameraInfoListActivity.class, 10000);
        assertTrue(list instanceof CameraInfoListActivity);
        phone.run(500);
        List<String> shown = Phone.texts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of("Camera 1", "CAM-1", "Camera 2", "CAM-2", "BLE-2", "Camera 3", "CAM-3")));

        // Forget the current camera (the last one registered): the app asks, Yes removes it.
        forget(list, "CAM-3");
        phone.run(300);
        // The forget button opens the confirmation as an AlertDialog, which Robolectric hands back
        // as the latest dialog.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        String message = ((TextView) ask.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Remove the camera CAM-3"));
        // button1 is the id name of an AlertDialog's positive button, the Yes here.
        assertTrue(phone.tap("button1"));
        phone.run(500);

        CameraDbAdapter db = new CameraDbAdapter(app).open();
        // Only CAM-3 is removed, and the two left keep their newest-first order.
        assertEquals(List.of("CAM-2", "CAM-1"), ssids(db));
        db.close();
        assertEquals(2, app.getPreferences().getInt("num.registeredCameraCount"));
        shown = Phone.texts(list);
        assertFalse(shown.toString(), shown.contains("CAM-3"));
        assertTrue(shown.toString(), shown.containsAll(List.of("CAM-1", "CAM-2")));
        // The first camera left in the list becomes the current one.
        assertEquals("CAM-2", app.getPreferences().getString("str.wifi.camera.ssid"));
    }

    @Test
    public void tenCamerasAreTheLimit() {
        registerCameras(11);
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        assertEquals(10, db.countCameras()); // the eleventh is not stored
        assertFalse(ssids(db).contains("CAM-11"));
        db.close();
        assertEquals(10, app.getPreferences().getInt("num.registeredCameraCount"));

        // Adding a camera by hand at the limit: the app says so and offers the list instead of the Wi-Fi setting.
        Phone phone = new Phone();
        phone.start(new Intent(app, ManualSettingActivity.class));
        phone.run(500);
        assertTrue(phone.tap("button_register"));
        phone.run(300);
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        // The message is compared with the string resource itself, so the check keeps working
        // whatever that resource's wording is.
        assertEquals(app.getString(R.string.Common_CannnotRegister_6cameras),
                ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        assertTrue(phone.tap("button1"));
        // The positive button of the limit dialog opens the list instead of the Wi-Fi setting.
        Activity list = phone.runUntil(CameraInfoListActivity.class, 10000);
        assertTrue(list instanceof CameraInfoListActivity);
        phone.run(500);
        assertEquals("10/10", menuCount(list));

        // Forget one; back on the add-camera screen, Register now goes on to the Wi-Fi setting.
        forget(list, "CAM-9");
        phone.run(300);
        assertTrue(phone.tap("button1"));
        phone.run(500);
        assertEquals("9/10", menuCount(list));
        assertEquals(9, app.getPreferences().getInt("num.registeredCameraCount"));
        // Finishing the list brings back ManualSettingActivity, which launched it.
        list.finish();
        phone.run(500);
        assertTrue(phone.top() instanceof ManualSettingActivity);
        assertTrue(phone.tap("button_register"));
        // With 9 of 10 cameras registered, Register no longer stops at the limit dialog.
        assertTrue(phone.runUntil(WifiSettingActivity.class, 10000) instanceof WifiSettingActivity);
    }

    @Test
    public void cameraManagementOpensWithoutCurrentCamera() {
        registerCameras(2);
        // Adding a camera by hand clears the current one first (ManualSettingActivity); the registered cameras stay.
        app.getPreferences().clearCameraConnection();
        Phone phone = new Phone();
        phone.start(new Intent(app, SettingsActivity.class));
        phone.run(500);
        assertTrue(phone.tapText("Camera management"));
        phone.run(500);
        List<String> shown = Phone.texts(phone.top());
        assertTrue(shown.toString(), shown.contains("Registered camera list"));
    }

    @Test
    public void cameraSwitchedToStaysTheCameraToConnect() {
        // Giving the Wi-Fi SSIDs their own prefix tells the two values apart: the picker labels a
        // camera by name and camera SSID, as in Camera 1 (CAM-1), while str.wifi.camera.ssid
        // stores WIFI-1.
        registerCameras(2, "WIFI-");
        Phone phone = new Phone();
        phone.start(new Intent(app, SettingsActivity.class));
        phone.run(500);
        assertTrue(phone.tapText("Camera management"));
        phone.run(500);
        assertTrue(phone.tapText("Camera to connect"));
        phone.run(300);
        assertTrue(phone.tapText("Camera 1 (CAM-1)"));
        phone.run(500);
        assertEquals("WIFI-1", app.getPreferences().getString("str.wifi.camera.ssid"));

        // Back on the page later, it shows the camera switched to.
        phone.top().onBackPressed();
        phone.run(300);
        assertTrue(phone.tapText("Camera management"));
        phone.run(500);
        assertTrue(Phone.texts(phone.top()).toString(), Phone.texts(phone.top()).contains("Camera 1 (CAM-1)"));
    }

    @Test
    public void cameraLeftAfterForgettingTheCurrentIsTheCameraToConnect() {
        registerCameras(2, "WIFI-");
        Phone phone = new Phone();
        phone.start(new Intent(app, SettingsActivity.class));
        phone.run(500);
        assertTrue(phone.tapText("Camera management"));
        phone.run(500);
        assertTrue(phone.tapText("Registered camera list"));
        Activity list = phone.runUntil(CameraInfoListActivity.class, 10000);
        phone.run(500);
        // Rows show the Wi-Fi SSID, so here the row is matched by WIFI-2; in the first test CAM-3
        // matched only because both prefixes were the same.
        forget(list, "WIFI-2");
        phone.run(300);
        assertTrue(phone.tap("button1"));
        phone.run(500);

        list.finish();
        phone.run(500);
        // After WIFI-2 is forgotten, Camera 1 is the only one left, so the page shows it as the
        // camera to connect.
        assertTrue(Phone.texts(phone.top()).toString(), Phone.texts(phone.top()).contains("Camera 1 (CAM-1)"));
    }

    /** The count shown in the list's menu (registered/limit). */
    private static String menuCount(Activity list) {
        // Returns the first text ending in /10, such as 9/10; it returns null when none is found,
        // so the equality checks fail.
        for (String t : Phone.texts(list)) if (t.endsWith("/10")) return t;
        return null;
    }

    /** Taps the forget button of the row that shows the SSID. */
    private static void forget(Activity list, String ssid) {
        androidx.recyclerview.widget.RecyclerView rv = list.findViewById(R.id.listPairingCameras);
        // Only rows currently attached to the RecyclerView are searched, so a row scrolled out of
        // view is not found.
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.view.View row = rv.getChildAt(i);
            // contentEquals compares the text as a CharSequence, without converting the TextView's
            // text to a String first.
            if (ssid.contentEquals(((TextView) row.findViewById(R.id.listCamerasItemSsidText)).getText())) {
                row.findViewById(R.id.listCamerasItemForgetButton).performClick();
                return;
            }
        }
        // Fails the test when no attached row shows the SSID, instead of tapping nothing and going
        // on.
        throw new AssertionError("no row shows " + ssid);
    }
}
