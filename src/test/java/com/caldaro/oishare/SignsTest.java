/*
 * Each test opens the sign tab through signTab, adds a sign with addSign and works its editor by
 * tapping view id names, typing text or clicking views. It then waits until the same SignActivity
 * is back in front and checks what was kept: the child count of the sign list, the
 * SIGN_IMAGE_NAMES entry in the edit_sign preferences, files in private storage and the image
 * matrix of the placed sign. The saved name's prefix gives the sign type, and the part after its
 * first underscore names the other files kept for that sign.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ToggleButton;
import com.caldaro.oishare.palette.jorudan.baseAct.TypefaceRegistry;
import com.caldaro.oishare.palette.jorudan.config.TextSignConfig;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.caldaro.oishare.palette.jorudan.baseAct.EditImageSignActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.EditSignActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.SignActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;
import java.awt.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sign tab of the photo editor: signs made in their editors, placed on the photo, moved, scaled and rotated. */
@RunWith(RobolectricTestRunner.class)
public class SignsTest extends SignScreens {
    /**
     * Matrix values come from values(): index 2 and 5 are the translation (MTRANS_X, MTRANS_Y),
     * and index 0 and 3 are MSCALE_X and MSKEW_Y, which together give the scale under any
     * rotation.
     */
    @Test
    public void handSignIsDrawnPlacedMovedAndRotatedAndKept() throws Exception {
        SignActivity sign = signTab();
        Activity edit = addSign(sign, R.string.se_signtype_hand);
        // The activity's string is the failure message, so a wrong screen is named in the report.
        assertTrue(String.valueOf(edit), edit instanceof EditSignActivity);
        // One stroke on the drawing pad, then Save.
        drag(((FrameLayout) edit.findViewById(R.id.signView)).getChildAt(0), 20, 20, 100, 70);
        assertTrue(phone.tap("btnSave"));
        // An identity check: the sign tab that was already open must come back, not a new instance
        // of it.
        assertTrue(phone.runUntil(SignActivity.class, 10000) == sign);
        phone.run(2000);
        // The new sign is kept (a second item in the list, its strokes in a private file) and placed on the photo.
        LinearLayout list = (LinearLayout) sign.findViewById(R.id.sign_attach_view);
        // Child 0 is the add item that addSign clicks, so a count of 2 means exactly one new sign.
        assertEquals(2, list.getChildCount());
        String names = app.getSharedPreferences("edit_sign", 0).getString("SIGN_IMAGE_NAMES", "");
        assertTrue(names, names.startsWith("handSignPreview_"));
        // The stroke file shares the preview's suffix: for a kept name "handSignPreview_X" the
        // file read is "handSignPath_X".
        assertTrue(app.getFileStreamPath("handSignPath_" + names.substring(names.indexOf('_') + 1)).length() > 0);
        ImageView placed = (ImageView) sign.findViewById(R.id.sign_image);
        assertEquals(View.VISIBLE, placed.getVisibility());
        float[] before = values(placed);
        // Moved by a finger on the sign.
        float cx = before[2] + 40, cy = before[5] + 40;
        drag(placed, cx, cy, cx + 40, cy + 20);
        float[] moved = values(placed);
        // A drag of (+40, +20) must move the translation by the same amounts; 1 px of tolerance
        // absorbs rounding from the ten float steps.
        assertEquals(before[2] + 40, moved[2], 1f);
        assertEquals(before[5] + 20, moved[5], 1f);
        // Turned and resized by its rotate handle.
        ImageView handle = (ImageView) sign.findViewById(R.id.sign_handle_rotate);
        // The handle's own matrix locates it, and the drag starts 12 px inside its corner so that
        // it hits the handle.
        float[] h = values(handle);
        drag(handle, h[2] + 12, h[5] + 12, h[2] + 40, h[5] + 60);
        float[] turned = values(placed);
        // MSKEW_X becomes -s·sinθ once the matrix rotates by θ at scale s, so a value away from 0
        // shows a turn.
        assertNotEquals(0f, turned[Matrix.MSKEW_X], 0.05f);
        // The hypotenuse of MSCALE_X and MSKEW_Y is the scale whatever the angle (scale 1 at 30°
        // gives 0.866 and 0.5, and hypot 1), so a change here shows a resize as well as the turn.
        assertNotEquals(Math.hypot(moved[0], moved[3]), Math.hypot(turned[0], turned[3]), 0.01);
    }

    @Test
    public void textSignWithPhotoInfoFontColourAndShadow() throws Exception {
        SignActivity sign = signTab();
        Activity edit = addSign(sign, R.string.se_signtype_text);
        EditText text = (EditText) edit.findViewById(R.id.edit_text);
        // The photo's shooting data as text: one line per photo-info item the photo has, in the settings' order.
        assertTrue(phone.tap("exif_info_btn"));
        phone.run(500);
        // Model, exposure 1/250, FNumber 56/10 shown as F5.6, and ISO 400 each take one line; the
        // make and the shooting date are not part of the text.
        assertEquals("E-STAND1\n1/250 s\nF5.6\nISO400", text.getText().toString());
        // A font from the chooser, a colour from the colour popup with a shadow.
        assertTrue(phone.tap("font_btn"));
        phone.run(500);
        // tapText finds the view by its visible text rather than by its id.
        assertTrue(phone.tapText("Serif"));
        assertTrue(phone.tap("color_btn"));
        phone.run(500);
        // The colour choices sit in a PopupWindow, not a dialog, so their views are reached
        // through the latest popup Robolectric recorded.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((ViewGroup) ((ViewGroup) popup.findViewById(R.id.color_popup_swatch_row)).getChildAt(2)).getChildAt(0).performClick();
        ((ToggleButton) popup.findViewById(R.id.color_popup_shadow_toggle)).setChecked(true);
        // opt_color applies the popup's choices to the editor, and only after that is the shadow
        // radius checked.
        popup.findViewById(R.id.opt_color).performClick();
        phone.run(500);
        assertTrue(text.getShadowRadius() > 0);
        // The shown colour is read before confirming, so it can be compared with the kept
        // settings.
        int colour = text.getCurrentTextColor();
        assertTrue(phone.tap("confirm_btn"));
        assertTrue(phone.runUntil(SignActivity.class, 10000) == sign);
        phone.run(2000);
        // The text sign is kept with its settings and placed on the photo.
        assertEquals(2, ((LinearLayout) sign.findViewById(R.id.sign_attach_view)).getChildCount());
        String name = app.getSharedPreferences("edit_sign", 0).getString("SIGN_IMAGE_NAMES", "");
        assertTrue(name, name.startsWith("textSignPreview_"));
        // keptTextSign deserializes the TextSignConfig file whose suffix matches the saved preview
        // name.
        TextSignConfig kept = keptTextSign();
        assertEquals(text.getText().toString(), kept.content);
        assertEquals(TypefaceRegistry.FontFamily.Serif, kept.fontFamily);
        // Both sides get full alpha, so only RGB is compared: 0x80112233 and 0xff112233 both
        // become 0xff112233.
        assertEquals(colour | 0xff000000, kept.color | 0xff000000);
        assertTrue(kept.shadow);
        assertEquals(View.VISIBLE, sign.findViewById(R.id.sign_image).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void textSignOnATabletHeldSideways() throws Exception {
        SignActivity sign = signTab();
        Activity edit = addSign(sign, R.string.se_signtype_text);
        // This confirms that the editor really came up in landscape before the sign is made.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, edit.getResources().getConfiguration().orientation);
        ((EditText) edit.findViewById(R.id.edit_text)).setText("Tsukimi");
        assertTrue(phone.tap("confirm_btn"));
        assertTrue(phone.runUntil(SignActivity.class, 10000) == sign);
        phone.run(2000);
        assertEquals(2, ((LinearLayout) sign.findViewById(R.id.sign_attach_view)).getChildCount());
        assertEquals(View.VISIBLE, sign.findViewById(R.id.sign_image).getVisibility());
    }

    @Test
    public void textSignBackgroundPaintAndLayoutAreDrawnAndKept() throws Exception {
        SignActivity sign = signTab();
        Activity edit = addSign(sign, R.string.se_signtype_text);
        EditText text = (EditText) edit.findViewById(R.id.edit_text);
        text.setText("Yozakura");
        View preview = edit.findViewById(R.id.preview_text);
        // Background opens on the sign's first settings; a colour, the yellow-green paint and the Center layout are chosen.
        assertTrue(phone.tap("bg_btn"));
        phone.run(500);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        popup.findViewById(R.drawable.cc_text_color_050).performClick();
        // The width is read before the layout choice, so the later check can see it grow.
        int wrapped = text.getWidth();
        popup.findViewById(R.id.topBottomHP).performClick();
        popup.findViewById(R.id.editPreviewViewLayout2).performClick();
        phone.run(500);
        // The paint fades the background from top to bottom on screen; the layout widens the text to the preview's width.
        assertTrue(text.getWidth() + " after " + wrapped, text.getWidth() > wrapped);
        // The preview view is drawn into an ARGB_8888 bitmap of its own size, so its pixels can be
        // compared.
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        // Pixels 2 px in from the top and from the bottom of the left edge must differ if the
        // paint fades from top to bottom.
        assertNotEquals(shown.getPixel(2, 2), shown.getPixel(2, shown.getHeight() - 3));
        popup.findViewById(R.id.opt_color).performClick();
        phone.run(500);
        assertTrue(phone.tap("confirm_btn"));
        assertTrue(phone.runUntil(SignActivity.class, 10000) == sign);
        phone.run(2000);
        TextSignConfig kept = keptTextSign();
        // The kept settings hold the view ids of the chosen paint and layout.
        assertEquals(R.id.topBottomHP, kept.bgPaint);
        assertEquals(R.id.editPreviewViewLayout2, kept.bgLayout);
        assertEquals(app.getColor(R.color.cc_text_color_050), kept.bgColor);
        // The saved picture fades the same way, and the layout is kept as its mode.
        String name = app.getSharedPreferences("edit_sign", 0).getString("SIGN_IMAGE_NAMES", "");
        // The preview file's name is the SIGN_IMAGE_NAMES value itself.
        Bitmap saved = BitmapFactory.decodeFile(app.getFileStreamPath(name).getPath());
        assertNotEquals(saved.getPixel(2, 2), saved.getPixel(2, saved.getHeight() - 3));
        // The mode is stored under the name plus "_mode"; the default of 0 makes a missing entry
        // fail, and the chosen layout is kept as 2.
        assertEquals(2, app.getSharedPreferences("edit_sign", 0).getInt(name + "_mode", 0));
    }

    @Test
    public void tapOutsideTheTextEditorHidesTheKeyboardOrLeavesWhenEmpty() throws Exception {
        SignActivity sign = signTab();
        Activity edit = addSign(sign, R.string.se_signtype_text);
        EditText text = (EditText) edit.findViewById(R.id.edit_text);
        text.setText("SALE");
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so that the tap outside has something to hide, which the
        // shadow then reports.
        keyboard.showSoftInput(text, 0);
        assertTrue(phone.tap("edittext_activity_rl"));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // While text remains, the same tap only hides the keyboard and the editor stays open.
        assertFalse(edit.isFinishing());
        text.setText("");
        // With the text emptied, the tap outside leaves the editor and the sign tab returns.
        assertTrue(phone.tap("edittext_activity_rl"));
        assertTrue(phone.runUntil(SignActivity.class, 10000) == sign);
    }

    @Test
    public void anotherPictureBecomesAnImageSign() throws Exception {
        home();
        // Nothing in the program opens the crop screen for an image sign; it is started as its missing caller would.
        TrimmeActivity crop = (TrimmeActivity) phone.start(new Intent(app, TrimmeActivity.class)
                .setData(cameraPhoto()).putExtra("fromWhichActivity", 2));
        // Focus and a short run let the crop screen finish loading before Save is clicked.
        phone.focus();
        phone.run(1500);
        shadowOf(crop).clickMenuItem(R.id.action_save);
        Activity edit = phone.runUntil(EditImageSignActivity.class, 10000);
        assertTrue(String.valueOf(edit), edit instanceof EditImageSignActivity);
        phone.focus();
        phone.run(1500);
        assertTrue(phone.tap("select_sign_image_save_button"));
        phone.run(1500);
        // Either state is accepted, because after 1.5 s of running the editor may already be
        // destroyed and not just finishing.
        assertTrue(edit.isFinishing() || edit.isDestroyed());
        String name = app.getSharedPreferences("edit_sign", 0).getString("SIGN_IMAGE_NAMES", "");
        assertTrue(name, name.startsWith("imageSignPreview_"));
        // File.length gives 0 for a missing file, so this checks that the preview exists and is
        // not empty.
        assertTrue(app.getFileStreamPath(name).length() > 0);
    }

    @Test
    public void photoWithoutExifAndEmptyTextMakeNoSign() throws Exception {
        // The photo goes into the gallery without the Exif that cameraPhoto adds.
        SignActivity sign = signTab(galleryPhoto(Color.BLUE, 800, 600));
        Activity edit = addSign(sign, R.string.se_signtype_text);
        // A photo without shooting data gives no photo-info text; an empty text is not saved as a sign.
        assertTrue(phone.tap("exif_info_btn"));
        phone.run(500);
        assertEquals("", ((EditText) edit.findViewById(R.id.edit_text)).getText().toString());
        assertTrue(phone.tap("confirm_btn"));
        assertTrue(phone.runUntil(SignActivity.class, 10000) == sign);
        phone.run(1000);
        // Only the add item remains, so no sign was added.
        assertEquals(1, ((LinearLayout) sign.findViewById(R.id.sign_attach_view)).getChildCount());
        // The empty default means nothing was saved under SIGN_IMAGE_NAMES.
        assertEquals("", app.getSharedPreferences("edit_sign", 0).getString("SIGN_IMAGE_NAMES", ""));
    }
}
