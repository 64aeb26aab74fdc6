/*
 * A popup window that lets the user pick a text color from a fixed row of swatches, set an alpha
 * value with a seek bar and toggle a shadow, reporting each change through ColorPickerListener.
 * The constructor copies color, alpha and shadow from a TextSignConfig, inflates the layout and
 * then calls initViews, which sizes every swatch from one decoded swatch bitmap and marks the
 * swatch whose resolved color equals the starting color. Swatch clicks move the selection marker
 * and update color, while either of two buttons reports onConfirmed and dismisses. getConfig takes
 * color from the field but alpha and shadow from the live widgets.
 */
package app.textsign.popup;

import android.app.Activity;
import android.content.res.Resources;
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

public class ColorPickerPopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener{
    private Activity activity;
    private View contentView;
    private SeekBar alphaSeekBar;
    private ToggleButton shadowToggle;
    /**
     * The chosen color as returned by colorForSwatch; a swatch is shown selected at build time
     * only when its resolved color equals this int exactly.
     */
    private int color;
    /**
     * Starting value for the seek bar only; once initViews has run, getConfig and the callbacks
     * read alpha from alphaSeekBar instead.
     */
    private int alpha;
    private boolean shadow;
    /**
     * Pixel width of one decoded swatch bitmap, used as both width and height of every swatch,
     * every indicator frame and the shadow toggle.
     */
    private int swatchSize;
    private LinearLayout swatchContainer;
    /**
     * The ImageView whose sibling marker is visible; stays null when no swatch matched the
     * starting color and none has been clicked yet.
     */
    private ImageView selectedSwatch;
    /**
     * Boxed drawable ids in display order, filled by buildSwatchIds.
     */
    private List swatchIds;
    private ColorPickerListener listener;

    public ColorPickerPopup(Activity activity, TextSignConfig textSignConfig) {
        this.activity = activity;
        this.color = textSignConfig.color;
        this.alpha = textSignConfig.alpha;
        this.shadow = textSignConfig.shadow;
        // contentView must be inflated before initViews, because initViews looks up every child
        // view in it.
        contentView = ((LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(2131493014, null);
        initViews();
    }

    // Maps a swatch drawable id to its color value; 0 for unknown ids.
    private int colorForSwatch(int id) {
        // The lookup runs through three nested switches; an id not matched by one switch falls
        // through its default into the next, and only an id matched by none of them reaches the
        // zero branch.
        Resources resources = this.activity.getResources();
        int color;
        switch (id) {
            case 2131232861:
                // Passing a null theme resolves the plain color resource value into an ARGB int.
                color = resources.getColor(2131099814, null);
                break;
            case 2131232862:
                color = resources.getColor(2131099816, null);
                break;
            case 2131232863:
                color = resources.getColor(2131099819, null);
                break;
            case 2131232864:
                color = resources.getColor(2131099818, null);
                break;
            default:
                switch (id) {
                    case 2131232836:
                        color = resources.getColor(2131099777, null);
                        break;
                    case 2131232837:
                        color = resources.getColor(2131099780, null);
                        break;
                    case 2131232838:
                        color = resources.getColor(2131099781, null);
                        break;
                    case 2131232839:
                        color = resources.getColor(2131099782, null);
                        break;
                    case 2131232840:
                        color = resources.getColor(2131099783, null);
                        break;
                    case 2131232841:
                        color = resources.getColor(2131099784, null);
                        break;
                    case 2131232842:
                        color = resources.getColor(2131099785, null);
                        break;
                    case 2131232843:
                        color = resources.getColor(2131099787, null);
                        break;
                    case 2131232844:
                        color = resources.getColor(2131099786, null);
                        break;
                    case 2131232845:
                        color = resources.getColor(2131099792, null);
                        break;
                    case 2131232846:
                        color = resources.getColor(2131099793, null);
                        break;
                    case 2131232847:
                        color = resources.getColor(2131099796, null);
                        break;
                    case 2131232848:
                        color = resources.getColor(2131099798, null);
                        break;
                    case 2131232849:
                        color = resources.getColor(2131099799, null);
                        break;
                    case 2131232850:
                        color = resources.getColor(2131099801, null);
                        break;
                    case 2131232851:
                        color = resources.getColor(2131099803, null);
                        break;
                    default:
                        switch (id) {
                            case 2131232853:
                                color = resources.getColor(2131099805, null);
                                break;
                            case 2131232854:
                                color = resources.getColor(2131099806, null);
                                break;
                            case 2131232855:
                                color = resources.getColor(2131099807, null);
                                break;
                            case 2131232856:
                                color = resources.getColor(2131099808, null);
                                break;
                            case 2131232857:
                                color = resources.getColor(2131099809, null);
                                break;
                            case 2131232858:
                                color = resources.getColor(2131099810, null);
                                break;
                            case 2131232859:
                                color = resources.getColor(2131099811, null);
                                break;
                            case 2131232860:
                                color = resources.getColor(2131099813, null);
                                break;
                            default:
                                // All 28 ids from buildSwatchIds have a case above, so swatch
                                // clicks never land here.
                                color = 0;
                                break;
                        }
                }
        }
        return color;
    }

    /**
     * Insertion order sets the left-to-right order of swatches in swatchContainer, which is not
     * the numeric order of the ids.
     */
    private List buildSwatchIds() {
        List ids = new ArrayList();
        ids.add(Integer.valueOf(2131232862));
        ids.add(Integer.valueOf(2131232845));
        ids.add(Integer.valueOf(2131232837));
        ids.add(Integer.valueOf(2131232843));
        ids.add(Integer.valueOf(2131232841));
        ids.add(Integer.valueOf(2131232844));
        ids.add(Integer.valueOf(2131232863));
        ids.add(Integer.valueOf(2131232840));
        ids.add(Integer.valueOf(2131232854));
        ids.add(Integer.valueOf(2131232858));
        ids.add(Integer.valueOf(2131232855));
        ids.add(Integer.valueOf(2131232856));
        ids.add(Integer.valueOf(2131232848));
        ids.add(Integer.valueOf(2131232859));
        ids.add(Integer.valueOf(2131232842));
        ids.add(Integer.valueOf(2131232847));
        ids.add(Integer.valueOf(2131232857));
        ids.add(Integer.valueOf(2131232861));
        ids.add(Integer.valueOf(2131232851));
        ids.add(Integer.valueOf(2131232838));
        ids.add(Integer.valueOf(2131232836));
        ids.add(Integer.valueOf(2131232860));
        ids.add(Integer.valueOf(2131232849));
        ids.add(Integer.valueOf(2131232864));
        ids.add(Integer.valueOf(2131232846));
        ids.add(Integer.valueOf(2131232850));
        ids.add(Integer.valueOf(2131232853));
        ids.add(Integer.valueOf(2131232839));
        return ids;
    }

    private View createSwatchView(int id) {
        // Each swatch gets its own inflated item, and the item root's tag holds the boxed drawable
        // id.
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this.activity).inflate(2131493009, null);
        relativeLayout.setTag(Integer.valueOf(id));
        ImageView imageView = (ImageView) relativeLayout.findViewById(2131297581);
        // Using the drawable id as the view id lets onClick pass view.getId() straight to
        // colorForSwatch; onClick checks the two button ids first, so a swatch must not share
        // either of them.
        imageView.setId(id);
        imageView.setImageResource(id);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = this.swatchSize;
        layoutParams.width = this.swatchSize;
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(this);
        FrameLayout frameLayout = (FrameLayout) relativeLayout.findViewById(2131296677);
        // The indicator frame is resized to swatchSize so the marker covers exactly the swatch
        // area.
        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) frameLayout.findViewById(2131296677).getLayoutParams();
        indicatorParams.width = this.swatchSize;
        indicatorParams.height = this.swatchSize;
        frameLayout.setLayoutParams(indicatorParams);
        // Child 1 of the item root serves as the selection marker. If more than one swatch
        // resolves to the starting color, each one is shown selected, but selectedSwatch ends up
        // holding the last one built.
        if (colorForSwatch(id) == this.color) {
            relativeLayout.getChildAt(1).setVisibility(View.VISIBLE);
            this.selectedSwatch = imageView;
        } else {
            relativeLayout.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        return relativeLayout;
    }

    private void initViews() {
        // Only the bitmap's width is used and the bitmap itself is not stored; System.gc then
        // requests a collection.
        this.swatchSize = BitmapFactory.decodeResource(this.activity.getResources(), 2131232836).getWidth();
        System.gc();
        // Both of these views reach the confirm branch of onClick.
        this.contentView.findViewById(2131296489).setOnClickListener(this);
        this.contentView.findViewById(2131297397).setOnClickListener(this);
        this.swatchContainer = (LinearLayout) this.contentView.findViewById(2131297850);
        this.swatchIds = buildSwatchIds();
        // Swatches must be built after swatchSize is set, because createSwatchView reads it for
        // every item.
        for (int i = 0; i < this.swatchIds.size(); i++) {
            this.swatchContainer.addView(createSwatchView(((Integer) this.swatchIds.get(i)).intValue()));
        }
        this.alphaSeekBar = (SeekBar) this.contentView.findViewById(2131297846);
        this.alphaSeekBar.setProgressDrawable(this.contentView.getResources().getDrawable(2131232809));
        // The progress is set before the listener is attached, so the starting value does not
        // trigger onAlphaChanged2.
        this.alphaSeekBar.setProgress(this.alpha);
        this.alphaSeekBar.setOnSeekBarChangeListener(this);
        this.shadowToggle = (ToggleButton) this.contentView.findViewById(2131297872);
        // Likewise, the toggle is checked before its listener is registered, so onShadowToggled
        // does not fire for the starting state.
        this.shadowToggle.setChecked(this.shadow);
        this.shadowToggle.setOnCheckedChangeListener(this);
        TextView textView = (TextView) this.contentView.findViewById(2131297874);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textView.getTextSize());
        // Label width is the measured string at the TextView's text size plus 5 px of slack.
        float measureText = paint.measureText(this.activity.getResources().getString(2131822442)) + 5.0f;
        // Container width is the larger of swatch width plus 10 dp and the label width. For
        // example, a 60 px swatch at density 2.0 gives 80, and a label measuring 90 px (95 with
        // slack) widens it to 95.
        int shadowContainerWidth = (int) (((float) this.swatchSize) + (displayMetrics.density * 10.0f));
        if (((float) shadowContainerWidth) < measureText) {
            shadowContainerWidth = (int) measureText;
        }
        LinearLayout shadowContainer = (LinearLayout) this.contentView.findViewById(2131297873);
        RelativeLayout.LayoutParams shadowContainerParams = (RelativeLayout.LayoutParams) shadowContainer.getLayoutParams();
        shadowContainerParams.width = shadowContainerWidth;
        shadowContainer.setLayoutParams(shadowContainerParams);
        LinearLayout.LayoutParams toggleParams = (LinearLayout.LayoutParams) this.shadowToggle.getLayoutParams();
        toggleParams.width = this.swatchSize;
        toggleParams.height = this.swatchSize;
        this.shadowToggle.setLayoutParams(toggleParams);
        setContentView(this.contentView);
        // The popup spans the full width with its height set by the content; setFocusable(false)
        // leaves key input with the underlying window.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public TextSignConfig getConfig() {
        // Each call builds a new object, so changes made by the caller do not reach the popup.
        TextSignConfig textSignConfig = new TextSignConfig();
        textSignConfig.color = this.color;
        textSignConfig.alpha = this.alphaSeekBar.getProgress();
        textSignConfig.shadow = this.shadowToggle.isChecked();
        return textSignConfig;
    }

    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // This also fires for any setChecked made after registration, not only for user taps.
        if (this.listener != null) {
            this.listener.onShadowToggled(isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        // The two button ids are tested first; any other view that reaches this method is a swatch
        // ImageView whose id is its drawable id.
        if (view.getId() == 2131297397 || view.getId() == 2131296489) {
            if (this.listener != null) {
                this.listener.onConfirmed(view.getId(), this.alphaSeekBar.getProgress(), this.shadowToggle.isChecked());
            }
            // dismiss runs whether or not a listener is set.
            dismiss();
            return;
        }
        // With no prior selection there is no old marker to hide, so this swatch is marked and
        // reported directly.
        if (this.selectedSwatch == null) {
            this.color = colorForSwatch(view.getId());
            this.selectedSwatch = (ImageView) view;
            ((RelativeLayout) this.selectedSwatch.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
            if (this.listener != null) {
                this.listener.onColorSelected(this.color, this.shadowToggle.isChecked());
            }
        } else if (this.selectedSwatch.getId() != view.getId()) {
            ((RelativeLayout) this.selectedSwatch.getParent()).getChildAt(1).setVisibility(View.INVISIBLE);
            // A different swatch hides the old marker before the new one is shown. Clicking the
            // swatch that is already selected matches neither branch and does nothing.
            this.color = colorForSwatch(view.getId());
            this.selectedSwatch = (ImageView) view;
            ((RelativeLayout) this.selectedSwatch.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
            if (this.listener != null) {
                this.listener.onColorSelected(this.color, this.shadowToggle.isChecked());
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every progress change is reported regardless of fromUser, including programmatic ones
        // after registration.
        if (this.listener != null) {
            this.listener.onAlphaChanged2(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The final value is reported again when a drag ends, so the listener receives the last
        // progress twice for that drag.
        if (this.listener != null) {
            this.listener.onAlphaChanged2(seekBar.getProgress());
        }
    }

    /**
     * color is a resolved color int, alpha is the seek bar progress, and buttonId is the view id
     * of whichever of the two buttons was tapped.
     */
    public interface ColorPickerListener {
        void onColorSelected(int color, boolean shadow);

        void onAlphaChanged2(int alpha);

        void onConfirmed(int buttonId, int alpha, boolean shadow);

        void onShadowToggled(boolean shadow);
    }
}
