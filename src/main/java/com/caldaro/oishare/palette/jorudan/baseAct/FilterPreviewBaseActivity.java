/*
 * Shows the image chosen in the shared edit session as a downsampled preview, runs the session's
 * adjustment values through native filter wrappers, and sizes the preview area against the menu,
 * tab and bar heights. Layout heights, pivots and preview scales are kept in one private
 * SharedPreferences file, so values measured in one orientation can be reused in the other and on
 * later launches. A rotation goes from handleConfigChange, which sets configChanged, to a
 * global-layout listener, then to scheduleLayoutUpdate, which resizes, saves the first layout seen
 * for that orientation and then has sign views moved around the stored pivots. Sign views belong
 * to the edit session; they are attached in onResume and detached in onPause. Subclasses supply
 * the layout, the tool panel and tool selection, while the parent MainTabActivity supplies the
 * menu, action bar and tab heights.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.caldaro.oishare.R;

import app.filter.EditUtilities;
import app.util.AppLogger;
import app.util.Utilities;

import base.BaseActivity;
import params.EditParams;
import com.caldaro.oishare.view.ToastHelper;
import androidx.core.graphics.Insets;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.garvefen.olynativelib.jpegbrightcontrast.JpgBrightContrastWrapper;
import jp.garvefen.olynativelib.jpegclarity.JpegClarityWrapper;
import jp.garvefen.olynativelib.jpegcolorcreator.ColorCreatorWrapper;
import jp.garvefen.olynativelib.jpegdehaze.JpegDehazeWrapper;
import jp.garvefen.olynativelib.jpegsaturation.JpgSaturationWrapper;
import jp.garvefen.olynativelib.jpegshading.JpgShadingWrapper;
import jp.garvefen.olynativelib.jpegtonecontrol.JpgToneControlWrapper;
import jp.garvefen.olynativelib.jpegwhitebalance.JpgWhiteBalanceWrapper;

/**
 * Must be hosted by a MainTabActivity: onResume, updateToolbar, toggleEditMode, showMainTabs and
 * the calibration methods cast getParent() to that type without checking it.
 */
public abstract class FilterPreviewBaseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both as the log tag and as a prefix inside some log messages.
     */
    public static final String LOG_TAG = "a";

    /**
     * Tools a subclass can open through showTool or enterEditModeWithTool; this class passes the
     * value on and never branches on it.
     */
    enum FilterTool {
        ADJUST_VIGNETTING,
        COLOR_TEMPERATURE,
        COLOR_TWEAK,
        DEHAZE,
        CLARITY,
        EXPOSURE_COMPENSATION,
        CONTRAST,
        SATURATION
    }

    /**
     * Latest configuration; replaced in handleConfigChange only when the change is accepted there.
     */
    protected Configuration configuration;
    /**
     * Set by handleConfigChange and consumed by the second global-layout listener in onCreate,
     * which clears it before scheduling a relayout so the resize it causes does not schedule
     * another one.
     */
    protected boolean configChanged = false;
    protected boolean hasWindowFocus = true;
    /**
     * Becomes true once a calibrated layout has been applied or the first layout after a rotation
     * ran; on tablets onResume reapplies the layout only when it is set.
     */
    protected boolean layoutReady = false;
    /**
     * Flipped only by toggleEditMode; the preview's touch listener reads it to decide whether a
     * touch leaves edit mode.
     */
    protected boolean editMode = false;

    /**
     * Starts as portrait whatever the real orientation is; handleConfigChange accepts a change
     * with auto-rotate off only when this is landscape.
     */
    protected int lastOrientation;
    /**
     * Counts relayout runnables posted by scheduleLayoutUpdate and not yet run.
     */
    protected int pendingLayouts = 0;
    protected int retryCount = 0;

    /**
     * Static, so one value is shared by every instance; refreshed from the system auto-rotate
     * setting each time the window gains focus.
     */
    protected static boolean autoRotate;

    /**
     * Zero means not known yet; the layout methods then load the stored value from the prefs
     * before using it.
     */
    protected int titleBarHeight = 0,tabWidgetHeight = 0;
    /**
     * Extra height taken off the preview area by applyCalibration and updateLayoutParams; set
     * through setBottomOffset.
     */
    protected int bottomOffset;
    protected boolean sizeRequested = false;
    /**
     * Passed to every sign view as its lock state and decides in updateFrameVisibility whether
     * sign frames are shown.
     */
    protected boolean locked = false;
    private Insets insets = Insets.of(0,0,0,0);

    protected Uri imageUri;
    /**
     * Singleton from EditParams.getInstance, shared with other screens; holds the image uri, every
     * adjustment value and the list of sign views.
     */
    protected EditParams editSession;

    protected EditImageView previewView;
    /**
     * Created lazily by showProgress and dropped by dismissProgress after it is dismissed.
     */
    protected ProgressDialog progressDialog;

    /**
     * Borrowed from the parent tab activity and may stay null until the parent has built its
     * options menu, so every user checks it first.
     */
    protected Menu menu;
    protected ActionBar actionBar;
    protected LinearLayout thumbnailLayout;
    protected SharedPreferences prefs;

    /**
     * Created in onCreate, so its runnables run on the main thread; used for the short delayed
     * layout and repositioning steps.
     */
    protected Handler handler;
    protected RelativeLayout frameContainer;
    protected ImageView frameImage;


    /**
     * Builds the screen: inflates the subclass layout, configures the preview view, loads the
     * preview bitmap and finishes the activity if it cannot be shown, then installs two layout
     * listeners and applies a stored calibration when one exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "SelectFilterActivity.onCreate");
        }

        setContentView(getContentLayoutId());  // layout is supplied by the subclass

        // The same session object is read by the filter and sign code below, so values set on
        // other screens take effect here.
        editSession = EditParams.getInstance();

        Configuration config = getResources().getConfiguration();
        configuration = config;
        int orientation = config.orientation;
        lastOrientation = Configuration.ORIENTATION_PORTRAIT;

        handler = new Handler();

        // Every persisted layout value in this class lives in this one file, shared by all
        // subclasses because the name is fixed.
        prefs = this.getSharedPreferences("SelectFilterActivityPref",  MODE_PRIVATE);

        HorizontalScrollView layout = (HorizontalScrollView) findViewById(R.id.thumbnail_list);
        thumbnailLayout = (LinearLayout) layout.findViewById(R.id.thumbnail_root);
        frameContainer = (RelativeLayout) findViewById(R.id.edit_main_frame_area);
        frameImage = (ImageView) findViewById(R.id.edit_main_frame_image);
        previewView = (EditImageView) findViewById(R.id.filter_image);
        if(previewView != null) {

            // The preview starts fitted to its view with rotation off.
            previewView.setTag(R.id.ROTATE_MODE, false);
            previewView.setFileName("preview");
            previewView.setRotateMode(false);
            previewView.setFitMode(true);
            // While in edit mode any touch goes through enterEditMode, whose toggle turns edit
            // mode off, and the event is consumed; otherwise the touch is left to the view's own
            // handling.
            previewView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(editMode) {
                        enterEditMode();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } else {
            finish();
        }
        // Runs on every layout pass and recomputes the pivot as the centre of the preview view,
        // e.g. a 1080 x 1200 view gives (540, 600); landscape sets the touch pivot, portrait and
        // any other value set the centre pivot.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int pivotX = previewView.getWidth() / 2;
                final int pivotY = previewView.getHeight() / 2;
                final int oriantation = getResources().getConfiguration().orientation;
                switch(oriantation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        previewView.setTouchPivot(pivotX,pivotY);
                        break;
                    default:
                        AppLogger.debugIfLoggable(LOG_TAG, "unexpected orientation:" + getResources().getConfiguration().orientation);
                        // fall through: treated like portrait
                    case Configuration.ORIENTATION_PORTRAIT:
                        previewView.setCenterPivot(pivotX,pivotY);
                        break;
                }
            }
        });

        imageUri = editSession.getImageUri();
        // On a load error this has already shown a message and called finish(), and it returns
        // null.
        Bitmap previewBitmap = loadPreviewBitmap(imageUri);
        final String hashKey = EditUtilities.getImageKey(getApplicationContext(), imageUri) ;

        // The cache key is the image key with every '/' and ':' removed, plus the filter style
        // byte as a decimal string, e.g. style 3 gives "3"; if the bitmap cannot be set a message
        // is shown and the activity finishes.
        if(!previewView.setPreviewBitmap(previewBitmap, "" + (int) getFilterStyle(),hashKey.replace("/","").replace(":",""))) {
            ToastHelper.makeText(this.getApplicationContext(), R.string.failed_to_load_image_file, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Reacts only after handleConfigChange has accepted a rotation.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(!configChanged) {
                    return;
                }
                configChanged = false;

                if(AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, LOG_TAG + ".onGlobalLayout");
                if(!layoutReady) {
                    layoutReady = true;
                }
                scheduleLayoutUpdate();
            }
        });

        // IS_CALIBRATED is written by applyCalibration; once set, later launches size the screen
        // from stored heights instead of measuring again.
        if(prefs.getBoolean("IS_CALIBRATED",false)) {
            applyCalibratedLayout();
        }
    }

    /**
     * Sizes the menu area, thumbnail strip and preview area from stored values. The preview height
     * is display height minus menu height, tab widget, title bar, status bar and 3 px, e.g. 1920 -
     * 600 - 150 - 0 - 72 - 3 = 1095. Marks the layout ready at the end.
     */
    public void applyCalibratedLayout() {
        Point size = EditUtilities.getDisplaySize(FilterPreviewBaseActivity.this);
        int targetContentHeight = prefs.getInt("tabContentsHeight",0);

        FrameLayout menuArea = (FrameLayout)findViewById(R.id.main_menu_container);
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)menuArea.getLayoutParams();
        layout.height = targetContentHeight;
        menuArea.setLayoutParams(layout);

        FrameLayout.LayoutParams thumbnailLayoutParams = (FrameLayout.LayoutParams)thumbnailLayout.getLayoutParams();
        // Stored as a float and truncated to whole pixels here.
        thumbnailLayoutParams.height = (int)prefs.getFloat("thumbnailRootHeight", 0);
        thumbnailLayout.setLayoutParams(thumbnailLayoutParams);

        if(titleBarHeight==0) {
            titleBarHeight = prefs.getInt("titleBarHeight", 0);
        }

        if(tabWidgetHeight==0) {
            tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0);
        }
        // The height measured by the parent wins when it is nonzero and differs, and is stored so
        // later launches start from it; zero means not measured yet, so the stored value is kept.
        int measuredHeight = ((MainTabActivity) this.getParent()).getMeasuredTabWidgetHeight();
        if(tabWidgetHeight != measuredHeight) {
            if(measuredHeight != 0) {
                tabWidgetHeight = measuredHeight;
                prefs.edit().putInt("tabWidgetHeight",measuredHeight).commit();
            }
        }
        FrameLayout previewArea = (FrameLayout)findViewById(R.id.preview_area);
        LinearLayout.LayoutParams previewAreaParams = (LinearLayout.LayoutParams)previewArea.getLayoutParams();
        previewAreaParams.height = size.y - layout.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight() -3;


        previewArea.setLayoutParams(previewAreaParams);

        LinearLayout previewFrame = (LinearLayout) findViewById(R.id.filter_image_container);
        previewFrame.setVisibility(View.VISIBLE);

        // Lets onResume on tablets reapply the layout.
        layoutReady= true;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The layout must contain every view this class looks up by id: the thumbnail list and root,
     * the main frame area and image, filter_image, preview_area, main_menu_container,
     * filter_image_container and preview_frame_container.
     */
    protected abstract int getContentLayoutId();

    /**
     * Reads the horizontal scale of the preview's image matrix, i.e. view pixels per bitmap pixel;
     * a 512 px wide bitmap fitted into a 1080 px view gives about 2.11. Only the X component is
     * read.
     */
    protected float getPreviewScale() {
        float[] values = new float[9];
        previewView.getImageMatrix().getValues(values);
        // その時の拡縮率(?)
        return values[Matrix.MSCALE_X];
    }

    /**
     * Straight-line distance, e.g. from (0, 0) to (3, 4) gives 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Moves each sign so it keeps its place on the image after a rotation. The sign's bitmap
     * centre is taken as distance and angle around the pivot of the other orientation, the
     * distance is scaled by current scale over that orientation's stored scale, and the sign is
     * placed at the same angle around the current orientation's pivot. The current scale is stored
     * under the current orientation's key on the way.
     */
    private synchronized void repositionSigns(boolean isLandscape) {
        Point oldPivot = new Point();
        Point newPivot = new Point();
        PointF pointOnBitmap = null;

        float newScale = getPreviewScale();
        float oldScale;
        if(isLandscape) {
            oldPivot.x = prefs.getInt("landPreviewPivotX",0);
            oldPivot.y = prefs.getInt("landPreviewPivotY",0);
            newPivot.x = prefs.getInt("portPreviewPivotX",0);
            newPivot.y = prefs.getInt("portPreviewPivotY",0);

            float originalOldLandscapeScale = prefs.getFloat("previewImageLandScale",0);
            if(originalOldLandscapeScale == 0 || originalOldLandscapeScale != newScale) {
                prefs.edit().putFloat("previewImageLandScale",newScale).commit();
            }
            oldScale = prefs.getFloat("previewImagePortScale",0);
        } else {
            oldPivot.x = prefs.getInt("portPreviewPivotX",0);
            oldPivot.y = prefs.getInt("portPreviewPivotY",0);
            newPivot.x = prefs.getInt("landPreviewPivotX",0);
            newPivot.y = prefs.getInt("landPreviewPivotY",0);

            oldScale = prefs.getFloat("previewImageLandScale",0);

            float originalOldPortraitScale = prefs.getFloat("previewImagePortScale",0);
            if(originalOldPortraitScale != newScale) {
                prefs.edit().putFloat("previewImagePortScale",newScale).commit();
            }
        }
        // A zero pivot or scale means that orientation has not been saved yet; stopping here also
        // keeps oldScale out of the division below.
        if(oldPivot.x == 0 || oldPivot.y == 0 || newPivot.x == 0 || newPivot.y == 0 || oldScale == 0 || newScale == 0 ) {
            AppLogger.debugIfLoggable(LOG_TAG, "checkSignImagePosition error");
            return;
        }

        // Worked example: other pivot (540, 700), current pivot (960, 400), sign at (740, 700),
        // scales 1.5 now and 2.0 before; distance 200 at angle 0 gives new centre (1110, 400), so
        // the sign moves by (370, -300) and is scaled by 0.75.
        List<SignActionImageView> signViews = editSession.getSignViews();
        for(SignActionImageView signView:signViews) {
            pointOnBitmap = new PointF(signView.getBitmapCenterX(),signView.getBitmapCenterY());
            float magnify = distance(pointOnBitmap.x,pointOnBitmap.y,newPivot.x,newPivot.y);
            double rotate = Math.atan2((pointOnBitmap.y-newPivot.y),(pointOnBitmap.x-newPivot.x));

            // keep the sign at the same polar position around the pivot, scaled to the new preview
            float newSignCenterX = (float) (oldPivot.x + magnify * ((float) newScale/oldScale) * Math.cos(rotate));
            float newSignCenterY = (float) (oldPivot.y + magnify * ((float) newScale/oldScale) * Math.sin(rotate));

            float shiftNeededX = newSignCenterX - pointOnBitmap.x;
            float shiftNeededY = newSignCenterY - pointOnBitmap.y;

            // A new sign is moved and scaled only when it was added in the other orientation; its
            // new flag is cleared either way.
            if(signView.isNewSign()) {
                signView.setNewSign(false);
                if(signView.isPortToLandNewAdd() != isLandscape) {

                    signView.moveBy(shiftNeededX, shiftNeededY);
                    signView.applyScale((newScale / oldScale),true);
                }
            } else {
                signView.moveBy(shiftNeededX,shiftNeededY);
                // A sign flagged to skip scaling is still moved but keeps its size once, and the
                // flag is cleared.
                if(signView.isScaleOnChangePreview()) {
                    signView.setScaleOnChangePreview(false);
                } else {
                    signView.applyScale((newScale / oldScale),true);
                }
            }
            // Records the orientation the sign was last placed in; the next call compares against
            // it for new signs.
            signView.setPortToLandNewAdd(isLandscape);
        }
    }

    /**
     * Reply is shown only once the operation has been applied (no tab applies it). Edit is shown
     * only when there is history. Nothing happens while the menu is null.
     */
    protected void updateMenuVisibility(){

        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.menu_reply);
        MenuItem itemEdit = menu.findItem(R.id.menu_edit);

        // With history only Edit is changed, to visible, and Reply keeps whatever visibility it
        // had; without history Reply follows whether the apply operation is recorded and Edit is
        // hidden.
        if (editSession.hasEditHistory()) {
            itemEdit.setVisible(true);
        } else {
            if (editSession.isOperationApplied(R.string.menu_apply_operation)) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }

            itemEdit.setVisible(false);
        }
    }

    /**
     * With no signs nothing needs moving.
     */
    protected void repositionOnOrientation() {
        if (editSession.getSignCount() <= 0) {
            return;
        }

        final int configOrientationAtPost1 = getResources().getConfiguration().orientation;
        // Runs 10 ms later; if the orientation has changed again by then this run does nothing,
        // and an orientation that is neither portrait nor landscape moves nothing either.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int prefOrientationAtPost1 = getResources().getConfiguration().orientation;
                if (prefOrientationAtPost1 != configOrientationAtPost1) {
                    // rotated again
                    return;
                }

                if (prefOrientationAtPost1 == Configuration.ORIENTATION_PORTRAIT) {
                    repositionSigns(false);
                } else if (prefOrientationAtPost1 == Configuration.ORIENTATION_LANDSCAPE) {
                    repositionSigns(true);
                }
            }
        }, 10L);
    }

    /**
     * A dialog that exists but is not showing is kept, so showProgress can reuse it.
     */
    public void dismissProgress() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "end progress");
        }

        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Reuses one non-cancelable spinner dialog without a title; while it is already showing the
     * call returns without changing the message.
     */
    public void showProgress(int messageId) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "strat progress");
        }

        System.gc();

        if ((progressDialog != null) && progressDialog.isShowing()) {
            return;
        } else {
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(this , ProgressDialog.THEME_HOLO_DARK ) ;
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        }

        progressDialog.setMessage(getResources().getText(messageId));
        progressDialog.show();

        // Applied after show(), once the dialog's views exist.
        Utilities.setDefaultDialogFontSize(progressDialog);
    }


    /**
     * Part of the preview cache key built in onCreate.
     */
    protected byte getFilterStyle() {
        return editSession.getFilterStyle();
    }

    /**
     * On tablets reapplies the layout once it has been set up, fetches the menu and action bar
     * from the parent if missing, schedules onLayoutReady 100 ms later only when a menu was
     * obtained, and re-attaches the session's sign views on a later turn of the main loop.
     */
    @Override
    protected void onResume() {
        super.onResume();


        if(EditUtilities.isTablet(this)) {
            if(layoutReady) {
                restoreLayoutOnResume();
            }
        }


        if (menu == null) {
            menu = ((MainTabActivity) this.getParent()).getOptionsMenu();
        }
        if (actionBar == null) {
            actionBar = ((MainTabActivity) this.getParent()).getTabActionBar();
        }

        if (menu != null) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    onLayoutReady();
                }
            }, 100);
        }

        boolean isEditTextSign = prefs.getBoolean("isEditTextSign",false);
        boolean isEditTextSignCancel = prefs.getBoolean("isEditTextSignCancel",false);



        // Pairs with removeSignViews in onPause, so each sign is attached only while the activity
        // is resumed.
        new Handler().post(new Runnable(){

            @Override
            public void run() {
                addSignViews();
            }

        });

        updateMenuVisibility();

    }

    /**
     * Tracks focus and, on gaining it, refreshes autoRotate from the system setting; a missing
     * setting reads as -99 and so counts as enabled. Tablets follow the sensor when auto-rotate is
     * on and otherwise keep their requested orientation; phones are always held in portrait.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if ( hasFocus ) {
            hasWindowFocus = true;
            if (android.provider.Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, -99) != 0) {
                autoRotate = true;
            } else {
                autoRotate = false;
            }

            if(EditUtilities.isTablet(this)) {
                if(autoRotate) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else {
            hasWindowFocus = false;
        }
    }

    /**
     * Detaches the signs because the session keeps the same view objects, and a view that still
     * has a parent cannot be added again on the next resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        removeSignViews();
    }

    /**
     * Shows or hides the return item in both the menu and the parent activity, then refreshes the
     * other items; nothing changes while the parent has no menu yet.
     */
    protected void updateToolbar(boolean showReturn) {
        if (menu == null) {
            menu = ((MainTabActivity) this.getParent()).getOptionsMenu();
        }
        if (actionBar == null) {
            actionBar = ((MainTabActivity) this.getParent()).getTabActionBar();
        }
        if(menu != null) {
            MenuItem item = menu.findItem(R.id.menu_return);
            MainTabActivity parentActivity = (MainTabActivity) this.getParent();
            if(showReturn) {
                item.setVisible(true);
                parentActivity.setReturnVisible(true);
            } else {
                item.setVisible(false);
                parentActivity.setReturnVisible(false);
            }
            updateMenuVisibility();
        }
    }

    protected void showMainTabs() {
        ((MainTabActivity) this.getParent()).showTabs();
    }

    /**
     * Fresh edits decode the picture from its uri, rotate it by the stored orientation, store its
     * size and aspect and save it as a PNG; re-edits just decode that saved PNG. Errors opening or
     * reading show a message, finish the activity and return null.
     */
    public Bitmap loadPreviewBitmap(Uri imageUri) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "get preview bitmap");
        }
        Bitmap imageBitmap = null;

        boolean bReEdit = editSession.isReEdit();

        if (!bReEdit) {
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(imageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;  // read only the image size
                BitmapFactory.decodeStream(imageStream, null, options);
                imageStream.close();

                int rotate = prefs.getInt("Orientation", 0);

                // sample the image down towards 512 px
                int scaleX = options.outWidth / 512;
                // Integer division with the smaller factor and a floor of 1: a 4000 x 3000 image
                // gives 7 and 5, so every fifth pixel is kept (about 800 x 600); a 1000 x 400
                // image gives 1 and 0, raised to 1.
                int scaleY = options.outHeight / 512;
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(LOG_TAG, "scale width:" +scaleX + " height:" + scaleY);
                }

                int scale = Math.min(scaleX, scaleY);
                scale = (scale > 1) ? scale : 1;

                options = new BitmapFactory.Options();
                // Records the chosen sample size in the prefs file.
                prefs.edit().putInt("keyPreviewSampling",scale).commit();

                options.inSampleSize = scale;
                options.inPurgeable = true;
                // RGB_565 keeps no alpha and uses two bytes a pixel instead of four.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;

                imageStream = getContentResolver().openInputStream(imageUri);
                Bitmap tempBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                imageStream.close();

                // An undecodable stream returns null without a message and without finishing.
                if(tempBitmap==null) {
                    return null;
                }

                SharedPreferences.Editor prefsEditor = prefs.edit();
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                imageBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
                // These sizes and the aspect are read later by applyFilters to crop the unchanged
                // bitmap and by computeFittedSize; they describe the rotated bitmap.
                prefsEditor.putInt("resize_width", imageBitmap.getWidth());
                prefsEditor.putInt("resize_height", imageBitmap.getHeight());
                prefsEditor.putFloat("previewAspect", (float)imageBitmap.getWidth()/imageBitmap.getHeight());
                prefsEditor.commit();

               if(AppLogger.isDebugLoggable()) {
                  AppLogger.debug(LOG_TAG, LOG_TAG + "resized width: " + imageBitmap.getWidth()
                        + "resized height : " + imageBitmap.getHeight());
               }

               FileOutputStream resizedOut = null;
               try {
                  // The session is told the file exists only when compression succeeds; failures
                  // here are only logged and the bitmap is still returned.
                  resizedOut = new FileOutputStream(getFileStreamPath("previewInitImage"));
                  if (imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, resizedOut)) {
                     editSession.setPreviewInitImageName("previewInitImage");
                     editSession.setPreviewInitImageSaved(true);
                  }
               } catch (FileNotFoundException e) {
                  AppLogger.errorWithCause(LOG_TAG, "previewInitImage", e);
               } finally {
                  if (resizedOut != null) {
                     try {
                        resizedOut.close();
                     } catch (IOException e) {
                        AppLogger.errorWithCause(LOG_TAG, "previewInitImage", e);
                     }
                  }
               }

            } catch (FileNotFoundException e) {
                AppLogger.errorWithCause(LOG_TAG, "FileNotFoundException", e);
                ToastHelper.makeText(this.getApplicationContext(), R.string.failed_to_load_image_file, Toast.LENGTH_LONG).show();
                finish();
                return null;
            } catch (IOException e) {
                AppLogger.errorWithCause(LOG_TAG, "IOException", e);
                ToastHelper.makeText(this.getApplicationContext(), R.string.failed_to_load_image_file, Toast.LENGTH_LONG).show();
                finish();
                return null;
            }
        } else {
            // re-edit: reuse the preview image saved earlier
            try {
              // decodeStream returns null for an unreadable file, and that null is returned as is.
              InputStream in = new FileInputStream(getFileStreamPath("previewInitImage"));
              try {
                  imageBitmap = BitmapFactory.decodeStream(in);
              } finally {
                  try {
                      in.close();
                  } catch (IOException e) {
                      AppLogger.errorWithCause(LOG_TAG, "previewInitImage", e);
                  }
              }
            } catch (FileNotFoundException e) {
                AppLogger.errorWithCause(LOG_TAG, "FileNotFoundException", e);
                ToastHelper.makeText(this.getApplicationContext(), R.string.failed_to_load_image_file, Toast.LENGTH_LONG).show();
                finish();
                return null;
            }
        }

        return imageBitmap;
    }

    /**
     * Recycles the bitmap behind the preview's background, which must be a BitmapDrawable when
     * present, then reloads the preview from the source image, or from the saved copy on re-edit,
     * with an empty style in the cache key. Failures are only logged, except a rejected bitmap,
     * which finishes the activity.
     */
    protected void refreshPreview() {
        Drawable drawable = previewView.getBackground();
        if (drawable != null) {
            ((BitmapDrawable)drawable).getBitmap().recycle();
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(LOG_TAG, "old bitmap recycle");
            }
        }
        System.gc();

        try {
            Bitmap imageBitmap = loadPreviewBitmap(imageUri);
            final String hashKey = EditUtilities.getImageKey(getApplicationContext(),imageUri);


            if(!previewView.setPreviewBitmap(imageBitmap, "", hashKey.replace("/","").replace(":",""))) {
                ToastHelper.makeText(this.getApplicationContext(), R.string.failed_to_load_image_file, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Exception e) {
            AppLogger.errorWithCause(LOG_TAG, "postArtFilterPreview", e);
        }
        System.gc();
    }

    /**
     * Gives each session sign the current lock state and frame visibility and adds it to the
     * preview frame; a sign that throws, e.g. because it still has a parent, is logged and
     * skipped.
     */
    protected void addSignViews() {

        ViewGroup previewFrame = (FrameLayout) findViewById(R.id.preview_frame_container);
        List<SignActionImageView> signViews = editSession.getSignViews();



        for(SignActionImageView signView:signViews) {

            try {
                signView.setLock(locked);
                updateFrameVisibility(signView);
                previewFrame.addView(signView);
            } catch(Exception ex) {
                AppLogger.error(LOG_TAG, ex.getMessage());
                continue;
            }
        }
    }

    /**
     * The final removeAllViews also drops any other child of the container, not only signs.
     */
    protected void removeSignViews() {
        ViewGroup previewFrame = (FrameLayout) findViewById(R.id.preview_frame_container);
        List<SignActionImageView> signViews = editSession.getSignViews();
        for(SignActionImageView signView:signViews) {
            previewFrame.removeView(signView);
        }
        previewFrame.removeAllViews();
    }

    /**
     * Rebuilds the preview from the session values. The source is the saved preview file named by
     * the session, or a fresh load when the name is empty. Pixels are read only when the first
     * active filter needs them, each wrapper edits the int array in place and reports a change,
     * and the results are ORed together. Order: tone control, color creator, bright/contrast fed
     * by the white-balance balance values, white balance fed by colour tone and shutter speed,
     * saturation, dehaze, clarity, shading. Then the frame overlay is updated.
     */
    protected void applyFilters() {
        Drawable drawable = previewView.getBackground();
        if (drawable != null) {
            ((BitmapDrawable)drawable).getBitmap().recycle();
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(LOG_TAG, "old bitmap recycle");
            }
        }
        System.gc();

        try {
            Bitmap imageBitmap = null;

            String fileName = editSession.getPreviewFileName();

            if ("".equals(fileName)) {
                imageBitmap = loadPreviewBitmap(imageUri);
            } else {

                InputStream in = new FileInputStream(getFileStreamPath(fileName));
                try {
                    imageBitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }

            if (imageBitmap != null) {
                int previewWidth = imageBitmap.getWidth();
                int previewHeight = imageBitmap.getHeight();

                int[] imageArray = new int[previewHeight * previewWidth];
                // A bitmap with zero width or height returns here and leaves the preview
                // untouched.
                if (imageArray.length == 0) {
                    return;
                }
                boolean rgbChanged = false;

                short toneControlShadows = editSession.getToneControlShadows();
                short toneControlMidDark = editSession.getToneControlMidDark();
                short toneControlHighlight = editSession.getToneControlHighlight();

                int colorCreatorToning = editSession.getColorCreatorToning();
                int colorCreatorSoftFocus = editSession.getColorCreatorSoftFocus();

                int wbRedAmberBalance = editSession.getWbRedAmberBalance();
                int wbGreenMagentaBalance = editSession.getWbGreenMagentaBalance();

                int colorTone = editSession.getColorTone();
                int shutterSpeed = editSession.getShutterSpeed();

                int saturationVal = editSession.getSaturation();
                int dehazeval = editSession.getDehaze();
                int clarityVal = editSession.getClarity();
                int shadeVal = editSession.getShading();

                // the pixels are read once and then passed through each active filter
                if ((toneControlShadows != 0) || (toneControlMidDark != 0) || (toneControlHighlight != 0)) {
                    // The result bitmap is built from this array, so every wrapper must write its
                    // output back into it.
                    imageBitmap.getPixels(imageArray, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                    rgbChanged = applyToneControl(imageArray, previewWidth, previewHeight, toneControlShadows, toneControlMidDark, toneControlHighlight);
                }

                if ((colorCreatorToning != 0) || (colorCreatorSoftFocus != 4)) {
                    // If no earlier filter reported a change the pixels are read again, so
                    // anything an earlier filter wrote while returning false is discarded.
                    if (rgbChanged == false) {
                        imageBitmap.getPixels(imageArray, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                    }
                    rgbChanged = applyColorCreator(imageArray, previewWidth, previewHeight, colorCreatorSoftFocus, colorCreatorToning) | rgbChanged;
                }

                if ((wbRedAmberBalance != 0) || (wbGreenMagentaBalance != 0)) {
                    if (rgbChanged == false) {
                        imageBitmap.getPixels(imageArray, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                    }
                    rgbChanged = applyBrightContrast(imageArray, previewWidth, previewHeight, wbRedAmberBalance, wbGreenMagentaBalance) | rgbChanged;
                }

                if ((colorTone != 0) || (shutterSpeed != 0)) {
                    if (rgbChanged == false) {
                        imageBitmap.getPixels(imageArray, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                    }
                    // Colour tone is negated and offset by 50 and shutter speed offset by 50: tone
                    // 10 gives 40, speed -20 gives 30, and zeros give 50 each.
                    rgbChanged = applyWhiteBalance(imageArray, previewWidth, previewHeight, colorTone * (-1) + 50, shutterSpeed + 50) | rgbChanged;
                }

                if (0 != saturationVal) {
                    if (rgbChanged == false) {
                        imageBitmap.getPixels(imageArray, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                    }
                    rgbChanged = applySaturation(imageArray, previewWidth, previewHeight, saturationVal) | rgbChanged;
                }

                if (0 != dehazeval) {
                    if (rgbChanged == false) {
                        imageBitmap.getPixels(imageArray, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                    }

                    // Stretched by 2.55 and floored before narrowing to short, so 100 becomes
                    // about 255 and -10 becomes -26.
                    dehazeval = (short)Math.floor(dehazeval * 2.55);
                    rgbChanged = applyDehaze(imageArray, previewWidth, previewHeight, dehazeval) | rgbChanged;
                }

                if (0 != clarityVal) {
                    if (rgbChanged == false) {
                        imageBitmap.getPixels(imageArray, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                    }

                    clarityVal = (short)Math.floor(clarityVal * 2.55);
                    rgbChanged = applyClarity(imageArray, previewWidth, previewHeight, clarityVal) | rgbChanged;
                }

                if (0 != shadeVal) {
                    if (rgbChanged == false) {
                        imageBitmap.getPixels(imageArray, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                    }
                    rgbChanged = applyShading(imageArray, previewWidth, previewHeight, shadeVal) | rgbChanged;
                }

                Bitmap previewBitmap = null;
                // Changed pixels become a new RGB_565 bitmap; otherwise the source is copied
                // cropped to the stored resize size, which must fit inside it or createBitmap
                // throws and the exception is logged below.
                if (rgbChanged == true) {
                    previewBitmap = Bitmap.createBitmap(imageArray, previewWidth, previewHeight, Bitmap.Config.RGB_565);
                    imageBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewWidth, previewHeight);
                    System.gc();
                } else {
                    imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, prefs.getInt("resize_width", 0),
                            prefs.getInt("resize_height", 0));
                }

                final String hashKey = EditUtilities.getImageKey(this.getApplicationContext(),imageUri);

                if(!previewView.setPreviewBitmap(imageBitmap, "",hashKey.replace("/","").replace(":",""))) {
                    ToastHelper.makeText(this.getApplicationContext(), R.string.failed_to_load_image_file, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // For art filter id 1024 the frame bitmap saved under FrameFileName is shown over
                // the preview; for any other id a frame background bitmap is recycled and the
                // frame hidden. Frame load errors only print a stack trace.
                if (editSession.getArtFilterId() == 1024) {
                    if ((frameContainer != null) && (frameImage != null)) {

                        try {
                            InputStream in = new FileInputStream(getFileStreamPath("FrameFileName"));
                            try {
                                imageBitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                            if (imageBitmap != null) {
                                frameImage.setImageBitmap(imageBitmap);
                            }
                            frameContainer.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if ((frameContainer != null) && (frameImage != null)) {

                    drawable = frameImage.getBackground();
                    if (drawable != null) {
                        ((BitmapDrawable)drawable).getBitmap().recycle();
                        if (AppLogger.isDebugLoggable()) {
                            AppLogger.debug(LOG_TAG, "old bitmap recycle");
                        }
                    }
                    frameContainer.setVisibility(View.GONE);

                }
            }
        } catch (Exception e) {
            // Every failure is logged only; the activity stays open.
            AppLogger.errorWithCause(LOG_TAG, "postArtFilterPreview", e);
        }
        System.gc();

    }


    /**
     * Each wrapper below is created per call and returns whether it changed the array; the
     * parameter order here is the order the native call receives.
     */
    protected boolean applyToneControl(int[] RGB, int width, int height, short shadow, short midDark, short highLight) {
        JpgToneControlWrapper jpgToneControlWrapper  = new JpgToneControlWrapper();
        return jpgToneControlWrapper.ApplyToneControl(RGB, width, height, shadow, midDark, highLight);
    }

    protected boolean applyWhiteBalance(int[] RGB, int width, int height, int colorTone, int shutterSpeed) {
        JpgWhiteBalanceWrapper jpgWhiteBalanceWrapper = new JpgWhiteBalanceWrapper();

        return jpgWhiteBalanceWrapper.ApplyWhiteBalance(RGB, width, height, colorTone, shutterSpeed);
    }

    protected boolean applySaturation(int[] RGB, int width, int height, int saturation) {
        JpgSaturationWrapper jpgSaturationWrapper = new JpgSaturationWrapper();

        return jpgSaturationWrapper.ApplySaturation(RGB, width, height, saturation);
    }

    /**
     * Takes soft focus before toning, and applyFilters passes them in that order.
     */
    protected boolean applyColorCreator(int[] RGB, int width, int height, int softFocus, int toning) {
        ColorCreatorWrapper colorCreatorWrapper = new ColorCreatorWrapper();

        return colorCreatorWrapper.ApplyColorCreator(RGB, width, height, softFocus, toning);
    }

    protected boolean applyBrightContrast(int[] RGB, int width, int height, int BR, int CR) {
        JpgBrightContrastWrapper jpgBrightContrastWrapper = new JpgBrightContrastWrapper();

        return jpgBrightContrastWrapper.ApplyBrightContrast(RGB, width, height, BR, CR);
    }

    protected boolean applyShading(int[] RGB, int width, int height, int shading) {
        JpgShadingWrapper jpgShadingWrapper = new JpgShadingWrapper();

        return jpgShadingWrapper.ApplyShading(RGB, width, height, shading);
    }


    /**
     * The int is narrowed to short, so values outside the short range wrap around.
     */
    protected boolean applyClarity(int[] RGB, int width, int height, int clarity) {
        JpegClarityWrapper jpegClarityWrapper = new JpegClarityWrapper();

        return jpegClarityWrapper.ApplyClarity(RGB, width, height, (short)clarity);
    }

    /**
     * Narrowed to short like applyClarity.
     */
    protected boolean applyDehaze(int[] RGB, int width, int height, int dehaze) {
        JpegDehazeWrapper jpegDehazeWrapper = new JpegDehazeWrapper();

        return jpegDehazeWrapper.ApplyDehaze(RGB, width, height, (short)dehaze);
    }

    /**
     * Stores the offset and recalibrates at once, so the new offset takes effect immediately.
     */
    protected void setBottomOffset(int size) {
        this.bottomOffset = size;
        applyCalibration();
    }

    /**
     * Lays the screen out from stored heights, takes the tab height from the prefs or the parent,
     * gives the thumbnail strip the menu height and marks the calibration done. Preview height is
     * display height minus menu, bottom offset, tab widget, title bar, status bar and 3 px, e.g.
     * 1920 - 500 - 0 - 150 - 0 - 72 - 3 = 1195. All edits are committed together.
     */
    public void applyCalibration() {
        Point size = EditUtilities.getDisplaySize(FilterPreviewBaseActivity.this);
        int menuHeight = prefs.getInt("tabContentsHeight", 0);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("IS_CALIBRATED", true);

        FrameLayout menuArea = (FrameLayout)findViewById(R.id.main_menu_container);
        LinearLayout.LayoutParams menuAreaParams = (LinearLayout.LayoutParams) menuArea.getLayoutParams();
        menuAreaParams.height = menuHeight;
        menuArea.setLayoutParams(menuAreaParams);

        FrameLayout.LayoutParams thumbnailLayoutParams = (FrameLayout.LayoutParams)thumbnailLayout.getLayoutParams();
        tabWidgetHeight = prefs.getInt("tabWidgetHeight",0);
        if(tabWidgetHeight==0) {
            tabWidgetHeight = ((MainTabActivity) this.getParent()).getTabWidgetHeight();
        }
        prefsEditor.putInt("tabWidgetHeight", tabWidgetHeight);
        AppLogger.debugIfLoggable(LOG_TAG, "tabWidgetHeight"+":" + tabWidgetHeight);

        thumbnailLayoutParams.height = menuAreaParams.height;
        thumbnailLayout.setLayoutParams(thumbnailLayoutParams);

        titleBarHeight = prefs.getInt("titleBarHeight",0);

        FrameLayout previewArea = (FrameLayout)findViewById(R.id.preview_area);
        LinearLayout.LayoutParams previewAreaParams = (LinearLayout.LayoutParams)previewArea.getLayoutParams();
        previewAreaParams.height = size.y - menuAreaParams.height - bottomOffset - tabWidgetHeight - titleBarHeight - getStatusBarHeight() -3;

        // Only a portrait layout, or a phone whose display is taller than wide, records the frame
        // height and width that savePortraitLayout later uses for the portrait pivot.
        if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) || ((!EditUtilities.isTablet(FilterPreviewBaseActivity.this)) && (size.x < size.y))) {
            prefsEditor.putInt("previewFrameHeight", previewAreaParams.height);
            prefsEditor.putInt("dispWidth", size.x);
        }
        previewArea.setLayoutParams(previewAreaParams);
        LinearLayout previewFrame = (LinearLayout) findViewById(R.id.filter_image_container);
        previewFrame.setVisibility(View.VISIBLE);
        prefsEditor.commit();

        if(!layoutReady) {
            layoutReady = true;
        }
    }

    /**
     * Captures the orientation now and checks it 10 ms later; if unchanged it resizes, saves the
     * layout the first time that orientation is seen and clears configChanged. Signs are
     * repositioned in every case, after a further 10 ms delay.
     */
    protected void scheduleLayoutUpdate() {
        final int targetOrientation = getResources().getConfiguration().orientation;
        pendingLayouts++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLogger.debugIfLoggable(LOG_TAG,LOG_TAG + ".onGlobalLayout() receive handler process");
                pendingLayouts--;
                // Both flags default to true and are set false by savePortraitLayout and
                // saveLandscapeLayout, so each orientation is saved only once per prefs file.
                boolean isPortFirst = prefs.getBoolean("isFirstOrientationPort",true);
                boolean isLandFirst = prefs.getBoolean("isFirstOrientationLand",true);

                final int currentOrientation =  getResources().getConfiguration().orientation;
                if(currentOrientation == targetOrientation) {
                    updateLayoutParams();
                    switch(targetOrientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            if(isPortFirst) {
                                savePortraitLayout();
                            }
                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            if(isLandFirst) {
                                saveLandscapeLayout();
                            }
                            break;
                    }
                    configChanged = false;
                }
                repositionOnOrientation();
            }
        }, 10L);
    }

    /**
     * Reapplies the layout for the current orientation and saves it if that orientation has never
     * been saved; an orientation that is neither portrait nor landscape changes nothing.
     */
    protected void restoreLayoutOnResume() {

        final int targetOrientation = getResources().getConfiguration().orientation;
        boolean isPortFirst = prefs.getBoolean("isFirstOrientationPort",true);
        boolean isLandFirst = prefs.getBoolean("isFirstOrientationLand",true);

        final int configOrientationAtPost1 = getResources().getConfiguration().orientation;
        if(configOrientationAtPost1 == targetOrientation) {
            switch(targetOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    updateLayoutParams();
                    if(isPortFirst) {
                        savePortraitLayout();
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    updateLayoutParams();
                    if(isLandFirst) {
                        saveLandscapeLayout();
                    }
                    break;
            }
        }
    }

    /**
     * Stores the portrait preview size and pivot; the pivot is half the stored display width and
     * half the stored frame height, e.g. 1080 and 1195 give (540, 597). A missing frame height
     * gives pivot y 0, which repositionSigns treats as not ready.
     */
    protected void savePortraitLayout() {
        AppLogger.debugIfLoggable(LOG_TAG, "PortLayoutSaving....");
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Point size = EditUtilities.getDisplaySize(FilterPreviewBaseActivity.this);

        FrameLayout previewArea = (FrameLayout)findViewById(R.id.preview_area);
        LinearLayout.LayoutParams previewAreaParams = (LinearLayout.LayoutParams)previewArea.getLayoutParams();
        // Falls back to the current display width when no width was stored.
        int width = prefs.getInt("dispWidth", size.x);
        prefsEditor.putInt("portPreviewHeight", previewAreaParams.height);
        prefsEditor.putInt("portPreviewWidth", width);
        prefsEditor.putInt("portPreviewPivotX",(int)width/2);
        int previewFrameSizePort = prefs.getInt("previewFrameHeight",0);
        prefsEditor.putInt("portPreviewPivotY",(int)previewFrameSizePort/2);
        prefsEditor.putBoolean("isFirstOrientationPort",false);
        prefsEditor.commit();
    }

    /**
     * Stores the landscape preview size with its centre as pivot, e.g. 1920 x 800 gives (960,
     * 400).
     */
    protected void saveLandscapeLayout() {
        AppLogger.debugIfLoggable(LOG_TAG, "LandLayoutSaving....");

        Point size = EditUtilities.getDisplaySize(FilterPreviewBaseActivity.this);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        FrameLayout previewArea = (FrameLayout)findViewById(R.id.preview_area);
        LinearLayout.LayoutParams previewAreaParams = (LinearLayout.LayoutParams)previewArea.getLayoutParams();
        int height = previewAreaParams.height;
        int width = size.x;

        if(size.x == previewAreaParams.width) {
            width = previewAreaParams.width;
        }
        prefsEditor.putInt("landPreviewHeight", height);
        prefsEditor.putInt("landPreviewWidth", width);
        prefsEditor.putInt("landPreviewPivotX", (int) width / 2);

        prefsEditor.putInt("landPreviewPivotY", (int) height / 2);

        prefsEditor.putBoolean("isFirstOrientationLand",false);

        prefsEditor.commit();
    }

    /**
     * Measures the status bar once as the top of the window's visible frame and keeps that value,
     * including 0, in the prefs for every later call and launch.
     */
    protected int getStatusBarHeight() {
        int statusBarHeight;
        if (prefs.getBoolean("hasStatusHeight", false)) {
            statusBarHeight = prefs.getInt("statusHeight", 0);
        } else {
            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("statusHeight", statusBarHeight);
            prefsEditor.putBoolean("hasStatusHeight", true);
            prefsEditor.commit();
        }
        return statusBarHeight;
    }

    /**
     * Builds the tool panel each time enterEditMode runs.
     */
    protected abstract void initToolPanel();

    /**
     * Shows the given tool after enterEditModeWithTool has toggled the mode.
     */
    protected abstract void showTool(FilterTool tool);

    /**
     * toggleEditMode flips the mode, so a call while in edit mode leaves it; the touch listener
     * and cancelEdit rely on this.
     */
    protected void enterEditMode() {
        toggleEditMode();
        initToolPanel();
    }

    /** Shows the layout of edit mode once its panels are hidden: the photo without the edits. */
    protected void enterEditLayout() {
        // Reloads the preview from the source image, dropping the filtered bitmap.
        refreshPreview();
    }

    /** Leaves edit mode as Compare does: the tool panel is rebuilt and the edits shown again. */
    protected void cancelEdit() {
        // Does nothing unless edit mode is on.
        if (editMode) {
            enterEditMode();
        }
    }

    protected void enterEditModeWithTool(FilterTool tool) {
        toggleEditMode();
        showTool(tool);
    }

    /**
     * Swaps the edit icon and switches the parent between normal and edit UI; with no menu yet
     * editMode stays as it is.
     */
    private void toggleEditMode() {
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.menu_edit);
        MainTabActivity parentActivity = (MainTabActivity) this.getParent();
        if (editMode) {
            item.setIcon(R.drawable.icon_edit);
            editMode = false;
            parentActivity.setNormalModeUi(true);
            parentActivity.setEditModeUi(false);
        } else {
            item.setIcon(R.drawable.icon_edit_cancel);
            editMode = true;
            parentActivity.setNormalModeUi(false);
            parentActivity.setEditModeUi(true);
        }
    }

    /**
     * Called by subclasses; nothing in this class calls it.
     */
    protected abstract void resetTool();

    public boolean isEditMode() {
        return editMode;
    }

	/**
	 * Signs cannot be edited here; subclasses can override.
	 */
	public boolean isSignEditable() {
	    return false;
	}

    /**
     * Run 100 ms after onResume, and only when the parent's menu was available then.
     */
    protected abstract void onLayoutReady();

	/**
	 * With auto-rotate on, or when the last accepted orientation was landscape, the change is
	 * accepted: configChanged triggers the relayout and the new orientation is recorded. Otherwise
	 * the activity is held in portrait and returns without marking a change, so no relayout or
	 * sign move follows.
	 */
	protected void handleConfigChange(Configuration newConfig) {

        final int oldOrientation = lastOrientation;
        final int newOrientation = newConfig.orientation;

        if(AppLogger.isDebugLoggable()) {
            AppLogger.debugIfLoggable(LOG_TAG, "old:" + oldOrientation+" new:" + newOrientation + "  isAutoRotate=" + autoRotate);
        }
        if(autoRotate || (lastOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
            super.onConfigurationChanged(newConfig);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onConfigurationChanged(newConfig);
            return;
        }
        configChanged = true;
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debugIfLoggable(LOG_TAG, "onConfigurationChanged");
        }
        configuration = newConfig;
        lastOrientation = newOrientation;
    }

    /**
     * Recomputes the preview area height the same way as applyCalibration, gives it the full
     * display width and no top margin, then sets all four layout params again so the views are
     * laid out anew.
     */
    protected void updateLayoutParams() {
            LinearLayout previewFrame = (LinearLayout) findViewById(R.id.filter_image_container);
            RelativeLayout.LayoutParams previewFrameParams = (RelativeLayout.LayoutParams)previewFrame.getLayoutParams();
            FrameLayout previewArea = (FrameLayout)findViewById(R.id.preview_area);
            LinearLayout.LayoutParams previewAreaParams = (LinearLayout.LayoutParams)previewArea.getLayoutParams();
            FrameLayout menuArea = (FrameLayout)findViewById(R.id.main_menu_container);
            LinearLayout.LayoutParams menuAreaParams = (LinearLayout.LayoutParams)menuArea.getLayoutParams();

            FrameLayout.LayoutParams thumbnailLayoutParams = (FrameLayout.LayoutParams)thumbnailLayout.getLayoutParams();
            if(titleBarHeight==0) {
                titleBarHeight = prefs.getInt("titleBarHeight", 0);
            }
            if(tabWidgetHeight==0) {
                tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0);
            }
            Point size = EditUtilities.getDisplaySize(FilterPreviewBaseActivity.this);
            previewAreaParams.height = size.y - menuAreaParams.height - bottomOffset - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3;
            previewAreaParams.width = size.x;

            previewAreaParams.topMargin = 0;

            previewArea.setLayoutParams(previewAreaParams);
            menuArea.setLayoutParams(menuAreaParams);
            thumbnailLayout.setLayoutParams(thumbnailLayoutParams);
            previewFrame.setLayoutParams(previewFrameParams);
    }
    /**
     * Only signs whose drawable is a LayerDrawable are touched: locked hides their frame, unlocked
     * shows it; null is ignored.
     */
    public void updateFrameVisibility(SignActionImageView signView){
        if (signView==null)
            return;

        if(locked) {
            if(signView.getDrawable() instanceof LayerDrawable) {
                if(AppLogger.isDebugLoggable()) {AppLogger.debug(LOG_TAG, LOG_TAG + ".setPreviewFrameVisibility()  : INVISIBLE");}
                signView.setFrameVisible(false);
            }
        } else {
            if(signView.getDrawable() instanceof LayerDrawable) {
                if(AppLogger.isDebugLoggable()) {AppLogger.debug(LOG_TAG, LOG_TAG + ".setPreviewFrameVisibility()  : VISIBLE");}
                signView.setFrameVisible(true);
            }
        }
    }


    // derives the landscape preview scale from the current portrait scale
    private void saveLandScaleFromLayout(float scale) {

        // リアルサイズからデバイスの表示サイズを算出(ステータスバー以外)
        Point size = EditUtilities.getDisplaySize(this);
        // The other orientation's display is estimated by swapping axes: width is the current
        // height plus the action bar, height is the current width minus the status bar.
        int statusBarHeight = EditUtilities.getBarHeight(this, 1);
        int actionBarHeight  = EditUtilities.getBarHeight(this, 2);
        Point displaySize = new Point();
        displaySize.x = size.y + actionBarHeight;
        displaySize.y = size.x - statusBarHeight;

        int tabBarHeight = prefs.getInt("tabContentsHeight", 0);
        if(titleBarHeight==0) {
            titleBarHeight = prefs.getInt("titleBarHeight", 0);
        }
        if(tabWidgetHeight==0) {
            tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0);
        }
        Point previewSize = new Point();
        previewSize.x = displaySize.x;
        previewSize.y = displaySize.y - tabBarHeight - tabWidgetHeight - titleBarHeight - getStatusBarHeight() -3;

        Point basePreview = new Point();
        basePreview.x = prefs.getInt("portPreviewWidth", 1);
        basePreview.y = prefs.getInt("portPreviewHeight", 1);

        // Fits the image aspect into both the estimated landscape preview and the stored portrait
        // preview and scales by the ratio of fitted widths. Aspect 4/3, landscape 1920 x 800 gives
        // 1067 wide; portrait 1080 x 1195 gives 1080 wide; ratio about 0.988.
        Point maxPreview = computeFittedSize(previewSize);
        Point basePreviewLayout = computeFittedSize(basePreview);

        float fitToLayout = (float)maxPreview.x / (float)basePreviewLayout.x;

        float previewScale = scale * fitToLayout;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putFloat("previewImageLandScale", previewScale);
        prefsEditor.commit();
    }


    // fits the stored preview aspect ratio into the given size
    private Point computeFittedSize(Point size_p) {
        // Keeps the stored image aspect, default 1 when none is stored, and fits it inside the
        // given size; a wider or equal aspect fills the width, e.g. 4/3 in 1080 x 1195 gives 1080
        // x 810, and a narrower one fills the height.
        Point fittedSize = new Point();

        float base_aspect = prefs.getFloat("previewAspect", 1);
        float prev_aspect = (float)size_p.x / (float)size_p.y;

        if(base_aspect >= prev_aspect) {
            fittedSize.x = size_p.x;
            fittedSize.y = Math.round(size_p.x / base_aspect);
        } else {
            fittedSize.y = size_p.y;
            fittedSize.x = Math.round(size_p.y * base_aspect);
        }

        return fittedSize;
    }


    // derives the portrait preview scale from the current landscape scale
    private void savePortScaleFromLayout(float scale) {

        // リアルサイズからデバイスの表示サイズを算出(ステータスバー以外)
        Point size = EditUtilities.getDisplaySize(this);
        // Mirror of the landscape estimate, starting from the stored landscape preview size;
        // missing sizes default to 1.
        int statusBarHeight = EditUtilities.getBarHeight(this, 1);
        int actionBarHeight  = EditUtilities.getBarHeight(this, 2);
        Point displaySize = new Point();
        displaySize.x = size.y + actionBarHeight;
        displaySize.y = size.x - statusBarHeight;

        int tabBarHeight = prefs.getInt("tabContentsHeight", 0);

        if(titleBarHeight==0) {
            titleBarHeight = prefs.getInt("titleBarHeight", 0);
        }
        if(tabWidgetHeight==0) {
            tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0);
        }

        Point previewSize = new Point();
        previewSize.x = displaySize.x;
        previewSize.y = displaySize.y - tabBarHeight - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3;

        Point basePreview = new Point();
        basePreview.x = prefs.getInt("landPreviewWidth", 1);
        basePreview.y = prefs.getInt("landPreviewHeight", 1);

        Point maxPreview = computeFittedSize(previewSize);
        Point basePreviewLayout = computeFittedSize(basePreview);

        float fitToLayout = (float)maxPreview.x / (float)basePreviewLayout.x;

        float previewScale = scale * fitToLayout;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Also stores the estimated portrait frame height and width, which savePortraitLayout
        // turns into the portrait pivot.
        prefsEditor.putInt("previewFrameHeight",previewSize.y);
        prefsEditor.putInt("dispWidth",previewSize.x);
        prefsEditor.putFloat("previewImagePortScale", previewScale);
        prefsEditor.commit();
    }


    /**
     * Stores the current scale for the current orientation and derives the other orientation's
     * scale from it; an orientation that is neither portrait nor landscape stores nothing.
     */
    protected void savePreviewScale() {

        int orientation = getResources().getConfiguration().orientation;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        float currentPreviewScale = getPreviewScale();

        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            prefsEditor.putFloat("previewImagePortScale", currentPreviewScale);
            prefsEditor.commit();

            saveLandScaleFromLayout(currentPreviewScale);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            prefsEditor.putFloat("previewImageLandScale", currentPreviewScale);
            prefsEditor.commit();

            savePortScaleFromLayout(currentPreviewScale);
            break;
        }
    }
}
