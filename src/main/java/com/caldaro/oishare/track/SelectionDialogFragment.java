/*
 * Shows a full-screen, transparent dialog of buttons and turns a touch on one of them into an
 * integer value. A static table maps each button's view id to its value and drives all three
 * steps: wiring the buttons, focusing the button for the current value on resume, and looking up
 * the value on touch. Focus is the visible selection: the focus listener highlights the focused
 * button, and a touch first moves focus, then stores the value, notifies the listener and
 * dismisses. The value and listener should be set before the dialog resumes.
 */
package com.caldaro.oishare.track;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.caldaro.oishare.R;

import gps.track.CustomDialogFragment;
import gps.track.IconResources;

/**
 * Dialog to select a type from a set of buttons
 */
public class SelectionDialogFragment extends CustomDialogFragment {

    // button view id -> selected value
    private static final SparseIntArray buttonValues = new SparseIntArray();

    static {
        buttonValues.put(2131296338, 33);
        buttonValues.put(2131296339, 37);
        buttonValues.put(2131296340, 35);
        buttonValues.put(2131296341, 36);
        buttonValues.put(2131296342, 34);
        buttonValues.put(R.id.three15Id, 17);
        buttonValues.put(R.id.three16Id, 20);
        buttonValues.put(R.id.three17Id, 18);
        buttonValues.put(R.id.three18Id, 19);
        buttonValues.put(R.id.three20Id, 21);
        buttonValues.put(R.id.usti01Id, 65);
        buttonValues.put(R.id.usti02Id, 66);
        buttonValues.put(R.id.usti03Id, 67);
        buttonValues.put(R.id.usti04Id, 69);
        buttonValues.put(R.id.usti05Id, 68);
    }

    /**
     * The value onResume highlights; setSelectedValue replaces it, and a button touch overwrites
     * it.
     */
    private int selectedValue = IconResources.findMarkerType(33);

    private SelectionListener listener = null;

    public interface SelectionListener {
        void onSelected(int selectedValue);
    }

    public SelectionDialogFragment() {
        super.setSelection(2);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.selection_dialog);
        // A transparent background and MATCH_PARENT size let the layout's own views fill the
        // screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        dialog.findViewById(R.id.selection_dialog_cancel).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Acts on the press only and consumes it, so one tap dismisses.
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                } else {
                    dismiss();
                    return true;
                }
            }
        });

        dialog.findViewById(R.id.selection_dialog_button_frame).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consumes presses on the frame between buttons so they go no further up the view
                // tree and do not dismiss the dialog.
                return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        setupItemViews(dialog);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog does not outlive a pause.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: a selectedValue of 19 finds the three18Id entry, and that button takes focus. A
        // value missing from the table gives a negative index, and no button is focused.
        int position = buttonValues.indexOfValue(selectedValue);
        if (position >= 0) {
            int selectedButtonId = buttonValues.keyAt(position);
            if (selectedButtonId >= 0) {
                View button = getDialog().findViewById(selectedButtonId);
                if (button != null) {
                    button.requestFocus();
                }
            }
        }
    }

    public void setupItemViews(Dialog dialog) {

        for (int position = 0; position < buttonValues.size(); position++) {
            final int key = buttonValues.keyAt(position);
            View button = dialog.findViewById(key);

            // Focusable in touch mode lets requestFocus work on touch screens; otherwise no
            // highlight appears.
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Clears the highlight first and sets it again only on gaining focus, so the
                    // button losing focus reverts.
                    v.setBackgroundDrawable(null);
                    if (hasFocus) {
                        v.setBackgroundResource(R.drawable.selection_dialog_background_selected);
                    }
                }
            });
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        return false;
                    }
                    // Focus moves before dismissal so the highlight follows the touched button;
                    // for example, touching three16Id stores 20 and passes 20 to the listener.
                    v.requestFocus();
                    selectedValue = buttonValues.get(key);

                    if (listener != null) {
                        listener.onSelected(selectedValue);
                    }
                    dismiss();
                    return true;
                }
            });
        }
    }

    public void setSelectedValue(int defaultType) {
        selectedValue = defaultType;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

}
