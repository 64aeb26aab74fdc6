/*
 * Makes a ViewPager share horizontal drags with an attached ScaleImageView. While the image is
 * scaling or zoomed, move events are kept from the pager, except drags in a direction the image's
 * scaling mode leaves open. A GestureDetector fed from onInterceptTouchEvent turns confirmed
 * single taps into onTap callbacks. Multi-pointer moves over a scaling or zoomed image are
 * reported through onMultiTouch. With no image set, touches get plain ViewPager handling.
 */
package com.caldaro.oishare.track.loglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LogCollectViewPager extends ViewPager {

    public void setScaleImageView( ScaleImageView v ){
        scaleImageView = v;
    }

    /**
     * タッチイベントの通知を監視するリスナ
     */
    public interface PagerTouchListener {
        /**
         * ユーザにシングルタップが確定したときのリスナ. ダブルタップ時と区別する.
         * @param motionEvent タップのイベント.
         */
        public void onTap( MotionEvent motionEvent );

        public void onMultiTouch( boolean pinchIn );
    }

    private Context context;
    private ScaleImageView scaleImageView = null;
    private GestureDetector gestureDetector = null;
    private PagerTouchListener pagerListener = null;
    /**
     * X of the last ACTION_DOWN or of the last move passed on to the pager, used to get the drag
     * direction.
     */
    private float lastTouchX = 0.0f;

    public LogCollectViewPager(Context context, AttributeSet attrs) {
        super( context, attrs );
        this.context = context;

        initGestureDetector();
    }

    private void notifyMultiTouch( boolean pinchIn, MotionEvent motionEvent ) {
        if( null != pagerListener ) {
            // Reported only while more than one pointer is down.
            if( 1 < motionEvent.getPointerCount( ) ) {
                pagerListener.onMultiTouch( pinchIn );
            }
        }
    }

    private void notifyTap( MotionEvent motionEvent ) {
        if( null != pagerListener ) {
            pagerListener.onTap( motionEvent );
        }
    }

    private void initGestureDetector( ) {
        if( null != gestureDetector ) { return; }
        gestureDetector = new GestureDetector( context, new GestureDetector.SimpleOnGestureListener( ) {
            @Override
            public boolean onSingleTapConfirmed( MotionEvent e ) {
                notifyTap( e );
                return true;
            }
        } );

    }

    public ScaleImageView getScaleImageView( ) {
        return scaleImageView;
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent motionEvent ) {
        if( null != scaleImageView ) {
            boolean bCallSuper = true;
            float x = motionEvent.getX( );

            switch( motionEvent.getAction( ) ) {
                case MotionEvent.ACTION_DOWN :
                    lastTouchX = x;
                    break;
                case MotionEvent.ACTION_UP :
                    break;
                case MotionEvent.ACTION_CANCEL :
                    break;
                case MotionEvent.ACTION_MOVE :
                    // 拡縮中
                    if( scaleImageView.isScaling( ) ) {
                        gestureDetector.onTouchEvent( motionEvent );
                        notifyMultiTouch( true, motionEvent );

                        return false;
                    }
                    // Mode -1 keeps leftward drags (x decreasing) from the pager, 1 keeps
                    // rightward ones, and 0 keeps both. In mode -1, a move from x=300 to x=280
                    // gives -20 and stays with the image, while a move to 320 may reach the pager.
                    // onMultiTouch gets true only in mode 0.
                    int restrictedDirection = scaleImageView.getScalingMode( );

                    if( scaleImageView.isZoomed( ) ) {
                        notifyMultiTouch( ( 0 == restrictedDirection ), motionEvent );
                        if ( -1 == restrictedDirection ) {// 左へモード
                            if ( 0.0f > x - lastTouchX ) {
                                bCallSuper = false;
                            }
                        } else if( 1 == restrictedDirection ){
                            if ( 0.0f < x - lastTouchX ) {
                                bCallSuper = false;
                            }
                        }
                        if( 0 == restrictedDirection ){
                            bCallSuper = false;
                        }
                        // A blocked move returns without updating lastTouchX, so direction is
                        // measured from the last move the pager saw.
                        if( !bCallSuper ){
                            gestureDetector.onTouchEvent( motionEvent );
                            return false;
                        }
                    }
                    lastTouchX = x;
                    break;
            }
            // Intercepts only when the detector reports the event handled; otherwise ViewPager
            // decides.
            if ( gestureDetector.onTouchEvent( motionEvent ) ) {
                return true;
            }
        }
        return super.onInterceptTouchEvent( motionEvent );
    }

    @Override
    public boolean onTouchEvent( MotionEvent motionEvent ) {

        return super.onTouchEvent( motionEvent );
    }

    public void setViewPagerListener( PagerTouchListener l ) {
        pagerListener = l;
    }
}
