/*
 * Fragment that only inflates the color temperature layout. It passes false so the view is
 * returned unattached, and the fragment manager adds it to the container.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import com.caldaro.oishare.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ColorTemperatureFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // XMLレイアウトをインフレートする
        return inflater.inflate(R.layout.color_temperature_fragment, container, false);
    }
}
