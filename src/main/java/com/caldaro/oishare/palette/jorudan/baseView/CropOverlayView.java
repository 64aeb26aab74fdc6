/*
 * Draws a resizable crop rectangle over an image and lets the user drag its sides and corners by
 * touch. The owner first passes in the rectangle through setCropOverlayRect. The view keeps that
 * object as the live crop area, records its width, height and diagonal as a baseline, and starts
 * drawing. setInitFinished(true) then turns on touch handling, and a CropTouchListener must be set
 * before any drag, because each move reads its slope and four corner points. A press picks a drag
 * mode from 60-pixel bands around the rectangle. Each move shifts the chosen edges by the finger's
 * delta and clamps them to the listener's corners and to a minimum size. On release the listener
 * is told the new size if it differs from the baseline, and a nonzero scale type keeps the
 * baseline's width-to-height ratio during drags.
 */
package com.caldaro.oishare.palette.jorudan.baseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppLogger;

import com.caldaro.oishare.R;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;

import geometry.GeometryUtil;

/**
 * The only constructor takes a Context and AttributeSet, so the view is made by layout inflation.
 * Crop coordinates are compared directly with touch positions and with the listener's corner
 * points, so all three must be in this view's pixel space.
 */
public class CropOverlayView extends View {
    //ドラッグ対象の辺・角
    private static final int STATE_TOP = 256;
    /**
     * Drag modes run clockwise from the top edge through each corner and side. Their values only
     * need to be distinct: they are compared with each other and passed out through onCropResized.
     */
    private static final int STATE_RIGHT_TOP = 257;
    private static final int STATE_RIGHT = 258;
    private static final int STATE_RIGHT_BOTTOM = 259;
    private static final int STATE_BOTTOM = 260;
    private static final int STATE_BOTTOM_LEFT = 261;
    private static final int STATE_LEFT = 262;
    private static final int STATE_LEFT_TOP = 263;
    /**
     * Chosen when a press lands in the interior, more than 60 pixels inside every edge. Such a
     * press is not claimed, so no move of that gesture reaches the drag switch.
     */
    private static final int STATE_OUT_OF_CONTROL = 264;

    /**
     * Turned on by the first setCropOverlayRect call and never turned off. Until then onDraw
     * paints nothing, so the empty default rect is never shown.
     */
    private boolean cropInitialized = false;
    /**
     * One semi-transparent white, 5-pixel stroke paint is shared by the outline, the thirds grid
     * and the guide grid, so changing it restyles all of them.
     */
    private Paint linePaint;
    private Paint shadePaint;
    private Paint bitmapPaint;
    /**
     * Decoded once at construction. The top-left bitmap's width sets both cornerOffset and
     * minCornerGap, so all four images are expected to share one size.
     */
    private Bitmap cornerTopLeft;
    private Bitmap cornerTopRight;
    private Bitmap cornerBottomLeft;
    private Bitmap cornerBottomRight;
    /**
     * How far each handle image overhangs its crop corner. This default is replaced in
     * initResources by cornerOffsetFor of the handle width.
     */
    private int cornerOffset = 5;
    /**
     * Smallest width and height a drag may leave. This default is replaced in initResources by
     * twice the handle width, so a 40-pixel handle gives 80.
     */
    private int minCornerGap = 10;
    /**
     * Holds one STATE_ value and is set on each press. With the aspect lock on, the first move
     * rewrites a side mode to a corner mode, and that rewritten value is what onCropResized
     * receives.
     */
    private int dragMode;
    /**
     * 0 means free resizing. Any other value makes dragCropEdge keep the ratio returned by
     * getAspect.
     */
    private int scaleType = 0;
    /**
     * Baseline size from the last setCropOverlayRect call. Drags never update it, so getAspect
     * keeps the original ratio and notifyCropChanged always compares against this size.
     */
    private float cropWidth = 0f;
    private float cropHeight = 0f;
    /**
     * Baseline diagonal length; for example, a 300 by 400 rect gives 500.
     */
    private float diagonal = 0f;

    /**
     * Live crop area in view pixels. After setCropOverlayRect it is the caller's own RectF object,
     * so drags change the caller's rect as well.
     */
    private RectF cropRect = new RectF();
    //タッチ位置
    private PointF touchPoint = new PointF();
    //タッチ座標がcropエリア近辺にある場合は true
    private boolean touchActive = false;
    //TODO 初期化後のフラグの管理方法が適切かはわからないが、
    //Activity側のviewの初期化がされたどうかのタイミングを取得、
    //イベント発生時にViewが初期化されているかのチェックが必要。
    //iniFinshedがtrueの時だけタッチイベント処理をする
    private boolean initFinished = false;
    //平行の線を表示するフラグ
    private boolean showAdjustLine = false;

    //タッチ系のイベントを処理
    private TrimmeActivity.CropTouchListener touchListener = null;

    /**
     * Paints and handle bitmaps are all built here, so they exist before the first draw or touch
     * event.
     */
    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    /**
     * Builds the three paints and the four handle bitmaps, then derives the handle overhang and
     * minimum crop size from the top-left bitmap's width.
     */
    private void initResources() {
        //init完了前にこのクラスの制御をさせない
        initFinished = false;
        shadePaint = new Paint();
        // Black at alpha 100 of 255, about 39 percent opaque, so the image outside the crop stays
        // visible but dimmed.
        shadePaint.setColor(Color.argb(100,0,0,0));
        shadePaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        linePaint = new Paint();
        // Alpha 0xAA is 170 of 255, so the white lines let the image show through a little.
        int semiTransparentWhite = 0xAAFFFFFF;
        linePaint.setColor(semiTransparentWhite);
        linePaint.setStrokeWidth(5);
        linePaint.setStyle(Paint.Style.STROKE);

        //リソースからコーナーハンドル用のイメージを読み込み
        cornerTopLeft = BitmapFactory.decodeResource(getResources(), R.drawable.corner_left_top);
        cornerTopRight = BitmapFactory.decodeResource(getResources(), R.drawable.corner_right_top);
        cornerBottomLeft = BitmapFactory.decodeResource(getResources(), R.drawable.corner_left_bottom);
        cornerBottomRight = BitmapFactory.decodeResource(getResources(), R.drawable.corner_right_bottom);
        //初期値を設定(init前にtouchイベントが発生することは無いはずだが、、、、)
        cornerOffset = cornerOffsetFor( cornerTopLeft.getWidth() );
        // Twice the handle width. At that minimum the two handles on one edge still leave a gap of
        // twice cornerOffset between them; for example, a width of 30 gives 60.
        minCornerGap = cornerTopLeft.getWidth() * 2;

        // Every new view starts in free-resize mode until the owner calls setScaleType.
        scaleType = 0;
    }



    //コーナーハンドルの画像サイズと位置調整の計算値
    private int cornerOffsetFor(int width) {
        // Only the five listed handle widths have an offset. Any other width gives 0, which places
        // each handle flush inside its corner with no overhang.
        int offset = 0;
        switch (width) {
            case 60:
                offset = 8;
                break;
            case 40:
                offset = 6;
                break;
            case 30:
                offset = 5;
                break;
            case 20:
                offset = 4;
                break;
            case 15:
                offset = 2;
                break;
        }
        return offset;
    }

    //cropRect(=画像の座標)が変る度に再描画
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw can run before the owner supplies a rect, so nothing is drawn until
        // initCropWindow has run.
        if (!cropInitialized) return;

        //画像以外の領域を黒で塗りつぶし
        drawOutsideShade(canvas);
        //3分割の線を表示
        drawThirdsGrid(canvas);
        // The guide grid is drawn on top of the thirds grid. With both on there is a line at every
        // sixth: the thirds grid gives 2/6 and 4/6, and the guide grid adds 1/6, 3/6 and 5/6.
        if(showAdjustLine){
            drawGuideGrid(canvas);
        }
        //コーナーハンドルを表示
        drawCornerHandles(canvas);
    }



    /**
     * Records the new rect's size as the baseline used by every later aspect lock and change
     * check. For example, a rect from (100,100) to (500,400) gives width 400, height 300, aspect
     * about 1.33 and diagonal 500.
     */
    private void initCropWindow(RectF rect) {
        if (!cropInitialized)cropInitialized = true;
        cropWidth = rect.right - rect.left;
        cropHeight = rect.bottom - rect.top;
        diagonal = (float) Math.sqrt(cropWidth * cropWidth + cropHeight * cropHeight);
        AppLogger.debug("View", " &&&initCropWindow&&& aspect="+getAspect());
        // Requests a redraw so the new rect and its handles appear at once, without waiting for a
        // touch.
        invalidate();
    }

    /**
     * 画像以外の領域を塗りつぶし
     */
    private void drawOutsideShade(Canvas canvas) {
        //上
        canvas.drawRect(0, 0, getWidth(), cropRect.top, shadePaint);
        //左
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        //右
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, shadePaint);
        //下
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), shadePaint);
    }

    /**
     * Draw 3x3 grid over image area.
     */
    private void drawThirdsGrid(Canvas canvas) {
        //外枠を描画
        canvas.drawRect(cropRect, linePaint);

        //縦の3分割線
        float cropXWidth = cropRect.right - cropRect.left;
        // One third of the width. For example, left 100 and right 400 give a unit of 100, so the
        // vertical lines fall at 200 and 300.
        float lineXUnit = cropXWidth / (float) 3;
        float lineVLeft = cropRect.left + lineXUnit;
        canvas.drawLine(lineVLeft, cropRect.top, lineVLeft, cropRect.bottom, linePaint);
        float lineVRight = cropRect.right - lineXUnit;
        canvas.drawLine(lineVRight, cropRect.top, lineVRight, cropRect.bottom, linePaint);

        //横の3分割線
        float cropYHeight = cropRect.bottom - cropRect.top;
        // Same split for the height, measured from the top down and from the bottom up.
        float lineYUnit = cropYHeight / (float) 3;
        float lineHTop = cropRect.top + lineYUnit;
        canvas.drawLine(cropRect.left, lineHTop, cropRect.right, lineHTop, linePaint);
        float lineHBottom = cropRect.bottom - lineYUnit;
        canvas.drawLine(cropRect.left, lineHBottom, cropRect.right, lineHBottom, linePaint);

    }

    /**
     * Draw 6x6 grid over image area.
     */
    private void drawGuideGrid(Canvas canvas) {
        //縦の6分割線
        float cropXWidth = cropRect.right - cropRect.left;
        // One sixth of the width. With left 0 and right 600 the lines fall at 100, 500 and the
        // centre 300, while the thirds grid has already drawn 200 and 400.
        float lineXUnit = cropXWidth / (float) 6;
        float lineVLeft = cropRect.left + lineXUnit;
        canvas.drawLine(lineVLeft, cropRect.top, lineVLeft, cropRect.bottom, linePaint);
        float lineVRight = cropRect.right - lineXUnit;
        canvas.drawLine(lineVRight, cropRect.top, lineVRight, cropRect.bottom, linePaint);
        // Three sixths from the left is the centre line, which the thirds grid does not draw.
        float lineVLeftSecond = cropRect.left + 3 * lineXUnit;
        canvas.drawLine(lineVLeftSecond, cropRect.top, lineVLeftSecond, cropRect.bottom, linePaint);

        //横の6分割線
        float cropYHeight = cropRect.bottom - cropRect.top;
        // One sixth of the height, giving lines one unit from the top, one unit from the bottom
        // and at the centre.
        float lineYUnit = cropYHeight / (float) 6;
        float lineHTop = cropRect.top + lineYUnit;
        canvas.drawLine(cropRect.left, lineHTop, cropRect.right, lineHTop, linePaint);
        float lineHBottom = cropRect.bottom - lineYUnit;
        canvas.drawLine(cropRect.left, lineHBottom, cropRect.right, lineHBottom, linePaint);
        float lineHTopSecond = cropRect.top + 3 * lineYUnit;
        canvas.drawLine(cropRect.left, lineHTopSecond, cropRect.right, lineHTopSecond, linePaint);

    }

    /**
     * Draw corner graphics.
     */
    private void drawCornerHandles(Canvas canvas) {
        // The top-left bitmap starts cornerOffset up and left of the corner. The right-hand
        // bitmaps are shifted left by their own width, so they end cornerOffset past the right
        // edge.
        canvas.drawBitmap(cornerTopLeft, cropRect.left - cornerOffset, cropRect.top - cornerOffset, bitmapPaint);
        canvas.drawBitmap(cornerTopRight, cropRect.right - cornerTopRight.getWidth() + cornerOffset,
                cropRect.top - cornerOffset, bitmapPaint);
        // Bottom handles are lifted by a bitmap height, so their lower edge ends cornerOffset
        // below the crop's bottom edge.
        canvas.drawBitmap(cornerBottomLeft, cropRect.left - cornerOffset,
                cropRect.bottom - cornerBottomLeft.getHeight() + cornerOffset, bitmapPaint);
        canvas.drawBitmap(cornerBottomRight, cropRect.right - cornerBottomRight.getWidth() + cornerOffset,
                cropRect.bottom - cornerBottomLeft.getHeight() + cornerOffset, bitmapPaint);
    }

    /**
     * Gate for onTouchEvent. Until the owner passes true, every touch is consumed with no effect.
     */
    public void setInitFinished(boolean finished){
        initFinished = finished;
    }

    public void setShowAjustLine(boolean show){
        showAdjustLine = show;
        // Redraws at once so the guide grid appears or disappears without waiting for a drag.
        invalidate();
    }

    public int getScaleType(){
        return scaleType;
    }

    public void setScaleType(int scaleType){
        // Takes effect from the next move event. No redraw is needed, because the lock only
        // changes how drags are computed.
        this.scaleType = scaleType;
    }
    /**
     * view全体のタッチを検出する。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!initFinished){
            // Returning true before setup consumes the event, so it is not passed on to parent
            // views, even though nothing happens here.
            return true;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Returning false on a down means Android sends no later events of that gesture to
                // this view. A press in the interior therefore leaves the whole gesture to other
                // views.
                touchActive = selectDragMode(event);
                return touchActive;
            case MotionEvent.ACTION_MOVE:
                // touchActive stays false after an unclaimed press, so stray moves change nothing.
                if(touchActive){
                    dragCropEdge(event);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                // A release reports the final size once and ends the drag, so the next gesture
                // needs a fresh press.
                if(touchActive){
                    notifyCropChanged(event);
                    touchActive = false;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                // A cancel is handled like a release, so the listener still learns the size
                // reached so far.
                if (touchActive) {
                    notifyCropChanged(event);
                    touchActive = false;
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    //タッチしたposのcroprect座標からタッチすべきorsメージを判断
    private boolean selectDragMode(MotionEvent event){
        // Tests the press against 60-pixel bands inside each edge, with no outer limit, so a press
        // anywhere beyond an edge also counts. For example, for a rect from (100,100) to
        // (500,400), (300,120) picks the top edge, (600,50) the right-top corner and (300,250)
        // misses.
        boolean hit = true;
        float x = event.getX();
        float y = event.getY();

        // A side needs the press between the two corner bands, so a press within 60 pixels of a
        // corner on both axes picks the corner. If the rect is under 120 pixels in one dimension
        // the bands overlap and the first matching test wins.
        if(x > cropRect.left + 60 && x< cropRect.right - 60 && y <= cropRect.top + 60){
            dragMode = STATE_TOP;
        }else if(x >= cropRect.right - 60 && y <= cropRect.top + 60){
            dragMode = STATE_RIGHT_TOP;
        }else if(x >= cropRect.right - 60 && y > cropRect.top + 60&& y < cropRect.bottom -60){
            dragMode = STATE_RIGHT;
        }else if(x >= cropRect.right - 60 && y >= cropRect.bottom - 60){
            dragMode = STATE_RIGHT_BOTTOM;
        }else if(x > cropRect.left + 60 && x< cropRect.right - 60 && y >= cropRect.bottom -60){
            dragMode = STATE_BOTTOM;
        }else if(x <= cropRect.left + 60&& y >= cropRect.bottom -60){
            dragMode = STATE_BOTTOM_LEFT;
        }else if(x <= cropRect.left + 60&& y > cropRect.top + 60&& y < cropRect.bottom -60){
            dragMode = STATE_LEFT;
        }else if(x <= cropRect.left + 60&& y <= cropRect.top + 60){
            dragMode = STATE_LEFT_TOP;
        }else{
            dragMode = STATE_OUT_OF_CONTROL;
            hit = false;
        }
        if(hit){
            // The press point becomes the origin for the first move's delta. On a miss touchPoint
            // keeps its old value.
            touchPoint.set(x, y);
        }
        return hit;
    }

    //タッチしたリージョン範囲に、ドラッグする力を加える。（通常slopeの場合だとcroprectの辺と渡された座標が交わらない場合の算出ロジック）
    private void dragCropEdge(MotionEvent event){
        // Deltas are measured from the previous event, not from the press, because touchPoint is
        // reset at the end of every move.
        float x = event.getX();
        float y = event.getY();
        // The listener must already be set, since its slope is read here unconditionally. Slope 0
        // treats its four corners as a box with straight sides. A positive or negative slope uses
        // GeometryUtil.intersection of pairs of its corner points with lines through the crop's
        // edges.
        float slope = touchListener.getSlope();

        //タッチ中の変化量
        float dx = x - touchPoint.x;
        float dy = y - touchPoint.y;

        //アスペクト比固定時は辺のドラッグを角のドラッグに置き換える
        if(scaleType != 0) {
            // The rewrite stays in dragMode for the rest of the gesture. For example, a top-edge
            // press becomes a right-top drag from the first move on, and that corner mode is later
            // passed to onCropResized.
            switch (dragMode) {
                case STATE_TOP:
                    dragMode = STATE_RIGHT_TOP;
                    break;
                case STATE_RIGHT:
                    dragMode = STATE_RIGHT_BOTTOM;
                    break;
                case STATE_BOTTOM:
                    dragMode = STATE_RIGHT_BOTTOM;
                    break;
                case STATE_LEFT:
                    dragMode = STATE_BOTTOM_LEFT;
                    break;
                default:
                    break;
            }
        }

        switch (dragMode) {
            case STATE_OUT_OF_CONTROL:
                //ここはここの上で弾いているので、不要
                break;
            case STATE_TOP:
                // Minimum height is checked before the bounds. When it applies, the break skips
                // the bounds clamp for this move.
                cropRect.top += dy;
                if (cropRect.bottom - cropRect.top <= minCornerGap) {
                    cropRect.top = cropRect.bottom - minCornerGap;
                    break;
                }
                //overCropCheck
                if(slope == 0){
                    // With slope 0 the top may not rise above the listener's top-left y.
                    if (touchListener.topLeft.y >= cropRect.top) {
                        cropRect.top = touchListener.topLeft.y;
                    }
                } else if (slope > 0) {
                    // The limit is the larger y of two points: one from the topLeft-topRight pair
                    // against the crop's right vertical, one from the topLeft-bottomLeft pair
                    // against its left vertical. Taking the larger y keeps the top at or below
                    // both.
                    PointF perpendicularPointOfright = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    PointF perpendicularPointOfleft = GeometryUtil.intersection(touchListener.topLeft, touchListener.bottomLeft, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    float startTY = Math.max(perpendicularPointOfright.y, perpendicularPointOfleft.y);
                    if (startTY >= cropRect.top) {
                        cropRect.top = startTY;
                    }
                } else {
                    // The mirror case uses the topLeft-topRight pair against the left vertical and
                    // the topRight-bottomRight pair against the right vertical. The larger y again
                    // limits the top.
                    PointF perpendicularPointOfleft = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    PointF perpendicularPointOfright = GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    float startTY = Math.max(perpendicularPointOfleft.y, perpendicularPointOfright.y);
                    if (startTY >= cropRect.top) {
                        cropRect.top = startTY;
                    }
                }
                break;
            case STATE_RIGHT_TOP:
                if (scaleType != 0) {
                    float aspect = getAspect();
                    AppLogger.debugIfLoggable("View", " &&&&&& aspect="+getAspect());
                    // The larger delta drives and the other follows at the baseline ratio, negated
                    // because growing right is positive x while growing up is negative y. For
                    // example, aspect 2 with dx 20 and dy 3 gives dy -10, so width grows by 20 and
                    // height by 10.
                    if(Math.abs(dx)>=Math.abs(dy)){
                        dy = dx/aspect * -1;
                    }else{
                        dx = dy* aspect * -1;
                    }
                }

                //タッチ座標とクロップエリアの上辺・右辺で交点を求める場合＝タッチ座標の方が右上にある＝クロップエリアを拡張させる場合
                cropRect.right = cropRect.right + dx;
                cropRect.top = cropRect.top + dy;
                //overCropCheck
                if(slope == 0){
                    // Each clamp on one edge recomputes the corner's other edge from the aspect,
                    // so the ratio survives the clamp. For example, aspect 2, left 100, bottom 400
                    // and top clamped to 250 give right 400.
                    if(touchListener.topLeft.y >= cropRect.top){
                        cropRect.top = touchListener.topLeft.y;
                        if(scaleType != 0){
                            cropRect.right = cropRect.left + getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                    // The top is clamped first and the right second. With the lock on, the right
                    // clamp can move the top again, so the right limit decides the final top.
                    if(touchListener.topRight.x <= cropRect.right){
                        cropRect.right = touchListener.topRight.x;
                        if(scaleType != 0){
                            cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left)/getAspect();
                        }
                    }
                }else if(slope > 0){
                    //左上点・左下点から右辺にたいしての垂線座標・上辺んい対する垂線座標それぞれと上辺・右辺の座標とでクロップエリアより外にあるかどうかの判定
                    PointF perpendicularPointOfRight = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    PointF perpendicularPointOfTop = GeometryUtil.intersection(touchListener.topLeft, touchListener.bottomLeft, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    // The right limit is the smaller x of the topRight-bottomRight pair against
                    // the crop's bottom line and the point on the right vertical, so the right
                    // edge stays left of both.
                    float leftBottomStartPointX = Math.min(GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.left, cropRect.bottom), new PointF(cropRect.right, cropRect.bottom)).x, perpendicularPointOfRight.x);
                    // The larger y of the left-vertical and right-vertical points limits the top.
                    float bottomStartPointY = Math.max(perpendicularPointOfTop.y, perpendicularPointOfRight.y);
                    if(leftBottomStartPointX <= cropRect.right){
                        cropRect.right = leftBottomStartPointX;
                        if(scaleType != 0){
                            cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left)/getAspect();
                        }
                    }
                    if(bottomStartPointY >= cropRect.top){
                        cropRect.top = bottomStartPointY;
                        if(scaleType != 0){
                            cropRect.right = cropRect.left + getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                }else{
                    //上辺・右辺から左辺・下辺に対しての垂線座標と左辺・下辺それぞれの座標と左辺・上辺の判定
                    PointF perpendicularPointOfTop = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    PointF perpendicularPointOfRight = GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.left, cropRect.top));
                    PointF perpendicularPointOfLeft = GeometryUtil.intersection(touchListener.bottomRight, touchListener.bottomLeft, new PointF(cropRect.right, cropRect.bottom), new PointF(cropRect.left, cropRect.bottom));
                    // The right limit is the smaller x of two points: the topRight-bottomRight
                    // pair against the crop's top line, and the bottomRight-bottomLeft pair
                    // against its bottom line.
                    float rightStartPointX = Math.min(perpendicularPointOfRight.x, perpendicularPointOfLeft.x);
                    if(cropRect.right >= rightStartPointX){
                        cropRect.right = rightStartPointX;
                        if(scaleType != 0){
                            cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left)/getAspect();
                        }
                    }
                    // The top limit is the larger y of the top-line point and the topLeft-topRight
                    // pair against the left vertical.
                    float topStartPointY =Math.max(perpendicularPointOfRight.y, perpendicularPointOfTop.y);
                    if(cropRect.top <= topStartPointY){
                        cropRect.top = topStartPointY;
                        if(scaleType != 0){
                            cropRect.right = cropRect.left + getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                }
                //hight ミニマムチェック
                if(cropRect.bottom - cropRect.top <= minCornerGap){
                    // Minimum size is applied after the bounds clamps. If the bounds leave less
                    // than minCornerGap, the minimum is enforced even past them.
                    cropRect.top = cropRect.bottom - minCornerGap;
                    if(scaleType != 0){
                        cropRect.right = cropRect.left + getAspect() * (cropRect.bottom - cropRect.top);
                    }
                }
                //Width　ミニマムチェック
                if(cropRect.right - cropRect.left <= minCornerGap){
                    // Width minimum comes last. With the lock on it recomputes the top from the
                    // new width.
                    cropRect.right = cropRect.left + minCornerGap;
                    if (scaleType != 0) {
                        cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left)/getAspect();
                    }
                }

                break;
            case STATE_RIGHT:
                // Same pattern as the top edge: minimum width first, and the bounds clamp only
                // when the minimum did not apply.
                cropRect.right += dx;
                if (cropRect.right - cropRect.left <= minCornerGap) {
                    cropRect.right = cropRect.left + minCornerGap;
                    break;
                }
                //overCropCheck
                if(slope == 0){
                    // With slope 0 the right edge may not pass the listener's top-right x.
                    if (touchListener.topRight.x <= cropRect.right) {
                        cropRect.right = touchListener.topRight.x;
                    }
                } else if (slope > 0) {
                    //左上点・左下点から左辺・下辺に対する垂線座標と右辺、下辺のそれぞれの座とクロップエリアの関係性判定
                    PointF perpendicularPointOftop = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.right, cropRect.top));
                    PointF perpendicularPointOfbottom = GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.left, cropRect.bottom), new PointF(cropRect.right, cropRect.bottom));
                    float startRX = Math.min(perpendicularPointOfbottom.x, perpendicularPointOftop.x);
                    if(cropRect.right >= startRX){
                        cropRect.right = startRX;
                    }
                } else {
                    //左辺・右辺から各辺に対しての垂線座標と右辺の開始位置座標と右辺、それぞれの辺でクロップエリアの関係性判定
                    PointF perpendicularPointOftop = GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.right, cropRect.top));
                    PointF perpendicularPointOfbottom = GeometryUtil.intersection(touchListener.bottomRight, touchListener.bottomLeft, new PointF(cropRect.left, cropRect.bottom), new PointF(cropRect.right, cropRect.bottom));
                    float startRX = Math.min(perpendicularPointOftop.x, perpendicularPointOfbottom.x);
                    if (cropRect.right >= startRX) {
                        cropRect.right = startRX;
                    }
                }
                break;
            case STATE_RIGHT_BOTTOM:
                if (scaleType != 0) {
                    float aspect = getAspect();
                    AppLogger.debugIfLoggable("View", " &&&&&& aspect="+getAspect());
                    if(Math.abs(dx)>=Math.abs(dy)){
                        // No negation here, because growing right and growing down are both
                        // positive. For example, aspect 1.5 with dx 30 driving gives dy 20.
                        dy = dx / aspect;
                    }else{
                        dx = dy * aspect;
                    }

                }
                cropRect.right += dx;
                cropRect.bottom += dy;
                if(slope == 0){
                    // With slope 0, right is capped by topRight.x and bottom by bottomRight.y.
                    // With the lock on, each clamp recomputes the other edge from the fixed left
                    // and top.
                    if(touchListener.topRight.x <= cropRect.right){
                        cropRect.right = touchListener.topRight.x;
                        if (scaleType != 0) {
                            cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / getAspect();
                        }
                    }
                    if(touchListener.bottomRight.y <= cropRect.bottom){
                        cropRect.bottom = touchListener.bottomRight.y;
                        if (scaleType != 0) {
                            cropRect.right = cropRect.left + getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                }else if(slope > 0){
                    //左辺・上辺から各辺に対する垂線座標と右辺、下辺それぞれの座標からクロップエリアとの関り方判定
                    PointF perpendicularPointOfRightBottom = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.bottomRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    PointF perpendicularPointOfRightTop = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.right, cropRect.top));
                    PointF perpendicularPointOfBottomRight = GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.left, cropRect.bottom), new PointF(cropRect.right, cropRect.bottom));
                    // The right limit is the smaller x of the topRight-bottomRight pair on the
                    // bottom line and the topLeft-topRight pair on the top line.
                    float min = Math.min(perpendicularPointOfBottomRight.x, perpendicularPointOfRightTop.x);
                    if(min <= cropRect.right){
                        cropRect.right = min;
                        if (scaleType != 0) {
                            cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / getAspect();
                        }
                    }
                    // The bottom limit is the smaller y of the topRight-bottomRight point and the
                    // bottomLeft-bottomRight pair on the left vertical.
                    float min2 = Math.min(perpendicularPointOfBottomRight.y, perpendicularPointOfRightBottom.y);
                    if(cropRect.bottom >= min2){
                        cropRect.bottom = min2;
                        if (scaleType != 0) {
                            cropRect.right = cropRect.left + getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                }else{
                    PointF bottomRightPointY = GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.right, cropRect.top));
                    PointF rightBottomPointX = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.topLeft, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    PointF rightBottomPointY = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.bottomRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    // The right limit is the smaller x of the bottomLeft-bottomRight pair on the
                    // right vertical and the topRight-bottomRight pair on the top line.
                    float min = Math.min(rightBottomPointY.x, bottomRightPointY.x);
                    if(cropRect.right >= min){
                        cropRect.right = min;
                        if (scaleType != 0) {
                            cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / getAspect();
                        }
                    }
                    // The bottom limit is the smaller y of the bottomLeft-topLeft pair on the left
                    // vertical and the right-vertical point.
                    float min2 = Math.min(rightBottomPointX.y, rightBottomPointY.y);
                    if(cropRect.bottom >= min2){
                        cropRect.bottom = min2;
                        if (scaleType != 0) {
                            cropRect.right = cropRect.left + getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                }
                // Left and top stay fixed for this corner, so the minimum is met by moving right
                // and bottom outward.
                if (cropRect.right - cropRect.left <= minCornerGap) {
                    cropRect.right = cropRect.left + minCornerGap;
                    if (scaleType != 0) {
                        cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / getAspect();
                    }
                }
                if (cropRect.bottom - cropRect.top <= minCornerGap) {
                    // With the lock on, the width is then recomputed from the new height, so the
                    // height minimum decides the final size.
                    cropRect.bottom = cropRect.top + minCornerGap;
                    if (scaleType != 0) {
                        cropRect.right = cropRect.left + getAspect() * (cropRect.bottom - cropRect.top);
                    }
                }
                break;
            case STATE_BOTTOM:
                // Same pattern as the top edge: minimum height first, and the bounds clamp only
                // when the minimum did not apply.
                cropRect.bottom += dy;
                if (cropRect.bottom - cropRect.top <= minCornerGap) {
                    cropRect.bottom = cropRect.top + minCornerGap;
                    break;
                }
                //overCropCheck
                if(slope == 0){
                    // With slope 0 the bottom may not pass the listener's bottom-right y.
                    if (touchListener.bottomRight.y <= cropRect.bottom) {
                        cropRect.bottom = touchListener.bottomRight.y;
                    }
                } else if (slope > 0) {
                    //右辺・上辺からそれぞれ左下点に対する右辺・下辺に対する垂線座標からクロップエリアとの関係性判定
                    PointF perpendicularPointOfleft = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.bottomRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    PointF perpendicularPointOfright = GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    // The smaller y of the two points keeps the bottom edge above both sides it is
                    // tested against.
                    float startBY = Math.min(perpendicularPointOfleft.y, perpendicularPointOfright.y);
                    if(cropRect.bottom >= startBY){
                        cropRect.bottom = startBY;
                    }
                } else {
                    //右辺・上辺からそれぞれ左下点に対する左辺・下辺に対する垂線座標からクロップエリアとの関係性判定
                    PointF perpendicularPointOfleft = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.topLeft, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    PointF perpendicularPointOfright = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.bottomRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    // The mirror case pairs bottomLeft-topLeft with the left vertical and
                    // bottomLeft-bottomRight with the right vertical, again keeping the smaller y.
                    float startBY = Math.min(perpendicularPointOfleft.y, perpendicularPointOfright.y);
                    if (cropRect.bottom >= startBY) {
                        cropRect.bottom = startBY;
                    }
                }
                break;
            case STATE_BOTTOM_LEFT:
                if (scaleType != 0) {
                    float aspect = getAspect();
                    AppLogger.debugIfLoggable("View", " &&&&&& aspect="+getAspect());
                    if(Math.abs(dx)>=Math.abs(dy)){
                        // Negated because growing means left moves in negative x while bottom
                        // moves in positive y. For example, aspect 2 with dx -20 driving gives dy
                        // 10.
                        dy = dx/aspect * -1;
                    }else{
                        dx = dy* aspect * -1;
                    }
                }
                cropRect.left = cropRect.left + dx;
                cropRect.bottom = cropRect.bottom + dy;
                if(slope == 0){
                    // With slope 0, left is capped by topLeft.x and bottom by bottomLeft.y. With
                    // the lock on, right and top stay fixed and the other edge follows.
                    if(touchListener.topLeft.x >= cropRect.left){
                        cropRect.left = touchListener.topLeft.x;
                        if (scaleType != 0) {
                            cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / getAspect();
                        }
                    }
                    if(touchListener.bottomLeft.y <= cropRect.bottom){
                        cropRect.bottom = touchListener.bottomLeft.y;
                        if (scaleType != 0) {
                            cropRect.left = cropRect.right - getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                }else if(slope > 0){
                    //左上点・右上点からそれぞれ上辺、右辺に対する垂線座標からクロップエリアとの関係性判定
                    PointF perpendicularPointOfBottom = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.bottomRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    PointF perpendicularPointOfLeft = GeometryUtil.intersection(touchListener.topLeft, touchListener.bottomLeft, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.right, cropRect.top));
                    PointF perpendicularPointOfRight = GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    // The left limit is the larger x of the topLeft-bottomLeft pair on the top
                    // line and the bottomLeft-bottomRight pair on the left vertical.
                    float max = Math.max(perpendicularPointOfLeft.x, perpendicularPointOfBottom.x);
                    if(cropRect.left <= max){
                        cropRect.left = max;
                        if (scaleType != 0) {
                            cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / getAspect();

                        }
                    }
                    // The bottom limit is the smaller y of that left-vertical point and the
                    // topRight-bottomRight pair on the right vertical.
                    float min = Math.min(perpendicularPointOfBottom.y, perpendicularPointOfRight.y);
                    if(cropRect.bottom >= min){
                        cropRect.bottom = min;
                        if (scaleType != 0) {
                            cropRect.left = cropRect.right - getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                }else{
                    PointF leftBottomX = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.right, cropRect.top));
                    PointF bottomLeftY = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.topLeft, new PointF(cropRect.left, cropRect.bottom), new PointF(cropRect.right, cropRect.bottom));
                    PointF leftBottomY = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.bottomRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    // The left limit is the larger x of the topLeft-topRight pair on the top line
                    // and the bottomLeft-topLeft pair on the bottom line.
                    float max = Math.max(leftBottomX.x, bottomLeftY.x);
                    if(cropRect.left <= max){
                        cropRect.left = max;
                        if (scaleType != 0) {
                            cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / getAspect();

                        }
                    }
                    // The bottom limit is the smaller y of the bottom-line point and the
                    // bottomLeft-bottomRight pair on the right vertical.
                    float min = Math.min(bottomLeftY.y, leftBottomY.y);
                    if(cropRect.bottom >= min){
                        cropRect.bottom = min;
                        if (scaleType != 0) {
                            cropRect.left = cropRect.right - getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                }

                //min size Check
                if (cropRect.right - cropRect.left <= minCornerGap) {
                    // Right is the fixed edge for this corner, so the minimum width pulls left
                    // back.
                    cropRect.left = cropRect.right - minCornerGap;
                    if (scaleType != 0) {
                        cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / getAspect();
                    }
                }
                if (cropRect.bottom - cropRect.top <= minCornerGap) {
                    // Top is fixed, so the minimum height pushes bottom down. With the lock on,
                    // left follows.
                    cropRect.bottom = cropRect.top + minCornerGap;
                    if (scaleType != 0) {
                        cropRect.left = cropRect.right - getAspect() *(cropRect.bottom - cropRect.top);
                    }
                }

                break;
            case STATE_LEFT:
                // Same pattern as the other sides: minimum width first, and the bounds clamp only
                // when the minimum did not apply.
                cropRect.left += dx;
                if (cropRect.right - cropRect.left <= minCornerGap) {
                    cropRect.left = cropRect.right - minCornerGap;
                    break;
                }
                //overCropCheck
                if(slope == 0){
                    // With slope 0 the left edge may not pass the listener's top-left x.
                    if (touchListener.topLeft.x >= cropRect.left) {
                        cropRect.left = touchListener.topLeft.x;
                    }
                } else if(slope > 0) {
                    //左下点・右下点からそれぞれ上辺、左辺に対する垂線座標からクロップエリアとの関係性判定
                    PointF perpendicularPointOfTop = GeometryUtil.intersection(touchListener.topLeft, touchListener.bottomLeft, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.right, cropRect.top));
                    PointF perpendicularPointOfBottom = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.bottomRight, new PointF(cropRect.left, cropRect.bottom), new PointF(cropRect.right, cropRect.bottom));
                    // The larger x of the two points keeps the left edge right of both sides it is
                    // tested against.
                    float startLX = Math.max(perpendicularPointOfTop.x, perpendicularPointOfBottom.x);
                    if(cropRect.left <= startLX){
                        cropRect.left = startLX;
                    }
                } else {
                    //右下点・左下点からそれぞれ上辺、右辺に対する垂線座標からクロップエリアとの関係性判定
                    PointF perpendicularPointOfTop = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.right, cropRect.top));
                    PointF perpendicularPointOfBottom = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.topLeft, new PointF(cropRect.left, cropRect.bottom), new PointF(cropRect.right, cropRect.bottom));
                    // The mirror case pairs topLeft-topRight with the top line and
                    // bottomLeft-topLeft with the bottom line, again keeping the larger x.
                    float startLX = Math.max(perpendicularPointOfTop.x, perpendicularPointOfBottom.x);
                    if (cropRect.left <= startLX) {
                        cropRect.left = startLX;
                    }
                }
                break;
            case STATE_LEFT_TOP:
                if (scaleType != 0) {
                    float aspect = getAspect();
                    AppLogger.debugIfLoggable("View", " &&&&&& aspect="+getAspect());
                    // No negation, because moving left and moving up are both negative. For
                    // example, aspect 2 with dy -15 driving gives dx -30.
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        //dx/aspect = dy
                        dy = dx / aspect;
                    } else {
                        //dy*aspect = dx
                        dx = dy * aspect;
                    }
                }
                cropRect.left = cropRect.left + dx;
                cropRect.top = cropRect.top + dy;
                if(slope == 0){
                    // With slope 0 both edges are checked against the same top-left corner point.
                    // With the lock on, right and bottom stay fixed.
                    if (touchListener.topLeft.x >= cropRect.left) {
                        cropRect.left = touchListener.topLeft.x;
                        if (scaleType != 0) {
                            cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left) / getAspect();
                        }
                    }
                    if (cropRect.top <= touchListener.topLeft.y) {
                        cropRect.top = touchListener.topLeft.y;
                        if (scaleType != 0) {
                            cropRect.left = cropRect.right - getAspect() *(cropRect.bottom - cropRect.top);
                        }
                    }
                }else if(slope > 0){
                    //左上点からそれぞれ左辺、上辺に対する右辺、下辺に対する垂線座標からクロップエリアとの関係性判定
                    PointF perpendicularPointOfRightTop = GeometryUtil.intersection(touchListener.topLeft, touchListener.bottomLeft, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.right, cropRect.top));
                    PointF perpendicularPointOfTopLeft = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.bottomRight, new PointF(cropRect.left, cropRect.bottom), new PointF(cropRect.right, cropRect.bottom));
                    PointF perpendicularPointOfBottomLeft = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    // The left limit is the larger x of the bottomLeft-bottomRight pair on the
                    // bottom line and the topLeft-bottomLeft pair on the top line.
                    float max = Math.max(perpendicularPointOfTopLeft.x, perpendicularPointOfRightTop.x);
                    if(cropRect.left <= max){
                        cropRect.left = max;
                        if (scaleType != 0) {
                            cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left) / getAspect();
                        }

                    }
                    // The top limit is the larger y of the topLeft-topRight pair on the right
                    // vertical and the top-line point.
                    float max2 = Math.max(perpendicularPointOfBottomLeft.y, perpendicularPointOfRightTop.y);
                    if(max2 >= cropRect.top){
                        cropRect.top = max2;
                        if (scaleType != 0) {
                            cropRect.left = cropRect.right - getAspect() *(cropRect.bottom - cropRect.top);
                        }
                    }
                }else{
                    //左上点、右下点からそれぞれ上辺、右辺、左辺、下辺に対する垂線座標からクロップエリアとの関係性判定
                    PointF perpendicularPointOfRightTop = GeometryUtil.intersection(touchListener.topLeft, touchListener.topRight, new PointF(cropRect.left, cropRect.top), new PointF(cropRect.left, cropRect.bottom));
                    PointF perpendicularPointOfTopLeft = GeometryUtil.intersection(touchListener.bottomLeft, touchListener.topLeft, new PointF(cropRect.left, cropRect.bottom), new PointF(cropRect.right, cropRect.bottom));
                    PointF perpendicularPointOfBottomLeft = GeometryUtil.intersection(touchListener.topRight, touchListener.bottomRight, new PointF(cropRect.right, cropRect.top), new PointF(cropRect.right, cropRect.bottom));
                    // The left limit is the larger x of the topLeft-topRight pair on the left
                    // vertical and the bottomLeft-topLeft pair on the bottom line.
                    float max = Math.max(perpendicularPointOfRightTop.x, perpendicularPointOfTopLeft.x);
                    if(cropRect.left <= max){
                        cropRect.left = max;
                        if (scaleType != 0) {
                            cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left) / getAspect();
                        }
                    }
                    // The top limit is the larger y of the left-vertical point and the
                    // topRight-bottomRight pair on the right vertical.
                    float max2 = Math.max(perpendicularPointOfRightTop.y, perpendicularPointOfBottomLeft.y);
                    if(max2 >= cropRect.top){
                        cropRect.top = max2;
                        if (scaleType != 0) {
                            cropRect.left = cropRect.right - getAspect() * (cropRect.bottom - cropRect.top);
                        }
                    }
                }
                //min size Check
                if (cropRect.right - cropRect.left <= minCornerGap) {
                    // Right and bottom are fixed for this corner, so both minimums pull left and
                    // top back toward them.
                    cropRect.left = cropRect.right - minCornerGap;
                    if (scaleType != 0) {
                        cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left) / getAspect();
                    }
                }
                if (cropRect.bottom - cropRect.top <= minCornerGap) {
                    cropRect.top = cropRect.bottom - minCornerGap;
                    if (scaleType != 0) {
                        cropRect.left = cropRect.right - getAspect() *(cropRect.bottom - cropRect.top);
                    }
                }
                break;
        }
        // Redraws after every move, even one fully clamped back, so the handles always match
        // cropRect.
        invalidate();
        // Makes this event the origin for the next move's delta.
        touchPoint.set(x,y);
    }

    /**
     * rectの変更を伝える
     */
    private void notifyCropChanged(MotionEvent event){
        // Compares the current size with the baseline from setCropOverlayRect, not with the
        // previous release. Until the owner passes a new rect, every release that ends away from
        // the baseline reports again. An exact float match, such as a drag that returns to its
        // start, sends nothing.
        float newWidth = cropRect.right - cropRect.left;
        float newHeight = cropRect.bottom - cropRect.top;
        if(newWidth == cropWidth && newHeight == cropHeight){
            return;
        }else{
            // With no listener set, the change is dropped without error.
            if (touchListener != null) {
                // dragMode tells the listener which edge or corner moved; with the aspect lock on,
                // it is already rewritten to a corner.
                touchListener.onCropResized(newWidth, newHeight, dragMode);
            }
        }
    }

    /**
     * getters and setters
     */
    public int getMinCornerGap(){
        // Lets the owner keep its own crop sizes at or above the size a drag can reach.
        return minCornerGap;
    }
    public void setCropperTouchListener(TrimmeActivity.CropTouchListener listener){
        // Must be set before the first drag, since dragCropEdge reads this listener
        // unconditionally; notifyCropChanged checks it for null.
        touchListener = listener;
    }

    public float getAspect(){
        // Returns the baseline ratio, not the current rect's. For example, a 400 by 300 baseline
        // gives about 1.33 however the rect is dragged afterwards.
        return cropWidth/cropHeight;
    }

    public float getmWidth(){
        // Baseline width from the last setCropOverlayRect call, not the current crop width.
        return cropWidth;
    }
    public float getmHeight(){
        // Baseline height from the last setCropOverlayRect call, not the current crop height.
        return cropHeight;
    }

    public float getDiagonal(){
        // Baseline diagonal, computed once in initCropWindow.
        return diagonal;
    }

    public RectF getCropOverlayRect(){
        // Returns the live field, so the caller sees drag changes directly, and any change the
        // caller makes shows up on the next redraw.
        return cropRect;
    }
    public void setCropOverlayRect(RectF rect){
        // Keeps the passed object itself and takes its current size as the new baseline. Call
        // again to reset the baseline used by the aspect lock and change reporting.
        cropRect = rect;
        initCropWindow(rect);
    }
}
