/*
 * Builds a horizontal row of text views from a string array, with an empty dummy entry added
 * before and after, so child index equals array index plus one. The index methods convert between
 * the two numberings, and the hit-test methods map touch points or scroll offsets to a child,
 * clamped away from the dummies. On its first draw the layout re-pads each real child from
 * measured widths so that neighbouring centres sit about centerSpacing apart. applyColorToTextView
 * picks one child to show in the bold style.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.caldaro.oishare.R;

import app.util.AppLogger;

import java.util.ArrayList;

public class CustomTextViewLayout extends LinearLayout {

	private static final String LOG_TAG = "e";

	private int alphaForText = 255;
	/**
	 * Stays false until the first onDraw has recomputed padding from measured widths; after that
	 * onDraw leaves padding alone, so later text changes are not re-spaced.
	 */
	private boolean paddingDirty = false;
	/**
	 * Holds -1 until setTextViewLayout reads the display width; a quarter of it becomes the side
	 * padding of each dummy.
	 */
	private int windowWidth = -1;
	/**
	 * Target distance between the centres of neighbouring children, used by onDraw.
	 */
	private float centerSpacing = 0;

	/**
	 * These defaults are replaced from resources in setTextViewLayout before any child is styled.
	 */
	private int normalTextColor = Color.WHITE;
	private int boldTextColor = Color.CYAN;
	private float textSizeSp = (float) 30;
	private int minPadding = 2;

	public CustomTextViewLayout(Context context, String[] valueArray) {
		super(context);

		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "CustomTextViewLayout");

		setTextViewLayout(context, valueArray);

	}

	// 前後のダミーを除いた範囲 (1 ～ count-2) にインデックスを補正する
	private int getRectifiedIndex(int index) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "getRectifiedIndex");

		int count = getChildCount();

		// With fewer than three children there is no real item between the dummies, so the index
		// is returned unchanged; with count 5, index 4 becomes 3 and index 0 or below becomes 1.
		if (count >= 3) {
			if (index >= count - 1) {
				index = count - 2;
			} else if (index <= 0) {
				index = 1;
			}
		}

		return index;

	}
	private int getWindowWidth(Context context) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "getWindowWidth");

		// Display width in pixels, read once at construction.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowManager.getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);
		return point.x;
	}

	private void setTextStyle(BorderTextView btv, boolean bold) {

		// The bold flag switches both the colour and the typeface.
		btv.setTextColor(bold ? boldTextColor : normalTextColor);
		btv.setBackgroundColor(Color.TRANSPARENT);
		btv.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	private void setTextViewLayout(Context context, String[] valueArray) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "setTextViewLayout");

		// 前後にダミーの空文字を挟む
		ArrayList<String> textList = new ArrayList<>();
		// Adds dummies at both ends, so the child count is valueArray.length + 2, which every
		// index method here relies on.
		textList.add("");
		for (int i = 0; i < valueArray.length; i++) textList.add(valueArray[i]);
		textList.add("");

		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(HORIZONTAL);

		windowWidth = getWindowWidth(context);

		Resources resources = context.getResources();
		normalTextColor = ContextCompat.getColor(context, R.color.dialog_msg_color_black);
		boldTextColor = ContextCompat.getColor(context, R.color.font_color_cyan);
		// This integer is applied in dip units at the setTextSize call below.
		textSizeSp = resources.getInteger(R.integer.switch_text_size);
		minPadding = resources.getDimensionPixelSize(R.dimen.switch_text_minimum_padding);
		centerSpacing = resources.getDimension(R.dimen.sw_center_spacing);

		final int basePadding = minPadding;
		// Each dummy gets this on both sides, so its total padding is half the window width.
		final int dummyPadding = windowWidth / 4;

		for (int i = 0; i < textList.size(); i++) {

			BorderTextView btv = new BorderTextView(context);
			btv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSp);

			// 初期値は仮のパディング値を指定
			int padding = textList.get(i).equals("") ? dummyPadding : basePadding;
			btv.setPadding(padding, 0, padding, 0);

			setTextStyle(btv, false);
			btv.setText(textList.get(i));

			// WRAP_CONTENT lets each width follow its text and padding, and onDraw reads those
			// widths.
			addView(btv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

	}

	/**
	 * gravityIndex is a child index that counts the leading dummy; if it matches no child, every
	 * child gets the normal style.
	 */
	public void applyColorToTextView(int gravityIndex) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "applyColorToTextView");

		for (int i = 0; i < getChildCount(); i++) {
			setTextStyle((BorderTextView)getChildAt(i), i == gravityIndex);
		}

	}

	/**
	 * 対象のインデックスが重なり判定用のものかどうかを判別し、元々割り当たっていたインデックスに補正して返す。
	 * 外れ値を対象とした場合は-1を返す。
	 * @param index
	 * @return オリジナルのインデックス
	 */
	public int getOriginalIndex(int index) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "getOriginalIndex");

		int count =getChildCount();

		// With count 5 (three real items), indices 1 to 3 map to 0 to 2, and 0 or 4 give -1.
		if (count >= 3) {
			if (1 <= index && index <= count - 2) {
				return index - 1;
			}
		}

		return -1;


	}
	/**
	 * Returns 1 when the child overlaps the span sx to sx+tx, -1 when it lies wholly outside, and
	 * 0 when it touches an edge exactly or the index is out of range.
	 */
	public int getTargetDisplay(int index, int sx, int tx, int offset) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "getTargetDisplay");

		int ret = 0;
		if (index < 0 || index >= getChildCount()) {
			return ret;
		}

		int lx = sx + tx;
		// Takes the layout's left edge as offset minus its own width; child edges come from
		// summing the widths before them.
		int left = offset - super.getWidth();
		int widthAcc = 0;
		for (int i = 0; i < getChildCount(); i++) {
			int width = getChildAt(i).getWidth();
			int right = widthAcc + width - 1;
			if (i == index) {
				 int rLeft = widthAcc + left;
				 int rRight = rLeft + width - 1;
				 if (rRight < sx || lx < rLeft) {
					 ret = -1;
				 }
				 if (sx < rRight && rLeft < lx) {
					 ret = 1;
				 }
			}
			// Equals widthAcc + width, the left edge of the next child.
			widthAcc = (right + 1);
		}

		return ret;
	}
    /**
     * 引数のX,Y座標から、対象の文字スイッチのインデックスを返す。
     * チェックするViewは左右1ページ分のダミーも含むため、戻り値は補正をしてダミーのインデックスを指定されないようにする
     * @param sx
     * @param sy
     * @param tx
     * @param ty
     * @return textViewIndex  タッチ座標にViewがあればそのインデックス、なければ-1
     */

    public int getTargetIndexByPoint(int sx, int sy, float tx, float ty) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "getTargetIndex");

		int textViewIndex = -1;

		// getLeft and getTop are relative to this layout, so the offsets must put the point in the
		// same frame.
		float x = tx + sx;
		float y = ty + sy;

        // X,Y座標でView内にタッチ座標を含んでいるViewがあるかを判定
        for (int i = 0; i < getChildCount(); i++) {
            float left = getChildAt(i).getLeft();
            float top = getChildAt(i).getTop();
            float right = left + getChildAt(i).getWidth() - 1;
            float bottom = top + getChildAt(i).getHeight() - 1;

            // The right and bottom bounds are inclusive, hence the -1.
            if (left <= x && x <=right && top <= y && y <=bottom) {
                textViewIndex = i;
				textViewIndex = getRectifiedIndex(textViewIndex);
                break;
            }
        }

        // タッチ領域を10pxとし、上下左右のViewと比較
        // 重なっていればそのインデックスをセット
        int tolerance = 10;
        float left = x - tolerance;
        float right = x + tolerance;
        float top = y - tolerance;
        float bottom = y + tolerance;

        float sLeft;
        float sRight;
        float sTop;
        float sBottom;

        for (int i = 0; i < getChildCount(); i++) {
            sLeft = getChildAt(i).getLeft();
            sTop = getChildAt(i).getTop();
            sRight = sLeft + getChildAt(i).getWidth();
            sBottom = sTop + getChildAt(i).getHeight();

            if (judgeCollision(left, right, top, bottom, sLeft, sRight, sTop, sBottom)) {
                textViewIndex = i;
				// Rectifying turns a hit on a dummy into the nearest real item.
				textViewIndex = getRectifiedIndex(textViewIndex);
                break;
            }
        }

        return textViewIndex;
    }
    public int getTargetIndexByOffset(int sx, int tx, int offset) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "getTargetIndex");

		int index = -1;
		int x = sx + tx;

		// Example: offset 1000 and width 1200 give left -200; with children 300 and 100 wide,
		// child 0 spans -200 to 99 and child 1 spans 100 to 199, so x 150 gives 1.
		int left = offset - super.getWidth();

		int widthAcc = 0;
		for (int i = 0; i < getChildCount(); i++) {
			int width = getChildAt(i).getWidth();
			int rLeft = widthAcc + left;
			int rRight = rLeft + width - 1;
			if (rLeft <= x && x <= rRight) {
				 index = i;
				 index = getRectifiedIndex(index);
				 break;
			}
			widthAcc += width;
		}

		return index;
	}

	/**
	 * Inverse of getOriginalIndex: with count 5, 0 to 2 map to 1 to 3, and anything else gives -1.
	 */
	public int getTargetIndexFromOriginalIndex(int originalIndex) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "getTargetIndexFromOriginalIndex");

		int index = -1;

		int count = getChildCount();
		if (count >= 3) {
			if (0 <= originalIndex && originalIndex <= count - 3) {
				index = originalIndex + 1;
			}
		}
		return index;
	}
	public int getAlphaForText() {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "getAlphaForText");
		return alphaForText;
	}

	public int getTargetX(int index, int tx, int offset) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "getTargetX");

		if (index < 0 || index >= getChildCount()) {
			return -1;
		}

		int tLeft = offset - super.getWidth();
		int widthAcc = 0;
		for (int i = 0; i < getChildCount(); i++) {
			int width = getChildAt(i).getWidth();
			int right = widthAcc + width - 1;
			if (i == index) {
				 // Centre of the child in the same frame as getTargetIndexByOffset, minus tx; with
				 // widthAcc 300 and width 100, (300+399)/2 is 349.
				 return (widthAcc + right) / 2 - tx + tLeft;
			}
			widthAcc = (right + 1);
		}

		return -1;
	}

	public boolean judgeCollision(float sLeft, float sRight, float sTop, float sBottom,
								  float tLeft, float tRight, float tTop, float tBottom) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "judgeCollision");

		// A rectangle whose edges are inverted never collides.
		if ((sLeft > sRight) || (sTop > sBottom) || (tLeft > tRight) || (tTop > tBottom)) return false;
		// Edges are inclusive, so rectangles that only touch count as colliding.
		return !(sLeft > tRight || sRight < tLeft || sTop > tBottom || sBottom < tTop);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Runs only on the first draw, when children already have measured widths; setPadding on a
		// child then requests a new layout.
		if (!paddingDirty) {
			// Dummies keep a quarter-window padding on both sides.
			final int widthForDummy = windowWidth / 4;

			float widthGapAimed = centerSpacing;

			int count = getChildCount();
			for (int i = 0; i < count; i++) {

				BorderTextView btv = ((BorderTextView) getChildAt(i));

				int paddingL = widthForDummy;
				int paddingR = widthForDummy;

				// getWidth still returns the width from the last layout pass, so every child in
				// this loop is measured with its initial padding, even after earlier children were
				// re-padded.
				float currentWidth = btv.getWidth() / (float)2;
				if (i != 0 && i != (count - 1)) {
					// Example: spacing 200, a left neighbour 120 wide and this child 80 wide give
					// 200 - (60 + 40) = 100.
					float widthGapLeftAimed = widthGapAimed - (((BorderTextView) getChildAt(i - 1)).getWidth() / (float)2 + currentWidth);
					paddingL = (int)(widthGapLeftAimed < minPadding ? minPadding: widthGapLeftAimed);

					float widthGapRightAimed = widthGapAimed - (currentWidth + ((BorderTextView) getChildAt(i + 1)).getWidth() / (float)2);
					// Gaps below minPadding are raised to it, and fractions are truncated by the
					// int cast.
					paddingR = (int)(widthGapRightAimed < minPadding ? minPadding: widthGapRightAimed);
				}

				btv.setPadding(paddingL, 0, paddingR, 0);

			}

			paddingDirty = true;

		}


	}

	public void setAlphaForText(int alpha) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "setAlphaForText");
		// Stored without a range check.
		this.alphaForText = alpha;
	}

	protected void setBoundHeight(boolean b) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(LOG_TAG, "CustomTextViewLayout.setBoundHeight");

		int count = getChildCount();
		// Casts every child to BorderTextView, which holds for the children that setTextViewLayout
		// adds.
		for (int i = 0; i < count; i++) {
			((BorderTextView) getChildAt(i)).setBoundHeight(b);
		}
	}

}
