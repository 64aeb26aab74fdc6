/*
 * Shows a color panel for a text sign, seeded from a TextSignConfig, with a row of 28 swatches, an
 * opacity seek bar and a shadow toggle. The constructor copies the color, alpha and shadow values
 * and then runs initViews. initViews measures the swatch size from one swatch image, builds one
 * cell per id from createColorIds, marks the cell whose color equals the starting color and sizes
 * the columns. The popup is its own click, seek-bar and toggle listener and forwards each change
 * to a ColorPickerPopup.ColorPickerListener, which is attached later through setSelectionListener.
 * Either of two buttons reports through onConfirmed with its own view id and then closes the
 * popup.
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

public class TextSignColorPopup
extends PopupWindow
implements View.OnClickListener,
SeekBar.OnSeekBarChangeListener,
CompoundButton.OnCheckedChangeListener {
    private Activity activity;
    private ColorPickerPopup.ColorPickerListener selectionListener;
    private View contentView;
    private LinearLayout swatchRow;
    private ToggleButton shadowToggle;
    private SeekBar alphaSeekBar;
    /**
     * The swatch image that is currently marked. It stays null when no swatch matched the starting
     * color; its parent cell's second child is the marker.
     */
    private ImageView selectedSwatch;
    /**
     * The current color value as returned by colorForResource, compared by value against each
     * swatch's color.
     */
    private int color;
    private int alpha;
    private boolean shadow;
    /**
     * Pixel width of one swatch image, used for the cells, the shadow toggle and the strip widths.
     */
    private int swatchSize;
    /**
     * Swatch image ids in display order; each one also becomes the view id of its ImageView.
     */
    private List colorIds;

    // Maps a swatch drawable id to the color it shows; 0 for unknown ids.
    private int colorForResource(int resourceId) {
        // Every id in createColorIds has a case here, so 0 comes back only for ids outside that
        // list.
        Resources res = this.activity.getResources();
        switch (resourceId) {
            case 2131232836: {
                return res.getColor(2131099777);
            }
            case 2131232837: {
                return res.getColor(2131099780);
            }
            case 2131232838: {
                return res.getColor(2131099781);
            }
            case 2131232839: {
                return res.getColor(2131099782);
            }
            case 2131232840: {
                return res.getColor(2131099783);
            }
            case 2131232841: {
                return res.getColor(2131099784);
            }
            case 2131232842: {
                return res.getColor(2131099785);
            }
            case 2131232843: {
                return res.getColor(2131099787);
            }
            case 2131232844: {
                return res.getColor(2131099786);
            }
            case 2131232845: {
                return res.getColor(2131099792);
            }
            case 2131232846: {
                return res.getColor(2131099793);
            }
            case 2131232847: {
                return res.getColor(2131099796);
            }
            case 2131232848: {
                return res.getColor(2131099798);
            }
            case 2131232849: {
                return res.getColor(2131099799);
            }
            case 2131232850: {
                return res.getColor(2131099801);
            }
            case 2131232851: {
                return res.getColor(2131099803);
            }
            case 2131232853: {
                return res.getColor(2131099805);
            }
            case 2131232854: {
                return res.getColor(2131099806);
            }
            case 2131232855: {
                return res.getColor(2131099807);
            }
            case 2131232856: {
                return res.getColor(2131099808);
            }
            case 2131232857: {
                return res.getColor(2131099809);
            }
            case 2131232858: {
                return res.getColor(2131099810);
            }
            case 2131232859: {
                return res.getColor(2131099811);
            }
            case 2131232860: {
                return res.getColor(2131099813);
            }
            case 2131232861: {
                return res.getColor(2131099814);
            }
            case 2131232862: {
                return res.getColor(2131099816);
            }
            case 2131232863: {
                return res.getColor(2131099819);
            }
            case 2131232864: {
                return res.getColor(2131099818);
            }
        }
        return 0;
    }

    // Swatch drawable ids in display order.
    private List createColorIds() {
        // Holds 28 entries. Their order here, not their numeric order, sets the left-to-right
        // order of the swatches.
        ArrayList<Integer> ids;
        ids = new ArrayList<Integer>();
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

    /**
     * Builds one swatch cell. The cell's tag and the image's view id are both set to the swatch
     * id, and onClick relies on the image id to look up the color.
     */
    private View createSwatch(int colorId) {
        RelativeLayout view = (RelativeLayout)LayoutInflater.from(this.activity).inflate(2131493009, null);
        view.setTag(Integer.valueOf(colorId));
        ImageView image = (ImageView)view.findViewById(2131297581);
        image.setId(colorId);
        image.setImageResource(colorId);
        // The image and its frame are both forced to a swatchSize square, so every cell matches
        // the measured swatch.
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = this.swatchSize;
        params.height = this.swatchSize;
        image.setLayoutParams(params);
        image.setOnClickListener(this);
        FrameLayout frame = (FrameLayout)view.findViewById(2131296677);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)frame.findViewById(2131296677).getLayoutParams();
        params2.width = this.swatchSize;
        params2.height = this.swatchSize;
        frame.setLayoutParams(params2);
        // The second child marks the currently selected swatch.
        if (this.colorForResource(colorId) == this.color) {
            view.getChildAt(1).setVisibility(View.VISIBLE);
            this.selectedSwatch = image;
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so selected and unselected
            // cells stay the same size.
            view.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private void initViews() {
        // The bitmap is decoded only to read its width and is not kept, and every swatch is sized
        // to this width.
        Bitmap bmp = BitmapFactory.decodeResource(this.activity.getResources(), 2131232836);
        this.swatchSize = bmp.getWidth();
        System.gc();
        // Both buttons share this popup's onClick, which tells them apart from swatches by id.
        this.contentView.findViewById(2131296489).setOnClickListener(this);
        this.contentView.findViewById(2131297397).setOnClickListener(this);
        this.swatchRow = (LinearLayout)this.contentView.findViewById(2131297850);
        LinearLayout swatchBackground = (LinearLayout)this.contentView.findViewById(2131297852);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)swatchBackground.getLayoutParams();
        // The swatch strip starts ten swatches wide; for example, 60 px swatches give 600 px, and
        // setWideLayout can switch it to seventeen.
        params.width = this.swatchSize * 10;
        swatchBackground.setLayoutParams(params);
        this.colorIds = this.createColorIds();
        // Cells are added in list order. createSwatch also sets selectedSwatch when a cell matches
        // the starting color.
        for (int i = 0; i < this.colorIds.size(); ++i) {
            this.swatchRow.addView(this.createSwatch(((Integer)this.colorIds.get(i)).intValue()));
        }
        this.alphaSeekBar = (SeekBar)this.contentView.findViewById(2131297846);
        this.alphaSeekBar.setProgressDrawable(this.contentView.getResources().getDrawable(2131232809));
        // Progress and checked state are set before the listeners are attached, so building the
        // popup sends no alpha or shadow callbacks.
        this.alphaSeekBar.setProgress(this.alpha);
        this.alphaSeekBar.setOnSeekBarChangeListener(this);
        this.shadowToggle = (ToggleButton)this.contentView.findViewById(2131297872);
        this.shadowToggle.setChecked(this.shadow);
        this.shadowToggle.setOnCheckedChangeListener(this);
        TextView label = (TextView)this.contentView.findViewById(2131297874);
        DisplayMetrics screen = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        // Only the label's text size is copied, so the measurement ignores the label's
        // typeface.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(label.getTextSize());
        float textWidth = paint.measureText(this.activity.getResources().getString(2131822442));
        // The column is one swatch plus 10 dp. For example, a 60 px swatch at density 2.0 gives 80
        // px; a label measuring 90 px becomes 95 after the 5 px added inside the test, so the
        // column widens to 95.
        int width = (int)((float)this.swatchSize + screen.density * 10.0f);
        // Widen the column if the label text does not fit.
        if (width < (textWidth += 5.0f)) {
            width = (int)textWidth;
        }
        swatchBackground = (LinearLayout)this.contentView.findViewById(2131297873);
        params = (RelativeLayout.LayoutParams)swatchBackground.getLayoutParams();
        params.width = width;
        swatchBackground.setLayoutParams(params);
        // The toggle is sized as a square of one swatch to line up with the swatch cells.
        LinearLayout.LayoutParams paramsToggle = (LinearLayout.LayoutParams)this.shadowToggle.getLayoutParams();
        paramsToggle.width = this.swatchSize;
        paramsToggle.height = this.swatchSize;
        this.shadowToggle.setLayoutParams(paramsToggle);
        this.setContentView(this.contentView);
        // The transparent background lets only the inflated layout show.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(false);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The config values are copied before initViews, which uses the color to mark the starting
     * swatch and uses alpha and shadow to seed the slider and the toggle.
     */
    public TextSignColorPopup(Activity activity, TextSignConfig textSignConfig) {
        this.activity = activity;
        this.color = textSignConfig.color;
        this.alpha = textSignConfig.alpha;
        this.shadow = textSignConfig.shadow;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        this.contentView = inflater.inflate(2131493015, null);
        this.initViews();
    }
    /**
     * Resizes the swatch strip to 17 or 10 swatches wide, for example 1020 or 600 px with 60 px
     * swatches. Only the strip width changes; the cells stay as built.
     */
    public void setWideLayout(boolean isWide) {
        LinearLayout swatchBackground = (LinearLayout)this.contentView.findViewById(2131297852);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)swatchBackground.getLayoutParams();
        if (isWide) {
            params.width = this.swatchSize * 17;
        } else {
            params.width = this.swatchSize * 10;
        }
        swatchBackground.setLayoutParams(params);
    }

    /**
     * Until this is called every event is dropped, because each callback checks for null.
     */
    public void setSelectionListener(ColorPickerPopup.ColorPickerListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.selectionListener != null) {
            this.selectionListener.onShadowToggled(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Either button sends its own view id so the listener can tell them apart, along with the
        // current slider and toggle values. The popup closes even with no listener.
        if (v.getId() == 2131296489 || v.getId() == 2131297397) {
            if (this.selectionListener != null) {
                this.selectionListener.onConfirmed(v.getId(), this.alphaSeekBar.getProgress(), this.shadowToggle.isChecked());
            }
            this.dismiss();
        } else if (this.selectedSwatch == null) {
            // The tapped image's view id is its swatch id, so it maps straight to a color.
            this.color = this.colorForResource(v.getId());
            this.selectedSwatch = (ImageView)v;
            ((RelativeLayout)this.selectedSwatch.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
            if (this.selectionListener != null) {
                this.selectionListener.onColorSelected(this.color, this.shadowToggle.isChecked());
            }
        } else if (this.selectedSwatch.getId() != v.getId()) {
            ((RelativeLayout)this.selectedSwatch.getParent()).getChildAt(1).setVisibility(View.INVISIBLE);
            this.color = this.colorForResource(v.getId());
            this.selectedSwatch = (ImageView)v;
            ((RelativeLayout)this.selectedSwatch.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
            if (this.selectionListener != null) {
                this.selectionListener.onColorSelected(this.color, this.shadowToggle.isChecked());
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.selectionListener != null) {
            this.selectionListener.onAlphaChanged2(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final value again when the drag ends, so the listener gets the last progress
        // twice.
        if (this.selectionListener != null) {
            this.selectionListener.onAlphaChanged2(seekBar.getProgress());
        }
    }
}
