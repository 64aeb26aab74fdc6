package com.caldaro.oishare.track;

import gps.track.CustomDialogFragment;

/**
 * Dialog base under the name the home screen uses. The dialog type is the selection of
 * CustomDialogFragment, which decides whether a visible dialog is kept when another is shown.
 */
public class BaseDialogFragment extends CustomDialogFragment {

    public void setDialogType(int type) {
        setSelection(type);
    }
}
