package com.caldaro.oishare.trans;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.util.AppLogger;

import com.caldaro.oishare.view.ScaleImageView;

/**
 * Class to deal with custom ViewPager
 * 
 */
public class ImageTransViewPager extends ViewPager {

	private static final String TAG = ImageTransViewPager.class.getSimpleName();

	/**
	 * ScaleImageView Object
	 */
	private ScaleImageView scaleImageView = null;
	/**
	 * Swipe switch flag
	 */
	private boolean deterSwiping = false;

	/**
	 * Constructor
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public ImageTransViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "ImageTransViewPager");
		}
	}

	/**
	 * Swipe switch flag is got
	 * @return boolean
	 */
	public boolean getDeterSwiping(){
		return this.deterSwiping;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// Determine the intercept
		if (scaleImageView != null) {
			// While the zoomed image can still pan sideways, the pager must not take the drag.
			// Returning false here leaves the gesture with the child. Paging is only considered
			// once the edge is reached, or when no ScaleImageView is set.
			boolean isXPosition = scaleImageView.isHorizontalEdgeReached();

			AppLogger.debugIfLoggable(TAG, TAG + ".onInterceptTouchEvent isXPosition=" + isXPosition);

			if (!isXPosition) {
				return false;
			}
		}

		// The lock is checked after the edge test, so a locked pager never intercepts, even at the
		// image edge.
		if (getDeterSwiping()) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false consumes nothing, so a locked pager ignores drags it would otherwise
		// turn into page changes.
		if (getDeterSwiping()) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Swipe switch flag is set
	 * @param deterSwiping Apply true when swipe is not accepted
	 */
	public void setDeterSwiping(boolean deterSwiping){
		this.deterSwiping = deterSwiping;
	}

	/**
	 * ScaleImageView Object is set
	 * @param scaleImageView ScaleImageView Object
	 */
	public void setScaleImageView(ScaleImageView scaleImageView) {

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "ImageTransViewPager." + "setScaleImageView");
		}
		this.scaleImageView = scaleImageView;
	}
}
