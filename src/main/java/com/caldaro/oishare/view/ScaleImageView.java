/*
 * Shows a drawable through an ImageView matrix that the user can drag, pinch-zoom, double-tap and
 * fling, and reports the resulting translation and scale to registered MatrixChangeListener
 * objects. Setting an image raises needsInit; the next setFrame or onDraw then fits the image to
 * the view with initImageMatrix, and touches are ignored until that has happened. onTouch gives
 * each event to the fling GestureDetector first, then to the one-finger handler, and then to the
 * pinch handler, with touchMode recording which gesture is in progress. Gestures edit imageMatrix,
 * the working matrix, and rebuild from savedImageMatrix, a snapshot with clamped translation taken
 * when a gesture starts or ends. onDraw centers or clamps the displayed matrix again and records
 * whether the image sits at a horizontal or vertical edge.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import app.util.LayoutDelayRunner;
import app.util.AppLogger;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.function.Consumer;

import jp.garvefen.olypare.async.RunnableAsyncTask;

/**
 * Scale image view with pinch behavior and returns touch events to be finished by event listener<br>
 */
public class ScaleImageView extends ImageView implements View.OnTouchListener {

    /**
     * Gets notified when the image matrix changes
     */
    public interface MatrixChangeListener {

        /**
         * Translated in single finger mode
         */
        public void onTranslated(float x, float y);

        /**
         * Scaled in pinch finger mode
         */
        public void onScaled(float scale, float x, float y);

        /**
         * Event called on touchDown in pinch finger mode
         */
        public void onCenterChanged(PointF centerPoint);

        /**
         * Event called on touchUp in pinch finger mode
         */
        public void onPinchEnd();
    }

    /**
     * Upper zoom bound; initImageMatrix copies it into maxScale, and a double tap at minimum scale
     * zooms straight to it.
     */
    private static final float MAX_SCALE = 4F;
    /**
     * Lower bound only until the first initImageMatrix, which replaces minScale with the scale
     * that fits the whole image in the view.
     */
    private static final float MIN_SCALE = 1F;

    /**
     * 画像端バンドの基準値
     * MAX_RIGHT_MOVEMENT以下で端にきたと判断
     */
    private static final int MAX_RIGHT_MOVEMENT = 10;
    private static final String TAG = "ScaleImageView";

    /**
     * Read once for the class; it is both the window in which a second tap counts as a double tap
     * and the delay before a single click is delivered.
     */
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    /**
     * These flags belong to each ScaleImageView instance and are set when that view is drawn.
     */
    private boolean reachedHorizontalEdge = false;
    private boolean reachedVerticalEdge = false; //上端・下端制限状態

    /**
     * Captured from getWidth and getHeight when calcInitialScale computes the fit scale.
     */
    private int viewWidth,viewHeight;

    /**
     * When null, a tap schedules no click message at all.
     */
    private View.OnClickListener singleClickListener = null;

    /**
     * Carries message 0, posted with a doubleTapTimeout delay on a single tap and removed when a
     * double tap follows within that time.
     */
    private ClickHandler clickHandler = null;

    /**
     * Pointer position of the previous move event; a drag moves the image by the difference
     * between it and the current position.
     */
    private PointF lastTouchPoint = null;

    /**
     * Position of the last ACTION_UP, compared with the next one to detect a double tap.
     */
    private PointF previousTapPoint = null;

    /**
     * Where the current gesture went down; an ACTION_UP within the tap slop of it counts as a tap.
     */
    private PointF downPoint = null;

    /**
     * Working matrix handed to setImageMatrix; stays null until initImageMatrix runs.
     */
    private Matrix imageMatrix = null;
    /**
     * Snapshot that pinch moves restart from, so pinch scale factors apply to the state at pinch
     * start instead of compounding on every move event.
     */
    private Matrix savedImageMatrix = null;

    /**
     * Finger distance at pinch start; startPinch only sets it from a distance of at least
     * pinchMinDistance, so pinch-scale division uses a value of 10 px or more once a pinch has
     * begun.
     */
    private float pinchBaseDistance = 0;
    /**
     * Replaced in initImageMatrix by the fit scale, so the image cannot be pinched smaller than
     * fitting the view.
     */
    private float minScale = MIN_SCALE;
    private float maxScale = MAX_SCALE;

    /**
     * Pivot for pinch scaling, fixed at the midpoint of the two fingers when the pinch starts.
     */
    private PointF midPoint = null;
    /**
     * Starts at the view center; sent to listeners when a pinch starts and overwritten from
     * centerPointTmp when it ends.
     */
    private PointF centerPoint = null;
    private PointF centerPointTmp = null;

    /**
     * 0 means idle, 1 a finger is down, 2 a one-finger drag is in progress, 3 a pinch is in
     * progress.
     */
    private int touchMode = 0;
    /**
     * True after construction and after any image setter; touches are refused while it is set, and
     * setFrame or onDraw clear it after fitting the image.
     */
    private boolean needsInit = false;

    /**
     * Kept squared so tap distances can be compared with dx*dx + dy*dy without a square root.
     */
    private int tapSlopSquared = 0;

    /**
     * Event time of the last ACTION_UP that was not a double tap; reset to 0 when the image is
     * refitted.
     */
    private long lastTapTime = 0;

    /**
     * Double taps are off until setDoubleEvent(true) is called.
     */
    private boolean doubleEventEnabled = false;

    /**
     * matrix listeners
     */
    private final HashSet matrixListeners;

    /**
     * Frame size comes from setFrame and drawable size from the drawable's intrinsic size;
     * trimToBounds and handleDoubleTap use these, while the centering and limit helpers use
     * getWidth, getHeight and the drawable bounds.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int drawableWidth = 0;
    private int drawableHeight = 0;

    // Fling時アニメーション用仮想データ
    private volatile boolean flinging = false;
    /**
     * Starting rate for fling steps; the fling loop multiplies it by 4/5 at intervals set by
     * getSampleStep.
     */
    private final float defaultScale = 0.5f;

    /**
     * Used twice in onFling: as the minimum velocity in px/s on some axis and as the cap on the
     * drag distance that scales the step size.
     */
    private final int flingVelocityThreshold = 250;
    /**
     * A fling must have moved at least this many pixels along some axis.
     */
    private final int flingDistanceThreshold = 50;

    /**
     * Cap in pixels on the base offset per fling step before the decaying rate is applied.
     */
    private final int maxFlingStep = 100;
    private final int flingStepDelay = 250;
    /**
     * Two fingers closer than this do not start a pinch.
     */
    private final int pinchMinDistance = 10;// px
    /**
     * Divisor turning velocity times distance into a pixel offset per fling step.
     */
    private final int flingScaleFactor = 10000;
    /**
     * Cap on the number of fling steps, however fast the fling.
     */
    private final int maxFlingSteps = 400;
    private final int spareLimit = 5;

    /**
     * Set to true by the constructor; when false, onMultiTouchEvent handles nothing.
     */
    private boolean enablePinchOperation;

    /**
     * Runs initImageMatrix on behalf of resetLayoutAsync.
     */
    private LayoutDelayRunner layoutHelper = null;

    /**
     * The listener set is created before init, and init registers this view as its own touch
     * listener, sets MATRIX scale type and builds the handlers and gesture detector.
     */
    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrixListeners = new HashSet();

        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "ScaleImageView");
        }

        init();
        setEnablePinchOperation(true);

        layoutHelper = new LayoutDelayRunner();
    }

    /**
     * Euclidean distance between pointers 0 and 1, or 0 with fewer than two pointers; fingers at
     * (0,0) and (30,40) give 50.
     */
    private float pointerDistance(MotionEvent event) {
        if (event.getPointerCount() < 2)
            return 0;
        float wx = event.getX(0) - event.getX(1);
        float wy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(wx * wx + wy * wy);
    }

    private void init() {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "ScaleImageView.init");
        }
        lastTouchPoint = new PointF();
        previousTapPoint = new PointF();
        downPoint = new PointF();

        setScaleType(ImageView.ScaleType.MATRIX);

        setOnTouchListener(this);

        setPadding(0, 0, 0, 0);

        // Twice the system touch slop, raised to at least 72 px; a system slop of 16 gives 32,
        // raised to 72, so tapSlopSquared is 5184.
        int tapSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2;
        if(tapSlop < 72) {
            tapSlop = 72;
        }
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "ScaleImageView.init tapSlop = " + tapSlop);
        }
        tapSlopSquared = (tapSlop * tapSlop);

        // Makes the first frame or draw fit the image even when a drawable was already set during
        // inflation.
        needsInit = true;

        // Handler() binds to the looper of the thread running the constructor, normally the main
        // thread, where the delayed click will run.
        clickHandler = new ClickHandler(this);

        //Fling用設定
        handler = new Handler();
        // gestureListener is a field initializer, so it is already assigned when the constructor
        // body calls init.
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * True only when double taps are enabled, this ACTION_UP comes within doubleTapTimeout of the
     * previous one, and lies within the tap slop of it; a previous tap at (100,100) and this one
     * at (140,130) give 1600 + 900 = 2500, under 5184.
     */
    private boolean isDoubleTap(MotionEvent event) {
        if(!doubleEventEnabled) {
            return false;
        }

        if (event.getEventTime() - lastTapTime > doubleTapTimeout) {
            System.out.println("hoge3");
            return false;
        }
        System.out.println("hoge4");

        PointF currentPoint = new PointF(event.getX(), event.getY());

        float dx = currentPoint.x - previousTapPoint.x;
        float dy = currentPoint.y - previousTapPoint.y;

        System.out.println("hoge5");
        return ((dx * dx + dy * dy) < tapSlopSquared);
    }

    /**
     * Compares the lift position with downPoint, so a finger that drifted more than the slop
     * during the gesture is not a tap.
     */
    private boolean isWithinTapSlop(MotionEvent event) {
        PointF currentPoint = new PointF(event.getX(), event.getY());
        float dx = currentPoint.x - downPoint.x;
        float dy = currentPoint.y - downPoint.y;

        return ((dx*dx + dy*dy) < tapSlopSquared);
    }

    /**
     * Listeners receive the absolute translation read from the matrix values, not the change since
     * the last event.
     */
    private static void notifyTranslated(float[] matrixValues, MatrixChangeListener listener) {
        listener.onTranslated(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
    }

    private static void notifyScaled(float scale, float[] matrixValues, MatrixChangeListener listener) {
        listener.onScaled(scale, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
    }

    /**
     * Listeners receive centerPoint, the stored view center, not the finger midpoint, which
     * startPinch computes afterwards.
     */
    private void notifyPinchStarted(MatrixChangeListener listener) {
        listener.onCenterChanged(centerPoint);
    }

    /**
     * Returns true when the event is consumed here; false lets onTouch offer it to the pinch
     * handler, which is how moves during a pinch (touchMode 3) and pointer up or down events reach
     * it.
     */
    private boolean onSingleTouchEvent(MotionEvent event, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Clearing the flag stops the fling worker loop and makes steps it already posted
                // return without moving the image.
                flinging = false;// fling処理スレッドを止める
                handleActionDown(event);
                touchMode = 1;

                downPoint.set(event.getX(), event.getY());
                lastTouchPoint.set(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // After a second finger lifts, touchMode is 0, so moves of the remaining finger
                // are not panned until a new ACTION_DOWN.
                if(touchMode == 1 ||
                        touchMode == 2) {
                    handleActionMove(event);
                    lastTouchPoint.set(event.getX(), event.getY());
                    touchMode = 2;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Both tests run before previousTapPoint and lastTapTime are overwritten, so the
                // double-tap test compares against the previous tap.
                boolean flgSingle = isWithinTapSlop(event);
                boolean flgDouble = isDoubleTap(event);

                // Removing the pending message keeps the first tap's single click from firing;
                // this branch returns before previousTapPoint, lastTapTime and touchMode are
                // updated.
                if(flgDouble) {
                    //ダブルタップ時の処理
                    if (clickHandler.hasMessages(0)) {
                        clickHandler.removeMessages(0);
                        if (AppLogger.isDebugLoggable()) {
                            AppLogger.debug(TAG, "クリックイベントをキャンセルしました。 flgDouble: " + flgDouble);
                        }
                    }
                    handleDoubleTap(event);
                    return true;
                } else if (flgSingle && singleClickListener != null) {
                    // Deferred by the double-tap timeout so that a second tap can still cancel it
                    // through removeMessages.
                    clickHandler.sendEmptyMessageDelayed(0, doubleTapTimeout);
                }

                previousTapPoint.set(event.getX(), event.getY());
                lastTapTime = event.getEventTime();
                touchMode = 0;

                // Stores a clamped copy of the working matrix as the snapshot the next gesture
                // starts from.
                if (savedImageMatrix != null && imageMatrix != null) {
                    setSavedImageMatrix(imageMatrix);
                    return true;
                }
                break;
            default:

        }
        return false;
    }

    /**
     * Pinch handling: ACTION_POINTER_DOWN starts a pinch when exactly two fingers are far enough
     * apart, moves rescale from the snapshot, and ACTION_POINTER_UP ends it and tells the
     * listeners.
     */
    private boolean onMultiTouchEvent(MotionEvent event, int action) {
        boolean handled = false;

        if (!getEnablePinchOperation()) {
            return false;
        }

        switch (action) {
            // With a third finger or fingers under pinchMinDistance apart, startPinch fails and
            // touchMode keeps its previous value.
            case MotionEvent.ACTION_POINTER_DOWN:
                AppLogger.verbose(TAG, "onTouchPointerEvent " + "ACTION_POINTER_DOWN");
                handled = startPinch(event);
                AppLogger.verbose(TAG, "onTouchPointerEvent " + "ACTION_POINTER_DOWN:" + handled);
                if(handled) {
                    touchMode = 3;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                AppLogger.verbose(TAG, "onTouchPointerEvent " + "ACTION_POINTER_UP");
                if (touchMode == 3) {
                    touchMode = 0;
                    if (savedImageMatrix != null && imageMatrix != null) {
                        setSavedImageMatrix(imageMatrix);
                        AppLogger.verbose(TAG, "onTouchPointerEvent " + "setSavedImageMatrix");
                    }
                    // Commits the screen center computed by the last pinch move, so the next pinch
                    // starts from it.
                    centerPoint.x = centerPointTmp.x;
                    centerPoint.y = centerPointTmp.y;
                    AppLogger.verbose(TAG, "onTouchPointerEvent " + "mCenterPoint " + centerPoint.x + ", " + centerPoint.y);
                    handled = true;
                    // Iteration holds the same lock as add and remove, so the set cannot change
                    // during notification.
                    synchronized (matrixListeners) {
                        matrixListeners.forEach((Consumer<MatrixChangeListener>) MatrixChangeListener::onPinchEnd);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                AppLogger.verbose(TAG, "onTouchPointerEvent " + "ACTION_MOVE");
                if (touchMode == 3) {
                    handled = handlePinchMove(event);
                }
                break;
        }

        return handled;
    }

    /**
     * Acts only when the scaled image is narrower than the view, setting transX to half the gap; a
     * 1080 px view and an 800 px image at scale 1 give a gap of 280 and transX 140.
     */
    private void centerHorizontally(Rect rect, float scale, Matrix matrix) {
        float imageW = rect.width();
        float viewW = getWidth();

        //Note:当初値を記憶しておいてもいいかもしれない
        float scaledW = imageW * scale;

        float diff = viewW - scaledW;
        if (diff > 0) {
            float centeredTransX = diff / 2;
            setMatrixValue(Matrix.MTRANS_X, centeredTransX, matrix);
        }
    }

    private void centerVertically(Rect rect, float scale, Matrix matrix) {
        float imageH = rect.height();
        float viewH = getHeight();

        //Note:当初値を記憶しておいてもいいかもしれない
        float scaledH = imageH * scale;

        float diff = viewH - scaledH;
        if (diff > 0) {
            float centeredTransY = diff / 2;
            setMatrixValue(Matrix.MTRANS_Y, centeredTransY, matrix);
        }
    }

    /**
     * Read-modify-write of one entry, leaving the other eight values of the matrix unchanged.
     */
    private void setMatrixValue(int position, float value, Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        values[position] = value;
        matrix.setValues(values);
    }

    /**
     * Set trans during double tap<br>
     *
     * @param event
     */
    private void handleDoubleTap(MotionEvent event) {
        // Either zooms to maxScale around the tapped point when at minimum scale, or refits the
        // image with initImageMatrix when zoomed in.
        if (savedImageMatrix == null && imageMatrix == null) {
            return;
        }
        PointF currentPoint = new PointF(event.getX(), event.getY());

        imageMatrix.postTranslate(currentPoint.x, currentPoint.y);
        // The working matrix is restarted from the snapshot taken at ACTION_DOWN before the zoom
        // is applied.
        imageMatrix.set(savedImageMatrix);

        //ズーム値を求める
        float scale = getMatrixScale(imageMatrix);
        // Example: fit scale 0.5 and maxScale 4 give a factor of 8; with frameWidth 1000 the first
        // shift is -(8000 - 1000)/2 = -3500, and a tap at x 700 adds -(700 - 500)*8 = -1600, so
        // screen point 700 maps to 5600 - 5100 = 500, the frame center.
        if (isAtMinScale()) {
              //最大までひろがる
            scale = (float) maxScale / scale;
            imageMatrix.postScale(scale, scale);
            // 原点は左上にあるので1/2する
            imageMatrix.postTranslate(-((frameWidth * scale) - frameWidth) / 2, -((frameHeight * scale) - frameHeight) / 2);

            // どこタップしても拡大
            float targetX = event.getX();
            float targetY = event.getY();
            imageMatrix.postTranslate(-(targetX - frameWidth / 2) * scale, 0);
            imageMatrix.postTranslate( 0, -(targetY - frameHeight / 2) * scale);
            AppLogger.verbose(TAG, "actionDouble " + "mImageMatrix update!");
            float[] values = new float[9];
            imageMatrix.getValues(values);
            AppLogger.verbose(TAG, "actionDouble " + "mImageMatrix scale " + values[0] + "," + values[4]);
            AppLogger.verbose(TAG, "actionDouble " + "mImageMatrix trans " + values[2] + "," + values[5]);
            setImageMatrix(imageMatrix);
            return;
        }
        //初期化
        initImageMatrix();
    }

    /**
     * Update saved image mtx<br>
     *
     * @param event
     */
    private void handleActionDown(MotionEvent event) {
        // Clears the drag reference point, then copies the unclamped working matrix into the
        // snapshot so the gesture starts from what is on screen.
        lastTouchPoint.set(event.getX(), event.getY());

        // 保存マトリックス更新
        if (savedImageMatrix != null && imageMatrix != null) {
            savedImageMatrix.set(imageMatrix);
            AppLogger.verbose(TAG, "actionDown " + "mSavedImageMatrix update!");
            float[] values1 = new float[9];
            savedImageMatrix.getValues(values1);
            AppLogger.verbose(TAG, "actionDown " + "scale " + values1[0]);
            AppLogger.verbose(TAG, "actionDown " + "trans " + values1[2] + "," + values1[5]);
        }
    }

    /**
     * Translate based on delta
     *
     * @param event
     */
    private void handleActionMove(MotionEvent event) {

        // dx is last minus current, so translating by -dx moves the image with the finger; last x
        // 300 and current x 280 move it 20 px left.
        PointF currentPoint = new PointF(event.getX(), event.getY());

        float dx = lastTouchPoint.x - currentPoint.x;
        float dy = lastTouchPoint.y - currentPoint.y;
        AppLogger.verbose(TAG, "actionMove delta" + dx + ", " + dy);
        if (imageMatrix != null) {
            imageMatrix.postTranslate(-dx, -dy);
        }

        // Listeners are notified after trimToBounds, so they get the clamped translation.
        trimToBounds();

        //Matrix情報を取得
        float[] values = new float[9];
        imageMatrix.getValues(values);

        AppLogger.verbose(TAG, "actionMove " + "mImageMatrix update!!");
        AppLogger.verbose(TAG, "actionMove " + "mImageMatrix scale " + values[0] + "," + values[4]);
        AppLogger.verbose(TAG, "actionMove " + "mImageMatrix trans " + values[2] + "," + values[5]);

        synchronized (matrixListeners) {
            matrixListeners.forEach((Consumer<MatrixChangeListener>) listener -> notifyTranslated(values, listener));
        }
    }

    /**
     * Fails when the pointer count is not exactly two or the fingers are closer than
     * pinchMinDistance; on success records the base distance, notifies listeners, fixes the
     * midpoint pivot and refreshes the snapshot.
     */
    private boolean startPinch(MotionEvent event) {
        if (event.getPointerCount() != 2) {
            return false;
        }

        float distance = pointerDistance(event);
        if (distance < pinchMinDistance) {
            return false;
        }
        pinchBaseDistance = distance;

        synchronized (matrixListeners) {
            matrixListeners.forEach((Consumer<MatrixChangeListener>) listener -> notifyPinchStarted(listener));
        }

        float sumX = event.getX(0) + event.getX(1);
        float sumY = event.getY(0) + event.getY(1);
        // The pivot stays at this midpoint for the whole pinch even if the fingers slide.
        midPoint.set(sumX / 2, sumY / 2);

        if (savedImageMatrix != null && imageMatrix != null) {
            setSavedImageMatrix(imageMatrix);
        }

        return true;
    }

    /**
     * Each move restarts from the snapshot and applies currentDistance / pinchBaseDistance; base
     * 200 and current 300 give 1.5, so a snapshot scale of 1.2 becomes 1.8.
     */
    private boolean handlePinchMove(MotionEvent event) {
        if (savedImageMatrix == null && imageMatrix == null) {
            return false;
        }

        // 保存マトリクス情報取得
        float[] values = new float[9];
        savedImageMatrix.getValues(values);
        AppLogger.verbose(TAG, "actionPointerMove " + "mSavedImageMatrix scale " + values[0]);
        AppLogger.verbose(TAG, "actionPointerMove " + "mSavedImageMatrix trans " + values[2] + ", " + values[5]);

        float[] values1 = new float[9];
        imageMatrix.getValues(values1);
        AppLogger.verbose(TAG, "actionPointerMove " + "mImageMatrix scale " + values1[0]);
        AppLogger.verbose(TAG, "actionPointerMove " + "mImageMatrix trans " + values1[2] + ", " + values1[5]);

        // マトリクス更新
        imageMatrix.set(savedImageMatrix);
        AppLogger.verbose(TAG, "actionPointerMove " + "mImageMatrix update!!");
        imageMatrix.getValues(values1);
        AppLogger.verbose(TAG, "actionPointerMove " + "mImageMatrix1 scale " + values1[0]);
        AppLogger.verbose(TAG, "actionPointerMove " + "mImageMatrix1 trans " + values1[2] + ", " + values1[5]);

        float matrixScale = getMatrixScale(imageMatrix);
        float scale = getPinchScale(event);
        AppLogger.verbose(TAG, "actionPointerMove " + "scale " + scale);

        float willBeScale = matrixScale * scale;
        // A scale outside [minScale, maxScale] is rejected rather than clamped: the working matrix
        // is copied back from the one the view shows, leaving the last accepted scale on screen.
        if (willBeScale < minScale) {
            imageMatrix.set(getImageMatrix());
            return false;
        }
        if (willBeScale > maxScale) {
            imageMatrix.set(getImageMatrix());
            return false;
        }

        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

        // ピンチ中心点（2つのタッチの中間）
        AppLogger.verbose(TAG, "actionPointerMove " + "mMidPoint " + midPoint.x + ", " + midPoint.y);

        AppLogger.verbose(TAG, "actionPointerMove " + "mImageMatrix Scale update!!");
        final float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);
        AppLogger.verbose(TAG, "actionPointerMove " + "mImageMatrix scale " + matrixValues[0]);
        AppLogger.verbose(TAG, "actionPointerMove " + "mImageMatrix trans " + matrixValues[2] + ", " + matrixValues[5]);
        // 画像更新
        setImageMatrix(imageMatrix);

        // 画面上の中心点
        centerPointTmp.x = centerPoint.x + matrixValues[Matrix.MTRANS_X] * matrixValues[Matrix.MSCALE_X];
        // The result goes to centerPointTmp and is copied into centerPoint only at
        // ACTION_POINTER_UP, so every move computes from the center as it was when the pinch
        // began; both axes multiply by MSCALE_X.
        centerPointTmp.y = centerPoint.y + matrixValues[Matrix.MTRANS_Y] * matrixValues[Matrix.MSCALE_X];

        AppLogger.verbose(TAG, "actionPointerMove " + "mCenterPoint " + centerPoint.x + ", " + centerPoint.y);
        AppLogger.verbose(TAG, "actionPointerMove " + "mCenterPointTmp " + centerPointTmp.x + ", " + centerPointTmp.y);

        getDrawable().getBounds();

        //Notify All
        synchronized (matrixListeners) {
            // Listeners get the factor relative to pinch start, not the absolute matrix scale,
            // together with the current translation.
            matrixListeners.forEach((Consumer<MatrixChangeListener>) listener -> notifyScaled(scale, matrixValues, listener));
        }
        return true;
    }

    /**
     * Acts only when the scaled image is at least as wide as the view, keeping transX at or below
     * 0 and the right edge at or beyond the view; view 1080, scaled width 2000 and transX -1000
     * leave a gap of 80, so transX becomes -920.
     */
    private void limitHorizontalTranslation(Rect rect, float scale, Matrix matrix) {
        float imageW = rect.width();
        float viewW = getWidth();

        //Note:初期値を記憶しておいてもいいかもしれない
        float scaledW = imageW * scale;

        if (viewW > scaledW) {
            return;
        }

        float[] values = new float[9];
        matrix.getValues(values);

        float transX = values[Matrix.MTRANS_X];

        if (transX > 0) {
            setMatrixValue(Matrix.MTRANS_X, 0, matrix);
        } else if ((transX + scaledW) < viewW) {
            float diff = viewW - (transX + scaledW);
            setMatrixValue(Matrix.MTRANS_X, transX + diff, matrix);
        }
    }

    /**
     * Clamps a copy, so the argument is left as it was, and stores it in savedImageMatrix; unlike
     * the limit helpers it also clamps images smaller than the view, where a positive offset
     * becomes 0.
     */
    private void setSavedImageMatrix(Matrix matrixTmp) {
        float[] values = new float[9];
        Matrix myMatrix = new Matrix(matrixTmp);
        myMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];

        Rect rect = getDrawable().getBounds();

        float viewW = getWidth();
        float imageW = rect.width();
        float viewH = getHeight();
        float imageH = rect.height();

        //Note:当初値を記憶しておいてもいいかもしれない
        float scaledW = imageW * scale;
        float scaledH = imageH * scale;

        if (0 < values[Matrix.MTRANS_X]) {
            values[Matrix.MTRANS_X] = 0;
        } else if ((values[Matrix.MTRANS_X] + scaledW) < viewW) {
            float diffX = viewW - (values[Matrix.MTRANS_X] + scaledW);
            values[Matrix.MTRANS_X] = values[Matrix.MTRANS_X] + diffX;
        }
        if (0 < values[Matrix.MTRANS_Y]) {
            values[Matrix.MTRANS_Y] = 0;
        } else if ((values[Matrix.MTRANS_Y] + scaledH) < viewH) {
            float diffY = viewH - (values[Matrix.MTRANS_Y] + scaledH);
            values[Matrix.MTRANS_Y] = values[Matrix.MTRANS_Y] + diffY;
        }

        myMatrix.setValues(values);
        savedImageMatrix.set(myMatrix);
    }

    /**
     * Same rule as limitHorizontalTranslation applied to height and transY.
     */
    private void limitVerticalTranslation(Rect rect, float scale, Matrix matrix) {
        float imageH = rect.height();
        float viewH = getHeight();

        //Note:初期値を記憶しておいてもいいかもしれない
        float scaledH = imageH * scale;

        if (viewH > scaledH) {
            return;
        }

        float[] values = new float[9];
        matrix.getValues(values);

        float transY = values[Matrix.MTRANS_Y];

        if (transY > 0) {
            setMatrixValue(Matrix.MTRANS_Y, 0, matrix);
        } else if ((transY + scaledH) < viewH) {
            float diff = viewH - (transY + scaledH);
            setMatrixValue(Matrix.MTRANS_Y, transY + diff, matrix);
        }
    }

    /**
     * Runs from ClickHandler after the double-tap delay has passed without a second tap.
     */
    private void performSingleClick() {
        if (singleClickListener != null) {
            singleClickListener.onClick(this);
        }
    }

    /**
     * Keep image within frame<br>
     */
    public void trimToBounds() {
        // Order matters: left overshoot is fixed before right, top before bottom, then an image
        // smaller than the frame is centered; width 800 in a 1080 frame at transX 0 moves to 280,
        // back to 0, then to 140.
        if (imageMatrix == null) {
            return;
        }

        float p[] = new float[9];
        imageMatrix.getValues(p);
        float scale = p[Matrix.MSCALE_X];
        float transX = p[Matrix.MTRANS_X];
        float transY = p[Matrix.MTRANS_Y];

        float width = drawableWidth * scale;
        float height = drawableHeight * scale;

        //左に開きすぎ => 直す
        if (transX < -(width - frameWidth)) {
            // Values are reread after each shift, so the next test sees the corrected translation.
            imageMatrix.postTranslate(-(transX + width - frameWidth), 0);
            imageMatrix.getValues(p);
            transX = p[Matrix.MTRANS_X];
            transY = p[Matrix.MTRANS_Y];
        }
        //右に開きすぎ -> 直す
        if (0 < transX) {
            imageMatrix.postTranslate(-transX, 0);
            imageMatrix.getValues(p);
            transY = p[Matrix.MTRANS_Y];
        }

        //上に開きすぎ->直す
        if (transY < -(height - frameHeight)) {
            imageMatrix.postTranslate(0, -(transY + height - frameHeight));
            imageMatrix.getValues(p);
            transY = p[Matrix.MTRANS_Y];
        }
        //下に開きすぎ->直す
        if (0 < transY) {
            imageMatrix.postTranslate(0, -transY);
        }

        //フレームより小さい場合、中心に移動
        if (width < frameWidth) {
            imageMatrix.postTranslate((frameWidth - width) / 2, 0);
        }
        if (height < frameHeight) {
            imageMatrix.postTranslate(0, (frameHeight - height) / 2);
        }


        float[] values1 = new float[9];
        imageMatrix.getValues(values1);
        AppLogger.verbose(TAG, "trimmingFit " + "mImageMatrix update!!");
        AppLogger.verbose(TAG, "trimmingFit " + "mImageMatrix scale " + values1[0] + "," + values1[4]);
        AppLogger.verbose(TAG, "trimmingFit " + "mImageMatrix trans " + values1[2] + "," + values1[5]);
        setImageMatrix(imageMatrix);
    }

    /**
     * X座標のエッジにきたかどうかを記録
     * @param rect
     * @param matrixValues
     */
    public void checkHorizontalEdge(Rect rect, float[] matrixValues) {
        // Flags an edge when the image is narrower than the view or when either side lies within
        // MAX_RIGHT_MOVEMENT px of the view edge; transX -5 gives a left edge of 5, which counts
        // as the edge.
        float scale = matrixValues[Matrix.MSCALE_X];

        float viewW = getWidth();
        float imageW = rect.width();

        //Note:当初値を記憶しておいてもいいかもしれない
        float scaledW = imageW * scale;

        //画像幅が画面サイズより小さかったら端とみなす
        if(viewW > scaledW) {
            reachedHorizontalEdge = true;
            return;
        }

        //左端付近か判定
        float leftEdge = matrixValues[Matrix.MTRANS_X] + MAX_RIGHT_MOVEMENT;
        if (leftEdge > 0) {
            reachedHorizontalEdge = true;
            return;
        }

        //右端付近か判定
        float rightEdge = (matrixValues[Matrix.MTRANS_X] + scaledW) - MAX_RIGHT_MOVEMENT;
        if (rightEdge < viewW) {
            reachedHorizontalEdge = true;
            return;
        }

        //上下端にもいかず、左も右も端に来ていない＝スクロールしてもいい
        reachedHorizontalEdge = false;
    }

    /**
     * Same test as checkHorizontalEdge on height and transY, but the flag is cleared only when the
     * current Y scale is above minScale; at minimum scale a previously set flag stays set.
     */
    public void checkVerticalEdge(Rect rect, float[] matrixValues) {
        float scale = matrixValues[Matrix.MSCALE_Y];

        float viewH = getHeight();
        float imageH = rect.height();
        float scaledH = imageH * scale;

        //画像高さが画面サイズより小さかったら端とみなす
        if(viewH > scaledH) {
            reachedVerticalEdge = true;
            return;
        }

        //上端付近か判定
        float topEdge = matrixValues[Matrix.MTRANS_Y] + MAX_RIGHT_MOVEMENT;
        if (topEdge > 0) {
            reachedVerticalEdge = true;
            return;
        }

        //下端付近か判定
        float bottomEdge = (matrixValues[Matrix.MTRANS_Y] + scaledH) - MAX_RIGHT_MOVEMENT;
        if (bottomEdge < viewH) {
            reachedVerticalEdge = true;
            return;
        }

        //左右端にもいかず、上も下も端に来ていない＝スクロールしてもいい
        if (minScale < scale) {
            reachedVerticalEdge = false;
        }
        return;
    }

    /**
     * Picks the smaller of the two view-to-image ratios so the whole image fits; a 1080x1920 view
     * and a 2000x1000 image give 0.54 and 1.92, so 0.54.
     */
    private float calcInitialScale(Rect rect) {
        viewWidth = getWidth();
        viewHeight = getHeight();

        return Math.min((float) viewWidth / rect.width(), (float) viewHeight / rect.height());
    }

    /**
     * Uses the X scale as the zoom; a zero scale is reported as 1, so callers that divide by it,
     * such as handleDoubleTap, never divide by zero.
     */
    private float getMatrixScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];

        if (scale == 0) {
            return 1;
        }

        return scale;
    }

    /**
     * Ratio of the current finger distance to the distance at pinch start; above 1 zooms in, below
     * 1 zooms out.
     */
    private float getPinchScale(MotionEvent event) {
        float currentDistance = pointerDistance(event);
        float scale = currentDistance / pinchBaseDistance;

        return scale;
    }

    public boolean getEnablePinchOperation() {
        return enablePinchOperation;
    }

    /**
     * 最小サイズかどうかを判定
     * @return true 最小サイズ
     *         false　それ以外
     */
    public boolean isAtMinScale() {
        // With no matrix yet, the view counts as at minimum scale.
        if(imageMatrix == null) {
            return true;
        }
        float scale = getMatrixScale(imageMatrix);
        // True at or below minScale, so a double tap zooms in from the fit scale and resets from
        // anything larger.
        return !(minScale < scale);
    }
    /**
     * Determines whether to reach the edge at both the left and right ends<br>
     *
     * @return true = edge reached, false = no reached<br>
     */
    public boolean isHorizontalEdgeReached() {
        return reachedHorizontalEdge;
    }

    /**
     * 初期描画設定完了後一度発行
     */
    public void resetLayoutAsync() {
        // The helper is reset first, then given this view and a runnable that refits the image
        // with initImageMatrix.
        layoutHelper.reset();
        layoutHelper.waitForLayout(this, new Runnable() {
            @Override
            public void run() {
                initImageMatrix();
            }
        });
    }

    /**
     * Synchronized on the set itself, the same lock the notification loops take.
     */
    public void removeMatrixListener(MatrixChangeListener listener) {
        synchronized (matrixListeners) {
            matrixListeners.remove(listener);
        }
    }

    public float getMinScale() {
        return minScale;
    }

    /**
     * Skips drawing without a drawable; the first draw after a new image fits it and returns, and
     * later draws center or clamp the view's current matrix, update the edge flags and apply it
     * again; during a pinch the image is drawn, then the canvas is painted opaque black before the
     * final draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        Rect rect = drawable.getBounds();
        if (rect == null) {
            return;
        }

        if (needsInit) {
            initImageMatrix();
            super.onDraw(canvas);
            needsInit = false;
            return;
        }
        Matrix matrix = getImageMatrix();
        float[] values = new float[9];

        if (touchMode == 3) {
            super.onDraw(canvas);
            matrix = getImageMatrix();

            int color = Color.BLACK;
            canvas.drawColor(color, PorterDuff.Mode.SRC_OVER);
        }

        matrix.getValues(values);

        // Centering acts only when the image is smaller than the view and limiting only when it is
        // not, so each axis gets exactly one of the two adjustments.
        centerHorizontally(rect, values[Matrix.MSCALE_X], matrix);
        centerVertically(rect, values[Matrix.MSCALE_Y], matrix);

        limitHorizontalTranslation(rect, values[Matrix.MSCALE_X], matrix);
        limitVerticalTranslation(rect, values[Matrix.MSCALE_Y], matrix);

        // X座標の端に来た印を記録
        if (rect.width() > 0) {
            checkHorizontalEdge(rect, values);
        }

        //Y座標の端に来た印を記録
        if (rect.height() > 0) {
            checkVerticalEdge(rect, values);
        }

        setImageMatrix(matrix);

        super.onDraw(canvas);
    }

    /**
     * Touches are refused until the image has been fitted; the gesture detector sees every event
     * first and can consume it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(needsInit) {
            return false;
        }

        if(gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // their constants for any finger.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        boolean handled = onSingleTouchEvent(event, action);
        if(!handled) {
            handled = onMultiTouchEvent(event, action);
        }
        return handled;
    }

    /**
     * Stored in a HashSet, so adding the same listener twice registers it once.
     */
    public void addMatrixListener(MatrixChangeListener listener) {
        synchronized (matrixListeners) {
            matrixListeners.add(listener);
        }
    }

    /**
     * Enables or disables double-tap detection in isDoubleTap.
     */
    public void setDoubleEvent(boolean enableDouble) {
        doubleEventEnabled = enableDouble;
    }

    public void setEnablePinchOperation(boolean flag) {
        enablePinchOperation = flag;
    }

    //Callback when changed
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Frame sizes are recorded before super.setFrame so trimToBounds and handleDoubleTap see
        // the new size; the refit runs after it, so getWidth and getHeight already reflect the new
        // frame.
        frameWidth = (r - l);
        frameHeight = (b - t);

        boolean flag = super.setFrame(l, t, r, b);

        if (needsInit && getDrawable() != null) {
            initImageMatrix();
            needsInit = false;
        }
        return flag;
    }

    /**
     * Like the other image setters, marks the view for a refit so the new image is fitted on the
     * next frame change or draw.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "ScaleImageView.setImageBitmap");
        }
        super.setImageBitmap(bm);
        needsInit = true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "ScaleImageView.setImageDrawable");
        }
        super.setImageDrawable(drawable);
        needsInit = true;
    }

    /**
     * Behaves as the ImageView method; in debug logging it also reports the scale read from the
     * matrix.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        if(AppLogger.isDebugLoggable()) {
            float myScale = getMatrixScale(matrix);
            AppLogger.debug(TAG, "ScaleImageView.setImageMatrix scale = " + myScale);
        }
    }

    @Override
    public void setImageResource(int resId) {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "ScaleImageView.setImageResource");
        }
        super.setImageResource(resId);
        needsInit = true;
    }

    @Override
    public void setImageURI(Uri uri) {
        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "ScaleImageView.setImageURI");
        }
        super.setImageURI(uri);
        needsInit = true;
    }

    /**
     * Receives taps that were not followed by a second tap within the double-tap timeout.
     */
    public void setSingleClickListener(View.OnClickListener singleListener) {
        singleClickListener = singleListener;
    }

    /**
     * Fit image to frame bounds and set as initial mtx<br>
     */
    public void initImageMatrix() {
        // Rebuilds all gesture state from scratch: new matrices, pivot and center points,
        // touchMode 0 and lastTapTime 0, so any gesture in progress is discarded.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        Rect rect = drawable.getBounds();
        if (rect == null) {
            return;
        }

        imageMatrix = new Matrix();
        savedImageMatrix = new Matrix();
        pinchBaseDistance = 0;
        minScale = MIN_SCALE;
        maxScale = MAX_SCALE;
        midPoint = new PointF();
        centerPoint = new PointF(getWidth() / 2, getHeight() / 2);
        centerPointTmp = new PointF(centerPoint.x, centerPoint.y);
        touchMode = 0;

        lastTapTime = 0;

        Drawable d = getDrawable();
        if (d != null) {
            drawableWidth = d.getIntrinsicWidth();
            drawableHeight = d.getIntrinsicHeight();
        }
        float[] values = new float[9];
        imageMatrix.getValues(values);

        // The fit scale becomes minScale, so pinching cannot shrink the image below filling the
        // view along one axis.
        float s = calcInitialScale(rect);

        minScale = s;

        imageMatrix.postScale(s, s);

        // Centering uses the drawable bounds and getWidth and getHeight, leaving the fitted image
        // centered on its shorter side.
        centerVertically(rect, minScale, imageMatrix);
        centerHorizontally(rect, minScale, imageMatrix);

        // The snapshot is stored clamped, while the view receives the centered matrix.
        setSavedImageMatrix(imageMatrix);
        setImageMatrix(imageMatrix);

        if(AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "初期描画設定を行いました。 mInitialScale: " + minScale);
        }
    }

    /**
     * Number of fling steps between rate decays: longer flings decay less often, so 120 steps give
     * 3 and the rate drops every third step.
     */
    private int getSampleStep(int flingStep) {
        if (flingStep <= 50) {
            return 1;
        } else if (flingStep <= 100) {
            return 2;
        } else if (flingStep <= 150) {
            return 3;
        } else if (flingStep <= 200) {
            return 4;
        } else if (flingStep <= 300) {
            return 5;
        } else {
            return 6;
        }
    }

    /**
     * Created in init on the constructing thread; the fling worker posts each step to it so the
     * matrix is changed on that thread.
     */
    Handler handler;
    // Fling
    GestureDetector gestureDetector;
    /**
     * Fling is timed on a worker thread: up to maxFlingSteps steps, 5 ms apart, are posted to the
     * main handler, which shifts the imageMatrix and displays it. This method
     * always returns false, so the same events still reach the single and multi-touch handlers in
     * onTouch.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Needs at least 50 px of travel on some axis and at least 250 px/s on some axis;
        // otherwise nothing starts.
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            //bypass exception
            try {
                final float x1, x2, y1, y2, distanceX, distanceY, distance;
                final float absVelocityX = Math.abs(velocityX);
                final float absVelocityY = Math.abs(velocityY);

                x1 = e1.getX();
                x2 = e2.getX();
                y1 = e1.getY();
                y2 = e2.getY();

                // 距離
                distanceX = Math.abs(x1 - x2);
                distanceY = Math.abs(y1 - y2);
                // The larger axis distance, capped at 250 px, scales the per-step offset.
                distance = Math.min(Math.max(distanceX, distanceY), flingVelocityThreshold);

                // Flingさせるのに十分な距離/速度 のみ実行
                if ((distanceX < flingDistanceThreshold && distanceY < flingDistanceThreshold) || (absVelocityX < flingVelocityThreshold && absVelocityY < flingVelocityThreshold)) {
                    return false;
                }

                flinging = true;
                RunnableAsyncTask.execute(new Runnable() {
                    public void run() {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

                            // FLING 速度が落ちていくアニメーションのタイプ

                            final int flingSteps = Math.min((int) (Math.max(absVelocityX, absVelocityY) / 10f), maxFlingSteps);
                            int sampleStep = getSampleStep(flingSteps);
                            // The X sign is folded into sampleX, while the Y sign is kept apart in
                            // dirY; both give steps in the fling direction.
                            float sampleX = Math.min((absVelocityX * distance / flingScaleFactor), maxFlingStep) * (0 > velocityX ? -1 : 1);
                            float sampleY = Math.min((absVelocityY * distance / flingScaleFactor), maxFlingStep);
                            int dirY = 0 > velocityY ? -1 : 1;

                            float rateX = defaultScale;
                            float rateY = defaultScale;
                            // Stops early when flinging is cleared by a new ACTION_DOWN.
                            for (int i = 0; i < flingSteps && flinging; i++) {
                                if (i % sampleStep == 0) {
                                    rateX = rateX * 4 / 5;
                                    rateY = rateY * 4 / 5;
                                }

                                final float stepX = rateX * sampleX;
                                final float stepY = rateY * dirY * sampleY;

                                handler.post(new Runnable() {
                                    public void run() {
                                        // Steps already queued when the fling is stopped are
                                        // dropped here.
                                        if(!flinging) {
                                            return;
                                        }
                                        // The step moves the working matrix directly; the clamped
                                        // copy goes to savedImageMatrix, and listeners receive
                                        // values read from it.
                                        imageMatrix.postTranslate(stepX, stepY);
                                        //画像に反映
                                        setImageMatrix(imageMatrix);
                                        setSavedImageMatrix(imageMatrix);
                                        // Matrixからscaleとxy位置を読取り
                                        float[] matrixValues = new float[9];
                                        savedImageMatrix.getValues(matrixValues);
                                        AppLogger.verbose(TAG, "actionMove " + "mImageMatrix update!!");
                                        AppLogger.verbose(TAG, "actionMove " + "mImageMatrix scale " + matrixValues[0] + "," + matrixValues[4]);
                                        AppLogger.verbose(TAG, "actionMove " + "mImageMatrix trans " + matrixValues[2] + "," + matrixValues[5]);

                                        synchronized (matrixListeners) {
                                            Consumer consumer = (listener) -> notifyTranslated(matrixValues, (MatrixChangeListener)listener);
                                            matrixListeners.forEach(consumer);
                                        }
                                    }
                                });

                                // Animation間隔 ms
                                try {
                                    // Steps are posted 5 ms apart; an interruption is ignored and
                                    // the loop carries on.
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                }
                            }
                            // Marks the fling finished once all steps have been posted.
                            flinging = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // bypass TouchEvent error
            }
            return false;
        }
    };

    /**
     * Holds the view only through a WeakReference, so a pending delayed message does not keep the
     * view reachable; if the view is gone, the message is logged and dropped.
     */
    static class ClickHandler extends Handler {
        WeakReference viewRef = null;

        ClickHandler(ScaleImageView im) {
            viewRef = new WeakReference(im);
        }

        @Override
        public void handleMessage(Message msg) {
            ScaleImageView view = (ScaleImageView)viewRef.get();
            if(view == null) {
                AppLogger.info(TAG, "view is null");
                return;
            }

            view.performSingleClick();
        }
    }
}
