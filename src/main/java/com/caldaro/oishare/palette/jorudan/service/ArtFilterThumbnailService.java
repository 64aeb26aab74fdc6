/*
 * Runs as a bound service that renders filtered thumbnails on request and writes them as PNG
 * files. A client sends a Message carrying a replyTo Messenger and a Bundle of pixels, size, hue
 * and start index. The handler sets the hue on the service's single JpegArtWrapper, then filters a
 * fresh copy of the pixels for every third entry of ExifTagTable.tagCodes, saves each result, and
 * replies once per saved file. onCreate builds the Messenger that onBind later hands out.
 */
package com.caldaro.oishare.palette.jorudan.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.util.AppLogger;

import com.caldaro.oishare.palette.jorudan.baseAct.ExifTagTable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.garvefen.olynativelib.jpegart.JpegArtWrapper;

public abstract class ArtFilterThumbnailService extends Service {

	private static final String TAG = ArtFilterThumbnailService.class.getSimpleName();
	
	private Messenger messenger;
	
	// ArtFilter
	private JpegArtWrapper artWrapper = new JpegArtWrapper();

	/**
	 * Created in onCreate without a Looper argument, so it is tied to the main thread's Looper and
	 * handles messages there one at a time.
	 */
	private static final class ServiceMessageHandler extends Handler {
		
		/**
		 * Weak so that a queued message does not keep the service alive; once the reference is
		 * cleared, handleMessage drops the message.
		 */
		WeakReference serviceRef;

		public ServiceMessageHandler(ArtFilterThumbnailService service) {
			serviceRef = new WeakReference<ArtFilterThumbnailService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			// 返信先をもってない場合は即return
			if (msg.replyTo == null) {
				return;
			}

			ArtFilterThumbnailService service = (ArtFilterThumbnailService) serviceRef.get();
			if (service == null) {
				return;
			}

			final Bundle args = msg.getData();

			// PartColor
			byte hue = args.getByte("keyArtFilterPartColorHue");
			service.artWrapper.setPartColorHue(hue);

			// TODO clone()のコスト
			int[] srcPixels = args.getIntArray("keyArtFilterThumbPixels");
			int rotate = args.getInt("keyArtFilterRotate", 0);
			int thumbWidth = args.getInt("keyArtFilterThumbnailWidth");
			int thumbHeight = args.getInt("keyArtFilterThumbnailHeight");
			Point point = new Point(thumbWidth, thumbHeight);

			int[] filters = ExifTagTable.tagCodes;
			// With the default start of 1, the loop visits entries 1, 4, 7 and so on; a filter
			// code of -1 saves the pixels unfiltered.
			int index = args.getInt("keyArtFilterCacheName", 1);

			String fileName;
			Runnable sender;

			switch (msg.what) {
			case 778:
			case 779:
				// ArtFilterが必要
				for (int i = index; i < filters.length; i += 3) {
					// 引数が変化しないように、srcPixelsをcloneさせる。
					fileName = service.saveArtFilterThumbnail(srcPixels.clone(), point, filters[i], rotate, hue);
					
					final Bundle bundle = new Bundle();
					bundle.putInt("keyArtFilterNumber", i);
					bundle.putString("keyArtFilterCacheName", fileName);
					
					// A failed entry is only logged and the loop moves on, so the client gets no
					// reply for it.
					if (fileName != null) {
						sender = new Runnable() {
							@Override
							public void run() {
								try {
									Message message = new Message();
									// Every reply uses what 778, whether the request was 778 or
									// 779, and carries the table index and the saved file name.
									message.what = 778;
									message.setData(bundle);
									msg.replyTo.send(message);
									if (AppLogger.isDebugLoggable())
										AppLogger.debug(TAG, "ArtFilter end and send message.");
								} catch (RemoteException ex) {
									AppLogger.errorWithCause(TAG,"handleMessage", ex);
								}
							}
						};
						sender.run();
					} else {
						AppLogger.error(TAG, "ArtFilter faild.");
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * ArtFilterをかけたサムネイルをPNGで保存し、ファイル名を返す。
	 */
	private String saveArtFilterThumbnail(int[] srcPixels, Point point, int filterId, int rotate, byte hue) {
		boolean result = false;

		/*
		 *  サムネイル画像のArtFilter
		 */
		if (filterId != -1) {
			result = artWrapper.doArtFilterThumb(filterId, srcPixels, point.x, point.y, true);
		} else {
			// フィルタかけない場合
			result = true;
		}
		
		if (!result) {
			return null;
		}
		Bitmap transBitmap = Bitmap.createBitmap(srcPixels, point.x, point.y, Bitmap.Config.RGB_565);
		Matrix matrix = new Matrix();

		transBitmap = Bitmap.createBitmap(
				transBitmap, 
				0, 
				0, 
				transBitmap.getWidth(), 
				transBitmap.getHeight(), 
				matrix, 
				false);

		String fileName = new StringBuffer("thumb.")
			.append(filterId)
			.toString();
		// Files are named thumb.<filterId>, e.g. thumb.5; for the filter id equal to this integer
		// resource the hue is appended, so hue 3 gives thumb.5.3.
		if( filterId == this.getResources().getInteger(2131361804)) {
			fileName = new StringBuffer(fileName).append(".").append(hue).toString();
		}
		
		FileOutputStream fileStream = null;
		try {
			// getFileStreamPath points into the app's private files directory, so an existing file
			// of the same name is overwritten.
			fileStream = new FileOutputStream(getFileStreamPath(fileName));
			// PNG is lossless, so the quality value 80 has no effect.
			transBitmap.compress(Bitmap.CompressFormat.PNG, 80, fileStream);

		} catch (FileNotFoundException ex) {
			AppLogger.errorWithCause(TAG, "NotFound", ex);
			return null;

		} finally {
			// A failure to close is only logged, and the file name is still returned.
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException ex) {
					AppLogger.errorWithCause(TAG, "FileOutPutStream close.", ex);
				}
			}
		}
		return fileName;
	}

	/*
	 *  Service
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		messenger = new Messenger(new ServiceMessageHandler(this));
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public static class ArtFilterThumbnailService1 extends ArtFilterThumbnailService {}
	public static class ArtFilterThumbnailService2 extends ArtFilterThumbnailService {}
	public static class ArtFilterThumbnailService3 extends ArtFilterThumbnailService {}
}
