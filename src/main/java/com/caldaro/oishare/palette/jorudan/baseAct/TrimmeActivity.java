/*
 * Crop-and-straighten screen for one image passed by URI in the launching intent. onCreate decodes
 * a downsampled preview, rotated by the EXIF orientation extra, into two EditImageViews, picks the
 * ratio labels and fills a row of eight ratio thumbnails. The inner CropTouchListener keeps the
 * image covering the crop overlay while the user drags, pinches, turns the fine-rotation dial,
 * rotates by 90 degrees or picks a ratio; it does this by tracking image corners, overlay corners
 * and edge-parallel lines in view pixels. Layout heights are calibrated once from drawable sizes
 * and kept in SharedPreferences, and initCropOverlay must run after layout, since it sets
 * baseScale and the listener's starting geometry. Saving re-decodes the source at up to 2560 px,
 * applies every rotation, maps the overlay onto the bitmap and forwards the result to the next
 * screen.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import helper.ActivityHelper;
import params.EditParams;
import app.filter.EditUtilities;
import geometry.GeometryUtil;
import geometry.ParallelLine;
import geometry.VectorUtils;
import androidx.core.graphics.Insets;
import com.caldaro.oishare.view.ToastHelper;
import app.util.AppLogger;
import app.util.Utilities;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.baseView.CropOverlayView;
import com.caldaro.oishare.palette.jorudan.baseView.RotateFineAdjustScaleView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The activity itself is the click listener for the thumbnail buttons and the listener for the
 * fine-rotation dial, so these callbacks reach the crop geometry held in cropListener directly.
 */
@SuppressLint("DefaultLocale")
public class TrimmeActivity
        extends androidx.fragment.app.FragmentActivity
        implements View.OnClickListener, RotateFineAdjustScaleView.RotateListener
{
    // Set by the other edit screens when a change there needs this screen to refresh.
    public static boolean pendingRefresh = false;
    public static final String TAG = "TrimmeActivity";

    /**
     * When true, onClick ignores thumbnail taps; onKeyUp only logs it.
     */
    private boolean touchDown = false;
    /**
     * While non-null, dispatchTouchEvent consumes every touch before any view sees it.
     */
    private Intent pendingIntent = null;

    public boolean loading = false;
    /**
     * Mirrors the last value passed to onWindowFocusChanged.
     */
    public boolean hasFocus = true;

    /**
     * Counts how many times scheduleRelayout has posted a relayout.
     */
    private int layoutPassCount = 0;
    /**
     * Upper bound for CropTouchListener.totalScale. It is static, so onCreate resets it to 5 and
     * initCropOverlay may raise it for small previews.
     */
    public static float maxZoomScale = 5.0F;
    public static boolean sharedFlag;
    /**
     * Set by onUserLeaveHint and cleared again when the window regains focus.
     */
    private boolean userLeaving = false;
    /**
     * Action bar height in pixels, measured in calibrateLayout or read back from prefs; subtracted
     * from the display height in every layout pass.
     */
    private int titleBarHeight = 0;
    /**
     * Set by onConfigurationChanged; the second global-layout listener in onCreate consumes it
     * exactly once and then schedules relayoutViews.
     */
    private boolean relayoutPending = false;
    /**
     * Ensures initCropOverlay is posted only on the first focus gain, so later focus changes do
     * not reset the crop state.
     */
    private boolean overlayInitialized = false;
    /**
     * Preview scale at which the image just fits the initial overlay. saveCrop and
     * onThumbnailClicked compare the current scale against it with a 0.09 tolerance to decide
     * whether the user zoomed.
     */
    private float baseScale = 1;
    /**
     * Orientation recorded by the last onConfigurationChanged that reached the relayout branch.
     */
    private int lastOrientation;
    /**
     * Mirrors the system auto-rotate setting, read on each focus gain.
     */
    private boolean autoRotate;
    private float savedScale = 1;
    /**
     * Main-thread handler created in onCreate; every delayed layout, thumbnail and overlay step is
     * posted to it, so they run in posting-delay order.
     */
    private Handler handler;
    /**
     * Reentrancy guard shared by goBack, saveCrop and rotate90 so a second tap during the work is
     * ignored.
     */
    private boolean processing = false;
    /**
     * Once set by a screen transition, onOptionsItemSelected ignores further menu items.
     */
    private boolean finishing = false;
    /**
     * Store named SelectFilterActivityPref holding calibrated sizes, cached status-bar height, and
     * the rotated preview size and aspect that the crop math reads.
     */
    private SharedPreferences prefs;
    /**
     * While it is showing, dispatchTouchEvent swallows touches.
     */
    private ProgressDialog progressDialog;
    /**
     * Ratio labels of the form "w:h", chosen in loadPreviewBitmap from the preview aspect; empty
     * until then, so thumbnails and ratio crops must not run before the first decode.
     */
    private String[] ratioLabels = new String[0];
    /**
     * Child row inside the horizontal scroll view; holds up to eight thumbnail buttons whose
     * positions equal their ratio index.
     */
    private LinearLayout thumbnailLayout;
    /**
     * True when the launcher passed fromWhichActivity 1 or omitted it. It decides whether edit
     * params are reset, where the cropped file is written and which screen opens next.
     */
    private boolean  fromSelect = true;
    /**
     * previewImage receives every gesture transform; originalImage receives only translations,
     * rotations and base-scale changes, and its matrix yields the bmpOrig corners used for the
     * rotated zoom limit.
     */
    private EditImageView previewImage, originalImage;
    /**
     * Created only on the selection path; saveCrop stores the re-encode flag in it there.
     */
    private EditParams editParams;
    private boolean backPending;
    /**
     * Replaced as a whole by resetEditState, so code should read this field each time rather than
     * keep a reference.
     */
    private CropTouchListener cropListener;
    private CropOverlayView cropOverlay;
    private RotateFineAdjustScaleView rotateView;
    private ActionBar actionBar;
    private Uri imageUri;
    /**
     * Accumulated fine rotation in degrees from the dial. It feeds corner recomputation, the
     * parallel-line choice and the save matrix.
     */
    private float rotationDelta = 0;
    /**
     * Ratio index of the highlighted thumbnail; 0 on start, matching the thumbnail that
     * addThumbnail highlights.
     */
    private int selectedIndex;
    /**
     * Rotation in degrees taken from the "Orientation" extra and applied to every decoded bitmap
     * before display or save.
     */
    private int exifOrientation = 0;
    /**
     * Quarter-turn rotation from the rotate button, kept in 0, 90, 180 or 270 by rotate90.
     */
    private int rotationDegrees = 0;

    /**
     * Added to the delays of the focus-time posts in onWindowFocusChanged.
     */
    private long baseDelay = 0;

    /**
     * Largest inset seen on each side so far; the layout code subtracts top plus bottom from the
     * display height.
     */
    private Insets windowInsets = Insets.of(0, 0, 0, 0);

    /**
     * Window-insets listener body. Keeping the per-side maximum means a later pass with smaller
     * insets does not enlarge the computed image frame.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insetsCompat) {
        Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        windowInsets = Insets.of(Math.max(windowInsets.left, insets.left), Math.max(windowInsets.top, insets.top),
                Math.max(windowInsets.right, insets.right), Math.max(windowInsets.bottom, insets.bottom));
        // The view is padded with the current insets, not the stored maximum.
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // Returning CONSUMED stops the same insets from being applied again further down the
        // hierarchy.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Called for views inflated with the activity as factory; every non-null parent gets the inset
     * listener, so windowInsets is filled before calibration reads it.
     */
    @Override
    public View onCreateView(View parent, String name, android.content.Context context, AttributeSet attrs) {
        if (parent != null) {
            ViewCompat.setOnApplyWindowInsetsListener(parent, (view, insets) -> applyWindowInsets(view, insets));
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Menu key is consumed on both down and up so the framework does not also open a menu;
        // the custom menu opens only on release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ActivityHelper.openMenu(ActivityHelper.getMenuState(this));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Blocks all input while an intent is pending or the progress dialog shows, so gestures
        // cannot change the crop mid-transition.
        if (pendingIntent != null) {
            return true;
        }
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing())
            return true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sizes the thumbnail strip and image area once and records the results in prefs so later
     * launches can use restoreCalibratedLayout. It reads the action bar height, so it must run
     * after the first layout; onWindowFocusChanged posts it for that reason.
     */
    public void calibrateLayout() {
        Point point = EditUtilities.getDisplaySize(this);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only gives the drawable's pixel size without allocating a bitmap.
        options.inJustDecodeBounds = true;
        if (EditUtilities.isLargeScreen(this)) {
            BitmapFactory.decodeResource(getResources(), R.drawable.selector_filter_button_layer_large, options);
        } else {
            BitmapFactory.decodeResource(getResources(), R.drawable.selector_filter_button_layer_small, options);
        }
        // The strip is 1.5 times the button-layer drawable height; a 100 px drawable gives a 150
        // px strip and a thumbnailWidth of 100.
        double tempDouble = 1.5d * options.outHeight;
        int stripHeight = (int)tempDouble;
        SharedPreferences.Editor editor = prefs.edit();
        // Marked calibrated in the same editor, so the flag and the sizes are committed together
        // at the end.
        editor.putBoolean("IS_TRIMME_CALIBRATED", true);

        FrameLayout view = (FrameLayout)findViewById(R.id.filterSelectFrameLayout);
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams)view.getLayoutParams();
        layoutParams3.height = stripHeight;
        view.setLayoutParams(layoutParams3);
        editor.putFloat("thumbnailWidth", options.outHeight);
        editor.putInt("tabContentsHeight", layoutParams3.height);
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams)this.thumbnailLayout.getLayoutParams();
        layoutParams1.height = layoutParams3.height;
        this.thumbnailLayout.setLayoutParams(layoutParams1);
        editor.putFloat("thumbnailRootHeight", (float)stripHeight);
        // getActionBar().getHeight() is only nonzero after layout, one reason this runs from a
        // posted runnable.
        this.titleBarHeight = getActionBar().getHeight();
        editor.putInt("titleBarHeight", this.titleBarHeight);
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.text, options);
        float density = (getResources().getDisplayMetrics()).density;
        // Height hidden under the bottom text bar: the text drawable height plus 10 dp, e.g. 40 px
        // plus 10 at density 3 gives 70.
        int hideHeight = (int)(options.outHeight + 10 * density);
        editor.putInt("imageHideHeight", hideHeight);
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.imageFrame);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)frameLayout.getLayoutParams();
        // Image frame height is what remains of the display. Example: 1920 − 150 strip − 168 title
        // − 0 status − (63 + 126 insets) = 1413.
        layoutParams.height = point.y - layoutParams3.height - this.titleBarHeight - getStatusBarHeight() - (this.windowInsets.top + this.windowInsets.bottom);
        frameLayout.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)((RelativeLayout)findViewById(R.id.imageArea)).getLayoutParams();
        // The image area leaves room for the hidden strip plus 3 px; with the numbers above, 1413
        // − 70 − 3 = 1340.
        layoutParams2.height = (layoutParams.height - hideHeight) - 3;
        ((RelativeLayout)findViewById(R.id.imageArea)).setLayoutParams(layoutParams2);
        ((LinearLayout)findViewById(R.id.editToolFrame)).setVisibility(View.VISIBLE);

        // commit() writes synchronously, so a restoreCalibratedLayout later in this process sees
        // the values.
        editor.commit();
    }

    /**
     * Recomputes the image frame after an orientation change from the current display size,
     * keeping the strip height already set. Layout params that did not change are set again as
     * well, which asks each of those views to lay out again.
     */
    protected void relayoutViews() {
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.editToolFrame);
        LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();
        FrameLayout frameLayout2 = (FrameLayout)findViewById(R.id.imageFrame);
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams)frameLayout2.getLayoutParams();
        FrameLayout view = (FrameLayout)findViewById(R.id.filterSelectFrameLayout);
        LinearLayout.LayoutParams layoutParams5 = (LinearLayout.LayoutParams)view.getLayoutParams();
        FrameLayout.LayoutParams layoutParams6 = (FrameLayout.LayoutParams)this.thumbnailLayout.getLayoutParams();
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.imageArea);
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams)relativeLayout.getLayoutParams();
        // hideHeight falls back to 0 here, unlike restoreCalibratedLayout which uses 40.
        int hideHeight = prefs.getInt("imageHideHeight", 0);
        if (this.titleBarHeight == 0)
            this.titleBarHeight = prefs.getInt("titleBarHeight", 0);
        Point point = EditUtilities.getDisplaySize(this);
        int displayHeight = point.y;
        int height = getStatusBarHeight();
        int titleHeight = this.titleBarHeight;
        int stripHeight = layoutParams5.height;
        // Same formula as calibrateLayout: display height minus status bar, action bar, strip and
        // vertical insets.
        height = displayHeight - height - titleHeight - stripHeight - (this.windowInsets.top + this.windowInsets.bottom);
        layoutParams3.topMargin = 0;
        layoutParams3.height = height;
        layoutParams3.width = point.x;
        // The inner image area is 3 px shorter than frame minus hidden strip, as in calibration.
        layoutParams1.height = height - hideHeight - 3;
        frameLayout2.setLayoutParams(layoutParams3);
        view.setLayoutParams(layoutParams5);
        this.thumbnailLayout.setLayoutParams(layoutParams6);
        linearLayout.setLayoutParams(layoutParams4);
        relativeLayout.setLayoutParams(layoutParams1);
        // The overlay is recalculated 100 ms later so the new view sizes have been measured before
        // onOrientationChanged reads them.
        if (this.cropListener != null)
            this.handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    cropListener.onOrientationChanged();
                }
            },  100L);
    }

    /**
     * Debounces relayout after a configuration change: the orientation is captured now and checked
     * again 10 ms later, and relayoutViews runs only if it has not changed in between.
     */
    protected void scheduleRelayout() {
        final int orientation = getResources().getConfiguration().orientation;
        this.layoutPassCount++;
        this.handler.postDelayed(new Runnable()
        {
            public void run()
            {
                // 方向未再次改变时才重新布局
                if (getResources().getConfiguration().orientation == orientation) {
                    relayoutViews();
                    relayoutPending = false;
                }
            }
        }, 10L);
    }

    /**
     * Thumbnail click handler; the tag key used here is the one addThumbnail stores the ratio
     * index under.
     */
    public void onClick(View view) {
        if (this.touchDown)
            return;
        onThumbnailClicked(((Integer)view.getTag(2131822304)).intValue());
    }

    /**
     * Decides whether a configuration change leads to a relayout. Only the final branch sets
     * relayoutPending, which the global-layout listener then turns into scheduleRelayout.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        int orientation = newConfig.orientation;
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "old:" + this.lastOrientation + " new:" + orientation);
        // Small screens reporting landscape skip relayout entirely.
        if (!EditUtilities.isLargeScreen(this) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            super.onConfigurationChanged(newConfig);
            return;
        }
        // Without auto-rotate, portrait is requested unless the last applied orientation was
        // landscape.
        if (!this.autoRotate && this.lastOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onConfigurationChanged(newConfig);
            return;
        }
        super.onConfigurationChanged(newConfig);
        // Consumed by the second global-layout listener registered in onCreate.
        this.relayoutPending = true;
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "onConfigurationChanged");
        // Updated only on this branch, so the portrait-lock branch keeps the earlier value.
        this.lastOrientation = orientation;
    }

    /**
     * Startup order matters: prefs are opened before any read, the intent URI is required, the
     * preview is decoded (which also fills ratioLabels and preview size prefs) before thumbnails
     * are built, and touch wiring happens last. The crop geometry itself is set later by
     * initCropOverlay from onWindowFocusChanged.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_scroll_editor);
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "SelectFilterActivity.onCreate");
        this.processing = false;
        this.finishing = false;
        maxZoomScale = 5.0F;
        // Private prefs shared with the other layout and crop code in this class.
        prefs = getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE);
        // A store that has sizes but no calibration flag is wiped and recalibrated, so stale
        // values are not mixed with new ones.
        if (!prefs.getBoolean("IS_TRIMME_CALIBRATED", false) && prefs.getFloat("thumbnailRootHeight", -1.0F) != -1.0F) {
            prefs.edit().clear().commit();
            prefs.edit().putBoolean("isFirstVisit", false).commit();
        }
        Intent intent = getIntent();
        // A launch without a data URI has nothing to crop and finishes at once.
        if (intent != null && intent.getData() != null) {
            // Orientation defaults to 0 degrees when the extra is missing.
            this.exifOrientation = intent.getIntExtra("Orientation", 0);
            this.imageUri = intent.getData();
            // fromWhichActivity defaults to 1, the selection path. Only that path stores the
            // orientation in preferences.
            if (intent.getIntExtra("fromWhichActivity", 1) == 1) {
                this.fromSelect = true;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Orientation", this.exifOrientation);
                editor.commit();
            } else {
                this.fromSelect = false;
            }
        } else {
            // The return keeps the rest of onCreate from running on a finished activity.
            finish();
            return;
        }
        this.rotationDegrees = 0;
        if (this.fromSelect) {
            // Only the selection path starts from fresh edit parameters; the other path keeps what
            // earlier screens set.
            EditParams.clear();
            this.editParams = EditParams.create();
        }
        this.actionBar = getActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setDisplayShowTitleEnabled(true);
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView)findViewById(R.id.thumbnailScroll);
        this.thumbnailLayout = (LinearLayout)horizontalScrollView.findViewById(R.id.thumbnailViewRoot);
        this.previewImage = (EditImageView)findViewById(R.id.previewImageView);
        if (this.previewImage != null) {
            this.previewImage.setTag(R.id.saving, Boolean.FALSE);
            this.previewImage.setFileName("preview");
            this.previewImage.setRotateMode(true);
            this.previewImage.setFitMode(true);
        } else {
            finish();
        }
        this.originalImage = (EditImageView)findViewById(R.id.originalImageView);

        this.autoRotate = true;
        this.handler = new Handler();
        // On every layout pass the preview pivot is placed at the view center: landscape uses the
        // touch pivot, portrait and any other value use the center pivot.
        this.previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                int centerX = previewImage.getWidth() / 2;
                int centerY = previewImage.getHeight() / 2;
                int orientation = getResources().getConfiguration().orientation;
                if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        previewImage.setTouchPivot(centerX, centerY);
                        return;
                    }
                    AppLogger.debugIfLoggable(TAG, "unexpected orientation:" + getResources().getConfiguration().orientation);
                }
                previewImage.setCenterPivot(centerX, centerY);
            }
        });

        Bitmap bitmap = null;
        String filePath = null;

        // loadPreviewBitmap also stores the rotated preview size and aspect and chooses
        // ratioLabels, which initThumbnails and initCropOverlay depend on.
        try {
            bitmap = loadPreviewBitmap(imageUri);
            filePath = EditUtilities.getFilePath(getApplicationContext(), imageUri);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // URIs whose text contains that provider authority are replaced by a file URI of the
        // resolved path, so later reads in saveCrop open the file directly.
        String uriString = imageUri.toString();
        if (uriString.contains("com.google.android.apps.photos.contentprovider")) {
            imageUri = Uri.fromFile(new File(filePath));
        }
        // The key passed here is the file path with slashes and colons removed; a failed load ends
        // the screen with an error toast.
        if (!previewImage.setPreviewBitmap(bitmap, "", filePath.replace("/", "").replace(":", ""))) {
            ToastHelper.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Both views start from the same bitmap, so their matrices can be compared through the
        // corner math.
        originalImage.setPreviewBitmap(bitmap, "", "");
        // Consumes relayoutPending once per configuration change; the flag is cleared before
        // scheduling so repeated layout passes do not post more relayouts.
        this.previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                if (!relayoutPending)
                    return;
                relayoutPending = false;
                if (AppLogger.isDebugLoggable())
                    AppLogger.debug(TAG, TAG + ".onGlobalLayout");
                scheduleRelayout();
            }
        });

        this.selectedIndex = 0;
        // On a first launch thumbnailWidth is not yet calibrated, so initThumbnails returns early
        // and initEditViews builds the row after calibration.
        if (this.thumbnailLayout.getChildCount() == 0)
            initThumbnails();

        rotationDelta = 0;
        // The same listener receives raw touches from the preview and resize callbacks from the
        // overlay, so both act on one shared geometry.
        cropOverlay = (CropOverlayView)findViewById(R.id.cropImage);
        cropListener = new CropTouchListener();
        previewImage.setOnTouchListener(cropListener);
        cropOverlay.setCropperTouchListener(cropListener);
        rotateView = (RotateFineAdjustScaleView)findViewById(R.id.rotateImage);
        rotateView.setListener(this);
        // If the stored action bar height differs from the current one, calibration is invalidated
        // and onWindowFocusChanged will run calibrateLayout again.
        if (prefs.getInt("titleBarHeight", 0) != this.actionBar.getHeight())
            prefs.edit().putBoolean("IS_TRIMME_CALIBRATED", false).commit();
        // With a valid calibration the stored sizes are applied at once, avoiding a visible layout
        // jump.
        if (prefs.getBoolean("IS_TRIMME_CALIBRATED", false))
            restoreCalibratedLayout();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The Back key runs goBack, which may start the image selection screen and always finishes
     * this one.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "SelectFilterActivity.onKeyUp keyCode: " + keyCode + " isTouchDown: " + this.touchDown);
        if (keyCode == KeyEvent.KEYCODE_BACK)
            goBack();
        return super.onKeyUp(keyCode, event);
    }

    /**
     * backPending is only cleared here.
     */
    public void onBackPressed() {
        super.onBackPressed();
        if (this.backPending) {
            this.backPending = false;
        }
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onResume() {
        // A full row of eight thumbnails means the preview already has children, so its rotation
        // is pushed to them again; a NullPointerException there is logged and ignored.
        if (this.previewImage != null && this.thumbnailLayout != null && this.thumbnailLayout.getChildCount() == 8) {
            if (AppLogger.isDebugLoggable())
                AppLogger.debug(TAG, "parentImageView:setParentDegree");
            try {
                this.previewImage.propagateRotation();
            } catch (NullPointerException nullPointerException) {
                AppLogger.errorWithCause(TAG, "NullPointerException", nullPointerException);
            }
        }
        // An empty row means thumbnails were never built, so initEditViews builds them now.
        if (this.thumbnailLayout.getChildCount() == 0)
            initEditViews();
        super.onResume();
    }

    /**
     * Lets the preview view react to the screen going to the background.
     */
    protected void onPause() {
        super.onPause();
        AppLogger.debugIfLoggable(TAG, "onPause()");
        if (this.previewImage != null)
            this.previewImage.onLostFocus();
    }

    /**
     * Recorded so focus changes can tell that the user left via Home or a similar action.
     */
    public void onUserLeaveHint() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onUserLeaveHint() ");
        this.userLeaving = true;
    }

    /**
     * On each focus gain this re-reads the auto-rotate setting, locks orientation as needed,
     * ensures calibration and thumbnails, and posts the one-time overlay setup after them.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, TAG + ".onWindowFocusChanged hasFocus: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
        if (hasFocus) {
            // The -99 default is nonzero, so a missing setting counts as auto-rotate on.
            int rotationSetting = Settings.System.getInt(getContentResolver(), "accelerometer_rotation", -99);
            if (rotationSetting != 0) {
                this.autoRotate = true;
            } else {
                this.autoRotate = false;
            }
            // Large screens request sensor orientation only with auto-rotate on; small screens
            // always request portrait.
            if (EditUtilities.isLargeScreen(this)) {
                if (this.autoRotate)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Calibration is posted 50 ms later so the action bar and frames have been measured
            // first.
            if (!prefs.getBoolean("IS_TRIMME_CALIBRATED", false)) {
                this.handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        calibrateLayout();
                        initEditViews();
                    }
                },  50L + baseDelay);
            } else {
                initEditViews();
            }
            if (this.userLeaving)
                this.userLeaving = false;
            // Posted at 100 ms, after the 50 ms calibration post, so initCropOverlay reads final
            // view sizes.
            if (!this.overlayInitialized){
                this.handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        initCropOverlay();
                    }
                },  100L + baseDelay);
                this.overlayInitialized = true;
            }
        }
    }

    /**
     * Builds thumbnails if the row is empty and then puts the preview in parent, rotate and fit
     * mode so its children follow its rotation.
     */
    public void initEditViews() {
        if (this.thumbnailLayout.getChildCount() == 0)
            initThumbnails();
        this.previewImage.setParentMode(true);
        this.previewImage.propagateRotation();
        this.previewImage.setRotateMode(true);
        this.previewImage.setFitMode(true);
    }

    /**
     * Applies the layout sizes stored by calibrateLayout without decoding drawables. The image
     * frame uses the same subtraction as calibration, with hideHeight defaulting to 40 if missing.
     */
    public void restoreCalibratedLayout() {
        Point point = EditUtilities.getDisplaySize(this);
        FrameLayout frameLayout2 = (FrameLayout)findViewById(R.id.filterSelectFrameLayout);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)frameLayout2.getLayoutParams();
        layoutParams2.height = prefs.getInt("tabContentsHeight", 0);
        frameLayout2.setLayoutParams(layoutParams2);
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams)this.thumbnailLayout.getLayoutParams();
        layoutParams1.height = (int)prefs.getFloat("thumbnailRootHeight", 0.0F);
        this.thumbnailLayout.setLayoutParams(layoutParams1);
        int hideHeight = prefs.getInt("imageHideHeight", 40);
        this.titleBarHeight = prefs.getInt("titleBarHeight", 0);
        int displayHeight = point.y;
        int statusBarHeight = getStatusBarHeight();
        int titleHeight = this.titleBarHeight;
        int stripHeight = layoutParams2.height;
        FrameLayout frameLayout1 = (FrameLayout)findViewById(R.id.imageFrame);
        LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams)frameLayout1.getLayoutParams();
        // Example: 1920 − 0 status − 168 title − 150 strip − 189 insets = 1413 px for the image
        // frame.
        layoutParams4.height = displayHeight - statusBarHeight - titleHeight - stripHeight - (this.windowInsets.top + this.windowInsets.bottom);
        frameLayout1.setLayoutParams(layoutParams4);
        FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams)((RelativeLayout)findViewById(R.id.imageArea)).getLayoutParams();
        layoutParams3.height = (layoutParams4.height - hideHeight) - 3;
        ((RelativeLayout)findViewById(R.id.imageArea)).setLayoutParams(layoutParams3);
        ((LinearLayout)findViewById(R.id.editToolFrame)).setVisibility(View.VISIBLE);
    }

    /**
     * Ratio selection entry point; a missing URI or negative index is ignored, otherwise the
     * listener resizes the overlay for that ratio.
     */
    public void applyPreviewFilter(int index) {
        if (this.imageUri == null)
            return;
        if (index < 0)
            return;
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "filtering preview");
        if (this.cropListener != null)
            cropListener.applyCropScaleType(index);
    }

    /**
     * Starts the screen that follows cropping. The selection path goes to the main tab; the other
     * path goes to the sign screen with the current URI and its pixel size.
     */
    private void openNextScreen(boolean reencoded) {
        Intent intent;
        if (this.fromSelect) {
            openMainTab(reencoded);
        } else {
            // CLEAR_TOP brings an existing instance of the sign screen forward and removes
            // activities above it.
            intent = new Intent(this, EditImageSignActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("bitmap", this.imageUri);
            intent.setData(this.imageUri);
            try {
                int[] targetSize;
                // Bounds-only decode; the size is passed as "targetOptions" {width, height}. If
                // reading fails it is logged and the intent goes out without that extra.
                InputStream inputStream = getContentResolver().openInputStream(this.imageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                (targetSize = new int[2])[0] = options.outWidth;
                targetSize[1] = options.outHeight;
                intent.putExtra("targetOptions", targetSize);
            } catch (Exception exception) {
                AppLogger.errorWithCause(TAG, exception.getLocalizedMessage(), exception);
            }
            // finishing blocks further menu actions while this activity closes.
            startActivity(intent);
            this.finishing = true;
            finish();
        }
    }

    /**
     * Fills the thumbnail row on the main thread: index 0 shows the whole image rotated by
     * exifOrientation, and indexes 1 to 7 show centre crops at each ratio label.
     */
    public void generateThumbnails(){
        this.handler.post(new Runnable(){
            @Override
            public void run() {
                String filePath = EditUtilities.getFilePath(getApplicationContext(),imageUri);
                // A thumbnail-sized decode of the original file, separate from the preview bitmap.
                Bitmap bitmap = EditUtilities.decodeThumbnailFull(filePath,TrimmeActivity.this,prefs);
                // 原图宽高
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Orientation
                int degrees = exifOrientation;
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                Matrix matrix = new Matrix();
                // Orientation is the EXIF rotation passed to this screen, the same one applied to
                // the preview.
                matrix.postRotate(degrees);

                // 生成旋转之后的图像
                Bitmap sourceBitmap = Bitmap.createBitmap(bitmap,0,0,w,h,matrix,false);
                // Index 0 gets the full image, matching ratio index 0, the unconstrained crop.
                setThumbnailBitmap(0,sourceBitmap);

                // Eight buttons in total, so the loop covers 1 through 7, one per remaining ratio
                // label.
                for (int i  = 1; i < 8; i++) {
                    Bitmap bitmapClip = cropBitmapToRatio(i, sourceBitmap);
                    setThumbnailBitmap(i,bitmapClip);
                }

            }
        });

    }

    /**
     * 按照比例标签从图片中央裁剪
     */
    private Bitmap cropBitmapToRatio(int index, Bitmap bitmap) {
        // Centre-crops to the ratio in ratioLabels[index]; the label must parse as "a:b" with a
        // nonzero second part.
        float height = bitmap.getHeight();
        float width = bitmap.getWidth();
        String[] ratio = ratioLabels[index].split(":");
        int left = 0;
        float cropRatio = Float.valueOf(ratio[0].trim()) / Float.valueOf(ratio[1].trim());
        int cropWidth;
        int top;
        int cropHeight;
        // A wider-than-ratio image keeps full height and trims the sides. Example: 400×300 with
        // "1:1" gives 300×300 at left 50, because 200 − 150 = 50.
        if (width / height >= cropRatio) {
            cropWidth = (int)(cropRatio * height);
            left = (int)(width / 2.0f - cropWidth / 2);
            top = 0;
            cropHeight = (int)height;
        } else {
            // A taller image keeps full width. Example: 300×400 with "16:9" gives height 168 and
            // top 200 − 84 = 116; note cropHeight / 2 is integer division.
            cropWidth = (int)width;
            cropHeight = (int)(width / cropRatio);
            top = (int)(height / 2.0f - cropHeight / 2);
        }
        return Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
    }

    /**
     * Decodes a preview-sized, EXIF-rotated bitmap and records its size and aspect in prefs. It
     * also picks ratioLabels, so ratio code must not run before this. On a read failure it shows a
     * toast, finishes and returns null.
     */
    public Bitmap loadPreviewBitmap(Uri uri) {
        InputStream inputStream;
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "get preview bitmap");
        try {
            inputStream = getContentResolver().openInputStream(uri);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options2);
            inputStream.close();
            // The sample factor is how many 512 px steps fit on each side; the smaller side
            // decides. Example: 4000×3000 gives 7 and 5, so 5.
            int i = options2.outWidth / 512;
            int j = options2.outHeight / 512;
            if (AppLogger.isDebugLoggable())
                AppLogger.debug(TAG, "scale width:" + i + " height:" + j);
            // Factors of 0 or 1 become 1, so small images decode at full size.
            j = Math.min(i, j);
            if (j <= 1)
                j = 1;
            BitmapFactory.Options options1 = new BitmapFactory.Options();
            // The chosen factor is stored under keyPreviewSampling for other code that needs the
            // preview-to-source ratio.
            prefs.edit().putInt("keyPreviewSampling", j).commit();
            options1.inSampleSize = j;
            options1.inPurgeable = true;
            // RGB_565 halves memory compared with ARGB_8888 and drops alpha, which is enough for
            // display.
            options1.inPreferredConfig = Bitmap.Config.RGB_565;
            options1.inJustDecodeBounds = false;
            InputStream inputStream2 = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream2, null, options1);
            inputStream2.close();
            if (bitmap == null)
                return null;
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            Matrix matrix = new Matrix();
            // The rotation is baked into the pixels, so later width and height already describe
            // the image as shown.
            matrix.postRotate(exifOrientation);
            Bitmap rotated = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
            int degrees = exifOrientation;
            AppLogger.debugIfLoggable(TAG,"degrees = "+degrees);

            // trimme_resize_width, height and aspect are read by initCropOverlay,
            // computeInitOverlay and getRatioScales; they describe the rotated preview, not the
            // source file.
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putInt("trimme_resize_width", rotated.getWidth());
            editor2.putInt("trimme_resize_height", rotated.getHeight());
            editor2.putFloat("trimmeactivityPreviewAspect", (float)rotated.getWidth() / rotated.getHeight());
            editor2.commit();
            // An aspect of 1 or more selects the landscape label set, otherwise the portrait set,
            // so labels follow the visible shape.
            Boolean isLandscape = prefs.getFloat("trimmeactivityPreviewAspect",0.0f) >= 1;
            if (isLandscape)
            {
                ratioLabels = getResources().getStringArray(R.array.trimme_ratio_array_landscape);
            }else {
                ratioLabels = getResources().getStringArray(R.array.trimme_ratio_array_portrait);
            }
            if (AppLogger.isDebugLoggable())
                AppLogger.debugIfLoggable(TAG, TAG+"resized width: " + rotated.getWidth() + "resized height : " + rotated.getHeight());

            return rotated;
        } catch (FileNotFoundException fileNotFoundException) {
            AppLogger.errorWithCause(TAG, "FileNotFoundException", fileNotFoundException);
            ToastHelper.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
            finish();
            return null;
        } catch (IOException iOException) {
            AppLogger.errorWithCause(TAG, "IOException", iOException);
            ToastHelper.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
            finish();
            return null;
        }
    }

    /**
     * Modal message dialog with only an OK button; the font size is applied after show() so the
     * dialog's views exist.
     */
    public void showErrorDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Utilities.setDefaultDialogFontSize(alertDialog);
    }


    /**
     * Shown when a crop result is too small. The font size is set in the show listener because the
     * dialog's text views exist only once it is displayed.
     */
    public void showUnsupportedDialog() {
        Resources resources = getResources();
        String message = resources.getString(R.string.unsupported_dialog_text);
        String okText = resources.getString(R.string.ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(okText, null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialog)
            {
                Utilities.setDefaultDialogFontSize(alertDialog);
            }
        });
        alertDialog.show();
    }

    /**
     * Puts a bitmap into the thumbnail at this index, saving it, and syncs its rotation with the
     * preview. Missing indexes are only logged.
     */
    private void setThumbnailBitmap(final int index, final Bitmap bitmap) {
        if (this.thumbnailLayout.getChildCount() > 8)
            return;
        if (this.thumbnailLayout.getChildCount() > index) {
            EditImageView editImageView = (EditImageView)this.thumbnailLayout.getChildAt(index).findViewById(R.id.thumbnailView);
            editImageView.setBitmapWithSave(bitmap, true);
            this.previewImage.syncChildRotation(editImageView, true);
        } else {
            AppLogger.debug(TAG, "setBitmapOnThumbnailView(" + index + " faild root.");
        }
    }

    /**
     * Leaves without saving: temporary files are deleted first, then the selection path starts
     * ImageSelectActivity and the screen finishes.
     */
    public void goBack() {
        // The guard drops a second back action while the first is still running.
        if (this.processing)return;
        this.processing = true;
        Intent intent = null;
        if (this.fromSelect) {
            intent = new Intent(this, ImageSelectActivity.class);
        }
        EditUtilities.deleteTempFiles(getApplicationContext());
        if (intent != null)
            startActivity(intent);
        finish();
        this.processing = false;
    }

    /**
     * Handles a thumbnail tap. Tapping the selected index does nothing, except index 0, which
     * resets the crop when anything has changed; another index moves the highlight and applies its
     * ratio.
     */
    private void onThumbnailClicked(final int index) {
        if (index == this.selectedIndex) {
            if (AppLogger.isDebugLoggable())
                AppLogger.debug(TAG, "last clicked");
            if(index==0){
                // Counts as changed when the scale is 0.09 or more from baseScale, any rotation
                // exists, a ratio is active, or the image centre is 0.1 px or more off the overlay
                // centre.
                if(Math.abs(getCurrentScale() - baseScale)>=0.09||rotationDegrees!=0||rotationDelta!=0||
                        cropOverlay.getScaleType() != 0||Math.abs(cropListener.overlayCenter.x-cropListener.imageCenter.x)>=0.1
                        ||Math.abs(cropListener.overlayCenter.y-cropListener.imageCenter.y)>=0.1){
                    if (cropListener != null) {
                        cropListener.applyCropScaleType(index);
                    }
                }
            }
        } else {
            // Only the button layers change visibility, so the thumbnail images stay as they are.
            FrameLayout frameLayout = (FrameLayout)this.thumbnailLayout.getChildAt(this.selectedIndex).findViewById(R.id.buttonLayer);
            frameLayout.setVisibility(View.INVISIBLE);
            frameLayout = (FrameLayout)this.thumbnailLayout.getChildAt(index).findViewById(R.id.buttonLayer);
            frameLayout.setVisibility(View.VISIBLE);
            this.selectedIndex = index;
            applyPreviewFilter(index);
        }
    }

    /**
     * Inflates one thumbnail button and sizes all its parts from thumbnailWidth. Example for width
     * 100 on a large screen: font 10, side margins 7, cell 100×132, title 32, image 75×75,
     * highlight 100×100.
     */
    private void addThumbnail(final int index) {
        if (this.thumbnailLayout.getChildCount() > 8)
            return;
        RelativeLayout relativeLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.thumbnail_button, null);
        EditImageView editImageView = (EditImageView)relativeLayout.findViewById(R.id.thumbnailView);
        editImageView.setFileName("" + index);
        // The thumbnail is registered as a child of the preview so preview rotations reach it.
        this.previewImage.addChild(editImageView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        TextView textView = (TextView)relativeLayout.findViewById(R.id.thumbnailTitle);
        textView.setText(ratioLabels[index]);

        float thumbnailWidth = prefs.getFloat("thumbnailWidth", 0.0f);
        // Text size in pixels is the thumbnail width divided by 10 on large screens or 9.5 on
        // small ones.
        float fontSize = thumbnailWidth/(EditUtilities.isLargeScreen(this)?10.0f:9.5f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
        relativeLayout.setOnClickListener(this);
        // The ratio index is stored under the same tag key onClick reads back.
        relativeLayout.setTag(2131822304, Integer.valueOf(index));
        this.thumbnailLayout.addView(relativeLayout);

        // A margin of an eighth of the width; each side margin is 0.2w minus it, i.e. 0.075w.
        float leftMargin = 0.125f * thumbnailWidth;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)relativeLayout.getLayoutParams();
        layoutParams.setMargins( (int)((thumbnailWidth*0.2- leftMargin)) , 0 , (int)((thumbnailWidth*0.2- leftMargin)) , 0 );
        layoutParams.width = ((int)thumbnailWidth);
        // Cell height is the square image area plus two lines of text plus the margin.
        layoutParams.height = ((int)(thumbnailWidth + fontSize*2.0f + leftMargin));
        relativeLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        layoutParams4.height = ((int)(fontSize*2.0f + leftMargin));
        textView.setLayoutParams(layoutParams4);

        editImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams)editImageView.getLayoutParams();
        // The image is inset by the margin on both sides and centred in its frame.
        layoutParams3.width = layoutParams3.height = (int)(thumbnailWidth - leftMargin * 2.0f);
        layoutParams3.gravity = Gravity.CENTER;
        editImageView.setLayoutParams(layoutParams3);

        FrameLayout buttonLayer = (FrameLayout)relativeLayout.findViewById(R.id.buttonLayer);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)buttonLayer.getLayoutParams();
        layoutParams2.width = (int)thumbnailWidth;
        layoutParams2.height = (int)thumbnailWidth;

        buttonLayer.setLayoutParams(layoutParams2);

        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "thumbnailWidth:" + thumbnailWidth);
            AppLogger.debug(TAG, "fontSize:" + fontSize);
        }

        buttonLayer.setVisibility(View.INVISIBLE);
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "thumbnail add");
        //第一个缩略图选中
        if (index == 0) {
            buttonLayer.setVisibility(View.VISIBLE);
        } else {
            buttonLayer.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Synchronized so two callers cannot build the row at once. It resets the preview's children,
     * then needs a calibrated thumbnailWidth, otherwise it returns without building anything.
     */
    public synchronized void initThumbnails() {
        this.previewImage.reset();
        if (prefs.getFloat("thumbnailWidth", 0.0f) == 0.0f)
            return;
        if (this.thumbnailLayout.getChildCount() > 8)
            return;
        // Eight buttons, one per ratio label index 0 to 7; generateThumbnails then fills them.
        for (int i = 0; i < 8; i++)
            addThumbnail(i);
        this.generateThumbnails();


    }


    /**
     * Opens the main tab with the current URI. The orientation extra is passed only when nothing
     * was re-encoded, because the re-encode path already applies exifOrientation to the pixels.
     */
    private void openMainTab(boolean reencoded) {
        Intent intent = new Intent(this, MainTabActivity.class);
        intent.setData(Uri.parse(this.imageUri.toString()));
        if (!reencoded)
            intent.putExtra("Orientation", this.exifOrientation);
        startActivity(intent);
        this.finishing = true;
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trimme_editoritem, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private float getCurrentScale()
    {
        // Combines the x-scale and y-skew entries of the matrix, so the result is the scale
        // whatever rotation the matrix holds.
        float[] values = new float[9];
        // Example: a matrix at scale 2 rotated 30° has values[0] = 1.732 and values[3] = 1, so the
        // hypotenuse is 2.
        previewImage.getImageMatrix().getValues(values);
        return (float)Math.hypot(values[0], values[3]);
    }

    /**
     * Returns the status bar height in pixels, computed once and then read from prefs, so later
     * rotations reuse the first value.
     */
    private int getStatusBarHeight()
    {
        boolean hasHeight = prefs.getBoolean("hasStatusHeight", false);
        int statusBarHeight = 0;
        if (hasHeight) {
            statusBarHeight = prefs.getInt("statusHeight",0);
        } else {
            // The visible display frame's top edge is the space taken by the status bar when one
            // is shown.
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;

            // A zero frame top falls back to platform dimension resources; after each lookup the
            // variable holds the pixel size instead of the resource id.
            if(statusBarHeight == 0){
                int statusBarResourceId = 0;
                int barSystemResourceId = 0;
                int barNavigationResourceId = 0;
                Resources res = getResources();
                statusBarResourceId = res.getIdentifier("status_bar_height","dimen", "android");
                if(statusBarResourceId > 0){
                    statusBarHeight = res.getDimensionPixelSize(statusBarResourceId);
                }
                barSystemResourceId = res.getIdentifier("system_bar_height", "dimen", "android");
                if(barSystemResourceId > 0){
                    barSystemResourceId = res.getDimensionPixelSize(barSystemResourceId);
                }
                barNavigationResourceId = res.getIdentifier("navigation_bar_height","dimen", "android");
                if(barNavigationResourceId > 0){
                    barNavigationResourceId = res.getDimensionPixelSize(barNavigationResourceId);
                }

                // If status, system and navigation bar dimensions are all equal, or only a system
                // bar dimension exists, the height is taken as 0.
                if(statusBarHeight==barSystemResourceId&&statusBarHeight==barNavigationResourceId&&barSystemResourceId==barNavigationResourceId)statusBarHeight=0;
                if(barSystemResourceId>0&&barNavigationResourceId<=0)statusBarHeight = 0;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("statusHeight",statusBarHeight);
            editor.putBoolean("hasStatusHeight",true);
            editor.commit();
        }
        AppLogger.debugIfLoggable(TAG,"statusBarHeight = "+statusBarHeight);
        return statusBarHeight;
    }

    /**
     * Sets up the crop overlay with a 30 px margin on each side, fits the image to it, and sets
     * baseScale, maxZoomScale and the listener's starting geometry. It must run after layout,
     * since it reads view sizes.
     */
    public void initCropOverlay()
    {
        if (cropOverlay == null || cropListener == null || previewImage == null) {
            AppLogger.debugIfLoggable(TAG, "overlayView or cropperListener or previewImageView is null");
            return;
        }
        int previewWidth = previewImage.getWidth();
        int previewHeight = previewImage.getHeight();
        // Example: a 1080×1500 preview gives 1020×1440 available and a screen ratio of 0.708.
        float availableWidth = previewWidth - 60;
        float availableHeight = previewHeight - 60;
        float sceenRatio = availableWidth / availableHeight;
        String debugString = "initCropOverlayView  ---> previewWidth=" + previewWidth + "     previewHeight = "
                + previewHeight;
        AppLogger.debugIfLoggable(TAG, debugString);
        RectF overlayRectF = new RectF();
        PointF overlayCenterPointF = new PointF(previewWidth / 2.0f, previewHeight / 2.0f);
        float mInsetWidth = 0;
        float mInsetHeight = 0;
        float previewRatio = prefs.getFloat("trimmeactivityPreviewAspect", 1.0f);
        // At 90 or 270 degrees the image appears with width and height swapped, so the aspect is
        // inverted.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            previewRatio = 1 / previewRatio;
        }

        baseScale = 1.0f;// 初始化默认缩放比例为1
        // A 1.333 image against 0.708 space is width-limited: overlay 1020×765, baseScale
        // 1020/1080 = 0.944, rect (30, 367.5, 1050, 1132.5).
        if (previewRatio >= sceenRatio) {
            mInsetHeight = availableWidth / previewRatio;
            mInsetWidth = availableWidth;
            // 计算大小缩放因子
            baseScale = (availableWidth * 1.0f) / previewWidth;
            overlayRectF.set(30, previewHeight / 2 - mInsetHeight / 2.0f, previewWidth - 30,
                    previewHeight / 2 - mInsetHeight / 2.0f + mInsetHeight);
        } else {
            // A narrower image is height-limited: the overlay spans the full available height and
            // is centred horizontally.
            mInsetHeight = availableHeight;
            mInsetWidth = previewRatio * availableHeight;
            baseScale = (availableHeight * 1.0f) / previewHeight;
            overlayRectF.set(previewWidth / 2 - mInsetWidth / 2.0f, 30, previewWidth / 2 - mInsetWidth / 2.0f
                    + mInsetWidth, previewHeight - 30);

        }
        // The overlay centre must be set before initCropRect, because initCropRect measures corner
        // angles from it.
        cropOverlay.setCropOverlayRect(overlayRectF);
        cropListener.setOverlayCenter(overlayCenterPointF);
        cropListener.setMaxSize(availableWidth, availableHeight);
        previewImage.setScaleType(ImageView.ScaleType.MATRIX);
        originalImage.setScaleType(ImageView.ScaleType.MATRIX);
        // Both images scale about the overlay centre, so they stay aligned for the corner math.
        previewImage.scaleBy(baseScale, baseScale, overlayCenterPointF.x, overlayCenterPointF.y);
        originalImage.scaleBy(baseScale, baseScale, overlayCenterPointF.x, overlayCenterPointF.y);
        // baseScale is re-read from the matrix, so it includes any scale the view already applied
        // to fit the bitmap.
        baseScale = getCurrentScale();
        // savedScale only copies baseScale here.
        savedScale = baseScale;
        AppLogger.debugIfLoggable(TAG, "初始化裁剪框 baseScale = " + baseScale);

        /**
         * 最大缩放比例
         */
        float newScale = availableWidth / (float)prefs.getInt("trimme_resize_width", 0);
        // newScale is the zoom at which the preview fills the available area. Example: 1020/800 =
        // 1.275 and 1440/600 = 2.4, so 2.4.
        newScale = Math.max(newScale, availableHeight / (float)prefs.getInt("trimme_resize_height", 0));
        // For small previews the limit is raised to newScale + 4, e.g. 2.4 gives 6.4, keeping at
        // least 4x headroom.
        if (newScale > 1.0f) {
            if (maxZoomScale < newScale || maxZoomScale - newScale < 4) {
                maxZoomScale = newScale + 4;
            }
        }
        // The limit is at least √2·newScale, so tilting can still zoom enough to cover the
        // overlay.
        if (maxZoomScale < Math.sqrt(2) * newScale) {
            maxZoomScale = (float)(Math.sqrt(2) * newScale);
        }
        // The image starts exactly covering the overlay rect, so every corner list begins on the
        // rect.
        cropListener.initCropRect(mInsetWidth, mInsetHeight, overlayRectF);
        cropOverlay.setInitFinished(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After a transition starts, all menu items are ignored.
        if (this.finishing)
            return true;
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            case R.id.action_save:
                saveCrop();
                break;
            case R.id.action_rotate:
                rotateImage();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * rotate90 sets processing, so it is cleared here for the next tap.
     */
    public void rotateImage() {
        cropListener.rotate90();
        processing = false;
    }

    /**
     * Synchronized on the activity and guarded by processing. It decides whether to re-encode,
     * produces the cropped file, swaps imageUri to it, and then opens the next screen only if the
     * result is at least 512 px on both sides.
     */
    private void saveCrop() {
        synchronized (TrimmeActivity.this)
        {
            if (processing)return;
            processing = true;
            Uri temp = imageUri;
            if(this.cropOverlay == null || this.cropListener == null || previewImage == null){
                AppLogger.debugIfLoggable(TAG,"overlayView or cropperListener or previewImageView is null");
                return;
            }
            // Bounds-only read of the source; a failure leaves outWidth and outHeight at their
            // defaults and only the size test is affected.
            BitmapFactory.Options newOpt = new BitmapFactory.Options();
            newOpt.inJustDecodeBounds = true;
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(imageUri);
                BitmapFactory.decodeStream(inputStream, null, newOpt);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            float curScale = getCurrentScale();
            boolean reencode;
            // Re-encoding happens when anything was edited (same tests as onThumbnailClicked) or
            // the source is wider or taller than 2560 px.
            if(Math.abs(curScale - baseScale)>=0.09||rotationDegrees!=0||rotationDelta!=0||
                    cropOverlay.getScaleType()!=0||Math.abs(cropListener.overlayCenter.x-cropListener.imageCenter.x)>=0.1
                    ||Math.abs(cropListener.overlayCenter.y-cropListener.imageCenter.y)>=0.1
                    ||newOpt.outWidth > 2560 || newOpt.outHeight > 2560){
                reencode = true;
            }else{
                reencode = false;
            }
            // The application's dual flag is raised only for a zoom change or fine rotation, not
            // for a plain ratio or quarter turn.
            if (Math.abs(curScale - baseScale) >= 0.09 || 0f != rotationDelta) {
                ((OIShareApplication) getApplication()).setDualFlag(true);
            }
            // The re-encode decision is recorded in edit params only on the selection path, where
            // they exist.
            if(fromSelect)
                editParams.setOption(2131822333, reencode);
            if(reencode){
                float limit = 2560;
                try {
                    BitmapFactory.Options options1 = new BitmapFactory.Options();
                    options1.inJustDecodeBounds = true;
                    inputStream = getContentResolver().openInputStream(imageUri);
                    BitmapFactory.decodeStream(inputStream, null, options1);
                    inputStream.close();
                    // The sample factor is how many 2560 px steps fit on the longer side. Example:
                    // 6000×4000 gives 2, so the decode is 3000×2000.
                    int scale2 = (Math.max(options1.outWidth / 2560, options1.outHeight / 2560));
                    inputStream = getContentResolver().openInputStream(imageUri);
                    options1.inJustDecodeBounds = false;
                    // A factor of 1 is left unset; 0 for small images is set, and the decoder
                    // treats values of 1 or less as 1.
                    if(scale2!=1)options1.inSampleSize = scale2;
                    options1.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap output = BitmapFactory.decodeStream(inputStream, null, options1);
                    inputStream.close();
                    if(output==null){
                        AppLogger.debugIfLoggable(TAG, "output is null ");
                        processing = false;
                        return;
                    }
                    // The final fit scale for a 2560 px limit; for 3000×2000 this is min(0.853,
                    // 1.28) = 0.853.
                    float scale = Math.min(limit/output.getWidth(),limit/output.getHeight());

                    final Matrix matrix = new Matrix();
                    // All three rotations are combined into one matrix, so the bitmap matches the
                    // preview orientation including the dial tilt.
                    matrix.postRotate(exifOrientation+rotationDegrees+rotationDelta);
                    // Scaling is skipped only when the image already fits and was not subsampled;
                    // otherwise 3000×2000 becomes about 2560×1707.
                    if(!(scale>=1 && scale2 <2))matrix.postScale(scale,scale);
                    // With rotation, createBitmap returns the rotated image's bounding box, which
                    // matches the screen bounding box of the preview corners used below.
                    Bitmap crop = Bitmap.createBitmap(output, 0,0,output.getWidth(),output.getHeight(), matrix, true);

                    AppLogger.debugIfLoggable(TAG,"裁剪时 创建output  width = "+crop.getWidth()
                            +"   height = "+crop.getHeight());
                    // Corner positions of the preview in view pixels, kept current by the listener
                    // after every gesture.
                    PointF topRightPointF = cropListener.bitmapRT;
                    PointF bottomRightPointF = cropListener.bitmapRB;
                    PointF bottomLeftPointF = cropListener.bitmapLB;
                    PointF topLeftPointF = cropListener.bitmapLT;
                    // Min and max over the relevant corners give the screen bounding box of the
                    // possibly tilted image.
                    float previewTop = Math.min(topLeftPointF.y, topRightPointF.y);
                    float previewRight = Math.max(topRightPointF.x, bottomRightPointF.x);
                    float previewBottom = Math.max(bottomLeftPointF.y, bottomRightPointF.y);
                    float previewLeft = Math.min(topLeftPointF.x, bottomLeftPointF.x);
                    AppLogger.debugIfLoggable(TAG, " previewTop = " + previewTop + "   previewRight = " + previewRight
                            + "  previewBottom = " + previewBottom + "   previewLeft = " + previewLeft);
                    AppLogger.debugIfLoggable(TAG, "改变裁剪框坐标:    " + "\n  overlayLTPointF = "
                            + cropListener.overlayLT + "   " + "\n  overlayRTPointF = " + cropListener.overlayRT + "   " + "\n  overlayLBPointF = "
                            + cropListener.overlayLB + "   " + "\n  overlayRBPointF = " + cropListener.overlayRB);

                    RectF overlayViewRectF1 = cropOverlay.getCropOverlayRect();
                    PointF overlayLeftTopPointF = cropListener.overlayLT;
                    // The overlay's top-left relative to that bounding box, in screen pixels.
                    float overlay2BitmapLeft = overlayLeftTopPointF.x - previewLeft;
                    float overlay2BitmapTop = overlayLeftTopPointF.y - previewTop;
                    float overlayViewWidth = overlayViewRectF1.right - overlayViewRectF1.left;
                    float overlayViewHeight = overlayViewRectF1.bottom - overlayViewRectF1.top;
                    // Converts screen pixels to bitmap pixels. Example: a 1000 px wide box with a
                    // 2560 px wide bitmap gives 2.56, so an offset of 100 becomes 256.
                    float scale3 = Math.max((float)crop.getWidth() / (previewRight - previewLeft),(float)crop.getHeight() / (previewBottom - previewTop));
                    AppLogger.debugIfLoggable(TAG, "计算倍数 scale = " + scale3 + "       totalScale = " + cropListener.totalScale
                            + "   baseScale = " + baseScale);

                    overlay2BitmapLeft = overlay2BitmapLeft * scale3;
                    overlay2BitmapTop = overlay2BitmapTop * scale3;
                    overlayViewWidth = overlayViewWidth * scale3;
                    overlayViewHeight = overlayViewHeight * scale3;

                    AppLogger.debugIfLoggable(TAG, " top = " + (int) overlay2BitmapTop + "   left = " + (int)overlay2BitmapLeft + "   overlayViewWidth = " + (int)overlayViewWidth + "  overlayViewHeight = " + (int)overlayViewHeight);
                    // The crop rect is clamped inside the bitmap so createBitmap gets valid bounds
                    // after rounding.
                    if (overlay2BitmapTop < 0) overlay2BitmapTop = 0;
                    if (overlay2BitmapLeft < 0) overlay2BitmapLeft = 0;
                    if (overlay2BitmapTop + overlayViewHeight > crop.getHeight()) {overlayViewHeight = crop.getHeight() - overlay2BitmapTop;}
                    if (overlay2BitmapLeft + overlayViewWidth > crop.getWidth()) overlayViewWidth = crop.getWidth() - overlay2BitmapLeft;
                    int destWidth = (int)Math.round(overlayViewWidth);
                    int destHeight = (int)Math.round(overlayViewHeight);
                    Bitmap dest = Bitmap.createBitmap(crop, (int)Math.round(overlay2BitmapLeft), (int)Math.round(overlay2BitmapTop), destWidth,
                            destHeight);
                    // Asks for garbage collection before writing, since the full-size bitmaps were
                    // just created.
                    System.gc();
                    File tempFile = null;
                    if(fromSelect){
                        // The selection path writes CropImage.jpg to app-private storage and then
                        // copies EXIF from the source with the new size; if that fails it returns
                        // without navigating.
                        FileOutputStream fileOutputStream = openFileOutput("CropImage.jpg", MODE_PRIVATE);
                        tempFile = getFileStreamPath("CropImage.jpg");
                        String imgPath = tempFile.getAbsolutePath();
                        dest.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        dest.recycle();
                        boolean isOk = EditUtilities.saveExif(getApplicationContext(), imageUri, imgPath, 0, destWidth, destHeight);
                        if (!isOk){
                            processing = false;
                            AppLogger.error(TAG, " save exif faild !");
                            return;
                        }
                    }else{
                        // The other path writes JPEG-compressed data to temp/temp.png under the
                        // app storage directory, creating the folder first.
                        tempFile = new File(Utilities.getStorageDir(getApplicationContext()) + "/temp/temp.png");
                        tempFile.getParentFile().mkdirs();
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        dest.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        dest.recycle();
                    }
                    // imageUri now points at the written file through the FileProvider authority,
                    // so the next screen reads the crop instead of the source.
                    imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.caldaro.oishare.fileprovider",tempFile);
                } catch (FileNotFoundException e) {
                    AppLogger.errorWithCause(TAG, "FileNotFoundException",e);
                    showErrorDialog(R.string.unexpected_error);
                    processing = false;
                    return;
                } catch (IOException e) {
                    AppLogger.errorWithCause(TAG, "IOException",e);
                    showErrorDialog(R.string.unexpected_error);
                    processing = false;
                    return;
                } catch (Exception e){
                    AppLogger.errorWithCause(TAG, "Exception",e);
                    showErrorDialog(R.string.unexpected_error);
                    processing = false;
                    return;
                }
            } else if(!fromSelect){
                // With no edits on the non-selection path, the source is still rewritten with
                // exifOrientation applied, so the next screen gets upright pixels.
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    inputStream = getContentResolver().openInputStream(imageUri);
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    // Same 2560 px sampling rule as the re-encode path, but without the fit
                    // scaling.
                    int scale2 = (Math.max(options.outWidth / 2560, options.outHeight / 2560));
                    InputStream inputStream2 = getContentResolver().openInputStream(imageUri);
                    options.inJustDecodeBounds = false;
                    if(scale2!=1)options.inSampleSize = scale2;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream2, null, options);
                    inputStream2.close();
                    if(bitmap==null){
                        AppLogger.debugIfLoggable(TAG, "output is null ");
                        processing = false;
                        return;
                    }
                    Matrix matrix = new Matrix();
                    matrix.postRotate(exifOrientation);
                    Bitmap rotated = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
                    File imgPath;
                    imgPath = new File(Utilities.getStorageDir(getApplicationContext()) + "/temp/temp.png");
                    imgPath.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(imgPath);

                    rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    rotated.recycle();
                    // Here the new URI is a plain file URI rather than a FileProvider URI.
                    imageUri = Uri.fromFile(imgPath);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Bounds of whatever imageUri now points to decide whether the result is large enough.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                inputStream = getContentResolver().openInputStream(imageUri);
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Both sides must be at least 512 px; a 600×400 crop fails and is refused.
            if(512 <= options.outWidth && 512 <= options.outHeight){
                openNextScreen(reencode);
            }else{
                // On refusal the URI is restored so the user can keep editing the source.
                imageUri = temp;
                showUnsupportedDialog();
            }
            processing = false;
        }
    }

    /**
     * Crop geometry engine in view pixels. bitmapXX are the current preview corners, bmpOrigXX the
     * originalImage corners, overlayXX the crop rect corners, and the four ParallelLines the lines
     * used as the coverage limit for each image edge. Each gesture moves the views and then
     * updates these points, and dragBy uses the lines to push the image back so it still covers
     * the overlay.
     */
    public class CropTouchListener implements View.OnTouchListener
    {
        private int touchMode = 0;// 0:未触屏 1:单手指操作 2:双手指操作
        // 最后两指之间距离和中心位置
        private float lastDistance;
        /**
         * Pinch midpoint; also the zoom pivot for zoomBy and scaleImageCenter, which is why
         * animateOverlayChange and onOrientationChanged overwrite it.
         */
        private PointF touchMid = new PointF();
        private PointF lastTouch = new PointF();
        /**
         * Running totals of the offsets applied by dragBy.
         */
        private float accumOffsetX = 0;
        private float accumOffsetY = 0;
        /**
         * Product of all scale factors applied to the preview since initCropRect, starting at
         * baseScale and kept within maxZoomScale and the current minimum.
         */
        private float totalScale = 1;
        /**
         * Each line goes through an overlay corner, parallel to the matching image edge when
         * tilted, or along the overlay edge when not; dragBy and zoomBy measure distances from the
         * overlay centre to them.
         */
        public ParallelLine topLine = new ParallelLine(0.0f, 0.0f, 0.0f, 0.0f);
        public ParallelLine rightLine = new ParallelLine(0.0f, 0.0f, 0.0f, 0.0f);
        public ParallelLine bottomLine = new ParallelLine(0.0f, 0.0f, 0.0f, 0.0f);
        public ParallelLine leftLine = new ParallelLine(0.0f, 0.0f, 0.0f, 0.0f);
        /**
         * Initial overlay size passed in by initCropOverlay.
         */
        public float insetX = 0;
        public float insetY = 0;
        /**
         * Angles of the four starting corners around imageCenter in radians; rotate90 adds π/2 to
         * each. Example: a 1020×765 overlay gives about −143°, −37°, 37° and 143°.
         */
        private double[] angles = new double[4];

        // 当前位图4个顶点坐标，翻转之后按照左上开始顺时针
        public PointF bitmapLT = new PointF();
        /**
         * These points are updated with set(), so the aliases made in the constructor stay
         * attached to them.
         */
        public PointF bitmapRT = new PointF();
        public PointF bitmapLB = new PointF();
        public PointF bitmapRB = new PointF();
        /**
         * Corners of originalImage, which gets base-scale changes and rotations but no pinch or
         * drag; used for the rotated minimum zoom.
         */
        public PointF bmpOrigLT = new PointF();
        public PointF bmpOrigRT = new PointF();
        public PointF bmpOrigLB = new PointF();
        public PointF bmpOrigRB = new PointF();
        // The current image corners under the names the crop overlay reads them by.
        public PointF topLeft, topRight, bottomRight, bottomLeft;

        // 裁剪框四个顶点坐标
        public PointF overlayLT = new PointF();
        /**
         * Crop rect corners, updated whenever the overlay rect changes.
         */
        public PointF overlayRT = new PointF();
        public PointF overlayLB = new PointF();
        public PointF overlayRB = new PointF();

        // 裁剪框中心点位置
        private PointF overlayCenter = new PointF();
        // 使用这个点计算大小缩放角度
        private PointF imageCenter = new PointF();
        /**
         * Floor on totalScale for levelCorrect; set to the current totalScale after each drag or
         * zoom, so a fine rotation cannot shrink the image below it.
         */
        private float rotateMinScale = 1.0F;
        /**
         * Floor on totalScale for pinch-out when there is no fine rotation: baseScale times how
         * much larger the overlay is than its initial size.
         */
        private float scaleMinScale = 1.0F;
        /**
         * Largest overlay size, the preview view minus 60 px; set by setMaxSize and
         * onOrientationChanged.
         */
        private float maxWidth = 0;
        private float maxHeight = 0;
        /**
         * Overlay size that fits the image at baseScale, used to turn overlay sizes into minimum
         * scales.
         */
        private float initOverlayWidth = 0;
        private float initOverlayHeight = 0;

        /**
         * All points are created fresh, and the corner aliases are bound to the same objects as
         * bitmapXX.
         */
        public CropTouchListener()
        {
            super();
            touchMode = 0;
            bitmapLT = new PointF();
            bitmapRT = new PointF();
            bitmapLB = new PointF();
            bitmapRB = new PointF();
            bmpOrigLT = new PointF();
            bmpOrigRT = new PointF();
            bmpOrigLB = new PointF();
            bmpOrigRB = new PointF();
            overlayLT = new PointF();
            overlayRT = new PointF();
            overlayLB = new PointF();
            overlayRB = new PointF();
            overlayCenter = new PointF();
            imageCenter = new PointF();
            topLeft = bitmapLT;
            topRight = bitmapRT;
            bottomRight = bitmapRB;
            bottomLeft = bitmapLB;
        }

        /** The fine rotation; the crop overlay picks its clamp by its sign. */
        public float getSlope()
        {
            // Returns the accumulated dial rotation in degrees.
            return getRotation();
        }

        /** Called by the crop overlay after a handle drag changed the crop size. */
        public void onCropResized(float width, float height, int dragMode)
        {
            // Delegates directly to resizeCropRect.
            resizeCropRect(width, height, dragMode);
        }

        /**
         * 绕着某个点旋转一定角度，旋转之后的点
         * 
         * @param inputPointF
         * @param degree
         * @param rotatePointF
         * @return
         */
        private PointF rotatePoint(PointF inputPointF, float degree, PointF rotatePointF)
        {
            // 计算原位置和旋转点角度
            double radins = Math.atan2(inputPointF.y - rotatePointF.y, inputPointF.x - rotatePointF.x);
            // 角度转换为弧度
            radins = radins + Math.toRadians(degree);
            // Rotation in polar form about the pivot: angle plus degree, same radius. Example:
            // (10, 0) about (0, 0) by 90° gives (0, 10).
            float rotate = pointDistance(inputPointF, rotatePointF);
            float rotateX = (float)(rotatePointF.x + rotate * Math.cos(radins));
            float rotateY = (float)(rotatePointF.y + rotate * Math.sin(radins));
            PointF outputPointF = new PointF(rotateX, rotateY);
            return outputPointF;
        }

        /**
         * 拖拽之后，根据移动距离调整其他点
         * 
         * @param offsetX
         * @param offsetY
         */
        private void translateBitmapCorners(float offsetX, float offsetY)
        {
            // Applies a drag offset to all four preview corners and to imageCenter, which stay in
            // step with previewImage.translateBy.
            AppLogger.debugIfLoggable(TAG, "--------拖拽后计算bitmap顶点坐标--------");
            bitmapLT.x += offsetX;
            bitmapLT.y += offsetY;
            bitmapRT.x += offsetX;
            bitmapRT.y += offsetY;
            bitmapRB.x += offsetX;
            bitmapRB.y += offsetY;
            bitmapLB.x += offsetX;
            bitmapLB.y += offsetY;
            imageCenter.x+=offsetX;
            imageCenter.y+=offsetY;

            // After a move the current scale becomes the floor for later fine rotations.
            rotateMinScale = totalScale;
            String debugString = "重新计算后位置：\n bitmapLTPointF =" + bitmapLT + "  \nbitmapRTPointF="
                    + bitmapRT + "\nbitmapRBPointF=" + bitmapRB + "\nbitmapLBPointF = "
                    + bitmapLB + "   rotateMinScale = " + rotateMinScale;
            AppLogger.debugIfLoggable(TAG, debugString);
            PointF imageCenterPointF1 = new PointF();
            imageCenterPointF1.x = bitmapLT.x + Math.abs(bitmapRB.x - bitmapLT.x) / 2.0f;
            imageCenterPointF1.y = bitmapLT.y + Math.abs(bitmapRB.y - bitmapLT.y) / 2.0f;
        }

        /**
         * 图片围绕缩放中心缩放之后，重新计算图片中心点和顶点坐标
         * 
         * @param scale
         */
        private void scaleImageCenter(float scale)
        {
            // Scales imageCenter away from touchMid by the factor, matching previewImage.scaleBy
            // about that point. Example: centre (100, 0), pivot (0, 0), factor 2 gives (200, 0).
            AppLogger.debugIfLoggable(TAG, "--------通过缩放计算image顶点的坐标--------");
            // If the pivot is the centre itself the centre does not move, which also avoids atan2
            // on a zero vector.
            if (touchMid.x != imageCenter.x || touchMid.y != imageCenter.y) {
                double radians = Math.atan2(imageCenter.y-touchMid.y ,
                        imageCenter.x - touchMid.x);
                float r = scale * pointDistance(imageCenter, touchMid);
                imageCenter.x = (float)(touchMid.x +r * Math.cos(radians) );
                imageCenter.y = (float)(touchMid.y +r * Math.sin(radians) );
                AppLogger.debugIfLoggable(TAG, "图片中心旋转放大之后的位置=" + imageCenter);
            }
            // Zooming also sets the rotation floor to the current scale before the corners are
            // recomputed.
            rotateMinScale = totalScale;

            // 根据缩放比例重新计算顶点坐标
            recomputeBitmapCorners();
        }

        /**
         * 图片围绕中心点旋转指定角度，有坐标发生变化
         * 
         * @param scale
         * @param degree
         */
        private void rotateImageCenter(float scale, float degree)
        {
            // 计算当前bitmap4个顶点坐标
            AppLogger.debugIfLoggable(TAG, "--------计算当前bitmap4个顶点坐标--------");
            // Rotates imageCenter about the overlay centre by the degrees and scales its distance
            // by the factor, matching the rotate and scale applied to previewImage around that
            // point.
            if (imageCenter.x != overlayCenter.x || imageCenter.y != overlayCenter.y) {
                double radians = Math.atan2(imageCenter.y-overlayCenter.y ,
                        imageCenter.x - overlayCenter.x)+ Math.toRadians(degree);
                float r = scale * pointDistance(imageCenter, overlayCenter);
                imageCenter.x = (float)(overlayCenter.x +r * Math.cos(radians));
                imageCenter.y = (float)(overlayCenter.y +r * Math.sin(radians));
                AppLogger.debugIfLoggable(TAG, "图片中心旋转放大之后的位置=" + imageCenter);
            }
            // Lines are refreshed from the new corners so the next dragBy uses the new edge
            // directions.
            recomputeBitmapCorners();

            // 更新平行线
            updateParallelLines(bitmapLT, bitmapRT, bitmapRB, bitmapLB);
        }

        /**
         * 根据图片中心点和角度重新计算四个顶点坐标
         */
        private void recomputeBitmapCorners()
        {
            // 计算当前bitmap4个顶点坐标
            double radians = Math.toRadians(rotationDelta);

            // The matrix translation (values[2], values[5]) is where bitmap pixel (0, 0) lands on
            // screen, taken as the top-left corner.
            float[] values = new float[9];// 取出previewImage的matrix信息
            previewImage.getImageMatrix().getValues(values);
            bitmapLT.set(values[2], values[5]);

            // The other three corners are placed at the same radius around imageCenter at their
            // stored angle plus the fine rotation, which works because a rectangle's corners are
            // equidistant from its centre.
            float r = pointDistance(bitmapLT, imageCenter);
            float topRightX = (float)(imageCenter.x +r * Math.cos(angles[1] + radians));
            float topRightY = (float)(imageCenter.y + r * Math.sin((angles[1] + radians)));
            bitmapRT.set(topRightX, topRightY);
            float rightBottomX = (float)(imageCenter.x +r * Math.cos(angles[2] + radians));
            float rightBottomY = (float)(imageCenter.y +r * Math.sin(angles[2] + radians));
            bitmapRB.set(rightBottomX, rightBottomY);
            float bottomLeftX = (float)(imageCenter.x + r * Math.cos(angles[3] + radians));
            float bottomLeftY = (float)(imageCenter.y +r * Math.sin(angles[3] + radians));
            bitmapLB.set(bottomLeftX, bottomLeftY);

            // 重新计算后四个顶点坐标
            String debugString = "重新计算后位置：\n bitmapLTPointF =" + bitmapLT + "  \nbitmapRTPointF="
                    + bitmapRT + "\nbitmapRBPointF=" + bitmapRB + "\nbitmapLBPointF = "
                    + bitmapLB;
            AppLogger.debugIfLoggable(TAG, debugString);

            // 如果存在旋转，需要调整顶点坐标
            if (rotationDegrees != 0)
            {
                // After quarter turns the corners are relabelled so LT, RT, RB and LB refer to the
                // on-screen positions, which dragBy and saveCrop assume.
                AppLogger.debugIfLoggable(TAG, "@@旋转的方向交换顶点坐标");
                PointF pTempPointF = new PointF();
                int degrees = rotationDegrees;
                switch (degrees)
                {
                    case 90:
                        pTempPointF.set(bitmapLT);// 左上
                        // 变成左下
                        bitmapLT.set(bitmapLB);

                        // 左下变成右下
                        bitmapLB.set(bitmapRB);

                        // 右下变成右上
                        bitmapRB.set(bitmapRT);

                        // 右上变成左上
                        bitmapRT.set(pTempPointF);
                        break;
                    case 180:
                        pTempPointF.set(bitmapLT);// 左上
                        // 变成右下
                        bitmapLT.set(bitmapRB);

                        // 右下变成左上
                        bitmapRB.set(pTempPointF);
                        pTempPointF.set(bitmapLB);// 左下
                        // 变成右上
                        bitmapLB.set(bitmapRT);

                        // 右上变成左下
                        bitmapRT.set(pTempPointF);
                        break;
                    case 270:
                        pTempPointF.set(bitmapLT);// 左上
                        // 变成右上
                        bitmapLT.set(bitmapRT);

                        // 右上变成右下
                        bitmapRT.set(bitmapRB);

                        // 右下变成左下
                        bitmapRB.set(bitmapLB);

                        // 左下变成左上
                        bitmapLB.set(pTempPointF);

                        break;
                    default:
                        break;
                }
                debugString = "交换位置后：\n bitmapLTPointF =" + bitmapLT + "  \nbitmapRTPointF="
                        + bitmapRT + "\nbitmapRBPointF=" + bitmapRB + "\nbitmapLBPointF = "
                        + bitmapLB;
                AppLogger.debugIfLoggable(TAG, debugString);
            }

            PointF imageCenterPointF = new PointF();
            imageCenterPointF.x = bitmapLT.x + Math.abs(bitmapRB.x - bitmapLT.x) / 2.0f;
            imageCenterPointF.y = bitmapLT.y + Math.abs(bitmapRB.y - bitmapLT.y) / 2.0f;
        }

        /**
         * 根据裁剪框中心点和角度重新计算原图四个顶点坐标
         */
        private void recomputeOriginalCorners()
        {
            // 计算当前bitmap4个顶点坐标
            double radians = Math.toRadians(rotationDelta);
            // Same construction as recomputeBitmapCorners, but on originalImage and around
            // overlayCenter.
            float[] values = new float[9];// 取出originalImage的matrix信息
            originalImage.getImageMatrix().getValues(values);
            bmpOrigLT.set(values[2], values[5]);

            // Radius from the original top-left to the overlay centre; the angles come from
            // initCropRect and rotate90.
            float r = pointDistance(bmpOrigLT, overlayCenter);
            float topRightX = (float)(overlayCenter.x +r * Math.cos(angles[1] + radians));
            float topRightY = (float)(overlayCenter.y + r * Math.sin((angles[1] + radians)));
            bmpOrigRT.set(topRightX, topRightY);
            float rightBottomX = (float)(overlayCenter.x +r * Math.cos(angles[2] + radians));
            float rightBottomY = (float)(overlayCenter.y+r * Math.sin(angles[2] + radians));
            bmpOrigRB.set(rightBottomX, rightBottomY);
            float bottomLeftX = (float)(overlayCenter.x + r * Math.cos(angles[3] + radians));
            float bottomLeftY = (float)(overlayCenter.y+r * Math.sin(angles[3] + radians));
            bmpOrigLB.set(bottomLeftX, bottomLeftY);

            // 重新计算后四个顶点坐标
            String debugString = "重新计算后位置：\n bmpOrigianlLTPointF =" + bmpOrigLT + "  \nbmpOrigianlRTPointF="
                    + bmpOrigRT + "\nbmpOrigianlRBPointF=" + bmpOrigRB + "\nbmpOrigianlLBPointF = "
                    + bmpOrigLB;
            AppLogger.debugIfLoggable(TAG, debugString);

            // 如果存在旋转，需要调整顶点坐标
            if (rotationDegrees != 0)
            {
                AppLogger.debugIfLoggable(TAG, "@@旋转的方向交换顶点坐标");
                PointF pTempPointF = new PointF();
                int degrees = rotationDegrees;
                switch (degrees)
                {
                    case 90:
                        pTempPointF.set(bmpOrigLT);// 左上
                        // 变成左下
                        bmpOrigLT.set(bmpOrigLB);

                        // 左下变成右下
                        bmpOrigLB.set(bmpOrigRB);

                        // 右下变成右上
                        bmpOrigRB.set(bmpOrigRT);

                        // 右上变成左上
                        bmpOrigRT.set(pTempPointF);
                        break;
                    case 180:
                        pTempPointF.set(bmpOrigLT);// 左上
                        // 变成右下
                        bmpOrigLT.set(bmpOrigRB);

                        // 右下变成左上
                        bmpOrigRB.set(pTempPointF);
                        pTempPointF.set(bmpOrigLB);// 左下
                        // 变成右上
                        bmpOrigLB.set(bmpOrigRT);

                        // 右上变成左下
                        bmpOrigRT.set(pTempPointF);
                        break;
                    case 270:
                        pTempPointF.set(bmpOrigLT);// 左上
                        // 变成右上
                        bmpOrigLT.set(bmpOrigRT);

                        // 右上变成右下
                        bmpOrigRT.set(bmpOrigRB);

                        // 右下变成左下
                        bmpOrigRB.set(bmpOrigLB);

                        // 左下变成左上
                        bmpOrigLB.set(pTempPointF);

                        break;
                    default:
                        break;
                }
                debugString = "交换位置后：\n bmpOrigianlLTPointF =" + bmpOrigLT + "  \nbmpOrigianlRTPointF="
                        + bmpOrigRT + "\nbmpOrigianlRBPointF=" + bmpOrigRB + "\nbmpOrigianlLBPointF = "
                        + bmpOrigLB;
                AppLogger.debugIfLoggable(TAG, debugString);
            }

            PointF imageCenterPointF = new PointF();
            imageCenterPointF.x = bmpOrigLT.x + Math.abs(bmpOrigRB.x - bmpOrigLT.x) / 2.0f;
            imageCenterPointF.y = bmpOrigLT.y + Math.abs(bmpOrigRB.y - bmpOrigLT.y) / 2.0f;
            // Unlike the preview version, this rebuilds the parallel lines from the original
            // corners, which is what zoomBy's rotated minimum compares against.
            updateParallelLines(bmpOrigLT, bmpOrigRT, bmpOrigRB, bmpOrigLB);

        }


        /**
         * 根据当前的裁剪框比例计算缩放之后的宽和高
         * 
         * @return
         */
        private float[] getRatioScales(int index){
            // Returns {width, height} for the ratio at index, fitted inside maxWidth×maxHeight,
            // starting from the full area.
            float[] cropSize = {maxWidth,maxHeight};
            // Only the branch choice uses the image aspect; the crop itself follows the ratio
            // label.
            float sceenRatio = (float)maxWidth / maxHeight;
            float previewRatio = prefs.getFloat("trimmeactivityPreviewAspect", 1.0f);
            String tab = ratioLabels[index];
            String[] ratio = tab.split(":");
            float l = Float.valueOf(ratio[0].trim()), s = Float.valueOf(ratio[1].trim());
            float cropRatio = l/s;
            if (rotationDegrees % 180 == 90)
            {
                // For odd quarter turns both aspects flip, so a 4:3 label is laid out as 3:4.
                previewRatio = 1 / previewRatio;
                cropRatio = 1 / cropRatio;
            }
            // Example: max 1020×1440, aspect 1.333, "1:1" gives height 1020 < 1440, so 1020×1020;
            // "4:3" gives 1020×765.
            if (previewRatio >= sceenRatio) {
                float cropHeight = 1.0f * cropSize[0] / cropRatio;
                if(cropHeight >= cropSize[1]){
                    cropSize[0] = cropSize[1] * cropRatio;
                } else {
                    cropSize[1] = cropHeight;
                }
            } else {
                float cropWidth = cropSize[1] * cropRatio;
                if(cropWidth >= cropSize[0]){
                    cropSize[1] = 1.0f * cropSize[0] / cropRatio;
                } else {
                    cropSize[0] = cropWidth;
                }
            }
            // The result never exceeds maxWidth or maxHeight in either branch.
            return cropSize;
        }

        /**
         * 更新平行线的坐标
         * 
         * @param leftTopPoint
         * @param topRightPoint
         * @param rightBottomPoint
         * @param bottomLeftPoint
         */
        private void updateParallelLines(PointF leftTopPoint, PointF topRightPoint,
                                         PointF rightBottomPoint, PointF bottomLeftPoint)
        {
            // Without fine rotation the limit lines are just the overlay edges.
            if (rotationDelta == 0.0f)
            {
                // Each edge runs from one overlay corner to the next, going clockwise.
                topLine.start = VectorUtils.fromPoint(overlayLT);
                topLine.end = VectorUtils.fromPoint(overlayRT);
                rightLine.start = VectorUtils.fromPoint(overlayRT);
                rightLine.end = VectorUtils.fromPoint(overlayRB);
                bottomLine.start = VectorUtils.fromPoint(overlayRB);
                bottomLine.end = VectorUtils.fromPoint(overlayLB);
                leftLine.start = VectorUtils.fromPoint(overlayLB);
                leftLine.end = VectorUtils.fromPoint(overlayLT);
            }
            else if (rotationDelta >= 0.0f)
            {
                // With a positive tilt, each line is parallel to an image edge and passes through
                // the next overlay corner clockwise, e.g. the top edge through the top-right
                // corner.
                GeometryUtil.computeParallelLine(VectorUtils.fromPoint(leftTopPoint),
                        VectorUtils.fromPoint(topRightPoint), VectorUtils.fromPoint(overlayRT),
                        topLine);
                GeometryUtil.computeParallelLine(VectorUtils.fromPoint(topRightPoint),
                        VectorUtils.fromPoint(rightBottomPoint), VectorUtils.fromPoint(overlayRB),
                        rightLine);
                GeometryUtil.computeParallelLine(VectorUtils.fromPoint(rightBottomPoint),
                        VectorUtils.fromPoint(bottomLeftPoint), VectorUtils.fromPoint(overlayLB),
                        bottomLine);
                GeometryUtil.computeParallelLine(VectorUtils.fromPoint(bottomLeftPoint),
                        VectorUtils.fromPoint(leftTopPoint), VectorUtils.fromPoint(overlayLT),
                        leftLine);
            }
            else
            {
                // With a negative tilt, the lines pass through the preceding corner instead, e.g.
                // the top edge through the top-left corner.
                GeometryUtil.computeParallelLine(VectorUtils.fromPoint(leftTopPoint),
                        VectorUtils.fromPoint(topRightPoint), VectorUtils.fromPoint(overlayLT),
                        topLine);
                GeometryUtil.computeParallelLine(VectorUtils.fromPoint(topRightPoint),
                        VectorUtils.fromPoint(rightBottomPoint), VectorUtils.fromPoint(overlayRT),
                        rightLine);
                GeometryUtil.computeParallelLine(VectorUtils.fromPoint(rightBottomPoint),
                        VectorUtils.fromPoint(bottomLeftPoint), VectorUtils.fromPoint(overlayRB),
                        bottomLine);
                GeometryUtil.computeParallelLine(VectorUtils.fromPoint(bottomLeftPoint),
                        VectorUtils.fromPoint(leftTopPoint), VectorUtils.fromPoint(overlayLB),
                        leftLine);
            }
        }

        /**
         * 根据裁剪框改变调整图片显示区域
         */
        private void animateOverlayChange(final float scale, final float dx, final float dy, final PointF basePointF, final RectF cropRectF,final  boolean needAdjust){
            // Applies a resize 300 ms later: scale about the base corner, move by the offset, set
            // the new overlay, refresh the lines and, when asked, run a zero drag so the image is
            // pushed back over the overlay.
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    AppLogger.debugIfLoggable(TAG, " changeImageByOverlayView    \n scale = " + scale
                            + "   diffX = " + dx + "   diffY = " + dy + "   \n basePointF = " + basePointF
                            + "  \n cropRect = " + cropRectF);

                    // 整体缩放
                    if (scale != 1.0f)
                    {
                        // The base point becomes touchMid because scaleImageCenter scales about
                        // touchMid.
                        touchMid.set(basePointF);
                        totalScale *= scale;
                        previewImage.scaleBy(scale,scale,touchMid.x, touchMid.y);
                        scaleImageCenter(scale);
                    }
                    // 整体移动
                    previewImage.translateBy(dx, dy);
                    // Corners follow the same offset as the preview matrix.
                    translateBitmapCorners(dx,dy);
                    // The overlay is set only after the image has moved, so both change in the
                    // same posted run.
                    cropOverlay.setCropOverlayRect(cropRectF);
                    // 更新裁剪框4个顶点坐标
                    overlayLT.set(cropRectF.left, cropRectF.top);
                    overlayRT.set(cropRectF.right, cropRectF.top);
                    overlayLB.set(cropRectF.left, cropRectF.bottom);
                    overlayRB.set(cropRectF.right, cropRectF.bottom);
                    updateParallelLines(bitmapLT, bitmapRT, bitmapRB, bitmapLB);
                    AppLogger.debugIfLoggable(TAG, "---改变裁剪框坐标:    " + "\n  overlayLTPointF = "
                            + overlayLT + "   " + "\n  overlayRTPointF = " + overlayRT + "   " + "\n  overlayLBPointF = "
                            + overlayLB + "   " + "\n  overlayRBPointF = " + overlayRB);
                    // dragBy(0, 0) moves nothing by itself; it only applies the corrections needed
                    // for coverage.
                    if (needAdjust)
                        dragBy(0, 0);
                }
            }, 300);
        }

        /**
         * 重新计算初始裁剪框大小和基准缩放比例
         */
        private void computeInitOverlay()
        {
            // Same fit as initCropOverlay, but after rotation: swaps size and aspect for 90 and
            // 270 and overwrites the activity's baseScale.
            int width = previewImage.getWidth();
            int height = previewImage.getHeight();
            // The screen ratio comes from maxWidth and maxHeight, which already exclude the 60 px
            // margin.
            float sceenRatio = maxWidth * 1.0f / maxHeight;
            int resizeWidth = prefs.getInt("trimme_resize_width", 0);
            int resizeHeight = prefs.getInt("trimme_resize_height", 0);
            float previewRatio = prefs.getFloat("trimmeactivityPreviewAspect", 1.0f);
            // The stored size is pre-rotation, so it is swapped to match the displayed
            // orientation.
            if (rotationDegrees == 90 || rotationDegrees == 270) {
                previewRatio = 1 / previewRatio;
                int tempSize = resizeHeight;
                resizeHeight = resizeWidth;
                resizeWidth = tempSize;
            }
            // Width-limited fit gives the full available width, with height from the aspect.
            if (previewRatio >= sceenRatio) {
                width -= 60;
                initOverlayWidth = width;
                initOverlayHeight = initOverlayWidth / previewRatio;
            } else {
                height -= 60;
                initOverlayHeight = height;
                initOverlayWidth = initOverlayHeight * previewRatio;
            }
            AppLogger.debugIfLoggable(TAG, "旋转90度之后  initOverlayWidth = " + initOverlayWidth
                    + "    initOverlayHeight = " + initOverlayHeight);
            // baseScale is the larger of the two fit ratios, so the image covers the initial
            // overlay. Example: 1020×765 over an 800×600 preview gives 1.275.
            baseScale = Math.max(initOverlayWidth / resizeWidth, initOverlayHeight / resizeHeight);
            // The pinch floor drops back to the fit scale.
            scaleMinScale = baseScale;
            AppLogger.debugIfLoggable(TAG, "旋转90度之后  baseScale = " + baseScale);
        }


        public void applyCropScaleType(int ratioIndex)
        {

            // cropListener is checked because resetEditState may replace it.
            if (cropOverlay == null || cropListener == null) {
                AppLogger.debugIfLoggable(TAG, "overlayView or cropperListener is null");
                return;
            }

            // The overlay's scale type records the active ratio; 0 means free cropping.
            cropOverlay.setScaleType(ratioIndex);

            // Ratio 0 resets everything, including replacing this listener, so nothing below may
            // run afterwards.
            if (ratioIndex == 0) {//最小调整原始状态
                resetEditState();
                return;
            }

            // The new rect keeps the overlay centre and takes the fitted ratio size.
            float[] size = getRatioScales(ratioIndex);
            float cropWidth = size[0], cropHeight = size[1];

            RectF newOverlayRectF = new RectF();
            newOverlayRectF.left = overlayCenter.x - cropWidth / 2.0f;
            newOverlayRectF.top = overlayCenter.y - cropHeight / 2.0f;
            newOverlayRectF.right = newOverlayRectF.left + cropWidth;
            newOverlayRectF.bottom = newOverlayRectF.top + cropHeight;
            AppLogger.debugIfLoggable(TAG, " 当前的裁剪框区域 = " + newOverlayRectF);
            cropOverlay.setCropOverlayRect(newOverlayRectF);
            // 更新裁剪框4个顶点坐标
            overlayLT.set(newOverlayRectF.left, newOverlayRectF.top);
            overlayRT.set(newOverlayRectF.right, newOverlayRectF.top);
            overlayLB.set(newOverlayRectF.left, newOverlayRectF.bottom);
            overlayRB.set(newOverlayRectF.right, newOverlayRectF.bottom);
            updateParallelLines(bitmapLT, bitmapRT, bitmapRB, bitmapLB);
            String debugString = "改变裁剪框坐标:    " + "\n  overlayLTPointF = " + overlayLT + "   "
                    + "\n  overlayRTPointF = " + overlayRT + "   " + "\n  overlayLBPointF = "
                    + overlayLB + "   " + "\n  overlayRBPointF = " + overlayRB;
            AppLogger.debugIfLoggable(TAG, debugString);


            // Example: baseScale 1.275, a 1020×1020 crop against an initial 1020×765 gives
            // max(1.333, 1) = 1.333, so a floor of 1.7.
            scaleMinScale = baseScale * Math.max(cropHeight/initOverlayHeight, cropWidth/initOverlayWidth);
            Log.e(TAG,"改变裁剪框比例  scaleMinScale = " + scaleMinScale
                    +"   baseScale = " + baseScale);
            // levelCorrect(0) does not rotate; it only rescales and moves the image so it covers
            // the new rect.
            levelCorrect(0);
        }

        /**
         * 4个位置不能超过裁剪框
         * 
         * @param dx
         * @param dy
         */
        public synchronized void dragBy(float dx, float dy)
        {
            // Moves the image by the offset, adding the correction needed so that no image edge
            // crosses into the overlay. It is synchronized because touch, animation and rotation
            // callbacks all move the same corners.
            AppLogger.debugIfLoggable(TAG, "----------拖动判断开始----------");
            AppLogger.debugIfLoggable(TAG, "offsetX=" + dx + "   offsetY=" + dy);
            // Trial corners after the raw move; the views themselves move only at the end.
            PointF leftTopPointF = new PointF(bitmapLT.x + dx, bitmapLT.y + dy);
            PointF topRightPointF = new PointF(bitmapRT.x + dx, bitmapRT.y + dy);
            PointF rightBottomPointF = new PointF(bitmapRB.x + dx, bitmapRB.y + dy);
            PointF bottomLeftPointF = new PointF(bitmapLB.x + dx, bitmapLB.y + dy);
            String debugString = "左上顶点坐标=" + leftTopPointF + "右上 = " + topRightPointF
                    + "  \n  右下 = " + rightBottomPointF + "   左下 = " + bottomLeftPointF;
            AppLogger.debugIfLoggable(TAG, debugString);

            // 调整反向滑动距离计算和其他3边位置约束
            // 第二步离离裁剪框的距离
            float disToTop = GeometryUtil.pointLineDistance(leftTopPointF.x, leftTopPointF.y,
                    topRightPointF.x, topRightPointF.y, overlayCenter.x, overlayCenter.y);
            // Distances from the overlay centre to the four image edges after the trial move.
            float disToRight = GeometryUtil.pointLineDistance(topRightPointF.x,
                    topRightPointF.y, rightBottomPointF.x, rightBottomPointF.y,
                    overlayCenter.x, overlayCenter.y);
            float disToBottom = GeometryUtil.pointLineDistance(rightBottomPointF.x,
                    rightBottomPointF.y, bottomLeftPointF.x, bottomLeftPointF.y,
                    overlayCenter.x, overlayCenter.y);
            float disToLeft = GeometryUtil.pointLineDistance(bottomLeftPointF.x,
                    bottomLeftPointF.y, leftTopPointF.x, leftTopPointF.y, overlayCenter.x,
                    overlayCenter.y);
            debugString = "第二步计算距离  \ndisToTop = " + disToTop + "   disToRight = "
                    + disToRight + "   \n disToBottom = " + disToBottom + "   disToLeft = "
                    + disToLeft;
            AppLogger.debugIfLoggable(TAG, debugString);

            String pdebugString = "上边平行线   topParallelLine = " + topLine.start + " ----"
                    + topLine.end + "\n 右边平行线   rightParallelLine = " + rightLine.start + " ----"
                    + rightLine.end + "\n 下边平行线   bottomParallelLine = " + bottomLine.start + " ----"
                    + bottomLine.end + "\n 左边平行线   leftParallelLine = " + leftLine.start + " ----"
                    + leftLine.end;
            AppLogger.debugIfLoggable(TAG, pdebugString);

            // 计算中心点到平行线的距离
            float disToTopBase = GeometryUtil.pointLineDistance(topLine.start.x, topLine.start.y,
                    topLine.end.x, topLine.end.y, overlayCenter.x, overlayCenter.y);
            // Distances from the overlay centre to the limit lines. A ratio of limit to edge above
            // 1 means that edge has moved inside the overlay.
            float disToRightBase = GeometryUtil.pointLineDistance(rightLine.start.x,
                    rightLine.start.y, rightLine.end.x, rightLine.end.y, overlayCenter.x,
                    overlayCenter.y);
            float disToBottomBase = GeometryUtil.pointLineDistance(bottomLine.start.x,
                    bottomLine.start.y, bottomLine.end.x, bottomLine.end.y, overlayCenter.x,
                    overlayCenter.y);
            float disToLeftBase = GeometryUtil.pointLineDistance(leftLine.start.x,
                    leftLine.start.y, leftLine.end.x, leftLine.end.y, overlayCenter.x,
                    overlayCenter.y);
            pdebugString = "第三步计算切线距离  \n disToTopBase = " + disToTopBase + "   disToRightBase = "
                    + disToRightBase + "  \n disToBottomBase = " + disToBottomBase
                    + "   disToLeftBase = " + disToLeftBase;
            AppLogger.debugIfLoggable(TAG, pdebugString);
            // A zero edge distance would divide by zero here; that only happens if the image edge
            // passes through the centre.
            float topRatio = disToTopBase / disToTop;
            float rightRatio = disToRightBase / disToRight;
            float bottomRatio = disToBottomBase / disToBottom;
            float leftRatio = disToLeftBase / disToLeft;

            // Corrections are added to the raw move; at most one of top/bottom and one of
            // left/right is corrected per call.
            float topDy = 0, topDx = 0;
            if (rotationDelta == 0.0f)
            {
                // Untilted example: overlay top 200 px above centre, image top 180 above, so the
                // ratio is 1.11 and topDy = 180 − 200 = −20, moving the image up 20 px.
                if (topRatio > 1)
                {
                    topDy = disToTop - disToTopBase;
                }
                else if (bottomRatio > 1)
                {
                    topDy = disToBottomBase - disToBottom;
                }
                if (rightRatio > 1)
                {
                    topDx = disToRightBase - disToRight;
                }
                else if (leftRatio > 1)
                {
                    topDx = disToLeft - disToLeftBase;
                }
            }
            else
            {
                // 固定的不变：顶边x，底边x，左边y，右边y
                // 每次调整只调整其中两边
                if (topRatio > 1)
                {
                    // When tilted, the correction along the edge normal is split into x and y with
                    // the cosine and sine of the tilt.
                    double diff = disToTopBase - disToTop;
                    topDy = (float)(Math.cos(Math.toRadians(rotationDelta)) * diff * (-1));
                    if (rotationDelta > 0) topDx = (float)(diff * Math.sin(Math.toRadians(rotationDelta)));
                    else if (rotationDelta < 0) topDx = (float)(diff * Math.sin(Math.toRadians(rotationDelta)));
                }
                else if (bottomRatio > 1)
                {
                    // The bottom edge uses the same split with the opposite sign of the move.
                    double diff = disToBottomBase - disToBottom;
                    topDy = (float)(Math.cos(Math.toRadians(Math.abs(rotationDelta))) * diff);
                    if (rotationDelta > 0) topDx = (float)(diff * Math.sin(Math.toRadians(rotationDelta)) * (-1));
                    else if (rotationDelta < 0) topDx = (float)(diff * Math.sin(Math.toRadians(rotationDelta)) * (-1));
                }
                if (rightRatio > 1)
                {
                    // Right and left corrections add to the top/bottom ones, so both axes can be
                    // fixed in one call.
                    double diff = disToRightBase - disToRight;
                    topDx += (float)(Math.cos(Math.toRadians(Math.abs(rotationDelta))) * diff);
                    if (rotationDelta > 0) topDy += (float)(diff * Math.sin(Math.toRadians(rotationDelta)));
                    else if (rotationDelta < 0) topDy += (float)(diff * Math.sin(Math.toRadians(rotationDelta)));
                }
                else if (leftRatio > 1)
                {
                    double diff = disToLeftBase - disToLeft;
                    topDx += (float)(Math.cos(Math.toRadians(Math.abs(rotationDelta))) * diff * (-1));
                    if (rotationDelta > 0) topDy += (float)(diff * Math.sin(Math.toRadians(rotationDelta)) * (-1));
                    else if (rotationDelta < 0) topDy += (float)(diff * Math.sin(Math.toRadians(rotationDelta)) * (-1));
                }
            }

            // 计算之后开始移动
            dx = dx + topDx;
            // Final offset is the user's move plus the coverage correction.
            dy = dy + topDy;

            String logMsg = "计算后 offsetX = " + dx + "   offsetY = " + dy;
            AppLogger.debugIfLoggable(TAG, logMsg);

            accumOffsetX += dx;
            accumOffsetY += dy;
            // The preview and the tracked corners move by the same corrected offset.
            previewImage.translateBy(dx, dy);
            translateBitmapCorners(dx,dy);
        }

        /**
         * 获取当前旋转的角度
         * 
         * @return
         */
        public float getRotation()
        {
            return rotationDelta;
        }

        /**
         * 初始化裁剪框
         * 
         * @param width
         * @param height
         * @param rectF
         */
        public void initCropRect(float width, float height, RectF rectF)
        {
            // 记录裁剪框大小
            insetX = width;
            insetY = height;
            // All three scale trackers start at baseScale, so zoom limits are relative to the
            // fitted image.
            totalScale = baseScale;
            rotateMinScale = baseScale;
            scaleMinScale = baseScale;
            // 更新位图4个顶点坐标
            bitmapLT.set(rectF.left, rectF.top);
            // The image starts exactly on the overlay rect, so both corner sets and the overlay
            // corners start on the same four points.
            bitmapRT.set(rectF.right, rectF.top);
            bitmapLB.set(rectF.left, rectF.bottom);
            bitmapRB.set(rectF.right, rectF.bottom);
            bmpOrigLT.set(rectF.left, rectF.top);
            bmpOrigRT.set(rectF.right, rectF.top);
            bmpOrigLB.set(rectF.left, rectF.bottom);
            bmpOrigRB.set(rectF.right, rectF.bottom);
            overlayLT.set(rectF.left, rectF.top);
            overlayRT.set(rectF.right, rectF.top);
            overlayLB.set(rectF.left, rectF.bottom);
            overlayRB.set(rectF.right, rectF.bottom);

            // 初始裁剪框大小
            initOverlayWidth = rectF.right - rectF.left;
            // This also sets the initial overlay size used for later minimum scales.
            initOverlayHeight = rectF.bottom - rectF.top;

            // 边线开始时4个顶点坐标和中心点位置为初始裁剪区域位置
            imageCenter.set(overlayCenter);
            // Corner angles around the overlay centre, which overlayCenter must hold before this
            // call.
            angles[0] = Math.atan2(bitmapLT.y - imageCenter.y, bitmapLT.x - imageCenter.x);
            angles[1] = Math.atan2(bitmapRT.y - imageCenter.y, bitmapRT.x - imageCenter.x);
            angles[2] = Math.atan2(bitmapRB.y - imageCenter.y, bitmapRB.x - imageCenter.x);
            angles[3] = Math.atan2(bitmapLB.y - imageCenter.y, bitmapLB.x - imageCenter.x);
            // With no rotation yet, the lines are the overlay edges.
            topLine.start = VectorUtils.fromPoint(overlayLT);
            topLine.end = VectorUtils.fromPoint(overlayRT);
            rightLine.start = VectorUtils.fromPoint(overlayRT);
            rightLine.end = VectorUtils.fromPoint(overlayRB);
            bottomLine.start = VectorUtils.fromPoint(overlayRB);
            bottomLine.end = VectorUtils.fromPoint(overlayLB);
            leftLine.start = VectorUtils.fromPoint(overlayLB);
            leftLine.end = VectorUtils.fromPoint(overlayLT);
        }

        /**
         * 拖动裁剪框之后，重新改变裁剪框
         * 
         * @param curCropWidth
         * @param curCropHeight
         * @param handle 拖动的位置
         */
        public void resizeCropRect(float curCropWidth, float curCropHeight, int handle)
        {
            // Refits after the user drags a handle to a size of curCropWidth×curCropHeight. The
            // overlay is scaled back up to the largest size that fits, the image is scaled by the
            // same factor about the corner opposite the handle, and the move is animated.
            if(cropOverlay == null || cropListener == null){
                AppLogger.debugIfLoggable(TAG,"overlayView or cropperListener is null");
                return;
            }

            AppLogger.debugIfLoggable(TAG, "###########裁剪框改变###########");
            AppLogger.debugIfLoggable(TAG, "curCropWidth = " + curCropWidth
                    + "  curCropHeight = " + curCropHeight + "  maxWidth = " + maxWidth
                    + "  maxHeight = " + maxHeight);
            PointF centerPointF = new PointF();
            PointF basePointF  =new PointF();
            // scaleType 0 means free cropping; any other value is a ratio index.
            int scaleType = cropOverlay.getScaleType();
            // flag records that the zoom limit was reached; doMove decides whether a coverage
            // correction follows.
            boolean flag = false;
            boolean doMove = true;
            float scale;
            float cropWidth, cropHeight;

            // Free mode: keep the dragged aspect and grow it to fill the max area. Example: max
            // 1020×1440, dragged 500×400 (1.25 ≥ 0.708) gives scale 2.04 and 1020×816.
            if(scaleType == 0){
                cropWidth = maxWidth;
                cropHeight = maxHeight;
                if (curCropWidth / curCropHeight >= cropWidth / cropHeight) {
                    scale = cropWidth / curCropWidth;
                    // If that would exceed maxZoomScale, the factor is capped and the overlay
                    // grows only as far as the limit allows.
                    if(totalScale * scale>=maxZoomScale){
                        scale = maxZoomScale / totalScale;
                        cropWidth = curCropWidth * scale;
                        flag = true;
                    }
                    cropHeight = curCropHeight * scale;
                    // A height at or below the overlay's minimum corner gap is forced to that gap
                    // and the correction drag stays enabled.
                    if (curCropHeight <= cropOverlay.getMinCornerGap()) {
                        cropHeight = cropOverlay.getMinCornerGap();
                    } else {
                        // Otherwise the correction drag runs only when the zoom limit was reached.
                        doMove = flag;
                    }
                }else{
                    // Taller-than-area case, mirroring the branch above with height as the
                    // limiting side.
                    scale = cropHeight / curCropHeight;
                    if(totalScale * scale>=maxZoomScale){
                        scale = maxZoomScale / totalScale;
                        flag = true;
                        cropHeight = curCropHeight * scale;
                    }
                    cropWidth = curCropWidth * scale;
                    if (curCropWidth <= cropOverlay.getMinCornerGap()) {
                        cropWidth = cropOverlay.getMinCornerGap();
                    } else {
                        doMove = flag;
                    }
                }
            }else{
                // Ratio mode: the target is the fitted ratio size, and the factor comes from the
                // width.
                float size[] = getRatioScales(cropOverlay.getScaleType());
                cropWidth = size[0];
                cropHeight = size[1];
                scale = cropWidth / curCropWidth;
                // At the zoom limit the target shrinks with its aspect kept, and the correction
                // drag is enabled.
                if(totalScale * scale >= maxZoomScale){
                    scale = maxZoomScale / totalScale;
                    float scaledWidth = curCropWidth * scale;
                    cropHeight = cropHeight / cropWidth * scaledWidth;
                    cropWidth = scaledWidth;
                    doMove = true;
                } else {
                    // Below the limit, no correction drag is requested.
                    doMove = false;
                }
            }
            AppLogger.debugIfLoggable(TAG, "scale = " + scale);
            // The pinch floor follows the new overlay size relative to the initial one.
            scaleMinScale = baseScale*Math.max(cropHeight/initOverlayHeight,cropWidth/initOverlayWidth);
            // 以拖动位置对面的裁剪框顶点为缩放基准点
            switch(handle)
            {
                // Each handle code pairs with one overlay corner used as base point; the new
                // centre is half the new size away from that corner. A code not listed leaves both
                // points at (0, 0).
                case 256:
                    centerPointF.set(overlayRB.x - cropWidth / 2.0f, overlayRB.y
                            - cropHeight / 2.0f);
                    basePointF.set(overlayRB);
                    break;
                case 257:
                    centerPointF.set(overlayLB.x + cropWidth / 2.0f, overlayLB.y
                            - cropHeight / 2.0f);
                    basePointF.set(overlayLB);
                    break;
                case 258:
                    centerPointF.set(overlayLB.x + cropWidth / 2.0f, overlayLB.y
                            - cropHeight / 2.0f);
                    basePointF.set(overlayLB);
                    break;
                case 259:
                    centerPointF.set(overlayLT.x + cropWidth / 2.0f, overlayLT.y
                            + cropHeight / 2.0f);
                    basePointF.set(overlayLT);
                    break;
                case 260:
                    centerPointF.set(overlayLT.x + cropWidth / 2.0f, overlayLT.y
                            + cropHeight / 2.0f);
                    basePointF.set(overlayLT);
                    break;
                case 261:
                    centerPointF.set(overlayRT.x - cropWidth / 2.0f, overlayRT.y
                            + cropHeight / 2.0f);
                    basePointF.set(overlayRT);
                    break;
                case 262:
                    centerPointF.set(overlayRT.x - cropWidth / 2.0f, overlayRT.y
                            + cropHeight / 2.0f);
                    basePointF.set(overlayRT);
                    break;
                case 263:
                    centerPointF.set(overlayRB.x - cropWidth / 2.0f, overlayRB.y
                            - cropHeight / 2.0f);
                    basePointF.set(overlayRB);
                    break;
                default:
                    break;
            }

            AppLogger.debugIfLoggable(TAG, "当前裁剪框中心点 = " + centerPointF + "    当前缩放基准点 = " + basePointF);
            // 移动中心点
            PointF overlayCenterPointF = overlayCenter;
            // The offset from the base-anchored centre back to the overlay centre; the overlay
            // itself stays centred and the image is moved by this offset.
            float diffX = overlayCenterPointF.x - centerPointF.x;
            float diffY = overlayCenterPointF.y - centerPointF.y;
            AppLogger.debugIfLoggable(TAG, " diffX = " + diffX + "    diffY = " + diffY);

            // 更新裁剪框位置
            RectF newOverlayRectF = new RectF();
            newOverlayRectF.left = overlayCenterPointF.x - cropWidth / 2.0f;
            newOverlayRectF.top = overlayCenterPointF.y - cropHeight / 2.0f;
            newOverlayRectF.right = newOverlayRectF.left + cropWidth;
            newOverlayRectF.bottom = newOverlayRectF.top + cropHeight;
            AppLogger.debugIfLoggable(TAG, " 当前的裁剪框区域 = " + newOverlayRectF);
            // Applied 300 ms later through animateOverlayChange.
            animateOverlayChange(scale, diffX, diffY, basePointF, newOverlayRectF, doMove);
        }

        /**
         * 当改变屏幕方向之后可能需要重新划定坐标
         */
        public void onOrientationChanged()
        {
            // Rebuilds the crop after the preview view changed size: moves the overlay centre to
            // the new view centre, refits the current overlay shape into the new area, and scales
            // both images to match.
            if(cropOverlay == null || previewImage == null){
                AppLogger.debugIfLoggable(TAG,
                        "onOrientationChanged... overlayView or previewImageView is null");
                return;
            }

            // 当前显示区域
            int previewWidth = previewImage.getWidth();
            // Sizes of zero mean layout has not finished; the method returns without changing
            // anything.
            int previewHeight = previewImage.getHeight();
            AppLogger.debugIfLoggable(TAG, "当前图片显示区域  previewWidth = " + previewWidth
                    + "    previewHeight = " + previewHeight);

            float overlayViewWidth = cropOverlay.getmWidth();
            float overlayViewHeight = cropOverlay.getmHeight();
            AppLogger.debugIfLoggable(TAG, "当前裁剪框  curOverlayWidth = " + overlayViewWidth
                    + "    curOverlayHeight = " + overlayViewHeight);

            if (previewWidth == 0 || previewHeight == 0 || overlayViewWidth == 0
                    || overlayViewHeight == 0)
                return;

            // 当前最大可裁剪框大小
            maxWidth = previewWidth - 60;
            // New max area, with the same 60 px margin as initCropOverlay.
            maxHeight = previewHeight - 60;
            AppLogger.debugIfLoggable(TAG, "当前最大宽高  maxWidth = " + maxWidth + "    maxHeight = "
                    + maxHeight);

            // 计算当前中心点位置，和开始时位置不一致就滑动
            PointF newCenterPointF = new PointF(previewWidth / 2.0f, previewHeight / 2.0f);
            AppLogger.debugIfLoggable(TAG, "当前裁剪中心  maxHeight = " + maxHeight);
            // Shift from the old overlay centre to the new view centre; the images are moved by
            // the same amount.
            float diffX = newCenterPointF.x - overlayCenter.x;
            float diffY = newCenterPointF.y - overlayCenter.y;
            AppLogger.debugIfLoggable(TAG, "中心点偏移量  diffX = " + diffX + "      diffY = " + diffY);
            overlayCenter.set(newCenterPointF);

            // The old baseScale is saved so originalImage can be rescaled by new over old after
            // computeInitOverlay.
            float curBaseScale = Math.abs(baseScale);

            // This recomputes baseScale and the initial overlay size for the new view size.
            computeInitOverlay();
            float rotateWidth = maxWidth;
            float rotateHeight = maxHeight;
            // The current overlay aspect is kept and fitted into the new area. Example: 1020×765
            // in 1860×900 gives 1200×900 and a scale of 900/765 = 1.176.
            float ratio = overlayViewWidth / overlayViewHeight;
            float scale;
            if (ratio >= rotateWidth / rotateHeight) {
                float fittedHeight = rotateWidth / ratio;
                if (fittedHeight >= rotateHeight)
                {
                    rotateWidth = rotateHeight * ratio;
                }
                else
                {
                    rotateHeight = fittedHeight;
                }
                scale = rotateWidth / overlayViewWidth;
            } else {
                float fittedWidth = rotateHeight * ratio;
                if (fittedWidth >= rotateWidth)
                {
                    rotateHeight = rotateWidth / ratio;
                }
                else
                {
                    rotateWidth = fittedWidth;
                }
                scale = rotateHeight / overlayViewHeight;
            }

            // The pinch floor is recalculated for the refitted overlay.
            scaleMinScale = baseScale * Math
                    .max(rotateHeight / initOverlayHeight, rotateWidth/ initOverlayWidth);
            // If the scale would pass maxZoomScale, it is capped and the overlay shrinks by the
            // same amount.
            if(totalScale * scale >= maxZoomScale){
                float baseWidth = rotateWidth / scale;
                float baseHeight = rotateHeight / scale;
                scale = maxZoomScale / totalScale;
                rotateWidth = baseWidth * scale;
                rotateHeight = baseHeight * scale;
            }
            // The overlay never goes below the minimum corner gap on either side.
            if (rotateWidth <= cropOverlay.getMinCornerGap()) {
                rotateWidth = cropOverlay.getMinCornerGap();
            }
            if (rotateHeight <= cropOverlay.getMinCornerGap()) {
                rotateHeight = cropOverlay.getMinCornerGap();
            }


            // 更新裁剪框大小
            RectF newOverlayRect = new RectF();
            newOverlayRect.left = overlayCenter.x - rotateWidth / 2.0f;
            newOverlayRect.top = overlayCenter.y - rotateHeight / 2.0f;
            newOverlayRect.right = newOverlayRect.left + rotateWidth;
            newOverlayRect.bottom = newOverlayRect.top + rotateHeight;
            AppLogger.debugIfLoggable(TAG, "屏幕方向改变后裁剪框区域 " + newOverlayRect);
            // totalScale takes the factor before the preview is scaled, so later limits see the
            // new value.
            totalScale = totalScale * scale;
            AppLogger.debugIfLoggable(TAG, "屏幕方向改变后 totalScale =" + totalScale);
            // 变换偏移大小和位图显示大小，重新绘制bitmap
            previewImage.translateBy(diffX, diffY);
            // Both images follow the centre shift so their matrices stay aligned.
            originalImage.translateBy(diffX, diffY);
            translateBitmapCorners(diffX,diffY);
            cropOverlay.setCropOverlayRect(newOverlayRect);
            // 更新裁剪框4个顶点坐标
            overlayLT.set(newOverlayRect.left, newOverlayRect.top);
            overlayRT.set(newOverlayRect.right, newOverlayRect.top);
            overlayLB.set(newOverlayRect.left, newOverlayRect.bottom);
            overlayRB.set(newOverlayRect.right, newOverlayRect.bottom);

            // 缩放围绕中心点重新调整个顶点坐标
            touchMid.set(newCenterPointF);

            // The preview scales about the new overlay centre, which is also touchMid, so
            // scaleImageCenter below matches it.
            previewImage.scaleBy(scale, scale, overlayCenter.x, overlayCenter.y);

            // originalImage only tracks the change in fit scale, not the user's zoom.
            float s = baseScale / curBaseScale;
            AppLogger.debugIfLoggable(TAG, "方向旋转  curBaseScale = " + curBaseScale + "   baseScale = "
                    + baseScale + "   缩放倍数 s = " + s);

            // Example: the old base 1.275 and new base 1.5 give s = 1.176.
            originalImage.scaleBy(s, s, overlayCenter.x, overlayCenter.y);
            // The order is centre, then original corners, then the coverage drag, because each
            // step reads the values the previous one updated.
            scaleImageCenter(scale);
            recomputeOriginalCorners();
            dragBy(0, 0);
        }
        /**
         * 双指缩放
         */
        public synchronized void zoomBy(float scale)
        {
            // Pinch zoom about touchMid, clamped between maxZoomScale and a minimum that keeps the
            // overlay covered, followed by a coverage drag.
            AppLogger.debugIfLoggable(TAG, "------------缩放开始---------------");
            float s = scale;
            AppLogger.debugIfLoggable(TAG, "原始比例 = " + s + "       缩放中心位置 = " + touchMid);

            /**
             * 判断整体缩放比例范围
             */
            if (s >= 1.0f) {
                // Example: totalScale 2, maxZoomScale 6.4, factor 4 would give 8, so the factor
                // becomes 3.2.
                if (totalScale * s >= maxZoomScale) s =  maxZoomScale / totalScale;
            } else {
                float curDegreeScale;
                // Without tilt the floor is scaleMinScale.
                if(rotationDelta==0){
                    curDegreeScale=scaleMinScale;
                }else{
                    // 原图顶边和右边到中心点的距离
                    float origTopDis = GeometryUtil.pointLineDistance(
                            bmpOrigLT.x, bmpOrigLT.y, bmpOrigRT.x, bmpOrigRT.y, overlayCenter.x,
                            overlayCenter.y);
                    float origRightDis = GeometryUtil.pointLineDistance(
                            bmpOrigRT.x, bmpOrigRT.y, bmpOrigRB.x, bmpOrigRB.y,
                            overlayCenter.x, overlayCenter.y);
                    float topLineDis = GeometryUtil.pointLineDistance(topLine.start.x,
                            topLine.start.y, topLine.end.x, topLine.end.y, overlayCenter.x,
                            overlayCenter.y);
                    float rightLineDis = GeometryUtil.pointLineDistance(rightLine.start.x,
                            rightLine.start.y, rightLine.end.x, rightLine.end.y, overlayCenter.x,
                            overlayCenter.y);
                    // With tilt the floor is baseScale times how much farther the limit lines are
                    // from the centre than the original image edges, taking the larger of top and
                    // right.
                    curDegreeScale = baseScale * Math.max(topLineDis / origTopDis,
                            rightLineDis / origRightDis);
                    AppLogger.debugIfLoggable(TAG, "手势缩放  curDegreeMinScale = " + curDegreeScale
                            + "   baseScale = " + baseScale + "   totalScale" + totalScale);
                }
                // A factor that would drop below the floor is raised to land on it exactly.
                if (totalScale * s <= curDegreeScale) s =  curDegreeScale / totalScale;
            }

            totalScale = totalScale * s;

            AppLogger.debugIfLoggable(TAG, "计算后比例 = " + s + "   totalScale = " + totalScale);
            // previewImage and imageCenter are scaled about the same pivot so the tracked corners
            // match the matrix.
            previewImage.scaleBy(s,s, touchMid.x, touchMid.y);
            scaleImageCenter(s);
            // The coverage drag fixes any gap left by zooming off-centre.
            dragBy(0, 0);

        }

        /**
         * 设置裁剪框中心点
         * 
         * @param overlayOffsetPointF
         */
        public void setOverlayCenter(PointF overlayOffsetPointF)
        {
            // The value is copied, so later changes to the argument do not move the overlay
            // centre.
            overlayCenter.set(overlayOffsetPointF);
        }

        /**
         * 设置裁剪框最大宽和高
         * 
         * @param width
         * @param height
         */
        public void setMaxSize(float width, float height)
        {
            // Sets the free-mode target size and the base for getRatioScales.
            maxWidth = width;
            maxHeight = height;
        }

        /**
         * Always returns true so the preview keeps receiving the rest of the gesture.
         */
        public boolean onTouch(View v, MotionEvent event) // touch事件处理
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK) // 处理多点触屏
            {
                // 有手指离开屏幕，但屏幕还有触点(手指)
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of two fingers stops all movement until the next first-finger
                    // down, so the remaining finger does not cause a jump.
                    touchMode = 0;
                    break;
                // 当触屏的时候如果两个手指按下，会执行这里
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Pinch starts with the current finger spacing; the midpoint is taken only
                    // when the fingers are more than 10 px apart.
                    touchMode = 2;
                    lastDistance = spacing(event);// 计算两个手指间的距离
                    if (lastDistance > 10f)
                    {// 两个手指只能是2个距离大于某值
                        touchMid = midPoint(event);// 计算两手触屏控制点
                    }
                    break;
                // 处理手指按下的动作
                case MotionEvent.ACTION_DOWN:
                    // A single finger records its start point for drag deltas.
                    touchMode = 1;
                    lastTouch.set(event.getX(), event.getY());
                    break;
                // 手指离开屏幕
                case MotionEvent.ACTION_UP:
                    touchMode = 0;
                    break;
                // 主要是处理有手指在屏幕上移动的时候
                case MotionEvent.ACTION_MOVE:
                    // Drag moves by the change since the last event, then stores the new position.
                    if (touchMode == 1)
                    {
                        float fOffsetX = event.getX() - lastTouch.x;
                        float fOffsetY = event.getY() - lastTouch.y;
                        dragBy(fOffsetX, fOffsetY);
                        lastTouch.set(event.getX(), event.getY());
                    }
                    else if (touchMode == 2)
                    {
                        float newDistance = spacing(event);
                        // Pinch reacts only after the spacing changes by more than 10 px, and the
                        // factor is measured from the last applied spacing.
                        if (Math.abs(newDistance - lastDistance) > 10f)
                        {
                            float scale = newDistance / lastDistance;
                            zoomBy(scale);
                            lastDistance = newDistance;
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * 水平补正，旋转之后不能超出裁剪框
         */
        public synchronized void levelCorrect(float degrees)
        {
            // Applies a fine rotation of the given degrees about the overlay center. It first
            // rotates the tracked corners, derives from them the zoom needed to keep the overlay
            // covered at the new angle, and only then rotates both images and scales the preview.
            AppLogger.debugIfLoggable(TAG, "----------------水平补正开始------------");
            // 旋转之后4个顶点坐标
            PointF leftToTopPointF = rotatePoint(bitmapLT, degrees, overlayCenter);
            // Corners are rotated about the overlay centre before any view changes, so the needed
            // scale can be computed first.
            PointF topRightPointF = rotatePoint(bitmapRT, degrees, overlayCenter);
            PointF bottomLeftPointF = rotatePoint(bitmapLB, degrees, overlayCenter);
            PointF rightBottomPointF = rotatePoint(bitmapRB, degrees, overlayCenter);

            String debugString = "左上顶点坐标=" + leftToTopPointF + "右上 = " + topRightPointF;
            AppLogger.debugIfLoggable(TAG, debugString);
            // The midpoint of the rotated top-left and bottom-right corners, i.e. the rotated
            // image centre, used for logging only.
            PointF pPointF = new PointF();
            pPointF.x = leftToTopPointF.x + (rightBottomPointF.x - leftToTopPointF.x) / 2.0f;
            pPointF.y = leftToTopPointF.y + (rightBottomPointF.y - leftToTopPointF.y) / 2.0f;
            AppLogger.debugIfLoggable(TAG, "第一步后中心点坐标" + pPointF);

            // 计算各边到裁剪框的距离
            float disToTop = GeometryUtil.pointLineDistance(leftToTopPointF.x, leftToTopPointF.y,
                    topRightPointF.x, topRightPointF.y, overlayCenter.x, overlayCenter.y);
            float disToRight = GeometryUtil.pointLineDistance(topRightPointF.x, topRightPointF.y,
                    rightBottomPointF.x, rightBottomPointF.y, overlayCenter.x, overlayCenter.y);
            float disToBottom = GeometryUtil.pointLineDistance(rightBottomPointF.x,
                    rightBottomPointF.y, bottomLeftPointF.x, bottomLeftPointF.y, overlayCenter.x,
                    overlayCenter.y);
            float disToLeft = GeometryUtil.pointLineDistance(bottomLeftPointF.x, bottomLeftPointF.y,
                    leftToTopPointF.x, leftToTopPointF.y, overlayCenter.x, overlayCenter.y);
            debugString = "第二步计算距离  \ndisToTop = " + disToTop + "   disToRight = " + disToRight
                    + "   \n disToBottom = " + disToBottom + "   disToLeft = " + disToLeft;
            AppLogger.debugIfLoggable(TAG, debugString);

            // 旋转之后重新计算平行线
            updateParallelLines(leftToTopPointF, topRightPointF, rightBottomPointF, bottomLeftPointF);

            // 计算中心点到平行线的距离
            float disToTopBase = GeometryUtil.pointLineDistance(topLine.start.x, topLine.start.y,
                    topLine.end.x, topLine.end.y, overlayCenter.x, overlayCenter.y);
            float disToRightBase = GeometryUtil.pointLineDistance(rightLine.start.x, rightLine.start.y,
                    rightLine.end.x, rightLine.end.y, overlayCenter.x, overlayCenter.y);
            float disToBottomBase = GeometryUtil.pointLineDistance(bottomLine.start.x,
                    bottomLine.start.y, bottomLine.end.x, bottomLine.end.y, overlayCenter.x,
                    overlayCenter.y);
            float disToLeftBase = GeometryUtil.pointLineDistance(leftLine.start.x, leftLine.start.y,
                    leftLine.end.x, leftLine.end.y, overlayCenter.x, overlayCenter.y);
            debugString = "第三步计算切线距离  \n disToTopBase = " + disToTopBase + "   disToRightBase = "
                    + disToRightBase + "  \n disToBottomBase = " + disToBottomBase
                    + "   disToLeftBase = " + disToLeftBase;
            AppLogger.debugIfLoggable(TAG, debugString);

            // 使用倍数进行考虑，补正之后不能超出当前倍数
            float toTopRatio = disToTopBase / disToTop;
            // Ratios above 1 mean the rotated image edge would fall inside the overlay by that
            // factor.
            float toRGiBaseatioRatio = disToRightBase / disToRight;
            float toBottomRatio = disToBottomBase / disToBottom;
            float toLeftRatio = disToLeftBase / disToLeft;
            float ratios[] = { toTopRatio, toRGiBaseatioRatio, toBottomRatio, toLeftRatio };
            debugString = "第四步计算比例  到上边 = " + toTopRatio + "   到右边 = " + toRGiBaseatioRatio
                    + "  \n 到下边 = " + toBottomRatio + "   到左边 = " + toLeftRatio;
            AppLogger.debugIfLoggable(TAG, debugString);

            // 旋转之后位置方案如果超出最大比例 第一步旋转没有缩放
            boolean flag = false;
            // The largest ratio is the zoom needed for full coverage after the rotation.
            float maxScale = ratios[0];
            for (int i = 1; i < ratios.length; i++)
            {
                if (maxScale < ratios[i]) maxScale = ratios[i];
            }
            // If that zoom would pass maxZoomScale, no zoom is applied and a coverage drag is used
            // instead.
            if (!(totalScale*maxScale <= maxZoomScale))
            {
                maxScale=1;
                flag = true;
            }
            debugString = "是否超出最大比例 = " + flag + "  maxScale = " + maxScale;
            AppLogger.debugIfLoggable(TAG, debugString);
            // A call with 0 degrees, as from applyCropScaleType, skips the rotation and only
            // rescales.
            if (degrees!=0){
                previewImage.rotateBy(degrees,overlayCenter.x,overlayCenter.y);
                originalImage.rotateBy(degrees,overlayCenter.x,overlayCenter.y);
            }

            // 不能小于当前角度的最小比例
            float curDegreeMinScale = rotateMinScale;

            // The scale never drops below the floor set by the last drag or zoom.
            if (totalScale * maxScale <= curDegreeMinScale) maxScale =  curDegreeMinScale / totalScale;
            totalScale = totalScale * maxScale;
            // The preview scales about the overlay centre, which rotateImageCenter also uses.
            previewImage.scaleBy(maxScale, maxScale, overlayCenter.x, overlayCenter.y);
            // rotationDelta must already include this rotation (onRotateDelta adds it first),
            // because the corner recomputation reads it.
            rotateImageCenter(maxScale,degrees);
            // Original corners and their lines are refreshed for the rotated minimum in zoomBy.
            recomputeOriginalCorners();
            if (flag)
            {
                AppLogger.debug(TAG, "@#@#@#@#@#  缩放比例超出 计算平移");
                dragBy(0, 0);
            }
        }

        /**
         * 旋转90度计算
         */
        public void rotate90()
        {
            // Shares the processing guard with saveCrop and goBack; rotateImage clears it after
            // the call.
            if (processing)return;
            processing = true;
            if(cropOverlay == null || cropListener == null){
                AppLogger.debugIfLoggable(TAG, "overlayView or cropperListener is null");
                return;
            }

            // The quarter turn wraps: 270 + 90 becomes 0.
            rotationDegrees += 90;
            rotationDegrees = rotationDegrees % 360;

            // The old baseScale is saved so originalImage can follow the change computeInitOverlay
            // makes.
            float curBaseScale = baseScale;
            computeInitOverlay();
            cropOverlay.getmWidth();
            float overlayViewHeight = cropOverlay.getmHeight();
            float scale;
            float cropWidth;
            float cropHeight;
            if(cropOverlay.getScaleType() == 0){
                // 旋转之后宽高互换
                float rotatedWidth = cropOverlay.getmHeight();
                // In free mode the overlay's width and height swap, and the swapped shape is
                // refitted into the max area. Example: 1020×765 becomes 765×1020, which in
                // 1020×1440 gives scale 1.333 and 1020×1360.
                float rotatedHeight = cropOverlay.getmWidth();
                cropWidth = maxWidth;
                cropHeight = maxHeight;
                if (rotatedWidth / rotatedHeight >= cropWidth / cropHeight)
                {
                    // The scale is capped at maxZoomScale, with the width reduced to match.
                    scale = cropWidth / rotatedWidth;
                    if (totalScale*scale >= maxZoomScale) {
                        scale =  maxZoomScale / totalScale;
                        cropWidth = rotatedWidth * scale;
                    }
                    cropHeight = rotatedHeight * scale;
                    if (cropHeight <= cropOverlay.getMinCornerGap()) {
                        cropHeight = cropOverlay.getMinCornerGap();
                    }
                }
                else
                {
                    scale = cropHeight / rotatedHeight;
                    if (totalScale*scale >= maxZoomScale) {
                        scale = maxZoomScale / totalScale;
                        cropHeight = rotatedHeight * scale;
                    }
                    cropWidth = rotatedWidth * scale;
                    if (cropWidth <= cropOverlay.getMinCornerGap()) {
                        cropWidth = cropOverlay.getMinCornerGap();
                    }
                }
            }else{
                // Ratio mode uses the fitted ratio size, already inverted for odd quarter turns,
                // and compares the new width with the old height.
                float[] size = getRatioScales(cropOverlay.getScaleType());
                cropWidth = size[0];
                cropHeight = size[1];
                scale = cropWidth / overlayViewHeight;
                if (totalScale*scale >= maxZoomScale) {
                    scale = maxZoomScale /totalScale;
                    float fittedWidth = overlayViewHeight * scale;
                    cropHeight = cropHeight / cropWidth * fittedWidth;
                    cropWidth = fittedWidth;
                }
            }
            String debugString = " 旋转90度  preview缩放比例 = " + scale;
            AppLogger.debugIfLoggable(TAG, debugString);

            // 使用裁剪框变换比例计算最小比例
            scaleMinScale = baseScale * Math.max(cropHeight / initOverlayHeight, cropWidth
                    / initOverlayWidth);
            // The pinch floor follows the new overlay size.
            debugString = "旋转90度 scaleMinScale = " + scaleMinScale;
            AppLogger.debugIfLoggable(TAG, debugString);

            // 更新裁剪框位置
            RectF newOverlayRectF = new RectF();
            // The overlay stays centred on overlayCenter.
            newOverlayRectF.left = overlayCenter.x - cropWidth / 2.0f;
            newOverlayRectF.top = overlayCenter.y - cropHeight / 2.0f;
            newOverlayRectF.right = newOverlayRectF.left + cropWidth;
            newOverlayRectF.bottom = newOverlayRectF.top + cropHeight;
            debugString = "旋转90度之后裁剪区域 " + newOverlayRectF;
            AppLogger.debugIfLoggable(TAG, debugString);

            // 变换偏移大小和位图显示大小，重新绘制bitmap， 更新四个坐标位置来切线角度计算
            for (int i = 0; i < angles.length; i++)
            {
                // Corner angles advance a quarter turn so recomputeBitmapCorners places the
                // corners where the rotated image now is.
                angles[i] += Math.PI / 2;
            }

            cropOverlay.setCropOverlayRect(newOverlayRectF);
            // 更新裁剪框4个顶点坐标
            overlayLT.set(newOverlayRectF.left, newOverlayRectF.top);
            overlayRT.set(newOverlayRectF.right, newOverlayRectF.top);
            overlayLB.set(newOverlayRectF.left, newOverlayRectF.bottom);
            overlayRB.set(newOverlayRectF.right, newOverlayRectF.bottom);
            // totalScale is updated before the views so the limits after this call see the new
            // value.
            totalScale = totalScale * scale;
            // Both images rotate about the overlay centre; only the preview gets the fitting
            // scale.
            previewImage.rotateBy(90, overlayCenter.x, overlayCenter.y);
            originalImage.rotateBy(90, overlayCenter.x, overlayCenter.y);
            previewImage.scaleBy(scale, scale, overlayCenter.x, overlayCenter.y);
            float s = baseScale / curBaseScale;
            AppLogger.debugIfLoggable(TAG, "旋转90  initBaseScale = " + curBaseScale + "   baseScale = "
                    + baseScale + "   缩放倍数 s = " + s);
            // originalImage follows only the change in fit scale, for example 1.275 to 1.7 gives
            // 1.333.
            originalImage.scaleBy(s, s, overlayCenter.x, overlayCenter.y);
            // imageCenter, the corners and the lines are refreshed, then a coverage drag fixes any
            // gap.
            rotateImageCenter(scale, 90);
            recomputeOriginalCorners();
            dragBy(0, 0);
        }
    }

    @Override
    public void onRotateDelta(float degrees)
    {
        // The total is updated before levelCorrect, because the corner math reads rotationDelta.
        rotationDelta += degrees;
        // Only the change in degrees is applied to the views.
        cropListener.levelCorrect(degrees);
    }

    @Override
    public void onTouchingChanged(boolean touching)
    {
        // Shows the overlay guide lines only while the dial is being touched.
        if (cropOverlay != null)
        {
            cropOverlay.setShowAjustLine(touching);
        }

    }

    /**
     * Returns to the first state: clears both rotations and baseScale, resets the dial, replaces
     * the listener, reloads the preview and rebuilds the overlay.
     */
    private void resetEditState()
    {
        rotationDelta = 0;
        rotationDegrees = 0;
        baseScale = 1;
        rotateView.reset();
        // FIT_CENTER hands image placement back to the view before initCropOverlay switches to
        // MATRIX again.
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        originalImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cropListener=null;
        // A new listener drops all tracked corners and scales; both touch sources are rewired to
        // it.
        cropListener = new CropTouchListener();
        previewImage.setOnTouchListener(cropListener);
        cropOverlay.setCropperTouchListener(cropListener);
        // Reloading also rewrites the preview size prefs and ratioLabels.
        Bitmap bitmap = loadPreviewBitmap(imageUri);
        // The same path-derived key as in onCreate; a failure shows a toast and finishes the
        // screen.
        if (!previewImage.setPreviewBitmap(bitmap, "", EditUtilities.getFilePath(getApplicationContext(),imageUri).replace("/","").replace(":",""))) {
            ToastHelper.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        originalImage.setPreviewBitmap(bitmap, "", "");
        // Rebuilds overlay, baseScale and listener geometry from the reloaded image.
        initCropOverlay();
    }

    /**
     * 计算两个手指间中点位置
     * 
     * @param event
     * @return
     */
    private PointF midPoint(MotionEvent event)
    {
        // Uses pointers 0 and 1, so it is called only when at least two fingers are down.
        float x = (event.getX(1) + event.getX(0)) / 2;
        float y = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(x, y);
    }


    /**
     * 计算两个手指间的距离
     *
     * @param event
     * @return
     */
    private float spacing(MotionEvent event)
    {
        // Euclidean distance between pointers 0 and 1; like midPoint, it needs two pointers.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * 计算两个点之间直线长度
     * 
     * @param leftTop
     * @param rightBottom
     * @return
     */
    private float pointDistance(PointF leftTop, PointF rightBottom)
    {
        // Euclidean distance; the order of the two points does not matter.
        float dx = leftTop.x - rightBottom.x;
        float dy = leftTop.y - rightBottom.y;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

}
