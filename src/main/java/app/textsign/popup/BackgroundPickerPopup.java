/*
 * Builds and runs a popup for choosing a text-sign background: a paint style, a layout, a color
 * from a fixed palette, an alpha level and a shadow flag. The constructor copies the starting
 * values from the config, inflates the layout and calls setUp, which wires the listeners, marks
 * the current choices and sizes the controls. Each user change updates the shared fields bgColor,
 * selectedPaintId and selectedLayoutId. When a listener has been set through setListener, the
 * change is reported at once through onColorChanged, onLayoutChanged or onAlphaChanged. The two
 * titlebar buttons report the whole state through onConfirm and close the popup. The shadow toggle
 * is enabled only while the text_sign_bg_paint style is selected and the color is not the justify
 * color, and this rule is applied again after each paint or color change.
 */
package app.textsign.popup;

import android.app.Activity;
import android.content.Context;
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

import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.config.TextSignConfig;

import java.util.ArrayList;
import java.util.List;

public class BackgroundPickerPopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Used for resources, inflation and display metrics, so it must stay valid for as long as the
     * popup is in use.
     */
    private Activity activity;
    private View contentView;
    /**
     * Stays null until setListener is called, so every notification is guarded and silently
     * skipped before then; during construction nothing is reported.
     */
    private TextSignBgPopup.BgChangeListener listener;

    /**
     * bgColor holds a resolved color int from getColorForId, not a drawable or resource id, and is
     * compared with resource colors by value; bgAlpha is only the seek bar's starting progress,
     * and later alpha values are read from the seek bar itself.
     */
    private int bgColor, bgAlpha;
    private boolean bgShadow;

    /**
     * Both ids are view ids in the inflated layout and are also the values reported to the
     * listener; the constructor overwrites these defaults with the config values.
     */
    private int selectedPaintId = R.id.text_sign_bg_paint;
    private int selectedLayoutId = R.id.text_sign_bg_layout;

    /**
     * The palette image currently highlighted; it stays null if no palette entry matched the
     * starting bgColor.
     */
    private ImageView selectedView;
    private LinearLayout colorContainer;
    private SeekBar alphaSeekBar;
    private ToggleButton shadowToggle;

    private List colorIds;
    private int iconSize;
    /**
     * Computed in setUp and reused by adjustWidth to subtract the shadow label column from the
     * palette width.
     */
    private int labelWidth = 0;

    /**
     * Handles the paint-style image buttons; one instance is attached to each button, and all of
     * them share the outer fields.
     */
    class PaintSelector implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            int selectedId = v.getId();
            ImageView imageView = (ImageView) v;
            // Tapping the already selected paint does nothing, so no duplicate notification is
            // sent.
            if (selectedPaintId != selectedId) {
                ((ImageView) contentView.findViewById(selectedPaintId)).setImageResource(getPaintIcon(selectedPaintId));
                selectedPaintId = selectedId;
                imageView.setImageResource(getSelectedPaintIcon(selectedPaintId));
                // The shadow flag sent here is the toggle state from before the rule below runs.
                // If the rule then unchecks the toggle, onCheckedChanged fires and may report a
                // second time with shadow false.
                if (listener != null)
                    listener.onColorChanged(bgColor, selectedPaintId, shadowToggle.isChecked());
                if (selectedPaintId == R.id.text_sign_bg_paint && (bgColor != activity.getResources().getColor(R.color.color_justify))) {
                    shadowToggle.setClickable(true);
                    shadowToggle.setBackgroundResource(R.drawable.shadowbtn);
                } else {
                    shadowToggle.setChecked(false);
                    shadowToggle.setClickable(false);
                    shadowToggle.setBackgroundResource(R.drawable.shadowbtn_selected);
                }

            }
        }
    }

    /**
     * Handles the layout image buttons the same way as PaintSelector, except that it reports
     * through onLayoutChanged and has no effect on the shadow toggle.
     */
    class LayoutSelector implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            int selectedId = v.getId();
            ImageView imageView = (ImageView) v;
            if (selectedLayoutId != selectedId) {
                ((ImageView) contentView.findViewById(selectedLayoutId)).setImageResource(getLayoutIcon(selectedLayoutId));
                selectedLayoutId = selectedId;
                imageView.setImageResource(getSelectedLayoutIcon(selectedLayoutId));
                if (listener != null)
                    listener.onLayoutChanged(selectedLayoutId);
            }
        }
    }

    /**
     * Maps a layout view id to its normal icon; any id other than layouts 2 and 3, including
     * text_sign_bg_layout, falls through to the first layout icon.
     */
    private int getLayoutIcon(int layoutId) {
        switch (layoutId) {
            case R.id.editPreviewViewLayout2:
                return R.drawable.bg_layout2;
            case R.id.editPreviewViewLayout3:
                return R.drawable.bg_layout3;
            default:
                return R.drawable.bg_layout1;
        }
    }

    private int getSelectedLayoutIcon(int layoutId) {
        switch (layoutId) {
            case R.id.editPreviewViewLayout2:
                return R.drawable.bg_layout2_selected;
            case R.id.editPreviewViewLayout3:
                return R.drawable.bg_layout3_selected;
            default:
                return R.drawable.bg_layout1_selected;
        }
    }

    /**
     * Maps a paint view id to its normal icon. An id that is not one of the seven listed paints
     * gets the paint8 icon instead of failing.
     */
    private int getPaintIcon(int paintId) {
        switch (paintId) {
            case R.id.bottomTopHP:
                return R.drawable.textsignbg_paint1;
            case R.id.leftRightHP:
                return R.drawable.textsignbg_paint2;
            case R.id.leftRightHP2:
                return R.drawable.textsignbg_paint3;
            case R.id.rightLeftHP:
                return R.drawable.textsignbg_paint4;
            case R.id.topBottomHP:
                return R.drawable.textsignbg_paint5;
            case R.id.topBottomHP2:
                return R.drawable.textsignbg_paint6;
            case R.id.text_sign_bg_paint:
                return R.drawable.textsignbg_paint7;
            default:
                return R.drawable.textsignbg_paint8;
        }
    }

    private int getSelectedPaintIcon(int paintId) {
        switch (paintId) {
            case R.id.bottomTopHP:
                return R.drawable.textsignbg_paint1_selected;
            case R.id.leftRightHP:
                return R.drawable.textsignbg_paint2_selected;
            case R.id.leftRightHP2:
                return R.drawable.textsignbg_paint3_selected;
            case R.id.rightLeftHP:
                return R.drawable.textsignbg_paint4_selected;
            case R.id.topBottomHP:
                return R.drawable.textsignbg_paint5_selected;
            case R.id.topBottomHP2:
                return R.drawable.textsignbg_paint6_selected;
            case R.id.text_sign_bg_paint:
                return R.drawable.textsignbg_paint7_selected;
            default:
                return R.drawable.textsignbg_paint8_selected;
        }
    }

    /**
     * Turns a palette drawable id into the color it represents. The view ids of palette images
     * equal these drawable ids, so a clicked view's id can be passed straight in. Unknown ids
     * return 0, which then becomes bgColor.
     */
    private int getColorForId(int drawableId) {
        Resources res = activity.getResources();
        switch (drawableId) {
            case R.drawable.textsignbg_font1:
                return res.getColor(R.color.stampsign_fontcolor1);
            case R.drawable.textsignbg_font2:
                return res.getColor(R.color.stampsign_fontcolor5);
            case R.drawable.textsignbg_font3:
                return res.getColor(R.color.stampsign_fontcolor7);
            case R.drawable.textsignbg_font4:
                return res.getColor(R.color.stampsign_fontcolor15);
            case R.drawable.textsignbg_font5:
                return res.getColor(R.color.stampsign_fontcolor9);
            case R.drawable.textsignbg_font6:
                return res.getColor(R.color.stampsign_fontcolor10);
            case R.drawable.textsignbg_font7:
                return res.getColor(R.color.stampsign_fontcolor11);
            case R.drawable.textsignbg_font8:
                return res.getColor(R.color.stampsign_fontcolor14);
            case R.drawable.textsignbg_font9:
                return res.getColor(R.color.stampsign_fontcolor13);
            case R.drawable.textsignbg_font10:
                return res.getColor(R.color.stampsign_fontcolor20);
            case R.drawable.textsignbg_font11:
                return res.getColor(R.color.stampsign_fontcolor21);
            case R.drawable.textsignbg_font12:
                return res.getColor(R.color.stampsign_fontcolor24);
            case R.drawable.textsignbg_font13:
                return res.getColor(R.color.stampsign_fontcolor26);
            case R.drawable.textsignbg_font14:
                return res.getColor(R.color.stampsign_fontcolor27);
            case R.drawable.textsignbg_font15:
                return res.getColor(R.color.stampsign_fontcolor29);
            case R.drawable.textsignbg_font16:
                return res.getColor(R.color.stampsign_fontcolor31);
            case R.drawable.textsignbg_font17:
                return res.getColor(R.color.color_justify);
            case R.drawable.textsignbg_font18:
                return res.getColor(R.color.stampsign_fontcolor33);
            case R.drawable.textsignbg_font19:
                return res.getColor(R.color.stampsign_fontcolor34);
            case R.drawable.textsignbg_font20:
                return res.getColor(R.color.stampsign_fontcolor35);
            case R.drawable.textsignbg_font21:
                return res.getColor(R.color.stampsign_fontcolor36);
            case R.drawable.textsignbg_font22:
                return res.getColor(R.color.stampsign_fontcolor37);
            case R.drawable.textsignbg_font23:
                return res.getColor(R.color.stampsign_fontcolor40);
            case R.drawable.textsignbg_font24:
                return res.getColor(R.color.stampsign_fontcolor41);
            case R.drawable.textsignbg_font25:
                return res.getColor(R.color.stampsign_fontcolor43);
            case R.drawable.textsignbg_font26:
                return res.getColor(R.color.stampsign_fontcolor46);
            case R.drawable.textsignbg_font27:
                return res.getColor(R.color.stampsign_fontcolor45);
            case R.drawable.textsignbg_font28:
                return res.getColor(R.color.stampsign_fontcolor2);
            case R.drawable.textsignbg_font29:
                return res.getColor(R.color.stampsign_fontcolor3);
            default:
                return 0;
        }
    }

    /**
     * The insertion order is the order of the swatches in the palette row, and it differs from the
     * numeric order of the drawables; each entry must have a case in getColorForId.
     */
    private List getColorIds() {
        List ids = new ArrayList();

        ids.add(R.drawable.textsignbg_font17);
        ids.add(R.drawable.textsignbg_font27);
        ids.add(R.drawable.textsignbg_font10);
        ids.add(R.drawable.textsignbg_font2);
        ids.add(R.drawable.textsignbg_font8);
        ids.add(R.drawable.textsignbg_font6);
        ids.add(R.drawable.textsignbg_font9);
        ids.add(R.drawable.textsignbg_font28);
        ids.add(R.drawable.textsignbg_font5);
        ids.add(R.drawable.textsignbg_font19);
        ids.add(R.drawable.textsignbg_font23);
        ids.add(R.drawable.textsignbg_font20);
        ids.add(R.drawable.textsignbg_font21);
        ids.add(R.drawable.textsignbg_font13);
        ids.add(R.drawable.textsignbg_font24);
        ids.add(R.drawable.textsignbg_font7);
        ids.add(R.drawable.textsignbg_font12);
        ids.add(R.drawable.textsignbg_font22);
        ids.add(R.drawable.textsignbg_font26);
        ids.add(R.drawable.textsignbg_font16);
        ids.add(R.drawable.textsignbg_font3);
        ids.add(R.drawable.textsignbg_font1);
        ids.add(R.drawable.textsignbg_font25);
        ids.add(R.drawable.textsignbg_font14);
        ids.add(R.drawable.textsignbg_font29);
        ids.add(R.drawable.textsignbg_font11);
        ids.add(R.drawable.textsignbg_font15);
        ids.add(R.drawable.textsignbg_font18);
        ids.add(R.drawable.textsignbg_font4);

        return ids;

    }

    /**
     * Inflates one palette cell: the image shows the swatch drawable, and the cell's second child
     * is the selection marker.
     */
    private View createColorItem(int colorId) {
        RelativeLayout container = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.textsignbg_coloritem, null);
        // The container is tagged with the drawable id, boxed as an Integer.
        container.setTag((Integer) colorId);
        //color image
        ImageView imageView = (ImageView) container.findViewById(R.id.item);
        // Giving the image the drawable id as its view id is what lets onClick recover the color
        // from v.getId().
        imageView.setId(colorId);
        imageView.setImageResource(colorId);

        ViewGroup.LayoutParams params1 = imageView.getLayoutParams();
        params1.height = params1.width = iconSize;
        imageView.setLayoutParams(params1);

        // Palette clicks go to the popup's own onClick, which treats every id other than the two
        // titlebar buttons as a color swatch.
        imageView.setOnClickListener(this);

        //frame size
        FrameLayout frame = (FrameLayout) container.findViewById(R.id.frameLayout);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) frame.findViewById(R.id.frameLayout).getLayoutParams();
        params2.width = params2.height = iconSize;
        frame.setLayoutParams(params2);

        // The swatch whose resolved color equals the starting bgColor shows its marker and becomes
        // selectedView. If several swatches match, the last one built ends up stored.
        if (getColorForId(colorId) == bgColor) {
            // getChildAt(1) relies on the marker being the second child of the inflated item
            // layout.
            container.getChildAt(1).setVisibility(View.VISIBLE);
            selectedView = imageView;
        } else container.getChildAt(1).setVisibility(View.INVISIBLE);

        return container;
    }

    /**
     * Must run after the fields are loaded from the config, since the initial highlights, seek bar
     * progress and shadow state all read them.
     */
    private void setUp() {

        // iconSize is the decoded pixel width of one swatch bitmap and serves as the common edge
        // length for swatches, frames and the shadow toggle; the bitmap itself is not kept.
        iconSize = BitmapFactory.decodeResource(activity.getResources(), R.drawable.textsignbg_font1).getWidth();
        System.gc();

        //titlebar
        contentView.findViewById(R.id.opt_reset).setOnClickListener(this);
        contentView.findViewById(R.id.opt_color).setOnClickListener(this);

        //paints
        contentView.findViewById(R.id.text_sign_bg_paint).setOnClickListener(new PaintSelector());
        contentView.findViewById(R.id.leftRightHP2).setOnClickListener(new PaintSelector());
        contentView.findViewById(R.id.topBottomHP2).setOnClickListener(new PaintSelector());
        contentView.findViewById(R.id.leftRightHP).setOnClickListener(new PaintSelector());
        contentView.findViewById(R.id.rightLeftHP).setOnClickListener(new PaintSelector());
        contentView.findViewById(R.id.topBottomHP).setOnClickListener(new PaintSelector());
        contentView.findViewById(R.id.bottomTopHP).setOnClickListener(new PaintSelector());

        //layouts
        contentView.findViewById(R.id.text_sign_bg_layout).setOnClickListener(new LayoutSelector());
        contentView.findViewById(R.id.editPreviewViewLayout2).setOnClickListener(new LayoutSelector());
        contentView.findViewById(R.id.editPreviewViewLayout3).setOnClickListener(new LayoutSelector());

        ((ImageView) contentView.findViewById(selectedLayoutId)).setImageResource(getSelectedLayoutIcon(selectedLayoutId));
        ((ImageView) contentView.findViewById(selectedPaintId)).setImageResource(getSelectedPaintIcon(selectedPaintId));

        //colors
        colorContainer = (LinearLayout) contentView.findViewById(R.id.colorContainer);
        colorIds = getColorIds();
        // Building the swatches also sets selectedView as a side effect of createColorItem.
        for (int i = 0; i < colorIds.size(); i++)
            colorContainer.addView(createColorItem(((Integer) colorIds.get(i)).intValue()));

        //alpha
        alphaSeekBar = (SeekBar) contentView.findViewById(R.id.alphaSeekBar);
        alphaSeekBar.setProgressDrawable(contentView.getResources().getDrawable(R.drawable.seekbar_style_2));
        alphaSeekBar.setProgress(bgAlpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        //Shadow
        shadowToggle = (ToggleButton) contentView.findViewById(R.id.shadowOn);
        shadowToggle.setChecked(bgShadow);

        // The change listener is attached before the shadow rule below, so the setChecked(false)
        // there also calls onCheckedChanged; listener is still null at this point, so nothing is
        // reported.
        shadowToggle.setOnCheckedChangeListener(this);

        // shadow can only be used with this paint and a color other than the justify color
        if (selectedPaintId == R.id.text_sign_bg_paint && bgColor != activity.getResources().getColor(R.color.color_justify)) {

            shadowToggle.setClickable(true);
            shadowToggle.setBackgroundResource(R.drawable.shadowbtn);

        } else {

            shadowToggle.setChecked(false);
            shadowToggle.setClickable(false);
            shadowToggle.setBackgroundResource(R.drawable.shadowbtn_selected);

        }
        //set label's width
        TextView labelTextView = (TextView) contentView.findViewById(R.id.labelTextView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(labelTextView.getTextSize());
        // The 5 pixels are extra room added to the measured width of the shadow label text.
        float textWidth = paint.measureText(activity.getResources().getString(R.string.string_textsignbg_shadow)) + 5;

        // The label column is the icon size plus 10 dp, widened to the text width if the text is
        // longer. For example, iconSize 90 at density 2 gives 110, and text measuring 120 plus 5
        // gives 125, so labelWidth is 125.
        labelWidth = (int) (iconSize + (10 * displayMetrics.density));
        if (labelWidth < textWidth)
            labelWidth = (int) textWidth;

        LinearLayout label = (LinearLayout) contentView.findViewById(R.id.shadowLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) label.getLayoutParams();
        params.width = labelWidth;
        label.setLayoutParams(params);

        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) shadowToggle.getLayoutParams();
        params1.height = params1.width = iconSize;
        shadowToggle.setLayoutParams(params1);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A non-focusable popup leaves input focus with the underlying window.
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Config values are copied into fields first, because setUp reads them while it builds the
     * views.
     */
    public BackgroundPickerPopup(Activity activity, TextSignConfig config) {
        super();

        this.activity = activity;
        bgColor = config.bgColor;
        bgAlpha = config.bgAlpha;
        bgShadow = config.bgShadow;
        selectedPaintId = config.bgPaint;
        selectedLayoutId = config.bgLayout;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.textsignbg_popup, null);
        setUp();
    }

    /**
     * Sizes the palette row to half of the chosen screen side, minus the label column and 5 dp.
     * For example, on a 1080x1920 screen at density 3 with labelWidth 150, landscape gives 1920/2
     * - 150 - 15 = 795 and portrait gives 540 - 150 - 15 = 375.
     */
    public void adjustWidth(boolean landscape) {
        LinearLayout colorLayout = (LinearLayout) contentView.findViewById(R.id.colorLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorLayout.getLayoutParams();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // landscape uses the longer screen side, otherwise the shorter one
        int screenWidth;
        // The orientation flag selects the longer or the shorter side, whichever way the display
        // metrics currently report width and height.
        if (landscape)
            screenWidth = (displayMetrics.widthPixels <= displayMetrics.heightPixels) ? displayMetrics.heightPixels : displayMetrics.widthPixels;
        else
            screenWidth = (displayMetrics.widthPixels >= displayMetrics.heightPixels) ? displayMetrics.heightPixels : displayMetrics.widthPixels;

        params.width = (int) (screenWidth / 2 - labelWidth - 5 * displayMetrics.density);
        colorLayout.setLayoutParams(params);
    }

    /**
     * Reports every progress change, whether it comes from the user or from code.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null)
            listener.onAlphaChanged(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Sends the final progress again when the drag ends, so the listener sees the alpha the user
     * settled on.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null)
            listener.onAlphaChanged(seekBar.getProgress());

    }

    /**
     * Reports the shadow change together with the current color and paint, but nothing is sent
     * while the justify color is selected.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (listener != null)
            if(bgColor != activity.getResources().getColor(R.color.color_justify))
            listener.onColorChanged(bgColor, selectedPaintId, shadowToggle.isChecked());

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Both titlebar buttons send the full current state, and the id tells the listener which
        // button was pressed; alpha comes from the seek bar and shadow from the toggle, and the
        // popup is then closed.
        if (id == R.id.opt_color || id == R.id.opt_reset) {

            if (listener != null)
                listener.onConfirm(id, selectedPaintId, selectedLayoutId, bgColor, alphaSeekBar.getProgress(), shadowToggle.isChecked());
            dismiss();

        } else {
            // With no swatch highlighted yet, there is no old marker to hide, so the tapped swatch
            // is simply selected.
            if (null == selectedView) {
                bgColor = getColorForId(v.getId());
                selectedView = (ImageView) v;
                ((RelativeLayout) selectedView.getParent()).getChildAt(1).setVisibility(View.VISIBLE);

                if (listener != null)
                    listener.onColorChanged(bgColor, selectedPaintId, shadowToggle.isChecked());
            } else {
                //deselect old color
                if (selectedView.getId() != v.getId()) {
                    ((RelativeLayout) selectedView.getParent()).getChildAt(1).setVisibility(View.INVISIBLE);
                    bgColor = getColorForId(v.getId());
                    selectedView = (ImageView) v;
                    ((RelativeLayout) selectedView.getParent()).getChildAt(1).setVisibility(View.VISIBLE);

                    if (listener != null)
                        listener.onColorChanged(bgColor, selectedPaintId, shadowToggle.isChecked());
                }
            }

            // uncheck and disable the shadow option when it can't be used with the current paint and color
            if (selectedPaintId == R.id.text_sign_bg_paint && bgColor != activity.getResources().getColor(R.color.color_justify)) {

                shadowToggle.setClickable(true);
                shadowToggle.setBackgroundResource(R.drawable.shadowbtn);

            } else {
                shadowToggle.setChecked(false);
                shadowToggle.setClickable(false);
                shadowToggle.setBackgroundResource(R.drawable.shadowbtn_selected);
            }
        }

    }

    /**
     * Can be called at any time; events that happened before it was called are not replayed.
     */
    public void setListener(TextSignBgPopup.BgChangeListener listener) {
        this.listener = listener;
    }

}
