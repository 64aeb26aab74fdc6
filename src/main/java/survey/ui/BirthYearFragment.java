/*
 * Survey step that asks for a birth year with a number picker and stores the picked year as the
 * activity's second choice. Next then moves on to the shooting purpose step. Skip stores the year
 * too, but pops the back stack instead. The activity is cached in onCreateView and must be a
 * SurveyActivity, since onViewCreated and both click handlers use it.
 */
package survey.ui;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldaro.oishare.R;
import com.caldaro.oishare.survey.SurveyActivity;

public class BirthYearFragment extends Fragment
{
    /************************************/
    /* Variant                          */
    /************************************/
    private SurveyActivity surveyActivity = null;

    /************************************/
    /* Function                         */
    /************************************/
    public static BirthYearFragment newInstance(){
        return new BirthYearFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails if the host is not a SurveyActivity; onViewCreated relies on this field
        // being set here first.
        surveyActivity = (SurveyActivity)getActivity();
        return inflater.inflate( R.layout.fragment_birth_year, container, false );
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        surveyActivity.setBackEnabled(true);

        // DateFormat.format returns a CharSequence, and the yyyy pattern yields the four-digit
        // current year, which becomes the picker's upper bound.
        int year = Integer.parseInt((String) DateFormat.format("yyyy", System.currentTimeMillis()));
        // If the clock reports a year before the 1920 minimum, the maximum falls back to 2020 so
        // the range minimum to maximum stays valid.
        int maxYear = (year < 1920) ? 2020 : year;

        final NumberPicker picker = (NumberPicker)view.findViewById(R.id.birth_year_year);
        picker.setMinValue(1920);
        picker.setMaxValue(maxYear);
        // 1990 is the default; a stored second choice other than -1 replaces it, so returning to
        // this step shows the earlier pick.
        picker.setValue(1990);

        if (surveyActivity.getSecondChoice() != -1) {
            picker.setValue( surveyActivity.getSecondChoice() );
        }

        surveyActivity.setProgressVisibility(View.VISIBLE);
        surveyActivity.setNextButtonVisibility(View.VISIBLE);
        surveyActivity.setHintVisibility(View.GONE);
        surveyActivity.setSkipButtonVisibility(View.VISIBLE);

        /* Set Next enabled */
        surveyActivity.setNextEnabled(true);

        /* Set listener */
        getActivity().findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                surveyActivity.setSecondChoice(picker.getValue());

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Adding to the back stack lets a back press, or the next step's skip, return
                // here.
                transaction.replace( R.id.panel_content, ShootingPurposeFragment.newInstance() ).addToBackStack(null).commit();
            }
        });

        getActivity().findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip also stores the shown year; the back step runs only when
                // fragmentManager.getBackStackEntryCount() is above zero.
                surveyActivity.setSecondChoice(picker.getValue());

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
            }
        });
    }
}
