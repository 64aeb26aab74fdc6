/*
 * Dialog fragment that always shows under one fixed tag and carries an int selection, 0 by
 * default, which decides whether a copy that is already showing may be replaced.
 */
package gps.track;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class CustomDialogFragment extends DialogFragment {

    private int selection;

    public CustomDialogFragment() {
        this.selection = 0;
    }

    public int getSelection() {
        return this.selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public void showDialog(FragmentManager fragmentManager) {
        show(fragmentManager, "custom_dialogfragment");
    }

    /**
     * The tag argument is ignored. A copy already showing under the fixed tag stays and blocks
     * this show when its selection is 1; any other showing copy is dismissed first.
     */
    @Override // DialogFragment
    public void show(FragmentManager fragmentManager, String tag) {
        Fragment findFragmentByTag = fragmentManager.findFragmentByTag("custom_dialogfragment");
        if (findFragmentByTag != null && findFragmentByTag instanceof CustomDialogFragment) {
            CustomDialogFragment customDialogFragment = (CustomDialogFragment) findFragmentByTag;
            Dialog dialog = customDialogFragment.getDialog();
            if (dialog != null && dialog.isShowing()) {
                if (customDialogFragment.getSelection() == 1) {
                    return;
                }
                customDialogFragment.dismiss();
            }
        }
        super.show(fragmentManager, "custom_dialogfragment");
    }
}
