/*
 * Shows a two-row icon picker in which each row has one highlighted index, with icon tables for
 * indices 0 to 4. The constructor stores the starting indices and the listener, inflates the
 * layout and calls setupViews. setupViews sizes the panel from stored preferences, tags every icon
 * with its index and attaches a click handler per row. Each handler turns the old icon off and the
 * tapped one on, updates the shared index and then reports the change to the listener. The close
 * button reports a dismissal before closing the popup.
 */
package app.textsign.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class FilterPickerPopup
extends PopupWindow {
    private Activity activity;
    private FilterPickerListener listener;
    private View contentView;
    private LinearLayout topRow;
    private LinearLayout bottomRow;
    /**
     * Index of the highlighted top icon. It is both the child position in topRow and the key for
     * the icon lookups, so only 0 to 4 gives a real image.
     */
    private int topSelected;
    private int bottomSelected;

    /**
     * Returns the unhighlighted bottom image for an index. Indices 0 to 4 have entries and any
     * other index yields 0; bottomIconOn gives the highlighted image for the same index.
     */
    private int bottomIconOff(int index) {
        switch (index) {
            case 0: {
                return 2131230880;
            }
            case 1: {
                return 2131230882;
            }
            case 2: {
                return 2131230884;
            }
            case 3: {
                return 2131230886;
            }
            case 4: {
                return 2131230888;
            }
        }
        return 0;
    }

    private int bottomIconOn(int index) {
        switch (index) {
            case 0: {
                return 2131230881;
            }
            case 1: {
                return 2131230883;
            }
            case 2: {
                return 2131230885;
            }
            case 3: {
                return 2131230887;
            }
            case 4: {
                return 2131230889;
            }
        }
        return 0;
    }

    /**
     * Works like bottomIconOff for the top row: indices 0 to 4 map to an image, anything else to
     * 0, and topIconOn holds the matching highlighted images.
     */
    private int topIconOff(int index) {
        switch (index) {
            case 0: {
                return 2131230870;
            }
            case 1: {
                return 2131230872;
            }
            case 2: {
                return 2131230874;
            }
            case 3: {
                return 2131230876;
            }
            case 4: {
                return 2131230878;
            }
        }
        return 0;
    }

    private int topIconOn(int index) {
        switch (index) {
            case 0: {
                return 2131230871;
            }
            case 1: {
                return 2131230873;
            }
            case 2: {
                return 2131230875;
            }
            case 3: {
                return 2131230877;
            }
            case 4: {
                return 2131230879;
            }
        }
        return 0;
    }

    private void setupViews() {
        // The height is applied by editing the container's existing layout params, so the inflated
        // container must already carry params.
        View layout = (LinearLayout)this.contentView.findViewById(2131296637);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        View close = (ImageView)this.contentView.findViewById(2131297455);
        this.topRow = (LinearLayout)this.contentView.findViewById(2131296664);
        this.bottomRow = (LinearLayout)this.contentView.findViewById(2131296533);
        // Height comes from the sizes stored by the filter selection screen.
        SharedPreferences prefs = this.activity.getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
        // With nothing stored the sum is 80 + 0, so the panel is 80 px tall. Stored values of 96
        // and 412.7 give 96 + 412, because the cast truncates the float, so the panel is 508 px
        // tall.
        int tabHeight = prefs.getInt("tabWidgetHeight", 80);
        float rootHeight = prefs.getFloat("thumbnailRootHeight", 0.0f);
        int height = tabHeight + (int)rootHeight;
        params.height = height;
        layout.setLayoutParams(params);
        close.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The listener is told before dismiss runs, and a null listener just skips the
                // call.
                if (FilterPickerPopup.this.listener != null) {
                    FilterPickerPopup.this.listener.onDismissed();
                }
                FilterPickerPopup.this.dismiss();
            }
        });
        // Both rows are walked with the top row's child count, so the bottom row needs at least as
        // many icons. The tag holds the index that the handlers read back. Only the selected icon
        // is switched to its on image; the others keep the image from the layout.
        for (int i = 0; i < this.topRow.getChildCount(); ++i) {
            ImageView imageView = (ImageView)this.topRow.getChildAt(i);
            imageView.setTag(i);
            imageView.setOnClickListener(new FilterTopClickListener());
            if (i == this.topSelected) {
                imageView.setImageResource(this.topIconOn(i));
            }
            imageView = (ImageView)this.bottomRow.getChildAt(i);
            imageView.setTag(i);
            imageView.setOnClickListener(new FilterBottomClickListener());
            if (i != this.bottomSelected) continue;
            imageView.setImageResource(this.bottomIconOn(i));
        }
        // The popup is full width with its height taken from the content. It is not focusable, so
        // the activity window keeps input focus, and its transparent background lets only the
        // layout show.
        this.setContentView(this.contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(false);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The fields are set before setupViews, which reads the activity and both selected indices.
     */
    public FilterPickerPopup(Activity activity, int topSelected, int bottomSelected, FilterPickerListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.topSelected = topSelected;
        this.bottomSelected = bottomSelected;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        this.contentView = inflater.inflate(2131493020, null);
        this.setupViews();
    }

    /**
     * Each bottom icon gets its own instance, which holds no state and reads the index from the
     * view's tag.
     */
    class FilterBottomClickListener
    implements View.OnClickListener {
        FilterBottomClickListener() {
        }

        @Override
        public void onClick(View v) {
            int tag = (Integer)v.getTag();
            // Tapping the icon that is already selected sends no callback.
            if (tag == FilterPickerPopup.this.bottomSelected) {
                return;
            }
            // The old icon is switched off before bottomSelected is overwritten, because its
            // position is read from that field. For example, with 1 selected, a tap on index 3
            // turns child 1 off, stores 3, turns child 3 on and reports 3.
            ImageView oldView = (ImageView)FilterPickerPopup.this.bottomRow.getChildAt(FilterPickerPopup.this.bottomSelected);
            Resources resources = FilterPickerPopup.this.activity.getResources();
            oldView.setImageDrawable(resources.getDrawable(FilterPickerPopup.this.bottomIconOff(FilterPickerPopup.this.bottomSelected)));
            FilterPickerPopup.this.bottomSelected = tag;
            ImageView newView = (ImageView)v;
            resources = FilterPickerPopup.this.activity.getResources();
            newView.setImageDrawable(resources.getDrawable(FilterPickerPopup.this.bottomIconOn(FilterPickerPopup.this.bottomSelected)));
            if (FilterPickerPopup.this.listener != null) {
                FilterPickerPopup.this.listener.onBottomItemSelected(tag);
            }
        }
    }

    /**
     * Follows the same flow for the top row, but sets images by resource id instead of through a
     * drawable.
     */
    class FilterTopClickListener
    implements View.OnClickListener {
        FilterTopClickListener() {
        }

        @Override
        public void onClick(View v) {
            int tag = (Integer)v.getTag();
            if (tag == FilterPickerPopup.this.topSelected) {
                return;
            }
            // As in the bottom handler, the old icon is found through topSelected, so this step
            // must come before the assignment.
            ImageView oldView = (ImageView)FilterPickerPopup.this.topRow.getChildAt(FilterPickerPopup.this.topSelected);
            oldView.setImageResource(FilterPickerPopup.this.topIconOff(FilterPickerPopup.this.topSelected));
            FilterPickerPopup.this.topSelected = tag;
            ImageView newView = (ImageView)v;
            newView.setImageResource(FilterPickerPopup.this.topIconOn(FilterPickerPopup.this.topSelected));
            if (FilterPickerPopup.this.listener != null) {
                FilterPickerPopup.this.listener.onTopItemSelected(tag);
            }
        }
    }

    // Receives selection changes from both picker popups.
    public static interface FilterPickerListener {
        /**
         * Receives the new top index after the icons have been swapped; it is not called when the
         * current icon is tapped again.
         */
        public void onTopItemSelected(int index);

        /**
         * Receives the new bottom index once the tapped icon shows its on image.
         */
        public void onBottomItemSelected(int index);

        /**
         * Called by the close button just before the popup dismisses itself.
         */
        public void onDismissed();
    }

}
