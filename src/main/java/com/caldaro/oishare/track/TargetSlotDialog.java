/*
 * Shows a full-screen dialog with no title and five slot buttons, highlights the current slot by
 * focusing its button, and passes a tapped slot to a listener before closing. keyToSlot maps each
 * button id to a slot from 1 to 5. It is used both to wire up the buttons and to find the button
 * to focus on resume. A tap on the outer layout, or pausing the fragment, closes the dialog
 * without a choice.
 */
package com.caldaro.oishare.track;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.caldaro.oishare.R;

import gps.track.CustomDialogFragment;
import gps.track.IconResources;

public class TargetSlotDialog extends CustomDialogFragment {

    public interface SlotSelectionListener {
        public void onSlotSelected(int targetSlot);
    }

    /**
     * Maps button ids to slot numbers. onResume searches it by value, so each slot should appear
     * only once.
     */
    private static final SparseIntArray keyToSlot = new SparseIntArray();

    static {
        keyToSlot.put(R.id.target_btn01, 1);
        keyToSlot.put(R.id.target_btn02, 2);
        keyToSlot.put(R.id.target_btn03, 3);
        keyToSlot.put(R.id.target_btn04, 4);
        keyToSlot.put(R.id.target_btn05, 5);
    }

    private int selectedSlot = IconResources.findLevel(1);

    private SlotSelectionListener slotListener = null;

    public TargetSlotDialog() {
        super();
        super.setSelection(2);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.track_target_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A down touch on the outer layout dismisses the dialog. finish_base consumes its own down
        // touches without dismissing, so presses on it leave the dialog open.
        dialog.findViewById(R.id.finish_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MotionEvent.ACTION_DOWN != event.getAction()) {
                    return false;
                }
                dismiss();
                return true;
            }
        });
        dialog.findViewById(R.id.finish_base).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MotionEvent.ACTION_DOWN != event.getAction()) {
                    return false;
                }
                return true;
            }
        });
        setupFocusables(dialog);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the button whose mapped value equals selectedSlot, and the focus listener then
        // highlights it. A slot outside 1 to 5 gives index -1, so no button is focused.
        int selectedIndex = keyToSlot.indexOfValue(selectedSlot);
        if ((0 <= selectedIndex) && (0 <= keyToSlot.keyAt(selectedIndex))) {
            View selectedView = getDialog().findViewById(keyToSlot.keyAt(selectedIndex));
            if (selectedView != null) {
                selectedView.requestFocus();
            }
        }
    }

    public void setupFocusables(Dialog dialog) {
        for (int index = 0; index < keyToSlot.size(); index++) {
            final int viewId = keyToSlot.keyAt(index);
            View view = dialog.findViewById(viewId);
            // Focusable in touch mode, so requestFocus on touch moves focus, and with it the
            // highlight, to the tapped button.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);

            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    view.setBackgroundDrawable(null);
                    if (hasFocus) {
                        view.setBackgroundResource(R.drawable.target_button_selector);
                    }
                }
            });

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (MotionEvent.ACTION_DOWN != event.getAction()) {
                        return false;
                    }
                    view.requestFocus();
                    // Reads the slot through the view id captured for this button, then reports it
                    // before dismissing.
                    selectedSlot = keyToSlot.get(viewId);
                    if (slotListener != null) {
                        slotListener.onSlotSelected(selectedSlot);
                    }
                    dismiss();
                    return true;
                }
            });
        }
    }

    public void setSelectedSlot(int targetSlot) {
        // Read only in onResume, so it must be set before the dialog is shown to preselect a
        // button.
        this.selectedSlot = targetSlot;
    }

    public void setSlotListener(SlotSelectionListener slotListener) {
        this.slotListener = slotListener;
    }
}
