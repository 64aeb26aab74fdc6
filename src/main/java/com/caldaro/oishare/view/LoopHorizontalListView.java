/*
 * A Gallery that settles on an item of a looping adapter and reports it once, after a delay. Each
 * selection change cancels and reposts a delayed LOOP_SELECTED message, so only the position still
 * selected 600 ms after the last change reaches doSelected. doSelected maps that position to an
 * item index through the LoopAdapter and reports a repeat as a reselect. For a new item it jumps
 * the gallery to the item's loop position and swallows the selection event that jump causes. A
 * scroll flag blocks touch handling and selection reports, and a stop flag halts motion before the
 * jump.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Gallery;

import app.util.AppLogger;

import java.lang.ref.WeakReference;

public class LoopHorizontalListView extends Gallery {
    private static final String TAG = LoopHorizontalListView.class.getSimpleName();
    private LoopHandler handler = null;
    private boolean scrollEnabled = true;
    /**
     * When true, doSelected halts the gallery's motion with onScrollStop before re-centring.
     */
    private boolean stopSelect = true;
    private OnLoopItemSelectedListener itemSelectedListener = null;
    /**
     * Item index last reported; it starts at 0, so a first settle on item 0 is delivered as
     * onItemReselected.
     */
    private int lastPosition = 0;
    /**
     * Loop position set by doSelected's own setSelection, so the next onItemSelected at that
     * position is ignored.
     */
    private int recentrePosition = INVALID_POSITION;

    public LoopHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery");
        }
        init(context);
    }

    private void beginScroll() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery.beginScrollong");
        }
    }

    /**
     * Maps the settled gallery position to an item index and back to its loop position. The same
     * item as last time gives onItemReselected; a new item re-centres the gallery and gives
     * onItemSelected.
     */
    private void doSelected(int position) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery.doSelected");
        }
        // Without a listener it returns before lastPosition is updated.
        if (itemSelectedListener == null) {
            return;
        }

        LoopAdapter adapter = (LoopAdapter) this.getAdapter();
        // Two adapter maps: gallery position to item index, then item index to the position the
        // gallery is moved to.
        int itemPosition = adapter.getItemPosition(position);
        int selPosition = adapter.getLoopPosition(itemPosition);
        if(lastPosition==itemPosition) {
            if(itemSelectedListener!=null) itemSelectedListener.onItemReselected(itemPosition);
        }
        else {
            boolean flgShown = isShown();
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "LoopGallery.doSelected" +
                        " position: " + position +
                        " itemPosition: " + itemPosition +
                        " selPosition: " + selPosition +
                        " flgShown: " + flgShown +
                        " isStopSelect: " + stopSelect);
            }
            // While the view is hidden the gallery is not moved, but the listener is still told
            // and lastPosition is updated.
            if (flgShown == true) {
                if (stopSelect == true) {
                    onScrollStop();
                }
                // Marked only when the gallery actually moves; onItemSelected clears the mark
                // whatever position it receives.
                if (getSelectedItemPosition() != selPosition) {
                    recentrePosition = selPosition;
                }
                this.setSelection(selPosition);
                adapter.notifyDataSetChanged();
            }
            itemSelectedListener.onItemSelected(itemPosition);
            lastPosition = itemPosition;
        }
    }

    private void init(Context context) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery.init");
        }
        handler = new LoopHandler(this);
        scrollEnabled = true;
        stopSelect = true;
        lastPosition=0;
        this.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Debounce: flinging through 10, 11 and 12 cancels the messages for 10 and 11, and
                // only 12 is handled, 600 ms after it was reached.
                if (handler.hasMessages(LoopHandler.LOOP_SELECTED)) {
                    handler.removeMessages(LoopHandler.LOOP_SELECTED);
                }
                // The selection caused by re-centring in doSelected is not reported again.
                boolean recentred = position == recentrePosition;
                // Cleared on every selection event, so a mark covers only the next one.
                recentrePosition = INVALID_POSITION;
                if (recentred) {
                    return;
                }
                // Checked after the pending message is removed, so disabling scroll also drops a
                // queued report.
                if (scrollEnabled == false) {
                    return;
                }
                Message selMsg = new Message();
                selMsg.obj = position;
                selMsg.what = LoopHandler.LOOP_SELECTED;
                handler.sendMessageDelayed(selMsg, 600);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "LoopGallery.init#OnItemSelectedListener.onNothingSelected");
                }
            }
        });
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
                // Returning true consumes the event, so the gallery's own onTouchEvent never sees
                // it.
                if (scrollEnabled == false) {
                    return true;
                }
                int selPosition = getSelectedItemPosition();
                Message selMsg = new Message();
                selMsg.obj = selPosition;
                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        selMsg.what = LoopHandler.LOOP_DOWN;
                        handler.sendMessage(selMsg);
                        break;
                }
                // Returning false lets the gallery scroll as usual.
                return false;
            }
        });
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = getHeight();
                // 高さが確定していない場合は処理を抜ける
                if(height<=0)return;

                // The listener stays registered until the first layout with a positive height,
                // then removes itself.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void onScrollStop() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery.onScrollStop");
        }
        // Feeds a synthetic down and then up at (0, 0) through the gallery's gesture handling to
        // end a running fling.
        onDown(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollEnabled == false) {
            // Consumes touches without scrolling while disabled.
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setItemSelection(int position) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery.setItemSelection");
        }
        LoopAdapter adapter = (LoopAdapter) this.getAdapter();
        // Takes an item index, not a gallery position, and moves to its loop position without
        // setting recentrePosition, so any selection event it causes goes through the delayed
        // report.
        int selPosition = adapter.getLoopPosition(position);
        this.setSelection(selPosition);
    }

    public void setLoopHorizontalAdapter(LoopAdapter adapter) {
        this.setAdapter(adapter);
    }

    public void setOnLoopItemSelectedListener(OnLoopItemSelectedListener listener) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery.setOnLoopItemSelectedListener");
        }
        itemSelectedListener = listener;
    }

    public void setOnLoopScrollListener(OnLoopScrollListener listener) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery.setOnLoopScrollListener");
        }
    }

    public void setScroolEnabled(boolean flgEnabled) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery.setScroolEnabled");
        }
        scrollEnabled = flgEnabled;
    }

    public void setStopSelect(boolean flg) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LoopGallery.setStopSelect");
        }
        stopSelect = flg;
    }

    /**
     * Holds the view weakly; LOOP_SELECTED carries the gallery position in obj, and LOOP_DOWN
     * carries the selection at touch time.
     */
    static class LoopHandler extends android.os.Handler {
        private static final int LOOP_DOWN = 2;
        private static final int LOOP_SELECTED = 1;

        WeakReference viewRef;

        LoopHandler(LoopHorizontalListView view) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "LoopGallery#ViewHander");
            }
            viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "LoopGallery#ViewHander.handleMessage");
            }
            LoopHorizontalListView view = (LoopHorizontalListView) viewRef.get();
            if (view == null) {
                AppLogger.info(TAG, "view is null");
                return;
            }
            switch (msg.what) {
                case LOOP_SELECTED:
                    // Unboxes the Integer stored by the selection listener.
                    int position = (int) msg.obj;
                    view.doSelected(position);
                    break;
                case LOOP_DOWN:
                    view.beginScroll();
                    break;
            }
        }
    }

    /**
     * onItemReselected fires when the settled item equals the last reported one; onItemSelected
     * fires for a new item.
     */
    public interface OnLoopItemSelectedListener {
        void onItemReselected(int position);
        void onItemSelected(int position);
    }

    public interface OnLoopScrollListener {

    }
}
