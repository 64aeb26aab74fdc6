/*
 * An ImageView that lets the user drag, rotate and resize a bitmap by touch, and copies each move
 * onto a set of linked views of the same class. onTouchEvent sends one-finger events to
 * handleSingleTouch and two-finger events to handleMultiTouch, which pick a step from the mode
 * flags or the pointer spacing. Most steps are posted as Runnables to the view's Handler, so they
 * change the live image matrix in place after the current event returns. Fields such as
 * bitmapCenterX, sumDegree, bitmapWidth, touchOffsetX and previousScale carry the gesture's state
 * between those posted steps. init, which both constructors call, must run before any other method
 * because it creates the Handler, the pivot, the linked-view set and the corner points.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import com.caldaro.oishare.R;

import app.util.AppLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SignActionImageView extends ImageView {

	private static final String TAG = "SignActionImageView";
	public final String minSizeYKey = "bitmap_min_size_y";
	
	private int clickCount = 0;
	private ActionUpListener actionUpListener;

	/**
	 * Clears no paint flags and adds anti-aliasing and bitmap filtering; onDraw puts it on the
	 * canvas so a rotated or scaled bitmap is drawn smoothed.
	 */
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * One-finger gesture modes; setDrugMode, setRotateMode and setScaleMode each clear the other
	 * two, so after any of them at most one mode is on.
	 */
	public boolean drugMode;
	public boolean rotateMode;
	public boolean scaleMode;
	/**
	 * Current on-screen bitmap size: -1 until a bitmap is set, then multiplied by each accepted
	 * scale step or recomputed in setImageMatrix; onDraw and checkTouchPoint both read it.
	 */
	public float bitmapHeight;

	public float bitmapWidth;
	/**
	 * Running rotation in degrees, added to by rotateView and rotateByDegrees and read by onDraw,
	 * recomputeCorners and the size checks.
	 */
	public float sumDegree;

	/**
	 * scaleBitmapAround and checkTouchPoint overwrite this from sumDegree before they read it.
	 */
	public double sumRadians;
	/**
	 * Product of every scale factor applied since init, starting at 1.
	 */
	public float currentScale;

	private String fileName;

	/**
	 * Bitmap size from the first placement; updateBitmapParams sets it only while it is still -1,
	 * and the scale limits and setImageMatrix measure against it.
	 */
	public float firstBitmapWidth;
	public float firstBitmapHeight;

	/**
	 * Linked views that get the same translate, rotate, scale and pivot; every loop casts entries
	 * to SignActionImageView, so anything else added through getFamily throws ClassCastException
	 * when iterated.
	 */
	private Set family;

	/**
	 * Rotation and scale centre, moved to the bitmap centre when a gesture starts; setPivotPoint
	 * writes it here and into every linked view.
	 */
	public PivotPoint pivot;
	public class PivotPoint {
		public float pivotX;
		public float pivotY;

		public PivotPoint(float x, float y) {
			this.pivotX = x;
			this.pivotY = y;
		}

		public void setPivotX(float x) {
			this.pivotX = x;
		}

		public void setPivotY(float y) {
			this.pivotY = y;
		}

	}

	/**
	 * Offset of the gesture's first touch from the pivot, the fixed reference for scaleView2's
	 * newPreviousScale ratio.
	 */
	private float firstTouchX;
	private float firstTouchY;
	private Paint strokePaint;

	private int strokeWidth = 6;

	/**
	 * Only stored and returned here.
	 */
	private float scaleOfSignPreviewToResouce = 1;
	/**
	 * Set when the drawable is a LayerDrawable; together with frameVisible it turns on the white
	 * rectangle in onDraw.
	 */
	private boolean hasLayerFrame = false;

	private boolean scaled = false;
	private boolean frameVisible = true;
	/**
	 * When true, checkTouchPoint accepts every touch; checkPointNextView, tested after it, makes
	 * it reject every touch.
	 */
	public boolean throughCheckTouch;
	public boolean checkPointNextView;
	/**
	 * When true, onTouchEvent skips all gesture handling and falls back to ImageView's own.
	 */
	private boolean locked;
	private SignActionImageView signImage;
	/**
	 * 1 allows rotate and scale; translateView keeps only the vertical move in mode 2 and only the
	 * horizontal move in mode 3.
	 */
	private int signImageMode = 1;
	/**
	 * Bitmap corners in view coordinates, set at first placement and by recomputeCorners; only the
	 * signSelectImage view uses them for hit tests.
	 */
	public PointF topLeft;
	public PointF topRight;
	public PointF bottomLeft;
	public PointF bottomRight;

	/**
	 * Bitmap centre in view coordinates; -1, -1 means not yet placed.
	 */
	public float bitmapCenterX;
	public float bitmapCenterY;
	private Bitmap signImageBitmap;
	private SharedPreferences preferences;

	/**
	 * Angle of each corner from the centre at placement, in the order top-left, top-right,
	 * bottom-right, bottom-left; recomputeCorners adds sumDegree to each.
	 */
	private double[] angles = new double[4];

	/**
	 * Last touch position relative to the pivot; rotateView and translateView measure their step
	 * from it and then advance it, so each posted step applies only the increment.
	 */
	private float touchOffsetX;
	private float touchOffsetY;

	/**
	 * Reference offset for the length ratio in scaleView2, moved to the current offset after each
	 * accepted step.
	 */
	private float initialOffsetX;
	private float initialOffsetY;

	private Handler handler;

	/**
	 * baseSpacing is the finger distance when the second pointer went down; previousScale is the
	 * part of that gesture's ratio already applied.
	 */
	private float baseSpacing;
	private float previousScale;

	private Paint bitmapPaint = new Paint();

	private boolean scaleOnChangePreview = false;

	private boolean newSign = false;

	private boolean portToLandNewAdd = false;

	public SignActionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignActionImageView(Context context) {
		super(context);
		init();
	}

	/**
	 * Multiplies the signed cross products of p and of t against line a-b, so the result is
	 * negative only when they lie on opposite sides; e.g. a=(0,0), b=(1,0), p=(0,1), t=(0,-1)
	 * gives 1 × -1 = -1.
	 */
	private float sideOfLine(PointF a, PointF b, PointF p, PointF t) {
		return ((b.x - a.x) * (p.y - a.y) + (b.y - a.y) * (a.x - p.x))
				* ((b.x - a.x) * (t.y - a.y) + (b.y - a.y) * (a.x - t.x));
	}

	// t is inside when it lies on the same side of every edge as the centroid
	private boolean isInTriangle(PointF a, PointF b, PointF c, PointF t) {
		// The centroid of a non-degenerate triangle lies inside it, so it is the reference point;
		// a t exactly on an edge gives 0 and counts as inside.
		PointF p = new PointF((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3);
		float ret1 = sideOfLine(a, b, p, t);
		if (ret1 < 0) {
			return false;
		}
		float ret2 = sideOfLine(a, c, p, t);
		if (ret2 < 0) {
			return false;
		}
		float ret3 = sideOfLine(b, c, p, t);
		if (ret3 < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Always refreshes the current size, but centres the bitmap and records corners and first size
	 * only on the first call after init, while the centre is still -1, -1.
	 */
	private void updateBitmapParams(Bitmap mBitmap, String fileName) {
		bitmapWidth = mBitmap.getWidth();
		bitmapHeight = mBitmap.getHeight();


		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".setBmpParams() : bitmapX : "
					+ bitmapWidth + " bitmapY : " + bitmapHeight);
		}
		if (bitmapCenterX < 0 && bitmapCenterY < 0) {
			bitmapCenterX = getWidth() / 2f;
			bitmapCenterY = getHeight() / 2f;

			// Only this view id gets corner points and angles; other views hit-test from the image
			// matrix instead.
			if (this.getId() == R.id.signSelectImage) {
				topLeft.set(bitmapCenterX - bitmapWidth / 2, bitmapCenterY
						- bitmapHeight / 2);
				topRight.set(bitmapCenterX + bitmapWidth / 2, bitmapCenterY
						- bitmapHeight / 2);
				bottomLeft.set(bitmapCenterX - bitmapWidth / 2, bitmapCenterY
						+ bitmapHeight / 2);
				bottomRight.set(bitmapCenterX + bitmapWidth / 2, bitmapCenterY
						+ bitmapHeight / 2);

				PointF centerF = new PointF(bitmapCenterX, bitmapCenterY);
				// E.g. a 100×50 bitmap centred at (200,100) has topLeft (150,75), so angles[0] =
				// atan2(-25,-50), about -2.68 rad.
				angles[0] = Math.atan2(topLeft.y - centerF.y, topLeft.x
						- centerF.x);
				angles[1] = Math.atan2(topRight.y - centerF.y, topRight.x
						- centerF.x);
				angles[2] = Math.atan2(bottomRight.y - centerF.y, bottomRight.x
						- centerF.x);
				angles[3] = Math.atan2(bottomLeft.y - centerF.y, bottomLeft.x
						- centerF.x);

			}

			if (firstBitmapWidth < 0 && firstBitmapHeight < 0) {

				firstBitmapWidth = bitmapWidth;
				firstBitmapHeight = bitmapHeight;

			}
		}
	}


	/**
	 * Takes the top-left from the matrix translation, uses its distance to the centre as the
	 * radius of every corner, and turns the other three corners about the centre by their
	 * placement angle plus sumDegree; e.g. with sumDegree 90 the top-right angle of -0.46 rad
	 * becomes about 1.11 rad.
	 */
	private void recomputeCorners() {
		double angle = Math.toRadians(sumDegree);
		float[] values = new float[9];
		Matrix matrix = getImageMatrix();
		matrix.getValues(values);
		topLeft.set(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
		PointF centerF = new PointF(bitmapCenterX, bitmapCenterY);
		float r = distance(topLeft, centerF);
		float topRightX = (float) (centerF.x + r * Math.cos(angles[1] + angle));
		float topRightY = (float) (centerF.y + r * Math.sin(angles[1] + angle));
		topRight.set(topRightX, topRightY);

		float bottomRightX = (float) (centerF.x + r
				* Math.cos(angles[2] + angle));
		float bottomRightY = (float) (centerF.y + r
				* Math.sin(angles[2] + angle));
		bottomRight.set(bottomRightX, bottomRightY);

		float bottomLeftX = (float) (centerF.x + r
				* Math.cos(angles[3] + angle));
		float bottomLeftY = (float) (centerF.y + r
				* Math.sin(angles[3] + angle));
		bottomLeft.set(bottomLeftX, bottomLeftY);

		AppLogger.debugIfLoggable(TAG, "重新计算后位置：\n bitmapLTPointF ="
				+ topLeft + "  \nbitmapRTPointF="
				+ topRight + "\nbitmapRBPointF="
				+ bottomRight + "\nbitmapLBPointF = " + bottomLeft);
		// rectCenter is only logged.
		PointF rectCenter = new PointF();
		rectCenter.x = topLeft.x + Math.abs(bottomRight.x - topLeft.x) / 2;
		rectCenter.y = topLeft.y + Math.abs(bottomRight.y - topLeft.y) / 2;

		AppLogger.debugIfLoggable(TAG, "最后一步后图片中心点坐标" + rectCenter
				+ " \n 裁剪框中心点坐标 " + centerF);
	}

	private float distance(PointF x, PointF y) {
		float dx = x.x - y.x;
		float dy = x.y - y.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Moves this view's centre, pivot and matrix at once, while the linked views move through
	 * posted steps.
	 */
	public synchronized void moveBy(float androidX, float androidY) {
		bitmapCenterX += androidX;
		bitmapCenterY += androidY;
		setPivotPoint(bitmapCenterX, bitmapCenterY);
		translateFamily(androidX, androidY);
		getImageMatrix().postTranslate(androidX, androidY);
		invalidate();
	}

	/**
	 * Changes only the matrix; the linked view's centre is kept in step by setPivotPoint on the
	 * owner.
	 */
	public synchronized void translateOnHandler(final float bitmapX,
			final float bitmapY) {
		handler.post(new Runnable() {
			public void run() {
				getImageMatrix().postTranslate(bitmapX, bitmapY);
				invalidate();

			}

		});
	}
	public void setFamilyVisibility(int visibility){
		Iterator ite = family.iterator();
		while (ite.hasNext()) {
			final SignActionImageView tmp = (SignActionImageView)ite.next();
			tmp.setVisibility(visibility);
			tmp.invalidate();
		}
		invalidate();
	}

	/**
	 * Each linked view posts to its own Handler, so the moves land after this event returns.
	 */
	public synchronized void translateFamily(float androidX, float androidY) {

		for (Object o:family) {
			final SignActionImageView tmp = (SignActionImageView)o;
			tmp.translateOnHandler(androidX, androidY);
		}
	}

	/**
	 * The Runnable is run directly, not posted; each linked view posts its rotation first and the
	 * invalidate pass is posted after, so on a shared looper the redraw follows the rotations.
	 */
	public void rotateFamily(final float degree) {
		Runnable runn = new Runnable() {
			public void run() {
				for (Object o:family) {
					final SignActionImageView tmp = (SignActionImageView)o;
					tmp.rotateByDegrees(degree);
				}

				handler.post(new Runnable() {
					public void run() {
						for (Object o:family) {
							final SignActionImageView tmp = (SignActionImageView)o;
							tmp.invalidate();
						}
						invalidate();
					}
				});
			}
		};
		runn.run();
	}

	/**
	 * Linked views keep their own size; see scaleBitmapAround. The redraw is posted after their
	 * scale posts.
	 */
	public synchronized void scaleFamily(final float scale) {
		for (Object o:family) {
			final SignActionImageView tmp = (SignActionImageView) o;
			tmp.scaleBitmapAround(scale);
		}
		handler.post(new Runnable() {
			public void run() {
				for (Object o:family) {
					final SignActionImageView tmp = (SignActionImageView) o;
					tmp.invalidate();
				}
			}
		});
	}


	/**
	 * Puts the view back to its unplaced state; a new empty linked-view set replaces the old one,
	 * and the new Handler binds to the looper of the calling thread.
	 */
	public void init() {

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".init()");
		}


		// The "bitmap_min_size_x" value in this file is the lower size limit for both scale
		// methods.
		preferences = getContext().getSharedPreferences("edit_sign",
				Context.MODE_PRIVATE);

		// The -1 values are the sentinels updateBitmapParams checks for a first placement.
		bitmapCenterX = -1;
		bitmapCenterY = -1;
		bitmapWidth = -1;
		bitmapHeight = -1;
		firstBitmapWidth = -1;
		firstBitmapHeight = -1;

		sumDegree = 0;
		sumRadians = 0;

		pivot = new PivotPoint(-1, -1);

		handler = new Handler();

		currentScale = 1.0f;
		previousScale = 1.0f;

		throughCheckTouch = false;

		checkPointNextView = false;

		rotateMode = false;
		scaleMode = false;
		drugMode = false;
		fileName = "";
		actionUpListener = null;

		family = new HashSet();
		locked = false;

		clickCount = 0;

		signImageMode = 1;

		hasLayerFrame = false;
		scaled = false;

		scaleOnChangePreview = false;

		newSign = false;
		portToLandNewAdd = false;

		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);

		topLeft = new PointF();
		topRight = new PointF();
		bottomLeft = new PointF();
		bottomRight = new PointF();
		angles = new double[4];

		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);

	}


	public boolean isNewSign() {
		return this.newSign;
	}
	
	public boolean isPortToLandNewAdd() {
		return this.portToLandNewAdd;
	}

	public boolean isScaleOnChangePreview() {
		return scaleOnChangePreview;
	}

	/**
	 * Moves only the matrix; the centre, pivot and linked views are left as they are.
	 */
	public void moveView(final float androidX, final float androidY) {
		handler.post(new Runnable() {
			public void run() {
				getImageMatrix().postTranslate(androidX, androidY);
				invalidate();

				if (AppLogger.isDebugLoggable()) {
				  float[] finalValues = new float[9];
			     getImageMatrix().getValues(finalValues);
			    AppLogger.debug(TAG, TAG + " moveView ToX : " +
			    finalValues[Matrix.MTRANS_X] + " ToY : " +
			    finalValues[Matrix.MTRANS_Y]);
			    }

			}
		});
	}

	/**
	 * Only called with exactly two pointers, so index 1 always exists; the first finger's angle
	 * about the pivot drives rotation, and the spacing ratio to baseSpacing drives scale.
	 */
	public boolean handleMultiTouch(final MotionEvent androidMV) {
		int act = MotionEventCompat.getActionMasked(androidMV);
		final float firstX = androidMV.getX(0);
		final float firstY = androidMV.getY(0);
		final float secondX = androidMV.getX(1);
		final float secondY = androidMV.getY(1);
		final float spacing = (float) Math.sqrt((firstX - secondX)
				* (firstX - secondX) + (firstY - secondY)
				* (firstY - secondY));

		switch (act) {
			case MotionEvent.ACTION_MOVE:
				if (signImageMode == 1) {
					rotateView(firstX - pivot.pivotX, firstY - pivot.pivotY);
					scaleByRatio(spacing, baseSpacing);
				}
				return true;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				final float touchX = firstX;
				final float touchY = firstY;
				final float startSpacing = spacing;

				// Posted so the setup runs after any rotate or scale steps already queued and
				// before those queued by later moves of this gesture.
				handler.post(new Runnable() {
					public void run() {
						setPivotPoint(bitmapCenterX, bitmapCenterY);

						float[] finalValues = new float[9];
						getImageMatrix().getValues(finalValues);
						touchOffsetX = touchX - pivot.pivotX;
						touchOffsetY = touchY - pivot.pivotY;

						firstTouchX = touchOffsetX;
						firstTouchY = touchOffsetY;

						baseSpacing = startSpacing;
						previousScale = 1.0f;

					}
				});
				// The hit test at the first finger decides whether this view takes the two-finger
				// gesture.
				return checkTouchPoint(firstX, firstY);
			case MotionEvent.ACTION_POINTER_UP:
				// Applies one last rotate and scale step in any signImageMode, then tells the
				// listener.
				rotateView(firstX - pivot.pivotX, firstY - pivot.pivotY);
				scaleByRatio(spacing, baseSpacing);
				if (actionUpListener != null) {
					actionUpListener.onActionUp(this);
					if (AppLogger.isDebugLoggable()) {
						AppLogger.debug(
										TAG,
										TAG
												+ " action pointer up post static mode");
					}

				}
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, TAG + " action pointer up");
				}

				return true;
			case MotionEvent.ACTION_CANCEL:
				return true;
			case MotionEvent.ACTION_OUTSIDE:
				// Logs, then falls through to the default handling.
				Log.d(TAG, "outside");
			default:
				return super.onTouchEvent(androidMV);
		}


	}

	/**
	 * Uses getAction rather than the masked action, which holds because onTouchEvent only sends
	 * one-pointer events here.
	 */
	public boolean handleSingleTouch(final MotionEvent androidMV) {

		final int act = androidMV.getAction();
		final float firstX = androidMV.getX(0);
		final float firstY = androidMV.getY(0);

		switch (act) {

			case MotionEvent.ACTION_DOWN:
				// Moves the pivot to the bitmap centre and makes all reference offsets the same
				// touch, so the first move is measured from the finger's down point.
				setPivotPoint(bitmapCenterX, bitmapCenterY);

				float[] finalValues = new float[9];
				getImageMatrix().getValues(finalValues);

				touchOffsetX = firstX - pivot.pivotX;
				touchOffsetY = firstY - pivot.pivotY;
				initialOffsetX = firstX - pivot.pivotX;
				initialOffsetY = firstY - pivot.pivotY;

				firstTouchX = touchOffsetX;
				firstTouchY = touchOffsetY;

				previousScale = 1.0f;
				// Returning false from ACTION_DOWN means the view gets no further events for this
				// gesture, so touches outside the bitmap pass to views below.
				return checkTouchPoint(firstX, firstY);
				
			case MotionEvent.ACTION_MOVE:
				if (rotateMode) {

					double dEdgePoint = Math.atan2(touchOffsetY, touchOffsetX);
					double dNowPoint = Math.atan2(firstY - pivot.pivotY, firstX
							- pivot.pivotX);
					float dMinSizeX = preferences.getFloat("bitmap_min_size_x",
							-1);
					float dDegree = (float) Math
							.toDegrees(dNowPoint - dEdgePoint);

					if (signImageMode == 1) {
						// A rotate-mode drag both turns and resizes, so one handle can do both; in
						// scale mode the same two steps are posted in the reverse order.
						rotateView(firstX - pivot.pivotX, firstY - pivot.pivotY);
						scaleView2(firstX - pivot.pivotX, firstY - pivot.pivotY);

					}
					return true;
				} else if (scaleMode) {
					if (signImageMode == 1) {
						scaleView2(firstX - pivot.pivotX, firstY - pivot.pivotY);
						rotateView(firstX - pivot.pivotX, firstY - pivot.pivotY);
					}
					return true;
				} else if (drugMode) {

					if (!rotateMode && !scaleMode) {

						translateView(firstX - pivot.pivotX, firstY - pivot.pivotY);
					}
					return true;
				}
				return super.onTouchEvent(androidMV);
			// Applies a final step for the active mode and then notifies the listener; with no
			// mode active the event goes to ImageView and the listener is not called.
			case MotionEvent.ACTION_UP:

				if (rotateMode) {
					if (signImageMode == 1) {
						rotateView(firstX - pivot.pivotX, firstY - pivot.pivotY);
					}
				} else if (scaleMode) {
					if (signImageMode == 1) {
						scaleView2(firstX - pivot.pivotX, firstY - pivot.pivotY);
					}
				} else if (drugMode) {
					translateView(firstX - pivot.pivotX, firstY - pivot.pivotY);
				} else
					return super.onTouchEvent(androidMV);

				if (actionUpListener != null) {
					actionUpListener.onActionUp(this);

				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				return true;
			case MotionEvent.ACTION_OUTSIDE:
				AppLogger.debugIfLoggable(TAG, "outside");
			default:
				return super.onTouchEvent(androidMV);
		}
	}

	public void clearFamily() {

		family.clear();

	}


	/**
	 * The step is the angle of the new offset minus that of touchOffset, read when the Runnable
	 * runs; e.g. from (10,0) to (0,10) gives 90 degrees, then touchOffset becomes (0,10) so the
	 * next step starts there.
	 */
	public void rotateView(final float dx, final float dy) {
		handler.post(new Runnable() {
			final float newDx = dx;
			final float newDy = dy;

			public void run() {

				double dEdgePoint = Math.atan2(touchOffsetY, touchOffsetX);
				double dNowPoint = Math.atan2(newDy, newDx);
				float dDegree = (float) Math.toDegrees(dNowPoint - dEdgePoint);
				sumDegree += dDegree;
				sumRadians += dNowPoint;
				rotateFamily(dDegree);
				getImageMatrix().postRotate(dDegree, pivot.pivotX,
						pivot.pivotY);
				touchOffsetX = newDx;
				touchOffsetY = newDy;
				invalidate();
			}

		});
	}

	/**
	 * Used for linked views: it changes sumDegree and the matrix but not touchOffset, and does not
	 * redraw; rotateFamily posts the redraw.
	 */
	public void rotateByDegrees(final float dDegree) {
		handler.post(new Runnable() {
			public void run() {

				sumDegree += dDegree;
				getImageMatrix().postRotate(dDegree, pivot.pivotX,
						pivot.pivotY);
			}
		});
	}

	/**
	 * The factor is the length of the current offset over that of initialOffset; e.g. lengths 120
	 * and 100 give 1.2, which makes a 200-wide first bitmap at matrix scale 1 measure 240 for the
	 * limit test.
	 */
	public void scaleView2(final float firstX, final float firstY) {

		handler.post(new Runnable() {
			final float newFirstX = firstX;
			final float newFirstY = firstY;

			public void run() {
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,
							TAG + ".scaleView()#run()");
				}

				// newPreviousScale turns both offsets by -sumDegree and compares half of (y' − x')
				// for each; it only feeds previousScale.
				float sumRadians = (float) -(sumDegree * Math.PI / 180);
				
				float newPreviousScale = (-(float) (newFirstX
						* Math.cos(sumRadians) - newFirstY
						* Math.sin(sumRadians)) + (float) (newFirstX
						* Math.sin(sumRadians) + newFirstY
						* Math.cos(sumRadians))) / 2
						/ ((-(float) (firstTouchX
								* Math.cos(sumRadians) - firstTouchY
								* Math.sin(sumRadians)) + (float) (firstTouchX
								* Math.sin(sumRadians) + firstTouchY
								* Math.cos(sumRadians))) / 2);
				float scaleNowLen = (float) Math.sqrt(newFirstX * newFirstX
						+ newFirstY * newFirstY);

				float scaleEdgeLen = (float) Math.sqrt(initialOffsetX
						* initialOffsetX + initialOffsetY
						* initialOffsetY);
				
				float scaleBase = scaleNowLen / scaleEdgeLen;
				float[] values = new float[9];
				getImageMatrix().getValues(values);

				// The matrix's uniform scale, √(a² + b²) from its first row, which rotation leaves
				// unchanged.
				float pure_scale = (float) Math.sqrt(values[0] * values[0] + values[1]
						* values[1]);
				float tempBitmapX = firstBitmapWidth * pure_scale * scaleBase;
				float tempBitmapY = firstBitmapHeight * pure_scale * scaleBase;
				
				float minBitmapX = preferences.getFloat("bitmap_min_size_x", -1);
				if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
					// Both landscape values default to 0 when absent, which makes the minimum NaN;
					// a NaN minimum fails every comparison, so then only the view bounds limit the
					// size.
					SharedPreferences slideInfo = getContext().getSharedPreferences("SelectFilterActivityPref",
							Context.MODE_PRIVATE);
					float portScale=slideInfo.getFloat("previewImagePortScale",0);
					float landScale=slideInfo.getFloat("previewImageLandScale",0);
					
					minBitmapX*=landScale/portScale;
				}

				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,
							TAG + " scaleview touchX :" + firstX
									+ " touchY :" + firstY
									+ " firstX : " + firstTouchX
									+ " firstY :" + firstTouchY);
					AppLogger.debug(TAG,
							TAG + " scaleview scaleBase :" + scaleBase
									+ " scalePrev :" + previousScale);
					AppLogger.debug(TAG,
							TAG + " scaleview BitmapX :" + bitmapWidth
									+ " BitmapY :" + bitmapHeight);
					AppLogger.debug(TAG,
							TAG
									+ " scaleview firstBitmapX :"
									+ firstBitmapWidth + " bitmapFirstY :"
									+ firstBitmapHeight);
					AppLogger.debug(TAG,
							TAG + " scaleview tempBitmapX :"
									+ tempBitmapX + " tempBitmapY :"
									+ tempBitmapY);
					AppLogger.debug(TAG,
							TAG + " scaleview getWidth :" + getWidth()
									+ " getHeight :" + getHeight());
					AppLogger.debug(TAG, TAG
							+ " scaleview minBitmapX: " + minBitmapX);
					AppLogger.debug(TAG,
							TAG + " scaleview currentScale :"
									+ currentScale);
				}

				// Rejects a step that makes the bitmap wider or taller than the view, or smaller
				// than the minimum while below its first size; a rejected step changes nothing and
				// keeps initialOffset, so the next move is measured from the last accepted point.
				if (((tempBitmapX) > getWidth())
						|| ((minBitmapX > tempBitmapX) && (tempBitmapX < firstBitmapWidth))
						|| (tempBitmapY > getHeight() || ((minBitmapX > tempBitmapY) && (tempBitmapY < firstBitmapHeight)))) {

					bitmapWidth *=1;
					bitmapHeight *=1;
					scaleFamily(1);
					getImageMatrix().postScale(1, 1, pivot.pivotX, pivot.pivotY);
					currentScale *= 1;
				} else {

					bitmapWidth *= scaleBase;
					bitmapHeight *= scaleBase;
					scaleFamily(scaleBase);
					getImageMatrix().postScale(scaleBase, scaleBase,
							pivot.pivotX, pivot.pivotY);
					currentScale *= scaleBase;
					previousScale = newPreviousScale;
					initialOffsetX = firstX;
					initialOffsetY = firstY;
				}
				invalidate();
			}

		});

	}

	/**
	 * Applies a given factor in one posted step, optionally moving the pivot to the centre first;
	 * previousScale becomes that factor and scaled is set.
	 */
	public synchronized void applyScale(final float finalScale, final boolean needTransform) {
		handler.post(new Runnable() {
			final float scaleBase = finalScale;

			public void run() {
				bitmapWidth = bitmapWidth * scaleBase;
				bitmapHeight = bitmapHeight * scaleBase;
				if (needTransform) {
					setPivotPoint(bitmapCenterX, bitmapCenterY);
				}

				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "pivot.x: " + pivot.pivotX
							+ " pivot.y: " + pivot.pivotY);
				}
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, ".scaleView() scale : "
							+ finalScale);
				}
				scaleFamily(finalScale);
				getImageMatrix().postScale(finalScale, finalScale,
						pivot.pivotX, pivot.pivotY);
				previousScale = scaleBase;
				scaled = true;
				invalidate();
			}
		});
	}

	
	/**
	 * Applies only the increment over what this gesture already applied; e.g. base spacing 100,
	 * previousScale 1.2 and spacing 150 give 1.5 / 1.2 = 1.25, and previousScale then becomes 1.5.
	 */
	public void scaleByRatio(final float spacing, final float baseSpacing) {

		handler.post(new Runnable() {
			final float currentSpacing = spacing;
			final float startSpacing = baseSpacing;

			public void run() {
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,
							TAG + ".scaleView()#run()");
				}

				float scaleNowLen = currentSpacing / startSpacing;

				float scaleBase = scaleNowLen / previousScale;
				float[] values = new float[9];
				getImageMatrix().getValues(values);

				float pure_scale = (float) Math.sqrt(values[0] * values[0] + values[1]
						* values[1]);
				float tempBitmapX = firstBitmapWidth * pure_scale * scaleBase;
				float tempBitmapY = firstBitmapHeight * pure_scale * scaleBase;
				
				float minBitmapX = preferences.getFloat("bitmap_min_size_x", -1);

				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,
							TAG + " scaleview scaleBase :" + scaleBase
									+ " scalePrev :" + previousScale);
					AppLogger.debug(TAG,
							TAG + " scaleview BitmapX :" + bitmapWidth
									+ " BitmapY :" + bitmapHeight);
					AppLogger.debug(TAG,
							TAG
									+ " scaleview firstBitmapX :"
									+ firstBitmapWidth + " bitmapFirstY :"
									+ firstBitmapHeight);
					AppLogger.debug(TAG,
							TAG + " scaleview tempBitmapX :"
									+ tempBitmapX + " tempBitmapY :"
									+ tempBitmapY);
					AppLogger.debug(TAG,
							TAG + " scaleview currentScale :"
									+ currentScale);
					AppLogger.debug(TAG,
							TAG + " scaleview pure_scale: "
									+ pure_scale);
				}

				// Unlike scaleView2, any size below the minimum is rejected, whatever the first
				// size.
				if (((tempBitmapX) > getWidth())
						|| (minBitmapX > tempBitmapX) 
						|| (tempBitmapY > getHeight()
						|| (minBitmapX > tempBitmapY))) {

					bitmapWidth *= 1;
					bitmapHeight *= 1;
					scaleFamily(1);
					getImageMatrix().postScale(1, 1, pivot.pivotX,
							pivot.pivotY);
					currentScale *= 1;
				} else {
					bitmapWidth *= scaleBase;
					bitmapHeight *= scaleBase;
					scaleFamily(scaleBase);
					getImageMatrix().postScale(scaleBase, scaleBase,
							pivot.pivotX, pivot.pivotY);
					currentScale *= scaleBase;
					previousScale = scaleNowLen;
				}
				invalidate();
			}

		});

	}

	
	/**
	 * Undoes the factor about this view's own centre estimate and reapplies it about the pivot;
	 * the two cancel in size and leave a shift of (scale − 1) × (centre − pivot), e.g. scale 2,
	 * centre (110,100), pivot (100,100) moves it 10 right.
	 */
	public synchronized void scaleBitmapAround(final float scale) {

		handler.post(new Runnable() {
			public void run() {
				float[] values = new float[9];
				getImageMatrix().getValues(values);
				sumRadians = sumDegree * Math.PI / 180;
				// The centre estimate uses the matrix translation, half the current size and
				// sumDegree.
				float centerX1 = (float) (values[Matrix.MTRANS_X] + bitmapWidth
						/ 2
						* (Math.cos(sumRadians) + Math.sin(-sumRadians)));
				float centerY1 = (float) (values[Matrix.MTRANS_Y] + bitmapHeight
						/ 2
						* (Math.sin(sumRadians) + Math.cos(sumRadians)));

				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,
							"Button centerX: "
									+ (values[Matrix.MTRANS_X] + bitmapWidth / 2)
									+ "   centerX1 = " + centerX1
									+ "   centerY1 = " + centerY1);
				}
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,
							"pivot.x: " + pivot.pivotX);
				}
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "scaleX:" + values[Matrix.MSCALE_X]);
				}

				getImageMatrix().postScale(1.0f / scale, 1.0f / scale, centerX1,
						centerY1);
				getImageMatrix().postScale(scale, scale, pivot.pivotX,
						pivot.pivotY);

			}

		});

	}

	public void resetModes() {
		this.scaleMode = false;
		this.rotateMode = false;
		this.drugMode = false;
	}

	/**
	 * Also moves every linked view's centre onto this point, so linked views share this view's
	 * centre from then on.
	 */
	public void setPivotPoint(float x, float y) {
		pivot.setPivotX(x);
		pivot.setPivotY(y);

		Iterator ite = family.iterator();
		while (ite.hasNext()) {
			final SignActionImageView tmp = (SignActionImageView) ite.next();
			tmp.pivot.setPivotX(x);
			tmp.pivot.setPivotY(y);
			tmp.bitmapCenterX = x;
			tmp.bitmapCenterY = y;
		}

	}

	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

	}

	public float getBitmapCenterX() {
		return bitmapCenterX;
	}

	public float getBitmapCenterY() {
		return bitmapCenterY;
	}

	public int getClickCount() {
		return clickCount;
	}

	public Set<SignActionImageView> getFamily() {
		return family;
	}

	public float getOperatePivotX() {
		return pivot.pivotX;
	}

	public float getOperatePivotY() {
		return pivot.pivotY;
	}

	public float getScaleOfSignPreviewToResouce() {
		return scaleOfSignPreviewToResouce;
	}

	public SignActionImageView getSignImage() {
		return signImage;
	}

	public Bitmap getSignImageBitmap() {
		return signImageBitmap;
	}

	public int getSignImageMode() {
		return signImageMode;
	}

	public float getSumDegree() {
		return sumDegree;
	}

	/**
	 * save and restore undo the draw filter and the frame rotation, so they never carry over to
	 * later drawing on the same canvas.
	 */
	protected void onDraw(Canvas canvas) {

		canvas.save();
		canvas.setDrawFilter(drawFilter);
		super.onDraw(canvas);

		if (hasLayerFrame&&frameVisible) {
			// The frame is drawn unrotated around the centre at the current size and turned by
			// sumDegree, so it follows the bitmap; the +1 moves it down one pixel.
			canvas.rotate(sumDegree, bitmapCenterX, bitmapCenterY);
			canvas.drawRect(bitmapCenterX - bitmapWidth / 2, bitmapCenterY
					- bitmapHeight / 2 + 1, bitmapCenterX + bitmapWidth / 2,
					bitmapCenterY + bitmapHeight / 2 + 1, strokePaint);
		}
		canvas.restore();

	}

	/**
	 * Three or more pointers, or a locked view, get ImageView's default handling; a second finger
	 * ends any drag mode.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		if (!locked) {
			int cnt = event.getPointerCount();

			if (cnt == 1) {
				return handleSingleTouch(event);
			} else if (cnt == 2) {
				drugMode = false;
				return handleMultiTouch(event);
			}
		}
		return super.onTouchEvent(event);
	}

	public void setActionUpCallBack(ActionUpListener listener) {
		this.actionUpListener = listener;

	}

	public void setCheckPointNextView(boolean checkPointNextView) {
		this.checkPointNextView = checkPointNextView;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}
	public void setDrugEndCallBack(DrugEndListener listener) {


	}

	public void setDrugMode(boolean drugMode) {
		scaleMode = false;
		rotateMode = false;
		this.drugMode = drugMode;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFrameVisible(boolean frameVisible) {
		this.frameVisible = frameVisible;
	}

	/**
	 * The size is read before super stores the bitmap; a missing file name becomes "_" plus the
	 * view id.
	 */
	public void setImageBitmap(Bitmap bm) {
		updateBitmapParams(bm, TAG + fileName);
		if (fileName == null || fileName == "") {
			this.fileName = "_" + this.getId();
		}
		super.setImageBitmap(bm);

	}

	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (fileName == null || fileName == "") {
			this.fileName = "_" + this.getId();
		}
		if (drawable instanceof LayerDrawable) {
			hasLayerFrame = true;

			// A layered drawable is drawn into an ARGB_8888 bitmap the size of its bounds just to
			// measure it; createBitmap throws if those bounds have zero width or height.
			Bitmap staticSign = null;
			Rect bounds = drawable.getBounds();
			int width = bounds.right - bounds.left;
			int height = bounds.bottom - bounds.top;
			staticSign = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(staticSign);
			drawable.draw(canvas);

			Bitmap bm = staticSign;
			updateBitmapParams(bm, TAG + fileName);
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, TAG
						+ ".setImageDrawable() width: " + width + " height: "
						+ height);
			}
		} else {
			hasLayerFrame = false;

			// Any drawable that is neither layered nor a BitmapDrawable fails this cast.
			BitmapDrawable bd = (BitmapDrawable) drawable;
			Bitmap bm = bd.getBitmap();
			updateBitmapParams(bm, TAG + fileName);
			Rect bounds = drawable.getBounds();
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, TAG
						+ ".setImageDrawable() width : "
						+ (bounds.right - bounds.left));
			}
		}

	}

	/**
	 * Size is the first size times the uniform scale √(a² + b²) of the matrix's first row; e.g.
	 * scale 2 turned 30° gives 1.732 and -1, so √4 = 2.
	 */
	public void setImageMatrix(Matrix matrix) {
		super.setImageMatrix(matrix);
		float scale;
		float[] values = new float[9];
		matrix.getValues(values);
		bitmapWidth = firstBitmapWidth * values[Matrix.MSCALE_X];
		bitmapHeight = firstBitmapHeight * values[Matrix.MSCALE_Y];
		scale = (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
				+ values[Matrix.MSKEW_X] * values[Matrix.MSKEW_X]);
		bitmapWidth = firstBitmapWidth * scale;
		bitmapHeight = firstBitmapHeight * scale;
	}

	public void setLock(boolean flag) {
		this.locked = flag;

	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setNewSign(boolean newSign) {
		this.newSign = newSign;
	}

	public void setPortToLandNewAdd(boolean portToLandNewAdd) {
		this.portToLandNewAdd = portToLandNewAdd;
	}

	public void setRotateMode(boolean rotateMode) {
		this.scaleMode = false;
		this.rotateMode = rotateMode;
		this.drugMode = false;
	}

	public void setScaleMode(boolean scaleMode) {
		this.scaleMode = scaleMode;
		this.rotateMode = false;
		this.drugMode = false;
	}

	public void setScaleOfSignPreviewToResouce(float scaleOfSignPreviewToResouce) {
		this.scaleOfSignPreviewToResouce = scaleOfSignPreviewToResouce;
	}

	public void setScaleOnChangePreview(boolean scaleToDp){
		this.scaleOnChangePreview = scaleToDp;
	}

	public void setSignImage(SignActionImageView signImage) {
		this.signImage = signImage;
	}

	public void setSignImageBitmap(Bitmap bm) {
		signImageBitmap = bm;
	}

	public void setSignImageMode(int signImageMode) {
		this.signImageMode = signImageMode;
	}

	public void setThroughCheckTouch(boolean throughCheckTouch) {
		this.throughCheckTouch = throughCheckTouch;
	}

	public void addToFamily(SignActionImageView photoView) {
		family.add(photoView);
	}

	/**
	 * throughCheckTouch wins over checkPointNextView; otherwise the bitmap area is split along a
	 * diagonal into two triangles and the point must lie in either one.
	 */
	public boolean checkTouchPoint(float x, float y) {

		if (throughCheckTouch) {

			return true;
		}

		if (checkPointNextView) {

			return false;
		}

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".checkTouchPoint");
		}
		boolean flag = false;
		float[] values = new float[9];
		getImageMatrix().getValues(values);


		if (this.getId() == R.id.signSelectImage) {

			recomputeCorners();
			flag = isInTriangle(topLeft, topRight, bottomLeft, new PointF(x, y))
					|| isInTriangle(bottomLeft, bottomRight, topRight,
							new PointF(x, y));

		} else {
			// Builds the area from the matrix translation and two edge vectors, both of length
			// bitmapWidth, turned by sumDegree.
			sumRadians = sumDegree / 180 * Math.PI;
			float bx = values[Matrix.MTRANS_X];
			float by = values[Matrix.MTRANS_Y];
			float ux = (float) (Math.cos(sumRadians) * bitmapWidth);
			float uy = (float) (Math.sin(sumRadians) * bitmapWidth);
			float wx = (float) (-Math.sin(sumRadians) * bitmapWidth);
			float wy = (float) (Math.cos(sumRadians) * bitmapWidth);

			PointF b = new PointF(bx, by);
			PointF u = new PointF(bx + ux, by + uy);
			PointF v = new PointF(bx + wx, by + wy);
			PointF w = new PointF(bx + ux + wx, by + uy + wy);

			flag = isInTriangle(b, u, v, new PointF(x, y))
					|| isInTriangle(v, w, u, new PointF(x, y));
		}

		return flag;
	}

	public void translateView(final float androidX, final float androidY) {
		
		handler.post(new Runnable() {
			public void run() {

				// The step is the move since the last accepted touchOffset.
				float xscrollDifference = androidX - touchOffsetX;
				float yscrollDifference = androidY - touchOffsetY;

				// mode 2 moves vertically only, mode 3 horizontally only
				if (signImageMode == 2) {
					xscrollDifference = 0;
				} else if (signImageMode == 3) {
					yscrollDifference = 0;
				}

				float bitmapNewX = bitmapCenterX + xscrollDifference;
				float bitmapNewY = bitmapCenterY + yscrollDifference;

				// A step whose new centre would leave the range -1 to the view's size is dropped
				// whole without advancing touchOffset, so the next move includes the dropped
				// distance.
				if (bitmapNewX < -1 || bitmapNewX > getWidth()
						|| bitmapNewY < -1 || bitmapNewY > getHeight()) {
					return;
				}

				bitmapCenterX = bitmapNewX;
				bitmapCenterY = bitmapNewY;

				translateFamily(xscrollDifference, yscrollDifference);
				getImageMatrix().postTranslate(xscrollDifference,
						yscrollDifference);

				touchOffsetX = androidX;
				touchOffsetY = androidY;

				invalidate();
			}

		});
	}

	/**
	 * Called with this view when a gesture ends after a mode step or a two-finger lift.
	 */
	public interface ActionUpListener {

		void onActionUp(View view);
	}

	public interface DrugEndListener {

	}


	/** Same as init: puts the view back to its unplaced state. */
	public void init3() {
		init();
	}
}
