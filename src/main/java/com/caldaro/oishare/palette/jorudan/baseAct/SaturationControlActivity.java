/*
 * Drives a seek bar centred at 100 whose progress minus 100 becomes the edit session's tone value,
 * so the range 0 to 200 maps to -100 to +100. Each change updates the number label, switches the
 * session item, toolbar and thumb drawable between the zero and non-zero states, raises static
 * "saturation edited" flags on the other tool screens, and reapplies filters. While editMode is
 * set, the listener does not apply changes: moving the thumb off centre calls
 * enterEditModeWithTool instead. The class's own static flags are checked in onResume, which
 * reapplies filters once and clears them all.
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

import helper.ActivityHelper;
import app.filter.EditUtilities;
import app.util.AppLog;

/**
 * 彩度を設定するアクティビティ
 */
public class SaturationControlActivity extends FilterPreviewBaseActivity
{
	/* ログ用 */
	public static final String	TAG	= "SaturationControlActivity";

	/* 復帰時にリフレッシュを要求するフラグ */
	public static boolean		filterEdited;
	public static boolean		colorCreatorEdited;
	public static boolean		toneEdited;
	public static boolean		exposureEdited;
	public static boolean		colorTemperatureEdited;
	public static boolean		dehazeEdited;
	public static boolean		vignettingEdited;

	/* 定数 */
	private final int			baseValue			= 100;

	/* メンバー変数 */
	private Intent				pendingIntent		= null;

	@Override
	protected int getContentLayoutId()
	{
		return R.layout.activity_saturationcontrol;
	}

	/**
	 * Derives the value as progress - 100: progress 130 gives 30, an enabled item and the "on"
	 * thumb, while progress 100 gives 0, a disabled item and the plain thumb.
	 */
	private void updateSaturation(int progress)
	{
		// Clearing editMode here lets later listener calls come straight back to this method.
		if (editMode) this.editMode = false;

		editSession.setToneValue(progress - baseValue);
		TextView t = (TextView) findViewById(R.id.textT);
		t.setText(String.valueOf(progress - baseValue));

		// Zero is the neutral state, so the item and toolbar are switched off only at exactly
		// zero.
		if (editSession.getToneValue() == 0) {
			editSession.setItemEnabled(2131821979, false);
			updateToolbar(false);
		} else {
			editSession.setItemEnabled(2131821979, true);
			updateToolbar(true);
		}

		SeekBar seek = (SeekBar) findViewById(R.id.seekBarT);
		if (editSession.getToneValue() == 0) {
			seek.setThumb(getResources().getDrawable(R.drawable.btn_seek_thumb, null));
		} else {
			seek.setThumb(getResources().getDrawable(R.drawable.btn_seek_thumb_on, null));
		}

		// Flags the other tool screens after a change; SignActivity, for one, reapplies filters in
		// onResume when saturationEdited is set.
		SelectFilterActivity.saturationEdited = true;
		ColorCreatorActivity.saturationEdited = true;
		ToneControlActivity.saturationEdited = true;
		SignActivity.saturationEdited = true;
		ExposureCompensationContrastControlActivity.saturationDirty = true;
		ColorTemperatureControlActivity.dehazeOrSaturationEdited = true;
		DehazeClarityControlActivity.vignettingOrSaturationEdited = true;
		AdjustVignettingControlActivity.saturationEdited = true;

		// Filters are reapplied only after the sibling flags are raised.
		applyFilters();
	}


	/**
	 * The listener is attached last, so setting the initial progress and range does not run
	 * updateSaturation.
	 */
	private void initSeekBar()
	{
		SeekBar seek = (SeekBar) findViewById(R.id.seekBarT);
		seek.setProgress(baseValue);
		seek.setMin(0);
		seek.setMax(200);

		TextView text = (TextView) findViewById(R.id.charResult);
		TextView nums = (TextView) findViewById(R.id.textT);

		// Label sizes scale with the stored thumbnail width; for example, 950 px on a non-large
		// screen gives 100 px for the label and about 111.8 px for the number. A missing
		// preference gives 0 and so zero-size text.
		float imageWidth = preferences.getFloat("thumbnailWidth", 0);
		boolean largeScreen = EditUtilities.isLargeScreen(SaturationControlActivity.this);
		float charResult = imageWidth / (largeScreen ? 10.0f : 9.5f);
		float numsResult = imageWidth / (largeScreen ? 9.0f : 8.5f);

		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, charResult);
		nums.setTextSize(TypedValue.COMPLEX_UNIT_PX, numsResult);

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// In edit mode, only a move away from 100 switches tools; a move back to centre is
				// ignored.
				if (!editMode) updateSaturation(progress);
				else if (progress != baseValue) enterEditModeWithTool(FilterTool.SATURATION);
			}
		});
	}


	/**
	 * The explicit updateSaturation call ensures the update runs even when the bar is already at
	 * 100 and setProgress fires no change.
	 */
	private void resetSaturation()
	{
		SeekBar seek = (SeekBar) findViewById(R.id.seekBarT);
		seek.setProgress(baseValue);
		updateSaturation(baseValue);
	}


	/**
	 * Each flag that is set is flipped to false, so all seven end up false.
	 */
	public static void resetPendingFlags()
	{
		if (filterEdited) filterEdited = !filterEdited;
		if (colorCreatorEdited) colorCreatorEdited = !colorCreatorEdited;
		if (toneEdited) toneEdited = !toneEdited;
		if (exposureEdited) exposureEdited = !exposureEdited;
		if (colorTemperatureEdited) colorTemperatureEdited = !colorTemperatureEdited;
		if (dehazeEdited) dehazeEdited = !dehazeEdited;
		if (vignettingEdited) vignettingEdited = !vignettingEdited;
	}


	/**
	 * Edit mode hides the frame and controls and refreshes the preview. Otherwise it shows them
	 * and reapplies filters.
	 */
	private void updateControlVisibility()
	{
		FrameLayout controlFrame = (FrameLayout) findViewById(R.id.editControlFrame);
		if (editMode) {
			frameContainer.setVisibility(View.INVISIBLE);
			controlFrame.setVisibility(View.INVISIBLE);
			refreshPreview();
		} else {
			frameContainer.setVisibility(View.VISIBLE);
			controlFrame.setVisibility(View.VISIBLE);
			applyFilters();
		}
	}


	@Override
	protected void initToolPanel()
	{
		updateControlVisibility();
		// A null tool means that, outside edit mode, the bar is restored from the session's stored
		// value.
		applyProgress(editMode, null);
	}


	/** {@inheritDoc} */
	@Override
	protected void showTool(FilterTool visibleTool)
	{
		updateControlVisibility();
		applyProgress(editMode, visibleTool);
	}


	@Override
	protected void resetTool()
	{
		// The item is disabled before the reset, and updateSaturation(100) then keeps it disabled
		// because the value is zero.
		editSession.setItemEnabled(2131821979, false);
		if (editMode) this.editMode = false;
		resetSaturation();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The menu key is consumed on both down and up, but the menu opens only on up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU){
			if (event.getAction() == KeyEvent.ACTION_UP) {
				ActivityHelper.openMenu(ActivityHelper.getActivityMenu(this));
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Touches are swallowed while an intent is pending or the progress dialog is showing.
		if (pendingIntent != null) {
			return true;
		}

		if (progressDialog!= null && progressDialog.isShowing()) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * There are three cases. In edit mode, it shows the plain thumb with 100 and "0". Outside edit
	 * mode with any tool other than SATURATION, including null, it shows 100 plus the stored
	 * value, so -25 gives 75 and "-25". Outside edit mode with SATURATION, it stays at 100. If the
	 * progress changes outside edit mode, the listener also runs updateSaturation.
	 */
	public void applyProgress(boolean isEditMode, FilterTool visibleTool) {
		SeekBar seek = (SeekBar) findViewById(R.id.seekBarT);
		int effectValue = 100;

		if(isEditMode){
			seek.setThumb(getResources().getDrawable(R.drawable.btn_seek_thumb, null));
		}else if (visibleTool != FilterTool.SATURATION) {
			effectValue = baseValue + editSession.getToneValue();
		}

		seek.setProgress(effectValue);
		TextView t = (TextView) findViewById(R.id.textT);
		t.setText(String.valueOf(effectValue - baseValue));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "SaturationControlActivity.onCreate");

		// If the intent has no bar height, the offset is 0.
		setBottomOffset(getIntent().getIntExtra("IntentDataBarsHeight", 0));
		initSeekBar();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Every key-up is reported as unhandled.
		return false;
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// The preview is told it lost focus after the base class pauses.
		if (previewView != null) previewView.onLostFocus();
	}



	@Override
	public void onPointerCaptureChanged(boolean hasCapture)
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		// Filters are reapplied once however many flags are set, and all flags are cleared
		// afterwards.
		if (filterEdited || colorCreatorEdited || toneEdited ||
			exposureEdited || colorTemperatureEdited || dehazeEdited ||
			vignettingEdited) {
			applyFilters();
			resetPendingFlags();
		}

		// This screen sets locked to true before the base onResume, while the sign screen sets it
		// to false.
		this.locked = true;
		super.onResume();
	}


	@Override
	public void onUserLeaveHint()
	{
		AppLog.debugIfLoggable(TAG, TAG + ".onUserLeaveHint() ");
	}


	/**
	 * The preview action and the parent's reset are shown only while the saturation item is enabled.
	 */
	@Override
	protected void onLayoutReady()
	{
		// The parent is assumed to be a MainTabActivity, and the cast fails otherwise.
		MainTabActivity parentActivity = (MainTabActivity) getParent();
		if (editSession.isItemEnabled(2131821979)) {
			menu.findItem(R.id.action_preview).setVisible(true);
			parentActivity.setTabsEnabled(true);
		} else {
			menu.findItem(R.id.action_preview).setVisible(false);
			parentActivity.setTabsEnabled(false);
		}
	}
}
