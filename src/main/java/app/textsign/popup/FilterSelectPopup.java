/*
 * Builds a non-focusable popup strip of filter entries, where the child at index i of the
 * container is filter i, and keeps track of which entry is selected. The constructor inflates the
 * layout, and initLayout sizes the strip from screen metrics, a stored preference and the pixel
 * size of one drawable. It also hides entries missing from the group's digit string and highlights
 * the starting selection. Each click moves the highlight from the old entry to the tapped one and
 * reports the index and selected icon to the listener. The close button dismisses the popup and
 * then reports onDismiss.
 */
package app.textsign.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.baseAct.ExifTagTable;

/*
 * フィルター選択ウィンドウ
 */

public class FilterSelectPopup extends PopupWindow{
	
	private Activity activity;
	
	/**
	 * Holds one entry per filter index; clicks find the previously selected entry by that same
	 * index, so child order must match filter numbering.
	 */
	private LinearLayout thumbnailContainer;
	
	private int groupIndex;
	
	private int initialSelection;
	/**
	 * Starts equal to initialSelection and changes on each accepted click; initialSelection is
	 * only read while the layout is built.
	 */
	private int currentSelection;
	
	private ScaledFilterPopup.FilterSelectListener listener;

	private View contentView;

	/**
	 * initLayout must run after contentView is inflated, because it finds every view through it.
	 */
	public FilterSelectPopup(Activity activity, int groupIndex, int selectNum, ScaledFilterPopup.FilterSelectListener listener) {
		this.activity = activity;
		
		this.groupIndex = groupIndex;
		
		this.initialSelection = selectNum;
		this.currentSelection = selectNum;
		
		this.listener = listener;
		
		LayoutInflater inflater = 
				(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(2131492986, null);
		initLayout();
	}
	
	/**
	 * Maps filter indexes 0 to 8 to unselected icon resource ids; any other index returns 0.
	 */
	private int getUnselectedIconRes(int filterNum){
		int res = 0;
		switch (filterNum){
		case 0:
			res = 2131230848;
			break;
		case 1:
			res = 2131230850;
			break;
		case 2:
			res = 2131230852;
			break;
		case 3:
			res = 2131230854;
			break;
		case 4:
			res = 2131230856;
			break;
		case 5:
			res = 2131230858;
			break;
		case 6:
			res = 2131230860;
			break;
		case 7:
			res = 2131230862;
			break;
		case 8:
			res = 2131230864;
			break;
		default:
			break;
		}
		return res;
	}
	
	/**
	 * Selected counterpart of getUnselectedIconRes, also 0 outside 0 to 8; its result is both
	 * shown and passed to the listener.
	 */
	private int getSelectedIconRes(int filterNum){
		int res = 0;
		switch (filterNum){
		case 0:
			res = 2131230849;
			break;
		case 1:
			res = 2131230851;
			break;
		case 2:
			res = 2131230853;
			break;
		case 3:
			res = 2131230855;
			break;
		case 4:
			res = 2131230857;
			break;
		case 5:
			res = 2131230859;
			break;
		case 6:
			res = 2131230861;
			break;
		case 7:
			res = 2131230863;
			break;
		case 8:
			res = 2131230865;
			break;
		default:
			break;
		}
		return res;
	}
	
	private void initLayout(){
		RelativeLayout root = (RelativeLayout)contentView.findViewById(R.id.rl_thumbnail_root);
		ViewGroup.LayoutParams rootParam = 
				root.getLayoutParams();
		ImageView dismiss = (ImageView)contentView.findViewById(R.id.iv_dismiss);
		thumbnailContainer = (LinearLayout)contentView.findViewById(R.id.ll_thumbnail_container);

		SharedPreferences pref = 
				activity.getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
		// Stored float, 0 when the key is absent; it becomes the root's width below.
		float rootHeight = pref.getFloat("thumbnailRootHeight", 0);

		Rect rect = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top edge of the visible display frame is taken as the status bar height.
		int statusBarHeight = rect.top;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
	
		// Uses the shorter screen side so orientation does not matter: a 1080×1920 display with
		// frame top 63 gives 1080 − 63 = 1017 px.
		rootParam.height = shortSide - statusBarHeight;
		rootParam.width = (int)rootHeight;
		root.setLayoutParams(rootParam);

		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating the bitmap; the id
		// is the one getUnselectedIconRes returns for index 1.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(activity.getResources(), 2131230850, o);
		
		// This is one and a half times the drawable width, with integer halving first, capped at
		// ExifTagTable.maxCount. For example, outWidth 100 gives 150, so fontSize is 18.75 px,
		// imageMargin is 25 px and the image square is 150 − 50 = 100 px.
		float thumbnailWidth = (float)(o.outWidth + o.outWidth / 2);
		if(thumbnailWidth > ExifTagTable.maxCount) thumbnailWidth = ExifTagTable.maxCount;
		float fontSize = thumbnailWidth / 8;
		float imageMargin = thumbnailWidth / 6;
		
		// Entry i stays visible only when this string contains the decimal text of i; for example,
		// "0257" shows entries 0, 2, 5 and 7.
		String filterSet = ExifTagTable.validDigitSets[groupIndex];
		for(int i = 0; i < thumbnailContainer.getChildCount(); i++){
			LinearLayout lLayout = (LinearLayout)thumbnailContainer.getChildAt(i);
			ViewGroup.LayoutParams lParam =
					lLayout.getLayoutParams();
			lParam.width = (int)(thumbnailWidth);
			
			ImageView imageView = (ImageView)lLayout.getChildAt(0);
			LinearLayout.LayoutParams vParam =
					(LinearLayout.LayoutParams)imageView.getLayoutParams();
			
			vParam.height = vParam.width = (int)(thumbnailWidth - imageMargin * 2);
			vParam.setMargins(
					(int)imageMargin, 
					(int)imageMargin, 
					(int)imageMargin, 
					(int)imageMargin);
			
			imageView.setLayoutParams(vParam);
			
			TextView textView = (TextView)lLayout.getChildAt(1);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			
			// Only the starting entry is recolored here; the others keep the colors and images set
			// in the inflated layout.
			if(i == initialSelection){
				textView.setTextColor(activity.getResources().getColor(2131100375));
				imageView.setImageResource(getSelectedIconRes(i));
			}
			
			if(filterSet.contains("" + i)){
				lLayout.setVisibility(View.VISIBLE);
			}else{
				lLayout.setVisibility(View.GONE);
			}
			
			// The tag carries the filter index that the click handler reads back.
			lLayout.setTag(i);
			lLayout.setOnClickListener(new FilterItemClickListener());
		}
		
		dismiss.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(listener != null){
					listener.onDismiss();
				}
			}
		});
		
		// The window spans the parent's width and wraps its content height. It does not take
		// focus, and its transparent background lets only the inflated views draw.
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(false);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	class FilterItemClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int tag = (int)v.getTag();
			// A tap on the already selected entry returns early, so the listener only hears real
			// changes.
			if(tag == currentSelection) return;
			
			// currentSelection must name an existing child; getChildAt returns null for an index
			// outside the container.
			LinearLayout currentLayout = 
					(LinearLayout)thumbnailContainer.getChildAt(currentSelection);
			TextView currentText = (TextView)currentLayout.getChildAt(1);
			// Deselected text is set to fixed white, not to whatever color the layout first gave
			// it.
			currentText.setTextColor(Color.WHITE);
			
			ImageView currentImage = (ImageView)currentLayout.getChildAt(0);
			currentImage.setImageResource(getUnselectedIconRes(currentSelection));
			
			LinearLayout nextLayout = (LinearLayout)v;
			TextView nextText = (TextView)nextLayout.getChildAt(1);
			nextText.setTextColor(activity.getResources().getColor(2131100375));
			
			ImageView nextImage = (ImageView)nextLayout.getChildAt(0);
			nextImage.setImageResource(getSelectedIconRes(tag));
			
			// Recorded so that the next click deselects this entry.
			currentSelection = tag;
			
			if(listener != null){
				listener.onItemSelected(tag, getSelectedIconRes(tag));
			}
		}

	}
}
