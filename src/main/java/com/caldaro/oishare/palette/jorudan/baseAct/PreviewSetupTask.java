package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.caldaro.oishare.R;

import app.util.AppLogger;

/**
 * Second stage of setPreviewImage2. It adds the new sign and then its handles to preview_layout,
 * so the handles draw above the sign, and waits for layout.
 */
final class PreviewSetupTask implements Runnable {
  
  PreviewSetupTask(
      SignFragment f, 
      SignActionImageView v, 
      SignActionImageView vi,
      SignActionImageView vie,
      SignActionImageView view,
      SharedPreferences prefs) {
    fragment = f;
    // Parameter order matches setPreviewImage2: view is delview, view1 moveview, view2 rotateview,
    // and the parameter named view becomes view3.
    this.view = v;
    view1 = vi;
    view2 = vie;
    view3 = view;
    preferences = prefs;
  }
  
  @Override
  public void run() {
    Activity activity = fragment.getActivity();
    if (activity == null) {
      AppLogger.debugIfLoggable(SignFragment.TAG, "setPreviewImage inner-post skip (activity is null)");
      return;
    }
    FrameLayout frameLayout = (FrameLayout) activity.findViewById(R.id.preview_layout);
    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.FILL_PARENT,
        FrameLayout.LayoutParams.FILL_PARENT);
    // If any view cannot be added, the sign is not attached to signStore and no layout listener is
    // set.
    try {
      frameLayout.addView(fragment.currentSignImage, param);
      frameLayout.addView(view);
      frameLayout.addView(view1);
      frameLayout.addView(view2);
      frameLayout.addView(view3);
    } catch (Exception e) {

      e.printStackTrace();
      return;
    }
    fragment.signStore.attach(fragment.currentSignImage);
    
    fragment.currentSignImage
    .getViewTreeObserver()
    .addOnGlobalLayoutListener(new GlobalLayoutPreviewListener(this, activity));
  }
  
  final SharedPreferences preferences;
  final SignActionImageView view;
  final SignActionImageView view1;
  final SignActionImageView view2;
  final SignActionImageView view3;
  final SignFragment fragment;

}
