package com.caldaro.oishare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.caldaro.oishare.settings.myset.MysetEditActivity;
import com.caldaro.oishare.settings.myset.MysetSaveActivity;
import com.caldaro.oishare.settings.myset.MysetSettingsActivity;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import mysetdata.MysetData;
import mysetdata.MysetDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInCamera;

/**
 * My Set from Home → Settings → camera management: the camera's settings are backed up to the phone and listed, a
 * backup is sent back to the camera, which then restarts, renamed, and shared as a file; a camera that does not go into
 * maintenance mode gives the code's communication error.
 */
@RunWith(RobolectricTestRunner.class)
public class MysetTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private Phone phone;

    /** A registered camera whose Wi-Fi the phone is on; it has only its current settings as My Set data. */
    @Before
    public void connectedCamera() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
        camera = Phone.startCamera(new StandInCamera());
        camera.keepMysets("current");
        camera.setMaxPostBodySize(16);
        app.getPreferences().putInt("num.wifiNetId", 7);
        Phone.registerCamera(app, camera);
        Phone.joinWifi(camera.getSsid(), 7);
        phone = new Phone();
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    /** Home (connected to the camera) → Settings → camera management → My Set backup: the list of backups. */
    private MysetSettingsActivity mysetList() {
        phone.openHome();
        assertTrue(phone.until(() -> app.getCgiParser() != null, 30000));
        assertTrue(phone.tap("imageView_settings"));
        phone.run(1000);
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_camera_manage)));
        phone.run(1000);
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_myset_backup)));
        return (MysetSettingsActivity) phone.runUntil(MysetSettingsActivity.class, 10000);
    }

    /** The save screen lists the camera's modes; its button backs them up. */
    private void tapSave() {
        assertTrue(phone.tap("myset_settings_savebtn"));
        assertTrue(phone.runUntil(MysetSaveActivity.class, 10000) instanceof MysetSaveActivity);
        assertTrue(phone.until(() -> phone.top().findViewById(R.id.myset_save_savebtn).isEnabled(), 20000));
        assertTrue(phone.tap("myset_save_savebtn"));
    }

    /** Sends the list's first backup to the camera and waits for the camera to restart with it. */
    private void sendFirstBackup(ListView rows) {
        assertTrue(rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0)));
        phone.run(500);
        assertTrue(phone.tapText(app.getString(R.string.myset_action_send)));
        phone.run(500);
        assertTrue(phone.tap("button1"));
        assertTrue(phone.until(() -> camera.getRebootCount() == 1, 60000));
    }

    private List<MysetData> backups() {
        MysetDatabase db = new MysetDatabase(app);
        db.open();
        List<MysetData> list = db.getMysetList();
        db.close();
        return list;
    }

    private String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    @Test
    public void backupIsListedAndRestoredToTheCamera() throws Exception {
        String settings = camera.getMyset("current");
        MysetSettingsActivity list = mysetList();
        tapSave();

        // The camera's settings are read in maintenance mode and kept on the phone; the list shows them.
        assertTrue(phone.until(() -> phone.top() instanceof MysetSettingsActivity && backups().size() == 1, 60000));
        assertTrue(camera.getRequestLog().toString(), camera.getRequestLog().contains("GET /switch_cammode.cgi?mode=maintenance"));
        ListView rows = list.findViewById(R.id.myset_settings_list);
        assertTrue(phone.until(() -> rows.getAdapter().getCount() == 1, 5000));
        String row = String.valueOf(rows.getAdapter().getItem(0));
        assertTrue(row, row.startsWith(backups().get(0).getTitle()));

        // The camera's settings change; the backup is sent back and the camera restarts with it.
        camera.setMyset("current", "[Current]\nIsoSpeed=6400\n");
        sendFirstBackup(rows);
        assertEquals(settings, camera.getMyset("current"));
        assertEquals(List.of("current"), camera.getRestoredMysets());
    }

    /** Settings text beyond ASCII, such as a name in the user's language, comes back from the backup unchanged. */
    @Test
    public void nonAsciiSettingsAreRestoredUnchanged() throws Exception {
        String settings = "[Current]\nIsoSpeed=200\nComment=Caf\u00e9\n";
        camera.setMyset("current", settings);
        MysetSettingsActivity list = mysetList();
        tapSave();
        assertTrue(phone.until(() -> phone.top() instanceof MysetSettingsActivity && backups().size() == 1, 60000));
        ListView rows = list.findViewById(R.id.myset_settings_list);
        assertTrue(phone.until(() -> rows.getAdapter().getCount() == 1, 5000));

        camera.setMyset("current", "[Current]\nIsoSpeed=6400\n");
        sendFirstBackup(rows);
        assertEquals(settings, camera.getMyset("current"));
    }

    @Test
    public void backupIsRenamedAndShared() throws Exception {
        MysetSettingsActivity list = mysetList();
        tapSave();
        assertTrue(phone.until(() -> phone.top() instanceof MysetSettingsActivity && backups().size() == 1, 60000));
        ListView rows = list.findViewById(R.id.myset_settings_list);
        assertTrue(phone.until(() -> rows.getAdapter().getCount() == 1, 5000));

        // Edit: a new title and a note, kept with the backup and shown in the list.
        assertTrue(rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0)));
        phone.run(500);
        assertTrue(phone.tapText(app.getString(R.string.myset_action_edit)));
        assertTrue(phone.runUntil(MysetEditActivity.class, 10000) instanceof MysetEditActivity);
        ((EditText) phone.top().findViewById(R.id.myset_edit_title)).setText("Evening");
        ((EditText) phone.top().findViewById(R.id.myset_edit_note)).setText("tripod");
        assertTrue(phone.tap("myset_edit_savebtn"));
        assertTrue(phone.runUntil(MysetSettingsActivity.class, 10000) instanceof MysetSettingsActivity);
        assertEquals("Evening", backups().get(0).getTitle());
        assertEquals("tripod", backups().get(0).getNote());
        assertTrue(phone.until(() -> String.valueOf(rows.getAdapter().getItem(0)).startsWith("Evening"), 5000));

        // Share: the backup is written as a My Set file and offered to other apps. (FileProvider keeps its roots from an
        // earlier test's data folder in a static cache; each Robolectric test has a new one.)
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        assertTrue(rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0)));
        phone.run(500);
        assertTrue(phone.tapText(app.getString(R.string.myset_action_share)));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] shared;
        try (InputStream in = app.getContentResolver().openInputStream(file)) {
            shared = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(new File(backups().get(0).getFilePath()).toPath()), shared);
    }

    @Test
    public void saveScreenShowsTheNameTheCameraHolds() throws Exception {
        camera.setMyset("myset1", "[Myset1]\nIsoSpeed=400\n");
        mysetList();
        assertTrue(phone.tap("myset_settings_savebtn"));
        assertTrue(phone.runUntil(MysetSaveActivity.class, 10000) instanceof MysetSaveActivity);
        assertTrue(phone.until(() -> phone.top().findViewById(R.id.myset_save_savebtn).isEnabled(), 20000));
        List<String> shown = Phone.texts(phone.top());
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.endsWith("Portrait")));
    }

    @Test
    public void cameraNotInMaintenanceModeGivesTheMessage() throws Exception {
        camera.setMaintenanceRefused(true);
        mysetList();
        tapSave();
        assertTrue(phone.until(() -> app.getString(R.string.common_comm_error).equals(dialogMessage()), 60000));
        assertTrue(backups().isEmpty());
        assertEquals(0, camera.getRestoredMysets().size());
    }
}
