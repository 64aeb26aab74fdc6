package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.caldaro.oishare.help.HelpActivity;
import com.caldaro.oishare.help.HelpTopActivity;
import com.caldaro.oishare.help.HelpTopic;
import com.caldaro.oishare.help.WelcomeActivity;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.info.InformationActivity;
import com.caldaro.oishare.settings.SettingsActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInLogServer;

/** Help from Settings' Guide (each topic and the pairing tour), and the web information from Home's drawer. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private OIShareApplication app;
    private Phone phone;
    private final StandInLogServer internet = new StandInLogServer();

    @Before
    public void consentGiven() throws Exception {
        app = Phone.consent(Phone.NO_MEDIA);
        internet.start(0);
        System.setProperty("oishare.internet.check", internet.getUrl() + "/check");
        phone = new Phone();
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(1500);
    }

    @After
    public void stopInternet() {
        internet.stop();
        System.clearProperty("oishare.internet.check");
    }

    /** The row's label: the title of the topic it opens. */
    private String label(String row) {
        Activity top = phone.top();
        android.view.ViewGroup v = top.findViewById(top.getResources().getIdentifier(row, "id", top.getPackageName()));
        return ((TextView) v.getChildAt(0)).getText().toString();
    }

    /** Taps the row, named by the topic's title; the help screen of the topic opens, shows its title and every page with its picture. */
    private void topic(String row, int number) {
        HelpTopic topic = HelpTopic.create(app, number);
        assertEquals(topic.getTitle(), label(row));
        assertTrue(row, phone.tap(row));
        HelpActivity help = (HelpActivity) phone.runUntil(HelpActivity.class, 10000);
        assertEquals(topic.getTitle(), ((TextView) help.findViewById(R.id.page_title)).getText().toString());
        ViewPager pager = help.findViewById(R.id.viewPager);
        int pages = pager.getAdapter().getCount();
        assertTrue(row, pages > 0);
        for (int i = 0; i < pages; i++) {
            pager.setCurrentItem(i, false);
            phone.run(200);
            for (int c = 0; c < pager.getChildCount(); c++) {
                assertNotNull(row + " page " + i, ((ImageView) pager.getChildAt(c).findViewById(R.id.icon)).getDrawable());
            }
        }
        assertTrue(phone.tap("ok"));
        assertTrue(phone.runUntil(HelpTopActivity.class, 10000) instanceof HelpTopActivity);
        phone.run(1100);
    }

    @Test
    public void guideShowsEachTopic() {
        assertTrue(phone.tap("imageView_settings"));
        SettingsActivity settings = (SettingsActivity) phone.runUntil(SettingsActivity.class, 10000);
        phone.run(300);
        for (androidx.fragment.app.Fragment f : settings.getSupportFragmentManager().getFragments()) {
            ((androidx.preference.PreferenceFragmentCompat) f).scrollToPreference("settings.id.guide");
        }
        phone.run(300);
        assertTrue(phone.tapText("Guide"));
        assertTrue(phone.runUntil(HelpTopActivity.class, 10000) instanceof HelpTopActivity);

        // The main help is the pairing tour (Welcome).
        assertEquals(HelpTopic.create(app, 1).getTitle(), label("help_main"));
        assertTrue(phone.tap("help_main"));
        Activity welcome = phone.runUntil(WelcomeActivity.class, 10000);
        assertTrue(String.valueOf(welcome), welcome instanceof WelcomeActivity);
        welcome.onBackPressed();
        assertTrue(phone.runUntil(HelpTopActivity.class, 10000) instanceof HelpTopActivity);
        phone.run(1100);

        topic("help_supported_cameras", 2);
        topic("help_supported_oi_software", 3);
        topic("help_supported_wifi_connection", 4);
        topic("help_about_photogene", 9);
        topic("help_object_tracker", 6);
        topic("help_magic_brush", 12);
    }

    /** The phone's network reaches the internet (validated), as waitForNetwork waits for. */
    private void internetReachable() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The page the screen's web view loads, once it is the expected one (the internet check comes first). */
    private String loaded(Activity info, String expected) {
        android.webkit.WebView web = info.findViewById(R.id.webView);
        phone.until(() -> expected.equals(shadowOf(web).getLastLoadedUrl()), 30000);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The drawer's first page opens in the app once the internet answers; the menu opens it in the browser. */
    @Test
    public void informationShowsTheWebPageAndOpensItInTheBrowser() {
        internetReachable();
        HomeActivity home = (HomeActivity) phone.top();
        android.widget.ListView drawer = home.findViewById(R.id.listViewDrawer);
        drawer.performItemClick(null, 0, 0);
        InformationActivity info = (InformationActivity) phone.runUntil(InformationActivity.class, 10000);
        String page = "https://redirect.vendor-system.example/pmenu/menu1/";
        assertEquals(page, loaded(info, page));

        shadowOf(app).clearNextStartedActivities();
        assertTrue(shadowOf(info).clickMenuItem(R.id.action_open));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getDataString());

        // Home's learning tile: the camera guide for the last camera (none yet) shows in the app.
        info.finish();
        phone.run(500);
        assertTrue(phone.tap("layout_learnSupport"));
        Activity learn = phone.runUntil(InformationActivity.class, 10000);
        assertEquals("https://learning.example/NOCAM", loaded(learn, "https://learning.example/NOCAM"));
    }

    /** A page that failed once does not keep the menu's open item away from the pages loaded after it. */
    @Test
    public void informationOffersOpenAgainAfterAFailedPage() {
        internetReachable();
        ((android.widget.ListView) phone.top().findViewById(R.id.listViewDrawer)).performItemClick(null, 0, 0);
        InformationActivity info = (InformationActivity) phone.runUntil(InformationActivity.class, 10000);
        String page = "https://redirect.vendor-system.example/pmenu/menu1/";
        loaded(info, page);
        android.webkit.WebView web = info.findViewById(R.id.webView);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        String broken = "https://redirect.vendor-system.example/pmenu/menu2/";
        client.onReceivedError(web, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "unreachable", broken);
        client.onPageFinished(web, broken);
        assertFalse(openOffered(info));
        // The user goes back to the page, which loads.
        client.onPageFinished(web, page);
        assertTrue(openOffered(info));
    }

    private boolean openOffered(Activity info) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(info);
        info.getMenuInflater().inflate(R.menu.information, menu);
        info.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_open).isVisible();
    }
}
