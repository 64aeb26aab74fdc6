/*
 * Menu dialog listing plain text rows taken from the fragment arguments; tapping a row reports its
 * position with the caller's tag and then dismisses. Cancelling by back, or by an outside touch
 * when enabled, reports -1 with the same tag. The tag is copied into a field in onCreateDialog so
 * that onCancel can use it later, while onCancel reads the listener again from the arguments.
 */
package com.caldaro.oishare.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caldaro.oishare.R;

public class MenuDialogFragment extends DialogFragment
{
    /********************
     아래 부분 Override
     ********************/

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        // The listener is read from the arguments again, since onCreateDialog keeps it only in a
        // local.
        MenuDialogListener listener = getArguments().getParcelable(ARG_LISTENER);

        if(null != listener)
        {
            // tag holds the value saved by onCreateDialog; -1 marks a cancel.
            listener.onItemSelected(tag, -1);
        }

        dismiss();
    }

    /********************
     아래 부분 Dialog 구현
     ********************/

    private static final String ARG_ITEM_LIST = "MenuDialogFragment.itemList";
    private static final String ARG_BUTTON_NAME = "MenuDialogFragment.buttonText";
    private static final String ARG_CANCELABLE = "MenuDialogFragment.canceledOnTouchOutside";
    private static final String ARG_TAG = "MenuDialogFragment.tag";
    private static final String ARG_LISTENER = "MenuDialogFragment.listener";

    /**
     * canceledOnTouchOutside decides whether an outside tap cancels the dialog and so triggers the
     * -1 callback.
     */
    public static final MenuDialogFragment newInstance(String[] items, int tag, boolean canceledOnTouchOutside, MenuDialogListener listener)
    {
        MenuDialogFragment fragment = new MenuDialogFragment();

        Bundle args = new Bundle();
        args.putStringArray(ARG_ITEM_LIST, items);
        args.putInt(ARG_TAG, tag);
        args.putBoolean(ARG_CANCELABLE, canceledOnTouchOutside);
        args.putParcelable(ARG_LISTENER, listener);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stays -1 until onCreateDialog copies the argument in.
     */
    private int tag = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        String[] itemList = args.getStringArray(ARG_ITEM_LIST);
        tag = args.getInt(ARG_TAG, -1);
        // Outside touches do not cancel the dialog unless the flag is set.
        boolean cancelable = args.getBoolean(ARG_CANCELABLE, false);
        args.getString(ARG_BUTTON_NAME);
        final MenuDialogListener listener = args.getParcelable(ARG_LISTENER);

        final Dialog dialog = new Dialog(getActivity());

        // requestFeature has to run before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the Layout
        dialog.setContentView(R.layout.menu_layout);

        // Set the Background to Transparent (important so only our defined rounded rect is shown)
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(cancelable);

        // ListView
        final ListView listView = (ListView) dialog.findViewById(R.id.listview);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_1)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                if (tv != null)
                {
                    // Every row is forced to 18 dip.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
                return tv;
            }

        };

        listView.setAdapter(adapter);

        for (String item : itemList)
        {
            adapter.add(item);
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

        return dialog;
    }

    public interface MenuDialogListener extends Parcelable
    {
        /**
         * which is the tapped row's position, or -1 when the dialog is cancelled.
         */
        void onItemSelected(int tag, int which);
    }
}
