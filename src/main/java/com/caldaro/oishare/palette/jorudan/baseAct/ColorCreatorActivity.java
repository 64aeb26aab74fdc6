/*
 * Screen for the color creator dial. Each dial change reaches onColorChanged, which stores hue and
 * level in the shared edit session, sets the reset state, flags the other tool screens and
 * reapplies filters. Static edited flags set by those screens are read in onResume, which
 * reapplies filters once and clears them. A preference picks the side of the bottom panel, and
 * updateLayoutParams sizes the content area from the display height. Edit mode hides the preview
 * panels and puts the dial in compare state; lifting a finger from the dial in edit mode calls
 * enterEditMode.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.baseView.ColorCreatorDial;

import app.filter.EditUtilities;
import helper.ActivityHelper;
import app.util.AppLogger;

/**
 * Screen for the color creator dial.
 */
@SuppressLint("DefaultLocale")
public class ColorCreatorActivity extends FilterPreviewBaseActivity implements ColorCreatorDial.ColorChangeListener {
    public static final String TAG = "ColorCreatorActivity";
    /**
     * Each flag is set from outside this class; any true flag makes the next onResume reapply
     * filters.
     */
    public static boolean filterEdited = false;
    public static boolean toneEdited = false;
    public static boolean exposureEdited = false;
    public static boolean colorTemperatureEdited = false;
    public static boolean saturationEdited = false;
    public static boolean dehazeEdited = false;
    public static boolean vignettingEdited = false;

    private LinearLayout panel;
    private ColorCreatorDial colorDial;
    private boolean touchDown = false;
    private Intent pendingIntent = null;
    private boolean backPending;

    private void updatePanelGravity() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        // A stored "0" puts the panel at the bottom left. Any other value, including a missing
        // one, puts it at the bottom right.
        if ("0".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("setting.panel.location", ""))) {
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        } else {
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }
        panel.setLayoutParams(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SelectFilterActivity.onCreate");
        }

        setBarsHeight(getIntent().getIntExtra("IntentDataBarsHeight", 0));
        
        panel = (LinearLayout) findViewById(R.id.menuContainer);
        colorDial = (ColorCreatorDial) findViewById(R.id.colorCreatorDial);
        colorDial.setCallback(this);
        // Returning false lets the dial still handle every touch itself; this listener only adds
        // the edit-mode step when the finger lifts.
        colorDial.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (editMode) {
                        enterEditMode();
                    }
                }
                return false;
            }
        });

        HorizontalScrollView toolPanel = (HorizontalScrollView) findViewById(R.id.toolScrollView);
        toolPanel.setBackgroundColor(getResources().getColor(R.color.segmented_control_selected_background_filter, null));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // All touches are swallowed while an intent is pending or the progress dialog is showing.
        if (pendingIntent != null) {
            return true;
        }
        
        if (progressDialog != null && progressDialog.isShowing()) {
            // Ignore touches while the dialog is showing.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The menu key is consumed on both press and release but handled only on release.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                ActivityHelper.handleMenuKey(ActivityHelper.getHost(this));
            }
            return true;
        } else {
            return super.dispatchKeyEvent(keyEvent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (backPending) {
            backPending = false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SelectFilterActivity.onKeyUp keyCode: " + keyCode + " isTouchDown: " + touchDown);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (previewView != null) {
            previewView.onLostFocus();
        }
    }

    @Override
    protected void onResume() {
        // However many flags are pending, filters are applied only once, then every flag is
        // cleared.
        if (toneEdited || filterEdited || exposureEdited || colorTemperatureEdited || saturationEdited || dehazeEdited || vignettingEdited) {
            applyFilters();
            clearPendingRefreshFlags();
        }

        locked = true;
        // The panel side is read again on each resume, so a changed preference takes effect on
        // return.
        updatePanelGravity();
        super.onResume();
    }

    
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onUserLeaveHint() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onUserLeaveHint() ");
    }

    public static void clearPendingRefreshFlags() {
        if (toneEdited) {
            toneEdited = !toneEdited;
        }
        if (filterEdited) {
            filterEdited = !filterEdited;
        }
        if (exposureEdited) {
            exposureEdited = !exposureEdited;
        }
        if (colorTemperatureEdited) {
            colorTemperatureEdited = !colorTemperatureEdited;
        }
        if (saturationEdited) {
            saturationEdited = !saturationEdited;
        }
        if (dehazeEdited) {
            dehazeEdited = !dehazeEdited;
        }
        if (vignettingEdited) {
            vignettingEdited = !vignettingEdited;
        }
    }

    @Override
    protected void onLayoutReady() {
        MainTabActivity mainTab = (MainTabActivity) getParent();
        if (editSession.isEdited(R.string.pipes_color_creator)) {
            menu.findItem(R.id.action_reset_setting).setVisible(true);
            mainTab.setResetVisible(true);
        } else {
            menu.findItem(R.id.action_reset_setting).setVisible(false);
            mainTab.setResetVisible(false);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.color_creator_content_layout;
    }

    @Override
    protected void initToolPanel() {
        View rightPreviewPanel = (FrameLayout) findViewById(R.id.jorudanImageView);

        // The dial's compare state follows edit mode; restoreState runs after the panels are shown
        // or hidden.
        colorDial.setCompare(editMode);

        if (editMode) {
            frameContainer.setVisibility(View.INVISIBLE);
            rightPreviewPanel.setVisibility(View.INVISIBLE);
            refreshPreview();
        } else {
            frameContainer.setVisibility(View.VISIBLE);
            rightPreviewPanel.setVisibility(View.VISIBLE);
            applyFilters();
        }
        colorDial.restoreState(editMode);
    }

    @Override
    protected void showTool(FilterTool toolId) {

    }

    @Override
    protected void resetTool() {
        // The edited mark is cleared and edit mode is left before the dial goes back to its base
        // values.
        editSession.setEdited(R.string.pipes_color_creator, false);
        if (editMode){
            editMode = !editMode;
        }
        colorDial.resetToBase();
    }

    @Override
    protected void updateLayoutParams() {
        LinearLayout topPanel = (LinearLayout) findViewById(R.id.titlebar_layout);
        FrameLayout.LayoutParams topParams = (FrameLayout.LayoutParams) topPanel.getLayoutParams();
        FrameLayout content = (FrameLayout) findViewById(R.id.contentLayout);
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) content.getLayoutParams();
        FrameLayout tabPanel = (FrameLayout) findViewById(R.id.tab_panel);
        LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams) tabPanel.getLayoutParams();
        FrameLayout.LayoutParams thumbnailLayoutParams = (FrameLayout.LayoutParams) thumbnailLayout.getLayoutParams();
        // Cached bar heights are read from preferences only while still zero.
        if (titleBarHeight == 0) {
            titleBarHeight = prefs.getInt("titleBarHeight", 0);
        }
        if (tabWidgetHeight == 0) {
            tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0);
        }
        Point size = EditUtilities.getDisplaySize(this);
        // Content height is the display height minus the tab panel, tab widget, title bar, status
        // bar and 3 px. For example, 2000 - 200 - 120 - 150 - 60 - 3 gives 1467.
        contentParams.height = size.y - tabParams.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3;
        contentParams.width = size.x;
        contentParams.topMargin = 0;
        content.setLayoutParams(contentParams);
        // These params are set again unchanged, which makes each view request a new layout.
        tabPanel.setLayoutParams(tabParams);
        thumbnailLayout.setLayoutParams(thumbnailLayoutParams);
        topPanel.setLayoutParams(topParams);
    }

    @Override
    public void onColorChanged(int hue, int temp) {
        // Any dial change takes the screen out of edit mode.
        if (editMode) {
            editMode = !editMode;
        }

        editSession.setColorHue(hue);
        editSession.setColorLevel(temp);

        // Hue 0 with level 4 counts as unedited, which disables reset. Hue 0 with level 5, or any
        // other pair, enables reset.
        if (hue == 0 && temp == 4) {
            // Disable the reset button.
            editSession.setEdited(R.string.pipes_color_creator, false);
            updateToolbar(false);
        } else {
            // Enable the reset button.
            editSession.setEdited(R.string.pipes_color_creator, true);
            updateToolbar(true);
        }
        // Flag the other tools to refresh.
        SelectFilterActivity.colorCreatorEdited = true;
        ToneControlActivity.colorCreatorEdited = true;
        SignActivity.colorCreatorEdited = true;
        ExposureCompensationContrastControlActivity.colorDirty = true;
        ColorTemperatureControlActivity.colorCreatorEdited = true;
        SaturationControlActivity.colorCreatorEdited = true;
        DehazeClarityControlActivity.colorCreatorEdited = true;
        AdjustVignettingControlActivity.colorCreatorEdited = true;
        applyFilters();
    }
}
