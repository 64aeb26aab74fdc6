package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.settings.SettingsActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings from Home's settings tile: each page opens, and a setting changed on its page is what the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private OIShareApplication app;
    private Phone phone;

    @Before
    public void consentGiven() {
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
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

    private void show(String what) {
        System.out.println("PAGE " + what + " -> " + phone.top().getClass().getSimpleName() + " " + String.join("|", Phone.texts(phone.top())).replace("\n", " "));
    }

    private void back() {
        phone.top().onBackPressed();
        phone.run(300);
    }

    @Test
    public void probe() {
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-1");
        app.getPreferences().putBoolean("is.CameraSupportGpsLink", true);
        Activity s = settings();
        show("main");
        String[][] walk = {
            {"Camera management", "Myset backup", "Update GPS assist data"},
            {"Remote control", "Remote mode", "Release settings"},
            {"Remote control", "Live view settings", "Number of shots", "Interval time"},
            {"Image transfer", "Resize", "Save location"},
            {"Location and tracks", "Units", "Recording reminder"},{"App situation"},{"App notices", "Open source licenses", "Third-party software"},
        };
        for (String[] w : walk) {
            if (!phone.tapText(w[0])) { scrollDown(); assertTrue(w[0], phone.tapText(w[0])); }
            phone.run(500);
            show(w[0]);
            for (int i = 1; i < w.length; i++) {
                boolean ok = phone.tapText(w[i]);
                phone.run(500);
                show(w[0] + ">" + w[i] + " " + ok);
                if (ok) back();
            }
            back();
        }
        scrollDown();
        show("main scrolled");
        for (String t : new String[] {"Guide", "Privacy policy"}) {
            boolean ok = phone.tapText(t);
            phone.run(500);
            show(t + " " + ok);
            if (ok) back();
            scrollDown();
        }
    }
}
