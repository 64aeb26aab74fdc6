/*
 * Builds and runs a popup for picking a text sign's background: a paint style, a layout, a colour
 * from a row of swatches, an alpha level and a shadow on/off toggle. The constructor copies the
 * starting values out of a TextSignConfig, inflates the content view and wires every control in
 * initViews. Clicks and slider moves update the popup's own fields and forward each change at once
 * to the BgChangeListener. Decide and Back both pass the final values to onConfirm and dismiss the
 * popup, and getConfig packs the current state into a new TextSignConfig. The listener is only set
 * after construction, so changes made while the constructor runs are not reported.
 */
package app.textsign.popup;

import android.app.Activity;
import android.content.Context;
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

import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.config.TextSignConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as click listener for the Decide and Back buttons and for every colour swatch, as the alpha
 * slider's listener and as the shadow toggle's listener; paint and layout buttons have their own
 * inner listeners.
 */
public class TextSignBgPopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Used for inflating layouts, reading resources and measuring the display.
     */
    private Activity activity;
    /**
     * Root of the popup's inflated layout; paint and layout buttons are looked up in it by the ids
     * held in paintId and layoutId.
     */
    private View contentView;

    /**
     * View id of the selected paint button, replaced by the config value in the constructor; it
     * picks the paint drawables and decides whether the shadow toggle is enabled.
     */
    private int paintId = R.id.text_sign_bg_paint;
    private int layoutId = R.id.text_sign_bg_layout;

    /**
     * Background colour as an ARGB int, compared against swatch colours to place the check mark.
     */
    private int color;
    /**
     * Only seeds the slider; the slider's progress is what gets reported and saved.
     */
    private int alpha;
    private boolean shadow;

    /**
     * Pixel width of one swatch bitmap, used as both width and height of each swatch, its check
     * overlay and the shadow toggle.
     */
    private int swatchSize;
    /**
     * Swatch drawable resource ids in on-screen order; each id also becomes the swatch ImageView's
     * view id.
     */
    private List swatchIds;
    /**
     * Swatch whose check overlay is showing; stays null until a swatch matches the colour or is
     * tapped.
     */
    private ImageView selectedColorView;
    
    /**
     * Stays null until setListener is called, and every callback is skipped while it is null.
     */
    private BgChangeListener listener;

    private LinearLayout colorRow;
    private SeekBar alphaSeekBar;
    private ToggleButton shadowToggle;

    /**
     * Receives each change as it happens and the final values when the popup is closed.
     */
    public interface BgChangeListener {
        /**
         * buttonId is the id of the button that closed the popup, so Decide and Back can be told
         * apart.
         */
        void onConfirm(int buttonId, int paintId, int layoutId, int color, int alpha, boolean shadow);
        void onLayoutChanged(int layoutId);
        /**
         * Sent when the colour, the paint or the shadow toggle changes, always with all three
         * current values.
         */
        void onColorChanged(int color, int paintId, boolean shadow);
        void onAlphaChanged(int alpha);
    }

    /**
     * Requires a config whose bgPaint and bgLayout are ids of buttons inside popup_textsign_bg,
     * because initViews looks them up and casts them to ImageView.
     */
    public TextSignBgPopup(Activity activity, TextSignConfig config) {
        this.activity = activity;

        // The config values replace the field defaults before any view is built.
        this.color = config.bgColor;
        this.alpha = config.bgAlpha;
        this.shadow = config.bgShadow;
        this.paintId = config.bgPaint;
        this.layoutId = config.bgLayout;

        // Inflated with no parent; the popup window hosts the view through setContentView in
        // initViews.
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflator.inflate(R.layout.popup_textsign_bg, null);
        // All listeners are attached here, before any BgChangeListener can be set.
        this.initViews();
    }

    /**
     * Maps a layout button id to its unselected drawable; the two listed ids get centre and right,
     * and text_sign_bg_layout or any other id gets left.
     */
    private int getLayoutOffDrawable(int id) {
        int resourceId = R.drawable.cc_textsignbg_layout_left_off;
        switch (id) {
            case R.id.editPreviewViewLayout2:
                resourceId = R.drawable.cc_textsignbg_layout_center_off;
                break;
            case R.id.editPreviewViewLayout3:
                resourceId = R.drawable.cc_textsignbg_layout_right_off;
                break;
        }
        return resourceId;
    }

    /**
     * Same mapping as getLayoutOffDrawable, but for the selected drawables.
     */
    private int getLayoutOnDrawable(int id) {
        int resourceId = R.drawable.cc_textsignbg_layout_left_on;
        switch (id) {
            case R.id.editPreviewViewLayout2:
                resourceId = R.drawable.cc_textsignbg_layout_center_on;
                break;
            case R.id.editPreviewViewLayout3:
                resourceId = R.drawable.cc_textsignbg_layout_right_on;
                break;
        }
        return resourceId;
    }

    /**
     * Maps a paint button id to its unselected drawable; an id with no case falls back to the
     * default drawable.
     */
    private int getPaintOffDrawable(int id) {
        int resourceId = R.drawable.cc_textsignbg_paint_default_off;
        switch (id) {
            case R.id.bottomTopHP:
                resourceId = R.drawable.cc_textsign_paint_blacklight_off;
                break;
            case R.id.leftRightHP:
                resourceId = R.drawable.cc_textsignbg_paint_used_off;
                break;
            case R.id.leftRightHP2:
                resourceId = R.drawable.cc_textsignbg_paint_blue_off;
                break;
            case R.id.rightLeftHP:
                resourceId = R.drawable.cc_textsignbg_paint_pink_off;
                break;
            case R.id.topBottomHP:
                resourceId = R.drawable.cc_textsignbg_paint_yellowgreen_off;
                break;
            case R.id.topBottomHP2:
                resourceId = R.drawable.cc_textsignbg_paint_white_off;
                break;
            case R.id.text_sign_bg_paint:
                resourceId = R.drawable.cc_textsignbg_paint_black_off;
                break;
        }
        return resourceId;
    }

    /**
     * Selected counterpart of getPaintOffDrawable, with the same ids and the same fallback.
     */
    private int getPaintOnDrawable(int id) {
        int resourceId = R.drawable.cc_textsignbg_paint_default_on;
        switch (id) {
            case R.id.bottomTopHP:
                resourceId = R.drawable.cc_textsign_paint_blacklight_on;
                break;
            case R.id.leftRightHP:
                resourceId = R.drawable.cc_textsignbg_paint_used_on;
                break;
            case R.id.leftRightHP2:
                resourceId = R.drawable.cc_textsignbg_paint_blue_on;
                break;
            case R.id.rightLeftHP:
                resourceId = R.drawable.cc_textsignbg_paint_pink_on;
                break;
            case R.id.topBottomHP:
                resourceId = R.drawable.cc_textsignbg_paint_yellowgreen_on;
                break;
            case R.id.topBottomHP2:
                resourceId = R.drawable.cc_textsignbg_paint_white_on;
                break;
            case R.id.text_sign_bg_paint:
                resourceId = R.drawable.cc_textsignbg_paint_black_on;
                break;
        }
        return resourceId;
    }

    // @formatter:off
    private int getSwatchColor(int swatchId) {
        // Stays 0 for an id with no case, which then only matches a colour value of 0.
        int swatchColor = 0;
        Resources res = this.activity.getResources();
        
        // Keys are swatch drawable ids, the same values createSwatchIds lists and createSwatchView
        // assigns as view ids, so a clicked view's id resolves straight to its colour resource.
        switch (swatchId) {
            case R.drawable.cc_text_color_031:
                swatchColor = res.getColor(R.color.cc_text_color_031, null);
                break;
            case R.drawable.cc_text_color_011:
                swatchColor = res.getColor(R.color.cc_text_color_011, null);
                break;
            case R.drawable.cc_text_color_038:
                swatchColor = res.getColor(R.color.cc_text_color_038, null);
                break;
            case R.drawable.cc_text_color_039:
                swatchColor = res.getColor(R.color.cc_text_color_039, null);
                break;
            case R.drawable.cc_text_color_102:
                swatchColor = res.getColor(R.color.cc_text_color_102, null);
                break;
            case R.drawable.cc_text_color_019:
                swatchColor = res.getColor(R.color.cc_text_color_019, null);
                break;
            case R.drawable.cc_text_color_036:
                swatchColor = res.getColor(R.color.cc_text_color_036, null);
                break;
            case R.drawable.cc_text_color_018:
                swatchColor = res.getColor(R.color.cc_text_color_018, null);
                break;
            case R.drawable.cc_text_color_017:
                swatchColor = res.getColor(R.color.cc_text_color_017, null);
                break;
            case R.drawable.cc_text_color_059:
                swatchColor = res.getColor(R.color.cc_text_color_059, null);
                break;
            case R.drawable.cc_text_color_043:
                swatchColor = res.getColor(R.color.cc_text_color_043, null);
                break;
            case R.drawable.cc_text_color_045:
                swatchColor = res.getColor(R.color.cc_text_color_045, null);
                break;
            case R.drawable.cc_text_color_040:
                swatchColor = res.getColor(R.color.cc_text_color_040, null);
                break;
            case R.drawable.cc_text_color_042:
                swatchColor = res.getColor(R.color.cc_text_color_042, null);
                break;
            case R.drawable.cc_text_color_046:
                swatchColor = res.getColor(R.color.cc_text_color_046, null);
                break;
            case R.drawable.cc_text_color_049:
                swatchColor = res.getColor(R.color.cc_text_color_049, null);
                break;
            case R.drawable.cc_text_color_050:
                swatchColor = res.getColor(R.color.cc_text_color_050, null);
                break;
            case R.drawable.cc_text_color_052:
                swatchColor = res.getColor(R.color.cc_text_color_052, null);
                break;
            case R.drawable.cc_text_color_054:
                swatchColor = res.getColor(R.color.cc_text_color_054, null);
                break;
            case R.drawable.cc_text_color_057:
                swatchColor = res.getColor(R.color.cc_text_color_057, null);
                break;
            case R.drawable.cc_text_color_060:
                swatchColor = res.getColor(R.color.cc_text_color_060, null);
                break;
            case R.drawable.cc_text_color_063:
                swatchColor = res.getColor(R.color.cc_text_color_063, null);
                break;
            case R.drawable.cc_text_color_064:
                swatchColor = res.getColor(R.color.cc_text_color_064, null);
                break;
            case R.drawable.cc_text_color_065:
                swatchColor = res.getColor(R.color.cc_text_color_065, null);
                break;
            case R.drawable.cc_text_color_066:
                swatchColor = res.getColor(R.color.cc_text_color_066, null);
                break;
            case R.drawable.cc_text_color_069:
                swatchColor = res.getColor(R.color.cc_text_color_069, null);
                break;
            case R.drawable.cc_text_color_070:
                swatchColor = res.getColor(R.color.cc_text_color_070, null);
                break;
            case R.drawable.cc_text_color_080:
                swatchColor = res.getColor(R.color.cc_text_color_080, null);
                break;
            case R.drawable.cc_text_color_079:
                swatchColor = res.getColor(R.color.cc_text_color_079, null);
                break;
        }
        return swatchColor;
    }
    // @formatter:on

    private List createSwatchIds() {
        // Raw List holding boxed Integers; initViews unboxes each one with a cast, and the order
        // here is the order the swatches appear in the row.
        List ids = new ArrayList();

        ids.add(R.drawable.cc_text_color_046);
        ids.add(R.drawable.cc_text_color_080);
        ids.add(R.drawable.cc_text_color_018);
        ids.add(R.drawable.cc_text_color_011);
        ids.add(R.drawable.cc_text_color_040);
        ids.add(R.drawable.cc_text_color_038);
        ids.add(R.drawable.cc_text_color_043);
        ids.add(R.drawable.cc_text_color_102);
        ids.add(R.drawable.cc_text_color_036);
        ids.add(R.drawable.cc_text_color_049);
        ids.add(R.drawable.cc_text_color_057);
        ids.add(R.drawable.cc_text_color_050);
        ids.add(R.drawable.cc_text_color_052);
        ids.add(R.drawable.cc_text_color_065);
        ids.add(R.drawable.cc_text_color_060);
        ids.add(R.drawable.cc_text_color_039);
        ids.add(R.drawable.cc_text_color_064);
        ids.add(R.drawable.cc_text_color_054);
        ids.add(R.drawable.cc_text_color_070);
        ids.add(R.drawable.cc_text_color_042);
        ids.add(R.drawable.cc_text_color_019);
        ids.add(R.drawable.cc_text_color_017);
        ids.add(R.drawable.cc_text_color_059);
        ids.add(R.drawable.cc_text_color_066);
        ids.add(R.drawable.cc_text_color_079);
        ids.add(R.drawable.cc_text_color_063);
        ids.add(R.drawable.cc_text_color_069);
        ids.add(R.drawable.cc_text_color_045);
        ids.add(R.drawable.cc_text_color_031);

        return ids;
    }

    /**
     * Inflates one swatch cell: the colour ImageView plus a check overlay, which this class
     * reaches as child index 1 of the cell.
     */
    private View createSwatchView(int id) {
        RelativeLayout swatchLayout = (RelativeLayout) LayoutInflater.from(this.activity).inflate(R.layout.popup_textsign_bg_row, null);
        // The cell is tagged with the drawable id as well, though only the ImageView's id is read
        // back in onClick.
        swatchLayout.setTag(id);
        
        ImageView colorView = (ImageView) swatchLayout.findViewById(R.id.TextSignBgPopup_ColorButton);
        // The ImageView's view id becomes the drawable id, which is how onClick later finds the
        // colour for a tapped swatch.
        colorView.setId(id);
        colorView.setImageResource(id);

        // Forces the swatch to the bitmap's own pixel size, measured once in initViews.
        ViewGroup.LayoutParams layoutParams = colorView.getLayoutParams();
        layoutParams.width = this.swatchSize;
        layoutParams.height = this.swatchSize;
        colorView.setLayoutParams(layoutParams);
        colorView.setOnClickListener(this);
        
        // The check overlay is sized to match the swatch so it covers the colour square exactly.
        FrameLayout checkFrame = (FrameLayout) swatchLayout.findViewById(R.id.TextSignBgPopup_Check);
        
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) checkFrame.findViewById(R.id.TextSignBgPopup_Check).getLayoutParams();
        layoutParams2.width = this.swatchSize;
        layoutParams2.height = this.swatchSize;
        checkFrame.setLayoutParams(layoutParams2);

        // The check is shown on a swatch whose resolved colour equals the starting colour, and
        // that swatch is remembered as the selection.
        if (getSwatchColor(id) == this.color) {
            swatchLayout.getChildAt(1).setVisibility(View.VISIBLE);
            this.selectedColorView = colorView;
        }
        else {
            swatchLayout.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        return swatchLayout;
    }

    /**
     * Runs once from the constructor; swatchSize must be set before the swatch cells are built
     * because createSwatchView reads it.
     */
    private void initViews() {
        // Decodes one swatch bitmap only to learn its width, then drops the reference.
        Bitmap bm = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.cc_text_color_011);
        this.swatchSize = bm.getWidth();
        bm = null;
        System.gc();
        
        // opt_color and opt_reset are handled by this class's onClick, which confirms and
        // dismisses.
        this.contentView.findViewById(R.id.opt_color).setOnClickListener(this);
        this.contentView.findViewById(R.id.opt_reset).setOnClickListener(this);

        // Each paint button gets its own PaletteClickListener instance; all of them share the
        // outer fields.
        this.contentView.findViewById(R.id.text_sign_bg_paint).setOnClickListener(new PaletteClickListener());
        this.contentView.findViewById(R.id.leftRightHP2).setOnClickListener(new PaletteClickListener());
        this.contentView.findViewById(R.id.topBottomHP2).setOnClickListener(new PaletteClickListener());
        this.contentView.findViewById(R.id.rightLeftHP).setOnClickListener(new PaletteClickListener());
        this.contentView.findViewById(R.id.leftRightHP).setOnClickListener(new PaletteClickListener());
        this.contentView.findViewById(R.id.topBottomHP).setOnClickListener(new PaletteClickListener());
        this.contentView.findViewById(R.id.bottomTopHP).setOnClickListener(new PaletteClickListener());

        // The three layout buttons form a one-of-three selection handled by LayoutClickListener.
        this.contentView.findViewById(R.id.text_sign_bg_layout).setOnClickListener(new LayoutClickListener());
        this.contentView.findViewById(R.id.editPreviewViewLayout2).setOnClickListener(new LayoutClickListener());
        this.contentView.findViewById(R.id.editPreviewViewLayout3).setOnClickListener(new LayoutClickListener());

        ((ImageView) this.contentView.findViewById(this.layoutId)).setImageResource(getLayoutOnDrawable(this.layoutId));
        ((ImageView) this.contentView.findViewById(this.paintId)).setImageResource(getPaintOnDrawable(this.paintId));

        // Row that receives the swatch cells, one per entry in swatchIds.
        this.colorRow = (LinearLayout) this.contentView.findViewById(R.id.TextSignBgPopup_ColorRow);

        this.swatchIds = createSwatchIds();

        // Cells are appended in list order; createSwatchView also sets selectedColorView when a
        // swatch matches the colour.
        for (int i = 0; i < this.swatchIds.size(); i++) {
            View swatchView = createSwatchView((Integer) this.swatchIds.get(i));
            this.colorRow.addView(swatchView);
        }

        // The slider's progress is the alpha value; the starting progress comes from the config.
        this.alphaSeekBar = (SeekBar) this.contentView.findViewById(R.id.TextSignBgPopup_AlphaSeekBar);
        this.alphaSeekBar.setProgressDrawable(this.contentView.getResources().getDrawable(R.drawable.cc_textsign_bg_alpha));
        
        // Set before the listener is attached, so this starting value is not reported.
        this.alphaSeekBar.setProgress(this.alpha);
        this.alphaSeekBar.setOnSeekBarChangeListener(this);

        this.shadowToggle = (ToggleButton) this.contentView.findViewById(R.id.TextSignBgPopup_ShadowToggle);

        // The saved shadow state is applied first; the rule below may then clear it.
        this.shadowToggle.setChecked(this.shadow);
        this.shadowToggle.setOnCheckedChangeListener(this);

        // Shadow is allowed only with the text_sign_bg_paint paint and a colour other than
        // cc_text_color_095; otherwise the toggle is unchecked, locked and shown with the disabled
        // drawable. The same rule is repeated after every colour or paint change.
        if (this.paintId != R.id.text_sign_bg_paint || this.color == this.activity.getResources().getColor(R.color.cc_text_color_095)) {
            this.shadowToggle.setChecked(false);
            this.shadowToggle.setClickable(false);
            this.shadowToggle.setBackgroundResource(R.drawable.cc_textsignbg_shadow_off_disable);
        }
        else {
            this.shadowToggle.setClickable(true);
            this.shadowToggle.setBackgroundResource(R.drawable.cc_textsignbg_shadow_button);
        }

        // Works out the width of the column holding the colour label, so that the label text fits.
        TextView colorTextView = (TextView) this.contentView.findViewById(R.id.TextSignBgPopup_ColorText);
        DisplayMetrics metric = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metric);

        // Measures the label string at the TextView's own text size, in pixels, plus 5 px of
        // margin.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(colorTextView.getTextSize());
        float fontPx = paint.measureText(this.activity.getResources().getString(R.string.palette_text_color_change));
        float minWidth = fontPx + 5.0f;

        // Base width is the swatch plus 10 dp; for example a 60 px swatch at density 2.0 gives 80,
        // and if the text measures 90 px the minimum of 95 wins.
        int width = (int) (this.swatchSize + (10.0f * metric.density));
        if (width < minWidth) {
            width = (int) minWidth;
        }

        // The computed width is applied to the parent column, which sits inside a RelativeLayout.
        LinearLayout parent = (LinearLayout) this.contentView.findViewById(R.id.TextSignBgPopup_ParentCase);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();
        layoutParams.width = width;
        parent.setLayoutParams(layoutParams);
        
        // The shadow toggle is made square at swatch size so it lines up with the swatches.
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) this.shadowToggle.getLayoutParams();
        layoutParams2.width = layoutParams2.height = this.swatchSize;
        this.shadowToggle.setLayoutParams(layoutParams2);
        
        // Full-width, content-height popup with a transparent background.
        this.setContentView(this.contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-focusable popup does not take focus from the activity underneath.
        this.setFocusable(false);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Called for both user taps and programmatic setChecked calls once the listener is attached.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // A colour of cc_text_color_095 suppresses the callback, matching the rule that disables
        // the shadow for that colour.
        if (this.listener != null && this.color != this.activity.getResources().getColor(R.color.cc_text_color_095)) {
            listener.onColorChanged(this.color, this.paintId, this.shadowToggle.isChecked());
        }
    }

    /**
     * Swatch taps fall into three cases: nothing selected yet, a different swatch, or the swatch
     * already selected, which does nothing.
     */
    @Override
    public void onClick(View v) {
        // For a swatch this id is its drawable id, as assigned in createSwatchView.
        int id = v.getId();
        
        // Decide and Back both confirm and dismiss. The clicked id is passed as buttonId so the
        // listener can tell them apart. Every other view routed here is treated as a swatch
        // ImageView.
        if (id == R.id.opt_color || id == R.id.opt_reset) {
            if (this.listener != null) {
                this.listener.onConfirm(v.getId(), this.paintId, this.layoutId, this.color, this.alphaSeekBar.getProgress(), this.shadowToggle.isChecked());
            }
            this.dismiss();
        }
        else  if (this.selectedColorView == null){
            // First selection when no swatch matched the starting colour: there is no previous
            // check to hide.
            this.color = this.getSwatchColor(v.getId());
            this.selectedColorView = (ImageView) v;
            ((RelativeLayout) this.selectedColorView.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
            if (this.listener != null) {
                if (this.paintId != R.id.text_sign_bg_paint || this.color == this.activity.getResources().getColor(R.color.cc_text_color_095)) {
                    this.shadowToggle.setChecked(false);
                    this.shadowToggle.setClickable(false);
                    this.shadowToggle.setBackgroundResource(R.drawable.cc_textsignbg_shadow_off_disable);
                }
                else {
                    this.shadowToggle.setClickable(true);
                    this.shadowToggle.setBackgroundResource(R.drawable.cc_textsignbg_shadow_button);
                }
                this.listener.onColorChanged(this.color, this.paintId, this.shadowToggle.isChecked());
            }
        }else if (this.selectedColorView.getId() != v.getId()) {
            ((RelativeLayout) this.selectedColorView.getParent()).getChildAt(1).setVisibility(View.INVISIBLE);
            // Hides the old check before moving the selection, so only one swatch shows a check.
            this.color = this.getSwatchColor(v.getId());
            this.selectedColorView = (ImageView) v;
            ((RelativeLayout) this.selectedColorView.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
            if (this.listener != null) {
                if (this.paintId != R.id.text_sign_bg_paint || this.color == this.activity.getResources().getColor(R.color.cc_text_color_095)) {
                    this.shadowToggle.setChecked(false);
                    this.shadowToggle.setClickable(false);
                    this.shadowToggle.setBackgroundResource(R.drawable.cc_textsignbg_shadow_off_disable);
                }
                else {
                    this.shadowToggle.setClickable(true);
                    this.shadowToggle.setBackgroundResource(R.drawable.cc_textsignbg_shadow_button);
                }
                this.listener.onColorChanged(this.color, this.paintId, this.shadowToggle.isChecked());
            }
        }
    }

    /**
     * Reports every progress change, including programmatic ones, once a listener is set.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The slider's progress is passed through unchanged as the alpha.
        if (listener != null) {
            listener.onAlphaChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The final value is sent again when the drag ends, after the per-step reports from
     * onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onAlphaChanged(seekBar.getProgress());
        }
    }
    
    /**
     * Handles the paint buttons as a one-of-many selection keyed by paintId.
     */
    class PaletteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            ImageView imageView = (ImageView) v;
            // Tapping the selected paint does nothing, and no callback is sent.
            if (paintId == id) {
                return;
            }
            
            // The previous button is switched to its unselected drawable before paintId moves on,
            // since the lookup uses the old id.
            ImageView current = (ImageView) contentView.findViewById(paintId);
            current.setImageResource(getPaintOffDrawable(paintId));
            
            paintId = id;
            imageView.setImageResource(getPaintOnDrawable(paintId));
            
            // The listener hears about the new paint before the shadow rule runs, so the shadow
            // value it gets is the toggle's state before any reset below.
            if (listener != null) {
                listener.onColorChanged(color, paintId, shadowToggle.isChecked());
            }
            // Unlike a colour change, the toggle is updated here even when no listener is set.
            if (paintId != R.id.text_sign_bg_paint || color == activity.getResources().getColor(R.color.cc_text_color_095)) {
                shadowToggle.setChecked(false);
                shadowToggle.setClickable(false);
                shadowToggle.setBackgroundResource(R.drawable.cc_textsignbg_shadow_off_disable);
            }
            else {
                shadowToggle.setClickable(true);
                shadowToggle.setBackgroundResource(R.drawable.cc_textsignbg_shadow_button);
            }
        }
    }
        
    /**
     * Handles the three layout buttons as a one-of-three selection keyed by layoutId.
     */
    class LayoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            ImageView img = (ImageView) v;
            
            // A tap on the current layout is ignored.
            if (layoutId == id) {
                return;
            }
            
            // Turns off the old button using the old layoutId, then selects the tapped one.
            ImageView current = (ImageView) contentView.findViewById(layoutId);
            current.setImageResource(getLayoutOffDrawable(layoutId));
            
            layoutId = id;
            img.setImageResource(getLayoutOnDrawable(layoutId));
            
            if (listener != null) {
                listener.onLayoutChanged(layoutId);
            }
        }
    }
    
    /**
     * Returns a new config built from the current selection; alpha and shadow are read from the
     * widgets rather than from stored fields.
     */
    public TextSignConfig getConfig() {
        TextSignConfig config = new TextSignConfig();
        config.bgPaint = this.paintId;
        config.bgLayout = this.layoutId;
        config.bgColor = this.color;
        config.bgAlpha = this.alphaSeekBar.getProgress();
        config.bgShadow = this.shadowToggle.isChecked();
        return config;
    }

    /**
     * Replaces any earlier listener; passing null turns off every callback.
     */
    public void setListener(BgChangeListener listener) {
        this.listener = listener;
    }
}
