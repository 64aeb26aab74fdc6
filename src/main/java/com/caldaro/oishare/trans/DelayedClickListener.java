/*
 * Dialog button handler that does not act at once: any click, whatever the button index, posts
 * DelayedClickTask on the activity handler 800 ms later.
 */
package com.caldaro.oishare.trans;

import android.content.DialogInterface;

class DelayedClickListener implements DialogInterface.OnClickListener {
	final ImageTransListActivity activity;
	final boolean confirmed;
	DelayedClickListener(ImageTransListActivity activity,
			boolean confirmed) {
		this.activity = activity;
		this.confirmed = confirmed;
	}

	@Override
	public void onClick(DialogInterface dialog, int index) {
		activity.handler.postDelayed(new DelayedClickTask(this), 800);
	}
}
