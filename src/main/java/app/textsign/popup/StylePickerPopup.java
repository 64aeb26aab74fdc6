/*
 * Shows a two-row icon picker built like FilterPickerPopup and reporting through that class's
 * listener, but sized from the screen instead of from stored preferences. The constructor stores
 * the starting indices and the listener, inflates a different layout and calls setupViews.
 * setupViews sets the panel height, tags each icon with its index and attaches a click handler per
 * row. The handlers keep topSelected and bottomSelected in step with the icon that shows its on
 * image and report each change; the close button reports a dismissal and then closes the popup.
 */
package app.textsign.popup;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class StylePickerPopup
extends PopupWindow {
    private Activity activity;
    /**
     * Uses the listener type shared with FilterPickerPopup, so one implementation can serve both
     * popups. It may be null, and every call site checks for that.
     */
    private FilterPickerPopup.FilterPickerListener listener;
    private View contentView;
    private LinearLayout topRow;
    private LinearLayout bottomRow;
    /**
     * Index of the highlighted top icon. It is the child position in topRow and the key for the
     * icon lookups, and those lookups cover only 0 to 4.
     */
    private int topSelected;
    private int bottomSelected;

    /**
     * Uses the same tables as FilterPickerPopup: indices 0 to 4 map to an image and anything else
     * to 0. The On methods return the highlighted image for the same index.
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
        View layout = (LinearLayout)this.contentView.findViewById(2131296637);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        View close = (ImageView)this.contentView.findViewById(2131297455);
        this.topRow = (LinearLayout)this.contentView.findViewById(2131296664);
        this.bottomRow = (LinearLayout)this.contentView.findViewById(2131296533);
        // The top of the visible frame is taken as the status bar height. For example, a 1080 x
        // 2340 screen whose frame starts at 80 gives 1080 - 80 = 1000 px in either orientation,
        // because the shorter side is used.
        Rect r = new Rect();
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int statusHeight = r.top;
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height: shorter screen side minus the status bar.
        int minPx = Math.min(metrics.widthPixels, metrics.heightPixels);
        int height = minPx - statusHeight;
        params.height = height;
        layout.setLayoutParams(params);
        // The listener hears about the dismissal before the popup closes; with no listener only
        // the dismiss happens.
        close.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (StylePickerPopup.this.listener != null) {
                    StylePickerPopup.this.listener.onDismissed();
                }
                StylePickerPopup.this.dismiss();
            }
        });
        // The top row's count drives both rows, so the bottom row must have at least as many
        // children. The tags become the indices that the handlers compare and report, and only the
        // starting selections get their on image here.
        for (int i = 0; i < this.topRow.getChildCount(); ++i) {
            ImageView imageView = (ImageView)this.topRow.getChildAt(i);
            imageView.setTag(i);
            imageView.setOnClickListener(new StyleTopClickListener());
            if (i == this.topSelected) {
                imageView.setImageResource(this.topIconOn(i));
            }
            imageView = (ImageView)this.bottomRow.getChildAt(i);
            imageView.setTag(i);
            imageView.setOnClickListener(new StyleBottomClickListener());
            if (i != this.bottomSelected) continue;
            imageView.setImageResource(this.bottomIconOn(i));
        }
        // The popup is full width and sized to its content, leaves focus with the activity window,
        // and has a transparent background so only the layout shows.
        this.setContentView(this.contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(false);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The indices and the listener are stored before setupViews, which reads them while wiring the
     * icons.
     */
    public StylePickerPopup(Activity activity, int topSelected, int bottomSelected, FilterPickerPopup.FilterPickerListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.topSelected = topSelected;
        this.bottomSelected = bottomSelected;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        this.contentView = inflater.inflate(2131493019, null);
        this.setupViews();
    }

    /**
     * Handles bottom-row taps; the index comes from the view's tag.
     */
    class StyleBottomClickListener
    implements View.OnClickListener {
        StyleBottomClickListener() {
        }

        @Override
        public void onClick(View v) {
            int tag = (Integer)v.getTag();
            // A repeat tap on the selected icon does nothing and reports nothing.
            if (tag == StylePickerPopup.this.bottomSelected) {
                return;
            }
            // The old icon is found through bottomSelected, so it is switched off before that
            // field takes the new index. For example, with 0 selected, a tap on 4 turns child 0
            // off, stores 4, lights child 4 and reports 4.
            ImageView oldView = (ImageView)StylePickerPopup.this.bottomRow.getChildAt(StylePickerPopup.this.bottomSelected);
            Resources resources = StylePickerPopup.this.activity.getResources();
            oldView.setImageDrawable(resources.getDrawable(StylePickerPopup.this.bottomIconOff(StylePickerPopup.this.bottomSelected)));
            StylePickerPopup.this.bottomSelected = tag;
            ImageView newView = (ImageView)v;
            resources = StylePickerPopup.this.activity.getResources();
            newView.setImageDrawable(resources.getDrawable(StylePickerPopup.this.bottomIconOn(StylePickerPopup.this.bottomSelected)));
            if (StylePickerPopup.this.listener != null) {
                StylePickerPopup.this.listener.onBottomItemSelected(tag);
            }
        }
    }

    /**
     * Handles top-row taps in the same order of steps, setting images by resource id.
     */
    class StyleTopClickListener
    implements View.OnClickListener {
        StyleTopClickListener() {
        }

        @Override
        public void onClick(View v) {
            int tag = (Integer)v.getTag();
            if (tag == StylePickerPopup.this.topSelected) {
                return;
            }
            // The old icon is switched off before topSelected changes, because that field locates
            // it.
            ImageView oldView = (ImageView)StylePickerPopup.this.topRow.getChildAt(StylePickerPopup.this.topSelected);
            oldView.setImageResource(StylePickerPopup.this.topIconOff(StylePickerPopup.this.topSelected));
            StylePickerPopup.this.topSelected = tag;
            ImageView newView = (ImageView)v;
            newView.setImageResource(StylePickerPopup.this.topIconOn(StylePickerPopup.this.topSelected));
            if (StylePickerPopup.this.listener != null) {
                StylePickerPopup.this.listener.onTopItemSelected(tag);
            }
        }
    }

}
