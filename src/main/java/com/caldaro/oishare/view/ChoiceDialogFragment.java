package com.caldaro.oishare.view;

/**
 * The single-choice list dialog under the name the home screen uses. The dialog itself is
 * ListDialogFragment: the listener gets (requestCode, position) for a picked item and
 * (requestCode, -1) from the button.
 */
public class ChoiceDialogFragment extends ListDialogFragment
{
    public static final ChoiceDialogFragment newInstance(String title, String message, String[] items, int select, String text, int requestCode, ChoiceListener listener)
    {
        ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        fragment.setArguments(ListDialogFragment.newInstance(title, message, items, select, text, requestCode, listener).getArguments());
        return fragment;
    }

    public interface ChoiceListener extends ListDialogListener
    {
        void onSelect(int requestCode, int selectPos);

        @Override
        default void onItemSelected(int tag, int which)
        {
            onSelect(tag, which);
        }
    }
}
