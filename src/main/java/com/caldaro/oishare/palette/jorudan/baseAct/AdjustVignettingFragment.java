/*
 * Fragment whose view is just the inflated vignetting layout. It is not attached to the container,
 * so the fragment host adds it.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.caldaro.oishare.R;

public class AdjustVignettingFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.adjust_vignetting_layout, container, false);
  }
}
