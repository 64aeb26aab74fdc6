/*
 * Robolectric tests of HomeActivity after consent has been given: each test builds a fresh Home,
 * closes its one-time notice and empties the queue of started activities, so the only intent left
 * to read is the one a tap produces. The started helper runs a tap, lets the looper run, and turns
 * that intent into a short class name that the tests compare. Camera-dependent checks first call
 * joinCamera, and the @After method stops the camera only if one was started.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.caldaro.oishare.home.HomeActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInCamera;

/** Home after a finished first start: whether a camera answers, and where each tile leads. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Set before every test from Phone.consent; its shadow is read for started activities and it
     * is handed to Phone.onCameraWifi.
     */
    private OIShareApplication app;
    /**
     * Stays null until joinCamera runs, so tests that never join the camera leave nothing to stop.
     */
    private StandInCamera camera;

    @Before
    public void consentGiven() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    /** The phone is on the stand-in camera's Wi-Fi (a saved camera network), and the camera answers on loopback. */
    private void joinCamera() throws Exception {
        // The camera is started before the phone is put on its Wi-Fi, so Home can already reach it
        // when it checks.
        camera = Phone.startCamera(new StandInCamera());
        Phone.onCameraWifi(app, "CAM-STANDIN");
    }

    /** A fresh Home, its one-time notice closed. */
    private HomeActivity home() {
        // Needed because one test calls home() several times; without the reset, getLatestDialog
        // could return the previous Home's notice.
        ShadowDialog.reset();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Gives Home time to run its delayed startup work, including showing the notice, before
        // the dialog is looked up.
        Phone.idle(2500);
        Dialog notice = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is closed; if no notice appeared, Home is returned as it is.
        if (notice instanceof AlertDialog && notice.isShowing()) {
            ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Phone.idle(1500);
        }
        // Without this, activities started during startup or by the notice would be read as the
        // tap's result.
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    private String started(HomeActivity home, Runnable tap) {
        tap.run();
        Phone.idle(1500);
        Intent next = shadowOf(home).getNextStartedActivity();
        // Falls back to the application's queue in case the screen was started through the
        // application context rather than the activity.
        if (next == null) next = shadowOf(app).getNextStartedActivity();
        // Yields for example ".settings.SettingsActivity", the name relative to the package;
        // returns null when nothing started or the intent names no component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName();
    }

    private String tapped(String idName) {
        HomeActivity home = home();
        // Looks the view id up by its resource name; the assertion's message is that name, so a
        // missing view is reported by name.
        View v = home.findViewById(home.getResources().getIdentifier(idName, "id", home.getPackageName()));
        assertNotNull(idName, v);
        return started(home, v::performClick);
    }

    private static String drawable(ImageView v) {
        // Gives the resource entry name the ImageView's drawable was built from, for example
        // "hm_device_off".
        return v.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showsWhetherACameraAnswers() throws Exception {
        // No camera has been joined yet, so Home must show the off icon and the unconnected
        // layout.
        HomeActivity none = home();
        assertEquals("hm_device_off", drawable(none.findViewById(R.id.imageView_device)));
        assertEquals(View.VISIBLE, none.findViewById(R.id.layout_deviceUnconnect).getVisibility());

        // A new Home is built after joining, because the existing one already showed its state.
        joinCamera();
        HomeActivity connected = home();
        assertEquals("hm_device_on", drawable(connected.findViewById(R.id.imageView_device)));
        assertEquals(View.VISIBLE, connected.findViewById(R.id.layout_deviceConnect).getVisibility());
        assertEquals("STANDIN-1", ((TextView) connected.findViewById(R.id.textView_deviceName)).getText().toString());
    }

    @Test
    public void eachTileStartsItsScreen() throws Exception {
        // Every tapped call builds its own Home, so each tap starts from a cleared queue.
        assertEquals(".settings.SettingsActivity", tapped("imageView_settings"));
        assertEquals(".help.HelpTopActivity", tapped("imageView_help"));
        assertEquals(".device.ManualSettingActivity", tapped("button_deviceConnect"));
        assertEquals(".info.InformationActivity", tapped("layout_learnSupport"));
        assertEquals(".help.HelpActivity", tapped("layout_imgEdit"));
        assertEquals(".help.HelpActivity", tapped("layout_addLocation"));
        HomeActivity home = home();
        ListView drawer = home.findViewById(R.id.listViewDrawer);
        // Position 0 is the drawer's first entry; a null view is passed because the click goes
        // through the ListView itself.
        assertEquals(".info.InformationActivity", started(home, () -> drawer.performItemClick(null, 0, 0)));

        // The remote-control and image tiles are checked only once a camera answers.
        joinCamera();
        assertEquals(".remocon.RemoconConnectActivity", tapped("layout_remocon"));
        assertEquals(".trans.ImageTransListActivity", tapped("layout_imgTrans"));
    }
}
