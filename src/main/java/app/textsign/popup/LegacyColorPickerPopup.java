/*
 * A popup window for choosing a text color from a row of swatches, an alpha value from a seek bar
 * and a shadow flag from a toggle, with callbacks sent through
 * ColorPickerPopup.ColorPickerListener. The constructor copies color, alpha and shadow from a
 * TextSignConfig, inflates its layout and runs initViews, which measures one swatch bitmap, fixes
 * the swatch area at ten swatch widths, builds the swatches and sizes the shadow area. onClick
 * either confirms and dismisses or moves the selection marker between swatches. getPanelHeight and
 * getConfig read back the current layout and chosen values.
 */
package app.textsign.popup;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldaro.oishare.palette.jorudan.config.TextSignConfig;

import java.util.ArrayList;
import java.util.List;

public class LegacyColorPickerPopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    private Activity activity;
    private View contentView;
    private SeekBar alphaSeekBar;
    private ToggleButton shadowToggle;
    private int color;
    private int alpha;
    private boolean shadow;
    /**
     * Side length in pixels for every swatch, indicator frame and the shadow toggle, taken from
     * the width of one decoded bitmap.
     */
    private int swatchSize;
    private LinearLayout swatchContainer;
    /**
     * Null until a swatch's color matches the starting color or a swatch is clicked; onClick
     * relies on it to find the marker to hide.
     */
    private ImageView selectedSwatch;
    private List swatchIds;
    /**
     * Typed as the nested interface of ColorPickerPopup, so one listener implementation can serve
     * both popups.
     */
    private ColorPickerPopup.ColorPickerListener listener;

    public LegacyColorPickerPopup(Activity activity, TextSignConfig textSignConfig) {
        this.activity = activity;
        this.color = textSignConfig.color;
        this.alpha = textSignConfig.alpha;
        this.shadow = textSignConfig.shadow;
        // initViews must run after this, because it looks up every child view in contentView.
        contentView = ((LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(2131493013, null);
        initViews();
    }

    // Maps a swatch drawable id to its color value; 0 for unknown ids.
    private int colorForSwatch(int id) {
        // The 28 cases match the ids from buildSwatchIds, so only ids outside that list reach the
        // final return of 0.
        Resources resources = activity.getResources();

        switch (id) {
            case 2131232836:
                // getColor without a theme argument resolves the color resource value into an ARGB
                // int.
                return resources.getColor(2131099777);
            case 2131232837:
                return resources.getColor(2131099780);
            case 2131232838:
                return resources.getColor(2131099781);
            case 2131232839:
                return resources.getColor(2131099782);
            case 2131232840:
                return resources.getColor(2131099783);
            case 2131232841:
                return resources.getColor(2131099784);
            case 2131232842:
                return resources.getColor(2131099785);
            case 2131232843:
                return resources.getColor(2131099787);
            case 2131232844:
                return resources.getColor(2131099786);
            case 2131232845:
                return resources.getColor(2131099792);
            case 2131232846:
                return resources.getColor(2131099793);
            case 2131232847:
                return resources.getColor(2131099796);
            case 2131232848:
                return resources.getColor(2131099798);
            case 2131232849:
                return resources.getColor(2131099799);
            case 2131232850:
                return resources.getColor(2131099801);
            case 2131232851:
                return resources.getColor(2131099803);
            case 2131232853:
                return resources.getColor(2131099805);
            case 2131232854:
                return resources.getColor(2131099806);
            case 2131232855:
                return resources.getColor(2131099807);
            case 2131232856:
                return resources.getColor(2131099808);
            case 2131232857:
                return resources.getColor(2131099809);
            case 2131232858:
                return resources.getColor(2131099810);
            case 2131232859:
                return resources.getColor(2131099811);
            case 2131232860:
                return resources.getColor(2131099813);
            case 2131232861:
                return resources.getColor(2131099814);
            case 2131232862:
                return resources.getColor(2131099816);
            case 2131232863:
                return resources.getColor(2131099819);
            case 2131232864:
                return resources.getColor(2131099818);
        }

        return 0;
    }

    private List buildSwatchIds() {
        List ids = new ArrayList();
        // The int literals are autoboxed to Integer, and insertion order sets the left-to-right
        // swatch order.
        ids.add(2131232862);
        ids.add(2131232845);
        ids.add(2131232837);
        ids.add(2131232843);
        ids.add(2131232841);
        ids.add(2131232844);
        ids.add(2131232863);
        ids.add(2131232840);
        ids.add(2131232854);
        ids.add(2131232858);
        ids.add(2131232855);
        ids.add(2131232856);
        ids.add(2131232848);
        ids.add(2131232859);
        ids.add(2131232842);
        ids.add(2131232847);
        ids.add(2131232857);
        ids.add(2131232861);
        ids.add(2131232851);
        ids.add(2131232838);
        ids.add(2131232836);
        ids.add(2131232860);
        ids.add(2131232849);
        ids.add(2131232864);
        ids.add(2131232846);
        ids.add(2131232850);
        ids.add(2131232853);
        ids.add(2131232839);

        return ids;
    }

    private View createSwatchView(int id) {
        RelativeLayout view = (RelativeLayout)LayoutInflater.from(activity).inflate(2131493009, null);

        // The boxed drawable id is stored as the tag of the item root.
        view.setTag(id);
        ImageView swatchImageView = (ImageView)view.findViewById(2131297581);
        // Reusing the drawable id as the view id lets onClick map view.getId() back through
        // colorForSwatch.
        swatchImageView.setId(id);
        swatchImageView.setImageResource(id);

        ViewGroup.LayoutParams params = swatchImageView.getLayoutParams();
        params.height = swatchSize;
        params.width = swatchSize;
        swatchImageView.setLayoutParams(params);
        swatchImageView.setOnClickListener(this);

        FrameLayout selectedIndicator = (FrameLayout)view.findViewById(2131296677);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams)selectedIndicator.findViewById(2131296677).getLayoutParams();
        containerParams.width = swatchSize;
        containerParams.height = swatchSize;
        // The indicator frame is given the same size as the swatch so the marker overlays it
        // exactly.
        selectedIndicator.setLayoutParams(containerParams);

        // The initial selection uses exact color-int equality; with no match, selectedSwatch stays
        // null until the first click.
        if (colorForSwatch(id) == color) {
            view.getChildAt(1).setVisibility(View.VISIBLE);
            selectedSwatch = swatchImageView;
        }
        else
            view.getChildAt(1).setVisibility(View.INVISIBLE);

        return view;
    }

    private void initViews() {
        // Only this bitmap's width is used and the bitmap is not stored; System.gc then requests a
        // collection.
        Bitmap sampleSwatch = BitmapFactory.decodeResource(activity.getResources(), 2131232836);
        swatchSize = sampleSwatch.getWidth();
        System.gc();

        contentView.findViewById(2131296489).setOnClickListener(this);
        contentView.findViewById(2131297397).setOnClickListener(this);

        swatchContainer = (LinearLayout)contentView.findViewById(2131297850);
        LinearLayout swatchRows = (LinearLayout)contentView.findViewById(2131297852);
        RelativeLayout.LayoutParams swatchRowsParams = (RelativeLayout.LayoutParams)swatchRows.getLayoutParams();
        // The swatch area is fixed at ten swatch widths; for example, 48 px swatches give a 480 px
        // area.
        swatchRowsParams.width = swatchSize*10;
        swatchRows.setLayoutParams(swatchRowsParams);

        swatchIds = buildSwatchIds();

        // Casting the list element to int unboxes the Integer. This loop must follow the
        // swatchSize assignment, because every item reads it.
        for (int i = 0; i < swatchIds.size(); i++)
            swatchContainer.addView(createSwatchView((int)swatchIds.get(i)));

        alphaSeekBar = (SeekBar)contentView.findViewById(2131297846);
        alphaSeekBar.setProgressDrawable(contentView.getResources().getDrawable(2131232809));
        // The progress is set before the listener is attached, so the starting alpha fires no
        // onAlphaChanged2.
        alphaSeekBar.setProgress(alpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        shadowToggle = (ToggleButton)contentView.findViewById(2131297872);
        // The toggle is checked before its listener is registered, so the starting state fires no
        // onShadowToggled.
        shadowToggle.setChecked(shadow);
        shadowToggle.setOnCheckedChangeListener(this);

        TextView shadowTextView = (TextView)contentView.findViewById(2131297874);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(shadowTextView.getTextSize());
        // The label width is the measured string plus 5 px of slack.
        float shadowTextWidth = paint.measureText(activity.getResources().getString(2131822442)) + 5;
        // For example, a 48 px swatch at density 3.0 gives 78, and a label measuring 100 px (105
        // with slack) widens it to 105.
        int shadowContainerWidth = (int)(swatchSize + (10 * displayMetrics.density));
        if (shadowContainerWidth < shadowTextWidth)
            shadowContainerWidth = (int)shadowTextWidth;

        LinearLayout shadowContainer = (LinearLayout)contentView.findViewById(2131297873);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)shadowContainer.getLayoutParams();
        params.width = shadowContainerWidth;
        shadowContainer.setLayoutParams(params);

        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams)shadowToggle.getLayoutParams();
        containerParams.width = swatchSize;
        containerParams.height = swatchSize;
        shadowToggle.setLayoutParams(containerParams);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is not focusable, so key input stays with the underlying window.
        setFocusable(false);

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public int getPanelHeight() {
        // View height is 0 until the popup has been laid out, so this is only meaningful after it
        // is shown.
        return ((LinearLayout)contentView.findViewById(2131296637)).getHeight();
    }

    public TextSignConfig getConfig() {
        // A new config is returned on each call; alpha and shadow are read from the widgets, so it
        // reflects edits made since construction.
        TextSignConfig textSignConfig = new TextSignConfig();
        textSignConfig.color = color;
        textSignConfig.alpha = alphaSeekBar.getProgress();
        textSignConfig.shadow = shadowToggle.isChecked();

        return textSignConfig;
    }

    public void setListener(ColorPickerPopup.ColorPickerListener listener) {
        this.listener = listener;
    }

    /**
     * <p>Called when the checked state of a compound button has changed.</p>
     *
     * @param buttonView The compound button view whose state has changed.
     * @param isChecked  The new checked state of buttonView.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            this.listener.onShadowToggled(isChecked);
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Either button id confirms: current progress and toggle state are reported, and the popup
        // dismisses even when no listener is set.
        if (view.getId() == 2131297397 || view.getId() == 2131296489) {
            if (listener != null) {
                this.listener.onConfirmed(view.getId(), alphaSeekBar.getProgress(), shadowToggle.isChecked());
            }
            this.dismiss();
        }
        else {
            // With nothing selected yet, there is no old marker to hide before marking this
            // swatch.
            if (selectedSwatch == null) {
                color = colorForSwatch(view.getId());
                selectedSwatch = (ImageView) view;
                ((RelativeLayout) selectedSwatch.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                if (listener != null) {
                    this.listener.onColorSelected(color, shadowToggle.isChecked());
                }
            } else if (selectedSwatch.getId() != view.getId()) {
                ((RelativeLayout) selectedSwatch.getParent()).getChildAt(1).setVisibility(View.INVISIBLE);
                // The previous marker was hidden first; re-clicking the current swatch skips both
                // branches and sends no callback.
                color = colorForSwatch(view.getId());
                selectedSwatch = (ImageView) view;
                ((RelativeLayout) selectedSwatch.getParent()).getChildAt(1).setVisibility(View.VISIBLE);

                if (listener != null) {
                    this.listener.onColorSelected(color, shadowToggle.isChecked());
                }
            }
        }
    }

    /**
     * Notification that the progress level has changed. Clients can use the fromUser parameter
     * to distinguish user-initiated changes from those that occurred programmatically.
     *
     * @param seekBar  The SeekBar whose progress has changed
     * @param progress The current progress level. This will be in the range min..max where min
     *                 and max were set by {@link android.widget.ProgressBar#setMin(int)} and
     *                 {@link android.widget.ProgressBar#setMax(int)}, respectively. (The default values for
     *                 min is 0 and max is 100.)
     * @param fromUser True if the progress change was initiated by the user.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            // Changes are reported regardless of fromUser, including programmatic ones made after
            // registration.
            this.listener.onAlphaChanged2(progress);
        }
    }

    /**
     * Notification that the user has started a touch gesture. Clients may want to use this
     * to disable advancing the seekbar.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Notification that the user has finished a touch gesture. Clients may want to use this
     * to re-enable advancing the seekbar.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            // The last progress is sent again at the end of a drag, after onProgressChanged has
            // already reported it.
            this.listener.onAlphaChanged2(seekBar.getProgress());
        }
    }
}
