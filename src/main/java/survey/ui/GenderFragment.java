/*
 * First survey step: shows the gender labels as a single-choice radio list and records the chosen
 * row index as the activity's first choice. Next stays disabled until a row is clicked, either by
 * the user or by an automatic click that restores an earlier choice; Next then opens the birth
 * year step. labelIds fixes the row order. SummaryFragment later turns the stored index back into
 * a label through labelIds and into a numeric code through genderValues, so the two constants must
 * stay aligned.
 */
package survey.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldaro.oishare.R;
import com.caldaro.oishare.survey.SurveyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GenderFragment extends Fragment
{
    /************************************/
    /* Constants                        */
    /************************************/
    public static final int labelIds[] = {
            R.string.survey_gender_male,
            R.string.survey_gender_female,
            R.string.survey_choice_other,
            R.string.survey_gender_unchoice
    };

    /**
     * Maps each label's string resource id to the gender code sent in the app log; e.g. row index
     * 1 gives labelIds[1], survey_gender_female, which maps to 2. Each id in labelIds has an entry
     * here, which SummaryFragment's lookup relies on.
     */
    public static final Map genderValues = new HashMap() {
        {
            put(R.string.survey_gender_male, 1);
            put(R.string.survey_gender_female, 2);
            put(R.string.survey_choice_other, 3);
            put(R.string.survey_gender_unchoice, 4);
        }
    };

    /************************************/
    /* Variant                          */
    /************************************/
    private SurveyActivity surveyActivity = null;

    /************************************/
    /* Function                         */
    /************************************/
    public static GenderFragment newInstance()
    {
        return new GenderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Cached for onResume, onViewCreated and the adapter, all of which run after this.
        surveyActivity = (SurveyActivity)getActivity();
        return inflater.inflate( R.layout.fragment_gender, container, false );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        /* Enable/Disable back button */
        surveyActivity.setBackEnabled( surveyActivity.getIntent().getBooleanExtra( SurveyActivity.EXTRA_BACK_ENABLED, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<String> labels = new ArrayList();
        for (int id : labelIds) {
            labels.add(getResources().getString(id));
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.gender_choices);
        recyclerView.setLayoutManager(linearLayoutManager);
        /* Vertical divider */
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // A cache size equal to the row count keeps every row's holder around, which the Next
        // handler's lookup by adapter position depends on.
        recyclerView.setItemViewCacheSize(labels.size());
        recyclerView.setAdapter(new GenderAdapter(getContext(), labels));

        /* Set seekbar and button visibility */
        surveyActivity.setProgressVisibility(View.INVISIBLE);
        surveyActivity.setNextButtonVisibility(View.VISIBLE);
        surveyActivity.setHintVisibility(View.GONE);
        surveyActivity.setSkipButtonVisibility(View.VISIBLE);

        /* Set Next disabled */
        surveyActivity.setNextEnabled(false);

        /* Set listener */
        getActivity().findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                /* Remember selected item index */
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    // Stores the index of the first checked row among the attached children; if
                    // none is checked, the previous first choice is kept. Row indices match
                    // labelIds positions.
                    GenderAdapter.RadioHolder holder = (GenderAdapter.RadioHolder)recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder.radio.isChecked()) {
                        surveyActivity.setFirstChoice(i);
                        break;
                    }
                }

                /* Show next fragment */
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Pushed onto the back stack so the birth year step's skip can pop back here.
                transaction.replace( R.id.panel_content, BirthYearFragment.newInstance() ).addToBackStack(null).commit();
            }
        });

        getActivity().findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Skip leaves the first choice unchanged and returns to the previous back stack
                // entry; on an empty stack it does nothing.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
            }
        });
    }

    /**
     * Adapter over the label strings that keeps a single selectedPosition and renders only that
     * row as checked.
     */
    class GenderAdapter extends RecyclerView.Adapter{
        /************************************/
        /* Inner Class                      */
        /************************************/
        class RadioHolder extends RecyclerView.ViewHolder {
            RadioButton radio;

            RadioHolder(View v){
                super(v);
                radio = (RadioButton)v.findViewById(R.id.radio_gender_title);
            }
        }
        /***********************************/
        /* Variant                         */
        /***********************************/
        private Context context;
        private ArrayList items;
        /**
         * Index of the checked row, -1 until a radio is clicked.
         */
        private int selectedPosition = -1;
        /**
         * Set once the stored choice has been restored, so later rebinds do not click it again.
         */
        private boolean initialized = false;

        /***********************************/
        /* Functions                       */
        /***********************************/
        GenderAdapter(Context context, ArrayList items)
        {
            this.context = context;
            this.items = items;
        }

        public void bindItem(final RadioHolder holder, final int position) {
            holder.radio.setText((CharSequence) items.get(position));
            // Each bind recomputes the checked state from selectedPosition, so recycled holders
            // never keep a stale check.
            holder.radio.setChecked(position == selectedPosition);
            holder.radio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position is the adapter position captured at bind time; the item list never
                    // changes, so it stays valid.
                    selectedPosition = position;
                    /* Refresh all rows */
                    notifyDataSetChanged();

                    // Any click enables Next, since a row is now selected.
                    surveyActivity.setNextEnabled(true);
                }
            });

            // Restores an earlier answer once. When the row matching the stored first choice is
            // bound, its click is posted to run after the current binding pass, rather than
            // calling notifyDataSetChanged from inside onBindViewHolder.
            if ((surveyActivity.getFirstChoice() != -1) && (! initialized)) {
                if (surveyActivity.getFirstChoice() == position) {
                    initialized = true;

                    Handler handler = new Handler(Looper.myLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.radio.callOnClick();
                        }
                    });
                }
            }
        }

        @Override
        public RadioHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // All rows share one layout, so viewType is ignored.
            return new RadioHolder(LayoutInflater.from(context).inflate(R.layout.partial_radio_item, parent, false));
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItem((RadioHolder)holder, position);
        }
    }
}
