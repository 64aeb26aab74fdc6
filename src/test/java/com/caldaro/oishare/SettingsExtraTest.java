package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.settings.RequestBackGroundLocationActivity;
import com.caldaro.oishare.settings.SettingsActivity;
import com.caldaro.oishare.settings.SettingsGdprNoticeActivity;
import com.caldaro.oishare.settings.SettingsNotificationPermissionsActivity;
import com.caldaro.oishare.settings.SettingsPrivacyPolicyActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings SettingsTest leaves: usage data turned on again (through the privacy policy, its notice page and the
 * notification permission), the camera's automatic time setting, and auto transfer's background location request.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExtraTest {
    private OIShareApplication app;
    private final Phone phone = new Phone();

    @Before
    public void consentGiven() {
        app = Phone.consent("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
    }

    /** Home's settings tile, then the page under the title (scrolled to, as the user scrolls). */
    private void settingsPage(String key, String title) {
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(1000);
        assertTrue(phone.tap("imageView_settings"));
        openTitle(phone.runUntil(SettingsActivity.class, 10000), key, title);
    }

    private void openTitle(Activity settings, String key, String title) {
        phone.run(300);
        for (Fragment f : ((SettingsActivity) settings).getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) ((PreferenceFragmentCompat) f).scrollToPreference(key);
        }
        phone.run(300);
        assertTrue(title + " in " + Phone.texts(phone.top()), phone.tapText(title));
        phone.run(500);
    }

    private Activity front(Class<? extends Activity> cls) {
        Activity a = phone.runUntil(cls, 10000);
        assertTrue(phone.screens + " " + a, cls.isInstance(a));
        return a;
    }

    @Test
    public void usageDataOnAgainGoesThroughThePolicyAndTheNotificationPermission() {
        // The user had declined the policy's usage data before.
        app.getPreferences().putInt("is.privacyPolicyState", 2);
        settingsPage("settings.id.appSituation", "App situation");
        openTitle(phone.top(), "settings.is.sendSituation2", "Send usage data");
        front(SettingsPrivacyPolicyActivity.class);

        // The policy's notice link shows the notice; back to the policy, which is agreed to.
        assertTrue(phone.tap("text_message_option_app_mail_notice"));
        front(SettingsGdprNoticeActivity.class).onBackPressed();
        front(SettingsPrivacyPolicyActivity.class);
        phone.run(500);
        assertTrue(phone.tap("pp_agree_btn"));

        // Then the notification permission screen applies the choice (from Settings it asks nothing) and closes.
        front(SettingsActivity.class);
        phone.run(1000);
        assertTrue(phone.screens.stream().anyMatch(s -> s instanceof SettingsNotificationPermissionsActivity));
        assertEquals(1, app.getPreferences().getInt("is.privacyPolicyState"));
        assertTrue(app.getPreferences().getSettingBoolean("settings.is.sendSituation2"));
        assertTrue(Phone.texts(phone.top()).toString(), Phone.texts(phone.top()).contains("Send usage data"));
    }

    /** The camera clock setting is kept for the code that reads it; auto transfer asks for background location. */
    @Test
    public void autoTimeIsKeptAndAutoTransferAsksForBackgroundLocation() {
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-1");
        app.getPreferences().putString("str.bleName", "STANDIN-BHT200001");
        settingsPage("settings.id.cameraManage", "Camera management");
        assertTrue(app.getPreferences().getSettingFlag("settings.is.AutoTimeSetting"));
        openTitle(phone.top(), "settings.is.AutoTimeSetting", "Automatic time setting");
        assertEquals(false, app.getPreferences().getSettingFlag("settings.is.AutoTimeSetting"));
        assertEquals(false, new app.util.SettingsStore(app).getSettingFlag("settings.is.AutoTimeSetting"));
        phone.top().onBackPressed();
        phone.run(500);

        openTitle(phone.top(), "settings.id.imgTrans", "Image transfer");
        openTitle(phone.top(), "settings.is.autoTrans", "Automatic Transfer");
        assertEquals(app.getString(R.string.imgtrans_location_background),
                String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // OK opens the screen that asks the system for background location (this phone's user refuses; it closes).
        assertTrue(phone.tap("button1"));
        phone.run(1000);
        assertTrue(phone.screens.toString(), phone.screens.stream().anyMatch(s -> s instanceof RequestBackGroundLocationActivity));
    }
}
