/*
 * Fragment whose view is just the inflated art filter thumbnail layout. It is not attached to the
 * container, so the fragment host adds it.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.caldaro.oishare.R;

/* Fragment of ArtFilter */
public class ArtFilterFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.art_filter_thumbnail_layout, container, false);
    }
}
