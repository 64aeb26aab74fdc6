package com.caldaro.oishare;

import static android.graphics.Color.blue;
import static android.graphics.Color.green;
import static android.graphics.Color.red;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;
import com.caldaro.oishare.palette.jorudan.baseAct.MainTabActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterService;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterThumbnailService;
import java.awt.Color;
import java.awt.GradientPaint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The edit tabs: each tool's control, moved as a user does, changes the preview as its adjustment says. */
@RunWith(RobolectricTestRunner.class)
public class EditToolsTest extends PhotoEditScreens {

    private MainTabActivity tabs;
    private Activity filter;

    /** A photo (one warm colour) picked from Home's edit tile and cropped with OK: the edit tabs show it, art filters first. */
    @Before
    public void photoInTheEditTabs() throws Exception {
        TrimmeActivity crop = openCrop(galleryPhoto(new Color(200, 120, 60), 1024, 768));
        shadowOf(crop).clickMenuItem(R.id.action_save);
        tabs = (MainTabActivity) phone.runUntil(MainTabActivity.class, 30000);
        phone.serve(ArtFilterService.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService1.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService2.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService3.class);
        filter = phone.selectTab(tabs, "filter");
    }

    /** The colour of an image view's picture at (fx, fy) of its size. */
    private static int pixel(ImageView v, double fx, double fy) {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy));
    }

    private static int preview(Activity tool, double fx, double fy) {
        return pixel(tool.findViewById(R.id.filter_image), fx, fy);
    }

    /** The preview's centre and corner. */
    private static int[] look(Activity tool) {
        return new int[] {preview(tool, 0.5, 0.5), preview(tool, 0.02, 0.02)};
    }

    /** How far a colour is from grey. */
    private static int spread(int c) {
        return Math.max(red(c), Math.max(green(c), blue(c))) - Math.min(red(c), Math.min(green(c), blue(c)));
    }

    /** Each view is shown whole inside the phone's window, at a size that can be seen; a text at least 10 dp tall. */
    private static void assertInWindow(Activity tool, int... ids) {
        for (int id : ids) {
            View v = tool.findViewById(id), root = v.getRootView();
            int[] at = new int[2];
            v.getLocationInWindow(at);
            assertTrue(tool.getResources().getResourceEntryName(id) + " at " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight(),
                    v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                            && at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight());
            assertTrue(tool.getResources().getResourceEntryName(id) + " text size", !(v instanceof TextView)
                    || ((TextView) v).getTextSize() >= 10 * tool.getResources().getDisplayMetrics().density);
        }
    }

    private void slide(Activity tool, int barId, int progress) {
        ((SeekBar) tool.findViewById(barId)).setProgress(progress);
        phone.run(300);
    }

    /** A finger drags on a view from one point to another. */
    private void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x1, y1, 0));
        phone.run(300);
    }

    /** A size of a control's drawing (where its parts are drawn). */
    private static float size(View v, String name) {
        return ((Number) ReflectionHelpers.getField(v, name)).floatValue();
    }

    /** The filter tab's button opens its popup; the popup's row's item is picked. */
    private PopupWindow pickInPopup(int button, int row, int item) {
        filter.findViewById(button).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(row)).getChildAt(item).performClick();
        phone.run(2000);
        return popup;
    }

    /** Filters from the strip's thumbnails (rendered by the thumbnail services), an effect and a style from their popups. */
    @Test
    public void artFilterFromItsThumbnail() {
        ViewGroup strip = filter.findViewById(R.id.thumbnail_root);
        assertEquals(32, strip.getChildCount());
        assertInWindow(filter, R.id.filter_image, R.id.thumbnail_list, R.id.filter_thumb_label);
        int plain = pixel(strip.getChildAt(0).findViewById(R.id.filter_thumb_image), 0.5, 0.5);
        int popArt = pixel(strip.getChildAt(1).findViewById(R.id.filter_thumb_image), 0.5, 0.5);
        assertTrue(spread(popArt) > spread(plain) + 20);
        int before = preview(filter, 0.5, 0.5);
        strip.getChildAt(1).performClick();
        phone.run(2000);
        int pop = preview(filter, 0.5, 0.5);
        assertTrue(spread(pop) > spread(before) + 20);
        // The effect button opens the effects popup; the pin hole effect (its third item) darkens the corners.
        PopupWindow effects = pickInPopup(R.id.filter_effect_icon, R.id.ll_thumbnail_container, 2);
        assertEquals(pop, preview(filter, 0.5, 0.5));
        assertTrue(red(preview(filter, 0.02, 0.02)) < red(pop) / 2);
        effects.getContentView().findViewById(R.id.iv_dismiss).performClick();
        // Rough monochrome (slot 7) greys the picture; its style panel's sepia tone (top row, second) warms the grey.
        strip.getChildAt(7).performClick();
        phone.run(2000);
        assertTrue(spread(preview(filter, 0.5, 0.5)) < 5);
        pickInPopup(R.id.filter_effect_panel, R.id.picker_top_row, 1);
        int sepia = preview(filter, 0.5, 0.5);
        assertTrue(red(sepia) > green(sepia) && green(sepia) > blue(sepia) + 20);
    }

    /** The tone curve is shown in the preview's bottom corner on the side Panel position says, one level 3 px of drag or more. */
    private static void assertToneCurve(Activity tool, boolean right) {
        View curve = tool.findViewById(R.id.tone_highlight_shadow_view);
        assertTrue(curve.isShown() && tool.findViewById(R.id.filter_image).isShown());
        assertInPreviewCorner(tool, curve, right);
        assertTrue("level step " + size(curve, "levelStep"), size(curve, "levelStep") >= 3);
    }

    /** The middle point of the tone curve (its centre) is pulled up-left, six levels. */
    private void raiseMiddle(Activity tool) {
        View curve = tool.findViewById(R.id.tone_highlight_shadow_view);
        float x = size(curve, "padding") + size(curve, "gap"), y = size(curve, "padding") + size(curve, "topGap"), half = size(curve, "half");
        drag(curve, x + half, y + half, x + half * 0.6f, y + half * 0.6f);
    }

    /** The preview's middle column, top to bottom. */
    private static int[] column(Activity tool) {
        Bitmap b = ((BitmapDrawable) ((ImageView) tool.findViewById(R.id.filter_image)).getDrawable()).getBitmap();
        int[] c = new int[b.getHeight()];
        b.getPixels(c, 0, 1, b.getWidth() / 2, 0, 1, b.getHeight());
        return c;
    }

    /** On a grey ramp (black at the top, white at the bottom) the middle level raised lightens the mid-tones; the ramp stays smooth, in order and grey. */
    @Test
    public void toneCurveKeepsARampSmooth() throws Exception {
        TrimmeActivity crop = openCrop(galleryPhoto(new GradientPaint(0, 0, Color.BLACK, 0, 767, Color.WHITE), 1024, 768));
        shadowOf(crop).clickMenuItem(R.id.action_save);
        Activity tool = phone.selectTab((MainTabActivity) phone.runUntil(MainTabActivity.class, 30000), "tone");
        int[] before = column(tool);
        raiseMiddle(tool);
        int[] after = column(tool);
        // The preview holds red and blue in steps of 8, green in steps of 4, so its greys are a few levels apart across the
        // channels already; the curve may stretch that and round red and blue to their step, no more.
        for (int y = 1; y < after.length; y++) {
            int step = green(after[y]) - green(after[y - 1]);
            assertTrue("step at " + y + ": " + step, step >= 0 && step <= 2 * Math.abs(green(before[y]) - green(before[y - 1])) + 3);
            assertTrue("grey at " + y + ": " + Integer.toHexString(after[y]), spread(after[y]) <= 2 * spread(before[y]) + 7);
        }
        int mid = after.length / 2;
        assertTrue(green(after[mid]) > green(before[mid]) + 20);
    }

    @Test
    public void toneCurveMiddleUp() {
        // Settings › Edit photos › Panel position: Left.
        app.getSettings().setSettingString("setting.panel.location", "0");
        Activity tool = phone.selectTab(tabs, "tone");
        assertToneCurve(tool, false);
        int before = preview(tool, 0.5, 0.5);
        // The middle point of the curve is pulled up: the mid-tones (green 121) brighten only.
        raiseMiddle(tool);
        int after = preview(tool, 0.5, 0.5);
        assertTrue(green(after) > green(before) + 20);
        assertEquals(red(before), red(after));
        assertEquals(blue(before), blue(after));
        // One Reset is shown at once; it puts the curve and the preview back.
        tapTheOneReset();
        assertEquals(before, preview(tool, 0.5, 0.5));
    }

    @Test
    public void saturationUp() {
        Activity tool = phone.selectTab(tabs, "saturation");
        assertInWindow(tool, R.id.filter_image, R.id.charResult, R.id.seekBarT, R.id.textT);
        int before = preview(tool, 0.5, 0.5);
        slide(tool, R.id.seekBarT, 160);
        assertTrue(spread(preview(tool, 0.5, 0.5)) > spread(before) + 30);
    }

    /** After an edit the host's menu offers Compare (the photo unedited, without the bar, and back) and Reset (bar and preview back), no Apply. */
    @Test
    public void compareAndResetFromTheMenu() {
        Activity tool = phone.selectTab(tabs, "saturation");
        SeekBar bar = tool.findViewById(R.id.seekBarT);
        int before = preview(tool, 0.5, 0.5);
        slide(tool, R.id.seekBarT, 160);
        int edited = preview(tool, 0.5, 0.5);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < tabs.getOptionsMenu().size(); i++) {
            MenuItem item = tabs.getOptionsMenu().getItem(i);
            if (item.isVisible()) shown.append(item.getTitle()).append(' ');
        }
        assertEquals("Reset Compare Save Share image ", shown.toString());
        shadowOf(tabs).clickMenuItem(R.id.menu_edit);
        phone.run(300);
        assertTrue(!bar.isShown() && preview(tool, 0.5, 0.5) == before);
        shadowOf(tabs).clickMenuItem(R.id.menu_edit);
        phone.run(300);
        assertTrue(bar.isShown() && preview(tool, 0.5, 0.5) == edited);
        shadowOf(tabs).clickMenuItem(R.id.menu_return);
        phone.run(300);
        assertEquals(100, bar.getProgress());
        assertEquals(before, preview(tool, 0.5, 0.5));
    }

    /** A dial edit: Compare stays shown after a comparison and on the dehaze and temperature tabs; the edit reset, it goes. */
    @Test
    public void compareShownWhileAnEditRemains() {
        Activity tool = phone.selectTab(tabs, "color");
        View dial = tool.findViewById(R.id.colorCreatorDial);
        float c = dial.getWidth() / 2f + 1, r = size(dial, "outerRadius");
        drag(dial, c, c - r * 0.57f, c + r * 0.95f, c);
        MenuItem compare = tabs.getOptionsMenu().findItem(R.id.menu_edit);
        assertTrue(compare.isVisible());
        shadowOf(tabs).clickMenuItem(R.id.menu_edit);
        phone.run(300);
        shadowOf(tabs).clickMenuItem(R.id.menu_edit);
        phone.run(300);
        assertTrue(compare.isVisible());
        phone.selectTab(tabs, "dehaze");
        assertTrue(compare.isVisible());
        phone.selectTab(tabs, "temperature");
        assertTrue(compare.isVisible());
        phone.selectTab(tabs, "color");
        shadowOf(tabs).clickMenuItem(R.id.menu_return);
        phone.run(300);
        assertTrue(!compare.isVisible());
    }

    /** Saturation lowered and a filter chosen, Compare, a thumbnail tapped: the edits, the tool space and the chosen frame are back, Compare stays; the next tap chooses. */
    @Test
    public void thumbnailTapWhileComparingLeavesIt() {
        slide(phone.selectTab(tabs, "saturation"), R.id.seekBarT, 40);
        phone.selectTab(tabs, "filter");
        ViewGroup strip = filter.findViewById(R.id.thumbnail_root);
        strip.getChildAt(1).performClick();
        phone.run(2000);
        int edited = preview(filter, 0.5, 0.5);
        shadowOf(tabs).clickMenuItem(R.id.menu_edit);
        phone.run(300);
        assertTrue(preview(filter, 0.5, 0.5) != edited);
        strip.getChildAt(3).performClick();
        phone.run(2000);
        assertEquals(edited, preview(filter, 0.5, 0.5));
        // The tool space (2131297464) and the first filter's frame (2131296677) shown, not the plain photo's; Compare kept.
        assertTrue(filter.findViewById(2131297464).isShown() && tabs.getOptionsMenu().findItem(R.id.menu_edit).isVisible());
        assertTrue(strip.getChildAt(1).findViewById(2131296677).isShown() && !strip.getChildAt(0).findViewById(2131296677).isShown());
        strip.getChildAt(3).performClick();
        phone.run(2000);
        assertTrue(strip.getChildAt(3).findViewById(2131296677).isShown() && !strip.getChildAt(1).findViewById(2131296677).isShown());
        assertTrue(preview(filter, 0.5, 0.5) != edited);
    }

    /** No dial, effect panel or effect icon as the tab opens with no filter; the strip scrolled far right and filter 20 chosen, Compare scrolls it to the start with Off framed, Compare again back. */
    @Test
    public void compareScrollsTheStripToOffAndBack() {
        for (int id : new int[] {R.id.filter_color_dial, R.id.filter_effect_panel, R.id.filter_effect_icon}) {
            assertTrue(filter.getResources().getResourceEntryName(id), !filter.findViewById(id).isShown());
        }
        HorizontalScrollView list = filter.findViewById(R.id.thumbnail_list);
        ViewGroup strip = filter.findViewById(R.id.thumbnail_root);
        list.scrollTo(strip.getChildAt(20).getLeft(), 0);
        strip.getChildAt(20).performClick();
        phone.run(2000);
        int far = list.getScrollX();
        assertTrue(far > 0);
        shadowOf(tabs).clickMenuItem(R.id.menu_edit);
        phone.run(300);
        assertEquals(0, list.getScrollX());
        assertTrue(strip.getChildAt(0).findViewById(2131296677).isShown());
        shadowOf(tabs).clickMenuItem(R.id.menu_edit);
        phone.run(300);
        assertEquals(far, list.getScrollX());
        assertTrue(strip.getChildAt(20).findViewById(2131296677).isShown() && !strip.getChildAt(0).findViewById(2131296677).isShown());
    }

    /** No tool's state hides the tab bar or disables a tab: the art filter tab with no filter (where the editor opens), the flat tone curve and the tab after it, the untouched saturation and sign tabs. */
    @Test
    public void tabBarStaysShownAndEnabled() {
        TabWidget bar = tabs.getTabWidget();
        // Robolectric's TabHost keeps the tabs' specs only; the widget gets the tab views a device shows.
        for (int i = 0; i < 9; i++) bar.addView(new TextView(tabs));
        for (String tab : new String[] {"filter", "tone", "color", "saturation", "sign"}) {
            phone.selectTab(tabs, tab);
            assertEquals(tab, View.VISIBLE, bar.getVisibility());
            for (int i = 0; i < 9; i++) assertTrue(tab + " " + i, bar.getChildTabViewAt(i).isEnabled());
        }
    }

    /** The host's menu items titled Reset that are shown. */
    private List<MenuItem> resetsShown() {
        List<MenuItem> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getOptionsMenu().size(); i++) {
            MenuItem item = tabs.getOptionsMenu().getItem(i);
            if (item.isVisible() && "Reset".contentEquals(item.getTitle())) shown.add(item);
        }
        return shown;
    }

    /** The toolbar shows one Reset; it is tapped and goes. */
    private void tapTheOneReset() {
        assertEquals(1, resetsShown().size());
        shadowOf(tabs).clickMenuItem(resetsShown().get(0).getItemId());
        phone.run(300);
        assertEquals(0, resetsShown().size());
    }

    /** One Reset while the current tab's tool holds an edit; none after its reset, nor on a tab shown after another with no edit of its own. */
    @Test
    public void oneResetForTheCurrentTabsEdit() {
        View dial = phone.selectTab(tabs, "color").findViewById(R.id.colorCreatorDial);
        float c = dial.getWidth() / 2f + 1, r = size(dial, "outerRadius");
        drag(dial, c, c - r * 0.57f, c + r * 0.95f, c);
        tapTheOneReset();
        slide(phone.selectTab(tabs, "exposure"), R.id.seekBarExposure, 150);
        assertEquals(1, resetsShown().size());
        phone.selectTab(tabs, "vignetting");
        assertEquals(0, resetsShown().size());
        phone.selectTab(tabs, "exposure");
        assertEquals(1, resetsShown().size());
        slide(phone.selectTab(tabs, "saturation"), R.id.seekBarT, 160);
        phone.selectTab(tabs, "vignetting");
        phone.selectTab(tabs, "saturation");
        tapTheOneReset();
        for (String tab : new String[] {"temperature", "dehaze"}) {
            phone.selectTab(tabs, tab);
            assertEquals(tab, 0, resetsShown().size());
        }
    }

    /** On a tab with two bars, the first and then the second is moved: the preview's centre before, after one, after both. */
    private int[] twoBars(String tab, int first, int firstTo, int second, int secondTo) {
        Activity tool = phone.selectTab(tabs, tab);
        int before = preview(tool, 0.5, 0.5);
        slide(tool, first, firstTo);
        int one = preview(tool, 0.5, 0.5);
        slide(tool, second, secondTo);
        return new int[] {before, one, preview(tool, 0.5, 0.5)};
    }

    @Test
    public void colourTemperatureAndTint() {
        int[] c = twoBars("temperature", R.id.seekBar_color_temperature, 80, R.id.seekBar_color_tweak, 80);
        assertInWindow(tabs.getCurrentActivity(), R.id.filter_image, R.id.colTmpTemperatureLabel, R.id.colTmpTemperatureParam,
                R.id.seekBar_color_temperature, R.id.colTmpToneParam, R.id.seekBar_color_tweak);
        assertTrue(blue(c[1]) > blue(c[0]) + 20 && red(c[1]) < red(c[0]) - 20);
        assertTrue(green(c[2]) < green(c[1]) - 20);
    }

    @Test
    public void dehazeAndClarity() {
        int[] c = twoBars("dehaze", R.id.seekBar_dehaze, 100, R.id.seekBar_clarity, 100);
        assertInWindow(tabs.getCurrentActivity(), R.id.filter_image, R.id.dehazeLabel, R.id.dehazeParam, R.id.seekBar_dehaze,
                R.id.clarityLabel, R.id.clarityParam, R.id.seekBar_clarity);
        assertTrue(red(c[1]) + green(c[1]) + blue(c[1]) < red(c[0]) + green(c[0]) + blue(c[0]) - 60);
        assertTrue(spread(c[2]) > spread(c[1]) + 20);
    }

    @Test
    public void exposureAndContrast() {
        int[] c = twoBars("exposure", R.id.seekBarExposure, 150, R.id.seekBarContrast, 200);
        assertTrue(green(c[1]) > green(c[0]) + 40 && blue(c[1]) > blue(c[0]) + 40);
        assertTrue(spread(c[2]) > spread(c[1]) + 40);
        assertInWindow(tabs.getCurrentActivity(), R.id.filter_image, R.id.textViewName01, R.id.seekBarExposure, R.id.textViewValue01,
                R.id.textViewName02, R.id.seekBarContrast, R.id.textViewValue02);
    }

    @Test
    public void vignettingDarkensTheCorners() {
        Activity tool = phone.selectTab(tabs, "vignetting");
        assertInWindow(tool, R.id.filter_image, R.id.paramName, R.id.currentValue, R.id.rangeBar);
        int centre = preview(tool, 0.5, 0.5), corner = preview(tool, 0.02, 0.02);
        slide(tool, R.id.rangeBar, 60);
        assertEquals(centre, preview(tool, 0.5, 0.5));
        assertTrue(red(preview(tool, 0.02, 0.02)) < red(corner) / 2);
    }

    /** The control lies inside the preview area (the photo and its layers) at its bottom corner, right or left as Settings' panel position says. */
    private static void assertInPreviewCorner(Activity tool, View control, boolean right) {
        View p = tool.findViewById(R.id.preview_area);
        int[] a = new int[2], b = new int[2];
        p.getLocationInWindow(a);
        control.getLocationInWindow(b);
        assertTrue(control.getWidth() <= p.getWidth() && control.getHeight() <= p.getHeight());
        assertEquals(a[1] + p.getHeight(), b[1] + control.getHeight());
        assertEquals(right ? a[0] + p.getWidth() : a[0], right ? b[0] + control.getWidth() : b[0]);
    }

    @Test
    public void colourCreatorTurnsTheHue() {
        Activity tool = phone.selectTab(tabs, "color");
        View dial = tool.findViewById(R.id.colorCreatorDial);
        assertInWindow(tool, R.id.filter_image, R.id.colorCreatorDial);
        assertInPreviewCorner(tool, dial, true);
        // One level of the dial is several px of drag.
        assertTrue(size(dial, "stepSpacing") >= 6);
        float c = dial.getWidth() / 2f + 1, r = size(dial, "outerRadius");
        int before = preview(tool, 0.5, 0.5);
        assertTrue(red(before) > green(before));
        // From the knob (straight up, level 4) round to the right and out to the rim: another hue, more vivid.
        drag(dial, c, c - r * 0.57f, c + r * 0.95f, c);
        int after = preview(tool, 0.5, 0.5);
        assertTrue(green(after) > red(after) && spread(after) > spread(before));
        // Panel position "left": the tab shown again has the dial at the bottom left.
        app.getSettings().setSettingString("setting.panel.location", "0");
        phone.selectTab(tabs, "filter");
        assertInPreviewCorner(phone.selectTab(tabs, "color"), dial, false);
    }

    /** All tabs shown once; an edit in each tool in turn: every other tab shown again holds it (its centre and corner as the tool's). */
    @Test
    public void everyTabShownAgainHoldsTheEditsOfTheOthers() {
        String[] all = {"exposure", "saturation", "temperature", "dehaze", "vignetting", "filter", "tone", "color", "sign"};
        for (String tab : all) phone.selectTab(tabs, tab);
        for (int w = 0; w < all.length - 1; w++) {
            Activity tool = phone.selectTab(tabs, all[w]);
            int[] before = look(tool);
            View v = tool.findViewById(w == 6 ? R.id.tone_highlight_shadow_view : R.id.colorCreatorDial);
            if (w < 5) slide(tool, new int[] {R.id.seekBarContrast, R.id.seekBarT, R.id.seekBar_color_temperature, R.id.seekBar_dehaze, R.id.rangeBar}[w], 1000);
            if (w == 5) ((ViewGroup) tool.findViewById(R.id.thumbnail_root)).getChildAt(1).performClick();
            if (w == 5) phone.run(2000);
            if (w == 6) drag(v, size(v, "padding") + size(v, "gap") + size(v, "half"), size(v, "padding") + size(v, "topGap") + size(v, "half"), 0, 0);
            if (w == 7) drag(v, v.getWidth() / 2f + 1, v.getWidth() / 2f + 1 - size(v, "outerRadius") * 0.57f, v.getWidth() / 2f + size(v, "outerRadius"), v.getWidth() / 2f);
            int[] edited = look(tool);
            assertTrue(all[w], !Arrays.equals(before, edited));
            for (int t = w + 1; t < w + all.length; t++) {
                String tab = all[t % all.length];
                assertArrayEquals(all[w] + " -> " + tab, edited, look(phone.selectTab(tabs, tab)));
            }
        }
    }

    /** On a tablet, each adjustment tab and the colour creator shown from the tabs lays out its preview: the photo's colour, shown; the views listed lie inside the window; the tone curve at the right (Panel position's default). */
    @Test
    @Config(qualifiers = "xlarge")
    public void adjustmentTabsOnATablet() {
        Object[][] tools = {
            {"exposure", R.id.filter_image, R.id.textViewName01, R.id.seekBarExposure, R.id.textViewValue01,
                    R.id.textViewName02, R.id.seekBarContrast, R.id.textViewValue02},
            {"saturation", R.id.filter_image, R.id.charResult, R.id.seekBarT, R.id.textT},
            {"temperature", R.id.filter_image, R.id.colTmpTemperatureLabel, R.id.colTmpTemperatureParam, R.id.seekBar_color_temperature, R.id.colTmpToneParam, R.id.seekBar_color_tweak},
            {"dehaze", R.id.filter_image, R.id.dehazeLabel, R.id.dehazeParam, R.id.seekBar_dehaze, R.id.clarityLabel, R.id.clarityParam, R.id.seekBar_clarity},
            {"vignetting", R.id.filter_image, R.id.paramName, R.id.currentValue, R.id.rangeBar},
            {"color", R.id.filter_image, R.id.colorCreatorDial},
        };
        for (Object[] tab : tools) {
            Activity tool = phone.selectTab(tabs, (String) tab[0]);
            int c = preview(tool, 0.5, 0.5);
            assertTrue((String) tab[0], tool.findViewById(R.id.filter_image).isShown() && red(c) > green(c) && green(c) > blue(c));
            for (int i = 1; i < tab.length; i++) assertInWindow(tool, (Integer) tab[i]);
        }
        assertToneCurve(phone.selectTab(tabs, "tone"), true);
    }

    /** The same with the tablet held sideways (the tabs follow the sensor on a tablet). */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void adjustmentTabsOnATabletSideways() {
        adjustmentTabsOnATablet();
    }

    /** The ranges the bars apply: each bar's two ends give the values the tool shows. */
    @Test
    public void barRanges() {
        Object[][] bars = {
            {"saturation", R.id.seekBarT, R.id.textT, "-100", "100"},
            {"exposure", R.id.seekBarExposure, R.id.textViewValue01, "-100", "100"},
            {"exposure", R.id.seekBarContrast, R.id.textViewValue02, "-100", "100"},
            {"temperature", R.id.seekBar_color_temperature, R.id.colTmpTemperatureParam, "-5.0", "5.0"},
            {"temperature", R.id.seekBar_color_tweak, R.id.colTmpToneParam, "-10.0", "10.0"},
            {"dehaze", R.id.seekBar_dehaze, R.id.dehazeParam, "0", "100"},
            {"dehaze", R.id.seekBar_clarity, R.id.clarityParam, "0", "100"},
            {"vignetting", R.id.rangeBar, R.id.currentValue, "-30", "30"},
        };
        for (Object[] bar : bars) {
            Activity tool = phone.selectTab(tabs, (String) bar[0]);
            TextView value = tool.findViewById((Integer) bar[2]);
            slide(tool, (Integer) bar[1], -1000);
            assertEquals(bar[0] + " min", bar[3], value.getText().toString());
            slide(tool, (Integer) bar[1], 1000);
            assertEquals(bar[0] + " max", bar[4], value.getText().toString());
        }
    }
}
