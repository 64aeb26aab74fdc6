/*
 * Horizontally scrolling strip that builds one row of selectable items inside a single
 * LinearLayout, in one of three styles: plain images, image-over-text cells, or BorderTextView
 * labels. Each list setter clears the row and the parallel items list and resets the selection to
 * -1. It then gives every new item a click handler that restyles all items, marks the clicked one,
 * stores its index and calls the OnChangedListener. Text size and padding come from setStyle and
 * are applied only when items are built, so setStyle must come before a list setter;
 * setDefaultIndex then selects an item by simulating its click and scrolls to it. Touches on the
 * strip are passed to the listener without being consumed.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class HorizontalScrollListView extends HorizontalScrollView
{
    //private
    private static final String TAG = "h";

    /**
     * Kept so the list setters can create item views after construction.
     */
    private Context context = null;
    /**
     * Every item is added here in the same order as in items, so a child's position in the
     * container equals its index in items.
     */
    private LinearLayout container = null;

    /**
     * Raw list of the item views, holding ImageViews, vertical LinearLayouts or BorderTextViews
     * depending on the last setter used; click handlers index into it by position, so it must stay
     * in step with the container.
     */
    private List items = null;
    /**
     * Index of the last clicked item, or -1 when nothing is selected; reset to -1 by every list
     * setter and by setDefaultIndex when given an out-of-range index.
     */
    private int selectedIndex = -1;

    /**
     * May be null; every callback site checks for null first.
     */
    private OnChangedListener listener = null;

    /**
     * Unselected text color, applied when text items are built and applied again to every text
     * item on each click.
     */
    private int textColor = 0;

    /**
     * Read at click time, so a later setStyle changes the highlight used by the next click.
     */
    private int selectedTextColor = 0;

    /**
     * Size in dip, read only when items are built.
     */
    private float textSize = 0.f;

    /**
     * Left and right padding in pixels for each item, read only when items are built.
     */
    private int padding = 0;

    /**
     * Called last in each click handler, after selectedIndex has been updated, so the listener can
     * read getSelectedIndex() and get the new selection.
     */
    private void notifyItemClicked()
    {
        if(AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.doClick");

        if(null != listener)
        {
            listener.onItemClicked();
        }
    }

    /**
     * Runs once from the constructor to set up the empty container and the touch forwarding before
     * any list setter can run.
     */
    private void init(Context context)
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.init");

        this.context = context;

        container = new LinearLayout(this.context);

        items = new ArrayList();
        selectedIndex = -1;

        listener = null;

        //HorizontalScrollView
        setHorizontalScrollBarEnabled(false);
        setPadding(0, 0, 0, 0);
        // The same MATCH_PARENT params object is given to both the scroll view and the container.
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        //containerLayout
        container.setLayoutParams(params);
        // A HorizontalScrollView hosts only one direct child, so every item goes into this
        // container rather than into the scroll view itself.
        addView(container);

        setOnTouchListener(new android.view.View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                if(null != listener)
                {
                    int action = event.getAction();

                    // Only DOWN, MOVE and UP are forwarded; CANCEL and any other action never
                    // reach the listener.
                    if(android.view.MotionEvent.ACTION_DOWN == action || android.view.MotionEvent.ACTION_MOVE == action || android.view.MotionEvent.ACTION_UP == action)
                    {
                        listener.onTouched(event);
                    }
                }

                // Returning false leaves the event to HorizontalScrollView, so scrolling and item
                // clicks keep working while the listener only observes.
                return false;
            }
        });
    }

    /**
     * Returns the live items list, not a copy; a later list setter clears and refills this same
     * instance.
     */
    public List<View> getListView()
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.getListView");
        return items;
    }

    public int getSelectedIndex()
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.getSelectedIndex");
        return selectedIndex;
    }

    /**
     * Each entry of normalImages must be an Integer drawable resource id. selectedImages needs at
     * least as many entries, because a click on item i reads selectedImages.get(i).
     */
    public void setImageList(List normalImages, List selectedImages)
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.setListAtImageView");

        // The container and items are cleared together so that their positions stay aligned.
        container.removeAllViews();
        this.items.clear();

        selectedIndex = -1;

        //create list
        int nSize = normalImages.size();

        for (int i = 0; i < nSize; i++)
        {
            //コンテンツを作成する
            Integer res = ((Integer) normalImages.get(i));

            ImageView imageView = new ImageView(this.context);
            imageView.setImageResource(res);
            imageView.setPadding(padding, 0, padding, 0);

            // Each image fills the strip's height, and its width follows the drawable.
            android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);

            // Copied into a final local so that each click handler keeps its own position.
            final int index = i;
            imageView.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (AppLogger.isDebugLoggable())
                        AppLogger.debug(TAG, "HorizontalScrollListView.setListAtImageView#OnClickListener.onClick");

                    //リセットする
                    int nSize = normalImages.size();

                    // Only enabled image views are reset to their normal drawable; a disabled one
                    // keeps whatever it shows. With four items and item 1 disabled, clicking item
                    // 2 restores items 0, 2 and 3, leaves item 1 alone, and then puts
                    // selectedImages.get(2) on item 2.
                    for (int j = 0; j < nSize; j++)
                    {
                        ImageView imageView = (ImageView) items.get(j);

                        if (imageView.isEnabled())
                        {
                            Integer resId = (Integer) normalImages.get(j);
                            imageView.setImageResource(resId);
                        }
                    }

                    //選択する
                    Integer resId = (Integer) selectedImages.get(index);
                    ((ImageView) view).setImageResource(resId);

                    //SelectedIndex
                    selectedIndex = index;

                    //CallBack
                    notifyItemClicked();
                }
            });
            //add
            container.addView(imageView);

            //add
            items.add(imageView);
        }
    }

    /**
     * Builds one vertical cell per entry of texts: a FrameLayout stacking the normal and selected
     * drawables, above a TextView of textWidth by textHeight pixels. Both image lists are read at
     * the same index, so each needs at least texts.size() entries.
     */
    public void setTextAndImageList(List texts, int textWidth, int textHeight, List normalImages, List selectedImages)
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.setListAtTextAndImageView");

        container.removeAllViews();
        this.items.clear();

        selectedIndex = -1;

        //create list
        int nSize = texts.size();

        //create
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(textWidth, textHeight);
        // These three params objects are created once and shared by every cell built in this call,
        // so changing one cell's params in place would change all of them.
        textLayoutParams.gravity = Gravity.CENTER;

        android.view.ViewGroup.LayoutParams imageLayoutParams = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        for (int i = 0; i < nSize; i++)
        {
            //コンテンツを作成する
            String text = (String) texts.get(i);
            Integer resIdNormal = ((Integer) normalImages.get(i));
            Integer resIdOn = ((Integer) selectedImages.get(i));

            //text
            TextView textView = new TextView(this.context);
            textView.setText(text);
            textView.setTextColor(textColor);

            // Text size is in dip.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            textView.setGravity(Gravity.CENTER);

            textView.setLayoutParams(textLayoutParams);
            // Long labels wrap to at most two lines inside the fixed text box.
            textView.setMaxLines(2);

            //selectedImage
            ImageView selectedImageView = new ImageView(this.context);
            selectedImageView.setImageResource(resIdOn);
            // The selected drawable starts hidden; selection is shown by toggling its visibility
            // rather than by swapping resources.
            selectedImageView.setVisibility(android.view.View.INVISIBLE);

            //normal image
            ImageView normalImageView = new ImageView(this.context);
            normalImageView.setImageResource(resIdNormal);
            normalImageView.setVisibility(android.view.View.VISIBLE);

            //image
            FrameLayout imageViewLayout = new FrameLayout(this.context);
            imageViewLayout.setLayoutParams(layoutParams);

            // The normal image is child 0 and the selected one is child 1, drawn on top; the click
            // handler relies on getChildAt(1) being the selected image.
            imageViewLayout.addView(normalImageView, 0, imageLayoutParams);
            imageViewLayout.addView(selectedImageView, imageLayoutParams);

            //item
            LinearLayout item = new LinearLayout(this.context);

            // The image frame comes first and the text second; the click handler finds each part
            // by its type, not by its position.
            item.setOrientation(LinearLayout.VERTICAL);

            item.addView(imageViewLayout);
            item.addView(textView);

            // Padding from setStyle is applied at build time.
            item.setPadding(padding, 0, padding, 0);

            final int index = i;
            item.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (AppLogger.isDebugLoggable())
                        AppLogger.debug(TAG, "HorizontalScrollListView.setListAtTextAndImageView#OnClickListener.onClick");

                    /**
                     * reset
                     */

                    LinearLayout item = (LinearLayout) view;
                    // Walks the clicked cell's children; for each part, it first resets that part
                    // in every cell and then marks it in the clicked cell.
                    int count = item.getChildCount();

                    for (int i = 0; i < count; i++)
                    {
                        View child = item.getChildAt(i);

                        // Text branch: every cell's first TextView goes back to textColor, then
                        // this cell's text takes selectedTextColor.
                        if (child instanceof TextView)
                        {
                            //reset textview color
                            for (int k = 0; k < texts.size(); k++)
                            {
                                // The bound texts.size() equals items.size() here, since exactly
                                // one cell was added per text.
                                LinearLayout otherItem = (LinearLayout) items.get(k);

                                int otherCount = otherItem.getChildCount();

                                TextView textView = null;

                                for (int j = 0; j < otherCount; j++)
                                {
                                    View otherChild = otherItem.getChildAt(j);

                                    if (otherChild instanceof TextView)
                                    {
                                        textView = (TextView) otherChild;
                                        break;
                                    }
                                }

                                if (null != textView)
                                {
                                    textView.setTextColor(textColor);
                                }
                            }

                            //set item textview color
                            TextView textView = (TextView) child;
                            textView.setTextColor(selectedTextColor);
                        }
                        else if (child instanceof FrameLayout)
                        {
                            //reset image
                            for (int k = 0; k < items.size(); k++)
                            {
                                LinearLayout otherItem = (LinearLayout) items.get(k);

                                int otherCount = otherItem.getChildCount();

                                FrameLayout imageLayout = null;

                                for (int j = 0; j < otherCount; j++)
                                {
                                    View otherChild = otherItem.getChildAt(j);

                                    if (otherChild instanceof FrameLayout)
                                    {
                                        imageLayout = (FrameLayout) otherChild;
                                        break;
                                    }
                                }

                                // Disabled frames are skipped, so a disabled cell keeps its
                                // overlay visible if it was shown.
                                if (null != imageLayout && imageLayout.isEnabled())
                                {
                                    imageLayout.getChildAt(1).setVisibility(View.INVISIBLE);
                                }
                            }

                            //set item image
                            FrameLayout imageLayout = (FrameLayout) child;
                            imageLayout.getChildAt(1).setVisibility(View.VISIBLE);
                        }
                    }

                    //SelectedIndex
                    selectedIndex = index;

                    //CallBack
                    notifyItemClicked();
                }
            });

            //add
            container.addView(item);

            //add
            items.add(item);
        }
    }

    /**
     * Stores the style used by the list setters, widening textSize from int to float. Size and
     * padding already applied to existing items are not updated, while the two colors are read
     * again on each click.
     */
    public void setStyle(int textColor, int selectedTextColor, int textSize, int padding)
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.setParam");

        this.textColor = textColor;
        this.selectedTextColor = selectedTextColor;

        this.textSize = textSize;
        this.padding = padding;

    }

    /**
     * Selects the item by performing its click, which runs the same handler as a user tap: it
     * restyles the items, sets selectedIndex and notifies the listener. It then scrolls so that
     * the item's left edge, taken from its position in the container, sits at the strip's left
     * edge. An index outside 0 to size-1, including -1, clears selectedIndex and scrolls to the
     * start without calling the listener, leaving item highlighting as it is.
     */
    public void setDefaultIndex(int index)
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.setDefaultIndex index: " + index);

        if (0 <= index && index < items.size())
        {
            View item = (View) items.get(index);

            //click
            item.performClick();

            //scroll
            int left = item.getLeft();
            // Keeps the current vertical scroll; only x changes.
            scrollTo(left, getScrollY());

            if (AppLogger.isDebugLoggable())
                AppLogger.debug(TAG, "scrollTo left: " + left);
        }
        else
        {
            this.selectedIndex = -1;
            scrollTo(0, getScrollY());
        }
    }

    //BorderTextView
    public void setListAtBorderTextView(List<String> texts)
    {
        // Builds one full-height BorderTextView per string, each starting in textColor; clicking
        // one turns every item back to textColor and the clicked one to selectedTextColor.
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.setListAtBorderTextView");

        this.container.removeAllViews();
        this.items.clear();

        this.selectedIndex = -1;

        int nCount = texts.size();

        for (int i = 0; i < nCount; i++)
        {
            String item = (String) texts.get(i);

            //create
            final int index = i;

            BorderTextView itemTextView = new BorderTextView(this.context);
            itemTextView.setBoundHeight(true);
            itemTextView.setText(item);
            itemTextView.setTextColor(textColor);
            itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            itemTextView.setPadding(padding, 0, padding, 0);

            android.view.ViewGroup.LayoutParams layoutParams =
                    new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            itemTextView.setLayoutParams(layoutParams);

            itemTextView.setGravity(Gravity.CENTER);

            itemTextView.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (AppLogger.isDebugLoggable())
                        AppLogger.debug(TAG, "HorizontalScrollListView.setListAtBorderTextView#OnClickListener.onClick");

                    // The cast assumes that every entry in items was built by this setter.
                    for (View child : (List<View>) items)
                    {
                        BorderTextView textView = (BorderTextView) child;
                        textView.setTextColor(textColor);
                    }

                    BorderTextView textView = (BorderTextView) view;

                    //selected
                    textView.setTextColor(selectedTextColor);

                    //SelectedIndex
                    selectedIndex = index;

                    //CallBack
                    notifyItemClicked();
                }
            });

            // The view is added to the container and to items in the same step, which keeps their
            // indices equal.
            this.container.addView(itemTextView);
            this.items.add(itemTextView);
        }
    }

    /**
     * Only a code constructor exists; init runs after super so that the container is added exactly
     * once.
     */
    public HorizontalScrollListView(Context context)
    {
        super(context, null);

        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView");

        init(context);
    }

    /**
     * Passing null stops all callbacks.
     */
    public void setOnChangedListener(OnChangedListener listener)
    {
        if (AppLogger.isDebugLoggable())
            AppLogger.debug(TAG, "HorizontalScrollListView.setOnChangedListener");

        this.listener = listener;
    }

    /**
     * onTouched receives raw DOWN, MOVE and UP events from the strip; onItemClicked fires after
     * each item click, including clicks simulated by setDefaultIndex.
     */
    public interface OnChangedListener
    {
        void onTouched(MotionEvent event);

        void onItemClicked();
    }
}
