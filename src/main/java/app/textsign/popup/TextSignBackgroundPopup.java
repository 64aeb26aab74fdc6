/*
 * Shows a popup of text-sign background settings and reports each change through a
 * BgChangeListener. The constructor copies a TextSignConfig into fields, inflates the layout and
 * calls setupViews, which wires the listeners, builds one swatch per color id and sizes the
 * columns. Paint, layout, swatch, seek bar and toggle handlers update the shared fields and
 * forward the new values through the callback. The two option buttons send everything through
 * onConfirm and dismiss the popup. buildConfig reads the same fields back, with alpha and shadow
 * taken live from their widgets.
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

public class TextSignBackgroundPopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * View id of the selected paint-style image; it is also the key the icon helpers switch on, so
	 * it must be one of the ids wired in setupViews.
	 */
	private int paintStyle = R.id.text_sign_bg_paint;
	
	/**
	 * View id of the selected layout-style image, kept the same way as paintStyle.
	 */
	private int layoutStyle = R.id.text_sign_bg_layout;
	
	/**
	 * Current background color as a resolved color int; it is compared with getColorForId results
	 * and with the transparent color resource.
	 */
	private int bgColor;
	
	/**
	 * Only seeds the seek bar; later alpha values are read from alphaSeekBar.
	 */
	private int bgAlpha;
	
	/**
	 * Only seeds the shadow toggle; later shadow state is read from shadowToggle.
	 */
	private boolean bgShadow;
	
	/**
	 * Pixel width of one decoded swatch bitmap, used as the side of every swatch and of the shadow
	 * toggle.
	 */
	private int iconSize;
	
	private List colorIds;
	
	/**
	 * Swatch image whose indicator is visible; stays null if no swatch color equalled bgColor when
	 * the list was built.
	 */
	private ImageView selectedView;
	
	private View contentView;
	
	private Activity activity;
	
	/**
	 * Receiver of every change; each call site checks for null, so changes made before setCallback
	 * are not reported.
	 */
	private TextSignBgPopup.BgChangeListener callback;
	
	private SeekBar alphaSeekBar;
	
	private ToggleButton shadowToggle;
	
	private LinearLayout colorContainer;
	
	class PaintClickListener implements View.OnClickListener {

		/**
		 * Runs only when a different style is tapped: the old image gets its off icon, the new one
		 * its on icon, and the listener hears the new style. That call reads the toggle before the
		 * shadow rule below can clear it. Clearing it fires onCheckedChanged if it was checked.
		 */
		@Override
		public void onClick(View view) {
			int id = view.getId();
			ImageView imgView = (ImageView)view;
			if (paintStyle != id) {
				ImageView origin = (ImageView)contentView.findViewById(paintStyle);
				origin.setImageResource(getPaintOffIcon(paintStyle));
				paintStyle = id;
				imgView.setImageResource(getPaintOnIcon(paintStyle));
				if (callback != null) {
					callback.onColorChanged(bgColor, paintStyle, shadowToggle.isChecked());
				}
				// Shadow is allowed only with the plain paint style and a non-transparent color.
				// Otherwise the toggle is cleared and locked. setupViews and the swatch branch of
				// onClick apply the same rule.
				if (paintStyle != R.id.text_sign_bg_paint 
						|| bgColor == activity.getResources().getColor(R.color.text_sign_color_transparent)) {
					shadowToggle.setChecked(false);
					shadowToggle.setClickable(false);
					shadowToggle.setBackgroundResource(R.drawable.text_sign_button_off);
				} else {
					shadowToggle.setClickable(true);
					shadowToggle.setBackgroundResource(R.drawable.text_sign_button_on);
				}
			}
		}
	}
	
	/**
	 * Maps a paint-style view id to its unselected icon; any id not listed falls back to the _06
	 * drawable.
	 */
	private int getPaintOffIcon(int id) {
		int icon = R.drawable.text_sign_paint_style_off_06;
		switch (id) {
		case R.id.bottomTopHP:
			icon = R.drawable.text_sign_paint_style_off_00;
			break;
		case R.id.leftRightHP:
			icon = R.drawable.text_sign_paint_style_off_01;
			break;
		case R.id.leftRightHP2:
			icon = R.drawable.text_sign_paint_style_off_02;
			break;
		case R.id.rightLeftHP:
			icon = R.drawable.text_sign_paint_style_off_03;
			break;
		case R.id.topBottomHP:
			icon = R.drawable.text_sign_paint_style_off_04;
			break;
		case R.id.topBottomHP2:
			icon = R.drawable.text_sign_paint_style_off_05;
			break;
		case R.id.text_sign_bg_paint:
			icon = R.drawable.text_sign_paint_style_off_07;
			break;
		default:
			break;
		}
		return icon;
	}
	
	/**
	 * Maps a paint-style view id to its selected icon, with the same cases and _06 fallback as
	 * getPaintOffIcon.
	 */
	private int getPaintOnIcon(int id) {
		int icon = R.drawable.text_sign_paint_style_on_06;
		switch (id) {
		case R.id.bottomTopHP:
			icon = R.drawable.text_sign_paint_style_on_00;
			break;
		case R.id.leftRightHP:
			icon = R.drawable.text_sign_paint_style_on_01;
			break;
		case R.id.leftRightHP2:
			icon = R.drawable.text_sign_paint_style_on_02;
			break;
		case R.id.rightLeftHP:
			icon = R.drawable.text_sign_paint_style_on_03;
			break;
		case R.id.topBottomHP:
			icon = R.drawable.text_sign_paint_style_on_04;
			break;
		case R.id.topBottomHP2:
			icon = R.drawable.text_sign_paint_style_on_05;
			break;
		case R.id.text_sign_bg_paint:
			icon = R.drawable.text_sign_paint_style_on_07;
			break;
		default:
			break;
		}
		return icon;
	}
	
	/**
	 * Maps a layout-style view id to its unselected icon; text_sign_bg_layout and any unlisted id
	 * get the _0 drawable.
	 */
	private int getLayoutOffIcon(int id) {
		int icon = R.drawable.text_sign_layout_style_off_0;
		switch (id) {
		case R.id.editPreviewViewLayout2:
			icon = R.drawable.text_sign_layout_style_off_1;
			break;
		case R.id.editPreviewViewLayout3:
			icon = R.drawable.text_sign_layout_style_off_2;
			break;
		default:
			break;
		}
		return icon;
	}
	
	/**
	 * Maps a layout-style view id to its selected icon, with the same fallback to _0 as
	 * getLayoutOffIcon.
	 */
	private int getLayoutOnIcon(int id) {
		int icon = R.drawable.text_sign_layout_style_on_0;
		switch (id) {
		case R.id.editPreviewViewLayout2:
			icon = R.drawable.text_sign_layout_style_on_1;
			break;
		case R.id.editPreviewViewLayout3:
			icon = R.drawable.text_sign_layout_style_on_2;
			break;
		default:
			break;
		}
		return icon;
	}
	
	
	// layout style selection
	class LayoutClickListener implements View.OnClickListener {

		/**
		 * Same swap of off and on icons as PaintClickListener, but only onLayoutChanged is called
		 * and the shadow rule is not touched.
		 */
		@Override
		public void onClick(View view) {
			int id = view.getId();
			ImageView imgView = (ImageView)view;
			if (layoutStyle != id) {
				ImageView origin = (ImageView)contentView.findViewById(layoutStyle);
				origin.setImageResource(getLayoutOffIcon(layoutStyle));
				layoutStyle = id;
				imgView.setImageResource(getLayoutOnIcon(layoutStyle));
				if (callback != null) {
					callback.onLayoutChanged(layoutStyle);
				}
			}
		}
	}
	
	// maps a color swatch drawable to its color value
	private int getColorForId(int id) {
		Resources r = activity.getResources();
		// Stays 0 for an id with no case, so such a swatch matches bgColor only when bgColor is
		// also 0.
		int color = 0;
		switch (id) {
		case 2131232836:
			color = r.getColor(2131099777);
			break;
		case 2131232837:
			color = r.getColor(2131099780);
			break;
		case 2131232838:
			color = r.getColor(2131099781);
			break;
		case 2131232839:
			color = r.getColor(2131099782);
			break;
		case 2131232840:
			color = r.getColor(2131099783);
			break;
		case 2131232841:
			color = r.getColor(2131099784);
			break;
		case 2131232842:
			color = r.getColor(2131099785);
			break;
		case 2131232843:
			color = r.getColor(2131099787);
			break;
		case 2131232844:
			color = r.getColor(2131099786);
			break;
		case 2131232845:
			color = r.getColor(2131099792);
			break;
		case 2131232846:
			color = r.getColor(2131099793);
			break;
		case 2131232847:
			color = r.getColor(2131099796);
			break;
		case 2131232848:
			color = r.getColor(2131099798);
			break;
		case 2131232849:
			color = r.getColor(2131099799);
			break;
		case 2131232850:
			color = r.getColor(2131099801);
			break;
		case 2131232851:
			color = r.getColor(2131099803);
			break;
		case 2131232852:
			color = r.getColor(2131099804);
			break;
		case 2131232853:
			color = r.getColor(2131099805);
			break;
		case 2131232854:
			color = r.getColor(2131099806);
			break;
		case 2131232855:
			color = r.getColor(2131099807);
			break;
		case 2131232856:
			color = r.getColor(2131099808);
			break;
		case 2131232857:
			color = r.getColor(2131099809);
			break;
		case 2131232858:
			color = r.getColor(2131099810);
			break;
		case 2131232859:
			color = r.getColor(2131099811);
			break;
		case 2131232860:
			color = r.getColor(2131099813);
			break;
		case 2131232861:
			color = r.getColor(2131099814);
			break;
		case 2131232862:
			color = r.getColor(2131099816);
			break;
		case 2131232863:
			color = r.getColor(2131099819);
			break;
		case 2131232864:
			color = r.getColor(2131099818);
			break;
		}
		return color;
	} 
	
	// color swatch drawables in display order
	private List createColorIds() {
		// Each id serves three roles: the swatch image resource, the swatch view id and the key
		// for getColorForId.
		List list = new ArrayList();
		list.add(2131232852);
		list.add(2131232862);
		list.add(2131232845);
		list.add(2131232837);
		list.add(2131232843);
		list.add(2131232841);
		list.add(2131232844);
		list.add(2131232863);
		list.add(2131232840);
		list.add(2131232854);
		list.add(2131232858);
		list.add(2131232855);
		list.add(2131232856);
		list.add(2131232848);
		list.add(2131232859);
		list.add(2131232842);
		list.add(2131232847);
		list.add(2131232857);
		list.add(2131232861);
		list.add(2131232851);
		list.add(2131232838);
		list.add(2131232836);
		list.add(2131232860);
		list.add(2131232849);
		list.add(2131232864);
		list.add(2131232846);
		list.add(2131232850);
		list.add(2131232853);
		list.add(2131232839);
		return list;
	}
	
	// builds one color swatch; child 1 of the item is the selection indicator
	private View createColorItem(int id) {
		// The item gets the id as its tag and its image gets it as view id and image, so onClick
		// can pass view.getId() straight to getColorForId.
		RelativeLayout colorItem = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.text_sign_bg_color_item, null);
		colorItem.setTag(id);
		ImageView colorImg = (ImageView)colorItem.findViewById(R.id.background_color);
		colorImg.setId(id);
		colorImg.setImageResource(id);
		ViewGroup.LayoutParams params = colorImg.getLayoutParams();
		params.height = iconSize;
		params.width = iconSize;
		colorImg.setLayoutParams(params);
		// Swatch clicks go to the popup's own onClick, which treats any id other than the two
		// option buttons as a swatch.
		colorImg.setOnClickListener(this);
		
		FrameLayout layout = (FrameLayout)colorItem.findViewById(R.id.color_content);
		// findViewById returns the view itself when its own id matches, so this reads the
		// FrameLayout's own params.
		RelativeLayout.LayoutParams lsParams = (RelativeLayout.LayoutParams) layout.findViewById(R.id.color_content).getLayoutParams();
		lsParams.width = iconSize;
		lsParams.height = iconSize;
		layout.setLayoutParams(lsParams);
		
		// If more than one swatch resolves to bgColor, each shows its indicator and selectedView
		// ends as the last one built.
		if (getColorForId(id) == bgColor) {
			colorItem.getChildAt(1).setVisibility(View.VISIBLE);
			selectedView = colorImg;
		} else {
			colorItem.getChildAt(1).setVisibility(View.INVISIBLE);
		}
		
		return colorItem;
	}
	
	/**
	 * create a background config popup
	 * 
	 * @param activity
	 * @param config
	 */
	public TextSignBackgroundPopup(Activity activity, TextSignConfig config) {
		// Every field is filled before setupViews, which reads paintStyle, layoutStyle, bgAlpha,
		// bgShadow and bgColor.
		this.activity = activity;
		bgColor = config.bgColor;
		bgAlpha = config.bgAlpha;
		bgShadow = config.bgShadow;
		paintStyle = config.bgPaint;
		layoutStyle = config.bgLayout;
		contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_sign_background_popup, null);
		setupViews();
	}
	
	private void setupViews() {
		
		// decodeResource scales the bitmap to the screen density, so iconSize is in device pixels;
		// only the width is kept.
		iconSize = BitmapFactory.decodeResource(activity.getResources(), 2131232836).getWidth();
		System.gc();
		
		contentView.findViewById(R.id.opt_color).setOnClickListener(this);
		contentView.findViewById(R.id.opt_reset).setOnClickListener(this);
		
		
		// paint style
		contentView.findViewById(R.id.text_sign_bg_paint).setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.leftRightHP2).setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.topBottomHP2).setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.leftRightHP).setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.rightLeftHP).setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.topBottomHP).setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.bottomTopHP).setOnClickListener(new PaintClickListener());
		
		// layout style
		contentView.findViewById(R.id.text_sign_bg_layout).setOnClickListener(new LayoutClickListener());
		contentView.findViewById(R.id.editPreviewViewLayout2).setOnClickListener(new LayoutClickListener());
		contentView.findViewById(R.id.editPreviewViewLayout3).setOnClickListener(new LayoutClickListener());
		((ImageView)contentView.findViewById(layoutStyle)).setImageResource(getLayoutOnIcon(layoutStyle));
		((ImageView)contentView.findViewById(paintStyle)).setImageResource(getPaintOnIcon(paintStyle));
		
		// create color items
		colorContainer = (LinearLayout) contentView.findViewById(R.id.background_content_color_list);
		// Swatches are added in list order, so createColorIds fixes their on-screen order.
		colorIds = createColorIds();
		for (int i = 0; i < colorIds.size(); i++) {
			colorContainer.addView(createColorItem((Integer) colorIds.get(i)));
		}
		
		// transparency
		alphaSeekBar = (SeekBar) contentView.findViewById(R.id.background_content_transparent_seekBar);
		alphaSeekBar.setProgressDrawable(contentView.getResources().getDrawable(R.drawable.text_sign_seekbar_selector));
		// Set before the listener is attached, so the initial progress sends no onAlphaChanged.
		alphaSeekBar.setProgress(bgAlpha);
		alphaSeekBar.setOnSeekBarChangeListener(this);
		
		// shadow
		shadowToggle = (ToggleButton) contentView.findViewById(R.id.background_content_shaow_toggle);
		shadowToggle.setChecked(bgShadow);
		// The listener is attached before the shadow rule below, so clearing the toggle may fire
		// onCheckedChanged. The callback is still null at that point, so nothing is reported.
		shadowToggle.setOnCheckedChangeListener(this);
		
		if (paintStyle != R.id.text_sign_bg_paint 
				|| bgColor == activity.getResources().getColor(R.color.text_sign_color_transparent)) {
			shadowToggle.setChecked(false);
			shadowToggle.setClickable(false);
			shadowToggle.setBackgroundResource(R.drawable.text_sign_button_off);
		} else {
			shadowToggle.setClickable(true);
			shadowToggle.setBackgroundResource(R.drawable.text_sign_button_on);
		}
		
		// layout size
		TextView transText = (TextView) contentView.findViewById(R.id.background_content_transparent_text);
		
		// text calculate
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(transText.getTextSize());
		// Label column is the wider of one swatch plus 10dp and the label text plus 5px. Example:
		// iconSize 60 at density 2 gives 80; text 95 wide gives 100, so itemWidth is 100.
		float textWidth = paint.measureText(activity.getResources().getString(R.string.text_sign_background_transparent)) + 5;
		int itemWidth = (int) (iconSize + 10 * dm.density);
		if (itemWidth < textWidth) {
			itemWidth = (int) textWidth;
		}
		// label column width
		LinearLayout content = (LinearLayout) contentView.findViewById(R.id.background_content_transparent_text_layout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)content.getLayoutParams();
		params.width = itemWidth;
		content.setLayoutParams(params);
		// shadow btn
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) shadowToggle.getLayoutParams();
		params2.height = iconSize;
		params2.width = iconSize;
		shadowToggle.setLayoutParams(params2);
		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Uses the longer screen side, so the sizes below come out the same in portrait and
		// landscape.
		int max = width <= height ? height : width;
		// seek bar 
		LinearLayout seekBarLayout = (LinearLayout) contentView.findViewById(R.id.background_content_transparent_seekBar_layout);
		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) seekBarLayout.getLayoutParams();
		// Example: 1920x1080 at density 2 with itemWidth 100 gives 1920/2 - 100 - 10 = 850 px for
		// the seek bar.
		params3.width = (int) (max /2 - itemWidth - (5*dm.density));
		seekBarLayout.setLayoutParams(params3);
		
		
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Non-focusable, full-width popup sized to its content over a transparent background.
		setFocusable(false);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		 // Both option buttons end the session the same way; the listener tells them apart by the
		 // id passed as the first argument.
		 if (id == R.id.opt_color || 
				 id == R.id.opt_reset) {
			 
			 if (callback != null) {
				 // Alpha and shadow come from the widgets rather than the seed fields, matching
				 // buildConfig.
				 callback.onConfirm(view.getId(), paintStyle, layoutStyle, bgColor, alphaSeekBar.getProgress(), shadowToggle.isChecked());
			 }
			 
			 dismiss();
			 
		 } else {
			 
			 // No swatch was marked at build time, so there is no old indicator to hide before
			 // showing the new one.
			 if (selectedView == null) {
				 bgColor = getColorForId(view.getId());
				 selectedView = (ImageView) view;
				 RelativeLayout itemParent = (RelativeLayout) selectedView.getParent();
				 itemParent.getChildAt(1).setVisibility(View.VISIBLE);
				 if (callback != null) {
					 callback.onColorChanged(bgColor, paintStyle, shadowToggle.isChecked());
				 }
				 
			 } else {
				 // Tapping the already selected swatch changes nothing and sends no callback, but
				 // the shadow rule below still runs.
				 if (selectedView.getId() != view.getId()) {
					 RelativeLayout itemParent = (RelativeLayout) selectedView.getParent();
					 itemParent.getChildAt(1).setVisibility(View.INVISIBLE);
					 bgColor = getColorForId(view.getId());
					 selectedView = (ImageView) view;
					 itemParent = (RelativeLayout) selectedView.getParent();
					 itemParent.getChildAt(1).setVisibility(View.VISIBLE);
					 if (callback != null) {
						 callback.onColorChanged(bgColor, paintStyle, shadowToggle.isChecked());
					 }
				 }
			 }
			 // Runs after every swatch tap, so choosing the transparent color always clears and
			 // locks the shadow toggle.
			 if (paintStyle != R.id.text_sign_bg_paint 
					 || bgColor == activity.getResources().getColor(R.color.text_sign_color_transparent)) {
					shadowToggle.setChecked(false);
					shadowToggle.setClickable(false);
					shadowToggle.setBackgroundResource(R.drawable.text_sign_button_off);
				} else {
					shadowToggle.setClickable(true);
					shadowToggle.setBackgroundResource(R.drawable.text_sign_button_on);
				}
		 }
	}

	/**
	 * Fires repeatedly during a drag and also for programmatic progress changes, so the listener
	 * can receive many alpha values in a row.
	 */
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// alpha changed
		if (callback != null) {
			callback.onAlphaChanged(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Sends the final value once more when the drag ends, so the listener can receive the same
	 * alpha twice.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// alpha changed
		if (callback != null) {
			callback.onAlphaChanged(seekBar.getProgress());
		}
	}

	/**
	 * View.getHeight is 0 until the popup content has been laid out, so call this only after the
	 * popup is shown.
	 */
	public int getContentHeight() {
		LinearLayout cView = (LinearLayout) contentView.findViewById(R.id.text_sign_bg_popup_content);
		return cView.getHeight();
	}
	
	/**
	 * Silent while the color is transparent; the reported shadow state is read from the toggle,
	 * which matches the checked argument.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// shadow enable change
		if (callback != null
				&& bgColor != activity.getResources().getColor(R.color.text_sign_color_transparent)) {
			callback.onColorChanged(bgColor, paintStyle, shadowToggle.isChecked());
		}
	}
	
	/**
	 * Returns a new config snapshot; later changes in the popup do not touch it.
	 */
	public TextSignConfig buildConfig() {
		TextSignConfig config = new TextSignConfig();
		config.bgPaint = paintStyle;
		config.bgLayout = layoutStyle;
		config.bgColor = bgColor;
		config.bgAlpha = alphaSeekBar.getProgress();
		config.bgShadow = shadowToggle.isChecked();
		return config;
	}
	
	/**
	 * Call before showing the popup; changes made while callback is null are not replayed.
	 */
	public void setCallback(TextSignBgPopup.BgChangeListener callback) {
		this.callback = callback;
	}
}
