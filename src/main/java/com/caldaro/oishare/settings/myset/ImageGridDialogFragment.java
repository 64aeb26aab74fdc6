/*
 * Shows a full-screen, transparent-backed dialog with a grid of 25 image views. On the first
 * global layout pass it caps the grid width, wires the close, grid and image touch handlers, and
 * focuses the image at the preset 1-based selectedPosition. Touching an image reports its 1-based
 * index to the listener, if any, and dismisses the dialog. The close icon and any pause of the
 * fragment also dismiss it. selectedPosition must be set before the first layout, while the
 * listener is read only at touch time.
 */
package com.caldaro.oishare.settings.myset;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.caldaro.oishare.R;

import java.util.Objects;

public class ImageGridDialogFragment extends DialogFragment {
	/**
	 * The array order fixes each image's number: IMAGE_IDS[0] is reported as 1 and IMAGE_IDS[24]
	 * as 25.
	 */
	protected static final int IMAGE_IDS[] = {R.id.iv_img_00, R.id.iv_img_01, R.id.iv_img_02, R.id.iv_img_03,
	                                          R.id.iv_img_04, R.id.iv_img_05, R.id.iv_img_06, R.id.iv_img_07,
	                                          R.id.iv_img_08, R.id.iv_img_09, R.id.iv_img_10, R.id.iv_img_11,
	                                          R.id.iv_img_12, R.id.iv_img_13, R.id.iv_img_14, R.id.iv_img_15,
	                                          R.id.iv_img_16, R.id.iv_img_17, R.id.iv_img_18, R.id.iv_img_19,
	                                          R.id.iv_img_20, R.id.iv_img_21, R.id.iv_img_22, R.id.iv_img_23,
	                                          R.id.iv_img_24,};
	private ImageSelectListener listener = null;
	/**
	 * A 1-based index into IMAGE_IDS, read once during the first layout; for example, 3 focuses
	 * IMAGE_IDS[2].
	 */
	int selectedPosition;
	/**
	 * Kept in a field so the listener can unregister itself from inside its own callback.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Context context = getActivity();
		Objects.requireNonNull(context);
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.image_grid_layout);
		Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		return dialog;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.image_grid_layout, container, false);
		ConstraintLayout gridLayout = myFragmentView.findViewById(R.id.image_grid);
		// Runs once the views have been measured, because getWidth returns 0 before layout.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// 最大幅設定
				Dialog dialog = getDialog();
				View grid = dialog.findViewById(R.id.image_grid);
				ViewGroup.LayoutParams params = grid.getLayoutParams();
				int initWidth = grid.getWidth();
				int maxWidth = getResources().getDimensionPixelSize(R.dimen.image_grid_margin_width);
				// The width only shrinks: a grid laid out at 1200 px with a maximum of 800 px
				// becomes 800 px, while a 600 px grid keeps its size.
				if (maxWidth < initWidth) {
					params.width = maxWidth;
					grid.setLayoutParams(params);
				}
				// リスナー解消
				gridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

				// Acts on ACTION_DOWN, so pressing the icon closes the dialog without waiting for
				// the release.
				dialog.findViewById(R.id.iv_close).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(final View view, final MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							ImageGridDialogFragment.this.dismiss();
							return true;
						}
						return false;
					}
				});

				ConstraintLayout layout = dialog.findViewById(R.id.image_grid);
				// Consuming the press on the grid's own area keeps it from reaching the views
				// behind the grid.
				layout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(final View v, final MotionEvent event) {
						// グリッド内のタッチ(ACTION_DOWN)を消費する
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							return true;
						}
						return false;
					}
				});
				for (int i = 0; i < IMAGE_IDS.length; i++) {
					ImageView image = dialog.findViewById(ImageGridDialogFragment.IMAGE_IDS[i]);
					// 通知する番号は1始まり
					final int imageIndex = i + 1;
					// Focusable in touch mode so that requestFocus below works on touch screens
					// and the focus highlight can show.
					image.setFocusable(true);
					image.setFocusableInTouchMode(true);
					// Captured per image so that losing focus restores that image's own original
					// background.
					final Drawable defaultBackground = image.getBackground();
					image.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(final View v, final boolean hasFocus) {
							if (hasFocus) {
								v.setBackgroundResource(R.drawable.rounded_corner);
							} else {
								v.setBackground(defaultBackground);
							}
						}
					});
					image.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(final View v, final MotionEvent event) {
							// Only the initial press selects; moves and releases fall through
							// unhandled.
							if (event.getAction() != MotionEvent.ACTION_DOWN) {
								return false;
							}
							if (listener != null) {
								listener.onImageSelected(imageIndex);
							}
							dismiss();
							return true;
						}
					});
				}
				// The focus listener above draws the highlight around the current choice.
				ImageView image = getDialog().findViewById(
						ImageGridDialogFragment.IMAGE_IDS[selectedPosition - 1]);
				if (image != null) {
					image.requestFocus();
				}
			}
		};
		gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		return myFragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any pause closes the dialog without reporting a selection.
		dismiss();
	}

	public interface ImageSelectListener {
		/**
		 * The index ranges from 1 to 25.
		 */
		void onImageSelected(int index);
	}

	public void setSelectedPosition(final int position) {
		selectedPosition = position;
	}

	public void setListener(final ImageSelectListener listener) {
		this.listener = listener;
	}
}
