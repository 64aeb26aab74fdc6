/*
 * Finishes placing a new sign once its view has been laid out. PreviewSetupTask registers this
 * listener on the sign view. On the first layout pass the listener unregisters itself, builds the
 * preview drawable from the focused list item and places the four action views around the sign's
 * center. The branch taken depends on the focused item's mode and, in mode 1, on its text-sign
 * flag (tag 2131822148). Each branch that finishes installs the drawable in the sign_preview layer
 * list, applies a display scale and posts PreviewPostTask on the fragment's handler for the last
 * step.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

import com.caldaro.oishare.R;

class GlobalLayoutPreviewListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Carries the fragment and the four action views created for this sign; the listener passes
     * itself on so PreviewPostTask can reach them too.
     */
    final PreviewSetupTask setupTask;
  final Activity activity;
  GlobalLayoutPreviewListener(PreviewSetupTask setupTask, Activity activity) {
    this.setupTask = setupTask;
    this.activity = activity;
  }
  
  @Override
  public void onGlobalLayout() {
    SignFragment fragment = setupTask.fragment;
    // Removing the listener first makes the work below run once; left registered, every later
    // layout pass of the sign view would rebuild its drawable and move the handles back.
    fragment.currentSignImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    // Stored display width, default 0; with 0 the half-width preview size becomes 0, and both
    // non-text bitmap branches return before scaling anything.
    int dispWidth = activity
        .getSharedPreferences("SelectFilterActivityPref",
            Context.MODE_PRIVATE).getInt("dispWidth", 0);
    
    fragment.prefs.edit().putInt("sign_image_preview_resource_size",
        dispWidth).commit();
    
    // Integer division happens before the float conversion: 1080 gives 270 and 1083 also gives
    // 270. smallLen is the on-screen length of the sign's longer side after applyScale.
    float smallLen = dispWidth / 4;
    
    Resources res = fragment.getResources();
    BitmapDrawable drawable;
    float scale;
    
    // Mode 0 items supply a drawable resource id for their preview.
    if (fragment.currentFocus.getMode() == 0) {
      Bitmap previewImage2 = ((BitmapDrawable) res
          .getDrawable(fragment.currentFocus
                  .getCurrentPreviewDrawableId())).getBitmap();
      
      // A mutable ARGB_8888 copy of the full-size source, handed to setSignImageBitmap at the end.
      fragment.previewBitmap = previewImage2
          .copy(Bitmap.Config.ARGB_8888, true);
      float previewSize = dispWidth * 0.5f;
      // Ratio from the source to the half-width preview: dispWidth 1080 and a 180 px high source
      // give 540 / 180 = 3.0.
      float resourceScale = previewSize / previewImage2.getHeight();
      fragment.currentSignImage.setScaleOfSignPreviewToResouce(resourceScale);
      int intPreviewSize = (int) previewSize;
      // Returning here also skips PreviewPostTask, so the sign stays invisible and its handles are
      // never linked to it.
      if (intPreviewSize <= 0) {
        return;
      }
      // Both sides get intPreviewSize, so the scaled bitmap is square whatever the source's
      // proportions.
      Bitmap previewImage = Bitmap.createScaledBitmap(previewImage2,
          intPreviewSize, intPreviewSize, false);
      
      drawable = new BitmapDrawable(res, previewImage);
      // Shrinks the half-width preview to smallLen on screen: 270 / 540 = 0.5.
      scale = smallLen / previewImage.getHeight();
      
      // The handles sit at plus or minus half of smallLen from the center, for example ±135 for
      // dispWidth 1080.
      float left = -smallLen / 2.0f;
      float right = smallLen / 2.0f;
      // Corners with y growing downward: delete handle top-left, move handle bottom-left, frame
      // handle top-right, rotate handle bottom-right.
      fragment.placeActionView(setupTask.deleteView, left, left);
      fragment.placeActionView(setupTask.moveView, left, right);
      fragment.placeActionView(setupTask.frameView, right, left);
      fragment.placeActionView(setupTask.rotateView, right, right);
      
    } else if (fragment.currentFocus.getMode() == 1) {
      
      BitmapDrawable highResDrawable = ((BitmapDrawable) fragment.currentFocus
          .getImageDrawableForPreviewHighRes());
      
      Bitmap previewImage2 = highResDrawable.getBitmap();
      
      fragment.previewBitmap = previewImage2
          .copy(Bitmap.Config.ARGB_8888, true);
      
      // The text-sign tag may be absent, so it is null-checked before unboxing.
      if (((Boolean) fragment.currentFocus.getTag(2131822148) != null)
          && ((Boolean) fragment.currentFocus
              .getTag(2131822148))) {
        if (previewImage2.getWidth() <= 0
            || previewImage2.getHeight() <= 0) {
          return;
        }
        // Text signs use the high-res bitmap at its own size; only the stored per-tag scale
        // shrinks them.
        drawable = new BitmapDrawable(res, previewImage2);
        
        String currentTag = (String) fragment.currentFocus
            .getTag();
        
        // The stored scale is keyed by the item's tag string; an absent or empty tag, or a tag
        // never stored, gives 1.0.
        if ((currentTag != null) && !("".equals(currentTag))) {
          scale = fragment.prefs.getFloat(
              currentTag, 1.0f);
        } else {
          scale = 1.0f;
        }
        
        // With a null tag the key becomes "null_mode"; the default mode is 1.
        int signMode = fragment.prefs.getInt(
            currentTag + "_mode", 1);
        fragment.currentSignImage.setSignImageMode(signMode);
        fragment.currentSignImage
            .setScaleOfSignPreviewToResouce(1.0f);
        
        int largeLenX = previewImage2.getWidth();
        int largeLenY = previewImage2.getHeight();
        
        // Handle offsets follow the scaled bitmap: a 400 by 200 bitmap at scale 0.5 gives padX 200
        // and padY 100, so the handles go to (±100, ±50).
        int padX = (int) (largeLenX * scale);
        int padY = (int) (largeLenY * scale);
        // padX / 2 is integer division, so an odd padX of 101 puts the left handles at -50, not
        // -50.5.
        float left = -padX / 2;
        float top = -padY / 2;
        fragment.placeActionView(setupTask.deleteView, left, top);
        
        float bottom = padY / 2;
        fragment.placeActionView(setupTask.moveView, left, bottom);
        
        float right = padX / 2;
        fragment.placeActionView(setupTask.frameView, right, top);
        
        fragment.placeActionView(setupTask.rotateView, right, bottom);
      } else {
        float resourceScale;
        int intPreviewSizeX;
        int intPreviewSizeY;
        // Fits the longer side to half the display width and scales the other side by the same
        // ratio: a 300 by 600 source at dispWidth 1080 gives resourceScale 0.9 and a 270 by 540
        // preview.
        if (previewImage2.getWidth() <= previewImage2
            .getHeight()) {
          float previewSize = dispWidth * 0.5f;
          resourceScale = previewSize / previewImage2.getHeight();
          intPreviewSizeY = (int) previewSize;
          intPreviewSizeX = (int) (previewImage2
              .getWidth() * resourceScale);
        } else {
          float previewSize = dispWidth * 0.5f;
          resourceScale = previewSize / previewImage2.getWidth();
          intPreviewSizeX = (int) previewSize;
          intPreviewSizeY = (int) (previewImage2
              .getHeight() * resourceScale);
        }
        fragment.currentSignImage
            .setScaleOfSignPreviewToResouce(resourceScale);
        if (intPreviewSizeX <= 0 || intPreviewSizeY <= 0) {
          return;
        }
        Bitmap previewImage = Bitmap.createScaledBitmap(
            previewImage2, intPreviewSizeX,
            intPreviewSizeY, false);
        // Second size check after createScaledBitmap, done before the bitmap is wrapped in a
        // drawable.
        if (previewImage.getWidth() <= 0
            || previewImage.getHeight() <= 0) {
          return;
        }
        
        drawable = new BitmapDrawable(res, previewImage);
        
        // Divides by the longer preview side so that side ends up smallLen on screen: 270 / 540 =
        // 0.5 shows the 270 by 540 preview as 135 by 270, with handles at (±67.5, ±135).
        scale = smallLen
            / (intPreviewSizeY >= intPreviewSizeX ? (float) intPreviewSizeY
                : intPreviewSizeX);
        
        float scaledWidth = intPreviewSizeX * scale;
        float left = -scaledWidth / 2.0f;
        float scaledHeight = intPreviewSizeY * scale;
        float top = -scaledHeight / 2.0f;
        fragment.placeActionView(setupTask.deleteView, left, top);
        
        float bottom = scaledHeight / 2.0f;
        fragment.placeActionView(setupTask.moveView, left, bottom);
        
        float right = scaledWidth / 2.0f;
        fragment.placeActionView(setupTask.frameView, right, top);
        
        fragment.placeActionView(setupTask.rotateView, right, bottom);
      }
    } else {
      // Any other mode clears the member layer and applies scale 0.
      drawable = null;
      scale = 0.0f;
    }
    
    LayerDrawable layers = (LayerDrawable) res.getDrawable(R.drawable.sign_preview);
    // Replaces only the layer with id sign_preview_menber; the other layers of sign_preview stay
    // as the resource defines them.
    layers.setDrawableByLayerId(R.id.sign_preview_menber, drawable);
    layers.invalidateSelf();
    fragment.currentSignImage.setImageDrawable(layers);
    fragment.currentSignImage.applyScale(scale, true);
    fragment.currentSignImage.setDrugMode(false);
    fragment.currentSignImage.setSignImageBitmap(fragment.previewBitmap);
    fragment.setButtonVisibility(fragment.currentSignImage, View.INVISIBLE);
    // Posted 10 ms later instead of run inline, so that the visibility and family changes happen
    // after this layout callback returns.
    fragment.handler.postDelayed(new PreviewPostTask(this), 10);
  }
 
}
