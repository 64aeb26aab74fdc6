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
     * A review is due once the app has started 5 times and its features were used 10 times (here 6 transfers and 4
     * location uses before). The review flow (no screen of the sources starts it) asks the real Play review package,
     * which, with no store on this phone, fails; the flag and counts stay for the next try.
     */
    @Test
    public void reviewIsAskedForAtTheFifthStartAfterTenUses() {
        app.getPreferences().putInt("num.StoreReviewImageTrans", 6);
        app.getPreferences().putInt("num.StoreReviewLocation", 4);
        for (int start = 1; start <= 4; start++) {
            new Phone().launch();
            assertEquals(start, app.getPreferences().getInt("num.StoreReviewStartApp"));
        }
        assertEquals(false, app.getPreferences().getBoolean("is.StoreReview"));
        phone.launch();
        HomeActivity home = (HomeActivity) phone.runUntil(HomeActivity.class, 30000);
        assertEquals(true, app.getPreferences().getBoolean("is.StoreReview"));

        boolean[] done = {false};
        new app.util.StoreReviewManager(app).launchStoreReview(home, () -> done[0] = true);
        assertTrue(phone.until(() -> done[0], 20000));
        // No store answered, so the request failed: the flag and counts stay for the next try.
        assertEquals(true, app.getPreferences().getBoolean("is.StoreReview"));
        assertEquals(5, app.getPreferences().getInt("num.StoreReviewStartApp"));
    }
}
