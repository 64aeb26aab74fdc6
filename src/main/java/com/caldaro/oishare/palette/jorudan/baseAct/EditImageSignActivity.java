/*
 * Loads an image handed in by the launching intent, scales it to the screen and lets the user tap
 * a pixel to pick a color; pixels near that color, within a tolerance set by a seek bar, are made
 * transparent. Preview filtering runs on a worker thread over scaledBitmap and posts its result to
 * the image view through handler, while releasing the seek bar also builds baseBitmap from
 * originalBitmap. onCreate must run initViews before loadImage, because loading reads screenSize
 * and imageView. Saving writes the current preview as a PNG into app-private storage and records
 * its name in the "edit_sign" preferences, allowing at most 20 stored names.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import base.BaseActivity;
import app.filter.EditUtilities;
import app.util.AppLogger;
import app.util.Utilities;
import com.caldaro.oishare.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;

public class EditImageSignActivity extends BaseActivity implements OnTouchListener, OnSeekBarChangeListener, OnClickListener{
	private static final String TAG = EditImageSignActivity.class.getSimpleName();
	private ImageView imageView;
	/**
	 * originalBitmap is a mutable copy of the loaded, scaled image and is the source for rescaling
	 * and the full filter pass; previewBitmap is what the view shows and what gets saved;
	 * baseBitmap holds the last full filter result.
	 */
	private Bitmap originalBitmap,scaledBitmap,baseBitmap,previewBitmap;
	private RelativeLayout titleBarLayout;
	private Handler handler;
	/**
	 * Set while a preview worker runs; preview requests made meanwhile are dropped, not queued.
	 */
	private boolean processing = false;
	private Point touchPoint = null;
	private int pickedColor;
	/**
	 * Half-width of the color match window per channel, taken from the seek bar (0 to 100); at 0
	 * the open window (c, c) is empty, so nothing is cleared.
	 */
	private int tolerance = 50;
	/**
	 * While true, scaleBitmaps rescales the existing preview; applyColorFilter clears it so
	 * portrait rescaling rebuilds the preview from baseBitmap instead.
	 */
	private boolean useBaseBitmap = true;
	/**
	 * Blocks repeated saves and stops the back button from finishing; it is only reset in
	 * initViews.
	 */
	private boolean saving = false;
	/**
	 * Set by the first image touch; without it, an activity started with a "fromSign" extra closes
	 * on save without writing anything.
	 */
	private boolean touched = false;
	private SharedPreferences prefs;
	/**
	 * Target width and height from the "targetOptions" intent extra; only their ratio is used, to
	 * shape the loaded bitmap.
	 */
	private int[] targetSize = new int[] {0,0};
	private Display display;
	private Point screenSize;
	private int textViewHeight,seekBarHeight;
	private int counter = 0;
	/**
	 * Both bounds are exclusive, so a channel exactly at picked value plus or minus tolerance is
	 * kept.
	 */
	private boolean isBetween(int value, int lower, int upper){
		return lower < value && value < upper;
	}
	
	private boolean isGreaterThanBoth(int value, int aVal, int bVal){
		return value > aVal && value > bVal;
	}

	/**
	 * Fits the long side of originalBitmap to displaySize and keeps the aspect ratio: 1000x500
	 * with displaySize 720 gives a ratio of 0.72 and 720x360. The view and its wrapper are resized
	 * to the same size so the image has no letterbox and touch coordinates match bitmap pixels.
	 */
	private int scaleBitmaps(int displaySize,int orientation) {
		int newWidth = 0,newHeight = 0;
		if(originalBitmap.getWidth() >= originalBitmap.getHeight()) {
			newWidth = displaySize; 
			float shortSideRatio = newWidth*1.0f/originalBitmap.getWidth();
			newHeight = (int) (shortSideRatio*originalBitmap.getHeight());
		} else {
			newHeight = displaySize;
			float shortSideRatio = newHeight*1.0f/originalBitmap.getHeight();
			newWidth = (int) (shortSideRatio*originalBitmap.getWidth());
		}
		scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
		imageView.setImageBitmap(scaledBitmap);
		// Rescaling the preview from itself keeps the current transparency; once a full filter
		// pass exists and the screen is in portrait, the preview is rebuilt from baseBitmap
		// instead.
		if(previewBitmap != null && (useBaseBitmap || orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			previewBitmap = Bitmap.createScaledBitmap(previewBitmap,newWidth,newHeight,true);
			previewBitmap.setHasAlpha(true);
			imageView.setImageBitmap(previewBitmap);
		} else if(baseBitmap != null) {
			previewBitmap = Bitmap.createScaledBitmap(baseBitmap,newWidth, newHeight, true);
			previewBitmap.setHasAlpha(true);
			imageView.setImageBitmap(previewBitmap);
		}
		// These casts assume the view, its parent and the two containers above it are all
		// RelativeLayouts.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
		layoutParams.height = scaledBitmap.getHeight();
		layoutParams.width = scaledBitmap.getWidth();
		imageView.setLayoutParams(layoutParams);
		imageView.bringToFront();
		imageView.invalidate();
		RelativeLayout rlImageWrapper = (RelativeLayout) imageView.getParent();
		
		layoutParams = (RelativeLayout.LayoutParams)rlImageWrapper.getLayoutParams();
		layoutParams.height = scaledBitmap.getHeight();
		layoutParams.width = scaledBitmap.getWidth();
		rlImageWrapper.setLayoutParams(layoutParams);
		rlImageWrapper.bringToFront();
		rlImageWrapper.invalidate();
		
		RelativeLayout psMainContainer = (RelativeLayout) rlImageWrapper.getParent();
		psMainContainer.bringToFront();
		psMainContainer.invalidate();
		
		RelativeLayout outerContainer = (RelativeLayout) psMainContainer.getParent();
		outerContainer.requestLayout();
		
		outerContainer.bringChildToFront(psMainContainer);
		outerContainer.requestLayout();
		outerContainer.invalidate();
		
		psMainContainer.bringChildToFront(rlImageWrapper);
		psMainContainer.requestLayout();
		psMainContainer.invalidate();
		
		rlImageWrapper.bringChildToFront(imageView);
		rlImageWrapper.requestLayout();
		rlImageWrapper.invalidate();
		
		imageView.bringToFront();
		imageView.invalidate();
		
		return scaledBitmap.getWidth();
	}
	
	private void showSeekBar() {
		SeekBar seekBar = (SeekBar)findViewById(R.id.select_sign_tolerance_seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The image matrix translation is read and logged, but the pixel is taken at the raw touch
	 * coordinates, which match the bitmap because scaleBitmaps sizes the view to it.
	 */
	private void pickColorAt(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();

		float[] imageMatrixVals = new float[9];
		imageView.getImageMatrix().getValues(imageMatrixVals);
		float offsetX = imageMatrixVals[Matrix.MTRANS_X];
		float offsetY = imageMatrixVals[Matrix.MTRANS_Y];

		touchPoint = new Point((int)(touchX - offsetX),(int)(touchY - offsetY));
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".setEvaluateColor touch x : " + touchX + " touch y : " + touchY + " offset x : " + offsetX + " offset y : " + offsetY);
			AppLogger.debug(TAG, TAG + imageMatrixVals[0]);
		}
		touchPoint = new Point((int)touchX,(int)touchY);
		// A touch outside the bitmap makes getPixel throw; the exception is swallowed, so
		// pickedColor keeps its old value and neither the preview nor the seek bar is updated.
		try {
			pickedColor = scaledBitmap.getPixel(touchPoint.x, touchPoint.y);
			refreshPreview();
			showSeekBar();
		} catch (Exception e) {

		}
	}
	
	/**
	 * The preview always filters scaledBitmap, never the previous preview, so each tolerance
	 * change starts from unfiltered pixels.
	 */
	private void refreshPreview() {
		removeBackgroundColor(scaledBitmap);
	}
	
	private void loadImage() {
		Uri imageUri = getIntent().getData();
		Bitmap bitmap = null;
		// On first load scaledBitmap is null; afterwards the image is not reread and only the
		// existing preview or scaled bitmap is reused.
		if(scaledBitmap == null) {
			boolean error = false;
			if(imageUri != null) {

				try {
					String filePath = EditUtilities.getPathFromUri(EditImageSignActivity.this, imageUri, MediaStore.Images.ImageColumns.DATA) ;
					
					FileInputStream fileInputStream = null ;
					FileOutputStream fileOutputStream = null ;
					FileChannel inputChannel = null ;
					FileChannel outputChannel = null ;
					try {
						File file = new File(filePath) ;
						// The source file is first copied into the app's private "cropped_image"
						// file, so the source can be deleted and decoding reads only the private
						// copy.
						File outputFile = new File(getFileStreamPath("cropped_image").getPath()) ;
						fileInputStream = new FileInputStream(file) ;
						fileOutputStream = new FileOutputStream(outputFile);
						inputChannel = fileInputStream.getChannel() ;
						outputChannel = fileOutputStream.getChannel() ;
						inputChannel.transferTo(0, inputChannel.size(), outputChannel);
						// Only file-scheme sources named "temp.png" are removed, together with
						// their folder; the folder delete succeeds only when it is then empty.
						if(!imageUri.toString().startsWith("content")) {
							if(file.getName().endsWith("temp.png")) {
								// Temporary file: remove it and its folder.
								if(file.delete()) {
									if(file.getParentFile().delete()) {
										if(AppLogger.isDebugLoggable()) {
											AppLogger.debug(TAG, "delete ok");
										}
									}
								}
							}
						}
					} catch (Exception e) {
						error = true ;
						AppLogger.errorWithCause(TAG, "file error", e) ;
					} finally {
						try {
							if(inputChannel != null) {
								inputChannel.close() ;
							}
						} catch (Exception e) {
						}
						try {
							if(outputChannel != null) {
								outputChannel.close() ;
							}
						} catch (Exception e) {
						}
						try {
							if(fileInputStream != null) {
								fileInputStream.close() ;
							}
						} catch (Exception e) {
						}
						try {
							if(fileOutputStream != null) {
								fileOutputStream.close() ;
							}
						} catch (Exception e) {
						}
					}
					
					FileInputStream inputStream = null ;
					BufferedInputStream bufferedInputStream = null ;
					ByteArrayOutputStream bytearrayoutputstream = null ;
					try {
						inputStream = openFileInput("cropped_image") ;
						bufferedInputStream = new BufferedInputStream(inputStream) ;
						bytearrayoutputstream = new ByteArrayOutputStream();
					    byte[] buf = new byte[1024];
						// Reads the whole copy into memory in 1 KB chunks; a read of 0 or -1 ends
						// the loop.
						while(true) {
						    int readnum=bufferedInputStream.read(buf);
						    if(readnum <= 0) {
						      break;
						    }
						    bytearrayoutputstream.write( buf, 0, readnum );
						}
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap decodedBitmap = BitmapFactory.decodeByteArray(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size(), options);

						bitmap = decodedBitmap;
						
						// A missing "targetOptions" extra makes the index below throw, which sets
						// error and closes the activity.
						targetSize = getIntent().getIntArrayExtra("targetOptions");
						int scaledWidth = 0,scaledHeight = 0;
						// The long target side becomes the screen width: target 400x300 on a 1080
						// px wide screen gives 1080x810. The bitmap is stretched to this ratio
						// whatever its own shape, without filtering.
						if(targetSize[0] >= targetSize[1]) {
							scaledWidth = screenSize.x;
							float shortSideRatio = scaledWidth*1.0f/targetSize[0];
							scaledHeight = (int) (shortSideRatio*targetSize[1]);
						} else {
							scaledHeight = screenSize.x;
							float shortSideRatio = scaledHeight*1.0f/targetSize[1];
							scaledWidth = (int) (shortSideRatio*targetSize[0]);
						}
						scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
						
						
					    RelativeLayout rlImageWrapper = (RelativeLayout) findViewById(R.id.select_sign_image_view).getParent();
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)rlImageWrapper.getLayoutParams();
						layoutParams.height = scaledBitmap.getHeight();
						layoutParams.width = scaledBitmap.getWidth();
						rlImageWrapper.setLayoutParams(layoutParams);
						

					} catch (Exception e) {
						error = true ;
					} finally {
						try {
							if(inputStream != null) {
								inputStream.close() ;
							}
						} catch (Exception e) {
							
						}
						try {
							if(bufferedInputStream != null) {
								bufferedInputStream.close() ;
							}
						} catch (Exception e) {
							
						}
						try{
							if(bytearrayoutputstream != null) {
								bytearrayoutputstream.close() ;
							}
						}catch (Exception e) {
							
						}
					}
			
				} catch (Exception e) {
					AppLogger.errorWithCause(TAG, "", e) ;
				}
			}
			// Any copy, decode or size failure closes the screen.
			if(error || scaledBitmap == null){
				finish();
			}
			if(scaledBitmap != null) {
				bitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
		} else {
			if(previewBitmap != null) {
				bitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, false);
			} else {
				bitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
		// bitmap only signals that something was loaded; the view shows scaledBitmap and
		// originalBitmap becomes a mutable copy of it.
		if(bitmap != null) {
			imageView.setImageBitmap(scaledBitmap);
			imageView.setOnTouchListener(this);
			originalBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	}
	
	private void initViews() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "init()");
		}

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		screenSize = new Point();
		// If the size lookup fails, screenSize stays 0x0 and every size derived from it below is
		// 0.
		readDisplaySize(display, screenSize);

		SeekBar seekBar = (SeekBar)findViewById(R.id.select_sign_tolerance_seekbar);
		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.select_filter_seekbar_state2));
		seekBar.setMax(100);
		seekBar.setProgress(50);
		seekBar.setOnSeekBarChangeListener(this);
		RelativeLayout rl = (RelativeLayout)seekBar.getParent();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)rl.getLayoutParams();
		// The seek bar row is 10% of the screen height, for example 192 px on a 1920 px tall
		// screen; the label height copies it.
		layoutParams.height = (int) (screenSize.y*0.1f);
		seekBarHeight = layoutParams.height;
		rl.setLayoutParams(layoutParams);

		TextView textView = (TextView)findViewById(R.id.select_sign_seekbar_label);
		
		layoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
		layoutParams.height = (int) seekBarHeight;
		textViewHeight = layoutParams.height;

		imageView = (ImageView)findViewById(R.id.select_sign_image_view);

		tolerance = 50;
		DisplayMetrics dm = getDisplayMetrics();

		// Text size grows with screen width: 1080 px at density 3 gives 1080 / 60 = 18 dip.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,screenSize.x / (dm.density*20));

		textView.setGravity(Gravity.CENTER);
		textView.setText(getResources().getString(R.string.select_sign_text_area_label));

		handler = new Handler();
		saving = false;
		
		titleBarLayout  = (RelativeLayout)findViewById(R.id.select_sign_title_layout);
		SharedPreferences tmpPref = getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE);
		RelativeLayout.LayoutParams titleBarLayoutParams = (RelativeLayout.LayoutParams) titleBarLayout.getLayoutParams();
		// Uses the title bar height stored under the "SelectFilterActivityPref" preferences; 0,
		// also the default when absent, falls back to the dimension resource.
		int height = tmpPref.getInt("titleBarHeight", 0);
		if(height == 0)
			height = getResources().getDimensionPixelSize(R.dimen.title_bar_height);//default height
		titleBarLayoutParams.height = height;
		titleBarLayout.setLayoutParams(titleBarLayoutParams);

		findViewById(R.id.select_sign_image_save_button).setOnClickListener(this);
		findViewById(R.id.select_sign_back_button).setOnClickListener(this);
		findViewById(R.id.select_sign_cancel_sign_button).setOnClickListener(this);
	}

	// Makes pixels close to the picked color transparent in a copy of the bitmap, on a worker thread.
	private final void removeBackgroundColor(final Bitmap bitmap){
		// The flag is checked and set on the main thread and cleared by the worker in finally, so
		// a failed or empty run still lets the next request through.
		if(!processing) {
			processing = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if(bitmap == null){
							return;
						}
						// Each run filters its own copy and sets previewBitmap only once the copy
						// is filled. The view is only updated through the handler below, on the
						// main thread.
						final Bitmap preview = bitmap.copy( Bitmap.Config.ARGB_8888 , true);

						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						int totalCapacity = width*height;
						int empty = Color.TRANSPARENT;

						int pixels[] = new int[totalCapacity];
						preview.getPixels(pixels, 0, width, 0, 0, width, height);

						// Each window is the open range (channel - tolerance, channel +
						// tolerance); with picked (200, 200, 200) and tolerance 50 every window is
						// (150, 250).
						int selectedR = Color.red(pickedColor)+tolerance;
						int selectedG = Color.green(pickedColor)+tolerance;
						int selectedB = Color.blue(pickedColor)+tolerance;

						int rMin = selectedR-tolerance*2;
						int gMin = selectedG-tolerance*2;
						int bMin = selectedB-tolerance*2;

						for(int i=0;i<totalCapacity;i++){

							int pixel = pixels[i];

							int r = Color.red(pixel);
							int g = Color.green(pixel);
							int b = Color.blue(pixel);

							// The strongest channel is not compared: pixel (210, 190, 180) has red
							// highest, green and blue fall inside (150, 250), so it turns
							// transparent. When no channel beats both others, such as blue highest
							// or ties, only red and green are checked.
							if(isGreaterThanBoth(g, b, r)){
								if(isBetween(r, rMin, selectedR) && isBetween(b, bMin, selectedB)){
									pixels[i] = empty;
								}
							} 
							else if(isGreaterThanBoth(r, g, b)){
								if(isBetween(g, gMin, selectedG) && isBetween(b, bMin, selectedB)){
									pixels[i] = empty;
								}
							} 
							else if(isBetween(r, rMin, selectedR) && isBetween(g, gMin, selectedG)){
								pixels[i] = empty;
							}
						}
						preview.setHasAlpha(true);
						preview.setPixels(pixels, 0, width, 0, 0, width, height);
						// previewBitmap is assigned before the post, so the posted runnable shows
						// the newest preview even if a later run replaced it.
						previewBitmap = preview;
						handler.post(new Runnable() {

							@Override
							public void run() {
								imageView.setBackgroundColor(Color.TRANSPARENT);
								imageView.setImageBitmap(previewBitmap);
							}
						});
					} catch (Exception e) {

					} finally {
						processing = false;
					}
				}
			}).start();
		}
	}
	
	// Same color removal on the full original bitmap, written into baseBitmap.
	private final void applyColorFilter() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".evaluateBitmapRow");
		}
		// The color is captured when the pass starts, but tolerance is read live, so a seek bar
		// move during the pass affects the ranges.
		final int color = pickedColor;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					int width = originalBitmap.getWidth();
					int height = originalBitmap.getHeight();
					int totalCapacity = width*height;
					int empty = Color.TRANSPARENT;

					int pixels[] = new int[totalCapacity];
					originalBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

					int selectedR = Color.red(color)+tolerance;
					int selectedG = Color.green(color)+tolerance;
					int selectedB = Color.blue(color)+tolerance;

					int rMin = selectedR-tolerance*2;
					int gMin = selectedG-tolerance*2;
					int bMin = selectedB-tolerance*2;

					for(int i=0;i<totalCapacity;i++){

						int pixel = pixels[i];

						int r = Color.red(pixel);
						int g = Color.green(pixel);
						int b = Color.blue(pixel);
						
						if(isGreaterThanBoth(g, b, r)){
							if(isBetween(r, rMin, selectedR) && isBetween(b, bMin, selectedB)){
								pixels[i] = empty;
							}
						} 
						else if(isGreaterThanBoth(r, g, b)){
							if(isBetween(g, gMin, selectedG) && isBetween(b, bMin, selectedB)){
								pixels[i] = empty;
							}
						} 
						else if(isBetween(r, rMin, selectedR) && isBetween(g, gMin, selectedG)){
							pixels[i] = empty;
						}
					}
					// The result is immutable and replaces baseBitmap; this pass has no processing
					// guard, so overlapping passes each assign it in turn.
					baseBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
					baseBitmap.setHasAlpha(true);
					useBaseBitmap = false;
				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * Uses the short screen side as the fit size; in landscape it also subtracts the seek bar row,
	 * its label, the title bar and the status bar. With a short side of 1080, rows of 108 and 108,
	 * a title bar of 144 and a status bar of 72, the image gets 648 px.
	 */
	private void updateLayout(int orientation) {
		readDisplaySize(display, screenSize);

		int displaySize = screenSize.x > screenSize.y?screenSize.y:screenSize.x;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			int seekBarHeight = this.seekBarHeight;
			if(seekBarHeight > 0) {
				displaySize -= seekBarHeight + textViewHeight;
			}
			int titleBarHeight = titleBarLayout.getHeight();
			// Before the first layout pass the title bar measures 0, so the dimension default is
			// used.
			if(titleBarHeight == 0) {
				titleBarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
			}
			int statusBarHeight = getStatusBarHeight();
			displaySize -= titleBarHeight + statusBarHeight;
		}

		scaleBitmaps(displaySize, orientation);
	}
	
	private int getStatusBarHeight(){
		int statusBarHeight = 0;
		// When "hasStatusHeight" is true the stored height is used; otherwise the top of the
		// window's visible frame is measured and stored under "statusHeight".
		if(prefs.getBoolean("hasStatusHeight", false)) {
			statusBarHeight = prefs.getInt("statusHeight", 0);
		} else {
			Rect rectgle= new Rect();
			Window window= getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
			statusBarHeight= rectgle.top;
			Editor editor = prefs.edit();
			editor.putInt("statusHeight", statusBarHeight);
			editor.commit();
		}
		return statusBarHeight;
	}
	
	void readDisplaySize (Display display, Point size) {
		Class decoratedDisplay = Display.class;   
        // Display.getSize is looked up by reflection; without it the older width/height getters are used
        try {
			// Other reflection failures are only logged and leave size unchanged.
			decoratedDisplay.getMethod("getSize",  new Class[] { Class.forName("android.graphics.Point") }).invoke(display,size);
		} catch (NoSuchMethodException e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
		} catch (ClassNotFoundException e) {
			AppLogger.errorWithCause(TAG, "ClassNotFoundException", e) ;
		} catch (IllegalArgumentException e) {
			AppLogger.errorWithCause(TAG, "IllegalArgumentException", e) ;
		} catch (IllegalAccessException e) {
			AppLogger.errorWithCause(TAG, "IllegalAccessException", e) ;
		} catch (InvocationTargetException e) {
			AppLogger.errorWithCause(TAG, "InvocationTargetException", e) ;
		}

	}


	/**
	 * Writes the shown preview, or the unfiltered scaledBitmap when no preview exists, as PNG; PNG
	 * is lossless, so the quality argument has no effect.
	 */
	public synchronized boolean saveSignImage() {
		if(scaledBitmap == null){
			return false;
		}
		if(saving){
			return false;
		}
		saving = true;
		// The millisecond timestamp makes each name distinct within one install.
		String newFileName = "imageSignPreview_" + System.currentTimeMillis();

		FileOutputStream fos = null ;
		boolean result = true ;
		try {
			fos = openFileOutput(newFileName, MODE_PRIVATE);
			if(previewBitmap != null) {
				previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); 
			} else {
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); 
			}
		} catch (Exception e) {
			result = false ;
			AppLogger.errorWithCause(TAG, "save error", e) ;
		} finally {
			try {
				if(fos != null) {
					fos.close() ;
				}
			} catch (Exception e) {
				
			}
		}
		Editor editor = prefs.edit();
		if(result) {
			// Names are joined with commas: an empty list becomes "imageSignPreview_1", while "a"
			// becomes "a,imageSignPreview_1".
			String names = prefs.getString("SIGN_IMAGE_NAMES", "");
			String newNames = "";
			if("".equals(names)){
				newNames = names+newFileName;
			} else {
				newNames = names+","+newFileName;
			}
			editor.putString("SIGN_IMAGE_NAMES", newNames);
			editor.putString("SIGN_IMAGE_NEW_NAME", newFileName);
		}
		// The new-image flag is written on failure as well, so the stored value always reflects
		// the last attempt; commit writes synchronously before the activity finishes.
		editor.putBoolean("SIGN_IMAGE_NEW", result);
		editor.commit();

		return result;
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside touches, only by its OK button; the font
	 * size is applied after show because the dialog views exist only then.
	 */
	public void showMessageDialog(int resId){
		String message = getResources().getString(resId);
		AlertDialog.Builder builder = new AlertDialog.Builder(EditImageSignActivity.this, AlertDialog.THEME_HOLO_DARK);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.show();
		Utilities.setDefaultDialogFontSize(dialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_sign_image_save_button:
			String names = prefs.getString("SIGN_IMAGE_NAMES", "");
			// More than 19 stored names, that is 20 or more, blocks the save and keeps the screen
			// open with a message.
			if(!"".equals(names)){
				String[] nameArray = null;
				if(names.contains(",")){
					nameArray = names.split(",");
				} else {
					nameArray = new String[] { names };
				}
				if(nameArray.length > 19){
					showMessageDialog(R.string.sign_preview_max_reached_text);
					return;
				}
			}
			// A screen started with a "fromSign" extra and never touched closes without saving;
			// otherwise it saves, ignores the result and closes.
			if(getIntent().getParcelableExtra("fromSign") != null && !touched){
				finish();
			} else {
				saveSignImage();
				finish();
			}
			break;

		case R.id.select_sign_back_button:
			if(!saving){
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "onConfigurationChanged");
		}
		// Small screens are held in portrait by onWindowFocusChanged, so a landscape change there
		// skips the relayout.
		if(!EditUtilities.isLargeScreen(this) && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			super.onConfigurationChanged(newConfig);
			return;
		}

		updateLayout(newConfig.orientation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "onCreate");
		}
		// The theme is set before setContentView so the inflated views use it; prefs must exist
		// before initViews and the later relayouts that read the status bar height.
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		setContentView(R.layout.edit_image_sign_layout);
		
		prefs = getSharedPreferences("edit_sign", MODE_PRIVATE);
		initViews();
		loadImage();
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Every change, including the reset to 50 in onTouch, asks for a new preview; requests
		// made while a worker runs are dropped.
		if(seekBar.getId() == R.id.select_sign_tolerance_seekbar) {
			tolerance = progress;
			refreshPreview();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState ) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(seekBar.getId() == R.id.select_sign_tolerance_seekbar) {
			// Clearing processing lets the final tolerance start a preview even while an earlier
			// worker is still running, then the full-size pass is started.
			processing = false;
			tolerance = seekBar.getProgress();
			refreshPreview();
			applyColorFilter();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every single-finger event on the image, so moves and lifts also
		// pick a color again at the current finger position.
		if(event.getPointerCount() == 1 && v.getId() == R.id.select_sign_image_view){
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "seEvaluateColor");
			}
			((RelativeLayout)findViewById(R.id.select_sign_tolerance_seekbar_label_container)).setVisibility(View.VISIBLE);
			((SeekBar)findViewById(R.id.select_sign_tolerance_seekbar)).setProgress(50);
			((TextView)findViewById(R.id.select_sign_seekbar_label)).setText(getResources().getString(R.string.edit_sign_seekbar_label));
			touched = true;
			pickColorAt(event);
			return true;
		}
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Large screens follow the sensor only when system auto-rotation is on; other screens are
		// held in portrait. The layout is redone for the current orientation on each focus gain.
		if(hasFocus) {
			boolean isAutoRotationOn = Utilities.isAutoRotationOn(getActivityContext());

			if(EditUtilities.isLargeScreen(EditImageSignActivity.this)) {
				if(isAutoRotationOn) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			int orientation = getResources().getConfiguration().orientation;
			updateLayout(orientation);
		}
	}
	
	/**
	 * Reads metrics of the default display; initViews uses its density for the label text size.
	 */
	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

}
