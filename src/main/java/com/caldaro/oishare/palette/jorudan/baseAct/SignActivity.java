/*
 * Hosts the sign-editing screen: a SignFragment over the filtered preview, with sign views from
 * the edit session placed in the control frame. Static flags that other screens raise, such as
 * saturationEdited, make onResume reapply filters once and clear them all. Touches on the preview,
 * key-ups and the parent-level reset route through the fragment, mainly to leave its delete mode.
 * The sign area is resized to fill the display between the bars, and onResume marks the screen
 * unlocked so sign views are added with that lock state.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import com.caldaro.oishare.R;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import app.filter.EditUtilities;
import helper.ActivityHelper;
import app.util.AppLog;
import app.util.Utilities;

import java.util.List;

@SuppressLint("DefaultLocale")
public class SignActivity extends FilterPreviewBaseActivity implements View.OnClickListener
{
	public static final String	TAG					= "SignActivity";

	/* 復帰時にリフレッシュを要求するフラグ */
	public static boolean		filterEdited;
	public static boolean		colorCreatorEdited;
	public static boolean		toneEdited;
	public static boolean		exposureEdited;
	public static boolean		colorTemperatureEdited;
	public static boolean		saturationEdited;
	public static boolean		dehazeEdited;
	public static boolean		vignettingEdited;

	/* メンバー変数 */
	private SignFragment		signFragment;
	private boolean				backPending;
	private boolean				touchDown			= false;
	private Intent				pendingIntent		= null;
	public boolean				textEditOpen		= false;
	public boolean				signUpdated			= false;
	public boolean				signDeleted			= false;

	/**
	 * Each flag that is set is flipped to false, so all eight end up false.
	 */
	public static void resetSignFlags()
	{
		if (SignActivity.filterEdited) SignActivity.filterEdited = !SignActivity.filterEdited;
		if (SignActivity.toneEdited) SignActivity.toneEdited = !SignActivity.toneEdited;
		if (SignActivity.colorCreatorEdited) SignActivity.colorCreatorEdited = !SignActivity.colorCreatorEdited;
		if (SignActivity.exposureEdited) SignActivity.exposureEdited = !SignActivity.exposureEdited;
		if (SignActivity.colorTemperatureEdited) SignActivity.colorTemperatureEdited = !SignActivity.colorTemperatureEdited;
		if (SignActivity.saturationEdited) SignActivity.saturationEdited = !SignActivity.saturationEdited;
		if (SignActivity.dehazeEdited) SignActivity.dehazeEdited = !SignActivity.dehazeEdited;
		if (SignActivity.vignettingEdited) SignActivity.vignettingEdited = !SignActivity.vignettingEdited;
	}


	@Override
	protected int getContentLayoutId()
	{
		return R.layout.activity_sign;
	}


	/**
	 * Edit mode hides the frame and controls and refreshes the preview. Otherwise it shows them
	 * and reapplies filters.
	 */
	@Override
	protected void initToolPanel()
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


	/** {@inheritDoc} */
	@Override
	protected void showTool(FilterTool visibleTool)
	{
	}


	/** {@inheritDoc} */
	@Override
	protected void resetTool()
	{
		// The sign item is disabled before the fragment clears its signs.
		editSession.setItemEnabled(2131822049, false);
		signFragment.resetSign();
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
	 * Returns true only when leaving delete mode consumed the event; the preview touch listener
	 * returns this result.
	 */
	public boolean closeSignFragmentIfOpen() {

		if(signFragment.isDeleteMode()){
			signFragment.exitDeleteMode();
			return true;
		}

		return false;
	}

	public EditImageView getImageView() {
		return previewView;
	}

	/**
	 * The dialog cannot be cancelled, so only the OK button dismisses it. The font size is applied
	 * after show().
	 */
	public void showMessageDialog(int messageId) {

		String message = getResources().getString(messageId);

		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
		alertDlgBuilder.setTitle(null);
		alertDlgBuilder.setMessage(message);
		alertDlgBuilder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		alertDlgBuilder.setCancelable(false);
		Dialog dialog = alertDlgBuilder.create();
		dialog.show();
		Utilities.setDefaultDialogFontSize(dialog);
	}

	@Override
	protected void addSignViews() {
		FrameLayout controlFrame = (FrameLayout) findViewById(R.id.editControlFrame);

		// Each sign view is added followed by its family views. A failure is logged and the loop
		// moves to the next sign, so a sign whose own addView fails adds none of its family.
		List<SignActionImageView> signViews = editSession.getSignViews();
		for(SignActionImageView siv : signViews){
			try {
				// Each sign takes the screen's current locked state, which onResume sets to false.
				siv.setLock(locked);
				controlFrame.addView(siv);
				for (SignActionImageView f : siv.getFamily()){
					controlFrame.addView(f);
				}
			} catch (Exception e) {
				AppLog.error(TAG,e.getMessage());
			}
		}

	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		if (backPending)
			backPending = false;
	}


	@Override
	public void onClick(View view)
	{
		if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "SelectFilterActivity.onClick isTouchDown: " + touchDown);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "SelectFilterActivity.onCreate");

		Intent intent = getIntent();
		int intentDataBarsHeight	= intent.getIntExtra("IntentDataBarsHeight", 0);
		setBottomOffset(intentDataBarsHeight);

		FragmentManager fm = getSupportFragmentManager();
		signFragment = (SignFragment)fm.findFragmentById(R.id.signfragment);
		// In edit mode a touch first calls enterEditMode(). The return value is true only if
		// delete mode was exited, which consumes the touch.
		previewView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(editMode) {
					enterEditMode();
				}

				return closeSignFragmentIfOpen();
			}
		});
		// Both text-sign preference flags are reset synchronously each time the screen is created.
		preferences.edit().putBoolean("isEditTextSign", false).commit();
		preferences.edit().putBoolean("isEditTextSignCancel", false).commit();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Any key-up leaves delete mode when it is active and is then consumed; otherwise it is
		// reported unhandled.
		if(signFragment.isDeleteMode()){
			signFragment.exitDeleteMode();
			return true;
		}


		return false;
	}


	@Override
	protected void onPause()
	{
		super.onPause();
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
		if(toneEdited || colorCreatorEdited || filterEdited || exposureEdited ||
		colorTemperatureEdited || saturationEdited || dehazeEdited || vignettingEdited){
			applyFilters();
			resetSignFlags();
		}

		if(signFragment != null) {
			// The fragment receives the stored window-focus state on every resume.
			signFragment.setHasFocus(hasWindowFocus);
		}

		// Unlocked, unlike the saturation screen, and set before the base onResume.
		this.locked = false;
		super.onResume();
	}


	@Override
	public void onUserLeaveHint()
	{
		AppLog.debugIfLoggable(TAG, TAG + ".onUserLeaveHint() ");
	}

	@Override
	protected void updateLayoutParams() {
		LinearLayout topBar= (LinearLayout) findViewById(R.id.topbar);
		RelativeLayout.LayoutParams topbarParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();

		FrameLayout signArea = (FrameLayout) findViewById(2131297463);
		LinearLayout.LayoutParams signAreaParams = (LinearLayout.LayoutParams) signArea.getLayoutParams();

		FrameLayout bottomBar = (FrameLayout) findViewById(R.id.bottomBar);
		LinearLayout.LayoutParams bottomBarParams = (LinearLayout.LayoutParams) bottomBar.getLayoutParams();

		FrameLayout.LayoutParams thumbnailLayoutParams = (FrameLayout.LayoutParams) thumbnailLayout.getLayoutParams();

		// The bar heights are read from preferences only while the cached fields are still 0.
		if(titleBarHeight == 0) titleBarHeight = preferences.getInt("titleBarHeight", 0);
		if(tabWidgetHeight == 0) tabWidgetHeight = preferences.getInt("tabWidgetHeight", 0);
		Point displaySize = EditUtilities.getDisplaySize(this);

		// The space left for signs is the display height minus the bars and status bar. For
		// example, 1920 - 200 - 150 - 120 - 60 = 1390, and the sign area then gets 1387 after 3
		// more are subtracted.
		int tempHeight = displaySize.y - bottomBarParams.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight();
		int tempWidth = displaySize.x;

		signAreaParams.height = tempHeight - 3;
		signAreaParams.width = tempWidth;
		signAreaParams.topMargin = 0;

		signArea.setLayoutParams(signAreaParams);
		// The other parameter objects are set back unchanged after the sign area is resized.
		bottomBar.setLayoutParams(bottomBarParams);
		thumbnailLayout.setLayoutParams(thumbnailLayoutParams);

		topBar.setLayoutParams(topbarParams);

	}

	@Override
	public boolean isSignEditable() {
		// Reports the fragment's settingPreview, or false before the fragment is found.
		if(signFragment != null) {
			return signFragment.settingPreview;
		} else {
			return false;
		}
	}


	/**
	 * The preview action and the parent's reset are shown only while the sign item is enabled.
	 */
	@Override
	protected void onLayoutReady()
	{
		MainTabActivity parentActivity = (MainTabActivity) getParent();
		// The preview action and the parent's tabs follow the sign item's enabled state.
		if (editSession.isItemEnabled(2131822049)) {
			menu.findItem(R.id.action_preview).setVisible(true);
			parentActivity.setTabsEnabled(true);
		} else {
			menu.findItem(R.id.action_preview).setVisible(false);
			parentActivity.setTabsEnabled(false);
		}
	}

}
