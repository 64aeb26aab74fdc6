/*
 * Runs a screen where the user types a text sign over a background photo and styles it: font, text
 * colour, shadow, alignment, background fill or gradient, the two alpha values and one of three
 * layout modes. The shared state is textConfig. loadConfig fills it from a private file whose name
 * comes from the intent, and applyConfigToViews pushes it into the EditText and the backdrop
 * TextView on the first global layout. Popups report changes through listener callbacks, and
 * syncConfigFromEdit copies the typed text and colour back into it. layoutPreview sizes the
 * preview frame from the screen and bitmap aspect ratios, and onLayoutChanged makes the backdrop
 * follow the edit box after a short delay. On confirm the sign is rendered to PNG preview and
 * thumbnail files, and the config is serialized under the same timestamp.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import base.BaseActivity;
import app.filter.EditUtilities;
import params.EditParams;
import app.textsign.popup.BackgroundPickerPopup;
import app.textsign.popup.ColorPickerPopup;
import app.textsign.popup.LegacyColorPickerPopup;
import app.textsign.popup.TextSignBackgroundPopup;
import app.textsign.popup.TextSignBgPopup;
import app.textsign.popup.TextSignColorPopup;
import app.settings2.PhotoInfoSettingsFragment;
import app.util.AppLogger;
import app.util.Utilities;

import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.baseView.MRelativeLayout;
import com.caldaro.oishare.palette.jorudan.config.ExifSortConfig;
import com.caldaro.oishare.palette.jorudan.config.TextSignConfig;
import com.caldaro.oishare.trans.ImageCacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.garvefen.olynativelib.propertydispatcher.PropertyDispatcher;

/**
 * One activity instance serves as the click listener, the keyboard-state listener and the listener
 * for every colour and background popup, so all popup results arrive through the callback methods
 * below.
 */
public class EditTextSignActivity extends BaseActivity implements View.OnClickListener,
        MRelativeLayout.OnKeyboardStateListener, ColorPickerPopup.ColorPickerListener, TextSignBgPopup.BgChangeListener {

    private static final String TAG = "EditTextSignActivity";

    /**
     * The live text. Its text colour and shadow layer hold the preview styling until
     * syncConfigFromEdit or a confirm copies them into textConfig. Its measured size also drives
     * the backdrop's size.
     */
    private EditText editText;

    /**
     * Backdrop drawn behind editText. Its background drawable shows the background colour or
     * gradient, its view alpha shows the background alpha, and onLayoutChanged copies editText's
     * size into its layout params.
     */
    private TextView previewText;

    private RelativeLayout fontButton, colorButton, bgButton, alignButton;

    private RelativeLayout toolbarLayout;
    private RelativeLayout titleBarLayout;
    private MRelativeLayout keyboardLayout;
    private TextView confirmButton;
    private TextView cancelButton;

    /**
     * Shows the background photo loaded in initViews. Its global-layout listener handles relayout
     * after a rotation.
     */
    protected ImageView previewImage;
    private TextView clearButton;

    private ImageView alignIcon;

    /**
     * Incremented on every align click and reduced modulo 3 by setAlignment, so it cycles centre,
     * left, right without ever being reset.
     */
    private int alignIndex = 0;
    private TypefaceRegistry typefaceRegistry;
    private SharedPreferences prefs;
    /**
     * Set by onConfigurationChanged when the orientation really changes. The previewImage
     * global-layout listener consumes it once and then reruns layoutPreview.
     */
    private boolean relayoutPending = false; // 切换后再横竖屏更换时删除重新排列
    /**
     * While this or bgPanelOpen is true, onPause and onSaveInstanceState skip syncConfigFromEdit,
     * so colours a popup is only previewing are not copied into textConfig. The back key and the
     * confirm callbacks clear it.
     */
    private boolean colorPanelOpen = false;
    private boolean bgPanelOpen = false;


    /**
     * Working sign settings. Confirm serializes them, the bitmap renderers read them, and the back
     * key and reset actions re-apply them to undo popup previews.
     */
    private TextSignConfig textConfig;

    /**
     * The small-screen colour panel comes in two variants: this one for portrait and
     * legacyColorPicker for landscape. showColorPopup swaps between them on rotation.
     */
    private ColorPickerPopup colorPicker;
    private LegacyColorPickerPopup legacyColorPicker;
    /**
     * Large-screen panels. textColorPopup and backgroundPicker are kept across rotations and only
     * told to change width.
     */
    private TextSignColorPopup textColorPopup;
    private BackgroundPickerPopup backgroundPicker;
    /**
     * The small-screen background panel: bgPopup in landscape, bgChangePopup in portrait.
     * showBackgroundPopup swaps between them on rotation.
     */
    private TextSignBackgroundPopup bgPopup;
    private TextSignBgPopup bgChangePopup;

    /**
     * Shadow radius as a fraction of the text size. It is read from an integer resource divided by
     * 100.
     */
    private float shadowScale;
    private int shadowColor;
    /**
     * Shadow colour used when the text colour is the active colour resource, and always in the
     * thumbnail. shadowColor is used otherwise.
     */
    private int altShadowColor;

    /**
     * Shorter side of the display in pixels, set in onCreate. The thumbnail side is derived from
     * it. baseSizeAlt is set to the same value.
     */
    private int baseSize;
    private int baseSizeAlt;

    private SharedPreferences selectFilterPrefs;

    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * Height divided by width of the background bitmap. It is compared with screenRate to decide
     * whether the image is limited by the frame's height or by its width.
     */
    private float bitmapRate = 0.0f;

    private Handler handler;

    /**
     * Height divided by width of the area available for the preview. initViews sets it first from
     * stored values, and layoutPreview recomputes it from the measured layout.
     */
    private float screenRate = 0.0f;

    /**
     * Starts at a value equal to neither portrait nor landscape, so the first real comparison
     * differs. It is recorded on first window focus and updated in onConfigurationChanged.
     */
    private int currentOrientation = -100;

    /**
     * Name of an already saved sign image passed in the intent. Empty means a new sign.
     */
    private String editTextSignImageName = "";

    /**
     * Private file holding the serialized TextSignConfig. saveSignImages replaces it with a new
     * timestamped name before saving.
     */
    private String editTextSignConfigName = "";

    /**
     * Layout-mode id last applied. The delayed part of onLayoutChanged updates it, and the
     * landscape panel offsets depend on it.
     */
    private int currentBgLayout = R.id.text_sign_bg_layout;// 保存当前的背景布局
    /**
     * True until the first global layout of previewText has applied textConfig to the views. While
     * it is true, the relayout handler does not call onLayoutChanged itself.
     */
    boolean pendingSetup = true;
    /**
     * True until the first onWindowFocusChanged. While it is true, layoutPreview also installs the
     * initial one-line length filter.
     */
    boolean firstFocus = false;

    /**
     * Added to every stored alpha before it is converted to a view or paint alpha.
     */
    private static final int ALPHA_OFFSET = 10;

    /**
     * 每行允许的最大编辑个数   //根据手机屏幕 尺寸动态调整编辑框长度
     */
    private int maxSingleLength = 30;

    /**
     * 记录编辑框布局允许的最大宽度
     */
    private float editLayoutMaxWidth = 0f;
    /**
     * 记录编辑框布局允许的最大高度
     */
    private float editLayoutMaxHeight = 0f;

    /**
     * Text size in pixels, derived in layoutPreview so that maxSingleLength characters fit across
     * the widest allowed edit box.
     */
    private float editTextSize = 0f;

    /**
     * Measuring paint created in initViews. It gets the current typeface and editTextSize.
     */
    private Paint textPaint;

    /**
     * Copy of the config loaded from file. Confirm compares against it to skip saving an unchanged
     * sign. It stays null for a new sign.
     */
    private TextSignConfig savedConfig;
    /**
     * Set on the first confirm so that a second tap before finish cannot save twice.
     */
    private boolean isSaving = false;

    /**
     * Copies the typed text and the EditText's default text colour into textConfig. Colour popups
     * change only the EditText, so a chosen colour becomes part of the config only when this runs:
     * on confirm, on pause, on state save and on colour confirm.
     */
    private void syncConfigFromEdit() {
        textConfig.content = editText.getText().toString();
        textConfig.color = editText.getTextColors().getDefaultColor();
    }

    /**
     * Keeps the measuring paint's typeface in step with the font stored in textConfig.
     */
    private void updateMeasurePaint() {
        textPaint.setTypeface(typefaceRegistry.findTypeface(textConfig.fontFamily, textConfig.fontStyle));
        String content = editText.getText().toString();
        if (content.contains("\n")) {
            content = content.substring(content.lastIndexOf("\n") + 1);
        }
    }

    /**
     * Binary search between 0 and maxSize for the largest text size at which both the text width
     * and the line height, each grown by the shadow radius when requested and then by a 10%
     * margin, stay within maxSize. It stops after 100 rounds or when the interval is under 0.1 and
     * returns the last size that fitted, or 0 if none did. For example, with maxSize 200 it tests
     * 100 first; if the text then measures 260 wide, 286 > 200, so hi becomes 100 and 50 is tested
     * next.
     */
    private float fitTextSize(int maxSize, String content, Paint paint, boolean includeShadow) {
        float lo = 0.0f;
        float hi = maxSize;
        int iterations = 0;
        while (iterations < 100 && hi - lo >= 0.1f) {
            float testSize = (lo + hi) * 0.5f;
            paint.setTextSize(testSize);
            // With a null argument, getFontMetrics returns the recommended line spacing, which
            // serves as the vertical extent of one line.
            float charSpacing = paint.getFontMetrics(null);
            float textWidth = paint.measureText(content);
            if (includeShadow) {
                float shadowSize = shadowScale * testSize;
                textWidth += shadowSize;
                charSpacing += shadowSize;
            }
            if (textWidth * 1.1f > maxSize || charSpacing * 1.1f > maxSize) {
                hi = testSize;
            } else {
                lo = testSize;
            }
            iterations++;
        }
        return lo;
    }

    /**
     * Height the preview image occupies in the frame. When the image is relatively taller than the
     * area it fills the frame height; otherwise it fills the width, and the height is width ×
     * bitmapRate, e.g. 1080 × 0.75 = 810. It reads the raw layout params, so it relies on
     * layoutPreview having set explicit sizes.
     */
    private int getFrameHeightForLayout() {
        FrameLayout frame = (FrameLayout) findViewById(R.id.editPreviewFrameView);
        ViewGroup.LayoutParams frameParams = frame.getLayoutParams();
        int w = frameParams.width;
        int h = frameParams.height;
        if (bitmapRate >= screenRate) {
            return h;
        }
        return (int) (w * bitmapRate);
    }

    /**
     * Width the preview image occupies. When the image is height-limited this is frame height /
     * bitmapRate, otherwise the frame width. A param of -1 (MATCH_PARENT) is replaced by the
     * display height minus the status bar, or by the measured frame width.
     */
    private int getPreviewWidthLimit() {
        FrameLayout frame = (FrameLayout) findViewById(R.id.editPreviewFrameView);
        ViewGroup.LayoutParams frameParams = frame.getLayoutParams();
        int w = frameParams.width;
        int h = frameParams.height;
        if (h == -1) {
            h = EditUtilities.getDisplaySize(this).y - getStatusBarHeight();
        }
        if (w == -1) {
            w = frame.getWidth();
        }
        if (bitmapRate >= screenRate) {
            return (int) (h / bitmapRate);
        }
        return w;
    }

    /**
     * Backdrop alpha. EditUtilities.toScale converts the integer alpha into a float view alpha.
     */
    private void setPreviewAlpha(int alpha) {
        float alphaValue = EditUtilities.toScale(alpha);
        previewText.setAlpha(alphaValue);
    }

    /**
     * Changes the view and the config only when the registry has a typeface for the family/style
     * pair. Otherwise both stay as they were.
     */
    private void applyFont(TypefaceRegistry.FontFamily family, int style) {
        if (typefaceRegistry.findTypeface(family, style) != null) {
            editText.setTypeface(typefaceRegistry.findTypeface(family, style));
            textConfig.fontFamily = family;
            textConfig.fontStyle = style;
        }
    }

    /**
     * Called from the font dialog. The layout is refreshed because a new typeface changes the edit
     * box size, which the backdrop must follow.
     */
    private void applyFontEntry(TypefaceRegistry.FontEntry entry) {
        editText.setTypeface(entry.typeface);
        textConfig.fontFamily = entry.family;
        textConfig.fontStyle = entry.style;
        onLayoutChanged(currentBgLayout);
    }

    /**
     * Sizes the preview frame and the text box. The available height is the display height minus
     * the status bar, title bar, tab contents and tab widget heights and 3 px; each stored height
     * falls back to a resource or a measured value when it is 0. Example: display 1080×2340,
     * status 80, title 150, contents 300, tabs 200 gives 1607, so screenRate ≈ 1.49; a 4:3 photo
     * (bitmapRate 0.75) is width-limited, giving a maximum box of 1080×810.
     */
    private void layoutPreview() {
        float minWidth = prefs.getFloat("bitmap_min_size_x", (float) 60);
        FrameLayout frame = (FrameLayout) findViewById(R.id.editPreviewFrameView);
        ViewGroup.LayoutParams frameParams = frame.getLayoutParams();
        Point displaySize = EditUtilities.getDisplaySize(this);
        int titleBarHeight = selectFilterPrefs.getInt("titleBarHeight", 0);
        if (titleBarHeight == 0) {
            titleBarHeight = getResources().getDimensionPixelSize(R.dimen.modecontroll_titlebar_height);
        }
        int tabsHeight = selectFilterPrefs.getInt("tabWidgetHeight", 0);
        if (tabsHeight == 0) {
            tabsHeight = getTabWidgetHeight();
        }
        int contentsHeight = selectFilterPrefs.getInt("tabContentsHeight", 0);
        if (contentsHeight == 0) {
            contentsHeight = getTabContentsHeight();
        }
        int available = displaySize.y - getStatusBarHeight() - titleBarHeight - contentsHeight - tabsHeight - 3;
        frameParams.height = available;
        int width = displaySize.x;
        frameParams.width = width;
        screenRate = available * 1.0f / width;
        if (bitmapRate >= screenRate) {
            editLayoutMaxHeight = available;
            editLayoutMaxWidth = available / bitmapRate;
        } else {
            editLayoutMaxWidth = width;
            editLayoutMaxHeight = width * bitmapRate;
        }
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Pixel paddings and the minimum width are portrait values. In landscape they are
        // multiplied by the ratio of the stored landscape and portrait preview scales.
        float EDIT_LEFT_RIGHT_PADDING = 40.0f;
        float TEXT_PADDING = 20.0f;
        if (isLandscape) {
            float scale1 = selectFilterPrefs.getFloat("previewImagePortScale", 0.0f);
            float scale = selectFilterPrefs.getFloat("previewImageLandScale", 0.0f);
            float ratio = scale / scale1;
            EDIT_LEFT_RIGHT_PADDING = 40.0f * ratio;
            TEXT_PADDING = 20.0f * ratio;
            minWidth *= ratio;
        }
        // Sets the font size so that maxSingleLength characters fill the box width less its side
        // padding, e.g. (1080 − 40) / 30 ≈ 34.7 px.
        editTextSize = (editLayoutMaxWidth - EDIT_LEFT_RIGHT_PADDING) / maxSingleLength;
        AppLogger.debugIfLoggable(TAG, "计算字体大小   editTextSize = " + editTextSize);
        editText.setMaxWidth((int) editLayoutMaxWidth);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize);
        textPaint.setTextSize(editTextSize);
        previewText.setMaxHeight((int) editLayoutMaxHeight);
        // BigDecimal rounds the padding half up to a whole pixel, e.g. 20.5 becomes 21.
        Float sp = new BigDecimal(TEXT_PADDING).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
        editText.setPadding(sp.intValue(), sp.intValue(), sp.intValue(), sp.intValue());
        previewText.setPadding(sp.intValue(), sp.intValue(), sp.intValue(), sp.intValue());
        Float sp2 = new BigDecimal(minWidth).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
        editText.setMinWidth(sp2.intValue());
        previewText.setMinWidth(sp2.intValue());
        // Only the first layout installs the plain one-line filter. Later filters come from
        // updateMaxLengthFilter and the Enter-key handler.
        if (firstFocus) {
            InputFilter[] filters = {new InputFilter.LengthFilter(maxSingleLength)};
            editText.setFilters(filters);
        }
        if (AppLogger.isInfoLoggable()) {
            AppLogger.debugIfLoggable(TAG, "editLayoutMaxWidth=" + editLayoutMaxWidth + "   editLayoutMaxHeight=" + editLayoutMaxHeight + "   maxSingleLength=" + maxSingleLength);
        }
        // The frame params are applied last, then onLayoutChanged resizes the backdrop to the edit
        // box's new size.
        frame.setLayoutParams(frameParams);
        frame.invalidate();
        onLayoutChanged(currentBgLayout);
    }

    private void setEditAlpha(int alpha) {
        float alphaValue = EditUtilities.toScale(alpha);
        setViewAlpha(editText, alphaValue);
    }

    private void setTextColorAndShadow(int color, boolean shadow) {
        applyTextColor(color, shadow);
    }

    private void updateMaxLengthFilter() {
        String content = editText.getText().toString();
        AppLogger.debugIfLoggable(TAG, "########  inputText = " + content);
        int selection = editText.getSelectionStart();
        int totalLength;
        int priorLines = 1;
        // A cursor at position 0 or 1 is always treated as being on the first line.
        if (selection > 1) {
            String before = content.substring(0, selection);
            AppLogger.debugIfLoggable(TAG, "changeTextFilter  beforeText = " + content);
            //  如果前面的存在回车 则实际编辑行数增加
            if (before.contains("\n")) {
                priorLines = before.split("\n").length;
                String tail = before.substring(before.lastIndexOf("\n") + 1);
                // String.split drops trailing empty strings, so when the cursor sits right after a
                // newline the count misses the empty line; this increment adds it.
                if (tail.equals("")) {
                    priorLines++;
                }
            }
        }
        if (content.contains("\n")) {
            String[] lines = content.split("\n");
            String lastLine = content.substring(content.lastIndexOf("\n") + 1);
            String header = content.substring(0, content.lastIndexOf("\n") + 1);
            if (selection >= header.length()) {
                // When the text ends with a newline the cursor is on an empty last line, so the
                // whole text plus a full line is allowed, e.g. "abc\n" gives 4 + 30 = 34.
                if (lastLine.equals("")) {
                    totalLength = content.length() + maxSingleLength;
                } else {
                    String line = lines[priorLines - 1];
                    totalLength = content.length() - line.length() + maxSingleLength;
                }
            } else {
                // The cursor is on an earlier line. When the computed line index is past the split
                // array, a one-character placeholder stands in for the line.
                String line = lines.length < priorLines ? " " : lines[priorLines - 1];
                totalLength = content.length() - line.length() + maxSingleLength;
            }
        } else {
            // Single-line text: the limit is simply one full line.
            totalLength = maxSingleLength;
        }
        InputFilter[] filters = {new InputFilter.LengthFilter(totalLength)};
        editText.setFilters(filters);
    }

    /**
     * Reduces the mode modulo 3 and stores it in textConfig.textGravity: 0 is centre, 1 is left, 2
     * is right. renderPreviewBitmap reads the same codes. Example: alignIndex 4 gives mode 1,
     * left.
     */
    private void setAlignment(int gravityMode) {
        int gravityValue = 0;
        int iconResId = 0;
        gravityMode = gravityMode % 3;
        textConfig.textGravity = gravityMode;
        switch (gravityMode) {
            case 0:
                gravityValue = Gravity.CENTER;
                iconResId = R.drawable.icn_align_center_36pt;
                break;
            case 1:
                gravityValue = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                iconResId = R.drawable.icn_align_left_36pt;
                break;
            case 2:
                gravityValue = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                iconResId = R.drawable.icn_align_right_36pt;
                break;
        }
        editText.setGravity(gravityValue);
        alignIcon.setImageResource(iconResId);
    }

    /**
     * Shortens every line longer than maxSingleLength to maxSingleLength − 3 characters plus
     * "...", so a shortened line is exactly maxSingleLength long. Example with 10: "abcdefghijkl"
     * becomes "abcdefg...". The check that the maximum exceeds 3 keeps the substring end from
     * going negative. Because split drops trailing empty strings, trailing newlines are not kept
     * in the rebuilt text.
     */
    private void truncateContentLines() {
        int sz = maxSingleLength;
        String content = textConfig.content;
        if (content.contains("\n")) {
            String[] segments = content.split("\n");
            String merged = "";
            for (int i = 0; i < segments.length; i++) {
                if (segments[i].length() > sz && sz > 3) {
                    segments[i] = segments[i].substring(0, maxSingleLength - 3) + "...";
                }
                if (merged.equals("")) {
                    merged += segments[i];
                } else {
                    merged += "\n" + segments[i];
                }
            }
            textConfig.content = merged;
        } else if (content.length() > maxSingleLength && maxSingleLength > 3) {
            textConfig.content = content.substring(0, maxSingleLength - 3) + "...";
        }
    }

    private void clearText() {
        editText.setText("");
    }

    /**
     * Every stored alpha is shifted by ALPHA_OFFSET before conversion, so a stored 0 is converted
     * as 10.
     */
    private static final int alphaOffset(int alpha) {
        return alpha + ALPHA_OFFSET;
    }

    /**
     * Builds the live backdrop drawable. The sign_text_color resource colour always gives a flat
     * fill. Otherwise the bgPaint id picks a gradient: OR with 0xff000000 forces the colour fully
     * opaque, and AND with 0x00ffffff keeps its RGB at zero alpha. Each gradient therefore fades
     * from solid colour to transparent in its direction, and the "2" variants fade out at both
     * ends.
     */
    private Drawable createBackgroundDrawable(int bgColor, int bgPaint, boolean useLayer) {
        LayerDrawable bg;
        Resources res = getResources();

        if (bgColor == res.getColor(R.color.sign_text_color, null)) {
            int[] colors = {bgColor, bgColor, bgColor};
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        }

        switch (bgPaint) {
            case R.id.bottomTopHP: {
                int[] colors = {
                    bgColor | 0xff000000,
                    bgColor | 0xff000000,
                    bgColor & 0x00ffffff,
                };
                return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            }
            case R.id.leftRightHP: {
                int[] colors = {
                    bgColor | 0xff000000,
                    bgColor | 0xff000000,
                    bgColor & 0x00ffffff,
                };
                return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            }
            case R.id.leftRightHP2: {
                int[] colors = {
                    bgColor & 0x00ffffff,
                    bgColor | 0xff000000,
                    bgColor & 0x00ffffff,
                };
                return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            }
            case R.id.rightLeftHP: {
                int[] colors = {
                    bgColor | 0xff000000,
                    bgColor | 0xff000000,
                    bgColor & 0x00ffffff,
                };
                return new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            }
            case R.id.topBottomHP: {
                int[] colors = {
                    bgColor | 0xff000000,
                    bgColor | 0xff000000,
                    bgColor & 0x00ffffff,
                };
                return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            }
            case R.id.topBottomHP2: {
                int[] colors = {
                    bgColor & 0x00ffffff,
                    bgColor | 0xff000000,
                    bgColor & 0x00ffffff,
                };
                return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            }
            case R.id.text_sign_bg_paint:
            default: {
                int[] colors = {bgColor, bgColor, bgColor};
                // 0x00ffffff is fully transparent white, which never gets the layered drawable.
                // Callers pass the background shadow flag as useLayer.
                boolean usingLayer = bgColor != 0x00ffffff && useLayer;
                if (!usingLayer)
                    return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The edit_gradation layer list keeps its other layers, and only the layer with id
                // gradient is replaced by the flat fill.
                bg = (LayerDrawable) res.getDrawable(R.drawable.edit_gradation);
                bg.setDrawableByLayerId(R.id.gradient,
                        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
                bg.invalidateSelf();
                break;
            }
        }
        return bg;
    }

    /**
     * Renders the sign that gets saved. The text is drawn line by line into a bitmap the size of
     * the edit box, the background is painted into a bitmap the size of the backdrop, and the text
     * bitmap is drawn centred on top. It also writes to prefs, under prefsKey, the scale the
     * consumer must apply, and under prefsKey + "_mode" the layout code 1, 2 or 3.
     */
    private Bitmap renderPreviewBitmap(String prefsKey) {
        int textAreaWidth = editText.getWidth();
        int textAreaHeight = editText.getHeight();
        int previewWidth = previewText.getWidth();
        int previewHeight = previewText.getHeight();
        float textSize = editText.getTextSize();

        // On large screens in landscape every size is multiplied by the portrait/landscape scale
        // ratio so that output matches portrait dimensions, e.g. 1.0 / 0.8 = 1.25×.
        if (EditUtilities.isLargeScreen(this)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                float landscapeScale = selectFilterPrefs.getFloat("previewImageLandScale", 1.0f);
                float portraitScale = selectFilterPrefs.getFloat("previewImagePortScale", 1.0f);
                float scale = portraitScale / landscapeScale;
                textAreaWidth *= scale;
                textAreaHeight *= scale;
                previewWidth *= scale;
                previewHeight *= scale;
                textSize *= scale;
            }
        }

        // When both backdrop sides are under 270 px everything is rendered at 4× and the scale is
        // stored as 0.25 so it can be shown at the original size, e.g. 200×120 becomes 800×480.
        if (previewWidth < 270 && previewHeight < 270) {
            textAreaWidth *= 4;
            textAreaHeight *= 4;
            previewWidth *= 4;
            previewHeight *= 4;
            textSize *= 4.0f;
            prefs.edit().putFloat(prefsKey, 0.25f).commit();
        } else {
            prefs.edit().putFloat(prefsKey, 1.0f).commit();
        }

        String layoutModeKey = prefsKey + "_mode";
        switch (textConfig.bgLayout) {
            case R.id.text_sign_bg_layout:
                prefs.edit().putInt(layoutModeKey, 1).commit();
                break;
            case R.id.editPreviewViewLayout2:
                prefs.edit().putInt(layoutModeKey, 2).commit();
                break;
            case R.id.editPreviewViewLayout3:
                prefs.edit().putInt(layoutModeKey, 3).commit();
                break;
        }

        Bitmap textBitmap = Bitmap.createBitmap(textAreaWidth, textAreaHeight, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(typefaceRegistry.findTypeface(textConfig.fontFamily, textConfig.fontStyle));
        textPaint.setColor(textConfig.color);
        // Text and shadow share the converted text alpha, so a faded text keeps a matching faded
        // shadow.
        int textAlpha = EditUtilities.toAlpha(alphaOffset(textConfig.alpha));
        textPaint.setAlpha(textAlpha);
        textPaint.setTextSize(textSize);

        float shadowSize = textConfig.shadow ? shadowScale * textSize : 0.0f;
        textPaint.setShadowLayer(shadowSize, 0.0f, 0.0f,
                Color.argb(textAlpha, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));

        Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
        float lineHeight = textPaint.getFontMetrics(fontMetrics);
        String[] lines = textConfig.content.split("\n");
        float totalHeight = lineHeight * lines.length;
        // Centres the block of lines vertically. Subtracting the negative ascent moves the first
        // baseline down. Example: area 300, line height 50, two lines: (300 − 100) / 2 = 100,
        // ascent −40, so the baselines are at 140 and 190.
        float yOffset = (textAreaHeight - totalHeight) * 0.5f - fontMetrics.ascent;

        int lineIndex = 0;
        for (String line : lines) {
            float lineWidth = textPaint.measureText(line);
            float xOffset;
            if (textConfig.textGravity == 0) {
                xOffset = (textAreaWidth - lineWidth) * 0.5f;
            } else if (textConfig.textGravity == 1) {
                // Left and right alignment use a fixed 20 px inset from the text bitmap's edge.
                xOffset = 20.0f;
            } else {
                xOffset = textAreaWidth - lineWidth - 20.0f;
            }
            textCanvas.drawText(line, xOffset, yOffset + lineIndex * lineHeight, textPaint);
            lineIndex++;
        }

        Bitmap resultBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setAntiAlias(true);
        int bgAlpha = EditUtilities.toAlpha(alphaOffset(textConfig.bgAlpha));
        // The background alpha is not applied to the sign_text_color colour, so that colour stays
        // at full paint alpha.
        if (textConfig.bgColor != getResources().getColor(R.color.sign_text_color, null)) {
            bgPaint.setAlpha(bgAlpha);
        }
        RectF bgRect = new RectF();
        // With a shadow, a flat colour rect is drawn 5 px smaller than the bitmap, leaving room
        // for the shadow's 5 px offset. Without one, the full rect is filled with the gradient
        // shader.
        if (textConfig.bgShadow && textConfig.bgColor != getResources().getColor(R.color.sign_text_color, null)) {
            if (Build.VERSION.SDK_INT > 30) {
                bgPaint.setShadowLayer(5.0f, 5.0f, 5.0f, -12303292);
            } else {
                bgPaint.setShadowLayer(5.0f, 5.0f, 5.0f, -12303292);
            }
            bgPaint.setColor(Color.argb(bgAlpha, Color.red(textConfig.bgColor), Color.green(textConfig.bgColor), Color.blue(textConfig.bgColor)));
            bgRect.set(0.0f, 0.0f, previewWidth - 5, previewHeight - 5);
        } else {
            bgPaint.setShader(createBackgroundGradient(previewWidth, previewHeight));
            bgRect.set(0.0f, 0.0f, previewWidth, previewHeight);
        }
        resultCanvas.drawRect(bgRect, bgPaint);
        Paint finalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Centres the text bitmap on the backdrop using integer halves of both sizes.
        resultCanvas.drawBitmap(textBitmap,
                previewWidth / 2 - textBitmap.getWidth() / 2,
                previewHeight / 2 - textBitmap.getHeight() / 2,
                finalPaint);
        return resultBitmap;
    }

    /**
     * Draws a square thumbnail of at most the first five characters, with "…" added when the text
     * is longer, e.g. "Hello world" becomes "Hello…". The size comes from fitTextSize against the
     * thumbnail side and the text is centred both ways.
     */
    private Bitmap renderThumbnail(int thumbnailSize) {
        Bitmap bitmap = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        String thumbText = "";
        if (textConfig.content.length() <= 5) {
            thumbText = textConfig.content;
        } else {
            String truncated = textConfig.content.substring(0, 5);
            thumbText = truncated + "…";
        }

        int outlineTextColor = getResources().getColor(R.color.sign_text_dark_color, null);
        // Text in the dark colour resource is first stroked in white, 10 px wider, and then filled
        // in its own colour, giving it a white outline.
        boolean needsWhite = textConfig.color == outlineTextColor;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typefaceRegistry.findTypeface(textConfig.fontFamily, textConfig.fontStyle));
        if (needsWhite) {
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(paint.getStrokeWidth() + 10.0f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
        } else {
            paint.setColor(textConfig.color);
        }

        float fittedSize = fitTextSize(thumbnailSize, thumbText, paint, textConfig.shadow);
        paint.setTextSize(fittedSize);
        // The shadow radius is scaled from the fitted size. The thumbnail always uses
        // altShadowColor.
        paint.setShadowLayer(textConfig.shadow ? shadowScale * fittedSize : 0.0f, 0.0f, 0.0f, altShadowColor);

        Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
        float measuredWidth = paint.measureText(thumbText);
        float fontHeight = paint.getFontMetrics(fontMetrics);
        float xOffset = (thumbnailSize - measuredWidth) * 0.5f;
        float yOffset = (thumbnailSize - fontHeight) * 0.5f - fontMetrics.ascent;

        // The outline pass must be drawn before the fill so that the fill covers the inner half of
        // the stroke.
        if (needsWhite) {
            canvas.drawText(thumbText, xOffset, yOffset, paint);
            paint.setStrokeWidth(0.0f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textConfig.color);
            paint.setAntiAlias(true);
            canvas.drawText(thumbText, xOffset, yOffset, paint);
        } else {
            canvas.drawText(thumbText, xOffset, yOffset, paint);
        }
        return bitmap;
    }

    /**
     * Shader form of createBackgroundDrawable for the saved bitmap. The gradient runs along the
     * full width or height, and the colour order is arranged so each case shows the same
     * direction; for example bottomTopHP goes transparent at y = 0 to opaque at the bottom. A null
     * positions array spreads the three stops evenly. In leftRightHP the first two stops use
     * bgColor with its own alpha rather than forced opaque.
     */
    private LinearGradient createBackgroundGradient(int width, int height) {
        int bgColor = textConfig.bgColor;
        Resources resources = getResources();

        if (bgColor == resources.getColor(R.color.sign_text_color, null)) {
            int[] colors = new int[]{bgColor, bgColor, bgColor};
            return new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.REPEAT);
        } else {
            LinearGradient gradient = null;
            switch (textConfig.bgPaint) {
                case R.id.bottomTopHP: {
                    int[] colors = new int[]{bgColor & 0x00ffffff, bgColor | 0xff000000, bgColor | 0xff000000};
                    gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.REPEAT);
                    break;
                }
                case R.id.leftRightHP: {
                    int[] colors = new int[]{bgColor, bgColor, bgColor & 0x00ffffff};
                    gradient = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.REPEAT);
                    break;
                }
                case R.id.leftRightHP2: {
                    int[] colors = new int[]{bgColor & 0x00ffffff, bgColor | 0xff000000, bgColor & 0x00ffffff};
                    gradient = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.REPEAT);
                    break;
                }
                case R.id.rightLeftHP: {
                    int[] colors = new int[]{bgColor & 0x00ffffff, bgColor | 0xff000000, bgColor | 0xff000000};
                    gradient = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.REPEAT);
                    break;
                }
                case R.id.topBottomHP: {
                    int[] colors = new int[]{bgColor | 0xff000000, bgColor | 0xff000000, bgColor & 0x00ffffff};
                    gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.REPEAT);
                    break;
                }
                case R.id.topBottomHP2: {
                    int[] colors = new int[]{bgColor & 0x00ffffff, bgColor | 0xff000000, bgColor & 0x00ffffff};
                    gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.REPEAT);
                    break;
                }
                case R.id.text_sign_bg_paint:
                default: {
                    int[] colors = new int[]{bgColor, bgColor, bgColor};
                    gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.REPEAT);
                    break;
                }
            }
            return gradient;
        }
    }

    /**
     * Collects camera fields through PropertyDispatcher. For ISO, the value ImageCacheUtils reads
     * from the file wins when non-empty, otherwise the dispatcher's value is used. On any
     * exception, fields already read are kept, fields not reached stay "", and whiteBalance
     * becomes "-", which exifInfoClick leaves out.
     */
    private ExifValues readExifValues(String filePath) {
        ExifValues values = new ExifValues();
        try {
            PropertyDispatcher dispatcher = new PropertyDispatcher(filePath, getApplicationContext());
            values.modelName = dispatcher.DispatchModelName();
            values.lensInfo = dispatcher.DispatchLensInfo();
            values.aperture = dispatcher.DispatchApertureValue();
            values.shutterSpeed = dispatcher.DispatchShutterSpeed();
            values.focalLength = dispatcher.DispatchFocusLength35();
            values.exposure = dispatcher.DispatchExposure();
            values.shootMode = dispatcher.DispatchShootMode();
            values.whiteBalance = dispatcher.DispatchWhiteBalance();
            String dispatchIso = dispatcher.DispatchISO();
            String fileIso = ImageCacheUtils.getIsoValue(new File(filePath));
            if (!Utilities.isEmpty(fileIso)) {
                values.iso = fileIso;
            } else {
                values.iso = dispatchIso;
            }
        } catch (Exception ex) {
            values.whiteBalance = "-";
        }
        return values;
    }

    /**
     * The dispatcher's date uses the "yyyy/MM/dd HH:mm:ss" pattern. A zero date is replaced by a
     * zero placeholder shaped like the format chosen in setting.input.date (codes 0–5). Any other
     * date is parsed and reformatted with the pattern at that index in date_format_jp. The result
     * is shortened like text lines, and any failure, such as a parse error or an index outside the
     * array, returns "".
     */
    private String getShootingDateText(String filePath) {
        String dateText = "";
        try {
            dateText = "0000/00/00 00:00:00";
            String rawDate = new PropertyDispatcher(filePath, getApplicationContext()).DispatchShootingDate();
            SharedPreferences prefsDate = PreferenceManager.getDefaultSharedPreferences(this);
            String datePrefValue = prefsDate.getString("setting.input.date", "0");
            String[] formats = getResources().getStringArray(R.array.date_format_jp);
            if (rawDate.equals("0000/00/00 00:00:00")) {
                switch (Integer.valueOf(datePrefValue)) {
                    case 0:
                        rawDate = "0000/00/00";
                        break;
                    case 1:
                    case 2:
                        rawDate = "00/00/0000";
                        break;
                    case 3:
                        rawDate = "0000/00/00 00:00:00";
                        break;
                    case 4:
                    case 5:
                        rawDate = "00/00/0000 00:00:00";
                        break;
                    default:
                        rawDate = "0000/00/00 00:00:00";
                        break;
                }
            } else {
                String format = formats[Integer.valueOf(datePrefValue)];
                Date parsed = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(rawDate);
                rawDate = new SimpleDateFormat(format).format(parsed);
            }
            // Same shortening rule as truncateContentLines: maxSingleLength − 3 characters plus
            // "...".
            if (rawDate.length() > maxSingleLength && maxSingleLength > 3) {
                rawDate = rawDate.substring(0, maxSingleLength - 3) + "...";
            }
            dateText = rawDate;
        } catch (Exception ex) {
            ex.printStackTrace();
            dateText = "";
        }
        return dateText;
    }

    /**
     * Returns the status bar height stored under statusHeight when hasStatusHeight is true.
     * Otherwise it takes the top of the window's visible display frame and writes that value under
     * statusHeight.
     */
    private int getStatusBarHeight() {
        int statusHeight;
        if (selectFilterPrefs.getBoolean("hasStatusHeight", false)) {
            statusHeight = selectFilterPrefs.getInt("statusHeight", 0);
        } else {
            //测量状态栏高度
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusHeight = frame.top;
            // 状态栏高度
            SharedPreferences.Editor editor = selectFilterPrefs.edit();
            editor.putInt("statusHeight", statusHeight);
            editor.commit();
        }
        return statusHeight;
    }

    /**
     * Decodes only the bounds of the undo button image (inJustDecodeBounds allocates no pixels)
     * and returns 1.5 × its height, e.g. 100 gives 150. Large screens use the pad variant.
     */
    private int getTabContentsHeight() {
        //测量 取消确定图标的高度
        int drawableHeight = 0;
        BitmapFactory.Options drawableOption = new BitmapFactory.Options();
        drawableOption.inJustDecodeBounds = true;
        if (EditUtilities.isLargeScreen(this)) {
            BitmapFactory.decodeResource(getResources(), R.drawable.undo_pad_btn, drawableOption);
        } else {
            BitmapFactory.decodeResource(getResources(), R.drawable.undo_btn, drawableOption);
        }
        drawableHeight = (int) (drawableOption.outHeight * 1.5);
        return drawableHeight;
    }

    /**
     * Height of the filter tab button image plus 10 dp converted to pixels, e.g. 30 px at density
     * 3.
     */
    private int getTabWidgetHeight() {
        //测量 滤镜标签区域的高度
        int tagsHeight = 0;
        BitmapFactory.Options tagsOption = new BitmapFactory.Options();
        tagsOption.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.filter_tab_button_pad, tagsOption);
        tagsHeight = tagsOption.outHeight;
        tagsHeight += TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        return tagsHeight;
    }

    /**
     * Text in the active colour resource gets altShadowColor. Any other colour gets shadowColor.
     */
    private int getShadowColorForText() {
        int textColor = editText.getTextColors().getDefaultColor();
        if (textColor == getResources().getColor(R.color.sign_text_active_color, null)) {
            return altShadowColor;
        }
        return shadowColor;
    }

    /**
     * Binds the views and click listeners, sizes the title bar from the stored height, loads the
     * background bitmap and derives bitmapRate, screenRate and maxSingleLength. It reads
     * textConfig.textGravity, so loadConfig must run first.
     */
    private void initViews() {
        alignIndex = textConfig.textGravity;
        fontButton = (RelativeLayout) findViewById(R.id.fontRl);
        colorButton = (RelativeLayout) findViewById(R.id.colorRl);
        bgButton = (RelativeLayout) findViewById(R.id.bgRl);
        alignButton = (RelativeLayout) findViewById(R.id.align_right_r);
        alignIcon = (ImageView) findViewById(R.id.align_right_btn);
        clearButton = (TextView) findViewById(R.id.clear_text_btn);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        keyboardLayout = (MRelativeLayout) findViewById(R.id.keyboard_layout);
        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        titleBarLayout = (RelativeLayout) findViewById(R.id.editTitleBar);
        // Same preferences file as selectFilterPrefs. The stored height of 0 means none was
        // recorded, so the dimension resource is used.
        SharedPreferences pref = this.getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE);
        ViewGroup.LayoutParams titleBarLayoutParams = titleBarLayout.getLayoutParams();
        int titleBarHeight = pref.getInt("titleBarHeight", 0);
        if (titleBarHeight == 0) {
            titleBarHeight = getResources().getDimensionPixelSize(R.dimen.modecontroll_titlebar_height);
        }
        titleBarLayoutParams.height = titleBarHeight;
        titleBarLayout.setLayoutParams(titleBarLayoutParams);
        keyboardLayout.setOnkbdStateListener(this);
        fontButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        alignButton.setOnClickListener(this);
        alignIcon.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        findViewById(R.id.font_btn).setOnClickListener(this);
        findViewById(R.id.bg_btn).setOnClickListener(this);
        findViewById(R.id.color_btn).setOnClickListener(this);
        findViewById(R.id.align_right_btn).setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        /**
         * 背景图片显示初始化
         */
        try {
            Bitmap img = HandSignSurfaceView.loadBitmap("EDIT_TEXTSIGN_BITMAP",
                    EditTextSignActivity.this);

            previewImage.setImageBitmap(img);
            bitmapHeight = img.getHeight();
            bitmapWidth = img.getWidth();
            if (AppLogger.isInfoLoggable()) {
                AppLogger.info(TAG, "bitmapHeight=" + bitmapHeight + "   bitmapWidth=" + bitmapWidth);
            }
            bitmapRate = (float) bitmapHeight / (float) bitmapWidth;

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            Point size = new Point();
            getDisplaySize(d, size);
            // Initial ratios use the display width and the preview frame height recorded in prefs,
            // falling back to the real display height when the frame height is missing.
            int screenWidth = selectFilterPrefs.getInt("dispWidth", 0);
            float screenHeight = selectFilterPrefs.getInt("previewFrameHeight", size.y);
            screenRate = 1.0f * screenHeight / screenWidth;

            // Pixels per character when 30 characters span the screen width less 40 px. In the
            // height-limited case the image's shown width is divided by it. Example: width 1080
            // gives ≈ 34.67; height 1600 with bitmapRate 2.0 shows 800 px, and (800 − 40) / 34.67
            // ≈ 21.9, so 21 characters.
            float tempLen = (screenWidth - 40) / 30.0f;

            if (bitmapRate >= screenRate) {
                maxSingleLength = (int) ((screenHeight / bitmapRate - 40) / tempLen);
            } else {
                maxSingleLength = 30;
            }
            AppLogger.debugIfLoggable("maxSingleLength", "maxSingleLength=" + maxSingleLength);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "cannot receive backGround image", e);
        }
        // Runs on every layout pass but acts only after an orientation change has set
        // relayoutPending. After 10 ms it checks that the orientation is still the one seen here,
        // so a fast second rotation does not apply a stale size.
        previewImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!relayoutPending)
                            return;
                        relayoutPending = false;
                        final int orientation = getResources().getConfiguration().orientation;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getResources().getConfiguration().orientation == orientation) {
                                    layoutPreview();
                                    relayoutPending = false;
                                    if (!pendingSetup)
                                        onLayoutChanged(currentBgLayout);
                                }
                            }
                        }, 10);
                    }
                });
        // Applies the stored alignment and its icon once the icon view is bound.
        setAlignment(alignIndex);
    }

    /**
     * Deserializes the TextSignConfig from its private file and keeps a copy in savedConfig for
     * change detection on confirm. File-not-found, class and I/O failures each fall back to a
     * default config. With no file name (a new sign) it creates a default without touching
     * currentBgLayout. It locks on the activity, as saveConfig does.
     */
    private void loadConfig() {
        synchronized (this) {
            if (!"".equals(editTextSignConfigName)) {
                FileInputStream fis = null;
                ObjectInputStream ois = null;
                try {
                    fis = openFileInput(editTextSignConfigName);
                    ois = new ObjectInputStream(fis);
                    textConfig = (TextSignConfig) ois.readObject();
                    savedConfig = new TextSignConfig(textConfig);
                    currentBgLayout = textConfig.bgLayout;
                } catch (FileNotFoundException e) {
                    AppLogger.info(TAG, "file not found");
                    textConfig = new TextSignConfig();
                    currentBgLayout = textConfig.bgLayout;

                } catch (ClassNotFoundException e) {
                    AppLogger.errorWithCause(TAG, "classnot found", e);
                    textConfig = new TextSignConfig();
                    currentBgLayout = textConfig.bgLayout;

                } catch (IOException e) {
                    AppLogger.errorWithCause(TAG, "io exception", e);
                    textConfig = new TextSignConfig();
                    currentBgLayout = textConfig.bgLayout;

                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                        if (ois != null) {
                            ois.close();
                        }

                    } catch (Exception e) {
                    }
                }
            } else {
                textConfig = new TextSignConfig();
            }
        }
    }

    /**
     * Calls Display.getSize(Point) through reflection. If that method is absent it falls back to
     * getWidth and getHeight. Other reflection failures are logged and leave outSize unchanged.
     */
    private void getDisplaySize(Display display, Point outSize) {
        try {
            Class[] parameterTypes = new Class[] {
                    Class.forName("android.graphics.Point"),
            };
            Method method = Display.class.getMethod("getSize", parameterTypes);
            method.invoke(display, outSize);
        } catch (NoSuchMethodException nsme) {
            outSize.x = display.getWidth();
            outSize.y = display.getHeight();
        } catch (ClassNotFoundException cnfe) {
            AppLogger.errorWithCause(TAG, "ClassNotFoundException", cnfe);
        } catch (IllegalArgumentException ilae) {
            AppLogger.errorWithCause(TAG, "IllegalArgumentException", ilae);
        } catch (IllegalAccessException ilace) {
            AppLogger.errorWithCause(TAG, "IllegalAccessException", ilace);
        } catch (InvocationTargetException ite) {
            AppLogger.errorWithCause(TAG, "InvocationTargetException", ite);
        }
    }

    /**
     * Pushes textConfig into the views in order: shorten the lines, set the text with the cursor
     * at the end, then font, colour and shadow, text alpha, backdrop alpha, backdrop drawable and
     * layout. setText fires the TextWatcher, which recomputes the length filter. It is called from
     * the first global layout, so view sizes are already known.
     */
    private void applyConfigToViews() {
        truncateContentLines();
        editText.setText(textConfig.content);
        editText.setSelection(textConfig.content.length());
        updateMeasurePaint();
        applyFont(textConfig.fontFamily, textConfig.fontStyle);
        setTextColorAndShadow(textConfig.color, textConfig.shadow);
        setEditAlpha(alphaOffset(textConfig.alpha));
        setPreviewAlpha(alphaOffset(textConfig.bgAlpha));
        onColorChanged(textConfig.bgColor, textConfig.bgPaint, textConfig.bgShadow);
        onLayoutChanged(textConfig.bgLayout);
    }

    /**
     * Both size fields hold the display's shorter side, so this passes that value on.
     */
    private void saveSignImage() {
        int size = Math.max(baseSize, baseSizeAlt);
        saveSignImages(size);
    }

    /**
     * Renders and writes the thumbnail and preview PNGs to private files and records them in
     * prefs. All three file names share one timestamp T; onCreate rebuilds the config name from an
     * image name by taking the text after the first underscore, so "textSignPreview_T" leads back
     * to "textSignConfig_T".
     */
    private boolean saveSignImages(int screenSize) {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, TAG + ".saveSignImage()");

        // 时间戳，确保唯一
        long timestamp = System.currentTimeMillis();
        String name = "textSignPreview_" + timestamp;
        String thumbName = "textSignThumb_" + timestamp;
        // The config name is replaced here, so even an edited sign is saved under a fresh set of
        // names.
        editTextSignConfigName = "textSignConfig_" + timestamp;

        // Thumbnail side: screenSize / 8 on large screens and / 5 otherwise, e.g. 1080 / 5 = 216.
        int side = EditUtilities.isLargeScreen(this)
            ? screenSize / 8
            : screenSize / 5;
        Bitmap thumbnail = renderThumbnail(side);
        // Besides rendering, this writes the scale and mode prefs keyed by the preview name.
        Bitmap preview = renderPreviewBitmap(name);

        FileOutputStream thumbFos = null;
        FileOutputStream previewFos = null;
        boolean saved = false;

        try {
            thumbFos = openFileOutput(thumbName, Context.MODE_PRIVATE);
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, thumbFos);
            // Each bitmap is recycled right after compression to release its pixels before the
            // next step.
            thumbnail.recycle();

            previewFos = openFileOutput(name, Context.MODE_PRIVATE);
            preview.compress(Bitmap.CompressFormat.PNG, 100, previewFos);
            preview.recycle();

            saved = true;
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "save error", e);
        } finally {
            if (thumbFos != null) {
                try { thumbFos.close(); } catch (Exception ignore) {}
            }
            if (previewFos != null) {
                try { previewFos.close(); } catch (Exception ignore) {}
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Only a successful write appends the preview name to the comma-separated SIGN_IMAGE_NAMES
        // list, records it as the newest name and serializes the config. SIGN_IMAGE_NEW records
        // the outcome either way.
        if (saved) {
            String existing = prefs.getString("SIGN_IMAGE_NAMES", "");
            // An empty list gets the name without a leading comma.
            String updated = "".equals(existing)
                ? existing + name
                : existing + "," + name;
            editor.putString("SIGN_IMAGE_NAMES", updated);
            editor.putString("SIGN_IMAGE_NEW_NAME", name);
            saveConfig();
        }
        editor.putBoolean("SIGN_IMAGE_NEW", saved);
        editor.commit();
        return saved;
    }

    /**
     * Serializes textConfig under the current config name. Failures are only logged. It locks on
     * the activity, as loadConfig does.
     */
    private void saveConfig() {
        synchronized (this) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;

            try {
                fos = openFileOutput(editTextSignConfigName, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(textConfig);
                oos.close();
            } catch (Exception e) {
                AppLogger.errorWithCause(TAG, "save error", e);
            } finally {
                try {
                    if (oos != null) {
                        oos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void setBottomBarVisibility(int visibility) {
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.edit_bottom_layout);
        bottomLayout.setVisibility(visibility);
    }

    private void applyTextColor(int color, boolean shadow) {
        editText.setTextColor(color);
        applyShadow(shadow);
    }

    /**
     * The shadow radius follows the current text size, e.g. size 40 with scale 0.1 gives 4 px.
     * Turning it off sets radius 0 with a transparent colour.
     */
    private void applyShadow(boolean enabled) {
        float radius;
        int color;
        if (enabled) {
            radius = editText.getTextSize() * shadowScale;
            color = getShadowColorForText();
        } else {
            radius = 0.0f;
            color = Color.TRANSPARENT;
        }
        editText.setShadowLayer(radius, 0.0f, 0.0f, color);
    }

    private void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Large-screen background panel. If one is already showing, only its width mode is switched
     * (true in landscape) and no new popup is created.
     */
    private void showBackgroundPickerPopup() {
        if (backgroundPicker != null && backgroundPicker.isShowing()) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                backgroundPicker.adjustWidth(false);
            } else {
                backgroundPicker.adjustWidth(true);
            }
            return;
        }

        backgroundPicker = new BackgroundPickerPopup(this, textConfig);
        backgroundPicker.setListener(this);
        backgroundPicker.showAtLocation(findViewById(R.id.keyboard_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            backgroundPicker.adjustWidth(false);
        } else {
            backgroundPicker.adjustWidth(true);
        }
    }

    private void showBackgroundPopup() {
        TextSignConfig config;
        // Reuse the open popup's config when switching between orientations
        config = new TextSignConfig(textConfig);
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // On rotation the landscape panel is closed and its in-progress settings are carried
            // into the portrait panel, so choices made so far survive.
            if (bgPopup != null && bgPopup.isShowing()) {
                bgPopup.dismiss();
                config = bgPopup.buildConfig();
            }
            bgChangePopup = new TextSignBgPopup(this, config);
            bgChangePopup.setListener(this);
            bgChangePopup.showAtLocation(findViewById(R.id.keyboard_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bgChangePopup != null && bgChangePopup.isShowing()) {
                bgChangePopup.dismiss();
                config = bgChangePopup.getConfig();
            }
            bgPopup = new TextSignBackgroundPopup(this, config);
            bgPopup.setCallback(this);
            bgPopup.showAtLocation(findViewById(R.id.keyboard_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // The 100 ms delay lets the new panel and views measure before their heights are read.
            // The backdrop and edit box are then pushed down so they sit centred in the space
            // above the panel. Example: available height 1000, panel 400, backdrop 200 gives
            // surplus 600 and a top margin of (600 − 200) / 2 = 200.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When no height is stored, it falls back to the display's shorter side minus
                    // the status bar.
                    float previewLandHeight = selectFilterPrefs.getFloat("previewLandHeight", 0);
                    if (previewLandHeight == 0) {
                        Point displaySize = EditUtilities.getDisplaySize(EditTextSignActivity.this);
                        previewLandHeight = Math.min(displaySize.x, displaySize.y) - getStatusBarHeight();
                        selectFilterPrefs.edit().putFloat("previewLandHeight", previewLandHeight);
                    }
                    int w = bgPopup.getContentHeight();
                    int h = previewText.getHeight();
                    int textHeight = editText.getHeight();
                    int gravity = Gravity.CENTER_HORIZONTAL;
                    int offset;
                    int selfGravity;
                    int selfOffset;
                    if (currentBgLayout == R.id.text_sign_bg_layout
                        || currentBgLayout == R.id.editPreviewViewLayout2) {
                        float surplusHeight = previewLandHeight - w;
                        offset = (int) ((surplusHeight - h) / 2.0f);
                        selfOffset = (int) ((surplusHeight - textHeight) / 2.0f);
                        selfGravity = Gravity.CENTER_HORIZONTAL;
                    } else if (currentBgLayout == R.id.editPreviewViewLayout3) {
                        selfOffset = (int) ((previewLandHeight - w - textHeight) / 2.0f);
                        gravity = Gravity.CENTER;
                        offset = 0;
                        selfGravity = Gravity.CENTER_HORIZONTAL;
                    } else {
                        selfOffset = 0;
                        offset = 0;
                        gravity = 0;
                        selfGravity = 0;
                    }
                    FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) previewText.getLayoutParams();
                    param.gravity = gravity;
                    param.topMargin = offset;
                    previewText.setLayoutParams(param);
                    param = (FrameLayout.LayoutParams) editText.getLayoutParams();
                    param.gravity = selfGravity;
                    param.topMargin = selfOffset;
                    editText.setLayoutParams(param);
                }
            }, 100);
        }
    }

    private void setPlaceholderVisible(boolean visible) {
    }

    /**
     * Opens the panel whose flag is set, picking the large-screen or small-screen variant; colour
     * wins if both flags are set. Confirm and cancel stay hidden while a panel is open, and the
     * confirm callbacks and the back key show them again. Rotation calls this too, to rebuild the
     * panel for the new orientation.
     */
    private void refreshPopups() {
        if (EditUtilities.isLargeScreen(this)) {
            if (colorPanelOpen) {
                showTextColorPopup();
            } else if (bgPanelOpen) {
                showBackgroundPickerPopup();
            }
        } else {
            if (colorPanelOpen) {
                showColorPopup();
            } else if (bgPanelOpen) {
                showBackgroundPopup();
            }
        }
        confirmButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Passes the current family and style so the dialog can preselect them. The choice comes back
     * through applyFontEntry.
     */
    private void showFontDialog() {
        Bundle args = new Bundle();

        args.putSerializable("textFamily", textConfig.fontFamily);
        args.putInt("textStyle", textConfig.fontStyle);

        FontChooserFragment fs = new FontChooserFragment();
        fs.setArguments(args);
        fs.show(getSupportFragmentManager(), "selectFont");
    }

    /**
     * Large-screen text colour panel. If one is already showing, only its layout width is switched
     * for the orientation.
     */
    private void showTextColorPopup() {
        if (textColorPopup != null && textColorPopup.isShowing()) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                textColorPopup.setWideLayout(false);
            } else {
                textColorPopup.setWideLayout(true);
            }
            return;
        }

        textColorPopup = new TextSignColorPopup(this, textConfig);
        textColorPopup.setSelectionListener(this);
        textColorPopup.showAtLocation(findViewById(R.id.keyboard_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            textColorPopup.setWideLayout(false);
        } else {
            textColorPopup.setWideLayout(true);
        }
    }

    /**
     * Small-screen colour panel: ColorPickerPopup in portrait, LegacyColorPickerPopup in
     * landscape. On rotation the other variant is dismissed and its config is carried over. In
     * landscape the views are shifted after 100 ms, as in showBackgroundPopup.
     */
    private void showColorPopup() {
        TextSignConfig config;
        config = new TextSignConfig(textConfig);
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (legacyColorPicker != null && legacyColorPicker.isShowing()) {
                legacyColorPicker.dismiss();
                config = legacyColorPicker.getConfig();
            }
            colorPicker = new ColorPickerPopup(this, config);
            colorPicker.setListener(this);
            colorPicker.showAtLocation(findViewById(R.id.keyboard_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (colorPicker != null && colorPicker.isShowing()) {
                colorPicker.dismiss();
                config = colorPicker.getConfig();
            }
            legacyColorPicker = new LegacyColorPickerPopup(this, config);
            legacyColorPicker.setListener(this);
            legacyColorPicker.showAtLocation(findViewById(R.id.keyboard_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    float previewLandHeight = selectFilterPrefs.getFloat("previewLandHeight", 0);
                    if (previewLandHeight == 0) {
                        Point displaySize = EditUtilities.getDisplaySize(EditTextSignActivity.this);
                        previewLandHeight = Math.min(displaySize.x, displaySize.y) - getStatusBarHeight();
                        selectFilterPrefs.edit().putFloat("previewLandHeight", previewLandHeight);
                    }
                    int w = legacyColorPicker.getPanelHeight();
                    int h = previewText.getHeight();
                    int textHeight = editText.getHeight();
                    int gravity = Gravity.CENTER_HORIZONTAL;
                    int offset;
                    int selfGravity;
                    int textViewParamsTopMargin;
                    if (currentBgLayout == R.id.text_sign_bg_layout
                        || currentBgLayout == R.id.editPreviewViewLayout2) {
                        float surplusHeight = previewLandHeight - w;
                        offset = (int) ((surplusHeight - h) / 2.0f);
                        textViewParamsTopMargin = (int) ((surplusHeight - textHeight) / 2.0f);
                        selfGravity = Gravity.CENTER_HORIZONTAL;
                    } else if (currentBgLayout == R.id.editPreviewViewLayout3) {
                        textViewParamsTopMargin = (int) ((previewLandHeight - w - textHeight) / 2.0f);
                        gravity = Gravity.CENTER;
                        offset = 0;
                        selfGravity = Gravity.CENTER_HORIZONTAL;
                    } else {
                        textViewParamsTopMargin = 0;
                        offset = 0;
                        gravity = 0;
                        selfGravity = 0;
                    }
                    FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) previewText.getLayoutParams();
                    param.gravity = gravity;
                    param.topMargin = offset;
                    previewText.setLayoutParams(param);
                    param = (FrameLayout.LayoutParams) editText.getLayoutParams();
                    param.gravity = selfGravity;
                    param.topMargin = textViewParamsTopMargin;
                    editText.setLayoutParams(param);
                }
            }, 100);
        }

    }

    /**
     * Font list dialog. It reaches the font registry through its host activity and returns the
     * default dialog when detached. It preselects the first entry matching both family and style,
     * or index 0 when none matches. Choosing an entry applies it at once and closes the dialog.
     */
    public static class FontChooserFragment extends DialogFragment {
        /**
         * Raw list kept in a field so the click listener can map the chosen index back to its
         * entry.
         */
        private ArrayList fonts;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final EditTextSignActivity activity = (EditTextSignActivity) getActivity();
            if (activity == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            TypefaceRegistry.FontFamily family = TypefaceRegistry.FontFamily.SansSerif;
            int style = 0;
            Bundle args = getArguments();

            if (args != null) {
                if (args.containsKey("textFamily"))
                    family = (TypefaceRegistry.FontFamily) args.getSerializable("textFamily");
                style = args.getInt("textStyle", 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            this.fonts = activity.typefaceRegistry.getFaces();
            int currentSelection = 0;
            for (int i = 0; i < this.fonts.size(); i++) {
                TypefaceRegistry.FontEntry entry = (TypefaceRegistry.FontEntry) this.fonts.get(i);
                if (!entry.family.equals(family) || entry.style != style)
                    continue;
                currentSelection = i;
                break;
            }
            FontListAdapter adapter = new FontListAdapter(activity,
                android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, this.fonts);
            builder.setSingleChoiceItems(adapter, currentSelection, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TypefaceRegistry.FontEntry entry = (TypefaceRegistry.FontEntry) FontChooserFragment.this.fonts.get(which);
                    activity.applyFontEntry(entry);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            final Dialog dialog = builder.create();
            // Posted with a 1 ms delay, so the font size is set after the dialog is created and
            // returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utilities.setDefaultDialogFontSize(dialog);
                }
            }, 1);
            return dialog;
        }
    }

    /**
     * Shows each font's name in that font's own typeface, reusing recycled rows.
     */
    private static class FontListAdapter extends ArrayAdapter {

        private LayoutInflater inflater;
        private int itemLayoutRes;
        private int textViewId;

        public FontListAdapter(Context ctx, int itemLayoutRes, int textViewId, List objects) {
            super(ctx, itemLayoutRes, textViewId, objects);
            this.itemLayoutRes = itemLayoutRes;
            this.textViewId = textViewId;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = this.inflater.inflate(this.itemLayoutRes, parent, false);
            }
            TypefaceRegistry.FontEntry entry = (TypefaceRegistry.FontEntry) getItem(position);
            TextView textView = (TextView) view.findViewById(this.textViewId);
            textView.setTypeface(entry.typeface);
            textView.setText(entry.toString());
            return view;
        }
    }

    /**
     * Live preview only: the colour goes to the EditText, and textConfig picks it up later through
     * syncConfigFromEdit.
     */
    @Override
    public void onColorSelected(int color, boolean shadow) {
        applyTextColor(color, shadow);
    }

    /**
     * Result of a background panel. The landscape offsets are removed first. opt_color commits all
     * six values to textConfig; opt_reset re-applies the stored values to undo the panel's
     * preview; any other id just closes the panel. Either way confirm and cancel are shown again.
     */
    @Override
    public void onConfirm(int confirmId, int bgPaint, int bgLayout, int bgColor, int bgAlpha, boolean bgShadow) {
        bgPanelOpen = false;
        if ((bgPopup != null) && (bgPopup.isShowing())) {
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) previewText.getLayoutParams();
            param.gravity = Gravity.CENTER;
            param.topMargin = 0;
            previewText.setLayoutParams(param);
            param = (FrameLayout.LayoutParams) editText.getLayoutParams();
            param.gravity = Gravity.CENTER;
            param.topMargin = 0;
            editText.setLayoutParams(param);
        }
        switch (confirmId) {
            case R.id.opt_color:
                textConfig.bgPaint = bgPaint;
                textConfig.bgLayout = bgLayout;
                currentBgLayout = bgLayout;
                textConfig.bgColor = bgColor;
                textConfig.bgAlpha = bgAlpha;
                textConfig.bgShadow = bgShadow;
                break;
            case R.id.opt_reset:
                onLayoutChanged(textConfig.bgLayout);
                currentBgLayout = textConfig.bgLayout;
                onColorChanged(textConfig.bgColor, textConfig.bgPaint, textConfig.bgShadow);
                onAlphaChanged(textConfig.bgAlpha);
                break;
            default:
                break;
        }
        /**
         * 通知预览界面刷新界面
         */
        previewText.invalidate();
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Ordering matters: the prefs, the font registry and the two text views must exist before
     * loadConfig and initViews. The shadow values are read after initViews but before the first
     * global layout runs applyConfigToViews, which needs them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views use it.
        setTheme(android.R.style.Theme_Holo_NoActionBar);
        // Phones are locked to portrait. Large screens may rotate, see onWindowFocusChanged.
        if (!EditUtilities.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.edit_text_activity);
        handler = new Handler();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point size = new Point();
        getDisplaySize(d, size);
        int width = size.x;
        int height = size.y;
        if (width > height) {
            baseSize = height;
        } else {
            baseSize = width;
        }
        baseSizeAlt = baseSize;
        pendingSetup = true;
        firstFocus = true;
        isSaving = false;
        Intent intent = getIntent();
        editTextSignImageName = intent.getStringExtra("textSignImageName");// 得到已存在图片名
        // An empty image name means a new sign, so there is no config to load. Otherwise the
        // config name takes the text after the first underscore.
        if ("".equals(editTextSignImageName)) {
            editTextSignConfigName = "";
        } else {
            editTextSignConfigName = "textSignConfig_" + editTextSignImageName.substring(editTextSignImageName.indexOf("_") + 1);
        }
        typefaceRegistry = new TypefaceRegistry();
        prefs = getSharedPreferences("edit_sign", MODE_PRIVATE);
        selectFilterPrefs = this.getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        editText = (EditText) findViewById(R.id.edit_text);

        previewText = (TextView) findViewById(R.id.preview_text);

        // One-shot: the first layout pass applies the config to measured views, refreshes the
        // backdrop, and then removes the listener.
        previewText.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (pendingSetup) {
                        applyConfigToViews();
                        pendingSetup = false;
                    }
                    onLayoutChanged(currentBgLayout);
                    previewText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The Done action is consumed and otherwise ignored.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Runs on key down, before the newline is inserted, and raises the limit to
                    // allow one more full line: lines × maximum + newlines. Example: maximum 30
                    // and two lines give three lines, 30 × 3 + 2 = 92.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        int allEditLineCount = 1;
                        String content = editText.getText().toString();
                        if (content.contains("\n")) {
                            allEditLineCount = content.split("\n").length;
                            String afterLine = content.substring(content.lastIndexOf("\n"));
                        }
                        allEditLineCount++;
                        // 设置编辑框长度过滤
                        InputFilter[] filters = { new InputFilter.LengthFilter(maxSingleLength * allEditLineCount + allEditLineCount - 1) };
                        editText.setFilters(filters);
                        AppLogger.debugIfLoggable(TAG, "回车键按下  maxSingleLength = " + (maxSingleLength * allEditLineCount + allEditLineCount - 1));
                    }
                }
                return false;
            }
        });

        // 弹出键盘
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted 300 ms after creation, giving the window time to attach before the soft
                // keyboard is requested.
                InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                m.showSoftInput(editText, 0);
            }
        }, 300);
        // After every edit the length filter is recomputed for the cursor's line, and the backdrop
        // is resized to follow the edit box.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    setPlaceholderVisible(true);
                }
                updateMeasurePaint();
                updateMaxLengthFilter();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textPaint.setTypeface(typefaceRegistry.findTypeface(textConfig.fontFamily, textConfig.fontStyle));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    setPlaceholderVisible(false);
                }
                onLayoutChanged(currentBgLayout);
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Waits 100 ms after a tap so the cursor has moved before the per-line limit
                    // is recomputed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 光标位置改变 更新过滤
                            AppLogger.debugIfLoggable(TAG, "#########onTouch##########");
                            updateMaxLengthFilter();
                        }
                    }, 100);
                }
                return false;
            }
        });
        // Cleared so that a new sign, which loadConfig gives no saved copy, is always saved on
        // confirm.
        savedConfig = null;
        loadConfig();
        initViews();
        Resources resources = getResources();
        // The integer resource is a percentage, e.g. 10 becomes 0.1.
        shadowScale = resources.getInteger(R.integer.sign_text_shadow_scale) / 100f;
        shadowColor = resources.getColor(R.color.sign_text_shadow_color, null);
        altShadowColor = resources.getColor(R.color.sign_text_auto_color, null);
        Intent fromPhotoStoryIntent = getIntent();
        boolean isFromPhotoStory = fromPhotoStoryIntent.getBooleanExtra("fromPhotoStory", false);
        // Hides the posterization area and checkbox when started from the photo story flow.
        // INVISIBLE keeps their space in the layout.
        if (isFromPhotoStory) {
            View drawingView = findViewById(R.id.posterizationArea);
            View tagView = findViewById(R.id.posterizationCheckbox);
            drawingView.setVisibility(View.INVISIBLE);
            tagView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Back with a panel open closes it, resets the landscape offsets, re-applies the stored
     * textConfig to discard previewed changes, clears both flags and consumes the key. Back with
     * no panel records a cancel in prefs and finishes.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (colorPanelOpen || bgPanelOpen) {
                if (EditUtilities.isLargeScreen(this)) {
                    if (bgPanelOpen) {
                        if ((backgroundPicker != null) && (backgroundPicker.isShowing())) {
                            backgroundPicker.dismiss();
                        }
                    } else if (colorPanelOpen) {
                        if ((textColorPopup != null) && (textColorPopup.isShowing())) {
                            textColorPopup.dismiss();
                        }
                    }
                } else {
                    if ((legacyColorPicker != null) && (legacyColorPicker.isShowing())) {
                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) previewText.getLayoutParams();
                        param.gravity = Gravity.CENTER;
                        param.topMargin = 0;
                        previewText.setLayoutParams(param);
                        param = (FrameLayout.LayoutParams) editText.getLayoutParams();
                        param.gravity = Gravity.CENTER;
                        param.topMargin = 0;
                        editText.setLayoutParams(param);
                        legacyColorPicker.dismiss();
                    }
                    if ((colorPicker != null) && (colorPicker.isShowing())) {
                        colorPicker.dismiss();
                    }
                    if ((bgChangePopup != null) && (bgChangePopup.isShowing())) {
                        bgChangePopup.dismiss();
                    }
                    if ((bgPopup != null) && (bgPopup.isShowing())) {
                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) previewText.getLayoutParams();
                        param.gravity = Gravity.CENTER;
                        param.topMargin = 0;
                        previewText.setLayoutParams(param);
                        param = (FrameLayout.LayoutParams) editText.getLayoutParams();
                        param.gravity = Gravity.CENTER;
                        param.topMargin = 0;
                        editText.setLayoutParams(param);
                        bgPopup.dismiss();
                    }
                }
                // Re-applies font, colour, alpha, drawable and layout from textConfig, which
                // popups change only on confirm.
                applyFont(textConfig.fontFamily, textConfig.fontStyle);
                setTextColorAndShadow(textConfig.color, textConfig.shadow);
                setEditAlpha(alphaOffset(textConfig.alpha));

                onColorChanged(textConfig.bgColor, textConfig.bgPaint, textConfig.bgShadow);
                onLayoutChanged(textConfig.bgLayout);
                currentBgLayout = textConfig.bgLayout;
                onAlphaChanged(textConfig.bgAlpha);
                bgPanelOpen = false;
                colorPanelOpen = false;
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                return true;
            }
            selectFilterPrefs.edit().putBoolean("isEditTextSignCancel", true).commit();
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped while a panel is open so that previewed, unconfirmed colours are not written
        // into the config.
        if (!bgPanelOpen && !colorPanelOpen) {
            syncConfigFromEdit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
        // Runs after onCreate, so a saved state replaces the config that loadConfig read from
        // file.
        if (instanceState != null) {
            this.textConfig = (TextSignConfig) instanceState.getSerializable("save_text_setting");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!bgPanelOpen && !colorPanelOpen) {
            syncConfigFromEdit();
        }
        // The synced config is stored under the same key that onRestoreInstanceState reads.
        outState.putSerializable("save_text_setting", this.textConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The auto-rotate system setting. A value of 0 means rotation is off, and a missing
            // setting reads as −99, which counts as on.
            int rotation = Settings.System.getInt(getContentResolver(), "accelerometer_rotation",
                    -99);
            boolean changeOrientation = rotation != 0;
            if (EditUtilities.isLargeScreen(this)) {
                if (changeOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // The first focus is the earliest point where views are measured, so the preview is laid
        // out here and the starting orientation is recorded.
        if (firstFocus) {
            if (hasFocus) {
                layoutPreview();
            }
            currentOrientation = getResources().getConfiguration().orientation;
            firstFocus = false;
        }
    }

    @Override
    public void onShadowToggled(boolean shadow) {
        applyShadow(shadow);
    }

    /**
     * Result of a colour panel. opt_color copies the EditText's colour and text into textConfig
     * and stores the chosen alpha and shadow. opt_reset re-applies the stored font, colour and
     * alpha to undo the preview. Confirm and cancel are shown again in every case.
     */
    @Override
    public void onConfirmed(int confirmed, int alpha, boolean shadow) {
        colorPanelOpen = false;
        if ((legacyColorPicker != null) && (legacyColorPicker.isShowing())) {
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) previewText.getLayoutParams();
            param.gravity = Gravity.CENTER;
            param.topMargin = 0;
            previewText.setLayoutParams(param);
            param = (FrameLayout.LayoutParams) editText.getLayoutParams();
            param.gravity = Gravity.CENTER;
            param.topMargin = 0;
            editText.setLayoutParams(param);
        }
        switch (confirmed) {
            case R.id.opt_color:
                syncConfigFromEdit();
                textConfig.alpha = alpha;
                textConfig.shadow = shadow;
                break;
            case R.id.opt_reset:
                applyFont(textConfig.fontFamily, textConfig.fontStyle);
                setTextColorAndShadow(textConfig.color, textConfig.shadow);
                setEditAlpha(alphaOffset(textConfig.alpha));
                break;
            default:
                break;
        }
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Applies one of three layout modes. text_sign_bg_layout and mode 3 let the edit box wrap its
     * text, while mode 2 stretches it to the shown image width. Edit box params change at once.
     * The backdrop update is posted 100 ms later so the edit box has been relaid out before the
     * backdrop copies its width and height. Each call, including every keystroke, posts its own
     * update.
     */
    @Override
    public void onLayoutChanged(int layout) {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) editText.getLayoutParams();
        switch (layout) {
            case R.id.text_sign_bg_layout:
                param.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                param.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                break;
            case R.id.editPreviewViewLayout2:
                param.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                param.width = getPreviewWidthLimit();
                break;
            case R.id.editPreviewViewLayout3:
                param.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                param.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                break;
            default:
                break;
        }
        editText.setLayoutParams(param);
        editText.invalidate();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task also records the mode as current, so currentBgLayout changes
                // only after this delay.
                if (currentBgLayout != layout) {
                    currentBgLayout = layout;
                }
                FrameLayout.LayoutParams previewTextParams = (FrameLayout.LayoutParams) previewText.getLayoutParams();
                int editHeight = editText.getHeight();
                int editWidth = editText.getWidth();
                previewTextParams.height = editHeight;
                previewTextParams.width = editWidth;
                switch (layout) {
                    case R.id.text_sign_bg_layout:
                    case R.id.editPreviewViewLayout2: {
                        previewTextParams.height = editHeight;
                        previewTextParams.width = editWidth;
                        // 根据手机可编辑区域最大高度 ，调节距离中间的偏移量
                        if ((legacyColorPicker != null && legacyColorPicker.isShowing())
                            || ((bgPopup != null) && (bgPopup.isShowing()))) {
                            // Only while a landscape panel is open is the backdrop pushed down to
                            // centre in the space above the panel, using the edit box height and
                            // the same fallback height as the panel code.
                            float previewLandHeight = selectFilterPrefs.getFloat("previewLandHeight", 0);
                            if (previewLandHeight == 0) {
                                Point displaySize = EditUtilities.getDisplaySize(EditTextSignActivity.this);
                                previewLandHeight = Math.min(displaySize.x, displaySize.y) - getStatusBarHeight();
                                selectFilterPrefs.edit().putFloat("previewLandHeight", previewLandHeight);
                            }
                            int w = 0;
                            if (legacyColorPicker != null && legacyColorPicker.isShowing()) {
                                w = legacyColorPicker.getPanelHeight();
                            } else if ((bgPopup != null) && (bgPopup.isShowing())) {
                                w = bgPopup.getContentHeight();
                            }
                            float surplusHeight = previewLandHeight - w;
                            int offset = (int) ((surplusHeight - editText.getHeight()) / 2.0f);
                            previewTextParams.gravity = Gravity.CENTER_HORIZONTAL;
                            previewTextParams.topMargin = offset;
                        }
                        break;
                    }
                    case R.id.editPreviewViewLayout3: {
                        previewTextParams.width = editWidth;
                        // In mode 3 the backdrop keeps the edit box width but spans the full image
                        // height from getFrameHeightForLayout.
                        previewTextParams.height = getFrameHeightForLayout();
                        if (((legacyColorPicker != null) && (legacyColorPicker.isShowing()))
                            || ((bgPopup != null) && (bgPopup.isShowing()))) {
                            previewTextParams.gravity = Gravity.CENTER;
                            previewTextParams.topMargin = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                previewText.setLayoutParams(previewTextParams);
                previewText.invalidate();
            }
        }, 100);
    }

    /**
     * Backdrop alpha change coming from the background panel.
     */
    @Override
    public void onAlphaChanged(int alpha) {
        setPreviewAlpha(alphaOffset(alpha));
        previewText.invalidate();
    }

    /**
     * Fills the edit box with one EXIF value per line, in the order stored in the sort config.
     * When the sort setting is off, or no list was stored, the default key order is saved and the
     * setting is switched on.
     */
    public void exifInfoClick(View view) {
        /** 拾取能取到的exif信息 */
        String editFilePath = EditUtilities.getFilePath(this, EditParams.getInstance().getCurrentImage());
        ArrayList<String> exifSortList;

        /** 判断是否有配置文件如果不存在则使用默认配置 */
        if (getApp().getPreference().getBoolean("setting.exif.sort")) {
            // A config whose file is missing or unreadable still comes back non-null, so the null
            // check on its list decides whether the defaults are used.
            ExifSortConfig config = this.loadExifSortConfig();
            if (config != null && config.exifSortList != null) {
                exifSortList = config.exifSortList;
            } else {
                ExifSortConfig newConfig = new ExifSortConfig();
                newConfig.exifSortList = new ArrayList<>(Arrays.asList(PhotoInfoSettingsFragment.EXIF_SORT_KEYS));
                exifSortList = newConfig.exifSortList;
                saveExifSortConfig(newConfig);
                getApp().getPreference().setBoolean("setting.exif.sort", true);
            }
        } else {
            ExifSortConfig newConfig = new ExifSortConfig();
            newConfig.exifSortList = new ArrayList<>(Arrays.asList(PhotoInfoSettingsFragment.EXIF_SORT_KEYS));
            exifSortList = newConfig.exifSortList;
            saveExifSortConfig(newConfig);
            getApp().getPreference().setBoolean("setting.exif.sort", true);
        }
        // The file is read once, before the loop, and each key is looked up in the result.
        ExifValues values = readExifValues(editFilePath);

        int checkedCount = 0;
        String result = "";
        for (String sortKey : exifSortList) {
            // Each key enabled in the default preferences (enabled when unset) adds one to the
            // line count, even if its value turns out to be "-" and is left out.
            if (PreferenceManager.getDefaultSharedPreferences(EditTextSignActivity.this).getBoolean(sortKey, true)) {
                checkedCount++;
                String value = values.getValue(sortKey);
                if (!"-".equals(value)) {
                    if (value.length() > maxSingleLength && maxSingleLength > 3) {
                        value = value.substring(0, maxSingleLength - 3) + "...";
                    }
                }
                // The first non-"-" value starts the text without a newline, and later values are
                // prefixed with one.
                if ("".equals(result)) {
                    result = result + (("-".equals(value)) ? "" : value);
                } else {
                    result = result + (("-".equals(value)) ? "" : "\n" + value);
                }
            }
        }
        // 根据最大长度设置长度限制,预防换行时文字超长
        if (checkedCount != 0) {
            // Allows every counted line at full length plus the newlines between them, e.g. 3
            // lines with a maximum of 30 gives 30 × 3 + 2 = 92.
            InputFilter[] filters = { new InputFilter.LengthFilter(maxSingleLength * checkedCount + checkedCount - 1) };
            editText.setFilters(filters);
        }
        // setText fires the TextWatcher, which replaces this filter with the per-line limit for
        // the cursor position.
        editText.setText(result);
        Editable etext = EditTextSignActivity.this.editText.getText();
        if (etext instanceof Spannable) {
            Spannable spanText = (Spannable) etext;
            Selection.setSelection(spanText, etext.length());
        }
        onLayoutChanged(currentBgLayout);
    }

    private static final String EXIF_SORT_CONFIG_FILE = "exif_sort_config_name";

    /**
     * Reads the serialized EXIF order. It locks on the string constant, and a missing or
     * unreadable file gives a fresh ExifSortConfig.
     */
    public ExifSortConfig loadExifSortConfig() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        ExifSortConfig config = null;
        synchronized (EXIF_SORT_CONFIG_FILE) {
            try {
                fis = openFileInput(EXIF_SORT_CONFIG_FILE);
                ois = new ObjectInputStream(fis);
                config = (ExifSortConfig) ois.readObject();
            } catch (FileNotFoundException e) {
                AppLogger.info(TAG, "file not found");
                config = new ExifSortConfig();

            } catch (ClassNotFoundException e) {
                AppLogger.errorWithCause(TAG, "classnot found", e);
                config = new ExifSortConfig();

            } catch (IOException e) {
                AppLogger.errorWithCause(TAG, "io exception", e);
                config = new ExifSortConfig();

            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (ois != null) {
                        ois.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return config;
    }

    /**
     * Serializes the EXIF order under the fixed file name. Failures are only logged.
     */
    public void saveExifSortConfig(ExifSortConfig config) {
        synchronized (this) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;

            try {
                fos = openFileOutput(EXIF_SORT_CONFIG_FILE, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(config);
                oos.close();
            } catch (Exception e) {
                AppLogger.errorWithCause(TAG, "save error", e);
            } finally {
                try {
                    if (oos != null) {
                        oos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The shadow flag from the background panel is passed as useLayer, which selects the layered
     * drawable for the flat fill.
     */
    @Override
    public void onColorChanged(int color, int paint, boolean shadow) {
        previewText.setBackgroundDrawable(createBackgroundDrawable(color, paint, shadow));
        previewText.invalidate();
    }

    /**
     * Text alpha change coming from the colour panel, shown on the EditText only.
     */
    @Override
    public void onAlphaChanged2(int alpha) {
        setEditAlpha(alphaOffset(alpha));
    }

    /**
     * Handles every button. Background and colour buttons set their flag and open the panel; the
     * align button advances the cycle; clear empties the text; font opens the dialog; confirm
     * saves the sign; cancel records a cancel and closes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bgRl:
            case R.id.bg_btn:
                bgPanelOpen = true;
                refreshPopups();
                break;
            case R.id.colorRl:
            case R.id.color_btn:
                colorPanelOpen = true;
                refreshPopups();
                break;
            case R.id.align_right_r:
            case R.id.align_right_btn: {
                alignIndex++;
                setAlignment(alignIndex);
                break;
            }
            case R.id.clear_text_btn:
                clearText();
                break;
            case R.id.fontRl:
            case R.id.font_btn:
                showFontDialog();
                break;
            case R.id.confirm_btn: {
                // Confirm refuses to add a sign once 20 or more names are stored (more than 19),
                // showing the limit message instead.
                String imageNames = prefs.getString("SIGN_IMAGE_NAMES", "");
                if (!"".equals(imageNames)) {
                    String[] signImageNames;
                    if (imageNames.contains(",")) {
                        signImageNames = imageNames.split(",");
                    } else {
                        signImageNames = new String[1];
                        signImageNames[0] = imageNames;
                    }
                    if (signImageNames.length > 19) {
                        showAlert(R.string.msg_limit_2);
                        return;
                    }
                }
                // Prevents a second save from a repeated tap before the activity has finished.
                if (isSaving) return;
                isSaving = true;
                syncConfigFromEdit();
                // Empty text closes without saving. An edited sign whose config equals the one
                // loaded closes without writing new files.
                if (!TextUtils.isEmpty(this.textConfig.content)) {
                    if (savedConfig != null && savedConfig.isEquals(this.textConfig)) {
                        finish();
                        return;
                    }
                    saveSignImage();
                }
                finish();
                break;
            }
            case R.id.cancel_btn: {
                // Records the cancel in the shared preferences file for the caller to read.
                selectFilterPrefs.edit().putBoolean("isEditTextSignCancel", true).commit();
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * On a real orientation change it marks the layout for redoing. If the keyboard is up it hides
     * it and shows it again 500 ms later so it reappears in the new orientation. Open panels are
     * rebuilt for the new orientation, and in portrait the landscape-only offsets are removed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, TAG + ".onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (currentOrientation != newConfig.orientation) {
            currentOrientation = newConfig.orientation;
            relayoutPending = true;
            // The keyboard state is reset either way so that MRelativeLayout re-detects it in the
            // new orientation.
            if (keyboardLayout.isKeyboardShown()) {
                InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                keyboardLayout.resetKeyboardState();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.showSoftInput(editText, 0);
                    }
                }, 500);
            } else {
                keyboardLayout.resetKeyboardState();
            }
        }
        if (bgPanelOpen || colorPanelOpen) {
            refreshPopups();
        }
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout.LayoutParams previewTextParams = (FrameLayout.LayoutParams) previewText.getLayoutParams();
            previewTextParams.gravity = Gravity.CENTER;
            previewTextParams.topMargin = 0;
            previewText.setLayoutParams(previewTextParams);
            FrameLayout.LayoutParams editTextParams = (FrameLayout.LayoutParams) editText.getLayoutParams();
            editTextParams.gravity = Gravity.CENTER;
            editTextParams.topMargin = 0;
            editText.setLayoutParams(editTextParams);
        }

    }

    /**
     * Holds the strings read from EXIF. getValue maps each preference key to its trimmed field,
     * maps a null field to "-" (which callers leave out), and maps an unknown key to "".
     */
    class ExifValues {
        String modelName = "";
        String lensInfo = "";
        String shutterSpeed = "";
        String focalLength = "";
        String iso = "";
        String exposure = "";
        String shootMode = "";
        String whiteBalance = "";
        String aperture = "";

        public String getValue(String key) {
            String value = "";
            switch (key) {
                case "setting.exif.model.name":
                    value = (modelName == null ? "-" : modelName.trim());
                    break;
                case "setting.exif.lens.info":
                    value = (lensInfo == null ? "-" : lensInfo.trim());
                    break;
                case "setting.exif.shutter":
                    value = (shutterSpeed == null ? "-" : shutterSpeed.trim());
                    break;
                case "setting.exif.focal":
                    value = (focalLength == null ? "-" : focalLength.trim());
                    break;
                case "setting.exif.aperture":
                    value = (aperture == null ? "-" : aperture.trim());
                    break;
                case "setting.exif.exposure":
                    value = (exposure == null ? "-" : exposure.trim());
                    break;
                case "setting.exif.iso":
                    value = (iso == null ? "-" : iso.trim());
                    break;
                case "setting.exif.photo.mode":
                    value = (shootMode == null ? "-" : shootMode.trim());
                    break;
                case "setting.exif.white.balance":
                    value = (whiteBalance == null ? "-" : whiteBalance.trim());
                    break;
                default:
                    value = "";
                    break;
            }
            return value;
        }
    }



    /**
     * Replaces the text with the formatted shooting date, moves the cursor to the end and resizes
     * the backdrop. An empty date string clears the text.
     */
    public void shootingDateClick(View view) {
        String editFilePath = EditUtilities.getFilePath(this, EditParams.getInstance().getCurrentImage());
        String dateValue = getShootingDateText(editFilePath);
        editText.setText(dateValue);
        Editable etext = editText.getText();
        if (etext instanceof Spannable) {
            Spannable spanText = (Spannable) etext;
            Selection.setSelection(spanText, etext.length());
        }
        onLayoutChanged(currentBgLayout);
    }

    /**
     * A tap on the root view closes the screen when nothing is typed; otherwise it only hides the
     * keyboard.
     */
    public void shootViewCilck(View view) {
        if (view.getId() == R.id.edittext_activity_rl) {
            if (TextUtils.isEmpty(editText.getText().toString())) {
                finish();
            } else {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Modal dark dialog with a single OK button. It cannot be dismissed by back or an outside tap.
     */
    public void showAlert(int stringId) {
        String message = getResources().getString(stringId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.show();
        Utilities.setDefaultDialogFontSize(dialog);
    }

    /**
     * Maps the state codes reported by MRelativeLayout to a fixed set of visibilities for the
     * toolbar, the confirm button and the bottom bar. Any code other than the two handled ones
     * hides the toolbar, shows the bottom bar and leaves the confirm button as it was.
     */
    @Override
    public void onKeyboardStateChanged(int oldHeight) {
        switch (oldHeight) {
            case -2:
                toolbarLayout.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                setBottomBarVisibility(View.VISIBLE);
                break;
            case -3:
                toolbarLayout.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                setBottomBarVisibility(View.INVISIBLE);
                break;
            default:
                toolbarLayout.setVisibility(View.INVISIBLE);
                setBottomBarVisibility(View.VISIBLE);
                break;
        }
    }
}
