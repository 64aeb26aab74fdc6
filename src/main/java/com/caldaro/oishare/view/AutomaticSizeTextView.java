/*
 * A TextView that takes exactly the size its parent offers. Once it has a positive width and
 * height, it picks the largest whole-pixel text size, counting up from 10 px, at which the text
 * fits within 95% of the padded width and within the padded height. The size is recomputed after
 * each layout and each setText. While sized is true, onDraw draws the text itself, centred both
 * ways, in place of the TextView's own drawing.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutomaticSizeTextView extends TextView {
    /**
     * True once a layout or setText found a positive size; it switches onDraw to the custom
     * centred drawing.
     */
    private boolean sized = false;

    public AutomaticSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void autoSizeText() {
        // A copy of the view's paint, so trial sizes never touch the paint used for drawing.
        Paint paint = new Paint(super.getPaint());

        int width = super.getWidth();
        int paddingLeft = super.getPaddingLeft();
        int paddingRight = super.getPaddingRight();
        // Only positive padding is subtracted.
        if (paddingLeft > 0) width -= paddingLeft;
        if (paddingRight > 0) width -= paddingRight;
        // Leaves a 5% margin: a content width of 200 px allows 190 px of text.
        int max_width = (int) (width * 0.95f);

        int height = super.getHeight();
        int paddingTop = super.getPaddingTop();
        int paddingBottom = super.getPaddingBottom();
        if (paddingTop > 0) height -= paddingTop;
        if (paddingBottom > 0) height -= paddingBottom;

        // Empty text keeps 10 px without any measuring.
        float textSize = 10;


        if (super.getText().length() > 0) {
            // grow from 10px until the text no longer fits, keeping the last size that fit
            boolean fits = true;
            float bestSize = 10;
            // Each pass tries one pixel larger, and the first size that fails ends the loop with
            // the previous size kept; if 24 px fits and 25 px does not, the text gets 24 px, and
            // if even 10 px fails, 10 px is still used.
            do {
                paint.setTextSize(textSize);

                float totalTextWidth = paint.measureText(super.getText().toString());
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float textHeight = fontMetrics.descent - fontMetrics.ascent;

                if (max_width >= totalTextWidth && height >= textHeight) {
                    bestSize = textSize;
                } else {
                    fits = false;
                }
                textSize += 1;
            } while (fits);
            textSize = bestSize;
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    }

    private boolean hasPositiveSize() {
        int width = super.getWidth();
        int height = super.getHeight();
        return (width > 0 && height > 0);
    }

    private void updateAutoSize() {
        // Assignment inside the condition: sized records whether the view has a size, and sizing
        // runs only when it does.
        if (sized = hasPositiveSize()) autoSizeText();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sized) {
            Paint textPaint = super.getPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(super.getTextSize());
            textPaint.setColor(super.getCurrentTextColor());
            // CENTER alignment makes x the horizontal middle of the text; these settings stay on
            // the view's own paint.
            textPaint.setTextAlign(Paint.Align.CENTER);
            float x = super.getWidth() / 2.0f;
            // center the text vertically
            float textHeight = (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
            // Baseline that puts the middle of ascent-to-descent at the view's centre: for a 100
            // px high view with ascent -18 and descent 6, the text height is 24 and the baseline
            // is 50 + 12 - 6 = 56.
            float y = super.getHeight() / 2.0f + textHeight / 2.0f - textPaint.getFontMetrics().descent;
            canvas.drawText(super.getText().toString(), x, y, textPaint);

        } else {
            super.onDraw(canvas);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateAutoSize();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the spec sizes as they are and ignores the mode, so the view never measures itself
        // from its text; under a wrap-content spec it fills all the space offered.
        setMeasuredDimension(width, height);

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Resizes at once for new text; before the first layout the width is 0, so only onLayout
        // will size it.
        updateAutoSize();
    }

}
