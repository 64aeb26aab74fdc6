package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldaro.oishare.home.HomeActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Play Store review: counted app starts and feature uses, and the review flow. */
@RunWith(RobolectricTestRunner.class)
public class StoreReviewTest {
    private OIShareApplication app;
    private final Phone phone = new Phone();

    @Before
    public void consentGiven() {
        app = Phone.consent(Phone.PERMISSIONS);
    }

    /**
     * A review is due once the app has started 5 times and its features were used 10 times (here 9 before, and the visit
     * to the learning and support pages from Home). Home asks for it when it comes to the front: the real Play review
     * package, with no store on this phone, fails, so Home goes on and the flag and counts stay for the next try.
     */
    @Test
    public void reviewIsAskedForAtTheFifthStartAfterTenUses() {
        app.getPreferences().putInt("num.StoreReviewImageTrans", 5);
        app.getPreferences().putInt("num.StoreReviewLocation", 4);
        for (int start = 1; start <= 4; start++) {
            new Phone().launch();
            assertEquals(start, app.getPreferences().getInt("num.StoreReviewStartApp"));
        }
        HomeActivity home = (HomeActivity) new Phone().start(new android.content.Intent(app, HomeActivity.class));
        home.findViewById(R.id.layout_learnSupport).performClick();
        assertEquals(1, app.getPreferences().getInt("num.StoreReviewPhotoGuide"));
        assertEquals(false, app.getPreferences().getBoolean("is.StoreReview"));
        assertEquals(0, reviewRequests());

        phone.launch();
        phone.runUntil(HomeActivity.class, 30000);
        assertEquals(true, app.getPreferences().getBoolean("is.StoreReview"));
        phone.until(() -> reviewRequests() > 0, 20000);
        assertTrue(reviewRequests() > 0);
        // No store answered, so the request failed: the flag and counts stay for the next try.
        assertEquals(true, app.getPreferences().getBoolean("is.StoreReview"));
        assertEquals(5, app.getPreferences().getInt("num.StoreReviewStartApp"));
    }

    /** The requests for the in-app review that reached the Play review package. */
    private static long reviewRequests() {
        return org.robolectric.shadows.ShadowLog.getLogsForTag("PlayCore").stream()
                .filter(l -> l.msg.contains("requestInAppReview")).count();
    }
}
