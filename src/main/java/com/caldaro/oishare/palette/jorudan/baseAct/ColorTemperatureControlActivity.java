/*
 * Runs the color temperature and tweak editing screen. Two 0 to 100 sliders centered at 50 become
 * signed offsets of -50..50, which are stored in editSession, shown as scaled labels and sent to
 * the preview through applyFilters. While editMode is false, slider moves go through
 * applyAdjustment; in editMode, moving a slider off center calls enterEditModeWithTool instead.
 * Each applied change raises static refresh flags on the other edit screens. This screen's own
 * static flags make onResume re-render once and then clear them. initToolPanel and showTool switch
 * panel visibility and then resync the sliders from editSession through refreshBars.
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

/** 色温度・色かぶり補正画面 */
public class ColorTemperatureControlActivity extends FilterPreviewBaseActivity {

	/** ログ用タグ */
    public static final String TAG = "ColorTemperatureControlActivity";

    /**
     * Refresh flags that other edit screens raise while this one is hidden. onResume re-renders if
     * any of them is true, then clearRefreshFlags resets all seven.
     */
    public static boolean filterEdited = false;
    public static boolean colorCreatorEdited = false;
    public static boolean toneEdited = false;
    public static boolean exposureEdited = false;
    public static boolean neverSetFlag = false;
    public static boolean dehazeOrSaturationEdited = false;
    public static boolean vignettingEdited = false;
    
    /**
     * Slider position that maps to a zero offset. applyAdjustment subtracts it, so progress 0..100
     * becomes an offset of -50..50.
     */
    private final int initialTemperature = 50;
    private final int initialTweak = 50;
    
    /**
     * dispatchTouchEvent swallows all touches while this is non-null.
     */
    private android.content.Intent pendingLaunchIntent = null;

    
	@Override
	protected int getContentLayoutId() {
		return R.layout.layout_colortemplate_editor;
	}

    
    @Override
    protected void initToolPanel() {
    	// Visibility is switched first. refreshBars then centers both sliders in editMode, or
    	// restores them from editSession otherwise.
    	updateControlVisibility();
        refreshBars(editMode, null);
    }
    
	@Override
	protected void showTool(FilterTool tool) {
		updateControlVisibility();
		// Passing the tool makes refreshBars park that tool's slider at 50 instead of restoring
		// its stored offset.
		refreshBars(editMode, tool);
	}
	
	@Override
	protected void resetTool() {
		// editMode is cleared before resetSliders, so the slider listeners take the
		// applyAdjustment branch rather than enterEditModeWithTool.
		this.editSession.setEdited(2131820822, false);
    	if (editMode) { editMode = !editMode; }
    	this.resetSliders();
	}
	

	/**
	 * In editMode the frame container and the tool panel are hidden and refreshPreview runs.
	 * Otherwise both are shown and applyFilters re-renders.
	 */
	private void updateControlVisibility() {
    	FrameLayout toolPanel = (FrameLayout)findViewById(R.id.adjustment_editor_panel);
    	if (editMode) {
    		frameContainer.setVisibility(View.INVISIBLE);
    		toolPanel.setVisibility(View.INVISIBLE);
    		refreshPreview(); }
    	else {
    		frameContainer.setVisibility(View.VISIBLE);
    		toolPanel.setVisibility(View.VISIBLE);
    		applyFilters(); }
	}
    
    
	@Override
	protected void onLayoutReady() {
		// getParent is cast to MainTabActivity, so this screen must be hosted by one. The submenu
		// is shown only while editSession reports this screen's key as edited.
		MainTabActivity mainTab = (MainTabActivity)getParent();
		// サブメニュー設定  エディターモードが変更される度に呼び出される
		if (this.editSession.isEdited(2131820822)) {
			menu.findItem(R.id.menuItem_ImageSubMenu).setVisible(true);
			mainTab.setSubMenuVisible(true);
			}
		else {
			menu.findItem(R.id.menuItem_ImageSubMenu).setVisible(false);
			mainTab.setSubMenuVisible(false);
			}	
	}
		

    /** シークバーとラベルを初期化する */
    private void initControls() {
       
        /** 画像色温度ツール用 */
		SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_color_temperature);
		// These setProgress calls run before any listener is attached, so they trigger no
		// adjustment.
		seekBar1.setProgress(50);
		seekBar1.setMin(0); 
		seekBar1.setMax(100);
        
        /** カラーバランストーンツール用 */
		SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_color_tweak);
		seekBar2.setProgress(50);
		seekBar2.setMin(0); 
		seekBar2.setMax(100);
        
        TextView labelTemperature = (TextView) findViewById(R.id.colTmpTemperatureLabel);
        TextView paramTemperature = (TextView) findViewById(R.id.colTmpTemperatureParam);
        TextView paramTone = (TextView) findViewById(R.id.colTmpToneParam);
        
		// Text sizes are fractions of the saved thumbnail width in pixels. A width of 190 gives 19
		// and 21.1 px on large screens, and 20 and 22.35 px otherwise. A missing preference yields
		// 0.
		float w = prefs.getFloat("thumbnailWidth",0);	
		float textSize1;
		float textSize2;
		if ( EditUtilities.isLargeScreen(this) ) {
			textSize1 = w/10f; textSize2 = w/9f; }
		else {
			textSize1 = w/9.5f; textSize2 = w/8.5f; }

		labelTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
		paramTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
		paramTone.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);


        /**
         * 色温度のSeekbar設定
         */
		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Outside editMode every position change is applied. In editMode only a move off
				// center calls enterEditModeWithTool, so a return to 50 there does nothing.
				if (!editMode) { applyAdjustment(progress, FilterTool.COLOR_TEMPERATURE); }
                else if (progress != 50) enterEditModeWithTool(FilterTool.COLOR_TEMPERATURE);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {} public void onStopTrackingTouch(SeekBar seekBar) {}
		});
        
			
		/**
		 * カラートーンのSeekbar設定
		 */
		seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same rule as the temperature slider, with 50 as the center.
				if (!editMode) { applyAdjustment(progress, FilterTool.COLOR_TWEAK); }
                else if (progress != 50) enterEditModeWithTool(FilterTool.COLOR_TWEAK);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {} public void onStopTrackingTouch(SeekBar seekBar) {}
		});
    }
    
    
    /**
     * Stores one tool's offset, then updates its label, the edited key, the toolbar and the
     * thumbs, notifies the other screens and re-renders. Progress 80 for temperature stores 30 and
     * shows 3.0. For tweak it also stores 30 but shows 6.0 because the scale is 0.2, so the labels
     * span -5.0..5.0 and -10.0..10.0.
     */
    private void applyAdjustment(int progress, FilterTool tool) {
        // Any applied adjustment forces editMode off.
        if (editMode) { editMode = false; }
		
		if ( tool == FilterTool.COLOR_TEMPERATURE ) {
			this.editSession.setColorTemperature( (progress - initialTemperature) );
			((TextView)findViewById(R.id.colTmpTemperatureParam))
			.setText(String.format("%.1f",(((progress - initialTemperature)*0.1))));
		} else if ( tool == FilterTool.COLOR_TWEAK ) {
			this.editSession.setColorTweak( (progress - initialTweak) );
			((TextView)findViewById(R.id.colTmpToneParam))
			.setText(String.format("%.1f",(((progress - initialTweak)*0.2))));
		}
		
		/** 各パラメータが初期値か、値が入っているかでアイコンを切り替える */
		if ((this.editSession.getColorTemperature()==0) && (this.editSession.getColorTweak()==0) ) {
            // The key is cleared only when both offsets are back at 0; if either is nonzero, the
            // screen counts as edited.
            this.editSession.setEdited(2131820822,false);
            updateToolbar(false);
        } else {
            this.editSession.setEdited(2131820822,true);
            updateToolbar(true);
        }
		
		SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_color_temperature);
        SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_color_tweak);
        
        // 選択バーの色付き表示/非表示の切替
        if (this.editSession.getColorTemperature() == 0) { 
        	// Each thumb turns active on its own, based only on whether its own offset is nonzero.
        	seekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top, null)); }
        else { 
        	seekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top_active, null)); }
        
        if (this.editSession.getColorTweak() == 0) { 
        	seekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top, null));  }
        else { 
        	seekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top_active, null)); }
		
		// 他の編集画面に再描画を通知する
        SelectFilterActivity.colorTemperatureEdited = true;
		ColorCreatorActivity.colorTemperatureEdited = true;
	    ToneControlActivity.colorTemperatureEdited = true;
        SignActivity.colorTemperatureEdited = true;
        ExposureCompensationContrastControlActivity.colorTemperatureDirty = true;
        SaturationControlActivity.colorTemperatureEdited = true;
        DehazeClarityControlActivity.colorTemperatureEdited = true;
        AdjustVignettingControlActivity.colorTemperatureEdited = true;
	    
        // Re-renders last, after editSession holds the new value and the other screens are
        // flagged.
        applyFilters();
    }
    
    
    /**
     * setProgress(50) fires a listener only if that slider actually moves. Both applyAdjustment
     * calls follow so that both offsets become 0 and the labels, thumbs and flags refresh either
     * way.
     */
    private void resetSliders() {
    	SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_color_temperature);
        SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_color_tweak);
        seekBar1.setProgress(50); 
        seekBar2.setProgress(50);
        applyAdjustment(50, FilterTool.COLOR_TEMPERATURE);
        applyAdjustment(50, FilterTool.COLOR_TWEAK);
		}
    
    
    /**
     * Resyncs both sliders and labels. With reset (editMode), both go to 50. Otherwise each
     * position is the stored offset plus 50, except the slider of the given tool, which goes to
     * 50. A stored temperature of 20 gives progress 70 and the label 2.0.
     */
    public void refreshBars(boolean reset, FilterTool tool) {
        int temperatureProgress = 50, toneProgress = 50;
        if (reset) {
            SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_color_temperature);
            SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_color_tweak);
            // Plain thumbs because both sliders are about to sit at center.
            seekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top, null)); 
            seekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top, null));
        } else {
            temperatureProgress = (tool != FilterTool.COLOR_TEMPERATURE) ? (editSession.getColorTemperature() + 50) : 50;
            toneProgress = (tool != FilterTool.COLOR_TWEAK)       ? (editSession.getColorTweak() + 50) : 50;
        }
        SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_color_temperature);
        SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_color_tweak);
        // While editMode is false, these calls fire the listeners whenever a position changes,
        // which runs applyAdjustment with that position.
        seekBar1.setProgress(temperatureProgress);
        seekBar2.setProgress(toneProgress);
        
        TextView temperatureParam = (TextView) findViewById(R.id.colTmpTemperatureParam);
        TextView toneParam    = (TextView) findViewById(R.id.colTmpToneParam);
        // Labels come from the positions just set, using the same 0.1 and 0.2 scales as
        // applyAdjustment.
        temperatureParam.setText( String.format("%.1f", (temperatureProgress - 50) * 0.1 ));
        toneParam.setText   ( String.format("%.1f", (toneProgress - 50) * 0.2 ));
    }
    
    
    @Override
   	public void onPointerCaptureChanged(boolean hasCapture) {  
   	}
    

    @Override
    public void onUserLeaveHint() {    
    	AppLogger.debugIfLoggable(TAG, TAG + ".onUserLeaveHint() " );
    	} 
    

    @Override
	public boolean onKeyUp (int keyCode, android.view.KeyEvent event) { 
    	// Returning false leaves key-up events unhandled here.
    	return false;
    	}

    
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
    	// The menu key is consumed on both press and release, so default handling never sees it;
    	// the menu opens on release only.
    	if (event.getKeyCode()==KeyEvent.KEYCODE_MENU) {
    		if (event.getAction()==KeyEvent.ACTION_UP) {
    			ActivityHelper.showMenu(ActivityHelper.getMenuController(this));
    		}
    		return true;
    	}
    	return super.dispatchKeyEvent(event);
    }

    
    /** 画面遷移中やダイアログ表示中はタッチイベントを無効化する */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, so no view receives it.
        if (pendingLaunchIntent != null) return true;
        if (progressDialog  != null && progressDialog .isShowing()) return true;
        return super.dispatchTouchEvent(ev);
    }
    
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if(AppLogger.isDebugLoggable()) { AppLogger.debug(TAG, "ColorTemperatureControlActivity.onCreate"); }
    	Intent intent = getIntent(); 

    	// The bottom offset comes from the launching intent's bars-height extra, and is 0 when
    	// that extra is absent.
    	setBottomOffset(intent.getIntExtra("IntentDataBarsHeight", 0));

        // Runs after super.onCreate because it looks up views by id.
        this.initControls(); // シークバーを初期化する
    }


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// A flag raised by another screen means the shared edit state has changed, so the preview
		// is rebuilt once and all flags are cleared.
		if (filterEdited ||
				colorCreatorEdited ||
				toneEdited ||
				exposureEdited ||
				neverSetFlag ||
				dehazeOrSaturationEdited ||
				vignettingEdited) {
			this.applyFilters();
			clearRefreshFlags();
		}
		// locked is set before super.onResume, so the base class's resume already sees it.
		locked = true;
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// previewView may be null here, so it is checked before onLostFocus.
		if (previewView != null) {
			previewView.onLostFocus();
			}
	}
	
	
	/**
	 * Resets each flag to false. It is static, so it can be called without an instance.
	 */
	public static void clearRefreshFlags() {
		if (filterEdited) filterEdited = !filterEdited;
	    if (colorCreatorEdited) colorCreatorEdited =  !colorCreatorEdited;
	    if (toneEdited) toneEdited =  !toneEdited;
	    if (exposureEdited) exposureEdited =  !exposureEdited;
	    if (neverSetFlag) neverSetFlag =  !neverSetFlag;
	    if (dehazeOrSaturationEdited) dehazeOrSaturationEdited =  !dehazeOrSaturationEdited;
	    if (vignettingEdited) vignettingEdited =  !vignettingEdited;
	}
	
}
