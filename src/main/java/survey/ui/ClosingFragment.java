/*
 * Final survey screen: it hides the activity's progress, next button and hint, removes the skip
 * button, and closes the activity three seconds after each resume.
 */
package survey.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.caldaro.oishare.R;
import com.caldaro.oishare.survey.SurveyActivity;

public class ClosingFragment extends Fragment
{
    /************************************/
    /* Function                         */
    /************************************/
    public static ClosingFragment newInstance(){
        return new ClosingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate( R.layout.fragment_closing, container, false );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The handler uses the looper of the thread calling onResume, the main thread, so finish
        // runs there.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached by the time the delay ends, leaving getActivity()
                // null; in that case nothing is finished.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }, 3000);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((SurveyActivity)getActivity()).setProgressVisibility(View.INVISIBLE);
        ((SurveyActivity)getActivity()).setNextButtonVisibility(View.INVISIBLE);
        ((SurveyActivity)getActivity()).setHintVisibility(View.INVISIBLE);
        ((SurveyActivity)getActivity()).setSkipButtonVisibility(View.GONE);
    }
}
