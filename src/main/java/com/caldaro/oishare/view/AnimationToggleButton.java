/*
 * A two-state switch drawn as a frame background, with a thumb image that slides sideways by
 * thumbTravel pixels. Styled attributes are read before init, which builds the thumb inside a
 * wrapper and shows the unchecked state. A click calls toggle, which starts a translate animation,
 * shows a transitional background and sets animatingOn or animatingOff. The state is committed by
 * whichever comes first, the animation's end callback or a delayed fallback runnable, and the flag
 * makes it happen once. setChecked cancels any pending run and jumps with a zero-length animation
 * through the same finish path and listener.
 */
package com.caldaro.oishare.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.StyleableIds;

public class AnimationToggleButton extends FrameLayout implements View.OnClickListener {

    /**
     * Extra milliseconds added to the fallback delay beyond the animation's own duration.
     */
    protected static int defaultDuration = 200;

    protected Context context;
    protected ImageView thumbView;

    protected Drawable uncheckedBackground;
    protected Drawable checkedBackground;
    protected Drawable toggleOnBackground;
    protected Drawable toggleOffBackground;
    protected Drawable thumbDrawable;

    protected int thumbMarginLeft;
    protected int thumbMarginTop;
    /**
     * Sideways distance in pixels between the thumb's unchecked rest position at 0 and its checked
     * position.
     */
    protected int thumbTravel;
    /**
     * Read from the attributes with a 300 ms default; when no attributes are given it stays 0.
     */
    protected int animationDuration;

    protected static boolean useNewBackgroundApi = true;

    protected boolean checked;
    protected boolean animatingOff;
    /**
     * While a transition is pending one of these flags is set, and toggle refuses to start another
     * while either is true.
     */
    protected boolean animatingOn;
    /**
     * Never null, because setOnCheckedChangeListener replaces null with noOpListener.
     */
    protected CheckedChangeListener checkedChangeListener = noOpListener;
    /**
     * Created in init on the constructing thread's looper, and used to run the fallback finish
     * runnables.
     */
    protected Handler handler;

    public AnimationToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read first so that init finds the drawables, margins and travel it lays
        // out.
        readAttributes(context, attrs);
        init(context);
    }

    protected void cancelAnimations() {
        // Stops the thumb animation and drops any pending fallback, clearing the flag so the
        // finish methods do nothing for the interrupted run.
        thumbView.clearAnimation();
        if (animatingOn) {
            animatingOn = false;
            handler.removeCallbacks(finishCheckRunnable);
        }
        if (animatingOff) {
            animatingOff = false;
            handler.removeCallbacks(finishUncheckRunnable);
        }
    }

    protected void init(Context context) {
        this.context = context;
        handler = new Handler();
        checked = false;
        animatingOn = false;
        animatingOff = false;

        thumbView = new ImageView(context);
        thumbView.setImageDrawable(thumbDrawable);
        LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        thumbParams.leftMargin = thumbMarginLeft;
        thumbParams.topMargin = thumbMarginTop;
        thumbView.setLayoutParams(thumbParams);

        LinearLayout thumbCenterWrapper = new LinearLayout(context);
        thumbCenterWrapper.addView(thumbView);

        if (uncheckedBackground != null){
            // The wrapper takes the unchecked background's intrinsic size; without that drawable
            // it fills the frame.
            ViewGroup.LayoutParams wrapperParams = new ViewGroup.LayoutParams(uncheckedBackground.getIntrinsicWidth(),uncheckedBackground.getIntrinsicHeight());
            addView(thumbCenterWrapper, wrapperParams);
        } else {
            addView(thumbCenterWrapper, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        setOnClickListener(this);
        // Starts unchecked without notifying the listener.
        showUncheckedState();
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isOn() {
        return isChecked();
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {

            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.animationToggleButtonAttrs);
            uncheckedBackground = typedArray.getDrawable(0);
            checkedBackground = typedArray.getDrawable(2);
            toggleOnBackground = typedArray.getDrawable(1);
            toggleOffBackground = typedArray.getDrawable(3);
            thumbDrawable = typedArray.getDrawable(4);
            thumbMarginLeft = typedArray.getDimensionPixelSize(7, 0);
            thumbMarginTop = typedArray.getDimensionPixelSize(8, 0);
            thumbTravel = typedArray.getDimensionPixelSize(5, 0);
            animationDuration = typedArray.getInt(6, 300);

            typedArray.recycle();

        }
    }

    protected void showUncheckedState() {
        checked = false;
        setFrameBackground(uncheckedBackground);
    }

    protected void showCheckedState() {
        checked = true;
        setFrameBackground(checkedBackground);
    }

    public boolean toggle() {
        // Returns false and does nothing while a transition is pending, so quick repeated clicks
        // cannot stack animations.
        if (animatingOn || animatingOff) {
            return false;
        }

        if (checked) {
            animateToUnchecked(false);
        } else {
            animateToChecked(false);
        }
        return true;
    }

    protected void animateToUnchecked(boolean noAnimation) {
        int duration = noAnimation ? 0 : animationDuration;
        // Animated, the thumb slides from thumbTravel back to 0; instant, the translation is 0 to
        // 0 over 0 ms and the thumb is at rest at once.
        int startX = noAnimation ? 0 : thumbTravel;
        Animation anim = new TranslateAnimation(startX, 0, 0, 0);
        anim.setDuration(duration);
        // Fill-after keeps the thumb at the end offset, because a translate animation does not
        // move the view's layout position.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                handler.removeCallbacks(finishUncheckRunnable);
                finishUncheckAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        if (!noAnimation) {
            // The transitional background shows only while animating; the final background is set
            // when the transition finishes.
            setFrameBackground(toggleOffBackground);
        }

        animatingOff = true;
        thumbView.startAnimation(anim);

        // Just in case the animation doesn't fire onAnimationEnd we
        // add a safety net here to fire it anyway after the animation should be finished.
        handler.postDelayed(finishUncheckRunnable, duration + AnimationToggleButton.defaultDuration);
    }

    /**
     * Delayed fallback finish, removed again in onAnimationEnd and in cancelAnimations.
     */
    protected Runnable finishUncheckRunnable = new Runnable() {
        @Override
        public void run() {
            finishUncheckAnimation();
        }
    };

    protected void finishUncheckAnimation() {
        // The flag makes this run once per transition, whichever of the callback or the fallback
        // arrives first; the listener hears of it after the new background is shown.
        if (animatingOff) {
            animatingOff = false;
            showUncheckedState();
            checkedChangeListener.onCheckedChanged(checked);
        }
    }

    protected void animateToChecked(boolean nooAnimation) {
        int duration = nooAnimation ? 0 : animationDuration;
        // Instant, the translation is thumbTravel to thumbTravel, so fill-after parks the thumb at
        // the checked offset; animated, it slides from 0 to thumbTravel.
        int startX = nooAnimation ? thumbTravel : 0;

        Animation anim = new TranslateAnimation(startX, thumbTravel, 0, 0);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                handler.removeCallbacks(finishCheckRunnable);
                finishCheckAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        if (!nooAnimation) {
            setFrameBackground(toggleOnBackground);
        }

        animatingOn = true;
        thumbView.startAnimation(anim);

        // The fallback fires after duration plus 200 ms: 500 ms for the 300 ms default, or 200 ms
        // for an instant change.
        handler.postDelayed(finishCheckRunnable, duration + AnimationToggleButton.defaultDuration);
    }


    protected Runnable finishCheckRunnable = new Runnable() {
        @Override
        public void run() {
            finishCheckAnimation();
        }
    };

    protected void finishCheckAnimation() {
        // Same once-only guard as finishUncheckAnimation, for the checked direction.
        if (animatingOn) {
            animatingOn = false;
            showCheckedState();
            checkedChangeListener.onCheckedChanged(checked);
        }
    }

    @Override
    public void onClick(View v) {
        toggle();
    }

    public void setChecked(boolean checked) {
        // A pending transition is dropped first so its flag and fallback cannot commit the
        // opposite state; the listener is still called when the zero-length animation finishes,
        // even if the state is unchanged.
        cancelAnimations();
        if (checked) {
            animateToChecked(true);
        } else {
            animateToUnchecked(true);
        }
    }

    @SuppressLint("NewApi")
    protected void setFrameBackground(Drawable drawable) {
        // The static flag starts true, so setBackground is used unless the flag is changed, which
        // affects all instances.
        if (useNewBackgroundApi) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        if (listener == null) {
            checkedChangeListener = noOpListener;
        } else {
            checkedChangeListener = listener;
        }
    }

    /**
     * Receives the new checked state after each finished transition, including those started by
     * setChecked.
     */
    public static interface CheckedChangeListener {
        public void onCheckedChanged(boolean isChecked);
    }

    /** The checked-change listener under the name its callers implement. */
    public static interface ToggleListener extends CheckedChangeListener {
        void onToggle(boolean checked);

        @Override
        default void onCheckedChanged(boolean isChecked) {
            // Each checked change is forwarded as onToggle, so implementers supply only that
            // method.
            onToggle(isChecked);
        }
    }

    /**
     * Shared default, so checkedChangeListener never needs a null check.
     */
    protected static CheckedChangeListener noOpListener = new CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Do nothing
        }
    };
}
