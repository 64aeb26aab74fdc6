/*
 * Builds the floating drag image for a list row by drawing the visible row into a bitmap and
 * showing it in an ImageView that is reused across drags. onDestroyFloatView then detaches and
 * recycles that bitmap. It therefore relies on onCreateFloatView having stored one first.
 */
package com.caldaro.oishare.palette.dragSortListView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

public abstract class ItemFloatViewManager implements DragSortListView.FloatViewManager {

	private ListView listView;
	private Bitmap floatBitmap;
	private ImageView floatView;
	private int backgroundColor = Color.BLACK;

	public ItemFloatViewManager(ListView listView) {
		this.listView = listView;
	}

	@Override
	public void onDestroyFloatView(View floatView) {
		((ImageView) floatView).setImageDrawable(null);
		floatBitmap.recycle();
		floatBitmap = null;
	}

	@Override
	public View onCreateFloatView(int position) {
		// Adding the header count to the adapter position gives the list index, and subtracting
		// the first visible position turns it into a child index. For example, position 5 with one
		// header and first visible position 3 gives child 3. A row scrolled off screen gives null,
		// so no float view is made.
		View v = listView.getChildAt(
				(position + listView.getHeaderViewsCount()) - listView.getFirstVisiblePosition());

		if (v == null) {
			return null;
		}

		// Clearing the pressed state before drawing keeps the pressed highlight out of the
		// snapshot.
		v.setPressed(false);

		// Render the row into its own bitmap for the floating view
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		v.draw(c);

		floatBitmap = bitmap;

		// The ImageView is created once; later drags only reset its background, padding, bitmap
		// and size.
		if (floatView == null) {
			floatView = new ImageView(listView.getContext());
		}

		floatView.setBackgroundColor(backgroundColor);
		floatView.setPadding(0, 0, 0, 0);
		floatView.setImageBitmap(floatBitmap);
		floatView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

		return floatView;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

}
