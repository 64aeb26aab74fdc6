/*
 * Shows one image through its own matrix and lets the user pan with one finger, pinch to zoom,
 * double-tap between the fitted scale and 4x, and fling to glide. setFrame fits the image to the
 * view and records that fit as minScale, and zoomAt keeps the scale between minScale and 4. After
 * each change, clampTranslation leaves no gap at an edge and centres any axis where the image is
 * smaller than the view. A fling computes its steps on a background thread but posts each move to
 * a Handler, and the flinging flag lets a new touch stop it.
 */
package com.caldaro.oishare.track.loglist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import app.util.AppLog;

import java.math.BigDecimal;

import jp.garvefen.olypare.async.RunnableAsyncTask;

@SuppressLint("AppCompatCustomView")
public class ScaleImageView extends ImageView {
	
	// クラス名
	 private static final String TAG = ScaleImageView.class.getSimpleName();
	
	// 画像サイズとViewサイズ
	private int viewWidth = 0;
	/**
	 * View size, taken from the frame bounds in setFrame.
	 */
	private int viewHeight = 0;
	/**
	 * Intrinsic drawable size read in initialize; it keeps the previous values when the view has
	 * no drawable.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	
	// 最小倍率
	private float minScale = 0;
	
	// 獲得
	private Context context;
	
	// マルチタッチ処理
	private float lastSpan = 0;
	/**
	 * Last pointer position for one-finger panning; ACTION_DOWN sets it and each pan step advances
	 * it.
	 */
	private float lastTouchX = 0;
	private float lastTouchY = 0;
	/**
	 * True from the start of a pinch until the last finger lifts; panning is suppressed while it
	 * is set.
	 */
	private boolean scaling = false;
	/**
	 * Gate for pinch, double-tap and fling; the constructor starts it false.
	 */
	private boolean scalingEnabled;
	private boolean doubleTapZoom = false;
	
	/* プライベート */
	private Matrix imageMatrix = null;
	private GestureDetector gestureDetector = null;
	private ScaleGestureDetector scaleDetector = null;
	private Handler handler;
	/**
	 * Written on the UI thread by touches and read by the fling thread, hence volatile.
	 */
	private volatile boolean flinging = false;
	/**
	 * When set, setFrame restores this matrix, raised to minScale if smaller, instead of the fresh
	 * fit.
	 */
	private Matrix savedMatrix = null;
	/**
	 * While true, setFrame skips layout and keeps the current matrix.
	 */
	private boolean noRedraw = false;
	
	// Fling, ムーブ回数とステップ数
	private final float halfScale = 0.5f;
	/**
	 * Swipe distance beyond 250 px adds nothing to a fling.
	 */
	private final int flingThreshold = 250;
	/**
	 * A fling must travel at least this far on one axis.
	 */
	private final int flingMinDistance = 50;
	/**
	 * Cap on the per-step move before halving.
	 */
	private final int flingDistanceLimit = 100;
	/**
	 * Minimum speed, in pixels per second, on at least one axis.
	 */
	private final int flingVelocityLimit = 250;
	/**
	 * Velocity divided by this gives the number of steps.
	 */
	private final int flingScale = 10;
	/**
	 * Divides velocity times distance to get the per-step move.
	 */
	private final int flingDivisor = 10000;
	/**
	 * Upper bound on steps: 400 steps of 5 ms sleep each, at least two seconds.
	 */
	private final int maxSteps = 400;
	
	// ムーブのステップ数
	private final int stepCount = 5;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public ScaleImageView ( Context context, AttributeSet attrs) {
		// Only the XML-inflation constructor exists, so the view comes from a layout.
		super(context, attrs);
		this.context = context;
		scalingEnabled = false;
		initialize();
        }
        
	/**
	 * Maps a fling's step count to how often its move decays: 50 steps or fewer decay every step,
	 * over 300 steps every sixth.
	 */
	private int zoomLevel (int inScale) {
            if (inScale <= 50) return 1;
            else if (inScale <= 100) return 2;
            else if (inScale <= 150) return 3;
            else if (inScale <= 200) return 4;
            else if (inScale <= 300) return 5;
            else return 6;
        }
      
        /**
         * 初期化
         */
	private void initialize() {

                // Init
                if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "ScaleImageView.init");
		// MATRIX lets imageMatrix alone place the image.
		this.setScaleType(ScaleType.MATRIX);
		// Starts from the matrix shown: a new image of the same size causes no relayout, so
		// setFrame does not fit it again.
		imageMatrix = new Matrix(getImageMatrix());
                
		Drawable d = this.getDrawable();
		if (d != null) {
                    imageWidth = d.getIntrinsicWidth();
                    imageHeight = d.getIntrinsicHeight();
		}
                handler = new Handler();
                
                // ジェスチャリスナ
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    
                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        
                        // super returns false, so onTouchEvent still goes on to process the event
                        // after a double-tap.
                        if (scalingEnabled && doubleTapZoom) {
                            toggleZoom((int)event.getX(), (int)event.getY());
                            clampTranslation();
                        }
                        return super.onDoubleTap(event);
                    }
                    
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        float minDistance;
                        float vx;
                        float vy;
                        final float distanceX;
                        final float distanceY;

                        // Without zoom permission the fling goes to the default listener, which
                        // consumes nothing.
                        if ( !scalingEnabled  ) {
                            return super.onFling(e1, e2, velocityX, velocityY);
                        }
                        
                        try {
                            distanceX = Math.abs(e1.getX() - e2.getX());
                            distanceY = Math.abs(e1.getY() - e2.getY());
                            // Distance along the longer axis, capped at 250.
                            minDistance = Math.min(Math.max(distanceX, distanceY), (float)flingThreshold);
                            vx = Math.abs(velocityX);
                            vy = Math.abs(velocityY);
                            
                            // Nothing moves if the swipe is too short on both axes, or too slow on
                            // both.
                            if ((distanceX < flingMinDistance && distanceY < flingMinDistance) 
                              || (vx < flingVelocityLimit && vy < flingVelocityLimit)) {
                                return false;
                            }
                            // 変数をfinalに設定しないとrun内で参照できない.
                            final float fMinDistance = minDistance;
                            final float fvx = vx;
                            final float fvy = vy;

                            // The fling runs off the UI thread. It posts each move and redraw
                            // to the handler, which initialize created on the calling thread, so
                            // only that thread changes imageMatrix.
                            // Shared with the UI thread. ACTION_DOWN clears it, which ends
                            // this loop and stops pending redraws.
                            flinging = true;
                            RunnableAsyncTask.execute(new Runnable() {
                                
                                @Override
                                public void run() {
                                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                                    // Steps come from the faster axis: vx = 2000, vy = 0 gives
                                    // 2000 / 10 = 200 steps (at most 400), decaying every
                                    // zoomLevel(200) = 4 steps.
                                    int numberOfSteps = (int) Math.max(fvx, fvy);
                                    numberOfSteps /= flingScale;
                                    numberOfSteps = Math.min(numberOfSteps, maxSteps);
                                    int stepsInterval = zoomLevel(numberOfSteps);
                                    // The per-step move grows with speed and swipe length: 2000 *
                                    // 250 / 10000 = 50 px, capped at 100, signed like the
                                    // velocity, then halved to 25.
                                    float moveX = fvx * fMinDistance;
                                    moveX = Math.min(moveX / flingDivisor, (float)flingDistanceLimit);
                                    int sign = 0 > velocityX ? -1 : 1;
                                    moveX *= sign;
                                    
                                    float moveY = fvy * fMinDistance;
                                    moveY = Math.min(moveY / flingDivisor, (float)flingDistanceLimit);
                                    sign = 0 > velocityY ? -1: 1;
                                    moveY *= sign;
                                    
                                    moveX *= halfScale;
                                    moveY *= halfScale;
                                    // Each step posts one move and sleeps 5 ms, so 200 steps last
                                    // at least one second.
                                    for (int i = 0; i < numberOfSteps; i++) {
                                        // stop when a touch has cancelled flinging
                                        if (!flinging) break;
                                        
                                        if (i % stepsInterval == 0) {
                                            // Each decay removes a fifth: 25 becomes 20 at step 0,
                                            // 16 at step 4, and so on.
                                            moveX = (moveX * (stepCount - 1)) / stepCount;
                                            moveY = (moveY * (stepCount - 1)) / stepCount;
                                        }
                                        final float stepX = moveX;
                                        final float stepY = moveY;
                                        // Step values are copied to finals because moveX keeps
                                        // changing after the post.
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // check flinging after handler post processing.
                                                if (flinging) {
                                                        imageMatrix.postTranslate(stepX, stepY);
                                                        setImageMatrix(imageMatrix);
                                                        clampTranslation(); // allow matrix stay in view frame
                                                }
                                            }
                                        });
                                        
                                        try {
                                            Thread.sleep(5);
                                        }catch (InterruptedException ex) {
                                        }
                                    }
                                    // Cleared after the last post; moves still queued then see
                                    // false and are dropped.
                                    flinging = false;
                                }
                            });
                            
                        } catch (Exception e) {
                        }
                        // Returns false even when a fling starts, so onTouchEvent still handles
                        // the event.
                        return false;
                    }
                    
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return true;
                    }
                });
                
                // マルチタッチ処理(ズーム)
                scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
                    
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // onScaleBegin sets scaling, so a pinch counts only after the detector has
                        // begun it.
                        if (!scaling) return false;
                        if (!scalingEnabled) return false;
                        
                        float span = detector.getCurrentSpan();
                        // 縦横の大きい方を基準にする | use the larger side of the view
                        float dimension = viewWidth > viewHeight ? viewWidth : viewHeight;
                        // The span change is taken relative to the view's longer side, plus one,
                        // then squared: a 96 px spread on a 1920 px side gives 1.05, applied as
                        // 1.1025.
                        float scale = (span - lastSpan) / dimension;
                        lastSpan = span;
                        int x = (int)detector.getFocusX();
                        int y = (int)detector.getFocusY();
                        scale += 1;
                        zoomAt(scale * scale, x, y);
                        clampTranslation();
                        return false;
                    }
                    
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        scaling = true;
                        // Baseline span, so the first onScale sees only the change since the pinch
                        // began.
                        lastSpan = detector.getCurrentSpan();
                        return true;
                    }
                    
                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                    }
                });
    }	

    public float getMinScale() {
        return minScale;
    }
    /**
     * Reports where a wider-than-view image sits horizontally: -1 when its left edge is at or
     * right of the view's left (translation at or above 0), 1 when its right edge is at or left of
     * the view's right, 0 in between. It returns 99 while pinching or when the image is no wider
     * than the view.
     */
    public int getScalingMode() {
        int mode = 99;
        if (!scaling) {
            float mtxFact;
            float mtxTransX;
            float [] mat = new float[9];
            
            this.imageMatrix.getValues(mat);
            
            mtxFact = mat[Matrix.MSCALE_X]; // スケールファクター | scale factor
            mtxTransX = mat[Matrix.MTRANS_X]; // X方向の移動距離 / Movement distance in the x direction | Move to the X direction Distance
            
            float leftMostX = imageWidth * mtxFact;
            
            // Both positions are rounded to three decimals, away from zero, before the edge
            // comparison.
            BigDecimal mtd = (new BigDecimal(mtxTransX)).setScale(3,BigDecimal.ROUND_UP);
            
            BigDecimal mbd = null;
            try {
                // new BigDecimal throws NumberFormatException for NaN or infinite values; mode
                // then stays 99.
                mbd = new BigDecimal(-(leftMostX - viewWidth)).setScale(3, BigDecimal.ROUND_UP);
                
                if (leftMostX > viewWidth) {
                    mode = 0 <= mtd.floatValue() ? -1 : 
                           mtd.floatValue() <= mbd.floatValue() ?  1 : 0;
                }
            }catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return mode;
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // イベントチェック(ジェスチャ) | Event checking (gesture)
        boolean retVal = gestureDetector.onTouchEvent(event);
        if (retVal) {
            return true;
        }
        
        int pc = event.getPointerCount();
        // With two or more pointers only the scale detector runs; panning and the switch below are
        // skipped.
        if (2 <= pc) { //マルチタッチ処理 | Multi-touch processing
            scaleDetector.onTouchEvent(event);
            return true;
        }
        
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: // 指タッチ | Finger touch
            // fling中に指が触れたら、fling処理を強制解除
            flinging = false;
            lastTouchX = x;
            lastTouchY = y;
            break;
        case MotionEvent.ACTION_UP:
            // Ends the pinch state once the last finger lifts, so panning works again on the next
            // touch.
            if ( 1 >= pc ) {
                scaling = false;
            }
            return true;
        case MotionEvent.ACTION_MOVE: // 指タッチスライド | Finger touch slider
            break;
        default:
            // Other actions, such as ACTION_CANCEL, are consumed without moving.
            return true;
        }
        
        
        //移動処理 | move processing
        if (!scaling) {
            // Moves the image by the finger's travel since the last event.
            imageMatrix.postTranslate(-(lastTouchX - x), -(lastTouchY - y));
            lastTouchX = x;
            lastTouchY = y;
            clampTranslation();
        }
        
        return true;
    }
    
    public boolean isScaling() {
        return this.scaling;
    }
    /**
     * Zoomed means the x scale is above the fitted scale.
     */
    public boolean isZoomed() {
        float mat[] = new float[9];
        
        this.imageMatrix.getValues(mat);
        
        float mtxFact = mat[Matrix.MSCALE_X];
        
        if (this.minScale < mtxFact) {
            return true;
        } else {
            return false;
        }
    }
    
    public void toggleZoom(int x, int y) {
    	
        float scale;
        float cur;
        float mat[] = new float[9];
        
        this.imageMatrix.getValues(mat);
        cur = mat[Matrix.MSCALE_X];
        // Within 0.1 of the fitted scale counts as not zoomed and jumps to 4x; anything else
        // returns to minScale. With minScale 0.5, a scale of 0.55 jumps to 4 and 1.0 returns to
        // 0.5.
        if ((this.minScale == cur || 0.1f >= (cur - minScale))) {
            scale = 4.0f;
        } else {
            scale = this.minScale;
        }
        // Passes a ratio, since zoomAt multiplies the current scale; clamping is left to the
        // caller.
        zoomAt(scale / cur, x, y);
    }
    
    public void resetZoom() {
    	
        float cur;
        float mat[] = new float [9];
        
        this.imageMatrix.getValues(mat);
        cur = mat[Matrix.MSCALE_X];
        // Scales about the origin and lets clampTranslation move the image back into range.
        zoomAt(this.minScale / cur, 0, 0);
        clampTranslation();
    }
    
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "ScaleImageView.setFrame imgMatrix = " + this.imageMatrix.toShortString());
        // Returning false here skips super.setFrame, so the view keeps its old frame and matrix.
        if (noRedraw) return false;
        
        viewWidth = r - l;
        viewHeight = b - t;
        imageMatrix.reset();
        // Fits by width first, and by height if the scaled height overflows. A 4000x3000 image in
        // a 1080x1920 view gives 0.27 and a height of 810, which fits, so 0.27 becomes minScale.
        float scale = (float)viewWidth / imageWidth;
        int x = 0;
        int y = 0;
        if (imageHeight * scale > viewHeight) {
            scale = (float)viewHeight / imageHeight;
            imageMatrix.postScale(scale, scale);
            x = (r - viewWidth) / 2;
        } else {
            imageMatrix.postScale(scale, scale);
            y = (b - viewHeight) / 2;
        }
        imageMatrix.postTranslate(x, y);
        
        minScale = scale;
        if (savedMatrix != null) {
            float mat[] = new float [9];
            this.savedMatrix.getValues(mat);
            // A saved matrix smaller than the new fit is raised to minScale, so the view never
            // starts below the fit.
            if (mat[Matrix.MSCALE_X] < minScale) {
                mat[Matrix.MSCALE_X] = minScale;
                mat[Matrix.MSCALE_Y] = minScale;
                this.savedMatrix.setValues(mat);
            }
            this.imageMatrix.set(savedMatrix);
        }
        // Clamping follows and centres the short axis; in the example the 810 px height gets
        // offset (1920 - 810) / 2 = 555.
        setImageMatrix(imageMatrix);
        clampTranslation(); // 移動範囲制御
        return super.setFrame(l, t, r, b);
    }

    /**
     * Each setImage* override re-runs initialize so the new intrinsic size is read. This replaces
     * the matrix, from the one shown, and the detectors; a new size is fitted at the next setFrame.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initialize();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        initialize();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initialize();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        initialize();
    }
    
    public void setNoRedraw(boolean flag) {
        this.noRedraw = flag;
    }

    // ズーム処理
    // scaleNorm = 1 以上の時スケールは拡大
    // scaleNorm = 1 未満の時スケールは縮小
    // centerX-Y 拡大縮小の基準点
    public void zoomAt(double scaleNorm, int centerX, int centerY) {
        float mat[] = new float[9];
        float sc;
        
        imageMatrix.getValues(mat);
        // pres is the scale that would result; the branches keep it between minScale and 4.
        float pres = (float) (mat[Matrix.MSCALE_X] * scaleNorm); // 拡大縮小率 * Zoom in and out percentage
        
        // Below the fit, the ratio is replaced so the scale lands exactly on minScale.
        if (pres < this.minScale) {
            sc = (float)(this.minScale / mat[Matrix.MSCALE_X]);
        } else {
            // Above the fit, shrinking is allowed, and so is growing up to 4; beyond that the
            // ratio stops at 4, so at scale 2 a factor of 3 becomes 2.
            if ( scaleNorm < 1.0f || pres <= 4.0f ) {
                sc = (float)scaleNorm;
            } else {
                sc = 4.0f / mat[Matrix.MSCALE_X];
            }
        }
        
        //縦横幅が基準点 0,0 のため移動量を調整 | Adjust the amount of movement due to the vertical and horizontal width of the reference point 0,0
        imageMatrix.postScale(sc, sc, centerX, centerY);
        setImageMatrix(imageMatrix);
    }

    /**
     * 移動範囲制御を行う | Perform movement range control
     */
    public void clampTranslation() {
        // Each axis is first pulled so the far edge is not inside the view, then so the near edge
        // is not inside. When the image is smaller than the view the two steps end at offset 0,
        // and the last two steps centre it.
        float mat[] = new float[9]; // MSCALE_X,Y MSKEW_X,Y, MTRANS_X,Y, and the MPERSP_0, MPERSP_1 and MPERSP_2
        float mtxFact;
        float mtxTransX;
        float mtxTransY;
        
        imageMatrix.getValues(mat);
        mtxFact = mat[Matrix.MSCALE_X]; // スケールファクター | scale factor
        mtxTransX = mat[Matrix.MTRANS_X]; // X方向の移動距離 / Movement distance in the x direction | Move to the X direction distance
        mtxTransY = mat[Matrix.MTRANS_Y];
        
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "ScaleImageView.trimmingFit : mtxTransX = " + mtxTransX + " mtxTransY = " + mtxTransY);
        
        // Scaled width and height of the image.
        float leftMostX = imageWidth * mtxFact;
        float upperMostY = imageHeight * mtxFact;
        // Example: a width of 2000 in a 1080 view allows offsets from -920 to 0; -1000 is moved to
        // -920, and +30 to 0.
        if (mtxTransX < -(leftMostX - viewWidth)) {
            imageMatrix.postTranslate(-(mtxTransX  + leftMostX - viewWidth), 0);
            imageMatrix.getValues(mat);
            mtxTransX = mat[Matrix.MTRANS_X];
            mtxTransY = mat[Matrix.MTRANS_Y];
        }
        if (0 < mtxTransX) {
            imageMatrix.postTranslate(-mtxTransX, 0);
            imageMatrix.getValues(mat);
            mtxTransY = mat[Matrix.MTRANS_Y];
        }
        
        if (mtxTransY < -(upperMostY - viewHeight)) {
            imageMatrix.postTranslate(0, -(mtxTransY + upperMostY - viewHeight));
            imageMatrix.getValues(mat);
            mtxTransY = mat[Matrix.MTRANS_Y];
        }
        if (0 < mtxTransY) {
            imageMatrix.postTranslate(0, -mtxTransY);
        }
        // Centring uses the scaled sizes; after the edge steps the offset is 0, so an 810 px
        // height in a 1920 px view ends at 555.
        if (leftMostX < viewWidth) {
            imageMatrix.postTranslate((viewWidth - leftMostX) / 2, 0);
        }
        if (upperMostY < viewHeight) { // 高さが足りない場合は縦方向に中央寄せ
            imageMatrix.postTranslate(0, (viewHeight - upperMostY) / 2);
        }
        setImageMatrix(imageMatrix);
    }

    /**
     * Only stored; the adapter sets it when the page becomes primary.
     */
    public void setScalingEnabled(boolean flag) {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "ScaleImageView.useScaling = " + flag);
        scalingEnabled = flag;
    }
}
