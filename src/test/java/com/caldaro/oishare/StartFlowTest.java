/*
 * Each test starts the app from the launcher with Phone.launch and follows its screens with
 * runUntil, using 30-second limits, tapping views by their id names. Consent state is read back
 * from the application's preferences. The two launches in the first test run in one test, so the
 * second sees what the first stored.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.caldaro.oishare.help.WelcomeActivity;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.settings.SettingsNotificationPermissionsActivity;
import com.caldaro.oishare.splash.CheckPermissionsActivity;
import com.caldaro.oishare.settings.SettingsPrivacyPolicyActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start from the launcher: consent to the privacy policy, or not. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * The cast gives access to the app's own getPreferences store.
     */
    private static OIShareApplication app() {
        return (OIShareApplication) RuntimeEnvironment.getApplication();
    }

    /** Taps a view once it shows on the front screen (or its dialog), letting the app run meanwhile. */
    private static void tapWhenShown(Phone phone, String id) {
        // The limit is wall-clock time; the assertion message names the front activity when the
        // view never shows.
        long end = System.currentTimeMillis() + 30000;
        while (!phone.tap(id)) {
            assertTrue("no " + id + " on " + phone.top(), System.currentTimeMillis() < end);
            // Between tries the app runs for 200 ms, so pending screens and dialogs can appear.
            phone.run(200);
        }
    }

    @Test
    public void firstStartReachesHomeAndTheNextStartSkipsTheConsent() {
        // start.grant lists the permissions that are granted when the app asks for them; it is set
        // before the Phone is made.
        System.setProperty("start.grant", "android.permission.POST_NOTIFICATIONS,android.permission.READ_MEDIA_IMAGES,"
                + "android.permission.READ_MEDIA_VIDEO,android.permission.ACCESS_FINE_LOCATION,android.permission.ACCESS_MEDIA_LOCATION");
        Phone phone = new Phone();
        phone.launch();
        phone.runUntil(SettingsPrivacyPolicyActivity.class, 30000);
        tapWhenShown(phone, "pp_agree_btn");
        phone.runUntil(SettingsNotificationPermissionsActivity.class, 30000);
        // button1 is the Android id of a dialog's positive button.
        tapWhenShown(phone, "button1");
        assertTrue(phone.runUntil(WelcomeActivity.class, 30000) instanceof WelcomeActivity);
        tapWhenShown(phone, "ok");
        phone.runUntil(CheckPermissionsActivity.class, 30000);
        tapWhenShown(phone, "button1");
        phone.run(1500);
        // A second dialog follows the first on the permission screen and also gets its positive
        // button.
        tapWhenShown(phone, "button1");
        Activity first = phone.runUntil(HomeActivity.class, 30000);
        assertTrue(phone.screens + " " + first, first instanceof HomeActivity);

        Phone again = new Phone();
        again.launch();
        Activity home = again.runUntil(HomeActivity.class, 30000);
        assertTrue(again.screens + " " + home, home instanceof HomeActivity);
        // On the second start neither the consent screen nor the welcome screen may appear.
        for (Activity a : again.screens) {
            assertFalse(a instanceof SettingsPrivacyPolicyActivity || a instanceof WelcomeActivity);
        }
        // The permission check still runs on every start.
        assertTrue(again.screens.stream().anyMatch(a -> a instanceof CheckPermissionsActivity));
    }

    @Test
    public void agreeingKeepsConsentAndGoesOn() {
        Phone phone = new Phone();
        phone.launch();
        assertTrue(phone.runUntil(SettingsPrivacyPolicyActivity.class, 30000) instanceof SettingsPrivacyPolicyActivity);
        assertTrue(phone.tap("pp_agree_btn"));
        Activity next = phone.runUntil(SettingsNotificationPermissionsActivity.class, 30000);
        assertTrue(next instanceof SettingsNotificationPermissionsActivity);
        // Agreeing stores state 1 together with the policy version, which is 2.
        assertEquals(1, app().getPreferences().getInt("is.privacyPolicyState"));
        assertEquals(2, app().getPreferences().getInt("is.privacyPolicyVer"));
    }

    @Test
    public void disagreeingTurnsAnalyticsCollectionOff() {
        Phone phone = new Phone();
        phone.launch();
        phone.runUntil(SettingsPrivacyPolicyActivity.class, 30000);
        assertTrue(phone.tap("pp_disagree_btn"));
        phone.run(1000);
        // Disagreeing stores state 2.
        assertEquals(2, app().getPreferences().getInt("is.privacyPolicyState"));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
        // The setting is read with a default of true, so only a stored false passes.
        assertFalse(settings.getBoolean("settings.is.sendSituation2", true));
        assertFalse(phone.top() instanceof SettingsPrivacyPolicyActivity);
    }
}
