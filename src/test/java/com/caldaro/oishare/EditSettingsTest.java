/*
 * Drives the photo-edit settings screens with the phone helpers from SignScreens, then checks that
 * a text sign's buttons fill its edit field as those settings say. Each test first reaches Edit
 * Photo through editPhotoSettings and changes one setting by tapping texts. Only then does it add
 * a text sign, so the sign reads the saved settings. The phone runs for a set time after each tap
 * so the screen settles before the next lookup.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import java.util.List;
import com.caldaro.oishare.palette.dragSortListView.DragSortListView;
import com.caldaro.oishare.settings.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photo-edit settings from Home's settings tile: the photo-info items, their order by drag, used by the text sign. */
@RunWith(RobolectricTestRunner.class)
public class EditSettingsTest extends SignScreens {

    @Test
    public void photoInfoItemsChosenAndReorderedShowSoInTheTextSign() throws Exception {
        editPhotoSettings();
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_photo_info)));
        phone.run(1000);
        // The shutter speed is left out; ISO is dragged to the top of the order.
        assertTrue(phone.tapText(app.getString(R.string.ID_SETTINGS_SHOOTING_INFO_SHUTTER)));
        phone.run(500);
        assertTrue(phone.tapText(app.getString(R.string.settings_exif_sort_title)));
        phone.run(1000);
        DragSortListView list = (DragSortListView) phone.top().findViewById(android.R.id.list);
        // The last child row is taken as ISO, and x is its horizontal centre. The drop point y1
        // sits 2 px inside the first row's top, so the item lands at position 0.
        View iso = list.getChildAt(list.getChildCount() - 1);
        float x = iso.getWidth() / 2f, y0 = iso.getTop() + iso.getHeight() / 2f, y1 = list.getChildAt(0).getTop() + 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // The finger is held past the long-press timeout before moving. The move times start 1000
        // ms after the down event to follow that wait.
        phone.run(ViewConfiguration.getLongPressTimeout() + 300);
        for (int i = 1; i <= 10; i++) {
            // Ten moves step evenly from y0 to y1; for example, i = 5 is halfway between the two
            // rows.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, y1, 0));
        phone.run(500);
        assertEquals(List.of("ISO", "Model"), Phone.texts(list).subList(0, 2));
        assertTrue(phone.tapText(app.getString(R.string.common_ok)));
        phone.run(500);

        // The text sign's photo info follows the settings.
        Activity edit = addSign(signTab(), R.string.se_signtype_text);
        assertTrue(phone.tap("exif_info_btn"));
        phone.run(500);
        // The lines follow the new order with ISO first, and there is no shutter line because that
        // item was unchecked.
        assertEquals("ISO400\nE-STAND1\nF5.6", ((EditText) edit.findViewById(R.id.edit_text)).getText().toString());
    }

    @Test
    public void dateFormatChosenIsTheShootingDateInTheTextSign() throws Exception {
        editPhotoSettings();
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_input_date)));
        phone.run(500);
        assertTrue(phone.tapText("DD/MM/YYYY hh:mm:ss"));
        phone.run(500);
        Activity edit = addSign(signTab(), R.string.se_signtype_text);
        assertTrue(phone.tap("shooting_date_btn"));
        phone.run(500);
        // The shooting date comes out in the day/month/year layout chosen above.
        assertEquals("01/12/2026 10:20:30", ((EditText) edit.findViewById(R.id.edit_text)).getText().toString());
    }

    /** Home, settings tile, Edit Photo. */
    private void editPhotoSettings() throws Exception {
        home();
        assertTrue(phone.tap("imageView_settings"));
        phone.runUntil(SettingsActivity.class, 10000);
        phone.run(500);
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_edit_photo)));
        phone.run(1000);
    }
}
