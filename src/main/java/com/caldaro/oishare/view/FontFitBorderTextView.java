/*
 * Scales the outlined text view's size so its text fills the width inside the padding. The first
 * size of at least 10 px seen at layout becomes the upper limit. After that, each layout and each
 * setText refits the size in three steps. It grows in 1 px steps while the text is narrower than
 * the space, with the limit as a cap. It then shrinks in 1 px steps while the text is wider, down
 * to 10 px. The result is written back as a pixel size.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

public class FontFitBorderTextView extends BorderTextView {
    // 一番最初のテキストサイズ(これが一番大きい)
    private float originalTextSize = 0;

    public FontFitBorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 最初のテキストサイズが保存されているか。保存されていない場合は調整をしない
    private boolean hasOriginalSize() {
        return originalTextSize > 0;
    }

    // 初回のテキストサイズを保存(最大フォントとして扱う)
    private void saveOriginalSize() {
        // すでにテキストサイズが保存されていれば何もしない。
        if (hasOriginalSize()) {
            return;
        }
        float wkTextSize = super.getTextSize();
        // 10ピクセル未満の場合、テキストサイズをセットしない。
        if (wkTextSize >= 10) {
            originalTextSize = wkTextSize;
        }
    }

    private void fitTextToWidth() {
        Paint textPaint = new Paint();

        // 表示領域を取得
        int viewWidth = super.getWidth();
        // パディングを取得
        int paddintLeft = super.getPaddingLeft();
        int paddingRight = super.getPaddingRight();

        // 文字が入る幅を表示領域から取得する
        int textWidth = viewWidth;
        // Negative padding is ignored rather than widening the space.
        if (paddintLeft > 0) {
            textWidth = textWidth - paddintLeft;
        }
        if (paddingRight > 0) {
            textWidth = textWidth - paddingRight;
        }
        float nowTextSize = super.getTextSize();
        textPaint.setTextSize(nowTextSize);
        float measureTextWidth = textPaint.measureText(super.getText().toString());
        if (super.getText().length() > 0 && originalTextSize > 0) {
            // Example: limit 40, size 40, text 150 wide in 200. The size goes to 41, then 40 < 41
            // snaps it back to 40 and ends the loop.
            while (textWidth > measureTextWidth) {
                if (originalTextSize < nowTextSize) {
                    nowTextSize = originalTextSize;
                    break;
                }
                nowTextSize += 1;
                textPaint.setTextSize(nowTextSize);
                measureTextWidth = textPaint.measureText(super.getText().toString());
            }
        }
        // Stops at a 10 px floor, so text still wider than the space at 10 px keeps that size.
        while (textWidth < measureTextWidth) {
            if (10.0f >= nowTextSize) {
                nowTextSize = 10;
                break;
            }
            nowTextSize -= 1;
            textPaint.setTextSize(nowTextSize);
            measureTextWidth = textPaint.measureText(super.getText().toString());
        }

        // In pixels, matching the pixel sizes measured above.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, nowTextSize);
    }

    public void refitText() {
        if (hasOriginalSize()) {
            fitTextToWidth();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 初回はサイズを保存する
        saveOriginalSize();
        refitText();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        refitText();
    }
}
