package com.caldaro.oishare.palette.dragSortListView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging: a long press picks a row up, a floating
 * snapshot follows the finger, and lifting it reports the move to the DropListener, which moves
 * the item in the adapter.
 */
public class DragSortListView extends ListView {

    /** Told where a dragged row was dropped; it moves the item in the adapter. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Makes, moves and disposes of the view drawn under the finger while dragging. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    private View floatView;
    private int dragFrom = INVALID_POSITION;
    private int touchX;
    private int touchY;
    private int grabOffsetY;
    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            startDrag(pointToPosition(touchX, touchY));
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        floatViewManager = new ItemFloatViewManager(this) {
            @Override
            public void onDragFloatView(View floatView, Point location, Point touch) {
            }
        };
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        this.floatViewManager = manager;
    }

    /**
     * Called after the adapter has moved an item from one position to another: redraws the rows so
     * they show the new order.
     */
    public void moveItem(int from, int to) {
        invalidateViews();
    }

    private boolean startDrag(int position) {
        if (position == INVALID_POSITION || dropListener == null || floatViewManager == null) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        floatView = floatViewManager.onCreateFloatView(position);
        if (floatView == null || row == null) {
            return false;
        }
        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), row.getHeight());
        grabOffsetY = touchY - row.getTop();
        dragFrom = position;
        requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    private void endDrag(boolean drop) {
        int from = dragFrom;
        dragFrom = INVALID_POSITION;
        if (floatView != null) {
            floatViewManager.onDestroyFloatView(floatView);
            floatView = null;
        }
        if (drop) {
            int to = pointToPosition(getWidth() / 2, touchY);
            if (to == INVALID_POSITION) {
                to = touchY < 0 || getChildCount() == 0 || touchY < getChildAt(0).getTop()
                        ? getFirstVisiblePosition() : getLastVisiblePosition();
            }
            dropListener.drop(from, to);
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragFrom != INVALID_POSITION) {
            return true;
        }
        trackPress(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            trackPress(ev);
            return super.onTouchEvent(ev);
        }
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (floatView != null) {
                    floatViewManager.onDragFloatView(floatView, new Point(0, touchY - grabOffsetY), new Point(touchX, touchY));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    private void trackPress(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = (int) ev.getX();
                touchY = (int) ev.getY();
                postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - touchY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(startDrag);
                }
                break;
            default:
                removeCallbacks(startDrag);
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(0, touchY - grabOffsetY);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
