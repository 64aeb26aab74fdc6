/*
 * Hosts a multi-step survey whose first step is GenderFragment. Its public setters let hosted
 * fragments control the back key, the next and skip buttons, the progress and the hint, and its
 * fields hold the survey type, two choices and the answer list. getChoiceValues maps the current
 * surveyType to a GenreFragment id table. The skip button marks the survey for redisplay and
 * either finishes at once when opened from settings, or first shows an alert whose dismissal
 * finishes the activity.
 */
package com.caldaro.oishare.survey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.util.Utilities;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

import survey.ui.GenderFragment;
import survey.ui.GenreFragment;

import java.util.ArrayList;
import java.util.List;

public class SurveyActivity extends BaseFragmentActivity {
	
	/**
	 * Boolean intent extra checked by the skip button; when true, skipping finishes without the
	 * alert.
	 */
	public static String FROM_SETTING = "fromSetting";
	/** Opened from the settings, where the back key may leave the survey. */
	public static String EXTRA_BACK_ENABLED = FROM_SETTING;
	
	/**
	 * Both choices stay -1 until a step sets them.
	 */
	private int firstChoice = -1;
	private int secondChoice = -1;
	// アンケートの種別
	private int surveyType = -1;
	/**
	 * getAnswers hands out this same list object, so changes made by callers land here.
	 */
	private List answers = new ArrayList();
	private AlertDialog dialog;
	/**
	 * Starts true; setBackEnabled(false) makes onKeyDown bypass super for the back key.
	 */
	private boolean backEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);
		
		// Only on first creation; after recreation the fragment manager restores the current step,
		// and replacing here would reset the survey to its first step.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
			   .replace(R.id.panel_content, GenderFragment.newInstance())
			   .commit();
		}
		final FrameLayout frame = (FrameLayout) findViewById(R.id.survey_activity_fragment_container);
		frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs once after the first layout: the frame gets the content height minus the
				// header height, for example 1920 minus 200 gives 1720, and the listener then
				// removes itself so later layouts do not resize it.
				int height = findViewById(android.R.id.content).getHeight();
				ViewGroup.LayoutParams params = frame.getLayoutParams();
				params.height = height - findViewById(R.id.survey_activity_header).getHeight();
				frame.setLayoutParams(params);
				frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		findViewById(R.id.survey_activity_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before either branch, so every skip requests that the survey be shown again.
				getOiShareApplication().getPreferences().putBoolean("is.RedisplaySurvey", true);

				if (getIntent().getBooleanExtra(FROM_SETTING, false) == false) {
					String message = getResources().getString(R.string.survey_skip_alert);
					String ok = getResources().getString(R.string.dialog_ok);
					// Prevents a second alert from being stacked by repeated taps while one is
					// showing.
					if (dialog == null || !dialog.isShowing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SurveyActivity.this);
						builder.setTitle(null);
						builder.setMessage(message);
						builder.setPositiveButton(ok, null);
						dialog = builder.create();
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog) {
								// Uses the field rather than the callback argument; both refer to
								// the dialog being shown.
								Utilities.setDefaultDialogFontSize(SurveyActivity.this.dialog);
							}
						});
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Clearing the field lets a later tap build a new alert; the
								// activity finishes however the alert is closed, including through
								// the OK button.
								SurveyActivity.this.dialog = null;
								finish();
							}
						});
						dialog.show();
					}
				}
				else{
					finish();	// 終了する
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// When back is disabled, or for any other key, false is returned without calling super, so
		// the activity's own key handling is skipped.
		if(backEnabled == true && keycode == KeyEvent.KEYCODE_BACK) {
			//通常通り
			return super.onKeyDown(keycode, e);
		} else {
			//何もなく終了させない
			return false;
		}
	}
	public void setBackEnabled(boolean enable) {
		backEnabled = enable;
	}

	public void setNextEnabled(boolean enable) {
		findViewById(R.id.button_next).setEnabled(enable);
	}
	
	public void setSkipButtonVisibility(int visibility) {
		findViewById(R.id.survey_activity_skip).setVisibility(visibility);
	}
	
	public void setNextButtonVisibility(int visibility) {
		findViewById(R.id.button_next).setVisibility(visibility);
	}
	
	public void setProgressVisibility(int visibility) {
		findViewById(R.id.survey_activity_progress).setVisibility(visibility);
	}
	
	public void setHintVisibility(int visibility) {
		findViewById(R.id.survey_activity_hint).setVisibility(visibility);
	}
	
	
	public int getFirstChoice() {
		return firstChoice;
	}
	public void setFirstChoice(int firstChoice) {
		this.firstChoice = firstChoice;
	}
	public int getSecondChoice() {
		return secondChoice;
	}
	public void setSecondChoice(int secondChoice) {
		this.secondChoice = secondChoice;
	}
	
	public int getSurveyType() {
		return surveyType;
	}
	public void setSurveyType(int surveyType) {
		this.surveyType = surveyType;
	}

	/**
	 * Types 0 and 3 share one table; any other value, including the initial -1, yields null, so
	 * callers must handle a missing table.
	 */
	public int[] getChoiceValues() {
		switch (getSurveyType()) {
			case 0:
			case 3:
				return GenreFragment.genreIds;
			case 1:
				return GenreFragment.altGenreIds;
			case 2:
				return GenreFragment.otherGenreIds;
			default:
				return null;
		}
	}

	public List getAnswers() {
		return answers;
	}
	
}
