package com.caldaro.oishare.palette.dragSortListView;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging: a long press picks a row up, the row follows
 * the finger as a float view made by the FloatViewManager, and lifting the finger reports the move
 * to the DropListener, which reorders the adapter.
 */
public class DragSortListView extends ListView {

    /** Told where a dragged row was dropped. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Makes, moves and disposes of the view shown under the finger while dragging. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    private View floatView;
    private int dragFrom = INVALID_POSITION;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDrag(position);
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    private void startDrag(int position) {
        dragFrom = position;
        if (floatViewManager != null) {
            floatView = floatViewManager.onCreateFloatView(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (floatViewManager != null && floatView != null) {
                    floatViewManager.onDragFloatView(floatView, new Point(x, y), new Point(x, y));
                }
                return true;
            case MotionEvent.ACTION_UP:
                int to = pointToPosition(x, y);
                if (to == INVALID_POSITION) {
                    to = y < 0 ? 0 : getCount() - 1;
                }
                int from = dragFrom;
                stopDrag();
                if (dropListener != null) {
                    dropListener.drop(from, to);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                return true;
            default:
                return true;
        }
    }

    private void stopDrag() {
        dragFrom = INVALID_POSITION;
        if (floatViewManager != null && floatView != null) {
            floatViewManager.onDestroyFloatView(floatView);
        }
        floatView = null;
    }

    /** Shows the list again after the adapter moved the row from one position to the other. */
    public void moveItem(int from, int to) {
        invalidateViews();
        setSelection(Math.min(from, to));
    }
}
