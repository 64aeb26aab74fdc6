/*
 * Activity screen with two sliders for exposure compensation and contrast, each mapping seek bar
 * progress 0 to 200 onto a value from -100 to 100 by subtracting 100. applySliderValue writes the
 * value to the edit session, updates its label and thumb, marks the tone control button as edited,
 * sets the exposureEdited flags of the other editing screens and reapplies filters. While editMode
 * is true, moving a slider off its default calls enterEditModeWithTool instead of applying it.
 * Static dirty flags set by other screens make onResume reapply filters once and then clear them.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import com.caldaro.oishare.R;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.filter.EditUtilities;
import helper.ActivityHelper;
import app.util.AppLogger;

public class ExposureCompensationContrastControlActivity extends FilterPreviewBaseActivity {
    public final static String LOG_TAG2 = ExposureCompensationContrastControlActivity.class.getSimpleName();
    /**
     * Centre of the 0 to 200 range; a stored value is progress minus this, so progress 130 means
     * +30.
     */
    private final int defaultExposure = 100;
    private final int defaultContrast = 100;
    private Intent pendingIntent = null;
    /**
     * Checked in onResume: if any flag is set, filters are reapplied once and clearDirtyFlags
     * resets them all.
     */
    public static boolean filterDirty;
    public static boolean colorDirty;
    public static boolean toneDirty;
    public static boolean colorTemperatureDirty;
    public static boolean saturationDirty;
    public static boolean dehazeDirty;
    public static boolean vignettingDirty;

    /**
     * Example: exposure progress 130 stores +30, labels it "30" and shows the selected thumb; the
     * session stays edited while either value is non-zero.
     */
    private void applySliderValue(final int progress, final FilterTool filterTool){
        // Applying a value always leaves edit mode.
        if (editMode == true) {
            editMode = !editMode;
        }

        if(filterTool == FilterPreviewBaseActivity.FilterTool.EXPOSURE_COMPENSATION) {
            editSession.setExposureCompensation(progress - defaultExposure);
            final TextView textView = (TextView) findViewById(R.id.textViewValue01);
            textView.setText(String.valueOf(progress - defaultExposure));
        } else if(filterTool == FilterPreviewBaseActivity.FilterTool.CONTRAST) {
            editSession.setContrast(progress - defaultContrast);
            final TextView textView = (TextView) findViewById(R.id.textViewValue02);
            textView.setText(String.valueOf(progress - defaultContrast));
        }

        // Both values back at 0 clear the edited mark for the tone control button and update the
        // toolbar to match.
        if(editSession.getExposureCompensation() ==0 && editSession.getContrast() ==0) {
            editSession.setEdited(R.id.button_tone_control, false);
            updateToolbar(false);
        } else {
            editSession.setEdited(R.id.button_tone_control, true);
            updateToolbar(true);
        }
        SeekBar seekBarExposure = (SeekBar)findViewById(R.id.seekBarExposure);
        SeekBar seekBarContrast = (SeekBar)findViewById(R.id.seekBarContrast);
        // The selected thumb marks a slider holding a non-default value.
        if(editSession.getExposureCompensation() ==0) {
            seekBarExposure.setThumb(getResources().getDrawable(R.drawable.drawable_thumb, null));
        } else {
            seekBarExposure.setThumb(getResources().getDrawable(R.drawable.drawable_thumb_selected, null));
        }
        if(editSession.getContrast() ==0) {
            seekBarContrast.setThumb(getResources().getDrawable(R.drawable.drawable_thumb, null));
        } else {
            seekBarContrast.setThumb(getResources().getDrawable(R.drawable.drawable_thumb_selected, null));
        }


        // 界面标记变动 前面界面重画
        SelectFilterActivity.exposureEdited = true;
        ColorCreatorActivity.exposureEdited = true;
        ToneControlActivity.exposureEdited = true;
        SignActivity.exposureEdited = true;
        ColorTemperatureControlActivity.exposureEdited = true;
        SaturationControlActivity.exposureEdited = true;
        DehazeClarityControlActivity.exposureEdited = true;
        AdjustVignettingControlActivity.exposureEdited = true;

        //  修改参数 reset画布
        applyFilters();
    }

    /**
     * Both seek bars get range 0 to 200 starting at the default; the contrast maximum uses
     * defaultExposure, which comes to the same 200 as both defaults are 100.
     */
    private void setupSeekBars() {
        SeekBar seekBarExposure = (SeekBar)findViewById(R.id.seekBarExposure);
        seekBarExposure.setProgress(defaultExposure);
        seekBarExposure.setMin(0);
        seekBarExposure.setMax(2*defaultExposure);

        SeekBar seekBarContrast = (SeekBar)findViewById(R.id.seekBarContrast);
        seekBarContrast.setProgress(defaultContrast);
        seekBarContrast.setMin(0);
        seekBarContrast.setMax(defaultExposure*2);

        final TextView exposureTitle = (TextView) findViewById(R.id.textViewName01);
        final TextView contrastTitle = (TextView) findViewById(R.id.textViewName02);
        final TextView exposureValue = (TextView) findViewById(R.id.textViewValue01);
        final TextView contrastValue = (TextView) findViewById(R.id.textViewValue02);
        // Label sizes scale from the stored thumbnailWidth preference, e.g. 190 gives 19 px titles
        // and 21.1 px values on a large screen, 20 and 22.4 px otherwise; a missing preference
        // gives size 0.
        final float thumbnailWidth = prefs.getFloat("thumbnailWidth",
                0);
        float titleSize;
        float valueSize;
        if(EditUtilities.isLargeScreen(this)){
            titleSize = thumbnailWidth / 10;
            valueSize = thumbnailWidth / 9;
        }
        else {
            titleSize = thumbnailWidth / 9.5F;
            valueSize = thumbnailWidth / 8.5F;
        }
        exposureTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,titleSize);
        exposureValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,valueSize);
        contrastTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,titleSize);
        contrastValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,valueSize);


        seekBarExposure.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The listener also fires for setProgress from code, not only user drags, so
                // updateSliders and other programmatic changes run through here too.
                if (editMode == false) {
                    applySliderValue(progress, FilterPreviewBaseActivity.FilterTool.EXPOSURE_COMPENSATION);
                } else if(progress !=defaultExposure ) {
                    enterEditModeWithTool(FilterPreviewBaseActivity.FilterTool.EXPOSURE_COMPENSATION);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (editMode == false) {
                    applySliderValue(progress, FilterPreviewBaseActivity.FilterTool.CONTRAST);
                } else if(progress !=defaultContrast ){
                    enterEditModeWithTool(FilterPreviewBaseActivity.FilterTool.CONTRAST);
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
     * Each bar is set to its default, then applySliderValue runs explicitly for both, because
     * setProgress to an unchanged value does not call the listener; both session values end at 0.
     */
    private void resetSliders() {
        SeekBar seekBarExposure = (SeekBar)findViewById(R.id.seekBarExposure);
        SeekBar seekBarContrast = (SeekBar)findViewById(R.id.seekBarContrast);
        seekBarExposure.setProgress(defaultExposure);
        seekBarContrast.setProgress(defaultContrast);

        applySliderValue(defaultExposure, FilterTool.EXPOSURE_COMPENSATION);
        applySliderValue(defaultContrast, FilterTool.CONTRAST);
    }

    /**
     * Sets every dirty flag back to false.
     */
    public static void clearDirtyFlags() {
        if(filterDirty == true){ filterDirty = !filterDirty; }
        if(colorDirty == true) { colorDirty = !colorDirty;}
        if(toneDirty == true) { toneDirty = !toneDirty;}
        if(colorTemperatureDirty == true) { colorTemperatureDirty = !colorTemperatureDirty;}
        if(saturationDirty == true) { saturationDirty = !saturationDirty;}
        if(dehazeDirty == true) { dehazeDirty = !dehazeDirty;}
        if(vignettingDirty == true) { vignettingDirty = !vignettingDirty;}
    }


    /**
     * In edit mode the frame container and information bar are hidden and the preview refreshed;
     * otherwise they are shown and filters reapplied.
     */
    private void updateControlsVisibility() {
        FrameLayout mainInformationBar = (FrameLayout) findViewById(R.id.main_information_bar);
        if (editMode){//隐藏 view
            frameContainer.setVisibility(View.INVISIBLE);
            mainInformationBar.setVisibility(View.INVISIBLE);
            refreshPreview();
        }else{//显示 view
            frameContainer.setVisibility(View.VISIBLE);
            mainInformationBar.setVisibility(View.VISIBLE);
            //启动 刷新
            applyFilters();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_exposure_compensation_contrast_control;
    }

    @Override
    protected void initToolPanel() {
        // Visibility is updated before the sliders, matching showTool.
        updateControlsVisibility();
        updateSliders(editMode,null);
    }

    @Override
    protected void showTool(FilterTool selectedTool) {
        updateControlsVisibility();
        updateSliders(editMode,selectedTool);
    }

    @Override
    protected void resetTool(){
        // The edited mark is cleared and edit mode left before resetSliders, so the listeners
        // apply the defaults instead of entering edit mode.
        editSession.setEdited(R.id.button_tone_control, false);
        if (editMode == true) {
            editMode = !editMode;
        }
        resetSliders();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // The menu key is consumed on both down and up, but the menu is launched only on up, so
        // one press opens it once.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (ev.getAction() == KeyEvent.ACTION_UP) {
                ActivityHelper.launchMenu(ActivityHelper.createMenuIntent(this));
            }
            return true;
        } else {
            return super.dispatchKeyEvent(ev);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are swallowed while an intent is pending or a progress dialog is showing.
        if (pendingIntent != null) {
            return true;
        } else if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * In edit mode both bars go to 100 with plain thumbs. Otherwise the slider of filterTool goes
     * to its default and the other shows its session value plus 100, e.g. contrast -20 with the
     * exposure tool gives 100 and 80, labelled "0" and "-20". Outside edit mode a changed progress
     * reaches applySliderValue through the listener.
     */
    public  void updateSliders(boolean inEditMode,final FilterTool filterTool){
      int exposureProgress;
      int contrastProgress;
      if(inEditMode==true){
          // exposure: value range: 0 ~ 200, default: 100
          // contrast: value range: 0 ~ 200, default: 100
          SeekBar seekBarExposure = (SeekBar)findViewById(R.id.seekBarExposure);
          SeekBar seekBarContrast = (SeekBar)findViewById(R.id.seekBarContrast);
          seekBarExposure.setThumb(getResources().getDrawable(R.drawable.drawable_thumb,null));
          seekBarContrast.setThumb(getResources().getDrawable(R.drawable.drawable_thumb,null));
          exposureProgress = 100;
          contrastProgress = 100;
      }else{
          if(filterTool == FilterPreviewBaseActivity.FilterTool.EXPOSURE_COMPENSATION) {
              exposureProgress = defaultExposure;
          }else{
              exposureProgress =editSession.getExposureCompensation()+ defaultExposure;
          }

          if(filterTool == FilterPreviewBaseActivity.FilterTool.CONTRAST) {
              contrastProgress = defaultContrast;
          }else{
              contrastProgress =editSession.getContrast()+ defaultContrast;
          }
      }

        SeekBar seekBarExposure = (SeekBar)findViewById(R.id.seekBarExposure);
        SeekBar seekBarContrast = (SeekBar)findViewById(R.id.seekBarContrast);
        seekBarExposure.setProgress(exposureProgress);
        seekBarContrast.setProgress(contrastProgress);

        // set value
        final TextView exposureValue = (TextView) findViewById(R.id.textViewValue01);
        final TextView contrastValue = (TextView) findViewById(R.id.textViewValue02);

        exposureValue.setText(String.valueOf(exposureProgress-defaultExposure));
        contrastValue.setText(String.valueOf(contrastProgress - defaultContrast));

        return;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG2, LOG_TAG2 + ".onCreate");
        }

        Intent intent = getIntent();
        // The bottom offset comes from the caller's intent, 0 if the extra is absent.
        setBottomOffset(intent.getIntExtra("IntentDataBarsHeight", 0));
        setupSeekBars();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events are reported as not handled here.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview may not exist yet, hence the null check.
        if(previewView!=null) {
            previewView.onLostFocus();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onRestart() { super.onRestart(); }


    @Override
    protected void onResume() {
        if (filterDirty == true || colorDirty == true || toneDirty == true || colorTemperatureDirty == true ||
            saturationDirty == true || dehazeDirty == true || vignettingDirty == true) {
            applyFilters();
            clearDirtyFlags();
        }
        // locked is set before the base class resumes.
        locked = true;
        super.onResume();
    }

    @Override
    public void onUserLeaveHint() {
        AppLogger.debugIfLoggable(LOG_TAG2, LOG_TAG2 + ".onUserLeaveHint() ");
    }

    @Override
    protected void onLayoutReady(){
        // The screen is hosted in a MainTabActivity; the reset action is shown in both the menu
        // and the parent only while the tone control button is marked edited.
        MainTabActivity parent = (MainTabActivity)this.getParent();
        if(editSession.isEdited(R.id.button_tone_control)){
            menu.findItem(R.id.action_reset).setVisible(true);
            parent.setResetVisible(true);
        }else{
            menu.findItem(R.id.action_reset).setVisible(false);
            parent.setResetVisible(false);
        }
    }

}
