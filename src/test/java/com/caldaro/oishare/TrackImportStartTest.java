/*
 * Sets the phone's active network to Wi-Fi, opens the track hub and follows its offer to import.
 * The hub's dialog shows the offer text, Next opens the import screen, and that screen asks for
 * the older tracker's folder. Each wait is a poll bounded to 10 seconds.
 */
package com.caldaro.oishare;

import static com.caldaro.oishare.CameraGpsLogTest.dialogText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.caldaro.oishare.track.importtrackdata.ImportTrackDataActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Where the import of the older tracker's logs starts: the track hub offers it once, when the phone is on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class TrackImportStartTest {
    @Test
    public void theHubOffersTheImportOnWifi() {
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        Phone.consent(Phone.PERMISSIONS);
        app.getPreferences().putBoolean("is.ShowGps", true); // the location help seen
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities carrying only the Wi-Fi transport are attached to the active network, so
        // the app's connectivity check sees Wi-Fi.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        Phone phone = new Phone();
        phone.openTrackHub();

        String offer = app.getString(R.string.confusion_message);
        // Polls for up to 10 seconds for the latest dialog text to equal the offer; on failure,
        // the message shows the text last seen.
        assertTrue(String.valueOf(dialogText()), phone.until(() -> offer.equals(dialogText()), 10000));
        assertTrue(phone.tapText(app.getString(R.string.next)));
        assertTrue(phone.runUntil(ImportTrackDataActivity.class, 10000) instanceof ImportTrackDataActivity);
        // It asks for the older tracker's folder.
        String ask = app.getString(R.string.T_ADD_TAB_CHECK_TRANSITION_INNER_FOLDER);
        // Reads the latest dialog's texts on each round, because the import screen raises a dialog
        // of its own.
        assertTrue(phone.until(() -> Phone.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(ask), 10000));
    }
}
