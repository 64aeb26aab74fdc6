package com.caldaro.oishare.view;

/**
 * The progress message dialog under the name the firmware upload screen uses; the dialog and its
 * ProgressListener are those of ProgressDialogFragment.
 */
public class ProgressMessageFragment extends ProgressDialogFragment {
}
