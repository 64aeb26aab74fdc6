/*
 * Lets the user draw a signature with touch strokes on a square surface of fixed pixel size, saves
 * the strokes to an app-private file by Java serialization, and exports PNG thumbnail and preview
 * images. Touch handling and the setters change the shared stroke list and paint under one lock,
 * then ask a background DrawThread to repaint. That thread starts when the surface is created and
 * stops when it is destroyed or on release. The exports scale the strokes to the requested bitmap
 * size, draw them, then scale them back.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import app.filter.SerializablePath;
import app.util.AppLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class HandSignSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "c";

	/**
	 * Side length in pixels of the square surface; strokes are stored in this coordinate space.
	 */
	private int size;
	private float penWidth;
	private ArrayList paths;
	private Paint paint;
	private Context context;
	SurfaceHolder holder;

	private SerializablePath currentPath;
	private boolean drawing;
	private TextView guideView;
	private Bitmap backGround;
	private boolean imageMode;
	private PathChangeListener pathChangeListener;
	private String thumbName = "";
	private String pathsName;
	private String previewName = "";
	private DrawThread drawThread = null;
	/**
	 * Guards paths, paint, backGround and imageMode between the UI thread and the draw thread.
	 */
	private Object lock = new Object();

	/**
	 * Once true, resetNames keeps the current file names.
	 */
	private boolean unsaved = false;

	public HandSignSurfaceView(Context context, int size, float penWidth,
			String pathsName) {
		super(context);
		this.imageMode = false;
		this.backGround = null;

		this.size = size;
		this.penWidth = penWidth;
		this.pathsName = pathsName;
		this.context = context;
		// With an empty name, resetNames runs while unsaved is still false and derives all three
		// names from one timestamp; unsaved is then set so later resetNames calls keep them.
		// loadPaths then looks for the generated file, and if it is absent the list stays empty.
		if ("".equals(pathsName)) {
			resetNames();
			unsaved = true;
		} else {
			unsaved = false;
			// The preview and thumb names reuse the text after the first underscore, e.g.
			// "handSignPath_123" gives "handSignPreview_123"; with no underscore, indexOf is -1
			// and the whole name is used.
			previewName = "handSignPreview_"
					+ pathsName.substring(pathsName.indexOf("_") + 1);
			thumbName = "handSignThumb_"
					+ pathsName.substring(pathsName.indexOf("_") + 1);
		}

		initView();
		loadPaths();

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".EdithandSignSurfaceView()");
		}
	}

	private void startDrawThread() {
		// Stops any earlier thread so only one draw thread runs at a time.
		stopDrawThread();
		AppLogger.debugIfLoggable(TAG, "create draw thread");
		drawThread = new DrawThread();
		drawThread.start();
	}

	private void initView() {
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);

		setFocusable(true);

		// The drawing buffer is size by size pixels whatever the view's layout size.
		holder.setFixedSize(size, size);
		holder.addCallback(this);

		paths = new ArrayList();

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);

		drawing = false;
	}

	private void stopDrawThread() {
		if (drawThread != null) {
			AppLogger.debugIfLoggable(TAG, "release draw thread");
			drawThread.stopThread();
			drawThread = null;
		}
	}

	private void loadPaths() {
		synchronized (lock) {
			if (!"".equals(pathsName)) {
				FileInputStream filein = null;
				ObjectInputStream is = null;
				try {
					filein = getContext().openFileInput(pathsName);
					is = new ObjectInputStream(filein);
					// The file holds one serialized list of strokes; a missing, unreadable or
					// incompatible file leaves an empty list instead.
					paths = (ArrayList) is.readObject();
				} catch (FileNotFoundException e) {
					AppLogger.error(TAG, "file not found");
					paths = new ArrayList();
				} catch (IOException e) {
					AppLogger.errorWithCause(TAG, "io exception", e);
					paths = new ArrayList();
				} catch (ClassNotFoundException e) {
					AppLogger.errorWithCause(TAG, "classnot found", e);
					paths = new ArrayList();
				} finally {
					try {
						if (filein != null) {
							filein.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (Exception ignore) {

					}
				}
				if (drawThread != null) {
					drawThread.requestDraw();
				}
			} else {
				paths = new ArrayList();
			}
		}
	}

	/**
	 * Returns null when the file cannot be opened, and BitmapFactory also returns null when the
	 * data cannot be decoded.
	 */
	public static Bitmap loadBitmap(String path, Context context) {
		Bitmap bitmap = null;
		FileInputStream inStream = null;
		try {
			inStream = context.openFileInput(path);
			bitmap = BitmapFactory.decodeStream(inStream);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception ignore) {

				}
			}
		}

		return bitmap;
	}

	public int getLineAlpha() {
		return paint.getAlpha();
	}

	public int getLineColor() {
		return paint.getColor();
	}

	public float getLineWidth() {
		return paint.getStrokeWidth();
	}

	public PathChangeListener getPathChangeListener() {
		return pathChangeListener;
	}

	/**
	 * @return the paths
	 */
    public ArrayList<SerializablePath> getPaths() {
		synchronized (lock) {
			// Returns the live list rather than a copy, so later scalePaths or clearPaths calls
			// replace it and leave the caller holding the old list.
			return paths;
		}

	}

	public String getSignPathsName() {
		return pathsName;
	}

	public String getSignPreviewName() {
		return previewName;
	}

	public String getSignThumbName() {
		return thumbName;
	}

	/**
	 * Does nothing once the sign is marked unsaved.
	 */
	public void resetNames() {
		if (unsaved) {
			return;
		}
		long time = System.currentTimeMillis();
		pathsName = "handSignPath_" + time;
		thumbName = "handSignThumb_" + time;
		previewName = "handSignPreview_" + time;
	}

	public void clearPaths() {
		synchronized (lock) {
			paths = new ArrayList();
			if (drawThread != null) {
				drawThread.requestDraw();
			}
		}
	}

	/**
	 * The same paint as the on-screen view is used, so the bitmap has the current line color,
	 * alpha and width.
	 */
	public Bitmap createPathBitmap(int bitmapSize) {
		// ビットマップが指定サイズでなければ、サイズを変更する
		if (bitmapSize != size) {
			// Scaling replaces the stroke list, e.g. size 600 and bitmapSize 300 give scale 0.5
			// here and 2.0 when scaling back below.
			scalePaths(size, bitmapSize);
		}
		Bitmap mutableBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);

		// サインをキャンバスに書き込む

		synchronized (lock) {
			for (int i = 0; i < paths.size(); i++) {
				canvas.drawPath((Path) paths.get(i), paint);
			}
		}
		// サインのサイズをもとにもどす
		if (bitmapSize != size) {
			scalePaths(bitmapSize, size);
		}

		return mutableBitmap;
	}

	public Bitmap createThumbBitmap(int bitmapSize) {

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".getBitmapForThumb()");
		}

		if (bitmapSize != size) {
			scalePaths(size, bitmapSize);
		}

		Bitmap mutableBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);

		// The fill paint is the line color made fully opaque, drawn with penWidth instead of the
		// current stroke width.
		int lineColor = paint.getColor();
		int red = Color.red(lineColor);
		int green = Color.green(lineColor);
		int blue = Color.blue(lineColor);
		Paint fillPaint = new Paint(paint);
		fillPaint.setColor(Color.argb(255, red, green,
				blue));
		fillPaint.setStrokeWidth(penWidth);
		fillPaint.setAntiAlias(true);

		Paint outerPaint = new Paint(paint);
		outerPaint.setColor(Color.WHITE);
		// The white outer stroke is wider than the fill, e.g. penWidth 4 gives 4 * 1.8 + 7 = 14.2,
		// so it shows as a white border around each stroke.
		outerPaint.setStrokeWidth(penWidth * 1.8f + 7);
		outerPaint.setAntiAlias(true);

		boolean isDraw = false;
		// True only when the line color's RGB is black, whatever its alpha.
		if (paint.getColor() == Color.argb(paint.getAlpha(), 0, 0, 0)) {
			isDraw = true;
		}

		// サインをキャンバスに書き込む(ここではペイントに背景色を使用)
		synchronized (lock) {
			// Outer strokes are all drawn first so that fills are not covered by a neighbouring
			// stroke's border.
			if (isDraw) {
				for (int j = 0; j < paths.size(); j++) {
					canvas.drawPath((Path) paths.get(j), outerPaint);
				}
			}
			for (int i = 0; i < paths.size(); i++) {
				canvas.drawPath((Path) paths.get(i), fillPaint);
			}
		}

		if (bitmapSize != size) {
			scalePaths(bitmapSize, size);
		}
		return mutableBitmap;
	}

	/**
	 * @return the drawing
	 */
	public boolean isDrawing() {
		return drawing;
	}

	public void release() {
		AppLogger.debugIfLoggable(TAG, TAG + ".release");
		stopDrawThread();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		synchronized (lock) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				drawing = true;
				hideGuide();
				((EditSignActivity) context).setSaveEnabled(true);
				currentPath = new SerializablePath();
				// Each touch-down starts a new stroke at the end of the list; the MOVE and UP
				// cases expect one to exist.
				currentPath.moveTo(x, y);
				paths.add(currentPath);
				break;

			case MotionEvent.ACTION_MOVE:
				drawing = true;
				currentPath.lineTo(x, y);
				// Removing the last item and adding currentPath again leaves the same stroke last
				// in the list.
				paths.remove(paths.size() - 1);
				paths.add(currentPath);
				break;
			case MotionEvent.ACTION_UP:
				currentPath.lineTo(x, y);
				paths.remove(paths.size() - 1);
				paths.add(currentPath);
				drawing = false;
				if (pathChangeListener != null) {
					// The listener is told the stroke count only when a stroke is finished.
					pathChangeListener.onPathsChanged(paths.size());
				}
				break;
			default:
				// other actions do not trigger a redraw
				return true;
			}
			if (drawThread != null) {
				drawThread.requestDraw();
			}
		}
		return true;
	}

	/**
	 * @param paths
	 *            the paths to set
	 */
	public void setPaths(ArrayList paths) {
		synchronized (lock) {
			this.paths = paths;
		}
		// The new list is written to the path file at once; savePaths skips an empty list.
		savePaths();
	}

	public void setBackGround(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		synchronized (lock) {
			// The image is stretched to size by size without filtering and is painted only while
			// imageMode is true.
			backGround = Bitmap.createScaledBitmap(bitmap, size, size, false);
			if (drawThread != null) {
				drawThread.requestDraw();
			}

		}
	}

	public void setGuideView(TextView guideView) {
		this.guideView = guideView;
	}

	/**
	 * @param imageMode
	 *            the imageMode to set
	 */
	public void setImageMode(boolean imageMode) {
		synchronized (lock) {
			this.imageMode = imageMode;
			if (drawThread != null) {
				drawThread.requestDraw();
			}
		}
	}

	public void setLineAlpha(int alpha) {
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".setLineAlpha() alpha: " + alpha);
		}
		synchronized (lock) {
			paint.setAlpha(alpha);

			if (drawThread != null) {
				drawThread.requestDraw();
			}
		}
	}

	public void setLineColor(int color) {
		synchronized (lock) {
			int alpha = paint.getAlpha();
			// Keeps the current alpha, e.g. alpha 128 with opaque red gives 0x80FF0000.
			int colorLine = Color.argb(alpha, Color.red(color),
					Color.green(color), Color.blue(color));
			paint.setColor(colorLine);

			if (drawThread != null) {
				drawThread.requestDraw();
			}
		}
	}

	public void setLineWidth(float width) {
		synchronized (lock) {
			paint.setStrokeWidth(width);
			if (drawThread != null) {
				drawThread.requestDraw();
			}
		}
	}

	public void setPathChangeListener(PathChangeListener listener) {
		this.pathChangeListener = listener;
	}

	public void setSignPathsName(String pathsName) {
		this.pathsName = pathsName;
	}

	public void setSignPreviewName(String previewName) {
		this.previewName = previewName;
	}

	public void setSignThumbName(String thumbName) {
		this.thumbName = thumbName;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".surfaceChanged: width: " + width
					+ " height: " + height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".surfaceCreated");
		}
		startDrawThread();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".surfaceDestroyed");
		}
		stopDrawThread();
	}

	public void savePaths() {
		synchronized (lock) {
			// A null or empty list, or an empty file name, writes nothing, so an earlier file for
			// this name stays as it was.
			if (paths == null || paths.size() < 1) {
				return;
			}
			if (!"".equals(pathsName)) {
				FileOutputStream fileout = null;
				ObjectOutputStream os = null;
				try {
					fileout = getContext().openFileOutput(pathsName,
							Context.MODE_PRIVATE);
					os = new ObjectOutputStream(fileout);
					os.writeObject(paths);

				} catch (Exception e) {
					// Errors are only logged; callers get no sign that saving failed.
					AppLogger.errorWithCause(TAG, "save error", e);
				} finally {
					try {
						if (os != null) {
							os.close();
						}
						if (fileout != null) {
							fileout.close();
						}
					} catch (Exception ignore) {

					}
				}
			}
		}

	}

	/**
	 * The size parameter hides the size field; it is the output bitmap's side length.
	 */
	public boolean saveSignImage2(int size) {

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".saveSignImage()");
		}

		synchronized (lock) {
			if (paths == null || paths.size() < 1) {
				return false;
			}
		}

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, TAG + ".saveSignImage()");
		}

		// Both bitmaps are built before any file is opened.
		Bitmap handsignBitmapForThumbnail = createThumbBitmap(size);
		Bitmap handsignBitmapForProgram = createPathBitmap(size);

		FileOutputStream photoFostr = null;
		FileOutputStream previewStream = null;
		// 作成したビットマップファイルを保存する。

		try {
			// The thumbnail is written before the preview, so a failure on the preview can leave
			// only the thumbnail file written.
			photoFostr = context.openFileOutput(thumbName, Context.MODE_PRIVATE);
			handsignBitmapForThumbnail.compress(Bitmap.CompressFormat.PNG, 100,
					photoFostr);
			handsignBitmapForThumbnail.recycle();
			previewStream = context.openFileOutput(previewName,
					Context.MODE_PRIVATE);
			handsignBitmapForProgram.compress(Bitmap.CompressFormat.PNG, 100,
					previewStream);
			handsignBitmapForProgram.recycle();
			// Returns true only when both images were compressed without an exception; an empty
			// stroke list or any exception gives false.
			return true;
		} catch (Exception e) {
			AppLogger.errorWithCause(TAG,
					"save error", e);
		} finally {
			if (photoFostr != null) {
				try {
					photoFostr.close();
				} catch (Exception ignore) {

				}
			}
			if (previewStream != null) {
				try {
					previewStream.close();
				} catch (Exception ignore) {

				}
			}
		}
		return false;
	}

	/**
	 * Each stroke is replaced by a scaled copy made by SerializablePath.scaled, e.g. 600 to 300
	 * gives scale 0.5.
	 */
	public void scalePaths(float beforeSize, float afterSize) {

		synchronized (lock) {
			if (paths != null) {

				AppLogger.debug(TAG, " scalePath   beforeSize = " + beforeSize
						+ "   afterSize = " + afterSize);

				ArrayList<SerializablePath> ret = new ArrayList<>();

				float scale = afterSize / beforeSize;
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "path scale: " + scale);
				}

				for (SerializablePath path : (ArrayList<SerializablePath>) paths) {
					ret.add(path.scaled(scale));
				}
				paths = new ArrayList(ret);
				if (drawThread != null) {
					drawThread.requestDraw();
				}
			}
		}
	}

	public void hideGuide() {
		if (guideView == null) {
			return;
		}
		guideView.setVisibility(View.GONE);
	}

	private class DrawThread extends Thread {
		private boolean running = true;
		private boolean drawRequested = false;

		/**
		 * Does not wait for the thread to end, so a frame in progress may still finish.
		 */
		public synchronized void stopThread() {
			AppLogger.debugIfLoggable(TAG, "stopThread");
			running = false;
			notify();
		}

		/**
		 * Callers hold lock while calling this, and run never takes lock while holding this
		 * monitor, so the two locks are not taken in opposite orders.
		 */
		public synchronized void requestDraw() {
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "updateDraw()");
			}
			drawRequested = true;
			notify();
		}

		@Override
		public void run() {
			// One frame is drawn at once on start, then the loop waits for each request before
			// drawing again.
			while (running) {
				Canvas canvas = null;
				try {
					canvas = holder.lockCanvas(null);
					if (canvas == null) {
						AppLogger.debugIfLoggable(TAG, "canvas is null");
						// With no canvas the thread sleeps, then still waits for the next request
						// before trying again.
						SystemClock.sleep(500);
					} else {
						synchronized (lock) {
							Rect dst = new Rect();
							dst.set(0, 0, size, size);
							Paint pt = new Paint();
							// A white line color gets a gray background so white strokes stay
							// visible.
							if (Color.red(paint.getColor()) == 255
									&& Color.green(paint.getColor()) == 255
									&& Color.blue(paint.getColor()) == 255) {
								pt.setColor(Color.GRAY);
							} else {
								pt.setColor(Color.WHITE);
							}
							canvas.drawRect(dst, pt);
							if (backGround != null && imageMode == true) {
								canvas.drawBitmap(backGround, 0, 0, null);
							}
							for (int i = 0; i < paths.size(); i++) {
								canvas.drawPath((Path) paths.get(i), paint);
							}
						}
					}
				} catch (Exception e) {
					AppLogger.errorWithCause(TAG,
							"EditHandSignSurfaceView drawing error", e);
				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
				synchronized (this) {
					try {
						// Waking without a request or stop, such as a spurious wakeup, goes back
						// to waiting.
						while (running && !drawRequested) {
							wait();
						}
					} catch (InterruptedException e) {
					}
					drawRequested = false;
				}
			}
			AppLogger.debugIfLoggable(TAG, "DrawThread finish");
		}
	}

	/**
	 * Called after each finished stroke with the number of strokes in the list.
	 */
	public static interface PathChangeListener {
		public void onPathsChanged(int count);
	}

}
