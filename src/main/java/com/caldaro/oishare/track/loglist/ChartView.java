/*
 * Draws a chart of a track log's altitude (mode 1) or speed (any other mode) as an Android view: a
 * coloured background, value and time axes, a filled area split at the zero line, and the data
 * line on top. setData stores the log and its value limits. Each onDraw then runs updateChartArea,
 * then drawAxes, whose value-axis pass sets mDispScale, mDispScaleOfs, mWorkScale and
 * mZeroLinePos. Next getChartPath writes every sample's screen position back into the log, and the
 * fill and line passes read those positions. The finished frame is kept in a bitmap that every
 * state change discards through clearCache. Pinch zoom, drag panning and a five-frame animated
 * scroll all change mZoom and mOffsetL and then redraw.
 */
package com.caldaro.oishare.track.loglist;

import app.gpslog.TrackLog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.caldaro.oishare.R;

import app.util.AppLogger;
import app.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all chart state in instance fields shared by onDraw, the gesture listeners and
 * scrollToPoint; the static tables are filled once in the static block at the end.
 */
public abstract class ChartView extends View {
	private static final String TAG = "a";

	/**
	 * Time-axis tick count, tick unit (1 seconds, 2 minutes, 3 hours) and interval in that unit,
	 * all set by getTimeScale.
	 */
	protected int		mTickCount;
	protected int		mTickUnit;
	protected float		mTickInterval;

	/**
	 * Margins around the plot in dp; updateChartArea multiplies them by mDensity.
	 */
	private float		mMarginT;
	private float		mMarginL;
	private float		mMarginB;
	private float		mMarginR;

	/**
	 * Ascending step tables; the pickers take the first entry larger than a computed minimum, so
	 * order matters.
	 */
	private final static int[]		scTimeSteps;
	private final static float[]	scDefScaleSteps;
	private final static float[]	scAltScaleSteps;
	private final static float[]	scLargeScaleSteps;
	private final static float[]	scWideScaleSteps;
	private final static float[]	scFineScaleSteps;
	private final static float[]	scCoarseScaleSteps;
	/**
	 * Each list holds sixteen ints that interpolateColor reads as four ARGB groups of four.
	 */
	private final static List		scGridColors;
	private final static List		scGradientColors;
	private final static List		scFillColors;
	private final static List		scDimmedFillColors;

	private final static int		scZeroLineColor;
	private final static int		scLineColor;
	private final static int		scAlertLineColor;
	private final static int		scDimmedLineColor;

	private Paint					mPaint;
	private float					mDensity;
	private float					mStrokeWidth;

	/**
	 * Log duration in ms, capped at 100 h by setData.
	 */
	protected long					mTimeSpan;
	/**
	 * Value range taken from the log and held inside the per-mode hard limits mLimitMinValue and
	 * mLimitMaxValue; the signs of these two decide where the zero line goes and which scale table
	 * applies.
	 */
	private float					mLimitMax;
	private float					mLimitMin;
	/**
	 * 1 plots altitude; any other value plots speed.
	 */
	private int						mMode;
	private int						mLimitMaxValue;
	private int						mLimitMinValue;


	/**
	 * Whole-view bitmap of the last finished frame; null means the next onDraw redraws everything.
	 */
	private Bitmap					mCacheBitmap;
	/**
	 * Chart area at the time the cache was last checked; updateChartArea compares only its height.
	 */
	private RectF					mRcChartAreaCache;

	protected boolean				mVisible;

	protected TrackLog				mLogData;
	/**
	 * mRcChartArea is the on-screen plot rectangle; mRcChartAreaEx is the visible window measured
	 * in the zoomed content, its left kept in step with the scroll offset.
	 */
	protected RectF					mRcChartArea;
	protected RectF					mRcChartAreaEx;
	private ScaleGestureDetector	mScaleDetector;
	private GestureDetector			mGestureDetector;
	private float					mScaleDistLast;
	private boolean					mbScaling;
	/**
	 * Horizontal zoom factor between mZoomMin and mZoomMax; the drawn content is mZoom times the
	 * chart width wide.
	 */
	private float					mZoom;
	/**
	 * Scroll offset in px into the zoomed content, kept in [0, width * mZoom - width] by the pan
	 * and scroll code.
	 */
	private float					mOffsetL;
	/**
	 * X of the previous touch event, used to turn drags into incremental deltas.
	 */
	private float					mTouchL;
	private boolean					mbEnableTouch;
	protected boolean				mbDrawLabel;
	protected boolean				mbDrawGraduation;

	// animated scroll step and remaining step count
	private float					mStep;
	private int						mStepCount;

	/**
	 * mZoomMax is recomputed from the log duration by getTimeScale on each time-axis draw.
	 */
	private float					mZoomMin;
	private float					mZoomMax;

	private SettingsStore			mSettings;

	private boolean					mDimmed;
	/**
	 * Y of the value-zero line and the displayed value range (top mDispScale, bottom
	 * mDispScaleOfs, span mWorkScale), written by drawValueAxis and read by getChartPath and
	 * drawFilledArea.
	 */
	private float					mZeroLinePos;
	private float					mWorkScale;
	private float					mDispScale;
	private float					mDispScaleOfs;


	/**
	 * Default line width in dp.
	 */
	private final static float	scPathPixel = 2;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	/**
	 * Hiding only stores the flag; onDraw then paints background and axes but skips the data line
	 * unless the chart is dimmed.
	 */
	public void setChartVisible(boolean visible) {
		mVisible = visible;
		if(mVisible) {
			invalidate();
		}
	}

	/**
	 * When disabled, onTouchEvent returns false for every event and resetZoom does nothing.
	 */
	public void setTouchEnabled(boolean enable) {
		mbEnableTouch = enable;
	}

	// intersection of segment pt1-pt2 with segment pt3-pt4, or null
	protected PointF intersect(PointF pt1, PointF pt2, PointF pt3, PointF pt4) {
		float partR, partS;

		// Cross product of the two direction vectors; zero means the segments are parallel or
		// collinear, which returns null.
		float fdist = (pt2.x - pt1.x) * (pt4.y - pt3.y) - (pt2.y - pt1.y) * (pt4.x - pt3.x);
		if(0f == fdist) {
			return null;
		}

		// partR and partS are the positions along each segment, and the point lies on both only
		// when both are within [0,1]. Example pt1(0,0), pt2(2,2), pt3(0,2), pt4(2,0): fdist is -8,
		// partR = -4 / -8 = 0.5 and partS = 0.5, giving (1,1).
		partR = ((pt1.y - pt3.y) * (pt4.x - pt3.x) - (pt1.x - pt3.x) * (pt4.y - pt3.y)) / fdist;
		partS = ((pt1.y - pt3.y) * (pt2.x - pt1.x) - (pt1.x - pt3.x) * (pt2.y - pt1.y)) / fdist;

		if((0f > partR) || (1f < partR) || (0f > partS) || (1f < partS)) {
			return null;
		}

		return new PointF(pt1.x + (pt2.x - pt1.x) * partR, pt1.y + (pt2.y - pt1.y) * partR);
	}

	public void setData(TrackLog data, int mode) {
		// A null log is ignored and the previous data stays in place.
		if(null == data) {
			return;
		}

		mLogData = data;
		mMode = mode;

		// Span is end minus start elapsed time, the same base getChartPath uses for x.
		mTimeSpan = mLogData.getEndElapsed() - mLogData.getStartElapsed();

		if(360000000 < mTimeSpan) { // 100h
			mTimeSpan = 360000000;
		}

		// Mode picks the log's altitude or speed extremes (0 when absent) and the hard caps used
		// to clamp sample values and scale colours.
		if(1 == mMode) {
			mLimitMax = ((null == mLogData.getAltMin()) ? 0f : mLogData.getAltMin());
			mLimitMin = ((null == mLogData.getAltMax()) ? 0f : mLogData.getAltMax());
			mLimitMaxValue = 16400;
			mLimitMinValue = -100;
		} else {
			mLimitMax = ((null == mLogData.getSpeedMin()) ? 0f : mLogData.getSpeedMin());
			mLimitMin = ((null == mLogData.getSpeedMax()) ? 0f : mLogData.getSpeedMax());
			mLimitMaxValue = 5000;
			mLimitMinValue = -30;
		}

		// Keeps mLimitMax at or below the cap and mLimitMin at or above the floor; in speed mode a
		// value of 6000 becomes 5000.
		mLimitMax = ((mLimitMaxValue < mLimitMax) ? mLimitMaxValue : mLimitMax);
		mLimitMin = ((mLimitMinValue > mLimitMin) ? mLimitMinValue : mLimitMin);

		// The cached frame shows the old data, so it is dropped before the redraw.
		clearCache();

		invalidate();
	}

	/**
	 * Returns the internal rectangle object, which updateChartArea overwrites on every draw.
	 */
	public RectF getChartArea() {
		return mRcChartArea;
	}

	public float getChartHeight() {
		return mRcChartArea.height();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Frees the bitmap while detached; the next onDraw builds a new one.
		clearCache();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until setData has supplied a log.
		if(null == mLogData) {
			return;
		}

		// Recomputes the plot rectangle from the current view size; a height of zero or less, when
		// the view is smaller than its margins, skips drawing.
		updateChartArea();
		if(0f >= mRcChartArea.height()) {
			return;
		}
		// The first draw seeds the visible window with the plot rectangle.
		if(mRcChartAreaEx.isEmpty()) {
			mRcChartAreaEx.set(mRcChartArea);
		}

		// reuse the cached drawing
		if(null != mCacheBitmap) {
			canvas.drawBitmap(mCacheBitmap, 0, 0, null);
			return;
		}

		// Draws into a new cache bitmap; if none can be made, the same passes draw straight onto
		// the view's canvas and nothing is cached.
		Canvas cacheCvs = createCacheCanvas();
		if(null == cacheCvs) {
			cacheCvs = canvas;
		}

		// Dimmed mode replaces the gradient background with a translucent dark fill.
		if(mDimmed) {
			fillChartArea(cacheCvs, Color.argb(97, 0, 0, 0));
		} else {
			if(mbDrawGraduation) {
				drawBackground(cacheCvs);
			}
		}
		// Must come before getChartPath, because drawValueAxis inside it sets the scale and
		// zero-line fields that the position calculation reads.
		drawAxes(cacheCvs);

		// Hidden and not dimmed: only background and axes are shown, and the cache is discarded so
		// the full chart is drawn again on the next pass.
		if(!mVisible && !mDimmed) {
			if(null != mCacheBitmap) {
				canvas.drawBitmap(mCacheBitmap, 0, 0, null);
				clearCache();
			}
		} else {
			// Positions are computed first so drawFilledArea and drawDataPath both read the same
			// per-sample points.
			getChartPath();
			// The save/restore pair undoes the clips drawFilledArea applies, so the data line is
			// not cut to the fill shapes.
			cacheCvs.save();
			if(mbDrawGraduation) {
				drawFilledArea(cacheCvs);
			}
			cacheCvs.restore();
			drawDataPath(cacheCvs);

			// Copies the finished frame to the screen; without a cache the passes have already
			// drawn on canvas.
			if(null != mCacheBitmap) {
				canvas.drawBitmap(mCacheBitmap, 0, 0, null);
			}
		}

		// continue the animated scroll
		if(0 < mStepCount) {
			AppLogger.debugIfLoggable(TAG, "ChartView.onDraw mStepCount=" + mStepCount);

			// Each frame moves by one step and clamps to the zoomed content; clearing the cache
			// and calling invalidate request the next frame until mStepCount reaches zero.
			mOffsetL += mStep;
			if(0f > mOffsetL) {
				mOffsetL = 0f;
			}

			float fWidth	= mRcChartArea.width();
			float fEndX		= fWidth * mZoom;
			mOffsetL		= clamp(mOffsetL, 0f, fEndX - fWidth);
			mStepCount--;

			clearCache();
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int inPointerCount = event.getPointerCount();

		// With touch disabled the view declines events.
		if(!mbEnableTouch) {
			return false;
		}

		// Two or more pointers go only to the pinch detector and never pan.
		if(2 <= inPointerCount) {
			mScaleDetector.onTouchEvent(event);
			return true;
		}

		// If the gesture detector consumes the event, panning is skipped.
		if(mGestureDetector.onTouchEvent(event)) {
			return true;
		}

		float touchL = event.getX();
		switch(event.getAction()) {
		// ACTION_DOWN records the start x unless a pinch is in progress.
		case MotionEvent.ACTION_DOWN:
			if(!mbScaling) {
				mTouchL = touchL;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The do/while(false) lets break skip the pan during a pinch.
			do {
				if(mbScaling) {
					break;
				}

				// Chart Area
				float fWidth	= mRcChartArea.width();
				float fEndX		= fWidth * mZoom;

				// Dragging left (x falling) raises the offset and brings later samples into view;
				// with width 800 and zoom 2 the offset is held to 0 through 800.
				mOffsetL += mTouchL - touchL;
				mOffsetL = clamp(mOffsetL, 0f, fEndX - fWidth);
				mRcChartAreaEx.left = mOffsetL;
				mRcChartAreaEx.right = mRcChartAreaEx.left + mRcChartArea.width();
				clearCache();
				invalidate();

				// Storing the current x makes the next move incremental.
				mTouchL = touchL;
			} while(false);
			break;
		case MotionEvent.ACTION_UP:
			// Releasing the last pointer ends pinch mode so later single-finger drags pan again.
			if(1 >= inPointerCount) {
				mbScaling = false;
			}
			clearCache();
			invalidate();
			break;
		}

		return true;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Visibility of this view or an ancestor sets mVisible, which onDraw uses to decide
		// whether the data line is drawn.
		mVisible = (View.VISIBLE == visibility);
		if(mVisible) {
			invalidate();
		}
	}

	public void resetZoom() {
		if(mbEnableTouch) {
			// Returns to 1x zoom and the scroll start; ignored when touch is disabled.
			mZoom = 1.0f;
			mOffsetL = 0f;
			clearCache();
			invalidate();
		}
	}

	// scrolls so that the given sample becomes visible
	protected void scrollToPoint(int index) {
		// At 1x the whole log already fits, so there is nothing to scroll; -1 means no sample is
		// chosen.
		if((1f == mZoom) || (null == mLogData) || (-1 == index)) {
			return;
		}

		// Refreshes the area and all sample positions so the target's x reflects the current zoom
		// and offset.
		updateChartArea();
		getChartPath();

		float fWidth	= mRcChartArea.width();

		TrackLog.TrackPoint point = mLogData.getSample(index);
		if(null == point) {
			return;
		}
		PointF pos = point.getPosition();

		// Only samples outside the visible x range start a scroll, which aims to centre the
		// sample: x 1500 with centre 500 gives offset 1000, in five steps of 200.
		if((mRcChartArea.left > pos.x) || (mRcChartArea.right < pos.x)) {
			final int steps = 5;
			float offset = pos.x - mRcChartArea.centerX();
			AppLogger.debug(TAG, "ChartView.checkShowPoint offset=" + offset);

			mStepCount = steps;
			mStep = offset / steps;
			clearCache();

			// The first step is applied now; onDraw applies the remaining four, one per frame.
			mOffsetL += mStep;
			mStepCount--;
			// The visible window moves by the full offset at once, while mOffsetL moves in steps.
			mRcChartAreaEx.left += offset;
			mRcChartAreaEx.right = mRcChartAreaEx.left + mRcChartArea.width();
		}

		AppLogger.debug(TAG, "ChartView.checkShowPoint mRcChartArea.x=" + mRcChartArea.left + " mRcChartAreaEx.x=" + mRcChartAreaEx.left);
		AppLogger.debug(TAG, "ChartView.checkShowPoint mRcChartArea.w=" + mRcChartArea.width() + " mRcChartAreaEx.w=" + mRcChartAreaEx.width());
	}

	/**
	 * Width in px, used by drawDataPath and for the dimmed inset in getChartPath; setting it does
	 * not clear the cache.
	 */
	public void setChartStrokeWidth(float size) {
		mStrokeWidth = size;
	}

	public void setDrawGraduation(boolean graduation) {
		mbDrawGraduation = graduation;
	}

	public void setDrawLabel(boolean label) {
		mbDrawLabel = label;
	}

	private void init(Context context) {
		mPaint = new Paint();
		mTickCount = 0;
		mTickUnit = 0;
		mTickInterval = 0;

		// Margins in dp, converted to px in updateChartArea.
		mMarginT = 17;
		mMarginR = 10;
		mMarginB = 38;
		mMarginL = 38;

		// Density converts dp margins, text sizes and stroke widths to px.
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		mDensity = metrics.density;
		mStrokeWidth = scPathPixel * mDensity;

		setLayerType(LAYER_TYPE_SOFTWARE, null);

		mScaleDetector = null;
		mGestureDetector = null;
		mScaleDistLast = 0f;
		mbScaling = false;
		mZoom = 1.0f;
		mOffsetL = 0f;
		mTouchL = 0f;
		mbEnableTouch = true;
		mbDrawLabel = true;
		mbDrawGraduation = true;

		mStep = 0;
		mStepCount = 0;

		// Zoom range in multiples of the chart width; getTimeScale overwrites mZoomMax.
		mZoomMin = 1.0f;	// (times)
		mZoomMax = 4.0f;	// (times)

		mLogData = null;
		mVisible = true;

		mTimeSpan = 0;
		mLimitMax = 0f;
		mLimitMin = 0f;
		mMode = 0;
		mLimitMaxValue = 0;
		mLimitMinValue = 0;

		mCacheBitmap = null;
		mRcChartAreaCache = new RectF();
		mRcChartArea = new RectF();
		mRcChartAreaEx = new RectF();

		mScaleDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);
		mGestureDetector = new GestureDetector(context, mGestureListener);

		mSettings = new SettingsStore(context);

		mDimmed = false;
	}

	private ScaleGestureDetector.OnScaleGestureListener	mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			boolean result = false;

			do {
				// Scale events that arrive before onScaleBegin has set mbScaling are ignored.
				if(!mbScaling) {
					break;
				}

				float condition = mRcChartArea.width();
				float lastWidth = mZoom * condition;
				float workD		= detector.getCurrentSpan();
				// Zoom sensitivity, in px of finger-span change per unit of zoom, shrinks as zoom
				// grows. At zoom 1 it is 250 / 1.1, about 227, so spreading the fingers 100 px
				// adds about 0.44.
				float workZ		= ((250f / ((mZoom / 10) + 1f))) ;

				mZoom += (workD - mScaleDistLast) / workZ;
				if(mZoomMin > mZoom) {
					mZoom = mZoomMin;
				}
				if(mZoomMax < mZoom) {
					mZoom = mZoomMax;
				}
				// Storing the span makes each event apply only its own delta.
				mScaleDistLast = workD;

				float newWidth = mZoom * condition;

				// keep the focus point in place while zooming
				float offset	= newWidth - lastWidth;
				// focusRate is the share of the zoomed content that lies left of the finger focus;
				// shifting the window by that share of the width growth keeps the content under
				// the focus in place. Example: width 1000, zoom 1 to 1.44, focus at the centre
				// with left 0 gives rate 0.5, growth 440 and a shift of 220.
				float focusRate	= (mRcChartAreaEx.left + (detector.getFocusX() - mRcChartArea.left)) / lastWidth;
				offset *= focusRate;
				mRcChartAreaEx.left += offset;

				// Clamps to the new scroll range and copies the result to mOffsetL, which
				// getChartPath and the axes use.
				mRcChartAreaEx.left = clamp(mRcChartAreaEx.left, 0f, newWidth - condition);
				mRcChartAreaEx.right = mRcChartAreaEx.left + mRcChartArea.width();
				mOffsetL = mRcChartAreaEx.left;
				AppLogger.debug(TAG, "ChartView.OnScaleGestureListener.onScale  offset=" + offset + " mOffsetL=" + mOffsetL);
				clearCache();
				invalidate();

				result = false;
			} while(false);

			return result;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Records the starting span as the baseline for the deltas in onScale.
			mScaleDistLast = detector.getCurrentSpan();
			mbScaling = true;
			return true;
		}

		// mbScaling stays set after the pinch; onTouchEvent clears it on ACTION_UP with one
		// pointer.
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	};

	private GestureDetector.SimpleOnGestureListener	mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent evt) {
			return super.onDoubleTap(evt);
		}
	};

	private void updateChartArea() {
		float cvsW, cvsH;

		cvsW = getWidth();
		cvsH = getHeight();

		// Margins are in dp, so density 2 gives left and bottom insets of 76 px, a top inset of 34
		// px and a right inset of 20 px.
		mRcChartArea.set(mMarginL * mDensity, mMarginT * mDensity, cvsW - mMarginR * mDensity, cvsH - mMarginB * mDensity);

		// drop the cache when the chart height changes
		if(mRcChartArea.height() != mRcChartAreaCache.height()) {
			mRcChartAreaCache.set(mRcChartArea);
			clearCache();
		}
	}

	private void clearCache() {
		if(null != mCacheBitmap) {
			// Recycling frees the bitmap's pixels at once, and nulling the field keeps the
			// recycled bitmap from being drawn.
			mCacheBitmap.recycle();
			mCacheBitmap = null;
		}
	}

	// computes the screen position of every sample
	private void getChartPath() {
		int dataCount			= mLogData.getSampleCount();
		long elapsedStart		= mLogData.getStartElapsed();
		// Content width grows with zoom; x is shifted left by mOffsetL at the end.
		float areaWidth			= mRcChartArea.width() * mZoom;
		float areaHeight		= mRcChartArea.height();
		float drawL				= mRcChartArea.left;
		float drawT				= mRcChartArea.top;
		float drawB				= mRcChartArea.bottom;
		float timelineRate;
		float vertlineRate;

		// Seconds are truncated to whole numbers, so samples within the same second share an x.
		int timespan	= (int)(mTimeSpan / 1000f);
		timelineRate	= (0 != timespan) ? (areaWidth / (float)timespan) : 0;
		// Px per value unit over the displayed range; 0 when drawValueAxis has not set a span.
		vertlineRate	= (0 != mWorkScale) ? (areaHeight / mWorkScale) : 0;

		for(int i = 0; i < dataCount; ++i) {
			TrackLog.TrackPoint point = mLogData.getSample(i);
			long elapsed = point.getElapsed();
			float posX;
			float val = 0f;

			// Example: span 1000 s, width 800 and zoom 1 give 0.8 px/s, so a sample 250 s in lands
			// 200 px right of the left edge.
			timespan	= (int)((elapsed - elapsedStart) / 1000f);
			posX		= timespan * timelineRate;
			posX		+= drawL;

			if(1 == mMode) {	// altitude
				val = (null != point.getAltitude()) ? point.getAltitude() : 0f;
			} else {
				val = (null != point.getSpeed()) ? point.getSpeed() : 0f;

			}
			// Sample values are first held within the mode's hard caps.
			val = clamp(val, mLimitMinValue, mLimitMaxValue);
			// The value is made relative to the displayed bottom when both limits are non-negative
			// (zero line at the bottom) and to the top when both are negative (zero line at the
			// top). It stays absolute when the range crosses zero, where the zero line sits on its
			// grid line.
			if((0f <= mLimitMax) && (0f <= mLimitMin)) {
				val -= mDispScaleOfs;
			} else if((0f > mLimitMax) && (0f > mLimitMin)) {
				val -= mDispScale;
			}
			// Example: bottom 0, span 200 and height 300 give 1.5 px per unit, so value 100 sits
			// 150 px above mZeroLinePos.
			val *= vertlineRate;
			val = mZeroLinePos - val;
			float cvsH = drawB;
			float cvsT = drawT;
			// When dimmed, the clamp is inset by half the stroke so the line stays fully inside
			// the area.
			if(mDimmed) {
				cvsH += -mStrokeWidth / 2f;
				cvsT += mStrokeWidth / 2f;
			}
			val = clamp(val, cvsT, cvsH);

			// Positions are stored on the samples themselves; drawDataPath, drawFilledArea and
			// scrollToPoint read them back.
			point.setPosition(posX - mOffsetL, val);
		}
	}

	private float clamp(float fval, float fmin, float fmax) {
		float fres;

		// The upper bound is tested first, so if fmin exceeds fmax, values above fmax return fmax.
		if(fmax < fval){
			fres = fmax;
		} else if(fmin > fval){
			fres = fmin;
		} else {
			fres = fval;
		}

		return fres;
	}

	private Canvas createCacheCanvas() {
		Canvas cvs = null;

		try{
			// The bitmap matches the view size; a zero width or height makes createBitmap throw
			// IllegalArgumentException, which is caught so null is returned and onDraw draws on
			// the screen canvas.
			mCacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			if(null != mCacheBitmap) {
				cvs = new Canvas();
				cvs.setBitmap(mCacheBitmap);
			}
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return cvs;
	}

	private void drawAxes(Canvas cvs) {
		// Both axes depend on mbDrawLabel; when it is false drawValueAxis does not run and the
		// scale fields keep their previous values.
		if(mbDrawLabel) {
			drawTimeAxis(cvs);
		}
		if(mbDrawLabel) {
			drawValueAxis(cvs);
		}
	}

	private int getColor(float fval, List<Integer> colors) {
		// Here zero counts as negative only when mLimitMax is 0 or less.
		return interpolateColor(fval, colors, false);
	}

	// interpolates between the colors of the list according to the value
	private int interpolateColor(float fval, List<Integer> colors, boolean except) {
		int r0, r1, r2, r3;
		int r4, r5, r6, r7;
		float fmax;
		int res;

		// Groups 0 and 1 (items 0 to 7) serve values of zero and above: rate 1 at mLimitMaxValue
		// gives group 0 and rate 0 at zero gives group 1.
		r0  = colors.get(0);
		r1  = colors.get(1);
		r2  = colors.get(2);
		r3  = colors.get(3);
		r4  = colors.get(4);
		r5  = colors.get(5);
		r6  = colors.get(6);
		r7  = colors.get(7);
		fmax = mLimitMaxValue;

		// Values above the cap are held at the cap.
		float value = (fval > fmax) ? fmax : fval;

		// negative values use the second half of the list
		if((0f > value) || (0 == fval && 0 >= mLimitMax) || (0 == fval && except)){
			// The negative side blends group 3 (rate 1 at mLimitMinValue) with group 2 (rate 0 at
			// zero); zero itself uses this side when mLimitMax is 0 or less or when except is set.
			r4 = colors.get(8);
			r5 = colors.get(9);
			r6 = colors.get(10);
			r7 = colors.get(11);

			r0 = colors.get(12);
			r1 = colors.get(13);
			r2 = colors.get(14);
			r3 = colors.get(15);

			fmax = mLimitMinValue;
			// Values below the floor are held at it, keeping the rate at most 1.
			value = (value < fmax) ? fmax : value;
		}

		// Each channel is a linear blend; in altitude mode the value 8200 gives rate 0.5, halfway
		// between groups 0 and 1.
		float rate = value / fmax;
		int alpha = (int)((r0 - r4) * rate + r4);
		int red   = (int)((r1 - r5) * rate + r5);
		int green = (int)((r2 - r6) * rate + r6);
		int blue  = (int)((r3 - r7) * rate + r7);
		res = Color.argb(alpha, red, green, blue);

		return res;
	}

	private float getAltitudeMinScale() {
		// The setting value "2" selects the wider tables of the mode and switches to another table
		// when either limit is negative; any other value uses the mode's default table.
		String para = mSettings.getSettingString("settings.elevationDepthGrid");

		float scales[] = scDefScaleSteps;
		if(1 == mMode) {
			if(para.equals("2")) {
				scales = scWideScaleSteps;
				if(
					(0 > mLimitMax) || (0 > mLimitMin)
				) {
					scales = scCoarseScaleSteps;
				}
			} else {
				scales = scAltScaleSteps;
			}
		} else {
			if(para.equals("2")) {
				scales = scLargeScaleSteps;
				if(
					(0 > mLimitMax) || (0 > mLimitMin)
				) {
					scales = scFineScaleSteps;
				}
			} else {
				scales = scDefScaleSteps;
			}
		}

		// With a zero range the first step is used.
		float scaleW = scales[0];
		float gap = mLimitMax - mLimitMin;
		if(0 != gap) {
			// smallest step that keeps grid lines at least 40dp apart
			float linesizePx = mRcChartArea.height() / gap;
			// linesize is how many value units 40 dp covers. Height 300 px, density 1 and range
			// 200 give 1.5 px per unit and 26.7 units, so the default table picks 50.
			float linesize = mDensity * 40f / linesizePx;

			// If no entry exceeds it, the largest step is used.
			scaleW = scales[scales.length - 1];
			for(int i = 0; i < scales.length; ++i) {
				float scale = scales[i];
				if(scale > linesize) {
					scaleW = scale;
					break;
				}
			}
		}

		return scaleW;
	}

	private float floorToStep(float step) {
		int g0;
		float res = 0;

		// Rounds mLimitMin down to a multiple of step for the axis bottom; for non-negative minima
		// truncation equals flooring, so 37 with step 10 gives 30.
		if(0f <= mLimitMin) {
			// Step 0.5 with a range no wider than one step and both limits non-zero goes one step
			// lower: 2.2 gives (int)3.4 = 3, so 1.5 instead of 2.0.
			if((0.5 == step) && ((step >= mLimitMax - mLimitMin) && (0f != mLimitMax) && (0f != mLimitMin))) {
				g0 = (int)((mLimitMin - step) / step);
			} else {
				if(0.5 == step) {
					g0 = (int)(mLimitMin / step);
					res = g0 * step;
					return res;
				}

				// Integer steps truncate the quotient and multiply by the step cast to int.
				g0 = (int)(mLimitMin / step) * (int)step;
				res = g0;
				return res;
			}
		} else{
			// Negative minima with step 0.5 also drop a step: -1.2 gives (int)(-3.4) = -3, so
			// -1.5.
			if(0.5 == step) {
				g0 = (int)((mLimitMin - step) / step);
			} else {
				// Truncation rounds toward zero, so a result above mLimitMin is lowered by one
				// step: -37 with step 10 first gives -30, then -40.
				g0 = (int)(mLimitMin / step) * (int)step;
				if(g0 > mLimitMin) {
					g0 = (int)((mLimitMin - step) / step) * (int)step;
				}
				res = g0;
				return res;
			}
		}

		res = g0 * step;

		return res;
	}

	private float ceilToStep(float step) {
		int g0;
		float res = 0;
		// Rounds mLimitMax up for the axis top; for limits of 0 or less, truncation toward zero
		// already rounds up, so -37 with step 10 gives -30.
		if(0f >= mLimitMax) {
			if(0.5 == step) {
				// Step 0.5 with a range no wider than one step goes one step higher.
				if(step >= mLimitMax - mLimitMin) {
					g0 = (int)((mLimitMax + step) / step);
				} else {
					g0 = (int)(mLimitMax / step);
				}
			} else {
				g0 = (int)(mLimitMax / step) * (int)step;
				res = g0;
				return res;
			}
		} else {
			if(0.5 == step) {
				g0 = (int)((mLimitMax + step) / step);
			} else {
				// Positive limits add one step before truncating, so even an exact multiple gains
				// a step: 37 becomes 40 and 40 becomes 50.
				g0 = (int)((mLimitMax + step) / step) * (int)step;
				res = g0;
				return res;
			}
		}

		res = g0 * step;

		return res;
	}

	private void drawBackground(Canvas cvs) {
		int colorL;
		int colorM;
		float scaleW = getAltitudeMinScale();

		// Uses the same scale and rounding as drawValueAxis, so the gradient bands line up with
		// the grid.
		float baseL = floorToStep(scaleW);
		float baseH = ceilToStep(scaleW);

		// Number of grid steps; each is linesizeY px tall.
		float steps = (int)((baseH - baseL) / scaleW);
		float linesizeY = mRcChartArea.height() / steps;

		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.FILL);
		// range crosses zero: separate gradients above and below zero
		if((0f > baseL) && (0f < baseH)) {
			// The upper part blends from the colour of the top value down to the colour of zero.
			colorL = getColor(0f, scGradientColors);
			colorM = getColor(baseH, scGradientColors);

			RectF rcLeft = new RectF(mRcChartArea);
			// codeY is the negative pixel height of the range below zero. With baseL -20, baseH
			// 40, step 10 and height 300 there are 6 steps of 50 px and codeY is -100, so the
			// split sits 100 px above the bottom.
			float codeY = (baseL / scaleW) * linesizeY;
			rcLeft.bottom += codeY;

			LinearGradient shader = new LinearGradient(rcLeft.left, rcLeft.top, rcLeft.left, rcLeft.bottom, colorM, colorL, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
			cvs.drawRect(rcLeft.left, rcLeft.top, rcLeft.right, rcLeft.bottom, mPaint);

			colorL = getColor(baseL, scGradientColors);
			colorM = getColor(-1f, scGradientColors);

			RectF rcRight = new RectF(mRcChartArea);
			// The lower part starts at the split and blends to the colour of baseL, with -1 giving
			// the colour just below zero.
			rcRight.top = codeY + rcRight.bottom;

			shader = new LinearGradient(rcRight.left, rcRight.top, rcRight.left, rcRight.bottom, colorM, colorL, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
			cvs.drawRect(rcRight.left, rcRight.top, rcRight.right, rcRight.bottom, mPaint);
		} else {
			colorL = getColor(baseL, scGradientColors);
			colorM = getColor(baseH, scGradientColors);

			// A single gradient runs from the top value's colour to the bottom value's colour.
			LinearGradient shader = new LinearGradient(mRcChartArea.left, mRcChartArea.top, mRcChartArea.left, mRcChartArea.bottom, colorM, colorL, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
			cvs.drawRect(mRcChartArea.left, mRcChartArea.top, mRcChartArea.right, mRcChartArea.bottom, mPaint);
		}
	}

	private void fillChartArea(Canvas cvs, int color) {
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(color);
		// Plain fill of the plot rectangle, used for the dimmed background.
		cvs.drawRect(mRcChartArea.left, mRcChartArea.top, mRcChartArea.right, mRcChartArea.bottom, mPaint);
	}

	private void drawTimeAxis(Canvas cvs) {
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(14 * mDensity);
		mPaint.setStrokeWidth(1 * mDensity);

		float rcL	= mRcChartArea.left;
		float rcR	= mRcChartArea.right;
		float rcB	= mRcChartArea.bottom;

		// Dimmed mode suppresses every line and label of this axis.
		if(!mDimmed) {
			cvs.drawLine(rcL, rcB, rcR, rcB, mPaint);
		}

		float tickSec		= 0f;
		float seconds;
		float timelineRate = 0f;		// px/s

		// Refreshes tick count, unit, interval and mZoomMax before the ticks are laid out.
		getTimeScale();

		seconds = mTimeSpan / 1000f;	// second
		// Tick spacing uses the zoomed width, so ticks spread apart as zoom grows.
		timelineRate = (0 != seconds) ? (mRcChartArea.width() * mZoom / seconds) : 0f;
		// Ticks run from the start (i = 0) to mTickCount inclusive.
		for(int i = 0; i <= mTickCount; ++i) {
			if(2 == mTickUnit) {		// minutes
				tickSec = mTickInterval * 60f;
			} else if(3 == mTickUnit) {	// hours
				tickSec = mTickInterval * 60f * 60f;
			} else {					// seconds
				tickSec = mTickInterval;
			}

			float drawX = tickSec * i * timelineRate;
			float drawY = (6f * mDensity);
			// Even ticks, or the one tick of a one-tick axis, get longer marks and a label; with
			// interval 0.5 only even ticks are labelled, so (int)(i * 0.5) never drops a fraction.
			if((0 == i % 2) || (1 == mTickCount)) {
				// labelled tick
				drawY = (10 * mDensity);

				String label = String.valueOf((int)(i * mTickInterval));
				float width = mPaint.measureText(label);
				Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
				float area = 0f;
				float topLine = fontMetrics.leading - fontMetrics.ascent;
				float posX = 0f;
				float posY = mRcChartArea.bottom + mDensity * 4f + topLine;
				// The first label starts at the left edge, the last ends at its tick, and the rest
				// are centred on their ticks.
				if(0 == i) {// begin of graph
					posX = rcL;
				} else {
					area = drawX;
					if(mTickCount == i) {// end of graph
						posX = rcL + area - width;
					} else {
						posX = rcL + area - (width / 2f);
					}
				}
				if(posX < rcL) {
					posX = rcL;
				}

				// Labels that would stick out of the visible area after scrolling are skipped
				// rather than clipped.
				if((posX - mOffsetL >= rcL) && (posX - mOffsetL + width <= mRcChartArea.right)) {
					if(!mDimmed) {
						cvs.drawText(label, posX - mOffsetL, posY, mPaint);
					}
				}
			}

			// Tick marks are likewise drawn only within the visible x range.
			float posX = rcL + drawX - mOffsetL;
			float posYUp = rcB - drawY;
			float posYDown = rcB;
			if((posX >= rcL) && (posX <= mRcChartArea.right)) {
				if(!mDimmed) {
					cvs.drawLine(posX, posYUp, posX, posYDown, mPaint);
				}
			}
		}

		// unit label
		String label	= "";
		String unit		= "";
		Resources res	= getResources();

		// Unit text follows mTickUnit; values other than 1 and 2 show the hour string.
		if(1 == mTickUnit) {
			unit = res.getString(R.string.second);
		} else if(2 == mTickUnit) {
			unit = res.getString(R.string.minute);
		} else {
			unit = res.getString(R.string.hour);
		}
		label = unit;

		float tableW = getWidth();
		float tableH = getHeight();
		float width = mPaint.measureText(label);
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		float area = fontMetrics.bottom - fontMetrics.top;
		float topLine = fontMetrics.leading - fontMetrics.ascent;
		// The unit label sits in the bottom-right corner of the view, 7 dp from the right edge.
		float posX = tableW - (7 * mDensity) - width;
		float posY = tableH - area + topLine;
		if(!mDimmed) {
			cvs.drawText(label, posX, posY, mPaint);
		}
	}

	private void	drawDataPath(Canvas cvs) {
		int dataCount = 0;
		int color = 0;
		Path path = null;

		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);

		dataCount = mLogData.getSampleCount();
		// Colour is decided by the first sample only: the alert colour when its speed is set and
		// is either negative or mLimitMax is 0 or less, otherwise the normal or dimmed line
		// colour; with no samples it stays 0.
		if(dataCount > 0) {
			TrackLog.TrackPoint point = mLogData.getSample(0);
			if((null != point.getSpeed()) && ((0 > point.getSpeed()) || (0 >= mLimitMax))) {
				color = scAlertLineColor;
			} else {
				color = scLineColor;
				if(mDimmed) {
					color = scDimmedLineColor;
				}
			}
		}
		mPaint.setColor(color);

		float dispL = mRcChartArea.left;
		// The clip is widened vertically by half the stroke so lines at the top or bottom edge are
		// not cut in half.
		float dispT = mRcChartArea.top  - mStrokeWidth / 2f;
		float dispR = mRcChartArea.right;
		float dispB = mRcChartArea.bottom + mStrokeWidth / 2f;

		cvs.save();

		// clip to the chart area
		path = new Path();
		path.moveTo(dispL, dispT);
		path.lineTo(dispR, dispT);
		path.lineTo(dispR, dispB);
		path.lineTo(dispL, dispB);
		path.lineTo(dispL, dispT);
		// A canvas may reject clipPath with UnsupportedOperationException; the line is then drawn
		// unclipped.
		try{
			cvs.clipPath(path, Region.Op.INTERSECT);
		} catch(UnsupportedOperationException e) {
			e.printStackTrace();
		}

		path = new Path();
		// Joins the positions set by getChartPath in sample order.
		for(int i = 0; i < mLogData.getSampleCount(); ++i) {
			TrackLog.TrackPoint point = mLogData.getSample(i);
			PointF pos = point.getPosition();
			if(0 == i) {
				path.moveTo(pos.x, pos.y);
			} else {
				path.lineTo(pos.x, pos.y);
			}
		}
		cvs.drawPath(path, mPaint);

		// Restore removes the clip for later drawing.
		cvs.restore();
	}

	// fills the areas above and below the zero line
	private void	drawFilledArea(Canvas cvs) {
		int dataCount = 0;
		PointF prev = null;
		Path pathP = null;
		Path pathN = null;
		PointF farL;
		PointF farR;
		float zeroY = 0f;
		int cl0 = 0;
		int cl1 = 0;

		float drawL = mRcChartArea.left;
		float drawT = mRcChartArea.top;
		float drawR = mRcChartArea.right;
		float drawB = mRcChartArea.bottom;
		// farL to farR is the zero line across the whole zoomed content, in the same shifted
		// coordinates as the sample positions, so intersect finds crossings anywhere along it.
		farL = new PointF(drawL - mOffsetL, mZeroLinePos);
		farR = new PointF(farL.x + mRcChartArea.width() * mZoom, mZeroLinePos);

		dataCount = mLogData.getSampleCount();
		// At least two samples are needed to enclose an area.
		if(1 >= dataCount){
			return;
		}

		zeroY = mZeroLinePos;

		for(int i = 0; i < dataCount; ++i) {
			PointF point;
			point = mLogData.getSample(i).getPosition();

			// pathP collects the part above the zero line (smaller y) and pathN the part below;
			// each starts at the left edge on the zero line when the first sample on its side
			// appears.
			if((null == pathP) && (zeroY > point.y)) {
				pathP = new Path();
				pathP.moveTo(drawL, zeroY);
			}
			if((null == pathN) && (zeroY < point.y)) {
				pathN = new Path();
				pathN.moveTo(drawL, zeroY);
			}

			if(null != prev) {
				// A crossing point is added to both paths, and each path holds the new point at
				// the zero line when it lies on the other side.
				PointF step = intersect(prev, point, farL, farR);
				if(null != step){
					// the segment crosses the zero line
					if((null == pathP) && (zeroY >= point.y)) {
						pathP = new Path();
						pathP.moveTo(step.x,step.y);
					}
					if(null != pathP){
						pathP.lineTo(step.x, step.y);
						if(zeroY < point.y) {
							pathP.lineTo(point.x, zeroY);
						} else {
							pathP.lineTo(point.x, point.y);
						}
					}

					if((null == pathN) && (zeroY <= point.y)) {
						pathN = new Path();
						pathN.moveTo(step.x,step.y);
					}
					if(null != pathN) {
						pathN.lineTo(step.x, step.y);
						if(zeroY > point.y) {
							pathN.lineTo(point.x, zeroY);
						} else {
							pathN.lineTo(point.x, point.y);
						}
					}
				} else {
					// Without a crossing, each open path follows the point, or is flattened to
					// zero when the point is on the other side.
					if(null != pathP) {
						if(zeroY < point.y) {
							pathP.lineTo(point.x, zeroY);
						} else {
							pathP.lineTo(point.x, point.y);
						}
					}
					if(null != pathN) {
						if(zeroY > point.y) {
							pathN.lineTo(point.x, zeroY);
						} else {
							pathN.lineTo(point.x, point.y);
						}
					}
				}
			} else {
				// For the first sample, only the paths just opened above are extended.
				if(null != pathP) {
					pathP.lineTo(point.x, point.y);
				}
				if(null != pathN) {
					pathN.lineTo(point.x, point.y);
				}
			}

			prev = point;
		}

		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.FILL);

		// The paths close along the zero line from the last sample's x, capped at the right edge,
		// back to the left edge.
		float lastRPos = mLogData.getSample(dataCount - 1).getPosition().x;
		if(lastRPos >= drawR) {
			lastRPos = drawR;
		}

		// plus
		if(null != pathP) {
			pathP.lineTo(lastRPos, zeroY);
			pathP.lineTo(drawL, zeroY);

			cvs.save();

			// The upper gradient runs from the colour of the displayed top at drawT to the colour
			// of the bottom (at least zero) at the zero line.
			cl0 = getColor(mDispScale, scFillColors);
			cl1 = getColor((0f > mDispScaleOfs) ? 0f : mDispScaleOfs, scFillColors);
			if(mDimmed) {
				cl0 = getColor(mDispScale, scDimmedFillColors);
				cl1 = getColor((0f > mDispScaleOfs) ? 0f : mDispScaleOfs, scDimmedFillColors);
			}

			try{
				cvs.clipPath(pathP, Region.Op.INTERSECT);
			} catch(UnsupportedOperationException e) {
				e.printStackTrace();
			}

			// The gradient rectangle covers the whole upper part; the clip limits it to the area
			// between curve and zero line.
			LinearGradient shader = new LinearGradient(drawL, drawT, drawL, zeroY, cl0, cl1, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
			cvs.drawRect(drawL, drawT, drawR, zeroY, mPaint);

			cvs.restore();
		}

		// minus
		if(null != pathN) {
			pathN.lineTo(lastRPos, zeroY);
			pathN.lineTo(drawL, zeroY);

			// The lower fill takes the negative colour side at zero or below through except,
			// blending toward the colour of the displayed bottom at drawB.
			cl0 = interpolateColor((0f < mDispScale) ? 0f : mDispScale, scFillColors, true);
			cl1 = getColor(mDispScaleOfs, scFillColors);
			if(mDimmed) {
				cl0 = interpolateColor((0f < mDispScale) ? 0f : mDispScale, scDimmedFillColors, true);
				cl1 = getColor(mDispScaleOfs, scDimmedFillColors);
			}
			try{
				cvs.clipPath(pathN, Region.Op.INTERSECT);
			} catch(UnsupportedOperationException e) {
				e.printStackTrace();
			}

			LinearGradient shader = new LinearGradient(drawL, zeroY, drawL, drawB, cl0, cl1, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
			cvs.drawRect(drawL, zeroY, drawR, drawB, mPaint);
		}
	}

	private void	drawValueAxis(Canvas cvs) {
		int colorUpdate = 0;
		float scaleW = getAltitudeMinScale();

		// Sets the displayed range that getChartPath and drawFilledArea rely on; mLimitMin 0 and
		// mLimitMax 37 with step 10 give 0 to 40, so mWorkScale is 40 and stepAxis is 4.
		mDispScaleOfs = floorToStep(scaleW);
		mDispScale = ceilToStep(scaleW);

		mWorkScale = mDispScale - mDispScaleOfs;

		int stepAxis = (int)(mWorkScale / scaleW);
		// A zero range still draws one step, so linesizeY is never divided by zero.
		if(0 == mWorkScale) {
			stepAxis = 1;
		}
		float linesizeY = mRcChartArea.height() / stepAxis;

		// position of the zero line
		if((mLimitMax >= 0) && (mLimitMin >= 0)) {
			mZeroLinePos = mRcChartArea.bottom;
		} else {
			if((0 > mLimitMax) && (0 > mLimitMin)) {
				mZeroLinePos = mRcChartArea.top;
			}
		}
		// A zero range forces the zero line to the bottom.
		if(0 == mWorkScale) {
			mZeroLinePos = mRcChartArea.bottom;
		}

		float txtSize = 14 * mDensity;
		// Altitude axes topping 1000 use smaller label text.
		if((1000f < mDispScale) && (1 == mMode)) {
			txtSize = 11 * mDensity;
		}

		float drawL = mRcChartArea.left;
		float drawR = mRcChartArea.right;
		float drawB = mRcChartArea.bottom;
		for(int j = 0; j <= stepAxis; ++j) {
			mPaint.reset();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);
			mPaint.setStrokeWidth(1 * mDensity);
			// Each grid line takes the grid colour of its own value.
			colorUpdate = getColor(mDispScaleOfs + j * scaleW, scGridColors);

			mPaint.setColor(colorUpdate);
			float posL = drawL;
			float posY = drawB - j * linesizeY;
			float posR = drawR;
			// Skips j = 0, the bottom edge of the plot.
			if((j > 0) && !mDimmed) {
				cvs.drawLine(posL, posY, posR, posY, mPaint);
			}

			String label = "";
			// When the range is entirely on one side of zero, every second step is labelled, or
			// every step when the axis has one or two steps.
			if(((0 <= mDispScaleOfs) && (0 <= mDispScale)) || ((0f > mDispScaleOfs) && (0f > mDispScale))) {
				int labelVal = (int)(mDispScaleOfs + (j * scaleW));

				if((0 == labelVal % (scaleW * 2f)) || (1 <= stepAxis && 2 >= stepAxis)) {
					label = String.valueOf(labelVal);
				}
				// A grid line with value 0 above the bottom is redrawn in the zero-line colour.
				if((0 != j) && (0 == labelVal)) {
					mPaint.setColor(scZeroLineColor);
					if(!mDimmed) {
						cvs.drawLine(posL, posY, posR, posY, mPaint);
					}
				}
			} else {
				// range crosses zero: the zero line lies on a grid line
				if(0.5 == scaleW){
					// Step 0.5 keeps the fractional value for the zero test, while the label shows
					// it truncated.
					float zeroPos = (mDispScaleOfs + (j * scaleW));
					if((0 == zeroPos) || (0 == zeroPos % (scaleW * 2)) || (1 <= stepAxis && 2 >= stepAxis)) {
						if(0f == zeroPos){
							mZeroLinePos = posY;
						}
						label = String.valueOf((int)zeroPos);
					}
				} else{
					// Other steps compare truncated values; the grid line whose value is 0 sets
					// mZeroLinePos for getChartPath.
					float zeroPos = (int)(mDispScaleOfs + (j * scaleW));
					if((0 == (int)zeroPos) || (0 == (int)zeroPos % (scaleW * 2)) || (1 <= stepAxis && 2 >= stepAxis)) {
						if(0 == (int)zeroPos) {
							mZeroLinePos = posY;
						}
						label = String.valueOf((int)zeroPos);
					}
				}
				if((0 != j) && (0 == (int)(mDispScaleOfs + (j * scaleW)))) {
					mPaint.setColor(scZeroLineColor);
					if(!mDimmed) {
						cvs.drawLine(posL, posY, posR, posY, mPaint);
					}
				}
			}
			if(!label.isEmpty() ) {
				mPaint.reset();
				mPaint.setAntiAlias(true);
				mPaint.setFilterBitmap(true);

				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize(txtSize);

				float strW = mPaint.measureText(label);
				Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
				float strH = fontMetrics.bottom - fontMetrics.top;
				// Labels are right-aligned 4 dp left of the plot.
				posL = drawL - 4 * mDensity - strW;
				posY = drawB - j * linesizeY;
				// The baseline sits on the line for j = 0, half a text height lower at the top
				// line, and a quarter lower otherwise.
				if(0 == j) {
					posY += 0;
				} else {
					if(stepAxis == j) {
						posY += strH / 2f;
					} else {
						posY += strH / 4f;
					}
				}

				if(!mDimmed) {
					cvs.drawText(label, posL, posY, mPaint);
				}
			}
		}

		// unit label
		Resources res	= getResources();
		String label	= "";

		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(14 * mDensity);

		// The unit string depends on mMode and is drawn at the top-left corner, 2 dp from the left
		// edge.
		label = res.getString(R.string.altitude_m);
		if(1 == mMode) {
			label = res.getString(R.string.speed_short);
		}
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		float txtH = fontMetrics.bottom - fontMetrics.top;
		float posX = 2 * mDensity;
		float posY = txtH / 2f + (3 * mDensity);
		if(!mDimmed) {
			cvs.drawText(label, posX, posY, mPaint);
		}
	}

	// chooses tick interval and unit of the time axis
	private void getTimeScale() {
		// Whole seconds of the log; tickInt stays at 10 h when no table entry is large enough.
		int getSec = (int)(mTimeSpan / 1000f);
		int tickInt = 36000;
		float pixels = (0 != getSec) ? (mRcChartArea.width() * mZoom / getSec) : 0f;
		// minSec is how many seconds 30 dp covers at the current zoom; the first table step above
		// it becomes the tick.
		float minSec = (0f != pixels) ? ((mDensity * 30f) / pixels) : 0f;
		int minute = 0;
		int hour = 0;

		for(int i = 0; i < scTimeSteps.length; ++i) {
			int timeStep = scTimeSteps[i];
			if( timeStep > minSec) {
				tickInt = timeStep;
				break;
			}
		}

		// The zoom limit lets 600 s fill the chart width; logs of 600 s or less cannot zoom.
		if(600 >= getSec) {
			mZoomMax = mZoomMin;
		} else {
			mZoomMax = getSec / 600f;
		}

		minute = (tickInt / 60);
		hour = (minute / 60);
		// Example: 3000 s over 1000 px at zoom 1 and density 1 gives 0.33 px/s and minSec 90, so
		// the tick is 300 s, the interval 5 in minutes, and there are 10 ticks.
		if(0 < hour) {	// hour
			mTickInterval = hour;
			mTickUnit = 3;
		} else if(0 < minute) {						// minute
			// Minute ticks on logs longer than an hour become half-hour ticks of 1800 s.
			if(3600 < getSec) {
				mTickInterval = 0.5f;				// 0.5 hour
				mTickUnit = 3;
				tickInt = 3600 / 2;
			} else {
				mTickInterval = minute;
				mTickUnit = 2;
			}
		} else {					// second
			// Second ticks on logs longer than a minute become half-minute ticks of 30 s.
			if(60 < getSec) {
				mTickInterval = 0.5f;
				mTickUnit = 2;
				tickInt= 60 / 2;
			} else {
				mTickInterval = tickInt;
				mTickUnit = 1;
			}
		}

		// Ticks are counted from tickInt, the seconds per tick after any adjustment above.
		mTickCount = (int)(getSec / tickInt);
	}

	static {
		// Tick lengths in seconds, ascending, searched by getTimeScale.
		scTimeSteps = new int[]{
			2, 10, 30, 		// 2s, 10s, 30s
			60, 300, 600, 	// 1m, 5m, 10m
			30 * 60, 		// half hour
			60 * 60, 		// hour
			60 * 60 * 2, 	// 2hours
			60 * 60 * 5, 	// 5hours
			60 * 60 * 10, 	// 10hours
		};

		// Value grid steps, ascending; getAltitudeMinScale picks one table by mode, setting and
		// the sign of the limits.
		scDefScaleSteps		= new float[]{	1,  2,  5,	// 1, 2, 5
											  10, 20, 50,	// 10, 20, 50
											 100,500,		// 100, 500
											1000,			// 1000
											2000};			// 2000

		scAltScaleSteps		= new float[]{	 1,  5,	// 1, 5
											10, 20, 50,	// 10, 20, 50
											  100,500,	// 100, 500
											 1000,		// 1000
											 2000,		// 2000
											 5000};		// 5000

		scLargeScaleSteps	= new float[]{			// 50, 100, 500
											   50,  100,  500,
											 1000, 2000, 5000};	// 1000, 2000, 5000

		scWideScaleSteps	= new float[]{			// 100, 500, 1000
											   100,  500, 1000,
											 2000, 5000,10000};	// 2000, 5000, 10000

		scFineScaleSteps	= new float[]{	 2,  5, 10,	// 2, 5, 10
											20, 50, 100,// 20, 50, 100
											500,1000,	// 500, 1000
											2000,		// 2000
											5000};		// 5000

		scCoarseScaleSteps	= new float[]{	  5,  10, 20,// 5, 10, 20 
											 50, 100, 500,// 50, 100, 500
											1000,2000,	// 1000, 2000
											5000,		// 5000
											10000};		// 10000

		// Groups 0 and 1 of each list colour values of zero and above, groups 2 and 3 negative
		// values.
		scGridColors = new ArrayList<>();
		// #ccf54320
		scGridColors.add(0xcc);
		scGridColors.add(0xf5);
		scGridColors.add(0x43);
		scGridColors.add(0x20);

		// #cc15da7f
		scGridColors.add(0xcc);
		scGridColors.add(0x15);
		scGridColors.add(0xda);
		scGridColors.add(0x7f);

		// #cc409fff
		scGridColors.add(0xcc);
		scGridColors.add(0x40);
		scGridColors.add(0x9f);
		scGridColors.add(0xff);

		// #cc222bd9
		scGridColors.add(0xcc);
		scGridColors.add(0x22);
		scGridColors.add(0x2b);
		scGridColors.add(0xd9);

		scGradientColors = new ArrayList<>();
		scGradientColors.add(0x3d);			// #3df54320
		scGradientColors.add(0xf5);
		scGradientColors.add(0x43);
		scGradientColors.add(0x20);

		scGradientColors.add(0x3d);			// #3d15da7f
		scGradientColors.add(0x15);
		scGradientColors.add(0xda);
		scGradientColors.add(0x7f);

		scGradientColors.add(0x3d);			// #3d409fff
		scGradientColors.add(0x40);
		scGradientColors.add(0x9f);
		scGradientColors.add(0xff);

		scGradientColors.add(0x3d);			// #3d222bd9
		scGradientColors.add(0x22);
		scGradientColors.add(0x2b);
		scGradientColors.add(0xd9);

		scFillColors = new ArrayList<>();

		scFillColors.add(0xb3);				// #b369ff9e
		scFillColors.add(0x69);
		scFillColors.add(0xff);
		scFillColors.add(0x9e);

		scFillColors.add(0x40);				// #4033ff7a
		scFillColors.add(0x33);
		scFillColors.add(0xff);
		scFillColors.add(0x7a);

		scFillColors.add(0x8f);				// #8f5fe7ff
		scFillColors.add(0x5f);
		scFillColors.add(0xe7);
		scFillColors.add(0xff);

		scFillColors.add(0xbf);				// #bf2500df
		scFillColors.add(0x25);
		scFillColors.add(0x00);
		scFillColors.add(0xdf);

		// Each colour appears twice, so each side of zero gets one flat colour whatever the value.
		scDimmedFillColors = new ArrayList<>();

		scDimmedFillColors.add(0x4c);			// #4c3f995e
		scDimmedFillColors.add(0x3f);
		scDimmedFillColors.add(0x99);
		scDimmedFillColors.add(0x5e);
		scDimmedFillColors.add(0x4c);			// #4c3f995e
		scDimmedFillColors.add(0x3f);
		scDimmedFillColors.add(0x99);
		scDimmedFillColors.add(0x5e);
		scDimmedFillColors.add(0x4c);			// #4c00c6ff
		scDimmedFillColors.add(0x00);
		scDimmedFillColors.add(0xc6);
		scDimmedFillColors.add(0xff);
		scDimmedFillColors.add(0x4c);			// #4c00c6ff
		scDimmedFillColors.add(0x00);
		scDimmedFillColors.add(0xc6);
		scDimmedFillColors.add(0xff);

		// #ff99ffbd
		scLineColor			= Color.argb(0xff, 0x99, 0xff, 0xbd);
		scAlertLineColor	= Color.argb(0xff, 0x27, 0xcf, 0xff);	// alert line
		scDimmedLineColor	= Color.argb(0xff, 0x5c, 0x99, 0x71);
		scZeroLineColor		= Color.argb(0xcc, 0x15, 0xda, 0xc0);	// zero line color
	}
}
