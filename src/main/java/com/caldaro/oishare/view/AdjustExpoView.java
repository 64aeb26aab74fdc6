/*
 * Shows a 19-step scale from -3 to +3 as a row of ticks, with a matching row of masks beneath that
 * highlights the span between zero and the selected level. The constructor fills a sorted map from
 * each level to its child index. It then inflates one tick and one mask per entry, making every
 * third tick a major tick and the zero tick twice as tall. setExpoValue snaps a level toward zero
 * onto a map entry and recolors the masks. Animations are sent to the mask row, and a new one is
 * only accepted after clearAnimation.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.caldaro.oishare.R;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class AdjustExpoView extends LinearLayout {
    /**
     * Maps each scale level to its child index in both rows; sorted keys let setExpoValue find the
     * nearest entry on either side.
     */
    private NavigableMap<Float, Integer> expoLevels = new TreeMap<Float, Integer>();
    /**
     * Index of level 0, set by populateLevels before the tick loop reads it.
     */
    private int zeroIndex = 0;

    private int majorTickColor = Color.argb(255, 0xf4, 0xf4, 0xf4);
    private int minorTickColor = Color.argb(255, 0x7a, 0x7a, 0x7a);
    private int selectedColor = Color.argb(255, 0xf4, 0xf4, 0xf4);
    /**
     * Same color with zero alpha, so unselected masks are fully transparent.
     */
    private int unselectedColor = Color.argb(0, 0xf4, 0xf4, 0xf4);

    private Animation currentAnimation = null;

    /**
     * Starts at 0, matching the constructor's masks, where only the zero mask is selected.
     */
    private float expoValue = 0;

    public AdjustExpoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The map must be filled before inflating, because its size sets how many ticks and masks
        // are made and zeroIndex marks the tall tick.
        populateLevels();
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.adjust_expo_view, (ViewGroup) this);

        LinearLayout bottomBars = root.findViewById(R.id.bottomBars);
        LinearLayout bottomMasks = root.findViewById(R.id.bottomMasks);


        for (int i = 0; i < expoLevels.size(); i++) {
            View tick = inflater.inflate(R.layout.adjust_expo_bar_view, bottomBars, false);

            tick.setVisibility(VISIBLE);
            // Indices 0, 3, 6 up to 18 get the major color; these fall on the whole levels -3
            // through 3.
            if (i % 3 != 0) {
                tick.setBackgroundColor(minorTickColor);
            } else {
                tick.setBackgroundColor(majorTickColor);
            }

            if (i == zeroIndex) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tick.getLayoutParams();
                // Doubles the height taken from the bar layout, for the zero tick only.
                params.height *= 2;
                tick.setLayoutParams(params);
            }

            bottomBars.addView(tick);


            View mask = inflater.inflate(R.layout.adjust_expo_bar_view, bottomMasks, false);
            if (i==zeroIndex) {
                mask.setBackgroundColor(selectedColor);
            } else {
                mask.setBackgroundColor(unselectedColor);
            }
            mask.setVisibility(VISIBLE);
            bottomMasks.addView(mask);


        }
    }

    private void populateLevels() {
        expoLevels.put(-3f, 0);
        expoLevels.put(-2.7f, 1);
        expoLevels.put(-2.3f, 2);
        expoLevels.put(-2f, 3);
        expoLevels.put(-1.7f, 4);
        expoLevels.put(-1.3f, 5);
        expoLevels.put(-1f, 6);
        expoLevels.put(-0.7f, 7);
        expoLevels.put(-0.3f, 8);
        zeroIndex = 9;
        expoLevels.put(0f, zeroIndex);
        expoLevels.put(0.3f, 10);
        expoLevels.put(0.7f, 11);
        expoLevels.put(1.0f, 12);
        expoLevels.put(1.3f, 13);
        expoLevels.put(1.7f, 14);
        expoLevels.put(2.0f, 15);
        expoLevels.put(2.3f, 16);
        expoLevels.put(2.7f, 17);
        expoLevels.put(3.0f, 18);
    }

    /**
     * True when the last level set lies outside -3 to 3; setExpoValue still shows such a level at
     * the nearest end of the scale.
     */
    public boolean isExpoOutOfRange() {
        return (expoValue < expoLevels.firstKey()) || (expoLevels.lastKey() < expoValue);
    }

    @Override
    public void clearAnimation() {
        // Animations run on the mask row and not on this view, so clearing targets that row and
        // resets the record that startAnimation checks.
        LinearLayout bottomMasks = findViewById(R.id.bottomMasks);
        bottomMasks.clearAnimation();
        currentAnimation = null;
    }

    public void setExpoValue(float level) {

        // Exact float comparison; a repeated level skips the recolor and the layout request.
        if (this.expoValue == level) return;

        LinearLayout bottomMasks = findViewById(R.id.bottomMasks);
        Map.Entry<Float, Integer> min;
        // Negative levels round up and positive levels round down, so the snap is always toward
        // zero: -1.5 takes the -1.3 entry (index 5), and 1.5 takes the 1.3 entry (index 13).
        if (0 > level) {
            min = expoLevels.ceilingEntry(level);
        } else {
            min = expoLevels.floorEntry(level);
        }
        int index = 0;
        if (min == null)
            min = expoLevels.lastEntry();
        index = min.getValue();
        // Highlight the masks between zero and the selected level
        for (int i = 0; i < bottomMasks.getChildCount(); i++) {
            View mask = bottomMasks.getChildAt(i);
            // A mask is cleared only when it lies strictly beyond both zero and the chosen index
            // on the same side, so everything between them, both ends included, is selected; for
            // index 5, masks 5 to 9 are selected and the rest cleared.
            if ((i == zeroIndex) || (i == index)) {
                mask.setBackgroundColor(selectedColor);
            } else if (i < zeroIndex && i < index) {
                mask.setBackgroundColor(unselectedColor);
            } else if (zeroIndex < i && index < i) {
                mask.setBackgroundColor(unselectedColor);
            } else {
                mask.setBackgroundColor(selectedColor);
            }
        }

        this.expoValue = level;
        this.requestLayout();
    }

    @Override
    public void startAnimation(Animation animation) {
        // Any further animation is ignored while one is recorded, and the record is reset only by
        // clearAnimation, not when the animation ends.
        if (currentAnimation != null) return;
        LinearLayout bottomMasks = findViewById(R.id.bottomMasks);
        bottomMasks.startAnimation(animation);
        currentAnimation = animation;
    }

}
