/*
 * Shows a full-screen, untitled progress dialog with a bar, a percent label, a free-form number
 * label and an optional button, all set up from the arguments bundle written by newInstance. A
 * maximum set before the dialog exists is kept in pendingMax and applied by the next
 * getProgressMax or setProgress. setTitle and setProgress post their view updates to the main
 * looper, while setMax and setSecondaryProgress touch the views directly. The button and a
 * back-key cancel both report result 1 to the Parcelable listener.
 */
package com.caldaro.oishare.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caldaro.oishare.R;

import app.util.AppLogger;

public class DoubleProgressDialogFragment extends DialogFragment {

	private static final String LOG_TAG = "g";

	/**
	 * -1 means nothing is pending; because the pending path checks for values above 0, a pending
	 * max of 0 or less is never applied.
	 */
	private int pendingMax = -1; // ダイアログ未表示時のパラメーターキャッシュ

	public static final DoubleProgressDialogFragment newInstance(
			String title, String message, String buttonString, boolean cancelable,  Listener listener) {

		DoubleProgressDialogFragment frag = new DoubleProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("DoubleProgressDialogFragment.title", title);
		args.putString("DoubleProgressDialogFragment.message", message);
		args.putString("DoubleProgressDialogFragment.buttonString", buttonString);
		args.putBoolean("DoubleProgressDialogFragment.cancelable", cancelable);
		// The listener must be Parcelable to fit in the arguments bundle.
		args.putParcelable("DoubleProgressDialogFragment.listener", listener);

		frag.setArguments(args);
		return frag;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle args = getArguments();
		args.getString("DoubleProgressDialogFragment.title");
		String message = args.getString("DoubleProgressDialogFragment.message");
		String buttonString = args.getString("DoubleProgressDialogFragment.buttonString");
		boolean cancelable = args.getBoolean("DoubleProgressDialogFragment.cancelable");
		final Listener listener = args.getParcelable("DoubleProgressDialogFragment.listener");

		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_progress_1);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);

		setCancelable(cancelable);	// この値がtrueの時に back key を押下するとonCancelが呼ばれる

		// The summary view shows the message here, and setTitle later writes to this same view.
		TextView title = (TextView)dialog.findViewById(R.id.dialog_summary);
		title.setText(message);

		ProgressBar bar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
		Drawable drawable = getResources().getDrawable(R.drawable.progress_bar_states);
		bar.setProgressDrawable(drawable);

		TextView progressHorizontal = (TextView) dialog.findViewById(R.id.progress_horizontal);
		// Shows 0% until the first setProgress that finds a positive max.
		progressHorizontal.setText("0%");

		// progress number
		TextView progress_number;
		progress_number = (TextView) dialog.findViewById(R.id.progress_number);
		progress_number.setText("");

		TextView button = (TextView)dialog.findViewById(R.id.dialog_cancel);
		if (buttonString == null) {
			// INVISIBLE keeps the button's space in the layout, and the click listener below is
			// still attached.
			button.setVisibility(View.INVISIBLE);
		} else {
			button.setText(buttonString);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getInt yields 0 when the key is absent, and newInstance stores no tag under this
				// key.
				int tag = getArguments().getInt("DoubleProgressDialogFragment.tag");
				if (listener != null) {
					// Reports the same result as onCancel, so the listener cannot tell the button
					// from the back key.
					listener.onResult(tag, 1);
				}
				// dismiss does not trigger onCancel, so the listener is called only once.
				DoubleProgressDialogFragment.this.dismiss();
			}
		});

		return dialog;

	}
	@Override
	public void onCancel(DialogInterface dialog) {
		AppLogger.debugIfLoggable(LOG_TAG, "DoubleProgressDialogFragment.onCancel");
		super.onCancel(dialog);

		final Listener listener = getArguments().getParcelable("DoubleProgressDialogFragment.listener");
		int tag = getArguments().getInt("DoubleProgressDialogFragment.tag");
		if (listener != null) {
			listener.onResult(tag, 1);
		}

	}
	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * ダイアログに表示させる進捗番号文字列を設定します
	 */
	public void setProgressNumber(String progress_number) {
		Bundle args = getArguments();
		// Only stored here; it appears the next time a posted setProgress runs.
		args.putString("DoubleProgressDialogFragment.ProgNum", progress_number);
	}

	/**
	 * ダイアログに表示している進捗の最大値を返します
	 */
	public int getProgressMax () {
		Dialog dialog = getDialog();
		// Returns 0 before the dialog exists, even when a max is pending.
		if (dialog == null) {
			return 0;
		}

		ProgressBar bar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
		// Applying the pending value first makes the returned max reflect the latest setMax.
		if (pendingMax > 0) { // 未反映のパラメーターがあれば先に反映しておく
			bar.setMax(pendingMax);
			pendingMax = -1;
		}

		return bar.getMax();
	}

	/**
	 * ダイアログが表示中かどうかを調べます
	 */
	public boolean isDialogShowing () {
		final Dialog dialog = getDialog();

		// Only checks that the dialog object exists, not that it is visible.
		if (dialog != null) {
			return true;
		}
		return false;
	}

	/**
	 * 進捗の最大値を設定します。
	 * ダイアログ未表示時にこのメソッドが呼ばれた場合、パラメーターを一旦保持し、次回ダイアログ表示開始時に設定が反映されます。
	 */
	public void setMax (int max) {
		// Stored first so the value survives when no dialog exists yet, then cleared once it is
		// applied directly.
		pendingMax = max;

		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}

		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".setMax pos=" + max);

		ProgressBar bar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
		bar.setMax(max);
		pendingMax = -1;
	}

	/**
	 * 進捗の第2プログレスバーを設定します
	 */
	public void setSecondaryProgress (int secondaryProgress) {

		Dialog dialog = getDialog();
		// No pending cache here, so a value set before the dialog exists is dropped.
		if (dialog == null) {
			return;
		}

		ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
		progressBar.setSecondaryProgress(secondaryProgress);

	}

	/**
	 * プログレスダイアログのタイトルをセットアップします
	 */
	public void setTitle (final String title) {

		// The dialog is looked up when the runnable runs, not when setTitle is called.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {

				Dialog dialog = getDialog();
				if (dialog == null) {
					return;
				}

				TextView viewTitle = (TextView) dialog.findViewById(R.id.dialog_summary);
				if (viewTitle != null) {
					viewTitle.setText(title);
				}
			}
		});

	}

	/**
	 * 進捗の値を設定します。
	 */
	public void setProgress (final int progress) {

		// The dialog is captured at call time; if it is null, this progress value is dropped,
		// although a pending max stays.
		final Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}

		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {

				ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
				if (bar == null) {
					return;
				}

				if (pendingMax > 0) { // 未反映のパラメーターがあれば先に反映しておく
					bar.setMax(pendingMax);
					pendingMax = -1;
				}
				bar.setProgress(progress);

				// PROGRESS percent
				int max = bar.getMax();
				if (max > 0) {
					// Example: progress 37 with max 200 gives 18.5, shown as 18%.
					float percent = (100.0f * progress) / max;

					TextView viewPercent = (TextView) dialog.findViewById(R.id.progress_horizontal);
					if (viewPercent != null) {
						viewPercent.setText(String.valueOf((int) percent) + "%");
					}
				}

				Bundle args = getArguments();

				// Shows the last value from setProgressNumber; if none was set, the label keeps
				// the empty text from onCreateDialog.
				String progress_number = args.getString("DoubleProgressDialogFragment.ProgNum");
				// PROGRESS number
				TextView viewProgressNumber = (TextView) dialog.findViewById(R.id.progress_number);
				if ((viewProgressNumber != null) && (progress_number != null)) {
					viewProgressNumber.setText(progress_number);
				}
			}
		});

	}

	public interface Listener extends Parcelable {
		public void onResult(int tag, int result);
	}

}
