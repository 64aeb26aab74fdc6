/*
 * Tone-curve edit screen that receives shadow, middle and highlight level changes from a
 * HighLightShadowView and stores them in the shared edit session. After every change or reset it
 * recomputes whether the tone tool is active, sets a tone-edited flag on each sibling edit screen,
 * re-applies the filter chain and refreshes the menu. In the other direction, sibling screens set
 * this class's static edited flags, and onResume re-applies the filters once and clears all of
 * those flags. The edit session, menu and preview views come from the base class, and
 * onLayoutReady expects the parent activity to be a MainTabActivity.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import helper.ActivityHelper;
import app.filter.EditUtilities;
import app.util.AppLogger;

import com.caldaro.oishare.palette.jorudan.baseView.HighLightShadowView;

@SuppressLint("DefaultLocale")
public class ToneControlActivity extends FilterPreviewBaseActivity implements HighLightShadowView.LevelChangeListener {
    public static final String logTag = "ToneControlActivity";

    // Set by other tool screens; any of them being true makes onResume re-apply the filters.
    public static boolean filterEdited = false;
    public static boolean colorCreatorEdited = false;
    public static boolean exposureEdited = false;
    public static boolean colorTemperatureEdited = false;
    public static boolean saturationEdited = false;
    public static boolean dehazeEdited = false;
    public static boolean vignettingEdited = false;

    private HighLightShadowView highLightShadowView;
    private LinearLayout panelLayout;
    private boolean isTouchDown = false;
    private Intent nextIntent = null;

    /**
     * The tool counts as active when any of the three levels is nonzero. For example, shadow 0,
     * middle 5 and highlight 0 marks it active and adjusted, while all three at 0 clears both.
     */
    private void applyToneChanges() {
        // The same id is used in resetTool and onLayoutReady, so all three places must keep it
        // identical.
        int toolNameId = 2131822357;

        if ((this.editSession.getShadowLevel() == 0) && (this.editSession.getMiddleLevel() == 0) && (this.editSession.getHighLightLevel() == 0)) {
            this.editSession.setToolActive(toolNameId, false);
            setAdjusted(false);
        } else {
            this.editSession.setToolActive(toolNameId, true);
            setAdjusted(true);
        }

        // Every sibling screen is flagged even when nothing ends up active, so that each one
        // re-applies filters later. The exposure screen reads a flag named toneDirty rather than
        // toneEdited.
        SelectFilterActivity.toneEdited = true;
        ColorCreatorActivity.toneEdited = true;
        SignActivity.toneEdited = true;
        ExposureCompensationContrastControlActivity.toneDirty = true;
        ColorTemperatureControlActivity.toneEdited = true;
        SaturationControlActivity.toneEdited = true;
        DehazeClarityControlActivity.toneEdited = true;
        AdjustVignettingControlActivity.toneEdited = true;
        // Runs only after the tool state and the flags are set, so the filter pass sees the
        // current levels.
        applyFilters();
        // The reset item and Compare follow the tool's state at once, not only when the tab is shown again.
        if (this.menu != null) {
            onLayoutReady();
            updateMenuVisibility();
        }

        // Any level change ends edit mode; the guard plus the negation amount to setting it to
        // false.
        if (this.editMode) {
            this.editMode = !this.editMode;
        }
    }

    /**
     * A stored location of "0" puts the panel at bottom left. Any other value, including the empty
     * default when the setting is missing, puts it at bottom right. It is called on every resume,
     * so a changed setting takes effect on return.
     */
    private void updatePanelGravity() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.panelLayout.getLayoutParams();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String location = preferences.getString("setting.panel.location", "");

        if ("0".equals(location))
            layoutParams.gravity = (Gravity.LEFT | Gravity.BOTTOM);
        else
            layoutParams.gravity = (Gravity.RIGHT | Gravity.BOTTOM);

        this.panelLayout.setLayoutParams(layoutParams);
    }

    /**
     * Every flag ends as false; the checks only skip flags that are already false. The flags are
     * static, so this clears them for all instances.
     */
    public static void clearRefreshFlags() {
        if (filterEdited) {
            filterEdited = !filterEdited;
        }

        if (colorCreatorEdited) {
            colorCreatorEdited = !colorCreatorEdited;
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
    public void onShadowLevelChanged(int level) {
        // The int is narrowed to short, so values outside the short range wrap: 40000 becomes
        // -25536.
        this.editSession.setShadowLevel((short)level);
        applyToneChanges();
    }

    @Override
    public void onMiddleLevelChanged(int level) {
        this.editSession.setMiddleLevel((short)level);
        applyToneChanges();
    }

    @Override
    protected int getContentLayoutId() {
        return 2131492915;
    }

    @Override
    public void onHighLightLevelChanged(int level) {
        this.editSession.setHighLightLevel((short)level);
        applyToneChanges();
    }

    @Override
    protected void showTool(FilterTool tool) {

    }

    @Override
    protected void initToolPanel() {
        FrameLayout toolSpace = (FrameLayout)findViewById(2131297464);
        this.highLightShadowView.setCompare(this.editMode);
        if (this.editMode) {
            this.frameContainer.setVisibility(View.INVISIBLE);
            toolSpace.setVisibility(View.INVISIBLE);
            refreshPreview();
        } else {
            this.frameContainer.setVisibility(View.VISIBLE);
            toolSpace.setVisibility(View.VISIBLE);
            applyFilters();
        }
        this.highLightShadowView.refreshLevels(this.editMode);
    }

    @Override
    protected void resetTool() {
        // Zeroes all three levels and resets the view, then goes through applyToneChanges. That
        // call sees all zeros, keeps the tool inactive, and still flags the sibling screens and
        // re-applies filters.
        this.editSession.setToolActive(2131822357, false);
        this.editSession.setHighLightLevel((short)0);
        this.editSession.setShadowLevel((short)0);
        this.editSession.setMiddleLevel((short)0);
        this.highLightShadowView.resetLevels();
        applyToneChanges();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Menu key is consumed on both down and up, but the menu opens only on ACTION_UP, so
        // one press opens it once. The root activity's menu is opened because this screen runs
        // inside a tab parent.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ActivityHelper.openOptionsMenu(ActivityHelper.getRootActivity(this));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are swallowed while a next intent is pending or while the progress dialog is
        // showing.
        if (this.nextIntent != null) {
            return true;
        } else if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(logTag, "SelectFilterActivity.onCreate");
        }

        Intent intent = getIntent();
        // A missing extra gives an offset of 0.
        int barsHeight = intent.getIntExtra("IntentDataBarsHeight", 0);
        setBottomOffset(barsHeight);

        this.highLightShadowView = (HighLightShadowView)findViewById(2131296751);
        this.panelLayout = ((LinearLayout)findViewById(2131297900));
        this.highLightShadowView.setCallback(this);
        this.highLightShadowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the view handle the gesture as well.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (ToneControlActivity.this.editMode) {
                        // Runs only on ACTION_UP and only while editMode is true.
                        ToneControlActivity.this.enterEditMode();
                    }
                }
                return false;
            }
        });
        ((HorizontalScrollView)findViewById(2131297888)).setBackgroundColor(getResources().getColor(2131099779, null));

        handler = new Handler();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(logTag, "create thumbnails");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent ev) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(logTag, "SelectFilterActivity.onKeyUp keyCode: " + keyCode + " isTouchDown: " + isTouchDown);
        }
        // Only logs, and reports the key as not handled.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview view may not exist yet, so it is checked first.
        if (this.previewView != null) {
            this.previewView.onLostFocus();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // The flags are checked before super.onResume, and they are cleared right after one
        // re-apply so that later resumes do not repeat it.
        if (filterEdited || colorCreatorEdited || exposureEdited || colorTemperatureEdited || saturationEdited || dehazeEdited || vignettingEdited) {
            applyFilters();
            clearRefreshFlags();
        }

        this.locked = true;
        updatePanelGravity();
        super.onResume();
    }

    @Override
    protected void updateLayoutParams() {
        LinearLayout contentLayout = (LinearLayout)findViewById(2131296448);
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();
        FrameLayout signArea = (FrameLayout)findViewById(2131297463);
        LinearLayout.LayoutParams signAreaParams = (LinearLayout.LayoutParams)signArea.getLayoutParams();
        FrameLayout bottomFrame = (FrameLayout)findViewById(2131296549);
        LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams)bottomFrame.getLayoutParams();
        FrameLayout.LayoutParams thumbnailParams = (FrameLayout.LayoutParams)this.thumbnailLayout.getLayoutParams();

        // The cached heights are read from preferences only while they are 0. If a preference is
        // missing, its height stays 0 and is read again on the next call.
        if (titleBarHeight == 0) {
            titleBarHeight = this.prefs.getInt("titleBarHeight", 0);
        }

        if (tabWidgetHeight == 0) {
            tabWidgetHeight = this.prefs.getInt("tabWidgetHeight", 0);
        }

        Point displaySize = EditUtilities.getDisplaySize(this);
        // For example, a display height of 1920 minus bottom 200, tab 150, title 100 and status 60
        // leaves 1410, so the sign area gets 1407.
        int areaHeight= displaySize.y - bottomParams.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight();
        signAreaParams.height = (areaHeight - 3);
        signAreaParams.width = displaySize.x;
        signAreaParams.topMargin = 0;
        signArea.setLayoutParams(signAreaParams);
        // The bottom, thumbnail and content params are set back without any change.
        bottomFrame.setLayoutParams(bottomParams);
        this.thumbnailLayout.setLayoutParams(thumbnailParams);
        contentLayout.setLayoutParams(contentParams);
    }

    @Override
    protected void onLayoutReady() {
        // The parent must be a MainTabActivity. The menu item and the parent's reset are shown only
        // while the tone tool is active.
        MainTabActivity mainTab = (MainTabActivity)getParent();
        // Uses this.menu without a null check; applyToneChanges checks it before calling here.
        if (this.editSession.isToolActive(2131822357)) {
            this.menu.findItem(2131296538).setVisible(true);
            mainTab.setBottomBarVisible(true);
        } else {
            this.menu.findItem(2131296538).setVisible(false);
            mainTab.setBottomBarVisible(false);
        }
    }
}
