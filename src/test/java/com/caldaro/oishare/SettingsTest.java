package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.settings.SettingsActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings from Home's settings tile: each page opens, and a setting changed on its page is what the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private OIShareApplication app;
    private Phone phone;

    @Before
    public void consentGiven() {
        app = Phone.consent(Phone.NO_MEDIA);
    }

    /** Home's settings tile opens Settings. */
    private Activity settings() {
        phone = new Phone();
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(500);
        assertTrue(phone.tap("imageView_settings"));
        Activity s = phone.runUntil(SettingsActivity.class, 10000);
        assertTrue(String.valueOf(s), s instanceof SettingsActivity);
        phone.run(300);
        return s;
    }

    /** The user scrolls the front screen's lists to their end (the last settings show). */
    private void scrollDown() {
        scroll(phone.top().getWindow().getDecorView());
        phone.run(300);
    }

    private static void scroll(android.view.View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView) ((androidx.recyclerview.widget.RecyclerView) v).scrollBy(0, 10000);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) scroll(g.getChildAt(i));
        }
    }

    /** Taps a title on the front screen, scrolling down to it if it is below the fold. */
    private void tapTitle(String title) {
        if (!phone.tapText(title)) {
            scrollDown();
            assertTrue(title + " not shown in " + Phone.texts(phone.top()), phone.tapText(title));
        }
        phone.run(300);
    }

    /** Waits until the front screen shows all the texts. */
    private void shows(String... texts) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !Phone.texts(phone.top()).containsAll(List.of(texts))) phone.run(200);
        assertTrue(Phone.texts(phone.top()).toString(), Phone.texts(phone.top()).containsAll(List.of(texts)));
    }

    /** Opens the settings page under the title, which shows the texts. */
    private void page(String title, String... texts) {
        tapTitle(title);
        shows(texts);
    }

    /** The title opens a screen of its own; BACK returns to Settings. */
    private void screen(String title, Class<? extends Activity> cls) {
        tapTitle(title);
        Activity a = phone.runUntil(cls, 10000);
        assertTrue(String.valueOf(a), cls.isInstance(a));
        back();
        assertTrue(String.valueOf(phone.top()), phone.runUntil(SettingsActivity.class, 10000) instanceof SettingsActivity);
    }

    /** BACK: the page before shows again (or the screen closes). */
    private void back() {
        phone.top().onBackPressed();
        phone.run(300);
    }

    /** Picks an item of a list setting: its title opens the choice dialog, the item is tapped. */
    private void choose(String title, String item) {
        tapTitle(title);
        assertTrue(item, phone.tapText(item));
        phone.run(300);
    }

    @Test
    public void eachPageOpens() {
        // A paired camera that takes GPS assist data, so camera management lists its entries.
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-1");
        app.getPreferences().putBoolean("is.CameraSupportGpsLink", true);
        settings();
        shows("Wi-Fi settings", "Camera management", "Remote control", "Image transfer", "Location and tracks");

        page("Camera management", "Update GPS assist data", "Myset backup");
        screen("Myset backup", com.caldaro.oishare.settings.myset.MysetSettingsActivity.class);
        screen("Update GPS assist data", com.caldaro.oishare.track.gpsassistdata.GpsAssistDataActivity.class);
        back();

        page("Remote control", "Remote mode", "Live view settings", "Release settings");
        page("Live view settings", "Live view quality", "Image review");
        page("Number of shots", "Single shooting", "Sequential shooting");
        back();
        page("Interval time", "Single shooting", "Sequential shooting");
        back();
        back();
        page("Release settings", "Half-press AF/AE", "Sound", "Vibration", "Night mode");
        back();
        back();

        page("Image transfer", "Resize", "Thumbnail size", "Order");
        page("Resize", "Image size", "Movie size");
        back();
        back();

        page("Location and tracks", "Map type", "Units", "Recording reminder");
        page("Units", "Distance", "Temperature");
        back();
        page("Recording reminder", "Reminder interval");
        back();
        back();

        page("App situation", "Send usage data");
        back();
        screen("Privacy policy", com.caldaro.oishare.settings.SettingsPrivacyPolicyActivity.class);
        page("App notices", "Open source licenses", "Third-party software");
        screen("Open source licenses", com.caldaro.oishare.settings.SettingsAppLicenseActivity.class);
        screen("Third-party software", com.caldaro.oishare.settings.SettingsApp3rdSoftActivity.class);
        back();
        shows("Privacy policy", "App notices", "Version");
    }

    @Test
    public void changedSettingsAreWhatTheAppReads() {
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-1");
        settings();

        // Image transfer › Resize › Image size: 1280 x 960 (the image list and remote review resize to it).
        page("Image transfer", "Resize");
        page("Resize", "Image size");
        choose("Image size", "1280 x 960");
        shows("1280 x 960");
        assertEquals("1280x960", app.getSettings().getSettingString("settings.imgTransSize"));
        back();
        back();

        // Remote control › Live view settings › Number of shots › Single shooting: 5 (the interval shooting takes 5).
        page("Remote control", "Live view settings");
        page("Live view settings", "Live view quality");
        page("Number of shots", "Single shooting");
        choose("Single shooting", "5 shots");
        shows("5 shots");
        assertEquals("5", app.getSettings().getSettingString("settings.intervalCountNormal"));
        back();
        back();
        back();

        // Location and tracks › Units › Distance: Miles (the track list and map show miles).
        page("Location and tracks", "Units");
        page("Units", "Distance");
        choose("Distance", "Miles");
        shows("Miles");
        assertEquals("unit_mi", app.getSettings().getSettingString("settings.valUnit"));
        assertEquals("unit_mi", app.getSettings().getSettingValue("settings.valUnit"));

        // Kept: the settings read afresh (as a new start of the app does) hold the same values.
        app.util.SettingsStore fresh = new app.util.SettingsStore(app);
        assertEquals("1280x960", fresh.getSettingString("settings.imgTransSize"));
        assertEquals("5", fresh.getSettingString("settings.intervalCountNormal"));
        assertEquals("unit_mi", fresh.getSettingString("settings.valUnit"));
    }
}
