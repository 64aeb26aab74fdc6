/*
 * Shows a dark list dialog of sign input types and reports the user's choice, or a cancel, through
 * SignTypeListener. onCreate picks the receiver once. It uses the fragment passed to
 * setHostFragment if that fragment implements the listener, and otherwise the hosting activity, so
 * setHostFragment has to be called before the dialog is created. A list tap maps the chosen
 * entry's string resource id to a SignInputType. The Cancel button and a released Back key both
 * report SignInputType.cancel.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.baseAct.ExifTagTable.SignInputType;

import app.util.AppLogger;

public class SignTypeDialog extends DialogFragment {
	// tag for debug
	private static final String TAG = "e";

	/* The host fragment or activity must implement this interface
	 * in order to receive event callbacks. */

    public interface SignTypeListener {
	    void onSignTypeSelected(SignInputType signInputType);
    }

	/**
	 * Stays null when neither the host fragment nor the activity implements the interface; every
	 * callback checks it first, so selections are then dropped.
	 */
	private SignTypeListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Verify that the host implements the callback interface
		AppLogger.debug(TAG, "fragment: " + (hostFragment != null ? hostFragment.getClass() : null));
		Fragment fragment = hostFragment;
		if(fragment instanceof SignTypeListener){
			listener = (SignTypeListener) fragment;
		}
		else{
			FragmentActivity activity = getActivity();
			AppLogger.debug(TAG, "activity: " + activity.getClass());
			if(activity instanceof SignTypeListener) {
				listener = (SignTypeListener) activity;
			}
			else{
				//error.
				AppLogger.error(TAG, "Fragment / Activity must implement dialog's callbacks.");
				listener = null;
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		builder.setItems(R.array.sign_types, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SignInputType type = null;
				// R.array.sign_types must hold string resource references: the clicked position is
				// turned back into its resource id, so the match does not depend on translated
				// text, and any other entry sends null as the type.
				TypedArray ta = getResources().obtainTypedArray(R.array.sign_types);
				int sel = ta.getResourceId(which, 0);
				ta.recycle();
				switch(sel) {
					case R.string.se_signtype_text:
						type = SignInputType.textSign;
						break;
					case R.string.se_signtype_hand:
						type = SignInputType.handSign;
						break;
				}
				if (listener != null)
					listener.onSignTypeSelected(type);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SignInputType type = SignInputType.cancel;
				if(listener != null)
					listener.onSignTypeSelected(type);
			}
		});

		//By backKey.
		DialogInterface.OnKeyListener onKeyListener =new android.content.DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
				// Only the key-up half of Back reports cancel, so one press sends one callback;
				// returning false leaves the normal Back handling of the dialog in place.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
					if (listener != null) {
						SignInputType type = SignInputType.cancel;
						listener.onSignTypeSelected(type);
					}
				}
				return false;
			}
		};
		builder.setOnKeyListener(onKeyListener);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Read only in onCreate, so a value set after the dialog is created does not change which
	 * listener is used.
	 */
	private androidx.fragment.app.Fragment hostFragment;

	//For Fragment host
	public void setHostFragment(androidx.fragment.app.Fragment f){
		this.hostFragment = f;
	}


}
