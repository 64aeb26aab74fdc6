/*
 * Firmware-update progress dialog built as a DialogFragment whose settings all travel in its
 * arguments Bundle, so they are restored when the fragment is recreated. newInstance fills the
 * Bundle, and onCreateDialog reads it to lay out a title-less full-screen dialog with a progress
 * bar, a percentage, optional elapsed and remaining rows and an optional close button. Both the
 * close button and cancelling report button 1 to a Parcelable listener. The setters do nothing
 * until the dialog exists; setProgress and setMessageTextAsync post to the main thread, while the
 * others touch views on the calling thread.
 */
package com.caldaro.oishare.settings.firmup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import androidx.fragment.app.FragmentActivity;

import app.util.AppLogger;

import com.caldaro.oishare.R;

import java.util.Objects;

public class FirmupProgressDialogFragment extends DialogFragment {
    /**
     * Prefix for every argument key, giving keys such as "i.message" and "i.listener".
     */
    private static final String ARG_KEY_PREFIX = "i";
    /**
     * Maximum waiting to be applied; -1 means none. The next setProgress applies it if it is
     * positive and then resets it.
     */
    private int pendingMax = -1;

    /**
     * Extends Parcelable so the listener can be stored in the arguments Bundle and restored with
     * the fragment.
     */
    public interface OnDialogButtonListener extends Parcelable {
        void onButtonClick(int requestTag, int button);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppLogger.debugIfLoggable(ARG_KEY_PREFIX, ARG_KEY_PREFIX + ".onCancel");
        super.onCancel(dialog);
        Bundle args = getArguments();
        Objects.requireNonNull(args);
        OnDialogButtonListener listener = args.getParcelable(ARG_KEY_PREFIX + ".listener");
        // newInstance stores no ".tag" entry, so fragments built by it report 0 here.
        int requestTag = getArguments().getInt(ARG_KEY_PREFIX + ".tag");
        if (listener != null) {
            // Cancelling reports the same button value, 1, as the close button, so the listener
            // can't tell the two apart.
            listener.onButtonClick(requestTag, 1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args == null ? null : args.getString(ARG_KEY_PREFIX + ".message");
        String buttonString = args == null ? null : args.getString(ARG_KEY_PREFIX + ".buttonString");
        // With no arguments, cancelable, showTime and showRate all default to true. With arguments
        // present, each flag is read from its key, and a missing key reads as false.
        boolean cancelable = args == null || args.getBoolean(ARG_KEY_PREFIX + ".cancelable");
        boolean showTime = !(args != null && !args.getBoolean(ARG_KEY_PREFIX + ".showTime"));
        boolean showRate = !(args != null && !args.getBoolean(ARG_KEY_PREFIX + ".showRate"));
        final OnDialogButtonListener listener = (OnDialogButtonListener) (args == null ? null : args.getParcelable(ARG_KEY_PREFIX + ".listener"));
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        final Dialog dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        // A window feature has to be requested before content is set, so this must stay ahead of
        // setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.view_dlg_progress);
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(cancelable);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        ((ProgressBar) dialog.findViewById(R.id.progress_bar)).setProgressDrawable(getResources().getDrawable(R.drawable.pg_progress_for_firmup, null));
        ((TextView) dialog.findViewById(R.id.txvw_progress_rate)).setText("0%");
        TextView btnClose = dialog.findViewById(R.id.btn_close);
        View divider = dialog.findViewById(R.id.divider);
        if (buttonString == null) {
            btnClose.setVisibility(View.GONE);
            // The divider is INVISIBLE rather than GONE, so it still takes up its space in the
            // layout.
            divider.setVisibility(View.INVISIBLE);
        } else {
            btnClose.setVisibility(View.VISIBLE);
            btnClose.setText(buttonString);
            divider.setVisibility(View.VISIBLE);
        }
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = FirmupProgressDialogFragment.this.getArguments();
                Objects.requireNonNull(args);
                int requestTag = args.getInt(FirmupProgressDialogFragment.ARG_KEY_PREFIX + ".tag");
                if (listener != null) {
                    listener.onButtonClick(requestTag, 1);
                }
                // The listener runs first and the fragment is dismissed afterwards.
                FirmupProgressDialogFragment.this.dismiss();
            }
        });
        View rateView = dialog.findViewById(R.id.rate_view);
        // The elapsed and remaining rows matter only when the rate area is shown; showRate false
        // hides them along with it.
        if (showRate) {
            rateView.setVisibility(View.VISIBLE);
            View timeView = dialog.findViewById(R.id.layout_elapsed);
            View remainingView = dialog.findViewById(R.id.layout_remaining);
            if (showTime) {
                timeView.setVisibility(View.VISIBLE);
                remainingView.setVisibility(View.VISIBLE);
            } else {
                timeView.setVisibility(View.GONE);
                remainingView.setVisibility(View.GONE);
            }
        } else {
            rateView.setVisibility(View.GONE);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public static FirmupProgressDialogFragment newInstance(String message, String buttonString, boolean cancelable, boolean showTime, OnDialogButtonListener listener) {
        FirmupProgressDialogFragment fragment = new FirmupProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_PREFIX + ".message", message);
        args.putString(ARG_KEY_PREFIX + ".buttonString", buttonString);
        args.putBoolean(ARG_KEY_PREFIX + ".cancelable", cancelable);
        // newInstance always turns the rate area on, so only showTime varies for fragments built
        // here.
        args.putBoolean(ARG_KEY_PREFIX + ".showRate", true);
        args.putBoolean(ARG_KEY_PREFIX + ".showTime", showTime);
        args.putParcelable(ARG_KEY_PREFIX + ".listener", listener);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Before the dialog is created, or after it is gone, this does nothing.
     */
    public void setButtonEnabled(boolean enabled) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        ((TextView) dialog.findViewById(R.id.btn_close)).setEnabled(enabled);
    }

    public void setStatusText(String text) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        ((TextView) dialog.findViewById(R.id.txvw_rate_status)).setText(text);
    }

    /**
     * Posted to the main thread so callers on any thread can use it; if the dialog is gone when
     * the post runs, nothing happens.
     */
    public void setMessageTextAsync(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = FirmupProgressDialogFragment.this.getDialog();
                if (dialog != null) {
                    TextView messageTextView = dialog.findViewById(R.id.message);
                    if (messageTextView != null) {
                        messageTextView.setText(text);
                    }
                }
            }
        });
    }

    public void setProgress(final int progress) {
        // The dialog is captured at call time. If it doesn't exist yet, the update is dropped and
        // pendingMax stays as it was.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = dialog.findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        // Applying the pending maximum before setProgress keeps the value from
                        // being clamped against the old maximum.
                        if (FirmupProgressDialogFragment.this.pendingMax > 0) {
                            progressBar.setMax(FirmupProgressDialogFragment.this.pendingMax);
                            FirmupProgressDialogFragment.this.pendingMax = -1;
                        }
                        progressBar.setProgress(progress);
                        int max = progressBar.getMax();
                        if (max > 0) {
                            // The percentage is truncated, so progress 37 of max 200 is 18.5 and
                            // shows "18%". A maximum of zero or less leaves the label unchanged.
                            float progressPercent = (((float) progress) * 100.0f) / ((float) max);
                            TextView rateText = dialog.findViewById(R.id.txvw_progress_rate);
                            if (rateText != null) {
                                rateText.setText(((int) progressPercent) + "%");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the calling thread, unlike setProgress.
     */
    public void setDetailText(String text) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.txtv_progress_detail)).setText(text);
        }
    }
}
