/*
 * Builds a full-screen, title-less dialog that shows a list of strings. Its title, optional
 * message, items, integer tag and a Parcelable listener all travel in the arguments Bundle packed
 * by newInstance. Clicking an item passes the tag and the item's 0-based position to the listener,
 * then dismisses the dialog. The list height equals the item count in portrait and three rows
 * otherwise. That height is recomputed on each configuration change, after which the enclosing
 * scroll view is scrolled back to the top.
 */
package com.caldaro.oishare.settings.myset;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.caldaro.oishare.R;

import java.util.Objects;

public class ListDialogFragment extends DialogFragment {
	/**
	 * The listener extends Parcelable so it can be stored in the arguments Bundle alongside the
	 * other values.
	 */
	public interface ItemSelectListener extends Parcelable {
		void onItemSelected(int tag, int position);
	}

	/**
	 * The tag comes back unchanged in the callback, so one listener can tell several dialogs
	 * apart.
	 */
	public static ListDialogFragment newInstance(final String title, final String message,
				final String[] itemList, final int tag, final ItemSelectListener listener) {
		final ListDialogFragment fragment = new ListDialogFragment();

		final Bundle args = new Bundle();
		args.putString("ListDialogFragment.title", title);
		args.putString("ListDialogFragment.message", message);
		args.putStringArray("ListDialogFragment.itemList", itemList);
		args.putInt("ListDialogFragment.tag", tag);
		args.putParcelable("ListDialogFragment.listener", listener);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * ダイアログのScrollViewを300ミリ秒後に最上部へスクロールする
	 */
	private void scheduleScrollToTop() {
		// Called right after adjustListHeight, so the delay leaves time for the new height to be
		// laid out before scrolling.
		scrollToTopDelayed(getDialog(), 300);
	}

	private void scrollToTopDelayed(final Dialog dialog, final int delayMillis) {
		// A missing dialog or scroll view makes the call a silent no-op.
		if (dialog == null) {
			return;
		}
		ScrollView scrollView = dialog.findViewById(R.id.scroll);
		if (scrollView == null) {
			return;
		}
		// The scroll is posted to the UI thread, so even a delay of 0 runs only after the current
		// message, which includes any pending layout.
		scrollView.postDelayed(() -> scrollView.fullScroll(View.FOCUS_UP), delayMillis);
	}

	/**
	 * リスト(ListView)の高さを調整する<br>
	 *  * 縦向きでは項目数分、それ以外では3項目分の高さとする
	 */
	private void adjustListHeight(final Dialog dialog, int orientation) {
		// Any failure, such as missing arguments or a missing list view, is printed and leaves the
		// height unchanged.
		try {
			String[] itemList = getArguments().getStringArray("ListDialogFragment.itemList");
			View list = dialog.findViewById(R.id.list);
			int tvHeight = (int) getResources().getDimension(R.dimen.dialog_list_item_height);
			// For example, with rows 48 px high, portrait with 5 items gives 240 px. Landscape
			// always gives 144 px, and so does portrait with a null item list.
			int itemCount = Configuration.ORIENTATION_PORTRAIT == orientation && itemList != null ? itemList.length : 3;
			list.getLayoutParams().height = tvHeight * itemCount;
			list.requestLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustListHeight(getDialog(), newConfig.orientation);
		scheduleScrollToTop();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Bundle args = getArguments();

		String title = args.getString("ListDialogFragment.title");
		String message = args.getString("ListDialogFragment.message");
		String[] itemList = args.getStringArray("ListDialogFragment.itemList");
		// The tag is -1 if none was stored.
		int tag = args.getInt("ListDialogFragment.tag", -1);
		ItemSelectListener listener = args.getParcelable("ListDialogFragment.listener");

		Dialog dialog = new Dialog(getActivity());
		// The window feature must be requested before setContentView below.
		Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_two_low_list);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Tapping outside the dialog closes it without calling the listener.
		dialog.setCanceledOnTouchOutside(true);

		TextView txtTitle = dialog.findViewById(R.id.title);
		txtTitle.setText(title);

		TextView txtMsg = dialog.findViewById(R.id.message);
		View txtMsgLayout = dialog.findViewById(R.id.message_layout);
		// Only a null message hides the text and its container; an empty string still shows them.
		if (message == null) {
			txtMsg.setVisibility(View.GONE);
			txtMsgLayout.setVisibility(View.GONE);
		} else {
			txtMsg.setVisibility(View.VISIBLE);
			txtMsgLayout.setVisibility(View.VISIBLE);
			txtMsg.setText(message);
		}

		ListView list = dialog.findViewById(R.id.list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(),
				android.R.layout.simple_list_item_1) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				// Forces every row's text to 18 dp, whatever the stock row layout specifies.
				TextView tvItem = (TextView) super.getView(position, convertView, parent);
				tvItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				return tvItem;
			}
		};
		list.setAdapter(adapter);
		// A null item list leaves the list empty.
		if (itemList != null) {
			for (String item : itemList) {
				adapter.add(item);
			}
		}
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
				if (listener != null) {
					// The position is the 0-based index into itemList.
					listener.onItemSelected(tag, position);
				}
				dismiss();
			}
		});
        // Returning false keeps the list's own scrolling and clicks working; only interception by
        // the parent is blocked.
        list.setOnTouchListener((view, motionEvent) -> {
            // 親のスクロールコンテナにタッチイベントを横取りさせないよう指示する
            view.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

		// Sizes the list for the orientation in effect when the dialog is created.
		adjustListHeight(dialog, getResources().getConfiguration().orientation);

		dialog.findViewById(R.id.tv_bg_item).setVisibility(View.GONE);

		// A delay of 0 still posts the scroll, so it runs after the dialog's first layout.
		scrollToTopDelayed(dialog, 0);

		return dialog;
	}
}
