/*
 * Second step of placing a sign, posted by SignFragment.setPreviewImage2. It adds the new sign
 * view and its four action views to the preview_layout frame and attaches the sign to signStore.
 * It then registers GlobalLayoutPreviewListener, so sizing waits until the sign view has been laid
 * out. Its fields carry the views and the shared preferences on to the later steps.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.caldaro.oishare.R;

import app.util.AppLogger;

final class PreviewSetupTask implements Runnable {
  
  PreviewSetupTask(
      SignFragment fragment, 
      SignActionImageView deleteView, 
      SignActionImageView moveView,
      SignActionImageView rotateView,
      SignActionImageView frameView,
      SharedPreferences prefs) {
    this.fragment = fragment;
    this.deleteView = deleteView;
    this.moveView = moveView;
    this.rotateView = rotateView;
    this.frameView = frameView;
    preferences = prefs;
  }
  
  @Override
  public void run() {
    Activity activity = fragment.getActivity();
    // The task is posted with a delay, so the fragment may be detached by the time it runs.
    if (activity == null) {
      AppLogger.debugIfLoggable(SignFragment.TAG, "setPreviewImage inner-post skip (activity is null)");
      return;
    }
    FrameLayout frameLayout = (FrameLayout) activity.findViewById(R.id.preview_layout);
    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.FILL_PARENT,
        FrameLayout.LayoutParams.FILL_PARENT);
    // The sign is added before its action views, so the handles are drawn above it. Any exception
    // stops here, before signStore.attach and before the layout listener is registered.
    try {
      frameLayout.addView(fragment.currentSignImage, param);
      frameLayout.addView(deleteView);
      frameLayout.addView(moveView);
      frameLayout.addView(rotateView);
      frameLayout.addView(frameView);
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
  final SignActionImageView deleteView;
  final SignActionImageView moveView;
  final SignActionImageView rotateView;
  final SignActionImageView frameView;
  final SignFragment fragment;

}
