/*
 * Survey step for up to three shooting genres, shown as a checkbox list. Row labels come from the
 * resource ids returned by surveyActivity.getChoiceValues(), and each selection is stored as a row
 * index in the list obtained from surveyActivity.getAnswers(). The checkbox listener enforces the
 * three-item cap and keeps Next enabled only while something is chosen. Next sorts the indices and
 * opens the summary, which maps each index through the same getChoiceValues array and then through
 * genreValues to a numeric genre code.
 */
package survey.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldaro.oishare.R;
import com.caldaro.oishare.survey.SurveyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenreFragment extends Fragment
{
    /************************************/
    /* Constants                        */
    /************************************/
    public static final int genreIds[] = {
            R.string.survey_choice_still_log,
            R.string.survey_choice_still_portrait,
            R.string.survey_choice_still_scenery,
            R.string.survey_choice_still_food,
            R.string.survey_choice_still_pet,
            R.string.survey_choice_still_flower,
            R.string.survey_choice_still_animals,
            R.string.survey_choice_still_train,
            R.string.survey_choice_paricular_square,
            R.string.survey_choice_still_other,
            R.string.survey_choice_movie_log,
            R.string.survey_choice_movie_travel,
            R.string.survey_choice_movie_pet,
            R.string.survey_choice_movie_sport,
            R.string.survey_choice_movie_food,
            R.string.survey_choice_move_gardening,
            R.string.survey_choice_move_scenery,
            R.string.survey_choice_move_party,
            R.string.survey_choice_move_kids,
            R.string.survey_choice_movie_birds,
            R.string.survey_choice_movie_other,
            R.string.survey_choice_active_surf,
            R.string.survey_choice_active_snow,
            R.string.survey_choice_active_off_road,
            R.string.survey_choice_active_hiking,
            R.string.survey_choice_active_drive,
            R.string.survey_choice_active_fbmx,
            R.string.survey_choice_active_skating,
            R.string.survey_choice_active_other,
            R.string.survey_choice_highspeed_train,
            R.string.survey_choice_highspeed_airplane,
            R.string.survey_choice_other
    };

    /**
     * A row index stored in the answers is a position in whichever id array getChoiceValues
     * returns, so reordering an array changes what the stored indices mean.
     */
    public static final int altGenreIds[] = {
            R.string.survey_choice_still_log,
            R.string.survey_choice_still_portrait,
            R.string.survey_choice_still_scenery,
            R.string.survey_choice_still_food,
            R.string.survey_choice_still_pet,
            R.string.survey_choice_still_flower,
            R.string.survey_choice_still_animals,
            R.string.survey_choice_still_train,
            R.string.survey_choice_active_skating,
            R.string.survey_choice_still_other,
            R.string.survey_choice_moving,
            R.string.survey_choice_movie_sport,
            R.string.survey_choice_move_scenery,
            R.string.survey_choice_move_party,
            R.string.survey_choice_movie_birds,
            R.string.survey_choice_active_fbmx,
            R.string.survey_choice_active_other,
            R.string.survey_choice_highspeed_train,
            R.string.survey_choice_highspeed_airplane,
            R.string.survey_choice_active_hiking,
            R.string.survey_choice_active_drive,
            R.string.survey_choice_other
    };

    public static final int otherGenreIds[] = {
        R.string.survey_choice_active_other,
        R.string.survey_choice_highspeed_train,
        R.string.survey_choice_highspeed_airplane,
        R.string.survey_choice_active_skating,
        R.string.survey_choice_active_hiking,
        R.string.survey_choice_still_flower,
        R.string.survey_choice_still_pet,
        R.string.survey_choice_active_fbmx,
        R.string.survey_choice_moving,
        R.string.survey_choice_still_log,
        R.string.survey_choice_active_drive,
        R.string.survey_choice_other
    };

    /**
     * Maps a genre label's string resource id to the numeric code sent in the app log and to
     * analytics; every id in the three arrays above has an entry. Codes are not row positions:
     * survey_choice_moving is 16 and survey_choice_other is 63. So in genreIds, where moving is
     * absent, row 10 (movie_log) gives 10 but row 31 (other) gives 63.
     */
    public static final Map genreValues = new HashMap() {
        {
            put(R.string.survey_choice_still_log, 0);
            put(R.string.survey_choice_still_portrait, 1);
            put(R.string.survey_choice_still_scenery, 2);
            put(R.string.survey_choice_still_food, 3);
            put(R.string.survey_choice_still_pet, 4);
            put(R.string.survey_choice_still_flower, 5);
            put(R.string.survey_choice_still_animals, 6);
            put(R.string.survey_choice_still_train, 7);
            put(R.string.survey_choice_paricular_square, 8);
            put(R.string.survey_choice_still_other, 9);
            put(R.string.survey_choice_movie_log, 10);
            put(R.string.survey_choice_moving, 16);
            put(R.string.survey_choice_movie_travel, 11);
            put(R.string.survey_choice_movie_pet, 12);
            put(R.string.survey_choice_movie_sport, 13);
            put(R.string.survey_choice_movie_food, 14);
            put(R.string.survey_choice_move_gardening, 15);
            put(R.string.survey_choice_move_scenery, 17);
            put(R.string.survey_choice_move_party, 18);
            put(R.string.survey_choice_move_kids, 19);
            put(R.string.survey_choice_movie_birds, 20);
            put(R.string.survey_choice_movie_other, 21);
            put(R.string.survey_choice_active_surf, 22);
            put(R.string.survey_choice_active_snow, 23);
            put(R.string.survey_choice_active_off_road, 24);
            put(R.string.survey_choice_active_hiking, 25);
            put(R.string.survey_choice_active_drive, 26);
            put(R.string.survey_choice_active_fbmx, 27);
            put(R.string.survey_choice_active_skating, 28);
            put(R.string.survey_choice_active_other, 29);
            put(R.string.survey_choice_highspeed_train, 30);
            put(R.string.survey_choice_highspeed_airplane, 31);
            put(R.string.survey_choice_other, 63);
        }
    };

    /************************************/
    /* Variant                          */
    /************************************/
    private SurveyActivity surveyActivity = null;
    /**
     * Row indices of the checked genres; starts empty and is replaced in onViewCreated by the
     * activity's answers list.
     */
    private List selectedGenres = new ArrayList();

    /************************************/
    /* Function                         */
    /************************************/
    public static GenreFragment newInstance(){
        return new GenreFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached here and used by onViewCreated and the adapter; the host must be a
        // SurveyActivity.
        surveyActivity = (SurveyActivity)getActivity();
        return inflater.inflate(R.layout.fragment_genre, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Selections are read back from the activity, so returning to this step shows the earlier
        // checks and Next starts enabled when any exist.
        selectedGenres = surveyActivity.getAnswers();

        ArrayList<String> labels = new ArrayList();
        // A local array of string ids that shadows the genreValues map of the same name; row i
        // shows the label of genreValues[i].
        int[] genreValues = surveyActivity.getChoiceValues();
        for (int id : genreValues) {
            labels.add(getResources().getString(id));
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // The list reuses the id gender_choices within this fragment's own layout.
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.gender_choices);
        recyclerView.setLayoutManager(linearLayoutManager);
        /* Vertical divider */
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // A cache size equal to the row count keeps every row's holder instead of recycling it.
        recyclerView.setItemViewCacheSize(labels.size());
        // The adapter reads selectedGenres, so that field must be assigned from the activity
        // before this line.
        recyclerView.setAdapter(new GenreAdapter(getContext(), labels));

        /* Set seekbar and button visibility */
        surveyActivity.setProgressVisibility(View.VISIBLE);
        surveyActivity.setNextButtonVisibility(View.VISIBLE);
        surveyActivity.setHintVisibility(View.GONE);
        surveyActivity.setSkipButtonVisibility(View.VISIBLE);

        /* Set next button enabled */
        surveyActivity.setNextEnabled(selectedGenres.size() > 0);

        /* Set listener */
        getActivity().findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                /* Sorted selected items */
                Collections.sort(selectedGenres);

                // After the sort, picks made in the order 7, 2, 4 are held as 2, 4, 7.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace( R.id.panel_content, SummaryFragment.newInstance() ).addToBackStack(null).commit();
            }
        });

        getActivity().findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Skip keeps the current selections and returns to the previous back stack entry;
                // with an empty stack it does nothing.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
            }
        });
    }

    /**
     * Adapter whose checked state lives in the fragment's selectedGenres rather than in the rows,
     * so rebinding a recycled holder restores its check from the list.
     */
    class GenreAdapter extends RecyclerView.Adapter{
        /************************************/
        /* Inner Class                      */
        /************************************/
        class CheckHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;

            CheckHolder(View v){
                super(v);
                checkBox = (CheckBox)v.findViewById(R.id.check_name);
            }
        }
        /***********************************/
        /* Variant                         */
        /***********************************/
        private Context context;
        private ArrayList items;

        /***********************************/
        /* Functions                       */
        /***********************************/
        GenreAdapter(Context context, ArrayList items)
        {
            this.context = context;
            this.items = items;
        }

        public void bindItem(final CheckHolder holder, final int position) {
            holder.checkBox.setText((CharSequence) items.get(position));
            // indexOf autoboxes position to Integer, so this tests whether the row index is among
            // the selections.
            holder.checkBox.setChecked(selectedGenres.indexOf(position) != -1);
            // The listener runs after the checkbox has already toggled itself, so isChecked
            // reports the new state.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.checkBox.isChecked()) {
                        // Cap of three: a fourth check is undone and nothing is stored. With picks
                        // 1, 5, 8, a click on row 2 leaves both the list and Next unchanged.
                        if (selectedGenres.size() >= 3) {
                            holder.checkBox.setChecked(false);
                            return;
                        }

                        selectedGenres.add(position);
                    } else {
                        // The Integer cast selects List.remove(Object), which removes by value.
                        // With selections [5, 2], unchecking row 2 removes the value 2, whereas
                        // remove(2) by index would address a third element that does not exist.
                        selectedGenres.remove((Integer) position);
                    }

                    // Next is enabled while at least one genre is selected.
                    surveyActivity.setNextEnabled(selectedGenres.size() > 0);
                }
            });
        }

        @Override
        public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // One row layout serves all items; viewType is ignored.
            return new CheckHolder(LayoutInflater.from(context).inflate(R.layout.partial_check_item, parent, false));
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItem((CheckHolder)holder, position);
        }
    }
}
