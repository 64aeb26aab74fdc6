package com.caldaro.oishare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.util.SettingsStore;
import app.util.Utilities;

/**
 * One-time notice on the home screen that the shooting guide and support pages are there. The
 * notice stays pending until it has been shown once or the support page has been opened.
 */
public class InfoDialog {

    /** Called once the notice is closed, or at once when there is nothing to show. */
    public interface Callback {
        void onComplete();
    }

    private static final String KEY_NOTICE_DONE = "is.InfoNoticeDone";

    private final SettingsStore settings;

    public InfoDialog(OIShareApplication app) {
        settings = app.getSettings();
    }

    /**
     * Shows the pending notice over the activity and calls back when it closes. Without a pending
     * notice, or when the activity is finishing, the callback runs at once.
     */
    public void check(Activity activity, final Callback callback) {
        if (settings.getFlag(KEY_NOTICE_DONE) || activity.isFinishing()) {
            callback.onComplete();
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.info_notice_title)
                .setMessage(R.string.info_notice_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                callback.onComplete();
            }
        });
        dialog.show();
        // Shown once: a dismissal by pause does not bring it back.
        clearNotice();
    }

    /** Marks the notice as seen. */
    public void clearNotice() {
        settings.setFlag(KEY_NOTICE_DONE, true);
    }
}
