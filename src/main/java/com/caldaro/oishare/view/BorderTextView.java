/*
 * Draws a text view's string itself as outlined text: each line is painted twice with one shared
 * Paint, first as a stroke in the border color and then filled in the text color on top. onDraw
 * takes the string and color from the text view and picks x from the paint's alignment. It can
 * then shrink the paint size until the widest line fits the view width. It then picks baselines: a
 * single line is centred vertically, while several lines stack down from the top. Setters switch
 * size fitting, the height mode and alignment, and onSetAlpha keeps the latest alpha for fading.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;

import app.util.AppLogger;

public class BorderTextView extends androidx.appcompat.widget.AppCompatTextView {

    private static final String TAG = BorderTextView.class.getSimpleName();

    // 線幅
    private int strokeWidth = 0;
    // 線の色
    private int strokeColor = 0;
    /**
     * Shared by every draw pass; its style, color and stroke width are set before each drawText
     * call, so the order of those setter calls matters.
     */
    private Paint paint = null;
    /**
     * Last alpha handed to onSetAlpha, 0 to 255; 255 means opaque and leaves both colors
     * untouched.
     */
    private int alpha = (1 << 8) - 1;
    private boolean fadeEnabled = false;
    private boolean boundHeight = false;
    private boolean adjustSize = false;

    public BorderTextView(Context context) {
        this(context, null);
        init();
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        init();
    }

    public BorderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        strokeWidth = 1;
        strokeColor = Color.BLACK;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.CENTER);
        alpha = (1 << 8) - 1;
        fadeEnabled = false;
        boundHeight = false;
        adjustSize = false;
    }

    /**
     * The superclass onDraw is not called, so only what is drawn here appears on screen.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // テキストの文字列と色を取得
        String text = this.getText().toString();
        int color = this.getCurrentTextColor();

        float textSize = this.getTextSize();
        // The centre x suits Align.CENTER, which init sets; the branches below move x for the
        // other alignments.
        float x = this.getWidth() / 2;
        Align pAlign = paint.getTextAlign();


        // Textalignによって描画座標を補正する
        if (pAlign == Align.RIGHT) {
            // With Align.RIGHT, drawText treats x as the right edge of the line.
            x = this.getWidth();
        } else if (pAlign == Align.LEFT) {
            x = 0;
        }

        // テキストの色を補正
        if (fadeEnabled) {
            // Alpha is applied only while it is below 255 and an animation is attached to the
            // view.
            if (alpha != (1 << 8) - 1 && this.getAnimation() != null) {
                color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                strokeColor = Color.argb(alpha, Color.red(strokeColor), Color.green(strokeColor),
                        Color.blue(strokeColor));
            }
        }

        // Resetting the size on every draw keeps a shrink from the previous draw from building up.
        paint.setTextSize(textSize);

        // テキストサイズ調整を行う場合、一番幅の大きい行に合わせて調整する
        String[] arrText = text.split("\n");
        // Lines are measured at the full size, and the widest one drives the shrink loop.
        if (adjustSize) {
            String adjustVal = arrText[0];
            // 複数行の場合、最大のテキストに合わせる
            float wkTextSize = 0;
            if (arrText.length > 1) {
                wkTextSize = paint.measureText(arrText[0]);
                float lineWidth = 0;
                for (String selText : arrText) {
                    lineWidth = paint.measureText(selText);
                    if (wkTextSize < lineWidth) {
                        wkTextSize = lineWidth;
                        adjustVal = selText;
                    }
                }

            }

            float viewWidht = this.getWidth();
            float txtWidth = paint.measureText(adjustVal);


            if (viewWidht <= txtWidth) {
                float adjustSize = textSize;
                // ViewBoundAdjustを実施
                while (viewWidht <= txtWidth) {
                    adjustSize = adjustSize - 0.5f;
                    // 1.0を下限とする
                    if (adjustSize <= 1.0f) {
                        break;
                    }
                    paint.setTextSize(adjustSize);
                    txtWidth = paint.measureText(adjustVal);
                }
                if (AppLogger.isDebugLoggable()) {AppLogger.debug(TAG,"フォントサイズの調整を行いました。" + " textSize: " + textSize + " adjustSize: " + adjustSize + " viewWidth: " + viewWidht + " txtWidth: " + txtWidth + " adjustVal: " + adjustVal);}
            }
        }
        float y;
        // boundHeightがtrueの場合は、高さをcanvasからはみ出さないようにちゃんと出す。falseの場合は高さ=Textsizeと決め打ち
        if (boundHeight) {
            Rect bounds = new Rect();
            if (!text.equals("")) {
                paint.getTextBounds("A", 0, 1, bounds);
            } else {
                paint.getTextBounds("A", 0, 1, bounds);
            }
            // The baseline sits half a capital "A" below the vertical centre; height 60 with a
            // bounds height of 14 gives y = 30 + 7 = 37.
            y = (float) (this.getHeight() / 2) + (bounds.height() / 2);
        }
        else {
            // With textSize 20 in a 60 high view the baseline is 30 + 10 = 40.
            y = (float) (this.getHeight() / 2) + textSize / 2;
        }


        // Multi-line text ignores y and stacks from the top at textSize spacing, which stays at
        // the unshrunk size: strokeWidth 1 and textSize 20 give baselines 21, 41, 61.
        if (arrText.length > 1) {
            float wkY = strokeWidth + textSize;
            paint.setColor(strokeColor);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawText(arrText[0], x, wkY, paint);

            paint.setColor(color);
            paint.setStyle(Style.FILL);
            // Stroke width goes back to 0 so the fill pass does not widen the glyphs.
            paint.setStrokeWidth(0);
            canvas.drawText(arrText[0], x, wkY, paint);

            for (int i = 1; i < arrText.length; i++) {
                paint.setColor(strokeColor);
                paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                wkY = wkY + textSize;
                canvas.drawText(arrText[i], x, wkY, paint);

                paint.setColor(color);
                paint.setStyle(Style.FILL);
                paint.setStrokeWidth(0);
                canvas.drawText(arrText[i], x, wkY, paint);
            }
        }else{
            paint.setColor(strokeColor);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawText(text, x, y, paint);
            paint.setColor(color);
            paint.setStyle(Style.FILL);
            paint.setStrokeWidth(0);

            canvas.drawText(text, x, y, paint);
        }

    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        boolean rtn = super.onSetAlpha(alpha);
        // Kept so onDraw can fade the text and border colors by the same amount.
        this.alpha = alpha;
        return rtn;
    }

    public void setAdjustSize(boolean flgAdjustSize) {
        if (AppLogger.isDebugLoggable()) {AppLogger.debug(TAG, "BorderTextView.setAdjustSize flgAdjustSize: " + flgAdjustSize);
        }
        this.adjustSize = flgAdjustSize;
    }

    /**
     * Chooses between measured glyph bounds and textSize for the single-line baseline.
     */
    protected void setBoundHeight(boolean flg) {
        this.boundHeight = flg;
    }

    public void setTextAlign(Align align) {
        if (AppLogger.isDebugLoggable()) {AppLogger.debug(TAG, "BorderTextView.setTextAlign align: " + align);
        }
        // Alignment lives only on the paint, and onDraw reads it back to choose x.
        paint.setTextAlign(align);
    }
}
