/*
 * Shows a plain message with a single OK button as a dialog fragment and forwards its dismissal to
 * an optional listener. setMessage must be called before the dialog is created, because
 * onCreateDialog reads the message field only at that point. The default dialog font size is
 * applied once the dialog is shown.
 */
package app.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.util.AppUtil;

import gps.track.CustomDialogFragment;

public class MessageDialogFragment extends CustomDialogFragment {
    // ////////////////////////////////////////////////////////////////////////////
    // メンバ変数
    // ////////////////////////////////////////////////////////////////////////////
    // メッセージ
    private String message = null;
    // ダイアログの閉じるイベントリスナ
    private DialogInterface.OnDismissListener dismissListener = null;

    // ////////////////////////////////////////////////////////////////////////////
    // コンストラクタ
    // ////////////////////////////////////////////////////////////////////////////
    public MessageDialogFragment() {
        super.setSelection(1);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // ダイアログの生成
    // ////////////////////////////////////////////////////////////////////////////
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // ダイアログのBuilder生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // タイトルの設定
        builder.setTitle(null);

        // メッセージの設定
        builder.setMessage(message);

        // キャンセル不可
        builder.setCancelable(false);

        // OKボタンの設定
        builder.setPositiveButton(2131820820, null);

        // ダイアログ生成
        final Dialog dialog = builder.create();
        // The OK button has no listener, so pressing it simply dismisses the dialog. Touching
        // outside also dismisses it, which reaches onDismiss and the forwarded listener.
        if (null != dialog) {
            dialog.setCanceledOnTouchOutside(true);

            // The font is set in onShow because the dialog's views exist only once it is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // フォントサイズ設定
                    AppUtil.setDefaultDialogFontSize(getDialog());
                }
            });

        }

        return dialog;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // ダイアログが閉じられたイベント
    // ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Base handling runs first, then the caller's listener if one was set.
        super.onDismiss(dialog);

        if (null != dismissListener) {
            dismissListener.onDismiss(dialog);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // メッセージ設定
    // ////////////////////////////////////////////////////////////////////////////
    public void setMessage(final String message) {
        this.message = message;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // 閉じるイベントリスナ設定
    // ////////////////////////////////////////////////////////////////////////////
    public void setOnDismissListener(
            final DialogInterface.OnDismissListener listener) {
        // Only one listener is kept; a later call replaces it, and null removes it.
        this.dismissListener = listener;
    }
}
