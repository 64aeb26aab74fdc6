/*
 * Runs the dehaze and clarity editing screen. Two 0 to 100 sliders store their position unchanged
 * in editSession, with 0 as the unedited value, and their labels show plain integers. While
 * editMode is false, slider moves go through applyAdjustment; in editMode, moving a slider off 0
 * calls enterEditModeWithTool. Each applied change raises static refresh flags on the other edit
 * screens, including ColorTemperatureControlActivity.dehazeOrSaturationEdited. onResume re-renders
 * and clears this screen's own flags, and refreshBars resyncs the sliders from editSession.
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

/** かすみ除去・明瞭度調整画面 */
public class DehazeClarityControlActivity extends FilterPreviewBaseActivity {

	/** ログ用タグ */
    public static final String TAG = "DehazeClarityControlActivity";

    /**
     * Static, so other edit screens can set these while this one is hidden.
     * ColorTemperatureControlActivity sets colorTemperatureEdited here. onResume checks all seven.
     */
    public static boolean filterEdited = false;
    public static boolean colorCreatorEdited = false;
    public static boolean toneEdited = false;
    public static boolean exposureEdited = false;
    public static boolean colorTemperatureEdited = false;
    public static boolean neverSetFlag = false;
    public static boolean vignettingOrSaturationEdited = false;
    
    /**
     * Zero baselines, so the stored value equals the slider position, 0..100, and position 0 means
     * unedited.
     */
    private final int initialDehaze = 0;
    private final int initialClarity = 0;
    
    /**
     * dispatchTouchEvent swallows all touches while this is non-null.
     */
    private android.content.Intent pendingLaunchIntent = null;


	@Override
	protected int getContentLayoutId() {
		return R.layout.layout_dehaze_clarity_editor;
	}

    
    @Override
    protected void initToolPanel() {
    	// Visibility is switched first. refreshBars then zeroes both sliders in editMode, or
    	// restores them from editSession otherwise.
    	updateControlVisibility();
        refreshBars(editMode, null);
    }
    
	@Override
	protected void showTool(FilterTool tool) {
		updateControlVisibility();
		// Passing the tool makes refreshBars park that tool's slider at 0 instead of restoring its
		// stored value.
		refreshBars(editMode, tool);
	}
	
	@Override
	protected void resetTool() {
		// editMode is cleared before resetSliders, so the listeners take the applyAdjustment
		// branch rather than enterEditModeWithTool.
		this.editSession.setEdited(2131820877, false);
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
		// is shown only while this screen's key is marked edited.
		MainTabActivity mainTab = (MainTabActivity)getParent();
		// サブメニュー設定  エディターモードが変更される度に呼び出される
		if (this.editSession.isEdited(2131820877)) {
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
       
        /** かすみ除去ツール用 */
		SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_dehaze);
		// These setProgress calls run before any listener is attached, so they trigger no
		// adjustment.
		seekBar1.setProgress(0);
		seekBar1.setMin(0); 
		seekBar1.setMax(100);
        
        /** 明瞭度調整ツール用 */
		SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_clarity);
		seekBar2.setProgress(0);
		seekBar2.setMin(0); 
		seekBar2.setMax(100);
        
        TextView labelDehaze = (TextView) findViewById(R.id.dehazeLabel);
        TextView labelClarity = (TextView) findViewById(R.id.clarityLabel);
        TextView paramDehaze = (TextView) findViewById(R.id.dehazeParam);
        TextView paramClarity = (TextView) findViewById(R.id.clarityParam);
        
		// Text sizes are fractions of the saved thumbnail width in pixels. A width of 190 gives 19
		// and 21.1 px on large screens, and 20 and 22.35 px otherwise.
		float w = prefs.getFloat("thumbnailWidth",0);	
		float textSize1;
		float textSize2;
		if ( EditUtilities.isLargeScreen(this) ) {
			textSize1 = w/10f; textSize2 = w/9f; }
		else {
			textSize1 = w/9.5f; textSize2 = w/8.5f; }

		labelDehaze.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
		paramDehaze.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
		labelClarity.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
		paramClarity.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);


        /**
         * かすみ除去のSeekbar設定
         */
		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Outside editMode every change is applied. In editMode only a move off 0 calls
				// enterEditModeWithTool, so a return to 0 there does nothing.
				if (!editMode) { applyAdjustment(progress, FilterTool.DEHAZE); }
                else if (progress != 0) enterEditModeWithTool(FilterTool.DEHAZE);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {} public void onStopTrackingTouch(SeekBar seekBar) {}
		});
        
			
		/**
		 * 明瞭度のSeekbar設定
		 */
		seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same rule as the dehaze slider, with 0 as the baseline.
				if (!editMode) { applyAdjustment(progress, FilterTool.CLARITY); }
                else if (progress != 0) enterEditModeWithTool(FilterTool.CLARITY);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {} public void onStopTrackingTouch(SeekBar seekBar) {}
		});
    }
    
    
    /**
     * Stores one tool's value, then updates its label, the edited key, the toolbar and the thumbs,
     * notifies the other screens and re-renders. Progress 35 for dehaze stores 35 and shows "35".
     */
    private void applyAdjustment(int progress, FilterTool tool) {
        // Any applied adjustment forces editMode off.
        if (editMode) { editMode = false; }
		
		if ( tool == FilterTool.DEHAZE ) {
			this.editSession.setDehaze( (progress - initialDehaze) );
			((TextView)findViewById(R.id.dehazeParam))
			.setText(String.valueOf( (progress - initialDehaze) ));
			
		} else if ( tool == FilterTool.CLARITY ) {
			this.editSession.setClarity( (progress - initialClarity) );
			((TextView)findViewById(R.id.clarityParam))
			.setText(String.valueOf( (progress - initialClarity) ));
			
		}
		
		/** 各パラメータが初期値か、値が入っているかでアイコンを切り替える */
		if ((this.editSession.getDehaze()==0) && (this.editSession.getClarity()==0) ) {
            // The key is cleared only when both values are 0; if either is nonzero, the screen
            // counts as edited.
            this.editSession.setEdited(2131820877,false);
            updateToolbar(false);
        } else {
            this.editSession.setEdited(2131820877,true);
            updateToolbar(true);
        }
		
		SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_dehaze);
        SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_clarity);
        
        // 選択バーの色付き表示/非表示の切替
        if (this.editSession.getDehaze() == 0) { 
        	// Each thumb turns active on its own, based only on whether its own value is nonzero.
        	seekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top, null));  }
        else { 
        	seekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top_active, null)); }
        
        if (this.editSession.getClarity() == 0) { 
        	seekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top, null)); }
        else { 
        	seekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top_active, null)); }
		
		// 他の編集画面に再描画を通知する
        SelectFilterActivity.dehazeEdited = true;
		ColorCreatorActivity.dehazeEdited = true;
	    ToneControlActivity.dehazeEdited = true;
        SignActivity.dehazeEdited = true;
        ExposureCompensationContrastControlActivity.dehazeDirty = true;
        ColorTemperatureControlActivity.dehazeOrSaturationEdited = true;
        SaturationControlActivity.dehazeEdited = true;
        AdjustVignettingControlActivity.dehazeEdited = true;
        
        // Re-renders last, after editSession holds the new value and the other screens are
        // flagged.
        applyFilters();
    }
    
    
    /**
     * setProgress(0) fires a listener only if that slider actually moves. Both applyAdjustment
     * calls follow so that both values become 0 and the labels, thumbs and flags refresh either
     * way.
     */
    private void resetSliders() {
    	SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_dehaze);
        SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_clarity);
        seekBar1.setProgress(0); 
        seekBar2.setProgress(0);
        applyAdjustment(0, FilterTool.DEHAZE);
        applyAdjustment(0, FilterTool.CLARITY);
		}
    
    
    /**
     * Resyncs both sliders and labels. With reset (editMode), both go to 0. Otherwise each
     * position is the stored value, except the slider of the given tool, which goes to 0. A stored
     * clarity of 40 gives progress 40 and the label "40".
     */
    public void refreshBars(boolean reset, FilterTool tool) {
        int dhProgress = 0, clProgress = 0;
        if (reset) {
            SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_dehaze);
            SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_clarity);
            seekBar1.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top, null)); 
            seekBar2.setThumb(getResources().getDrawable(R.drawable.seekbar_imprint_discrete_thumb_top, null));
        } else {
            dhProgress = (tool != FilterTool.DEHAZE)   ? editSession.getDehaze() : 0;
            clProgress = (tool != FilterTool.CLARITY)  ? editSession.getClarity() : 0;
        }
        SeekBar seekBar1 = (SeekBar)findViewById(R.id.seekBar_dehaze);
        SeekBar seekBar2 = (SeekBar)findViewById(R.id.seekBar_clarity);
        // While editMode is false, these calls fire the listeners whenever a position changes,
        // which runs applyAdjustment with that position.
        seekBar1.setProgress(dhProgress);
        seekBar2.setProgress(clProgress);
        
        TextView dehazeParam = (TextView) findViewById(R.id.dehazeParam);
        TextView clarityParam    = (TextView) findViewById(R.id.clarityParam);
        dehazeParam.setText( String.valueOf( dhProgress ));
        clarityParam.setText( String.valueOf( clProgress ));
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
    	
    	if(AppLogger.isDebugLoggable()) { AppLogger.debug(TAG, "DehazeClarityControlActivity.onCreate"); }
    	Intent intent = getIntent(); 

    	// The bottom offset comes from the launching intent's bars-height extra, and is 0 when
    	// that extra is absent.
    	setBottomOffset(intent.getIntExtra("IntentDataBarsHeight", 0));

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
		// is rebuilt once and all seven flags are cleared.
		if (filterEdited ||
				colorCreatorEdited ||
				toneEdited ||
				exposureEdited ||
				colorTemperatureEdited ||
				neverSetFlag ||
				vignettingOrSaturationEdited) {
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
	    if (colorTemperatureEdited) colorTemperatureEdited =  !colorTemperatureEdited;
	    if (neverSetFlag) neverSetFlag =  !neverSetFlag;
	    if (vignettingOrSaturationEdited) vignettingOrSaturationEdited =  !vignettingOrSaturationEdited;
	}
	
}
