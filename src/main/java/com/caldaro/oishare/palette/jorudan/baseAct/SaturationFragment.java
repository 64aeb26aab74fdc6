/*
 * Inflates the saturation edit-view layout without attaching it to the container, leaving
 * attachment to the fragment manager.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import com.caldaro.oishare.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SaturationFragment extends Fragment {

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.editviewfragment_saturation, container, false);
	}

}
