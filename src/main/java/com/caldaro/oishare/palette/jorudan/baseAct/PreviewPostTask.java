/*
 * Last step of placing a sign, run on the fragment's handler after GlobalLayoutPreviewListener has
 * sized it. It makes the sign, its frame and its buttons visible, links the four action views and
 * the sign in both directions and switches all five views to matrix scaling. In landscape it also
 * rescales the sign by the stored landscape-to-portrait ratio. Only then does it clear
 * settingPreview, save the matrix, refresh the menu, re-enable the tabs and clear the text-sign
 * edit flags.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView.ScaleType;

import app.util.AppLogger;

final class PreviewPostTask implements Runnable {
  PreviewPostTask(GlobalLayoutPreviewListener listener) {
    this.listener = listener;
  }
  
  @Override
  public void run() {
    // The task runs after a delay, by which time the fragment may have lost its activity.
    SignActivity activity = (SignActivity) listener.setupTask.fragment.getActivity();
    if (activity == null) {
      AppLogger.debugIfLoggable(SignFragment.TAG, "setPreviewImage inner-post2 skip (activity is null)");
      return;
    }
    SignFragment fragment = listener.setupTask.fragment;
    PreviewSetupTask setupTask = listener.setupTask;
    
    fragment.currentSignImage.setVisibility(View.VISIBLE);
    fragment.setButtonVisibility(fragment.currentSignImage, View.VISIBLE);
    fragment.setPreviewFrameVisibility2(fragment.currentSignImage, View.VISIBLE);
    fragment.currentSignImage.refreshDrawableState();
    
    // clearFamily runs first, so the family is rebuilt from these four views alone.
    fragment.currentSignImage.clearFamily();
    fragment.currentSignImage.addToFamily(setupTask.deleteView);
    fragment.currentSignImage.addToFamily(setupTask.moveView);
    fragment.currentSignImage.addToFamily(setupTask.rotateView);
    fragment.currentSignImage.addToFamily(setupTask.frameView);
    setupTask.deleteView.setSignImage(fragment.currentSignImage);
    setupTask.moveView.setSignImage(fragment.currentSignImage);
    setupTask.rotateView.setSignImage(fragment.currentSignImage);
    setupTask.frameView.setSignImage(fragment.currentSignImage);
    
    fragment.currentSignImage.setScaleType(ScaleType.MATRIX);
    setupTask.rotateView.setScaleType(ScaleType.MATRIX);
    setupTask.moveView.setScaleType(ScaleType.MATRIX);
    setupTask.frameView.setScaleType(ScaleType.MATRIX);
    setupTask.deleteView.setScaleType(ScaleType.MATRIX);
    int orientation = fragment.getResources().getConfiguration().orientation;
    fragment.currentSignImage.setNewSign(true);
    
    // Example: a stored port scale of 0.5 and land scale of 0.3 give a ratio of 0.6. A stored 0 in
    // either means no ratio is applied, which also avoids dividing by zero.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      fragment.currentSignImage.setPortToLandNewAdd(true);

      SharedPreferences prefs = fragment.getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
      float previewImagePortScale = prefs.getFloat("previewImagePortScale", 0.0f);
      float previewImageLandScale = prefs.getFloat("previewImageLandScale", 0.0f);
      if ((previewImagePortScale != 0)
          && (previewImageLandScale != 0)) {
          float landPortRatio = previewImageLandScale
              / previewImagePortScale;
          fragment.currentSignImage.applyScale(landPortRatio, true);
      }
    } else {
      fragment.currentSignImage.setPortToLandNewAdd(false);
    }
    
    // Until this point onClick and onTouch have no effect, because both check settingPreview
    // first.
    fragment.settingPreview = false;
    
    // Captures savedMatrix after the landscape scale above, so the saved transform matches what is
    // shown.
    fragment.saveCurrentImageMatrix2();
    fragment.refreshSignMenu();
    
    activity.signDeleted = false;
    ((MainTabActivity) activity.getParent()).setTabEnabled(true);
    setupTask.preferences.edit().putBoolean("isEditTextSign", false).commit();
    setupTask.preferences.edit().putBoolean("isEditTextSignCancel", false).commit();
  }
  
  final GlobalLayoutPreviewListener listener;
}
