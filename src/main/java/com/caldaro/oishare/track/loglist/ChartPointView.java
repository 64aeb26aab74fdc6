/*
 * Draws track samples as point bitmaps on the chart, or in mode 2 a single marker at the playback
 * position, and turns taps on those points into selection changes. In point mode, drawPoints
 * rebuilds pointRects from the sample positions on every draw. A point whose rectangle intersects
 * one already placed is folded into that earlier point through resolveOverlap. findPointAt
 * hit-tests touches against the same map, so touches follow the last drawn layout. Selection state
 * lives in mLogData, and in point mode each new selection first clears the old one.
 */
package com.caldaro.oishare.track.loglist;

import app.gpslog.TrackLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.caldaro.oishare.R;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * サンプルポイントを表示するビュー
 */
public class ChartPointView extends ChartView {

    /**
     * Selects the sample at index, scrolls to it and redraws. In point mode the previous selection
     * is cleared first so this sample stays the only one selected; in other modes selections
     * accumulate. Does nothing when no data is set.
     */
    public void setCurrent( int index ){
        if( null == mLogData ){ return; }
        if( POINT_TYPE == viewType  ){
            mLogData.clearSelectedIndices( );
        }
        mLogData.setSampleSelected( index, true );
        scrollToPoint( index );
        invalidate();
    }

    /**
     * Works like the index variant, but the log data resolves the selection by file name, and the
     * scroll target is read back from that selection through getSelectMarker.
     */
    public void setCurrent( String filename ){
        if( null == mLogData ){ return; }
        if( POINT_TYPE == viewType  ){
            mLogData.clearSelectedIndices( );
        }
        mLogData.selectByFileName( filename );
        scrollToPoint( getSelectMarker() );
        invalidate();
    }

    /**
     * ポインタが当たり判定でヒットしたかを監視するリスナ
     */
    public interface PointListener extends EventListener {
        /**
         * ポインタがヒットした場合
         * @param index ヒットしたポインタのインデックス
         */
        public void onPointSelected( int index );

        /**
         *なにもないところをタッチした
         * @param x
         * @param y
         */
        public void onBlankTouched( float x, float y );
    }


    private static final String TAG = ChartPointView.class.getSimpleName();

    private Paint pointPaint = null;

    /**
     * Mode value for the tappable point row; onDraw and setViewType treat 2 as the playback-marker
     * mode.
     */
    private final int POINT_TYPE = 1;
    /**
     * Elapsed time that drawMarker compares against each sample's elapsed value to place the
     * marker; starts at 0.
     */
    private long playbackTime = 0;
    private int markerResId = 0;
    private int viewType = POINT_TYPE;

    /**
     * Maps each sample index (Integer key) to the screen rectangle of its drawn bitmap. Insertion
     * follows sample order; the map is rebuilt on every point draw and nulled on detach.
     */
    private LinkedHashMap pointRects = new LinkedHashMap( );
    private PointListener listener = null;
    private Bitmap pointBitmap = null;
    private Bitmap selectedPointBitmap = null;
    private Bitmap plainPointBitmap = null;
    private Bitmap selectedPlainPointBitmap = null;


    public ChartPointView(Context context, AttributeSet attrs) {
        super( context, attrs );
        init( context );
    }

    private void init( Context context ){
        pointPaint = new Paint();
        selectedPointBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.btn_point_selected);
        pointBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.btn_point);
        selectedPlainPointBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.btn_point_plain_selected);
        plainPointBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.btn_point_plain);
    }

    /**
     * Builds a zero-size rectangle at (x, y) and checks whether it lies inside each stored
     * rectangle; the first match in sample order wins. Returns -1 when nothing is hit, which
     * includes any touch before the first point draw, while the map is still empty.
     */
    private int findPointAt( float x, float y ){
        RectF rect = new RectF( x, y, x, y );
        int result = -1;

        List list = new ArrayList( pointRects.entrySet() );
        for( int i = 0; i < list.size(); i++ ){
            if( ( ( RectF )( ( Map.Entry )list.get( i ) ).getValue() ).contains( rect ) ){
                result = ( ( Integer )( ( Map.Entry )list.get( i ) ).getKey() ).intValue();
                break;
            }
        }
        return result;
    }

    private void drawPoints( Canvas canvas ){
        // Cleared first so rectangles from an earlier layout cannot linger and catch touches.
        pointRects.clear();

        // Every sample's rectangle is sized from the unselected point bitmap, whichever bitmap is
        // drawn later, so all hit boxes share one size.
        Bitmap bmp = pointBitmap;
        // 既存の位置と重なるポイントは描画せず、重なった側のポイントにまとめる
        for( int i = 0; i < mLogData.getSampleCount( ); i++ ){
            TrackLog.TrackPoint pt = mLogData.getSample(i);
            if( null == pt ){ continue; }
            // Samples with a point count of zero are neither laid out nor hit-testable.
            if( 0 == pt.getPointCount() ){ continue; }
            // Resets the merged-index list so that indices folded in on an earlier draw are not
            // added a second time.
            pt.clearIndices();

            PointF point = pt.getPosition();

            if( null != bmp ){
                // Centres the bitmap on the sample position; for example, a 40x40 bitmap at (100,
                // 50) gives the rectangle (80, 30)-(120, 70).
                float ptX = point.x - bmp.getWidth()  / 2.0f;
                float ptY = point.y - bmp.getHeight() / 2.0f;

                RectF pRect = new RectF( ptX, ptY, ptX + bmp.getWidth(), ptY + bmp.getHeight() );
                // An overlapping sample gets no rectangle of its own; its index has already been
                // added to the earlier point it hit, so only the first point of each cluster is
                // drawn and tappable.
                if( resolveOverlap( pRect, pt ) ){
                    continue;
                }
                pointRects.put( i, pRect );
            }
        }

        pointPaint.reset();
        pointPaint.setAntiAlias( true );
        pointPaint.setFilterBitmap( true );

        List list = new ArrayList( pointRects.entrySet( ) );
        for( int i = 0; i < list.size(); i++ ){
            int ptIndex = ( Integer )( ( Map.Entry )list.get( i ) ).getKey();
            RectF pRect = ( RectF )( ( Map.Entry )list.get( i ) ).getValue();

            TrackLog.TrackPoint pt = mLogData.getSample( ptIndex );
            if( null == pt ){ continue; }
            // maxCount picks the image: 1 selects the regular point bitmap and 0 the plain one,
            // each in a selected or unselected variant.
            pt.recomputeMaxCount();
            int maxCount = pt.getMaxCount();
            if( 1 == maxCount ) {
                if( pt.isSelected() ) {
                    bmp = selectedPointBitmap;
                }else{
                    bmp = pointBitmap;
                }
            }else if( 0 == maxCount ){
                if( pt.isSelected() ){
                    bmp = selectedPlainPointBitmap;
                }else{
                    bmp = plainPointBitmap;
                }
            }
            if( null == bmp ){ continue; }
            // 中心がグラフ領域内にあるポイントのみ描画する
            if( pRect.left + ( pRect.width() / 2.0f ) >= mRcChartArea.left
                    && pRect.right - ( pRect.width() / 2.0f ) <= mRcChartArea.right ){
                canvas.drawBitmap( bmp, pRect.left, pRect.top, pointPaint );
            }
        }
    }

    /**
     * 現在位置に▼を描画
     * @param canvas
     */
    private void drawMarker( Canvas canvas ){
        // The marker goes on the first sample whose successor's elapsed time exceeds playbackTime;
        // with elapsed times 0, 1000, 2000 and playbackTime 1500, sample 1 is chosen.
        PointF point = null;

        for( int i = 0; i < mLogData.getSampleCount()-1; i++ ){
            TrackLog.TrackPoint pt = mLogData.getSample( i );
            if( mLogData.getSample( i+1 ).getElapsed() > playbackTime ){
                point = pt.getPosition();
                break;
            }
        }
        // No successor exceeded playbackTime, or there is only one sample, so the last sample is
        // used.
        if( null == point ){
            // 一個の場合はnullになる
            TrackLog.TrackPoint pt = mLogData.getSample( mLogData.getSampleCount( ) -1 ); // 一個以上の場合はこの判定
            if( null != pt ){
                point = new PointF( );
                point = pt.getPosition();
            }
        }

        if( null != point ){

            pointPaint.reset();
            pointPaint.setAntiAlias( true );
            pointPaint.setFilterBitmap( true );
            // Drawing stops when sample 0 is missing.
            TrackLog.TrackPoint pt = mLogData.getSample( 0 );
            if( null == pt ){ return; }

            // The marker bitmap is decoded from markerResId on each draw and centred on the point
            // using integer halves of its size.
            Bitmap bmp = BitmapFactory.decodeResource( getResources(), markerResId );
            if( null == bmp ){ return; }
            canvas.drawBitmap( bmp, point.x - ( bmp.getWidth() / 2 ), point.y - ( bmp.getHeight() / 2 ), pointPaint );
        }
    }

    /**
     * 描画対象の矩形が既存のポイントと重なる場合、重なったポイントに描画対象のインデックスを加える
     * @param rect 描画対象の矩形
     * @param tp 描画対象のポイント
     * @return 重なりを検出した時にtrue
     */
    private boolean resolveOverlap( RectF rect, TrackLog.TrackPoint tp ){
        List list = new ArrayList( pointRects.entrySet() );
        boolean result = false;

        for( int j = 0; j < list.size(); j++ ){
            RectF r = ( RectF )( ( Map.Entry )list.get( j ) ).getValue();
            int ptIndex = ( Integer )( ( Map.Entry )list.get( j ) ).getKey();

            if( null == r ){ continue; }
            // Skips stale entries whose index is past the current sample count.
            if( ptIndex >= mLogData.getSampleCount() ){ continue; }
            if( RectF.intersects( r, rect ) ){
                TrackLog.TrackPoint trackPoint = mLogData.getSample( ptIndex );
                trackPoint.addIndex( tp.getIndex() );
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * データを設定する
     * @param lt 設定するデータ
     * @param limit
     */
    @Override
    public void setData( TrackLog lt, int limit ){
        // Only delegates to the base class; kept as an override point.
        super.setData( lt, limit );
    }

    /**
     * 選択状態のポイントを取得
     * @return 単一選択のポイントを返す
     */
    public int getSelectMarker(){
        // Returns -1 when there is no data; otherwise returns whatever indexOfSelected reports.
        int result = -1;
        if( null == mLogData ){ return result; }
        result = mLogData.indexOfSelected( );
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        // Restores what onDetachedFromWindow released: the rectangle map is recreated, and the
        // bitmaps are decoded again when pointBitmap was cleared, so a reattached view can draw.
        super.onAttachedToWindow();
        if( null == pointRects ){
            pointRects = new LinkedHashMap( );
        }
        if( null == pointBitmap ){
            init( getContext() );
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppLog.debugIfLoggable( TAG, "ChartPointView.onDetachedFromWindow -->" );
        // 画像など、参照のクリア
        pointRects.clear();
        pointRects = null;
        // Bitmaps are recycled and then nulled so onAttachedToWindow can tell they must be decoded
        // again.
        if( null != pointBitmap ){
            pointBitmap.recycle();
            pointBitmap = null;
        }
        if( null != selectedPointBitmap ){
            selectedPointBitmap.recycle();
            selectedPointBitmap = null;
        }
        if( null != plainPointBitmap ) {
            plainPointBitmap.recycle();
            plainPointBitmap = null;
        }
        if( null != selectedPlainPointBitmap ){
            selectedPlainPointBitmap.recycle();
            selectedPlainPointBitmap = null;
        }
        AppLog.debugIfLoggable( TAG, "<-- ChartPointView.onDetachedFromWindow" );
    }

    @Override
    protected void onDraw( Canvas canvas) {
        super.onDraw(canvas);
        if( null == mLogData ){ return; }
        if( false == mVisible ){ return; }

        float drawAreaHeight = mRcChartArea.height();
        // Nothing is drawn until the chart area has a positive height, for example before layout.
        if( 0.0f >= drawAreaHeight ){ return; }

        // Mode 2 draws only the marker, and only when the resource id is positive. Mode 1 draws
        // the points. Any other value draws nothing beyond the base chart.
        if( 2 == viewType && 0 < markerResId ){
            drawMarker( canvas );
        }else if( POINT_TYPE == viewType ){
            drawPoints( canvas );
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A selection needs the press and the release on the same point. ACTION_DOWN records the
        // hit index, and ACTION_UP acts only when it hits that same non-negative index again.
        // Every event is consumed.
        super.onTouchEvent(event);
        float x = event.getX( );
        float y = event.getY( );

        switch( event.getAction() ){
            case MotionEvent.ACTION_DOWN:
                pressedIndex = findPointAt( x, y );
                break;
            case MotionEvent.ACTION_UP:
                int index = findPointAt( x, y );
                if( 0 <= index && 0 <= pressedIndex && pressedIndex == index ){
                    // Tapping a point that is already selected gives no redraw and no callback.
                    // Any other release, including pressing one point and releasing on another, is
                    // reported as a blank touch at the release coordinates.
                    if( !mLogData.getSample( index ).isSelected() ){
                        if( POINT_TYPE == viewType ){
                            mLogData.clearSelectedIndices( );
                        }
                        mLogData.setSampleSelected( index, true );
                        invalidate();
                        if( null != listener ){
                            listener.onPointSelected( index );
                        }
                    }
                }else{
                    if( null != listener ){
                        listener.onBlankTouched( x, y );
                    }
                }
                pressedIndex = -1;
                break;
        }
        return true;
    }

    /**
     * リスナ
     * @param l
     */
    public void setListener( PointListener l ){
        listener = l;
    }

    /**
     * Index hit at ACTION_DOWN, or -1 when none; compared at ACTION_UP and reset after it.
     */
    private int pressedIndex = -1;

    /**
     * 再生中画面用のモード設定。必要に応じて、適切な描画を行う
     *
     * @param type
     */
    public void setViewType( int type ){
        // Mode 2 turns touch off through the base class; any other value turns it back on.
        viewType = type;
        if( 2 == viewType ){
            // ポインタはTouchを無視する
            setTouchEnabled( false );
        }else{
            setTouchEnabled( true );
        }
    }
}
