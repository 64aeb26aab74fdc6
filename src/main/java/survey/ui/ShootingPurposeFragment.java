/*
 * Shows the shooting-purpose choices as a single-choice radio list. On Next, it stores the chosen
 * position in SurveyActivity as the survey type and moves on to GenreFragment. onCreateView caches
 * the host activity, which onViewCreated and the adapter then use to toggle the activity's shared
 * buttons, progress and hint. The adapter starts from the activity's current survey type, so
 * coming back to this step shows the earlier choice checked. Skip only pops the back stack.
 */
package survey.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldaro.oishare.R;
import com.caldaro.oishare.survey.SurveyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Third survey step: what the user mainly shoots. The chosen position in labelIds becomes the
 * survey type, which selects the genre list of the next step (SurveyActivity.getChoiceValues).
 */
public class ShootingPurposeFragment extends Fragment
{
    /**
     * Order matters: a row's index in this array is what gets stored as the survey type, e.g.
     * tapping the second row (movie) stores type 1.
     */
    public static final int labelIds[] = {
            R.string.survey_purpose_still,
            R.string.survey_purpose_movie,
            R.string.survey_purpose_other,
            R.string.survey_purpose_both
    };

    /**
     * Codes are keyed by label resource id, like GenderFragment.genderValues.
     */
    public static final Map purposeValues = new HashMap() {
        {
            put(R.string.survey_purpose_still, 1);
            put(R.string.survey_purpose_movie, 2);
            put(R.string.survey_purpose_other, 3);
            put(R.string.survey_purpose_both, 4);
        }
    };

    /**
     * Set in onCreateView and null before it, so the click handlers and the adapter depend on the
     * view having been created.
     */
    private SurveyActivity surveyActivity = null;

    public static ShootingPurposeFragment newInstance()
    {
        return new ShootingPurposeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        surveyActivity = (SurveyActivity)getActivity();
        return inflater.inflate(R.layout.fragment_shooting_purpose, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<String> labels = new ArrayList<>();
        for (int id : labelIds) {
            labels.add(getResources().getString(id));
        }

        // The starting selection is the activity's survey type, so a type of -1 leaves every row
        // unchecked and Next disabled below.
        final PurposeAdapter adapter = new PurposeAdapter(getContext(), labels, surveyActivity.getSurveyType());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.purpose_choices);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        surveyActivity.setProgressVisibility(View.INVISIBLE);
        surveyActivity.setNextButtonVisibility(View.VISIBLE);
        surveyActivity.setHintVisibility(View.GONE);
        surveyActivity.setSkipButtonVisibility(View.VISIBLE);
        surveyActivity.setNextEnabled(adapter.selectedPosition != -1);

        // Next and Skip belong to the activity's layout, not this fragment's view, so each step
        // assigns its own listeners when its view is created.
        getActivity().findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The genre answers are positions in the type's list, so a new type clears them.
                if (surveyActivity.getSurveyType() != adapter.selectedPosition) {
                    surveyActivity.getAnswers().clear();
                }
                surveyActivity.setSurveyType(adapter.selectedPosition);

                // addToBackStack lets Back return here, where the adapter re-reads the stored
                // type.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.panel_content, GenreFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        getActivity().findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // With no back-stack entry Skip does nothing; otherwise it returns to the previous
                // step without storing a type.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
            }
        });
    }

    /** Single choice; selectedPosition is -1 until a row is tapped. */
    class PurposeAdapter extends RecyclerView.Adapter<PurposeAdapter.RadioHolder> {

        class RadioHolder extends RecyclerView.ViewHolder {
            RadioButton radio;

            RadioHolder(View v) {
                super(v);
                radio = (RadioButton) v.findViewById(R.id.radio_gender_title);
            }
        }

        private final Context context;
        private final ArrayList<String> items;
        int selectedPosition;

        PurposeAdapter(Context context, ArrayList<String> items, int selectedPosition) {
            this.context = context;
            this.items = items;
            this.selectedPosition = selectedPosition;
        }

        @Override
        public RadioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RadioHolder(LayoutInflater.from(context).inflate(R.layout.partial_radio_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RadioHolder holder, final int position) {
            holder.radio.setText(items.get(position));
            // Every bind re-checks against selectedPosition, so a recycled row never keeps a stale
            // check.
            holder.radio.setChecked(position == selectedPosition);
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the bind-time value captured by this listener;
                    // notifyDataSetChanged rebinds every row, which clears the previously checked
                    // one.
                    selectedPosition = position;
                    notifyDataSetChanged();
                    // Any tap enables Next, since a row is now chosen.
                    surveyActivity.setNextEnabled(true);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
