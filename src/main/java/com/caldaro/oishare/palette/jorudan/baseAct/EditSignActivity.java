/*
 * Runs a screen where the user draws a hand-written sign on a square HandSignSurfaceView, sets its
 * pen width, opacity and colour, and saves it. onCreate reads the display size, an optional
 * background bitmap and the sign name from the intent, and loads a serialized HandSignConfig from
 * private storage into savedConfig. Each time the window gains focus, startDrawSurface rebuilds
 * the surface after a short delay, sized to the background view, and applies the stored width,
 * colour and alpha. Pausing, losing focus and rotating copy the live settings back into
 * savedConfig. Saving compares savedConfig with the loaded snapshot in previousConfig and writes
 * the image and config only when something changed.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import base.BaseActivity;
import app.filter.EditUtilities;
import app.util.AppLogger;
import app.util.Utilities;

import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.config.HandSignConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the click listener for the tool-bar rows, tool buttons and colour swatches, and
 * the change listener for both seek bars; the background, save and cancel buttons use
 * ButtonClickListener instead.
 */
public class EditSignActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    private static final String LOG_TAG = "EditSignActivity";

    /**
     * The four tool-bar rows are found in bindViews, which sets each one's height to 48dp and
     * routes its clicks to onClick.
     */
    private RelativeLayout penToolLayout;
    private RelativeLayout fillToolLayout;
    private RelativeLayout textToolLayout;
    private RelativeLayout saveButtonLayout;
    /**
     * Holds the "edit_sign" preferences: the cached line-width magnify, the comma-separated list
     * of saved sign names and the flags written after a save; assigned in onCreate before any
     * reader runs.
     */
    private SharedPreferences prefs;

    /**
     * Has the same value as View.VISIBLE; onClick uses it when the fill tool shows the tool panel.
     */
    private static final int VIEW_VISIBLE = 0;

    /**
     * Side length in pixels of the square drawing surface. onCreate sets it to the shorter display
     * side, and each startDrawSurface replaces it with the shorter side of the background image
     * view.
     */
    private int dispSize;
    /**
     * The dispSize in force before the latest rebuild; scalePaths uses the pair to rescale strokes
     * after a rotation, and saveHandSign saves at the larger of the two.
     */
    private int beforeDispSize;
    /**
     * Starts as the intent extra "handSignImageName"; the text after its first underscore keys the
     * path and config files. It is replaced by the surface's preview name after every rebuild,
     * clear and save.
     */
    private String signImageName;

    /**
     * Base stroke width; it is multiplied by calcLineWidthMagnify to give the width passed to the
     * surface constructor.
     */
    private float lineWidthMag = 5;
    /**
     * Toggled by the background flag button and reapplied to each new surface, so the mode
     * survives a rebuild.
     */
    private boolean isImageMode = false;

    /**
     * Either "handSignConfig_" plus the sign name suffix, or empty when there is no config to
     * load.
     */
    private String configFileName;
    private HandSignSurfaceView surfaceView;
    /**
     * Copy of alpha, colour, text size and path count as loaded, or null when nothing was loaded.
     * The save button compares savedConfig against it to skip unchanged signs.
     */
    private HandSignConfig previousConfig;
    /**
     * Working settings; captureConfig and the path listener keep it current, and saveConfig
     * serializes it.
     */
    private HandSignConfig savedConfig;
    private boolean isFirstSetup = true;
    private List colorIds;
    /**
     * Decoded from the private file "handSignBackgroundBmp"; stays null when that file cannot be
     * read.
     */
    private Bitmap backgroundBitmap;
    private TextView guideView;
    /**
     * Copy of the surface's path list taken on the first setup; cancel and back put it back on the
     * surface before finishing.
     */
    private ArrayList initialPaths;
    private TextView saveButton;
    /**
     * Set while a rebuild is pending so that overlapping calls to startDrawSurface return early
     * and onClick ignores input.
     */
    private boolean isSetupRunning;
    /**
     * Last focus state seen by onWindowFocusChanged; onConfigurationChanged rebuilds only while
     * focused, because gaining focus triggers its own rebuild.
     */
    private boolean hasWindowFocus = true;

    /**
     * Set by cancel and back so that onPause and focus loss do not copy the abandoned state into
     * savedConfig.
     */
    private boolean isExiting = false;
    /**
     * Blocks a second save, and blocks cancel, once a save has begun.
     */
    private boolean isSaving = false;

    /**
     * Passes the value through EditUtilities.toAlpha and sets the result on the surface. It does
     * nothing until startDrawSurface has created a surface.
     */
    private void applyLineAlpha(int seekBarProgress) {
        if (surfaceView == null) {
            return;
        }
        int alpha100 = EditUtilities.toAlpha(seekBarProgress);
        surfaceView.setLineAlpha(alpha100);
    }

    /**
     * Forwards the value unchanged to applyColorToSign, which uses it directly as a colour int.
     */
    private void applyLineColor(int colorResId) {
        applyColorToSign(colorResId);
    }

    /**
     * The swatch views carry their drawable id as view id, so this switch maps a clicked swatch to
     * its colour resource and applies it. Any other id returns without changing the colour.
     */
    private void selectColorById(int id) {
        // Every case overwrites this value, and the default branch returns, so 0 is never applied.
        int color = 0;
        Resources res = getResources();
        switch (id) {
            case 2131232836:
                color = res.getColor(2131099777, null);
                break;
            case 2131232837:
                color = res.getColor(2131099780, null);
                break;
            case 2131232838:
                color = res.getColor(2131099781, null);
                break;
            case 2131232839:
                color = res.getColor(2131099782, null);
                break;
            case 2131232840:
                color = res.getColor(2131099783, null);
                break;
            case 2131232841:
                color = res.getColor(2131099784, null);
                break;
            case 2131232842:
                color = res.getColor(2131099785, null);
                break;
            case 2131232843:
                color = res.getColor(2131099787, null);
                break;
            case 2131232844:
                color = res.getColor(2131099786, null);
                break;
            case 2131232845:
                color = res.getColor(2131099792, null);
                break;
            case 2131232846:
                color = res.getColor(2131099793, null);
                break;
            case 2131232847:
                color = res.getColor(2131099796, null);
                break;
            case 2131232848:
                color = res.getColor(2131099798, null);
                break;
            case 2131232849:
                color = res.getColor(2131099799, null);
                break;
            case 2131232850:
                color = res.getColor(2131099801, null);
                break;
            case 2131232851:
                color = res.getColor(2131099803, null);
                break;
            case 2131232853:
                color = res.getColor(2131099805, null);
                break;
            case 2131232854:
                color = res.getColor(2131099806, null);
                break;
            case 2131232855:
                color = res.getColor(2131099807, null);
                break;
            case 2131232856:
                color = res.getColor(2131099808, null);
                break;
            case 2131232857:
                color = res.getColor(2131099809, null);
                break;
            case 2131232858:
                color = res.getColor(2131099810, null);
                break;
            case 2131232859:
                color = res.getColor(2131099811, null);
                break;
            case 2131232860:
                color = res.getColor(2131099813, null);
                break;
            case 2131232861:
                color = res.getColor(2131099814, null);
                break;
            case 2131232862:
                color = res.getColor(2131099816, null);
                break;
            case 2131232863:
                color = res.getColor(2131099819, null);
                break;
            case 2131232864:
                color = res.getColor(2131099818, null);
                break;
            default:
                return;
        }
        applyColorToSign(color);
    }

    /**
     * Sets the stroke width on the surface, or does nothing before a surface exists.
     */
    private void applyLineWidth(float strokeWidth) {
        if (surfaceView == null) {
            return;
        }
        surfaceView.setLineWidth(strokeWidth);
    }

    /**
     * Removes all drawn paths from the surface; the guide text and file names are handled by
     * onClick.
     */
    private void resetSignView() {
        if (surfaceView == null) {
            return;
        }
        surfaceView.clearPaths();
    }

    /**
     * Maps an opacity percentage in 10..100 to seek bar progress in 0..90; for example, 55 gives
     * 45.
     */
    private static final int toAlphaProgress(final int alpha100) {
        return alpha100 - 10;
    }

    /**
     * Maps seek bar progress back to an opacity percentage, so progress 0 gives 10 and progress 90
     * gives 100. The opacity therefore never drops below 10.
     */
    private static final int toAlpha(final int seekBarProgress) {
        return seekBarProgress + 10;
    }

    /**
     * Rebuilds the drawing surface: it releases and removes the old one, then after a delay
     * creates a new surface sized to the background view, restores settings and rescales the
     * strokes. It is called when focus is gained and after a rotation.
     */
    private void startDrawSurface() {
        if (isSetupRunning) {
            return;
        }
        isSetupRunning = true;
        final FrameLayout signLayout = (FrameLayout) findViewById(R.id.signView);
        if (surfaceView != null) {
            // The old surface is released before its view is detached, so it does not outlive the
            // layout that held it.
            surfaceView.release();
        }
        signLayout.removeAllViews();

        // Listeners and colour swatches must be added only once, so bindViews runs only on the
        // first setup.
        if (isFirstSetup) {
            bindViews();
        }

        // The Handler is bound to the calling UI thread, so the posted runnable touches views on
        // that thread. The worker thread only posts it, and the 400 ms delay gives the background
        // view time to be measured.
        final Handler mHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        ImageView backImage = (ImageView) findViewById(R.id.backGround);
                        // The previous size is kept so that scalePaths can map strokes from the
                        // old square to the new one.
                        beforeDispSize = dispSize;
                        final int left = backImage.getWidth();
                        final int top = backImage.getHeight();
                        // Uses the shorter side of the background view; for example, a 1080x1500
                        // view gives dispSize 1080.
                        if (left < top) {
                            dispSize = left;
                        }
                        else {
                            dispSize = top;
                        }
                        AppLogger.verbose(LOG_TAG, " drawSurfaceView()   beforeDispSize = " + beforeDispSize + "   dispSize = " + dispSize);
                        // A config with no stored size takes the current one, so the first-setup
                        // scalePaths call below scales 1:1.
                        if (savedConfig.dispSize == 0) {
                            savedConfig.dispSize = dispSize;
                        }

                        // textSize is in seek bar units (1..10) and is multiplied by the screen
                        // magnify to get pixels.
                        float signLineWidth = savedConfig.textSize * calcLineWidthMagnify();
                        float signLineColorId = savedConfig.color;
                        int signAlpha100 = savedConfig.alpha100;

                        final FrameLayout layout = (FrameLayout) findViewById(R.id.signView);
                        final ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(dispSize, dispSize);
                        String signImagePath = "";
                        // Keeps only the text after the first underscore; for example, "sign_3"
                        // gives "handSignPath_3". A name with no underscore gives indexOf -1 + 1 =
                        // 0, so the whole name is kept. An empty name passes an empty path.
                        if (!"".equals(signImageName)) {

                            String nameOnly = signImageName.substring(signImageName.indexOf("_") + 1);

                            signImagePath = "handSignPath_" + nameOnly ;
                        }
                        surfaceView = new HandSignSurfaceView(EditSignActivity.this, dispSize, (calcLineWidthMagnify() * lineWidthMag), signImagePath);
                        // Keeps savedConfig.pathCount equal to the surface's stroke count; the
                        // save button compares that count to detect edits.
                        surfaceView.setPathChangeListener(new HandSignSurfaceView.PathChangeListener() {
                            @Override
                            public void onPathsChanged(final int pathCount) {
                                savedConfig.pathCount = pathCount;
                            }
                        });
                        layout.addView(surfaceView, param);
                        // Adopts the surface's own preview name, so the config file name below
                        // matches the files the surface uses.
                        signImageName = surfaceView.getSignPreviewName();
                        configFileName = "handSignConfig_" + signImageName.substring(signImageName.indexOf("_") + 1);

                        // Padding is one twentieth of the square; for example, 1080 gives 54.
                        final int padding = dispSize / 20;
                        final TextView textView = updateGuideText(dispSize, padding);
                        // The guide text is shown only while the sign has no strokes.
                        if (surfaceView.getPaths() == null || surfaceView.getPaths().size() < 1) {
                            // The guide view object is reused across rebuilds; removing it first
                            // lets it be added again without a duplicate-parent error.
                            layout.removeView(guideView);
                            layout.addView(guideView);
                        }

                        surfaceView.setGuideView(textView);
                        applyLineWidth(signLineWidth);
                        applyLineColor((int) signLineColorId);
                        applyLineAlpha(signAlpha100);

                        // After a rotation, strokes are scaled from the previous square to the new
                        // one. On the first setup, the untouched path list is copied for cancel
                        // and then scaled from the stored size to the current one.
                        if (!isFirstSetup) {
                            surfaceView.scalePaths(beforeDispSize, dispSize);
                        }
                        else {
                            initialPaths = new ArrayList(surfaceView.getPaths());
                            surfaceView.scalePaths(savedConfig.dispSize, dispSize);
                        }
                        applyBackground(backgroundBitmap);
                        surfaceView.setImageMode(isImageMode);

                        // Both flags are cleared only at the end of a rebuild, so onClick stays
                        // disabled until the new surface is ready.
                        isFirstSetup = false;
                        isSetupRunning = false;
                    }
                }, 400);
            }
        }).start();
    }

    // Drawable ids of the colour swatches, in display order
    private List createColorIds() {
        // This order sets the left-to-right order of swatches in colorsLayout. Each of the 28 ids
        // has a matching case in selectColorById.
        List colorIds = new ArrayList();
        colorIds.add(2131232862);
        colorIds.add(2131232845);
        colorIds.add(2131232837);
        colorIds.add(2131232843);
        colorIds.add(2131232841);
        colorIds.add(2131232844);
        colorIds.add(2131232863);
        colorIds.add(2131232840);
        colorIds.add(2131232854);
        colorIds.add(2131232858);
        colorIds.add(2131232855);
        colorIds.add(2131232856);
        colorIds.add(2131232848);
        colorIds.add(2131232859);
        colorIds.add(2131232842);
        colorIds.add(2131232847);
        colorIds.add(2131232857);
        colorIds.add(2131232861);
        colorIds.add(2131232851);
        colorIds.add(2131232838);
        colorIds.add(2131232836);
        colorIds.add(2131232860);
        colorIds.add(2131232849);
        colorIds.add(2131232864);
        colorIds.add(2131232846);
        colorIds.add(2131232850);
        colorIds.add(2131232853);
        colorIds.add(2131232839);
        return colorIds;
    }

    /**
     * Each swatch's view id is set to its drawable id, which lets onClick's default branch pass
     * v.getId() straight to selectColorById.
     */
    private ImageView createColorSwatch(final int colorResId) {
        float density = getResources().getDisplayMetrics().density;
        int width = getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE).getInt("dispWidth", 0);

        ImageView image = new ImageView(this);
        image.setId(colorResId);
        image.setImageResource(colorResId);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(param);
        image.setOnClickListener(this);

        return image;
    }

    /**
     * Reads savedConfig from configFileName, synchronized on the activity like saveConfig. If the
     * name is empty or reading fails for any caught reason, it falls back to a default config with
     * previousConfig null, so a later save always writes.
     */
    private void loadConfig() {
        synchronized (EditSignActivity.this) {
            FileInputStream in = null;
            ObjectInputStream ois = null;
            try {
                if (!"".equals(configFileName)) {
                    in = openFileInput(configFileName);
                    ois = new ObjectInputStream(in);

                    savedConfig = (HandSignConfig) ois.readObject();
                    // The snapshot copies alpha, colour, text size and path count but not
                    // dispSize, because only those four fields are compared on save.
                    previousConfig = new HandSignConfig();
                    previousConfig.alpha100 = savedConfig.alpha100;
                    previousConfig.color = savedConfig.color;
                    previousConfig.textSize = savedConfig.textSize;
                    previousConfig.pathCount = savedConfig.pathCount;
                }
                else {
                    savedConfig = new HandSignConfig();
                    previousConfig = null;
                }
            }
            catch (FileNotFoundException e) {
                AppLogger.info(LOG_TAG, "file not found");
                savedConfig = new HandSignConfig();
                previousConfig = null;
            }
            catch (ClassNotFoundException e) {
                AppLogger.errorWithCause(LOG_TAG, "classnot found", e);
                savedConfig = new HandSignConfig();
                previousConfig = null;
            }
            catch (IOException e) {
                AppLogger.errorWithCause(LOG_TAG, "io exception", e);
                savedConfig = new HandSignConfig();
                previousConfig = null;
            }
            finally {
                // Closing failures in the finally block are caught here, so they never replace the
                // loaded or default config.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (ois != null) {
                        ois.close();
                    }
                }
                catch (Exception e) {
                    // closing failures are ignored
                }
            }
        }
    }

    /**
     * Returns the factor that turns seek bar widths into pixels: the shorter display side divided
     * by 320. It is computed once and cached in prefs together with a root key of 320.
     */
    private float calcLineWidthMagnify() {
        int lineWidthMagRootKey = prefs.getInt("line_width_mag_root_key", 320);
        float magnify = 1.0f;

        // On the very first call the root key defaults to 320 but no magnify is stored, so the
        // else branch computes and caches one.
        if (prefs.contains("sign_line_width_mag") && lineWidthMagRootKey == 320) {
            magnify = prefs.getFloat("sign_line_width_mag", 1.0f);
        }
        else {
            Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            readDisplaySize(disp, point);
            int width = point.x;
            int height = point.y;
            int magnifyingSize = 0;
            if (width > height) {
                magnifyingSize = height;
            }
            else {
                magnifyingSize = width;
            }

            float BASE_LCD_SIZE = 320.0f;
            // For example, a 1080x1920 display gives 1080 / 320 = 3.375.
            magnify = magnifyingSize / BASE_LCD_SIZE;

            SharedPreferences.Editor edit = prefs.edit();
            edit.putFloat("sign_line_width_mag", magnify);
            edit.putInt("line_width_mag_root_key", (int) BASE_LCD_SIZE);
            edit.commit();
        }
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "hand-sign magnify : " + magnify);
        }

        return magnify;
    }

    /**
     * Finds the tool views and wires their clicks, sizes the tool-bar rows, configures both seek
     * bars from savedConfig and fills the colour panel. savedConfig must already be set, which
     * onCreate guarantees.
     */
    private void bindViews() {
        penToolLayout = (RelativeLayout) findViewById(R.id.penToolLayout);
        fillToolLayout = (RelativeLayout) findViewById(R.id.fillToolLayout);
        textToolLayout = (RelativeLayout) findViewById(R.id.textToolLayout);
        saveButtonLayout = (RelativeLayout) findViewById(R.id.layoutRedoSign);

        textToolLayout.setOnClickListener(this);
        fillToolLayout.setOnClickListener(this);
        penToolLayout.setOnClickListener(this);
        saveButtonLayout.setOnClickListener(this);

        float toolBarHeight = 48;
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) penToolLayout.getLayoutParams();
        // A 48dp bar becomes 144 px on a density-3 screen; the same height is applied to all four
        // rows.
        layoutParams.height = (int) (toolBarHeight * density);
        penToolLayout.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) fillToolLayout.getLayoutParams();
        layoutParams.height = (int) (toolBarHeight * density);
        fillToolLayout.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) textToolLayout.getLayoutParams();
        layoutParams.height = (int) (toolBarHeight * density);
        textToolLayout.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) saveButtonLayout.getLayoutParams();
        layoutParams.height = (int) (toolBarHeight * density);
        saveButtonLayout.setLayoutParams(layoutParams);

        LinearLayout optionPanel = (LinearLayout) findViewById(R.id.colorOptionLayout);
        RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) optionPanel.getLayoutParams();
        optionPanel.setLayoutParams(panelParams);

        findViewById(R.id.btnSize).setOnClickListener(this);
        findViewById(R.id.btnAlpha).setOnClickListener(this);
        findViewById(R.id.btnColor).setOnClickListener(this);
        findViewById(R.id.btnClear).setOnClickListener(this);
        findViewById(R.id.btnOption).setOnClickListener(this);
        findViewById(R.id.btnText).setOnClickListener(this);

        float textSize = savedConfig.textSize;
        int alpha100 = savedConfig.alpha100;

        // each seek bar is shifted by one pixel and back to force a relayout
        SeekBar threeDisplaySeekBar = (SeekBar) findViewById(R.id.penSize_seekBar);
        if (threeDisplaySeekBar != null) {
            threeDisplaySeekBar.setProgressDrawable(getResources().getDrawable(2131232809));
            threeDisplaySeekBar.setOnSeekBarChangeListener(this);
            // With a maximum of 9 and progress textSize - 1, the pen size runs from 1 to 10; the
            // float text size is truncated by the cast.
            threeDisplaySeekBar.setMax(9);
            threeDisplaySeekBar.setProgress((int) textSize - 1);
            threeDisplaySeekBar.layout(threeDisplaySeekBar.getLeft() - 1, threeDisplaySeekBar.getTop(), threeDisplaySeekBar.getRight(), threeDisplaySeekBar.getBottom());
            threeDisplaySeekBar.layout(threeDisplaySeekBar.getLeft() + 1, threeDisplaySeekBar.getTop(), threeDisplaySeekBar.getRight(), threeDisplaySeekBar.getBottom());
        }

        threeDisplaySeekBar = (SeekBar) findViewById(R.id.alpha_seekBar);
        if (threeDisplaySeekBar != null) {
            threeDisplaySeekBar.setProgressDrawable(getResources().getDrawable(2131232809));
            threeDisplaySeekBar.setOnSeekBarChangeListener(this);
            // Progress 0..90 covers opacity 10..100 through toAlphaProgress and toAlpha.
            threeDisplaySeekBar.setMax(90);
            threeDisplaySeekBar.setProgress(toAlphaProgress(alpha100));
            threeDisplaySeekBar.layout(threeDisplaySeekBar.getLeft() - 1, threeDisplaySeekBar.getTop(), threeDisplaySeekBar.getRight(), threeDisplaySeekBar.getBottom());
            threeDisplaySeekBar.layout(threeDisplaySeekBar.getLeft() + 1, threeDisplaySeekBar.getTop(), threeDisplaySeekBar.getRight(), threeDisplaySeekBar.getBottom());
        }

        LinearLayout colorPanel = (LinearLayout) findViewById(R.id.colorsLayout);
        colorIds = createColorIds();

        // One swatch is appended per id, in the order createColorIds returns them.
        for (int i = 0; i < colorIds.size(); i++) {
            colorPanel.addView(createColorSwatch(((Integer) colorIds.get(i)).intValue()));
        }
    }

    /**
     * Fills point with the display size by calling Display.getSize(Point) through reflection. If
     * that method is missing, it uses getWidth and getHeight instead. For other failures it only
     * logs, leaving point unchanged.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void readDisplaySize(Display disp, final Point point) {
        try {
            Class displayClass = Class.forName("android.graphics.Point");
            Method method = Display.class.getMethod("getSize", new Class[]
                    {displayClass});
            method.invoke(disp, point);
        }
        catch (NoSuchMethodException e) {
            point.x = disp.getWidth();
            point.y = disp.getHeight();
        }
        catch (ClassNotFoundException e) {
            AppLogger.errorWithCause(LOG_TAG, "ClassNotFoundException", e);
        }
        catch (IllegalArgumentException e) {
            AppLogger.errorWithCause(LOG_TAG, "IllegalArgumentException", e);
        }
        catch (IllegalAccessException e) {
            AppLogger.errorWithCause(LOG_TAG, "IllegalAccessException", e);
        }
        catch (InvocationTargetException e) {
            AppLogger.errorWithCause(LOG_TAG, "InvocationTargetException", e);
        }
    }

    /**
     * Serializes savedConfig to configFileName in private storage, synchronized with loadConfig. A
     * write failure is logged, and the streams are closed before returning. Exceptions thrown
     * while closing fall through to the outer catch and are ignored.
     */
    private void saveConfig() {
        FileOutputStream out = null;
        ObjectOutputStream oos = null;
        try {
            synchronized (EditSignActivity.this) {
                try {
                    out = openFileOutput(configFileName, MODE_PRIVATE);
                    oos = new ObjectOutputStream(out);
                    oos.writeObject(savedConfig);
                }
                catch (Exception e) {
                    AppLogger.errorWithCause(LOG_TAG, "save error", e);
                    if (oos != null) {
                        oos.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    return;
                }

                oos.close();
                if (out != null) {
                    out.close();
                }
            }
        }
        catch (Exception e) {
            // closing failures are ignored
        }
    }

    /**
     * Does the same as captureConfig and also writes the config file; saveHandSign calls it only
     * after the image saved successfully.
     */
    private void commitConfigAndSave() {
        if (surfaceView == null) {
            return;
        }
        surfaceView.savePaths();
        int currentRed = Color.red(surfaceView.getLineColor());
        int currentBlue = Color.blue(surfaceView.getLineColor());
        int currentGreen = Color.green(surfaceView.getLineColor());
        // Rebuilding the colour from its red, green and blue parts drops the alpha channel; for
        // example, 0x80FF0000 becomes 0xFFFF0000. Opacity is stored separately from the alpha seek
        // bar.
        savedConfig.color = Color.rgb(currentRed, currentGreen, currentBlue);
        savedConfig.alpha100 = toAlpha(((SeekBar) findViewById(R.id.alpha_seekBar)).getProgress());

        SeekBar threeDisplaySeekBar = (SeekBar) findViewById(R.id.penSize_seekBar);
        if (threeDisplaySeekBar != null) {
            savedConfig.textSize = threeDisplaySeekBar.getProgress() + 1;
        }
        if (savedConfig.dispSize != dispSize) {
            savedConfig.dispSize = dispSize;
        }
        saveConfig();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "line color: " + prefs.getInt("sign_line_color", Color.BLUE));
        }
    }

    /**
     * Saves the sign image and records the result in prefs. On success it appends the surface's
     * preview name to the comma-separated SIGN_IMAGE_NAMES, records it as the new name and writes
     * the config. SIGN_IMAGE_NEW and SIGN_IMAGE_CLEAR both reflect whether the save worked.
     */
    private void saveHandSign() {
        // The image is saved at the larger size seen; for example, after rotating from a 1080
        // square to a 720 square it is still saved at 1080.
        final int size = Math.max(dispSize, beforeDispSize);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "save handSign :size is: " + size);
        }
        final boolean isSucceeded = surfaceView.saveSignImage2(size);
        SharedPreferences.Editor edit = prefs.edit();

        if (isSucceeded) {
            String signImageNames = prefs.getString("SIGN_IMAGE_NAMES", "");
            // The first name is stored without a leading comma; later names are appended after
            // one, such as "a" becoming "a,b".
            if ("".equals(signImageNames)) {
                edit.putString("SIGN_IMAGE_NAMES", signImageNames + surfaceView.getSignPreviewName());
            }
            else {
                edit.putString("SIGN_IMAGE_NAMES", signImageNames + "," + surfaceView.getSignPreviewName());
            }
            edit.putString("SIGN_IMAGE_NEW_NAME", surfaceView.getSignPreviewName());
            edit.putBoolean("SIGN_IMAGE_CLEAR", false);
            commitConfigAndSave();
        }
        else {
            edit.putBoolean("SIGN_IMAGE_CLEAR", true);
        }

        edit.putBoolean("SIGN_IMAGE_NEW", isSucceeded);
        // commit writes synchronously, so the values are in place before the caller finishes the
        // activity.
        edit.commit();
    }

    /**
     * Shows or hides the pen size bar; the colour, tool and option panel helpers below work the
     * same way on their own layouts.
     */
    private void setSignBarVisibility(int visibility) {
        RelativeLayout signLayout = (RelativeLayout) findViewById(R.id.penSizeLayout);
        signLayout.setVisibility(visibility);
    }

    /**
     * Does nothing while either the bitmap or the surface is missing; startDrawSurface calls it
     * again after each rebuild.
     */
    private void applyBackground(final Bitmap backgroundBitmap) {
        if (backgroundBitmap == null) {
            return;
        }
        if (surfaceView == null) {
            return;
        }
        surfaceView.setBackGround(backgroundBitmap);
    }

    private void setColorPanelVisibility(int visibility) {
        LinearLayout optionPanel = (LinearLayout) findViewById(R.id.colorOptionLayout);
        optionPanel.setVisibility(visibility);
    }

    private void setToolPanelVisibility(int visibility) {
        RelativeLayout toolPanel = (RelativeLayout) findViewById(R.id.editToolBarLayout);
        toolPanel.setVisibility(visibility);
    }

    /**
     * Lays out the reused guide text inside the sign square. The pixel padding is divided by the
     * density and then used as both the text size in dp and the margins. For example, dispSize
     * 1080, padding 54 and density 3 give padding2 18, so an 18dp text in a 1044-pixel box with
     * 18-pixel margins.
     */
    private TextView updateGuideText(int size, int padding) {
        final float scale = getDisplayMetrics2().density;
        int padding2 = (int) (padding / scale);
        int newSize = size - padding2 * 2;
        guideView.setText(2131821318);
        guideView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, padding2);

        guideView.setTextColor(Color.BLACK);
        // The fixed id lets the guide view be found in the layout.
        guideView.setId(R.id.guide_text);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(newSize, newSize);
        param.gravity = Gravity.TOP | Gravity.LEFT;
        param.topMargin = padding2;
        param.leftMargin = padding2;
        guideView.setLayoutParams(param);
        guideView.setBackgroundColor(Color.TRANSPARENT);
        guideView.setVisibility(View.VISIBLE);

        return guideView;
    }

    private void saveBooleanPref(String prefName, boolean boolValue) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "boolean: " + boolValue);
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(prefName, boolValue);
        edit.commit();
    }

    /**
     * Updates both the colour preview swatch and the surface stroke colour. Before a surface
     * exists the call is dropped, which also skips the preview.
     */
    private void applyColorToSign(final int colorId) {
        if (surfaceView == null) {
            return;
        }
        View colorPrev = findViewById(R.id.color_prev);
        colorPrev.setBackgroundColor(colorId);
        surfaceView.setLineColor(colorId);
    }

    /**
     * Copies the surface's current colour, the seek bar opacity and pen size, and the current
     * square size into savedConfig without writing a file. The next rebuild restores from these
     * values, and the save button compares against them.
     */
    private void captureConfig() {
        if (surfaceView == null) {
            return;
        }
        // savePaths is called before the surface is released or rebuilt, so its strokes can be
        // restored.
        surfaceView.savePaths();
        int currentRed = Color.red(surfaceView.getLineColor());
        int currentBlue = Color.blue(surfaceView.getLineColor());
        int currentGreen = Color.green(surfaceView.getLineColor());
        savedConfig.color = Color.rgb(currentRed, currentGreen, currentBlue);
        savedConfig.alpha100 = toAlpha(((SeekBar) findViewById(R.id.alpha_seekBar)).getProgress());
        SeekBar threeDisplaySeekBar = (SeekBar) findViewById(R.id.penSize_seekBar);
        if (threeDisplaySeekBar != null) {
            savedConfig.textSize = threeDisplaySeekBar.getProgress() + 1;
        }
        if (savedConfig.dispSize != dispSize) {
            savedConfig.dispSize = dispSize;
        }
    }

    private void setOptionPanelVisibility(int visibility) {
        RelativeLayout lineOptionLayout = (RelativeLayout) findViewById(R.id.lineOptionLayout);
        lineOptionLayout.setVisibility(visibility);
    }

    /**
     * Reads the default display's metrics fresh on each call; updateGuideText uses only the
     * density.
     */
    public DisplayMetrics getDisplayMetrics2() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "density=" + displayMetrics.density);
            AppLogger.debug(LOG_TAG, "densityDpi=" + displayMetrics.densityDpi);
            AppLogger.debug(LOG_TAG, "scaledDensity=" + displayMetrics.scaledDensity);
            AppLogger.debug(LOG_TAG, "widthPixels=" + displayMetrics.widthPixels);
            AppLogger.debug(LOG_TAG, "heightPixels=" + displayMetrics.heightPixels);
            AppLogger.debug(LOG_TAG, "xDpi=" + displayMetrics.xdpi);
            AppLogger.debug(LOG_TAG, "yDpi=" + displayMetrics.ydpi);
        }
        return displayMetrics;
    }

    /**
     * Handles the tool-bar rows, tool buttons and colour swatches. Clicks are ignored while a
     * stroke is being drawn, before the first surface exists and during a rebuild.
     */
    @Override
    public void onClick(View v) {
        if (surfaceView != null && surfaceView.isDrawing()) {
            return;
        }
        if (surfaceView == null) {
            return;
        }
        if (isSetupRunning) {
            return;
        }

        int id = v.getId();
        switch (id) {
            case R.id.fillToolLayout:
                setColorPanelVisibility(View.INVISIBLE);
                setToolPanelVisibility(VIEW_VISIBLE);
                break;
            // Clearing also gives the surface fresh names, so a later save writes new files rather
            // than overwriting the edited sign.
            case R.id.btnClear:
            case R.id.layoutRedoSign:
                resetSignView();
                surfaceView.resetNames();
                signImageName = surfaceView.getSignPreviewName();
                configFileName = "handSignConfig_" + signImageName.substring(signImageName.indexOf("_") + 1);
                final int padding = dispSize / 20;
                updateGuideText(dispSize, padding);
                final FrameLayout signView = (FrameLayout) findViewById(R.id.signView);
                // The surface is the first child added to signView, so every view above index 0 is
                // removed, including the old guide, before the guide is added back.
                if (signView.getChildCount() > 1) {
                    signView.removeViews(1, signView.getChildCount() - 1);
                }
                if (previousConfig != null) {
                    // Setting the snapshot's path count to 0 makes a cleared sign compare as
                    // unchanged on save, so that save finishes without writing.
                    previousConfig.pathCount = 0;
                }
                setSaveEnabled(false);
                signView.addView(guideView);
                surfaceView.setGuideView(guideView);
                break;
            case R.id.textToolLayout:
                setColorPanelVisibility(View.INVISIBLE);
                setSignBarVisibility(View.VISIBLE);
                break;
            case R.id.btnSize:
                setColorPanelVisibility(View.INVISIBLE);
                setSignBarVisibility(View.VISIBLE);
                break;
            case R.id.btnAlpha:
                setColorPanelVisibility(View.INVISIBLE);
                setOptionPanelVisibility(View.VISIBLE);
                break;
            case R.id.penToolLayout:
                setColorPanelVisibility(View.INVISIBLE);
                setOptionPanelVisibility(View.VISIBLE);
                break;
            case R.id.btnColor:
                setColorPanelVisibility(View.INVISIBLE);
                setToolPanelVisibility(View.VISIBLE);
                break;
            case R.id.btnText:
                setToolPanelVisibility(View.INVISIBLE);
                setOptionPanelVisibility(View.INVISIBLE);
                setSignBarVisibility(View.INVISIBLE);
                setColorPanelVisibility(View.VISIBLE);
                break;
            case R.id.btnOption:
                setToolPanelVisibility(View.INVISIBLE);
                setOptionPanelVisibility(View.INVISIBLE);
                setSignBarVisibility(View.INVISIBLE);
                setColorPanelVisibility(View.VISIBLE);
                break;
            // Any unmatched id is treated as a swatch. selectColorById ignores ids it does not
            // know, but the panels still switch.
            default:
                selectColorById(id);
                setToolPanelVisibility(View.INVISIBLE);
                setColorPanelVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Handles the background toggle, save and cancel buttons. All three are ignored while a stroke
     * is being drawn.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if ((surfaceView != null) && surfaceView.isDrawing()) {
                return;
            }
            int id = v.getId();
            switch (id) {
                case R.id.layoutBackGroundFlag:
                    if (AppLogger.isDebugLoggable()) {
                        AppLogger.debug(LOG_TAG, "backGroundFlg : " + isImageMode + " to " + !isImageMode);
                    }
                    // The background bitmap is read lazily on the first switch to image mode if
                    // onCreate could not load it. Any failure is logged and leaves the mode flag
                    // toggled.
                    isImageMode = !isImageMode;
                    try {
                        surfaceView.setImageMode(isImageMode);
                        if (isImageMode) {
                            if (backgroundBitmap == null) {
                                FileInputStream file = openFileInput("handSignBackgroundBmp");
                                try {
                                    backgroundBitmap = BitmapFactory.decodeStream(file);
                                }
                                finally {
                                    file.close();
                                }
                            }
                            applyBackground(backgroundBitmap);
                        }
                    }
                    catch (Exception e) {
                        AppLogger.errorWithCause(LOG_TAG, "cannot receive backImage", e);
                    }
                    break;
                case R.id.btnSave:
                    String signNames = prefs.getString("SIGN_IMAGE_NAMES", "");
                    if (!"".equals(signNames)) {
                        String[] stringArray;
                        if (signNames.contains(",")) {
                            stringArray = signNames.split(",");
                        }
                        else {
                            stringArray = new String[]
                                    {signNames};
                        }
                        // Allows at most 20 stored signs: with 19 names the save goes ahead and
                        // makes 20, but with 20 the error dialog is shown instead.
                        if (stringArray.length > 19) {
                            showErrorDialog(2131822435);
                            return;
                        }
                    }
                    if (isSaving) {
                        return;
                    }
                    isSaving = true;
                    // The surface is released and given new names before captureConfig, so
                    // configFileName points at the new sign's files when saveHandSign writes them.
                    surfaceView.release();
                    surfaceView.resetNames();
                    signImageName = surfaceView.getSignPreviewName();
                    configFileName = "handSignConfig_" + signImageName.substring(signImageName.indexOf("_") + 1);
                    captureConfig();
                    // If the loaded settings and stroke count are unchanged, the activity finishes
                    // without writing anything. With no snapshot, the sign is always saved.
                    if ((previousConfig != null) && (previousConfig.alpha100 == savedConfig.alpha100)
                            && (previousConfig.color == savedConfig.color) && (previousConfig.textSize == savedConfig.textSize)
                            && (previousConfig.pathCount == savedConfig.pathCount)) {
                        finish();
                        break;
                    }
                    saveHandSign();
                    // An empty sign is still saved, but the flag marks that no hand sign exists.
                    if (surfaceView.getPaths() == null || surfaceView.getPaths().size() < 1) {
                        saveBooleanPref("hand_sign_exist", false);
                    }
                    finish();
                    break;
                case R.id.btnCancel:
                    if (surfaceView == null) {
                        return;
                    }
                    if (isSaving) {
                        return;
                    }
                    surfaceView.release();
                    isExiting = true;
                    // Restores the path list copied on the first setup before finishing, so the
                    // session's strokes are discarded.
                    surfaceView.setPaths(initialPaths);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the surface for the new screen size. On screens that are not large, landscape
     * changes are ignored because onWindowFocusChanged locks them to portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!EditUtilities.isLargeScreen(this)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }
        }
        // captureConfig runs first so the rebuild restores the current colour, width and opacity.
        // An unfocused window waits for its focus-gain rebuild instead.
        if (hasWindowFocus) {
            captureConfig();
            startDrawSurface();
        }
    }

    /**
     * Sets up the starting state before the first focus-gain rebuild: the display-based size, the
     * prefs, the background bitmap, the title-bar height and savedConfig. saveButton must be bound
     * before setSaveEnabled runs at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);

        setContentView(2131492912);

        final Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        readDisplaySize(disp, point);
        final int width = point.x;
        final int height = point.y;
        // The shorter display side is only a first estimate; startDrawSurface replaces it with the
        // background view's size.
        if (width > height) {
            dispSize = height;
        }
        else {
            dispSize = width;
        }
        // Equal sizes make the first rotation rescale relative to this starting value.
        beforeDispSize = dispSize;
        isFirstSetup = true;
        isSetupRunning = false;
        isSaving = false;
        guideView = new TextView(this);

        prefs = getSharedPreferences("edit_sign", MODE_PRIVATE);

        isExiting = false;

        try {
            FileInputStream file = openFileInput("handSignBackgroundBmp");
            try {
                backgroundBitmap = BitmapFactory.decodeStream(file);
            }
            finally {
                file.close();
            }
        }
        catch (Exception e) {
            AppLogger.errorWithCause(LOG_TAG, "cannot receive backGround image", e);
        }

        // Runs once after the first layout pass to set the top bar height, then removes itself.
        // The height comes from another screen's prefs, or from a dimension resource when that
        // value is 0.
        this.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.top_layout);

                SharedPreferences sharedPreferences = EditSignActivity.this.getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE);
                ViewGroup.LayoutParams params = topLayout.getLayoutParams();
                int titleBarHeight = sharedPreferences.getInt("titleBarHeight", 0);
                if (titleBarHeight == 0) {
                    titleBarHeight = EditSignActivity.this.getResources().getDimensionPixelSize(2131165273);
                }

                params.height = titleBarHeight;
                topLayout.setLayoutParams(params);

                EditSignActivity.this.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        Intent intent = getIntent();
        signImageName = intent.getStringExtra("handSignImageName");

        findViewById(R.id.layoutBackGroundFlag).setOnClickListener(new ButtonClickListener());
        saveButton = (TextView) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new ButtonClickListener());
        findViewById(R.id.btnCancel).setOnClickListener(new ButtonClickListener());

        previousConfig = null;

        // A named sign loads its stored config and enables save. A new sign starts from defaults
        // with save disabled until setup changes that.
        if (!"".equals(signImageName)) {
            String nemeOnly = signImageName.substring(signImageName.indexOf("_") + 1);

            configFileName = "handSignConfig_" + nemeOnly;
            loadConfig();

            setSaveEnabled(true);
        }
        else {
            savedConfig = new HandSignConfig();
            configFileName = "";

            setSaveEnabled(false);
        }
    }

    /**
     * Key releases are consumed while a stroke is being drawn. Back works like cancel: it restores
     * the initial paths and finishes.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (surfaceView != null && surfaceView.isDrawing()) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && surfaceView != null) {
            surfaceView.release();
            isExiting = true;
            surfaceView.setPaths(initialPaths);
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * When the user is leaving through cancel or back, the abandoned state is not copied into
     * savedConfig.
     */
    @Override
    protected void onPause() {
        if (!isExiting) {
            captureConfig();
        }

        super.onPause();
    }

    /**
     * Applies pen width and opacity live while a bar moves; for example, pen progress 4 with
     * magnify 3.375 gives a width of 16.875.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();
        switch (id) {
            case R.id.penSize_seekBar:
                applyLineWidth((progress + 1) * calcLineWidthMagnify());
                break;
            case R.id.alpha_seekBar:
                applyLineAlpha(toAlpha(progress));
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Applies the final bar position again when tracking ends, using the same formulas as
     * onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        switch (id) {
            case R.id.penSize_seekBar:
                applyLineWidth((seekBar.getProgress() + 1) * calcLineWidthMagnify());
                break;
            case R.id.alpha_seekBar:
                applyLineAlpha(toAlpha(seekBar.getProgress()));
                break;
        }
    }

    /**
     * On focus gain it sets the orientation policy and rebuilds the surface. On focus loss it
     * saves the live settings into savedConfig unless the user is exiting.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, LOG_TAG + ".onWindowFocusChanged()");
        }

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // A missing auto-rotate setting reads as -99, which counts as rotation allowed. Large
            // screens then follow the sensor, and all other screens are locked to portrait.
            boolean isRotationAllowed = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -99) != 0;
            if (EditUtilities.isLargeScreen(this)) {
                if (isRotationAllowed) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        if (hasFocus) {
            startDrawSurface();
        }
        else {
            if (!isExiting) {
                captureConfig();
            }
        }

        hasWindowFocus = hasFocus;
    }

    /**
     * Shows the save button's state through its text colour and also sets whether it is clickable.
     */
    public void setSaveEnabled(final boolean isEnabled) {
        if (isEnabled) {
            saveButton.setTextColor(getResources().getColor(2131100375));
        }
        else {
            saveButton.setTextColor(getResources().getColor(2131099692));
        }
        saveButton.setClickable(isEnabled);
    }

    /**
     * Shows a non-cancelable dialog with the given message; only its single button closes it. The
     * font size is adjusted after show, once the dialog has been created.
     */
    public void showErrorDialog(final int id) {
        String message = getResources().getString(id);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage(message);
        final int btnId = 2131822367;
        builder.setPositiveButton(btnId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.show();
        Utilities.setDefaultDialogFontSize(dialog);
    }
}
