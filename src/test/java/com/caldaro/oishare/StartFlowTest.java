package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.caldaro.oishare.settings.SettingsNotificationPermissionsActivity;
import com.caldaro.oishare.settings.SettingsPrivacyPolicyActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start from the launcher: consent to the privacy policy, or not. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private static OIShareApplication app() {
        return (OIShareApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void agreeingKeepsConsentAndGoesOn() {
        Phone phone = new Phone();
        phone.launch();
        assertTrue(phone.runUntil(SettingsPrivacyPolicyActivity.class, 10000) instanceof SettingsPrivacyPolicyActivity);
        assertTrue(phone.tap("pp_agree_btn"));
        Activity next = phone.runUntil(SettingsNotificationPermissionsActivity.class, 10000);
        assertTrue(next instanceof SettingsNotificationPermissionsActivity);
        assertEquals(1, app().getPreferences().getInt("is.privacyPolicyState"));
        assertEquals(2, app().getPreferences().getInt("is.privacyPolicyVer"));
    }

    @Test
    public void disagreeingTurnsAnalyticsCollectionOff() {
        Phone phone = new Phone();
        phone.launch();
        phone.runUntil(SettingsPrivacyPolicyActivity.class, 10000);
        assertTrue(phone.tap("pp_disagree_btn"));
        phone.run(1000);
        assertEquals(2, app().getPreferences().getInt("is.privacyPolicyState"));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
        assertFalse(settings.getBoolean("settings.is.sendSituation2", true));
        assertFalse(phone.top() instanceof SettingsPrivacyPolicyActivity);
    }
}
