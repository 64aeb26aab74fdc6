package com.caldaro.oishare.view;

/**
 * The progress dialog under the name the firmware upload screen uses: a {@link ProgressDialogFragment}
 * with its message and its {@link ProgressDialogFragment.ProgressListener}.
 */
public class ProgressMessageFragment extends ProgressDialogFragment {
}
