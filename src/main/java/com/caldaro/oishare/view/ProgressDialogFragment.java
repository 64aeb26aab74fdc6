/*
 * Shows a modal dialog in one of two forms, chosen by the type in its arguments: type 0 is a
 * transparent spinner with a message, any other type is a horizontal progress bar with a
 * percentage label and an optional cancel button. The factories fill the arguments Bundle and
 * onCreateDialog builds the view from it. Both listeners live in that Bundle as Parcelables and
 * are read back each time they fire. Progress updates are posted to the main looper, and a maximum
 * given before the dialog exists waits in pendingMax until the next setProgress.
 */
package com.caldaro.oishare.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caldaro.oishare.R;

import app.util.AppLogger;

public class ProgressDialogFragment extends DialogFragment {
	/**
	 * Serves both as the log tag and as the Bundle key for the int passed first to onResult; no
	 * factory writes that key, so it reads 0 unless a caller adds it.
	 */
	private final static String TAG = "l";

	/**
	 * Maximum waiting to be applied to the bar, -1 meaning none; only values above 0 are applied
	 * later by setProgress.
	 */
	private int pendingMax = -1;

	/**
	 * Parcelable so it can travel in the arguments Bundle; onResult forwards to onAction by
	 * default, so an implementation may override either, and this class calls onResult with status
	 * 1 on cancel.
	 */
	public interface ProgressListener extends Parcelable {
		default void onResult(int message, int status) { onAction(message, status); }

		default void onAction(int tag, int actionType) {}
	}

	public interface OnShowListener extends Parcelable {
		/** Called when the dialog shows; the name some listeners implement. */
		default void onShown() {}

		/**
		 * This is the method the dialog calls; by default it forwards to onShown.
		 */
		default void onShow2() {
			onShown();
		}
	}

	/**
	 * ProgressDialog
	 */
	public static final ProgressDialogFragment createTyped(int type, String title, String message, String buttonString, boolean cancelable, ProgressListener listener) {
		// Any type other than 0 yields the progress-bar form; passing 0 gives the spinner layout
		// with the spinner hidden, because showSpinner is not set here and reads as false.
		ProgressDialogFragment p = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt("ProgressDialogFragment.type", type);
		args.putString("ProgressDialogFragment.title", title);
		args.putString("ProgressDialogFragment.message", message);
		args.putString("ProgressDialogFragment.buttonString", buttonString);
		args.putBoolean("ProgressDialogFragment.cancelable", cancelable);
		args.putParcelable("ProgressDialogFragment.listener", (Parcelable)listener);
		p.setArguments(args);
		return p;
	}

	/**
	 * スピナ＆メッセージ表示のみのProgressDialog
	 */
	public static final ProgressDialogFragment createSpinner( String message, boolean isSpinner, boolean cancelable, ProgressListener listener) {
		// Always type 0, so the spinner layout is built; title and button text stay unset.
		ProgressDialogFragment p = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt("ProgressDialogFragment.type", 0);
		args.putString("ProgressDialogFragment.message", message);
		args.putBoolean("ProgressDialogFragment.showSpinner", isSpinner);
		args.putBoolean("ProgressDialogFragment.cancelable", cancelable);
		args.putParcelable("ProgressDialogFragment.listener", (Parcelable)listener);
		p.setArguments(args);
		return p;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if( args == null ) return;
		// Only the spinner form is resized, to 80% of each screen dimension, e.g. 1080x1920 px
		// gives 864x1536; getDialog() is non-null here because onCreateDialog has already run.
		int type = args.getInt("ProgressDialogFragment.type", 0);
		if( type == 0 ) {
			Dialog dialog = getDialog();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int w = (int)(dm.widthPixels*0.8);
			int h = (int)(dm.heightPixels*0.8);
			lp.width  = w;
			lp.height = h;
			dialog.getWindow().setAttributes(lp);
		}
	}

	@Override
	public void onCancel(DialogInterface d) {
		// Reached when the dialog is cancelled, chiefly by the back key since outside touches are
		// disabled; the cancel button calls dismiss instead and reports on its own.
		AppLogger.debug(TAG, "ProgressDialogFragment.onCancel");
		super.onCancel(d);
		Bundle args = getArguments();
		if( args == null ) return;
		ProgressListener listener = (ProgressListener)getArguments().getParcelable("ProgressDialogFragment.listener");
		if( listener != null ) {
			listener.onResult( args.getInt(TAG, 0), 1 );
		}
	}

	@Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
		Bundle args = getArguments();
		// With no arguments there is nothing to configure, so a plain empty dialog is returned.
		if( args == null ) return new Dialog(getActivity());

		int type = args.getInt("ProgressDialogFragment.type", 0);
		String title = args.getString("ProgressDialogFragment.title");
		String message = args.getString("ProgressDialogFragment.message");
		String btn = args.getString("ProgressDialogFragment.buttonString");
		boolean cancelable = args.getBoolean("ProgressDialogFragment.cancelable");
		if( type == 0 ) {
			boolean isSpinner = args.getBoolean("ProgressDialogFragment.showSpinner");
			Dialog dialog = new Dialog(getActivity(), R.style.TransparentProgressDialog);
			// requestFeature must precede setContentView, otherwise the window throws.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.setContentView(R.layout.dialog_spinner);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setCanceledOnTouchOutside(false);
			// Set on the fragment rather than the dialog, because DialogFragment copies its own
			// cancelable flag onto the dialog it shows.
			setCancelable( cancelable );
			dialog.findViewById(R.id.progress_pane).setBackgroundColor(Color.TRANSPARENT);
			((TextView)dialog.findViewById(R.id.message)).setText(message);
			dialog.findViewById(R.id.progress_spinner).setVisibility( isSpinner ? View.VISIBLE:View.INVISIBLE);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Bundle args = getArguments();
					if( args == null ) return;
					// Read at show time rather than at creation, so setOnShowListener works any
					// time before the dialog appears.
					OnShowListener listener = (OnShowListener)getArguments().getParcelable("ProgressDialogFragment.OnShowListener");
					if( listener != null ) {
						listener.onShow2();
					}
				}
			});
			return dialog;
		}
		else {
			Dialog dialog = new Dialog(getActivity());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.setContentView(R.layout.dialog_progress_bar1);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setCanceledOnTouchOutside(false);
			setCancelable( cancelable );
			((TextView)dialog.findViewById(R.id.title_msg)).setText(message);
			((ProgressBar)dialog.findViewById(R.id.progress0)).setProgressDrawable( androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.custom_progressbar_h, null) );
			((TextView)dialog.findViewById(R.id.progress_percent)).setText("0%");
			TextView file = (TextView)dialog.findViewById(R.id.progress_file);
			file.setText("");
			file.setVisibility(View.INVISIBLE);
			final TextView cancel_btn = (TextView)dialog.findViewById(R.id.cancel_btn);
			// A null button text only hides the button; its click listener is still attached
			// below.
			if( btn == null ) {
				cancel_btn.setVisibility(View.INVISIBLE);
			}
			else {
				cancel_btn.setText(btn);
			}
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle args = getArguments();
					if( args != null ) {
						ProgressListener listener = (ProgressListener)getArguments().getParcelable("ProgressDialogFragment.listener");
						if( listener != null ) {
							// Reports cancellation here before dismiss, because dismiss does not
							// trigger onCancel.
							listener.onResult( args.getInt(TAG, 0), 1 );
						}
					}
					dismiss();
				}
			});

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					// The bar form notifies 500 ms after showing, whereas the spinner form
					// notifies at once.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Bundle args = getArguments();
							if( args == null ) return;
							OnShowListener listener = (OnShowListener)getArguments().getParcelable("ProgressDialogFragment.OnShowListener");
							if( listener != null ) {
								listener.onShow2();
							}
						}
					},500);
				}
			});
			return dialog;
		}
	}

	public void setProgressMax( int pos ) {
		// Stored first so the value is kept when no dialog exists yet; cleared only once it
		// reaches the bar.
		pendingMax = pos;
		Dialog dialog = (Dialog)getDialog();
		if( dialog == null ) return;

		// setMax()
		AppLogger.debug(TAG, TAG+".setMax pos="+pos);
		ProgressBar pb = (ProgressBar)dialog.findViewById(R.id.progress0);
		pb.setMax(pos);
		pendingMax = -1;
	}

	public void setMessage( final String message ) {
		// Posted to the main looper so any thread may call it; the dialog is looked up when the
		// post runs, so a dialog gone by then makes this a no-op.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				Dialog dialog = (Dialog)getDialog();
				if( dialog == null ) return;

				// setMessage()
				TextView view = (TextView)dialog.findViewById(R.id.message);
				// The null check covers a layout without a message view.
				if( view != null ) view.setText(message);
			}
		});
	}

	public void setOnShowListener( OnShowListener listener ) {
		// Needs the arguments set by a factory; without them the listener is dropped.
		Bundle args = getArguments();
		if( args == null ) return;
		args.putParcelable("ProgressDialogFragment.OnShowListener", listener);
	}

	public void setProgress( final int pos ){
		final Dialog dialog = (Dialog)getDialog();
		// Returns without touching pendingMax when there is no dialog, so a deferred maximum waits
		// for a later call.
		if( dialog == null ) return;

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			final public void run() {
				ProgressBar pb = (ProgressBar)dialog.findViewById(R.id.progress0);
				if( pb == null ) return;

				// apply a maximum that was set before the dialog existed
				if( pendingMax > 0 ) {
					pb.setMax(pendingMax);
					pendingMax = -1;
				}
				// setProgress()
				pb.setProgress(pos);

				// プログレス表示
				int max = pb.getMax();
				if( max > 0 ) {
					// Percentage is truncated, e.g. pos 37 with max 150 gives 24.67, shown as
					// "24%"; the max > 0 guard keeps an infinite or NaN value off the label.
					float p = pos*100.0f/max;
					TextView percent = (TextView)dialog.findViewById(R.id.progress_percent);
					if( percent != null ) {
						percent.setText(String.valueOf((int)p)+"%");
					}
				}
			}
		});
		return;
	}
}
