/*
 * Screen for the vignetting tool: a seek bar from 0 to 60 with its centre at 30 maps to an amount
 * from -30 to 30 kept in the shared edit session. Each change updates the label, the thumb icon,
 * the reset state and the preview, then sets a flag on the other tool screens. The static edited
 * flags here are set by those screens; onResume reapplies filters once if any is set and then
 * clears them all. In edit mode the preview panels are hidden, and moving the slider off centre
 * calls enterEditModeWithTool instead of storing a value.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldaro.oishare.R;

import app.filter.EditUtilities;
import helper.ActivityHelper;
import app.util.AppLogger;

public class AdjustVignettingControlActivity extends FilterPreviewBaseActivity {
  public static final String TAG = "AdjustVignettingControlActivity";

  /**
   * Each flag is set from outside this class; any true flag makes the next onResume reapply
   * filters.
   */
  public static boolean filterEdited = false;
  public static boolean colorCreatorEdited = false;
  public static boolean toneEdited = false;
  public static boolean exposureEdited = false;
  public static boolean colorTemperatureEdited = false;
  public static boolean saturationEdited = false;
  public static boolean dehazeEdited = false;

  /**
   * Seek bar position that means zero vignetting; the stored amount is the position minus this
   * value.
   */
  private final int DEFAULT_PROGRESS = 30;

  private Intent pendingIntent = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AppLogger.isDebugLoggable())
      AppLogger.debug(TAG, "AdjustVignettingControlActivity.onCreate");

    setBarsHeight(getIntent().getIntExtra("IntentDataBarsHeight", 0));
    
    initSeekBar();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {

  }
  
  @Override
  public void onUserLeaveHint() {
    AppLogger.debugIfLoggable(TAG, TAG + ".onUserLeaveHint() ");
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
    // However many flags are pending, filters are applied only once. All flags are then cleared so
    // the next resume does not repeat the work.
    if (filterEdited || colorCreatorEdited || toneEdited || exposureEdited ||
        colorTemperatureEdited || saturationEdited || dehazeEdited) {
      applyFilters();
      clearPendingRefreshFlags();
    }

    locked = true;
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  /**
   * In edit mode the slider sits at centre with the centre thumb, whatever value is stored.
   * Otherwise it shows the stored amount, or the centre when the tool is vignetting itself. For
   * example, a stored -12 gives progress 18 and the label "-12".
   */
  public void updateProgressFromMode(boolean isEditMode, FilterTool toolId) {
    int progress = 0;
    if(isEditMode){
      ((SeekBar)findViewById(R.id.rangeBar)).setThumb(
              getResources().getDrawable(R.drawable.ic_slidervignettinghorncenter_2x, null));
      progress = DEFAULT_PROGRESS;
    }else{
      if (toolId == FilterTool.ADJUST_VIGNETTING) {
        progress = DEFAULT_PROGRESS;
      } else {
        progress = DEFAULT_PROGRESS + editSession.getVignetting();
      }
    }
    ((SeekBar) findViewById(R.id.rangeBar)).setProgress(progress);
    TextView textView = (TextView) findViewById(R.id.currentValue);
    textView.setText(String.valueOf(progress - DEFAULT_PROGRESS));
  }

    @Override
    protected void onLayoutReady() {
        MainTabActivity mainTab = (MainTabActivity) getParent();
        // The reset menu item and the tab's reset button are shown only while the session marks
        // vignetting as edited.
        if (editSession.isEdited(R.string.pipes_adjust_vignetting)) {
            menu.findItem(R.id.action_reset_setting).setVisible(true);
            mainTab.setResetVisible(true);
        } else {
            menu.findItem(R.id.action_reset_setting).setVisible(false);
            mainTab.setResetVisible(false);
        }
    }

  @Override
  protected int getContentLayoutId() {
    return R.layout.adjust_vignetting_content_layout;
  }

  @Override
  protected void initToolPanel() {
    updateCompareView();
    // Passing null means the non-edit branch always takes the stored amount.
    updateProgressFromMode(editMode, null);
  }

  @Override
  protected void showTool(FilterTool toolId) {
    updateCompareView();
    updateProgressFromMode(editMode, toolId);
  }
    
   /**
     * Reset the vignetting setting and the seek bar.
     */
    @Override
    protected void resetTool() {
        // Edit mode is left before the seek bar moves. That way the listener fired by
        // resetSeekBar's setProgress calls updateVignetting instead of entering edit mode again.
        editSession.setEdited(R.string.pipes_adjust_vignetting, false);
        if (editMode){
            editMode = !editMode;
        }
        resetSeekBar();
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
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // All touches are swallowed while an intent is pending or the progress dialog is showing.
        if (pendingIntent != null){
            return true;
        }
        
        if (progressDialog != null && progressDialog.isShowing()) {
            // Ignore touches while the dialog is showing.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return false;
  }

  /**
   * Initialize progress bar for vignetting.
   */
  private void initSeekBar() {
    SeekBar seekBar = (SeekBar) findViewById(R.id.rangeBar);
    // Range 0 to 60 around the centre 30 allows amounts from -30 to 30.
    seekBar.setProgress(DEFAULT_PROGRESS);
    seekBar.setMin(0);
    seekBar.setMax(60);

    TextView paramName = (TextView) findViewById(R.id.paramName);
    TextView paramValue = (TextView) findViewById(R.id.currentValue);
    // Text sizes scale with the stored thumbnail width. A width of 190 on a small screen gives a
    // 20 px name and about 22.4 px for the value. If no width is stored, both sizes are 0.
    float thumbnailWidth = prefs.getFloat("thumbnailWidth", 0);
    boolean largeScreen = EditUtilities.isLargeScreen(this);
    float nameSize = largeScreen ? thumbnailWidth/10f : thumbnailWidth/9.5f;
    float valueSize = largeScreen ? thumbnailWidth/9f : thumbnailWidth/8.5f;
    paramName.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
    
    paramValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Outside edit mode every change is stored, whether it comes from the user or from code.
        // In edit mode, only a move away from centre has an effect, and it enters edit mode with
        // this tool.
        if (!editMode) {
          updateVignetting(progress);
        }else if (progress != DEFAULT_PROGRESS) {
          enterEditModeWithTool(FilterTool.ADJUST_VIGNETTING);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
  }
  
  /**
   * Each conditional toggle only turns a true flag to false, so all seven flags end up false.
   */
  public static void clearPendingRefreshFlags() {
      if (filterEdited) {
          filterEdited = !filterEdited;
      }
      if (colorCreatorEdited) {
          colorCreatorEdited = !colorCreatorEdited;
      }
      if (toneEdited) {
          toneEdited = !toneEdited;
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
  }
  
   /**
     * Reset the vignette-range seekbar. 
     */
    private void resetSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.rangeBar);
        seekBar.setProgress(DEFAULT_PROGRESS);
        // Called directly because setProgress fires no change event when the bar is already at
        // centre. Without this call the reset would not be applied in that case.
        updateVignetting(DEFAULT_PROGRESS);
    }

    /**
     * Apply a new vignetting value from the seek bar.
     * 
     * @param progress seek bar position, centred at DEFAULT_PROGRESS
     */
    private void updateVignetting(int progress) {
        // Any stored change takes the screen out of edit mode.
        if (editMode) {
            editMode = !editMode;
        }

        progress -= DEFAULT_PROGRESS;

        // Update EditParams.
        editSession.setVignetting(progress);
        // Show the value.
        TextView textView = (TextView) findViewById(R.id.currentValue);
        textView.setText(String.valueOf(progress));
        
         // An amount of zero counts as unedited, so the reset button is disabled.
         if (editSession.getVignetting() == 0) {
            // Disable the reset button.
            editSession.setEdited(R.string.pipes_adjust_vignetting, false);
            updateToolbar(false);
        } else {
            // Enable the reset button.
            editSession.setEdited(R.string.pipes_adjust_vignetting, true);
            updateToolbar(true);
        }
        // Change the seek bar thumb.
        SeekBar seekBar = (SeekBar) findViewById(R.id.rangeBar);
        // The centre thumb marks zero; any other amount uses the base thumb.
        if (editSession.getVignetting() == 0) {
            seekBar.setThumb(getResources().getDrawable(R.drawable.ic_slidervignettinghorncenter_2x, null));
        }else{
            seekBar.setThumb(getResources().getDrawable(R.drawable.ic_slidervignettinghornbase_2x, null));
        }

        // Flag the other tools to refresh.
        SelectFilterActivity.vignettingEdited = true;
        ColorCreatorActivity.vignettingEdited = true;
        ToneControlActivity.vignettingEdited = true;
        SignActivity.vignettingEdited = true;
        ExposureCompensationContrastControlActivity.vignettingDirty = true;
        ColorTemperatureControlActivity.vignettingEdited = true;
        SaturationControlActivity.vignettingEdited = true;
        DehazeClarityControlActivity.vignettingOrSaturationEdited = true;
        applyFilters();
    }
    
    
    /**
     * Hide the preview panels in edit mode and show them otherwise.
     */
    private void updateCompareView() {
        // In edit mode the frame container and right preview are hidden and the preview is
        // refreshed. Otherwise both are shown and filters are reapplied.
        View rightPreviewPanel = (FrameLayout) findViewById(R.id.jorudanImageView);
        if (editMode) {
            frameContainer.setVisibility(View.INVISIBLE);
            rightPreviewPanel.setVisibility(View.INVISIBLE);
            refreshPreview();
        } else {
            frameContainer.setVisibility(View.VISIBLE);
            rightPreviewPanel.setVisibility(View.VISIBLE);
            applyFilters();
        }
    }
    
}
