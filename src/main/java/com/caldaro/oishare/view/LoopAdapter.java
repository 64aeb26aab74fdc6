package com.caldaro.oishare.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.util.AppLogger;

/**
 * Abstract adapter that provides infinite scrolling capability for adapter views
 */
public abstract class LoopAdapter extends ArrayAdapter
{
    //private
    private static final String TAG = "j";

    private int loopSize = 0; // Number of items that are actually displayed
    private int loopOffset = 0; // Offset taken as an origin of the list

    private SparseArray views = null;

    private void initLoop(int loopSize)
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "LoopAdapter.init");

        this.loopSize = loopSize;

        // The middle of the huge count, rounded down to a multiple of loopSize, so that
        // getLoopPosition(0) maps to item 0. For example, with loopSize 18: 2147483647 / 18 =
        // 119304647, / 2 = 59652323, × 18 = 1073741814.
        loopOffset = getCount() / loopSize / 2 * loopSize;
        views = new SparseArray();
    }

    public LoopAdapter(Context context, int loopSize)
    {
        super(context, 0, 0);

        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "LoopAdapter");

        // Sizes of zero or less fall back to 18, keeping the divisions and % below from dividing
        // by zero.
        initLoop(loopSize <= 0 ? 18 : loopSize);
    }

    /**
     * Get loop position that is used for binding view
     *
     * @param position Real position in the list
     * @return Computed position to binding in loop
     */
    public int getLoopPosition(int position)
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "LoopAdapter.getLoopPosition");

        return loopOffset + position;
    }

    /**
     * Get item position that is used for binding view
     *
     * @param position Loop position in the list
     * @return Item position in the list
     */
    public int getItemPosition(int position)
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "LoopAdapter.getItemPosition");

        // Inverse of getLoopPosition when loopOffset is a multiple of loopSize.
        return position % loopSize;
    }

    /**
     * Create view for a given item position
     *
     * @param position Item position
     * @return View for the position
     */
    public abstract android.view.View createView(int position);

    /**
     * Bind view to adapter
     *
     * @param position Position
     * @param view     View to be bound
     */
    public abstract void bindView(int position, android.view.View view);

    /**
     * Return a big number for infinite scrolling
     **/
    @Override
    public int getCount()
    {
        return Integer.MAX_VALUE; // Return infinite count
    }

    /**
     * Maps the position onto an item position and delegates to createView and bindView
     **/
    @Override
    public android.view.View getView(int position, android.view.View view, android.view.ViewGroup parent)
    {
        // A recycled view can come back for any item position, so bindView must fully rebind it.
        // createView runs only for views not yet created.
        int itemPosition = position % loopSize;

        if (view == null)
        {
            view = createView(itemPosition);
        }

        bindView(itemPosition, view);

        return view;
    }
}
