/*
 * Single-choice list dialog whose title, optional message, items, preselected index, button text,
 * tag and callback all travel in the fragment arguments, so onCreateDialog rebuilds everything
 * from them. Choosing a row reports its position, and the optional button reports -1, both with
 * the caller's tag, before the dialog is dismissed. The list height comes from a dimension
 * resource: all rows in portrait and three rows otherwise. It is recomputed on a configuration
 * change, followed by a delayed scroll back to the top.
 */
package com.caldaro.oishare.view;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caldaro.oishare.R;

import app.util.Utilities;

public class ListDialogFragment extends DialogFragment
{
    /********************
     아래 부분 Override
     ********************/

    private void scrollToTop()
    {
        // The 300 ms delay gives the relayout requested by updateListHeight time to run before the
        // scroll is applied.
        scrollToTopDelayed(getDialog(), 300);

    }

    private void scrollToTopDelayed(final Dialog dialog, int delayedTime)
    {
        // Does nothing if the dialog or its scroll view is absent, for example when getDialog()
        // returns null.
        if (dialog == null)
        {
            return;
        }

        final ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scroll_view);
        if (scrollView == null)
        {
            return;
        }

        // Posting, even with a zero delay, runs the scroll on a later pass of the main thread,
        // after the current layout work.
        scrollView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }, delayedTime);
    }

    private void updateListHeight(final Dialog dialog, final int orientation)
    {
        try
        {
            // The row count is read from the arguments, not from the adapter.
            String[] itemList = getArguments().getStringArray(ARG_ITEM_LIST);
            final ListView listView = (ListView) dialog.findViewById(R.id.listview);

            int itemHeight = (int) getResources().getDimension(R.dimen.main_contents_menu_height);

            // Portrait shows every item, otherwise only three rows fit
            int count = orientation == Configuration.ORIENTATION_PORTRAIT ? itemList.length : 3;

            // With 6 items and an item height of 50 px, this gives 300 px in portrait and 150 px
            // in any other orientation, so the list scrolls after three rows.
            listView.getLayoutParams().height = itemHeight * count;

            // Changing the height in place does not remeasure the view by itself, so a layout pass
            // is requested.
            listView.requestLayout();
        }
        catch (Exception e)
        {
            // Any failure, such as missing arguments or views, is printed and the list keeps its
            // previous height.
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        updateListHeight(getDialog(), newConfig.orientation);

        scrollToTop();
    }

    /********************
     아래 부분 Dialog 구현
     ********************/

    private static final String ARG_TITLE = "ListDialogFragment.title";
    private static final String ARG_MESSAGE = "ListDialogFragment.message";
    private static final String ARG_ITEM_LIST = "ListDialogFragment.itemList";
    private static final String ARG_ITEM_SELECT_INDEX = "ListDialogFragment.itemSelectIndex";
    private static final String ARG_BUTTON_NAME = "ListDialogFragment.buttonText";
    private static final String ARG_TAG = "ListDialogFragment.tag";
    private static final String ARG_LISTENER = "ListDialogFragment.listener";

    /**
     * The listener must be Parcelable because it is stored in the arguments bundle with the other
     * values; a select below 0 leaves no row checked, and an empty text hides the button.
     */
    public static final ListDialogFragment newInstance(String title, String message, String[] items, int select, String text, int tag, ListDialogListener listener)
    {
        ListDialogFragment fragment = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putStringArray(ARG_ITEM_LIST, items);
        args.putInt(ARG_ITEM_SELECT_INDEX, select);
        args.putSerializable(ARG_BUTTON_NAME, text);
        args.putInt(ARG_TAG, tag);
        args.putParcelable(ARG_LISTENER, listener);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        String[] itemList = args.getStringArray(ARG_ITEM_LIST);
        // The defaults of 0 and -1 apply only when the key is absent.
        int selIndex = args.getInt(ARG_ITEM_SELECT_INDEX, 0);
        final int tag = args.getInt(ARG_TAG, -1);
        String text = args.getString(ARG_BUTTON_NAME);
        final ListDialogListener listener = args.getParcelable(ARG_LISTENER);

        final Dialog dialog = new Dialog(getActivity());

        // requestFeature has to run before setContentView, because the window rejects feature
        // requests once content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the Layout
        dialog.setContentView(R.layout.list_layout);

        // Set the Background to Transparent (important so only our defined rounded rect is shown)
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);

        // Dialog title
        TextView titleTv = (TextView) dialog.findViewById(R.id.title);
        titleTv.setText(title);

        // Dialog Message
        TextView messageTv = (TextView) dialog.findViewById(R.id.message);
        View messageTvLine = dialog.findViewById(R.id.message_line);
        // With no message, both the text and its divider line are hidden.
        if (message == null)
        {
            messageTv.setVisibility(View.GONE);
            messageTvLine.setVisibility(View.GONE);
        }
        else
        {
            messageTv.setVisibility(View.VISIBLE);
            messageTvLine.setVisibility(View.VISIBLE);
            messageTv.setText(message);
        }

        // ListView
        final ListView listView = (ListView) dialog.findViewById(R.id.listview);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_single_choice)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                if (tv != null)
                {
                    // Every row is forced to 18 dip, whatever the stock layout's size.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
                return tv;
            }
        };
        listView.setAdapter(adapter);

        // Items are added after setAdapter; each add notifies the list.
        for (String item : itemList)
        {
            adapter.add(item);
        }

        //select
        if (selIndex >= 0)
        {
            // A negative index leaves no row checked.
            listView.setItemChecked(selIndex, true);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (listener != null)
                {
                    listener.onItemSelected(tag, position);
                }

                // Dismisses after reporting, whether or not a listener is set.
                dismiss();
            }
        });

        // Keep the parent from intercepting the list's touch events
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                // Stops the parent, such as the surrounding scroll view, from taking over the
                // gesture so the list can scroll itself; returning false still lets the list
                // handle the event.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        int orientation = getResources().getConfiguration().orientation;
        // Sets the initial height for the current orientation.
        updateListHeight(dialog, orientation);

        // Cancel Button
        TextView buttonTv = (TextView) dialog.findViewById(R.id.cancel);

        // An empty button text hides the button, so only a row tap closes the dialog.
        if (!Utilities.isEmpty(text))
        {
            buttonTv.setText(text);
            buttonTv.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (listener != null)
                    {
                        // -1 tells the listener that the button was pressed rather than a row.
                        listener.onItemSelected(tag, -1);
                    }

                    dismiss();
                }
            });

            buttonTv.setVisibility(View.VISIBLE);
        }
        else
        {
            buttonTv.setVisibility(View.GONE);
        }

        // Resets the scroll to the top once the dialog has been built.
        scrollToTopDelayed(dialog, 0);

        return dialog;
    }

    // 콜백 인터페이스
    public interface ListDialogListener extends Parcelable
    {
        /**
         * which is the tapped row's position, or -1 for the button.
         */
        void onItemSelected(int tag, int which);
    }
}
