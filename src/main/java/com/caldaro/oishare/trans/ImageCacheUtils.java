/*
 * Maps a source path to a JPEG file under the app's cache folder TempOIS, and lets callers test
 * for, load, locate and write such files, or wipe the whole folder. Writing runs on a background
 * thread and reports completion through SaveCallback. It is skipped when free space is under 200
 * MB. The Exif helpers read shooting properties through PropertyDispatcher, either from a file or
 * from raw Exif bytes first written to a temporary file, and fill an ExifInfo with strings whose
 * trailing spaces are trimmed. ISO comes from a direct single-tag read when that succeeds, else
 * from the dispatcher. Every cache operation resolves its root through getCacheDirectory, which
 * creates the folder on demand.
 */
package com.caldaro.oishare.trans;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.AppLogger;
import app.util.MediaStoreFile;
import app.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.garvefen.olynativelib.olyexifinterface.OlyExifInterfaceWrapper;
import jp.garvefen.olynativelib.olyexifinterface.SingleTagInfo;
import jp.garvefen.olynativelib.propertydispatcher.PropertyDispatcher;

/**
 *
 * 画像キャッシュ関連のメソッドをまとめたユーティリティクラス
 *
 */
public abstract class ImageCacheUtils {
	private static final String TAG = Utilities.class.getSimpleName();

	/**
	 * 変換情報格納クラス
	 *
	 */
	public static class TransformParams {
		public float scaleX;
		public float scaleY;
		public float pivotX;
		public float pivotY;
		public float offsetX;
		public float offsetY;
		public int mode = 0;
	}

	/**
	 * キャッシュが存在するかチェック
	 *
	 * @param	context	コンテキスト
	 * @param	cacheSubDir	キャッシュサブディレクトリ名
	 * @param	infoPath	infoファイル名(パースに使用される)
	 * @return	キャッシュが存在する場合はtrueが返却されます。
	 */
	public static boolean isCached(Context context, String cacheSubDir, String infoPath)
	{
		String dir, imgPath = null;

		// 表示する画像が格納されているディレクトリを設定
		dir = getCacheDirectory(context);

		// getCacheDirectory yields null when it hits an exception, so an unresolvable cache root
		// reports "not cached" instead of throwing.
		if(dir == null || dir.isEmpty()) return false;

		File file = new File(infoPath);
		String fileName = file.getName();
		// The cache path mirrors the source path under the subdirectory: with root R, cacheSubDir
		// "/thumb" and infoPath "/DCIM/100ABC/P1.JPG" the result is R/thumb/DCIM/100ABC/P1.JPG.
		// The root has no trailing slash, so cacheSubDir needs a leading one. loadCachedBitmap,
		// saveBitmapToCache and getCachedFilePath build the same string, so a change here must be
		// made in all four.
		imgPath = dir + cacheSubDir + file.getParent() + "/" + fileName;

		File infoFile = new File(imgPath);

		return infoFile.exists();
	}

	/**
	 * Exif情報格納クラス
	 *
	 */
	public static class ExifInfo {
		/**
		 * All fields start as empty strings. date keeps that default when the shooting date is
		 * empty or all zeros, while the other fields are overwritten with trimmed dispatcher
		 * results, which are never null.
		 */
		public String	date			= "";
		public String	model			= "";
		public String	lens			= "";
		public String	shootMode		= "";
		public String	focalLength35	= "";
		public String	shutterSpeed	= "";
		public String	aperture		= "";
		public String	exposure		= "";
		public String	whiteBalance	= "";
		public String	iso				= "";
	}


	/**
	 * Exif情報の読み込み
	 *
	 * @param	file	JPEGファイルパス(Exif情報を抜き出す)
	 * @param	context	コンテキスト
	 * @return	Exif情報を格納したExifInfoインスタンスが返却されます。
	 */
	public static ExifInfo readExifInfo(File file, Context context)
	{
		ExifInfo exifInfo = new ExifInfo();

		// Every Dispatch call below reads from this one dispatcher, opened on the file's absolute
		// path.
		PropertyDispatcher dispatcher = new PropertyDispatcher(file.getAbsolutePath(), context);

		String datetime = trimTrailingSpaces(dispatcher.DispatchShootingDate());

		// The all-zero date is treated like a missing one, so date keeps its empty default instead
		// of being formatted.
		if(!datetime.isEmpty() && !datetime.equals("0000/00/00 00:00:00")) exifInfo.date = Utilities.formatDateTime(context, datetime);
		exifInfo.model = trimTrailingSpaces(dispatcher.DispatchModelName());
		exifInfo.lens = trimTrailingSpaces(dispatcher.DispatchLensInfo());
		exifInfo.shootMode = trimTrailingSpaces(dispatcher.DispatchShootMode());
		exifInfo.focalLength35 = trimTrailingSpaces(dispatcher.DispatchFocusLength35());
		exifInfo.shutterSpeed = trimTrailingSpaces(dispatcher.DispatchShutterSpeed());
		exifInfo.aperture = trimTrailingSpaces(dispatcher.DispatchApertureValue());
		exifInfo.exposure = trimTrailingSpaces(dispatcher.DispatchExposure());
		exifInfo.whiteBalance = trimTrailingSpaces(dispatcher.DispatchWhiteBalance());

		String iso = trimTrailingSpaces(dispatcher.DispatchISO());	//ISO200形式は前半の"ISO"がないので値をセットしておく
		// getIsoValue returns null when its tag read fails, and trimTrailingSpaces turns that into
		// "". In that case the dispatcher value is used; when the tag read succeeds, its
		// "ISO"-prefixed value wins.
		String iso32bit = trimTrailingSpaces(ImageCacheUtils.getIsoValue(file));	//iso32bit形式の場合はこちらの値を使用する
		if (!Utilities.isEmpty(iso32bit)) {
			exifInfo.iso = iso32bit;
		} else {
			exifInfo.iso = iso;
		}

		return exifInfo;
	}

	/**
	 * bitmapキャッシュファイルの読み込み
	 *
	 * @param	context	コンテキスト
	 * @param	cacheSubDir	キャッシュサブディレクトリ名
	 * @param	infoPath	infoファイルパス(パースに使用される)
	 * @return	Bitmapインスタンスが返却されます。
	 */
	public static Bitmap loadCachedBitmap(Context context, String cacheSubDir, String infoPath)
	{
		String dir, imgPath = null;

		// 表示する画像が格納されているディレクトリを設定
		dir = getCacheDirectory(context);

		if(dir == null || dir.isEmpty()) return null;

		File file = new File(infoPath);
		String fileName = file.getName();
		imgPath = dir + cacheSubDir + file.getParent() + "/" + fileName;

		File imgFile = new File(imgPath);

		if (imgFile.exists()) {
			// 画像ファイルが存在する場合
			Bitmap imgBitmap = null;
			try {
				// close runs in finally so the stream is released even if decoding throws; a close
				// failure is only logged. BitmapFactory returns null for undecodable data, so
				// callers get null for both a missing file and an unreadable one.
				InputStream inputStream = new FileInputStream(imgFile);
				try {
					// 画像を読み込んでViewに表示
					imgBitmap = BitmapFactory.decodeStream(inputStream);
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						AppLogger.errorWithCause(TAG, "IOException", e);
					}
				}

			} catch (FileNotFoundException e) {
				AppLogger.errorWithCause(TAG, "FileNotFoundException", e);
			}
			return imgBitmap;
		}
		return null;
	}

	/**
	 * cache用ディレクトリを取得
	 *
	 * @param	context	コンテキスト
	 * @return	ディレクトリ文字列が返却されます。
	 */
	public static String getCacheDirectory(Context context) {
		String cacheDir = null;
		try {
			String path = context.getCacheDir().getAbsolutePath();
			// The folder is created on first use. The path is returned whether or not mkdirs
			// succeeds; it is null only when an exception is thrown, for example from a null
			// context.
			cacheDir = path + "/TempOIS";

			File f = new File(cacheDir);

			if (!f.exists()) {	//cacheディレクトリがない場合は作る
				f.mkdirs();
			}

		} catch (Exception e) {
			e.printStackTrace();
			cacheDir = null;
		}
		return cacheDir;
	}

	/**
	 * キャッシュを削除する
	 *
	 * @param	context	コンテキスト
	 */
	public static void clearCache(Context context) {
		String dir = getCacheDirectory(context);

		if(dir != null && !dir.isEmpty()) {
			// Hands the whole cache root to Utilities.deleteRecursively; if the folder itself is
			// removed, the next getCacheDirectory call recreates it.
			Utilities.deleteRecursively(new File(dir));
		}
	}

	/**
	 * サムネイル保存のコールバックインターフェース.
	 * ファイルへの保存完了時に呼び出されます
	 */
	public static interface SaveCallback extends EventListener
	{
		/**
		 * saveBitmapToCache calls this on the caller's thread when saving is skipped. After a
		 * write it calls this on the worker thread, including when the write failed with an
		 * IOException.
		 */
		public void onFinished();
	}

	/**
	 *  bitmapをファイルへキャッシュ
	 *
	 * @param	context	コンテキスト
	 * @param	cacheSubDir	キャッシュサブディレクトリ名
	 * @param	infoPath	infoファイルパス(パースに使用される)
	 * @param	bitmap		キャッシュするBitmapインスタンス
	 * @param	exifBytes	Exif情報バイト列(nullの場合はキャッシュコピーは行われません)
	 * @param	callback	キャッシュ保存完了コールバック
	 */
	public static void saveBitmapToCache(final Context context, final String cacheSubDir,
										 final String infoPath, final Bitmap bitmap,
										 final byte[] exifBytes, final SaveCallback callback)
	{
		// 表示する画像を一時的に保存するディレクトリを設定
		final String dir = getCacheDirectory(context);

		// The callback still fires on this early exit, so callers waiting for completion are not
		// left hanging.
		if(dir == null || dir.isEmpty()) {
			if(callback != null)
				callback.onFinished();
			return;
		}

		// 空き容量の確認
		final long FREE_SIZE_LIMIT = 200 * 1024 * 1024;		// 200MB
		// The limit is 200*1024*1024 = 209,715,200 bytes. A device with, say, 150 MB free skips
		// the save but still gets onFinished.
		long freeSpace = MediaStoreFile.getAvailableSpace(context, false);

		if (FREE_SIZE_LIMIT > freeSpace) {
			// 空き容量がlimit値を下回ったらフレーム画像は保存しない
			if(callback != null)
				callback.onFinished();
			return;
		}

		// 保存するフレーム画像が格納されたディレクトリが存在しないなら作成する
		File file = new File(infoPath); // 画像の格納先ディレクトリ
		String fileName = file.getName();
		// Builds the same mirrored folder as isCached and loadCachedBitmap, so a later lookup
		// finds the file written here.
		final String cacheSubDirStr = cacheSubDir + file.getParent();
		File imgFolder = new File(dir + cacheSubDirStr);

		if (!imgFolder.exists()) {
			// フォルダが存在しないなら作成
			imgFolder.mkdirs();
		}

		// 保存する画像ファイル
		final File outFile = new File(dir + cacheSubDirStr+"/"+fileName); // 画像ファイル名

		// 表示するフレーム画像を一時的に保存
		ExecutorService es = Executors.newSingleThreadExecutor();
        // The write runs on a new single-thread executor, so this method returns before the file
        // exists. Readers of the cache should wait for onFinished.
        es.execute(new Runnable() {
            @Override public void run() {

				// 指定したファイル名で画像を保存
				try {
					FileOutputStream fos = new FileOutputStream(outFile, false);	// 書き込みモード
					// The false flag truncates any existing cache file, so a re-save replaces it
					// with a quality-100 JPEG.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();

					// 別途読み込んだExif情報を付加する
					if(exifBytes != null) {
						// Exif bytes are copied only after the stream is closed, so they are
						// applied to the finished JPEG on disk.
						Utilities.copyExifFromBytes(exifBytes, outFile);
					}

				} catch (IOException e) {
					AppLogger.errorWithCause(TAG, "IOException", e);
				}
				if(callback != null)
					callback.onFinished();
            }
        });
	}

	public static String getMaker(File info) {
		return getExifMaker(info);
	}

	public static String getModel(File info) {
		return getExifModel(info);
	}

	/**
	 * infoに含まれるEXIF関連の情報から"ISO" + infoのISO値を組み合わせて返します。
	 *
	 * @param info infoファイル
	 */
	public static final String getIsoValue(File info) {
		// The tag list is a path for the single-tag read: first TAG_EXIF_IFD, then TAG_ISO. On a
		// failed read, null is returned.
		SingleTagInfo tagInfo = new SingleTagInfo();
		OlyExifInterfaceWrapper wrapper = new OlyExifInterfaceWrapper();
		ArrayList<Integer> tags = new ArrayList<>();

		String isoValueStr = null;
		tags.add(TAG_EXIF_IFD);	//Exif Tag
		tags.add(TAG_ISO);	//ISO Tag
		if (wrapper.OlySingleTagAccess(info.getAbsolutePath(), 0, tags, tagInfo)) {
			String iso = tagInfo.getFieldValue();
			// Integer.decode accepts decimal or 0x-prefixed hex, so "200" and "0xC8" both give
			// "ISO200". A non-numeric value throws NumberFormatException out of this method.
			int isoValue = Integer.decode(iso);
			isoValueStr = "ISO" + isoValue;

			AppLogger.debugIfLoggable(TAG, TAG + ".getIso32bit 取得成功:" + isoValueStr);
		} else {
			AppLogger.debugIfLoggable(TAG, ".getIso32bit 取得失敗");
		}

		return isoValueStr;
	}


	/**
	 * infoより"Exif.Maker"を取得
	 *
	 * @param	info	infoファイル
	 * @return		"Exif.Maker"Exif情報が返却されます。
	 */
	public static final String getExifMaker(File info) {
		SingleTagInfo tagInfo = new SingleTagInfo();
		OlyExifInterfaceWrapper wrapper = new OlyExifInterfaceWrapper();
		ArrayList<Integer> tags = new ArrayList<>();

		String result = null;
		tags.add(TAG_MAKE);	//Maker Tag
		// Reads the single TAG_MAKE tag and returns its raw field value, or null when the read
		// fails; getExifModel does the same with TAG_MODEL.
		if (wrapper.OlySingleTagAccess(info.getAbsolutePath(), 0, tags, tagInfo)) {
			result = tagInfo.getFieldValue();

			AppLogger.debugIfLoggable(TAG, TAG + ".getExifMaker 取得成功:" + result);
		} else {
			AppLogger.debugIfLoggable(TAG, ".getExifMaker 取得失敗");
		}

		return result;
	}

	/**
	 * infoより"Exif.Model"を取得
	 *
	 * @param	info	infoファイル
	 * @return		"Exif.Model"Exif情報が返却されます。
	 */
	public static final String getExifModel(File info) {
		SingleTagInfo tagInfo = new SingleTagInfo();
		OlyExifInterfaceWrapper wrapper = new OlyExifInterfaceWrapper();
		ArrayList<Integer> tags = new ArrayList<>();

		String result = null;
		tags.add(TAG_MODEL);	//Model Tag
		if (wrapper.OlySingleTagAccess(info.getAbsolutePath(), 0, tags, tagInfo)) {
			result = tagInfo.getFieldValue();

			AppLogger.debugIfLoggable(TAG, TAG + ".getExifModel 取得成功:" + result);
		} else {
			AppLogger.debugIfLoggable(TAG, ".getExifModel 取得失敗");
		}

		return result;
	}

	// Exif Utils
	private static final int TAG_EXIF_IFD = 34665;	//Exif Tag
	private static final int TAG_ISO = 34865;	//ISO Tag
	private static final int TAG_MAKE = 271;	//Maker Tag
	private static final int TAG_MODEL = 272;	//Model Tag

	/**
	 *
	 * Exif情報バイト列の読み込み
	 *
	 * @param	context	コンテキスト
	 * @param	bytes	Exif情報が格納されたバイト列
	 * @return	Exif情報を格納したExifInfoインスタンスが返却されます。
	 */
	public static ExifInfo parseExifBytes(Context context, byte[] bytes)
	{
		// 一時ファイルパス
		String tempPath = getCacheDirectory(context) + "/exif.dat"; // ファイル名

		// The bytes are written to a fixed file, exif.dat, in the cache root because
		// PropertyDispatcher and getIsoValue both read from a path. Calls running at the same time
		// share this one file.
		File tempFile = new File(tempPath);
		FileOutputStream fos = null;
		ExifInfo exifInfo = new ExifInfo();

		try {
			fos = new FileOutputStream(tempFile, false);	// 書き込みモード
			fos.write(bytes, 0, bytes.length);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
			// After a write failure the stream is closed and an ExifInfo with every field empty is
			// returned.
			return exifInfo;
		}

		// 一時ファイルからExif情報を抽出
		PropertyDispatcher dispatcher = new PropertyDispatcher(tempFile.getAbsolutePath(), context);

		String datetime = trimTrailingSpaces(dispatcher.DispatchShootingDate());
		if(!datetime.isEmpty() && !datetime.equals("0000/00/00 00:00:00")) exifInfo.date = Utilities.formatDateTime(context, datetime);
		exifInfo.model = trimTrailingSpaces(dispatcher.DispatchModelName());
		exifInfo.lens = trimTrailingSpaces(dispatcher.DispatchLensInfo());
		exifInfo.shootMode = trimTrailingSpaces(dispatcher.DispatchShootMode());
		exifInfo.focalLength35 = trimTrailingSpaces(dispatcher.DispatchFocusLength35());
		exifInfo.shutterSpeed = trimTrailingSpaces(dispatcher.DispatchShutterSpeed());
		exifInfo.aperture = trimTrailingSpaces(dispatcher.DispatchApertureValue());
		exifInfo.exposure = trimTrailingSpaces(dispatcher.DispatchExposure());
		exifInfo.whiteBalance = trimTrailingSpaces(dispatcher.DispatchWhiteBalance());

		String iso = trimTrailingSpaces(dispatcher.DispatchISO());	//ISO200形式は前半の"ISO"がないので値をセットしておく
		// The ISO choice follows readExifInfo, but reads from the temporary copy.
		String iso32bit = trimTrailingSpaces(ImageCacheUtils.getIsoValue(tempFile));	//iso32bit形式の場合はこちらの値を使用する
		if (!Utilities.isEmpty(iso32bit)) {
			exifInfo.iso = iso32bit;
		} else {
			exifInfo.iso = iso;
		}

		// The temporary file is deleted only after both readers have finished. The returned
		// ExifInfo holds only strings, so it does not depend on the file.
		tempFile.delete();

		return exifInfo;
	}

	// 文字列の後ろの半角スペースを削除
	private static String trimTrailingSpaces(String orgStr) {
		// Null becomes "", so callers never get null. For example, "ABC  " loses both trailing
		// spaces to become "ABC", and "  " shrinks to " " and then to "". Leading and inner spaces
		// stay.
		if (orgStr == null) return "";

		String newStr = orgStr;
		while(newStr.endsWith(" ") && newStr.length() > 0) {
			newStr = newStr.substring(0, newStr.length()-1);
			if (newStr.length() == 1 && newStr.equals(" ")) {
				newStr = "";
			}
		}
		return newStr;
	}
	/**
	 * キャッシュパスを取得する
	 *
	 * @param	context	コンテキスト
	 * @param	cacheSubDir	キャッシュサブディレクトリ名
	 * @param	infoPath	infoファイルパス(パースに使用される)
	 * @return 	キャッシュパスが返却されます
	 */
	public static String getCachedFilePath(Context context, String cacheSubDir, String infoPath) {
		String dir, imgPath = null;

		// 表示する画像が格納されているディレクトリを設定
		dir = getCacheDirectory(context);

		if(dir == null || dir.isEmpty()) return null;

		File file = new File(infoPath);
		String fileName = file.getName();
		imgPath = dir + cacheSubDir + file.getParent() + "/" + fileName;

		// Returns the path without checking that the file exists; isCached does that check.
		return imgPath;
	}

}
