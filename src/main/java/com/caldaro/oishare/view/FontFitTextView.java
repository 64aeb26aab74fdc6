/*
 * Scales a plain text view's size so its text fills the width inside the padding. The first size
 * of at least 10 px seen at layout becomes a ceiling. After that, every layout and setText refits
 * the size. It grows in 1 px steps while the text is narrower than the space, capped at the
 * ceiling. It then shrinks in 1 px steps while the text is wider, with a 10 px floor. Spaces are
 * measured as underscores.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

public class FontFitTextView extends androidx.appcompat.widget.AppCompatTextView {
    // 一番最初のテキストサイズ(これが一番大きい)
    private float originalTextSize = 0;

    public FontFitTextView(Context context, AttributeSet attrs) {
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
        // Only positive padding narrows the space.
        if (paddintLeft > 0) {
            textWidth = textWidth - paddintLeft;
        }
        if (paddingRight > 0) {
            textWidth = textWidth - paddingRight;
        }
        float nowTextSize = super.getTextSize();
        textPaint.setTextSize(nowTextSize);
        // 空白を"_"に置き換えて計測する
        String text = super.getText().toString().replace(" ", "_");
        float measureTextWidth = textPaint.measureText(text);
        if (super.getText().length() > 0 && originalTextSize > 0) {
            // With a ceiling of 32 and a current size of 32 on short text, the size grows to 33,
            // is seen above 32, and is set back to 32.
            while (textWidth > measureTextWidth) {
                if (originalTextSize < nowTextSize) {
                    nowTextSize = originalTextSize;
                    break;
                }
                nowTextSize += 1;
                textPaint.setTextSize(nowTextSize);
                measureTextWidth = textPaint.measureText(text);
            }
        }
        // Ends at 10 px even if the text is still too wide there.
        while (textWidth < measureTextWidth) {
            if (10.0f >= nowTextSize) {
                nowTextSize = 10;
                break;
            }
            nowTextSize -= 1;
            textPaint.setTextSize(nowTextSize);
            measureTextWidth = textPaint.measureText(text);
        }

        // In pixels, the same pixels that were measured.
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
