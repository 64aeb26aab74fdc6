/*
 * Launches the app through the Phone helper under Robolectric and replaces three FirebaseAnalytics
 * methods with a recording shadow. It checks what reaches them before and after the usage-data
 * setting is switched on. Each recorded call becomes a short string in one static list, which the
 * test clears and inspects.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import com.caldaro.oishare.home.HomeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Usage data goes to Firebase Analytics (the real package; the test listens where the app hands it over) only while
 * the user's consent (Settings › App situation › Send usage data) is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.Firebase.class, instrumentedPackages = "com.google.firebase.analytics")
public class AnalyticsTest {
    private OIShareApplication app;
    private Phone phone;

    /** Records what the app hands to Firebase Analytics. */
    @Implements(FirebaseAnalytics.class)
    public static class Firebase {
        /**
         * Static, so every shadowed FirebaseAnalytics instance shares it and it persists between
         * tests; consentGiven clears it.
         */
        static final List<String> given = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            given.add("event " + name);
        }

        @Implementation
        protected void setUserProperty(String name, String value) {
            given.add("property " + name + "=" + value);
        }

        @Implementation
        protected void setAnalyticsCollectionEnabled(boolean enabled) {
            given.add("collection " + enabled);
        }
    }

    @Before
    public void consentGiven() {
        app = Phone.consent(Phone.PERMISSIONS);
        // Cleared after Phone.consent, so only what the launch itself hands over is checked.
        Firebase.given.clear();
        phone = new Phone();
    }

    /** The app starts and Home's drawer opens its first web page. */
    private void startAndOpenWebPage() {
        phone.launch();
        HomeActivity home = (HomeActivity) phone.runUntil(HomeActivity.class, 30000);
        phone.run(1500);
        android.widget.ListView drawer = home.findViewById(R.id.listViewDrawer);
        drawer.performItemClick(null, 0, 0);
        phone.run(500);
    }

    @Test
    public void usageDataIsSentOnlyWithConsent() {
        startAndOpenWebPage();
        // Without the setting, the only call is turning collection off, and no event or property
        // is handed over.
        assertEquals(List.of("collection false"), Firebase.given);

        Firebase.given.clear();
        app.getPreferences().putSettingBoolean("settings.is.sendSituation2", true);
        // A new Phone, so the second launch runs with the setting already stored.
        phone = new Phone();
        startAndOpenWebPage();
        // containsAll rather than equals, so other calls may also be recorded; the failure message
        // prints the whole list.
        assertTrue(Firebase.given.toString(), Firebase.given.containsAll(
                List.of("collection true", "property CameraName=None", "property CameraCount=0", "event Web01_Registration")));
    }
}
