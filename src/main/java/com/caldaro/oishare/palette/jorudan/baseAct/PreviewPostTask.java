package com.caldaro.oishare.palette.jorudan.baseAct;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView.ScaleType;

import app.util.AppLogger;

/**
 * Last stage of setPreviewImage2, queued by GlobalLayoutPreviewListener. It shows the new sign and
 * its handles, links them as a family and ends the build.
 */
final class PreviewPostTask implements Runnable {
  PreviewPostTask(GlobalLayoutPreviewListener l) {
    listener = l;
  }
  
  @Override
  public void run() {
    SignActivity activity = (SignActivity) listener.setupTask.fragment.getActivity();
    if (activity == null) {
      AppLogger.debugIfLoggable(SignFragment.TAG, "setPreviewImage inner-post2 skip (activity is null)");
      return;
    }
    SignFragment fm = listener.setupTask.fragment;
    PreviewSetupTask code = listener.setupTask;
    
    fm.currentSignImage.setVisibility(View.VISIBLE);
    fm.setButtonVisibility(fm.currentSignImage, View.VISIBLE);
    fm.setPreviewFrameVisibility2(fm.currentSignImage, View.VISIBLE);
    fm.currentSignImage.refreshDrawableState();
    
    // The family is rebuilt from scratch. Each handle also points back to the sign, which
    // handleRotateTouch and onTouch reach through getSignImage.
    fm.currentSignImage.clearFamily();
    fm.currentSignImage.addToFamily(code.view);
    fm.currentSignImage.addToFamily(code.view1);
    fm.currentSignImage.addToFamily(code.view2);
    fm.currentSignImage.addToFamily(code.view3);
    code.view.setSignImage(fm.currentSignImage);
    code.view1.setSignImage(fm.currentSignImage);
    code.view2.setSignImage(fm.currentSignImage);
    code.view3.setSignImage(fm.currentSignImage);
    
    fm.currentSignImage.setScaleType(ScaleType.MATRIX);
    code.view2.setScaleType(ScaleType.MATRIX);
    code.view1.setScaleType(ScaleType.MATRIX);
    code.view3.setScaleType(ScaleType.MATRIX);
    code.view.setScaleType(ScaleType.MATRIX);
    int orientation = fm.getResources().getConfiguration().orientation;
    fm.currentSignImage.setNewSign(true);
    
    // In landscape the landscape/portrait preview ratio is passed to applyScale, only when both
    // are stored: 0.75 / 0.5 gives 1.5.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      fm.currentSignImage.setPortToLandNewAdd(true);

      SharedPreferences prefs = fm.getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
      float previewImagePortScale = prefs.getFloat("previewImagePortScale", 0.0f);
      float previewImageLandScale = prefs.getFloat("previewImageLandScale", 0.0f);
      if ((previewImagePortScale != 0)
          && (previewImageLandScale != 0)) {
          float portLandPreviewImageMagnetion2 = previewImageLandScale
              / previewImagePortScale;
          fm.currentSignImage.applyScale(portLandPreviewImageMagnetion2, true);
      }
    } else {
      fm.currentSignImage.setPortToLandNewAdd(false);
    }
    
    // Cleared before saveCurrentImageMatrix2 so that saveSignParams stores the new sign's
    // placement.
    fm.settingPreview = false;
    
    fm.saveCurrentImageMatrix2();
    fm.refreshSignMenu();
    
    // Ends the flags set when the build began and re-enables the tabs disabled in onClick.
    activity.signDeleted = false;
    ((MainTabActivity) activity.getParent()).setTabEnabled(true);
    code.preferences.edit().putBoolean("isEditTextSign", false).commit();
    code.preferences.edit().putBoolean("isEditTextSignCancel", false).commit();
  }
  
  final GlobalLayoutPreviewListener listener;
}
