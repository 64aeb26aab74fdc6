/*
 * Static helpers for edited photo files: they copy an image into a newly named file in the storage
 * directory by decoding and re-encoding it, carry its Exif data over, rewrite size and orientation
 * tags after a rotation or resize, and build JPEG thumbnail bytes. createEditedFile runs
 * createAndCopyFile and then saveExif, and each of those steps calls deleteFile on the new file
 * when it fails. The two applyExifChanges variants copy tags through Utilities.copyExifFile for
 * JPEGs that yield an output set. For every other file they fall back to saveExifAttributes on the
 * target path. Failures are logged and returned as null or false rather than thrown.
 */
package app.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import app.util.Utilities;
import app.util.MediaStoreFile;
import app.util.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;

/**
 * Declared abstract and holding only static members, so callers use it through the class and never
 * create an instance.
 */
public abstract class ImageFileUtils {

    private static final String TAG = "a";

    /**
     * Bitmap圧縮
     *
     * @param bmp     ビットマップ
     * @param quality 圧縮品質
     * @return 圧縮したデータ
     */
    private static byte[] compressBitmap(Bitmap bmp, int quality) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "Serializing start");
        }
        // The bitmap is always encoded as JPEG here, whatever format it was decoded from, so the
        // returned bytes are JPEG data at the given quality.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] data;
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, byteStream);
            data = byteStream.toByteArray();
        } finally {
            try {
                byteStream.close();
            } catch (final IOException e) {
                AppLogger.errorWithCause(TAG, "IOException", e);
            }
        }
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "Serializing done");
        }
        return data;
    }

    /**
     * 編集対象画像をコピーしてEXIF情報も引き継ぐ
     *
     * @param context コンテキスト
     * @param srcFile 元ファイル
     * @return 新しいファイル
     */
    public static File createEditedFile(Context context, File srcFile) {
        // The source path is wrapped as a MediaStoreFile, copied, and then given the source's Exif
        // data with GPS kept (isDeleteGps is false); null comes back if either the copy or the
        // Exif step fails.
        final MediaStoreFile oldFile =
                new MediaStoreFile(context, srcFile.getAbsolutePath());
        final MediaStoreFile newFile = createAndCopyFile(context, oldFile);

        if (newFile == null || !saveExif(context, oldFile, newFile, false)) {
            return null;
        }

        return newFile.getFile();
    }

    /**
     * 新しいファイルを作成してデータをコピー
     *
     * @param oldFile 元ファイル
     * @return 新しいファイル
     */
    private static MediaStoreFile createAndCopyFile(
            Context context, MediaStoreFile oldFile) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "EditUtilities.createAndCopyFile original: " + oldFile
            );
        }

        final String sdPath = Utilities.getStorageDir(context);

        // 最大6桁まで
        int fileCount = Utilities.getNextFileNumber(context);
        // Counts of 999999 and above are refused, so a count of 999998 still gets a file while
        // 999999 returns null before anything is created.
        if (fileCount >= 999999) {
            AppLogger.error(TAG, "ファイル数が上限に達しました。 fileCount: "
                    + fileCount
            );
            return null;
        }

        // The extension is the text after the last dot, lower-cased: "IMG_1.JPG" gives "jpg", and
        // a name with no dot, such as "photo", gives the whole name.
        final String[] files = oldFile.getFile().getName().split("\\.");
        final String extension = files[files.length - 1].toLowerCase();

        String oldFileName = oldFile.getFile().getName();
        while (oldFileName.startsWith("_")
                && 1 < oldFileName.length()) {
            oldFileName = oldFileName.substring(1);
        }

        // ファイル名取得
        String fileName = Utilities.makeFileName(context, false, extension);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "ファイル名取得。 fileName: " + fileName
            );
        }

        // The new file lives in the storage directory under a name generated for the extension, so
        // it never overwrites the source.
        final MediaStoreFile newFile =
                new MediaStoreFile(context, sdPath + "/" + fileName);

        try {
            // The buffer is sized to the whole source length, so the decoder reads the file
            // through one buffer.
            final int nFileSize = (int) oldFile.getLength();
            final InputStream rawInput = oldFile.openInputStream();
            final Bitmap oldBitmap;
            try {
                final InputStream oldInput =
                        new BufferedInputStream(rawInput, nFileSize);
                oldBitmap = BitmapFactory.decodeStream(oldInput);
            } finally {
                // The source stream is closed in finally, so it is released even when decoding
                // throws.
                rawInput.close();
            }
            // decodeStream returns null for data it cannot decode; turning that into an
            // IOException sends it through the same logging and cleanup as a read error.
            if (oldBitmap == null) {
                throw new IOException("decode failed");
            }

            final BufferedOutputStream newOutput =
                    new BufferedOutputStream(newFile.openOutputStream());
            // The copy is re-encoded at quality 100 in the format matching the source extension,
            // falling back to JPEG.
            final Bitmap.CompressFormat format = "png".equals(extension)
                    ? Bitmap.CompressFormat.PNG
                    : "webp".equals(extension)
                    ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
            // Quality 100 keeps JPEG and WEBP output as close to the decoded pixels as the encoder
            // allows; Android ignores the quality value for PNG.
            oldBitmap.compress(format, 100, newOutput);
            newOutput.flush();
            // The full-size bitmap is recycled right after writing so its pixel memory is freed
            // before the method returns.
            oldBitmap.recycle();
            System.gc();
            // Returning from inside try still runs the finally block, so the output stream is
            // closed through newFile.closeStream on success too.
            return newFile;

        } catch (FileNotFoundException e) {
            AppLogger.errorWithCause(TAG, "FileNotFoundException", e);
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "IOException", e);
        } finally {
            try {
                newFile.closeStream();
            } catch (IOException e) {
                AppLogger.errorWithCause(TAG, "IOException", e);
            }
        }

        // Reached only after an exception was caught; the partly written file is removed so a null
        // result leaves no half-copied file behind.
        newFile.deleteFile(false);
        return null;
    }

    /**
     * 回転・リサイズ後の画像に対しExif情報を保存します。
     *
     * @param filePath   回転・リサイズ後の画像ファイルパス
     * @param deg        回転角度
     * @param newWidth   新しい幅
     * @param newHeight  新しい高さ
     * @return true:成功/false:エラー
     */
    public static boolean saveExifAttributes(String filePath, int deg, int newWidth, int newHeight) {
        try {
            // ExifInterface edits the tags of the file at filePath in place; saveAttributes writes
            // them back, and any IOException on the way yields false.
            final ExifInterface exif = new ExifInterface(filePath);
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH,
                    String.valueOf(newWidth));
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH,
                    String.valueOf(newHeight));
            // The tag takes the orientation code of the angle, not the angle.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(orientationOf(deg)));
            exif.saveAttributes();
            return true;
        } catch (final IOException e) {
            AppLogger.errorWithCause(TAG, "Error:Save Exif filePath: " + filePath, e);
        }
        return false;
    }

    /** Exif orientation code (1-8) of a rotation angle; angles other than 0, 90, 180 and 270 give undefined (0). */
    private static int orientationOf(int deg) {
        // Only exact matches count, with no wrapping: 90 gives ORIENTATION_ROTATE_90, while 360,
        // -90 or 45 give ORIENTATION_UNDEFINED.
        return deg == 0 ? ExifInterface.ORIENTATION_NORMAL
                : deg == 90 ? ExifInterface.ORIENTATION_ROTATE_90
                : deg == 180 ? ExifInterface.ORIENTATION_ROTATE_180
                : deg == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_UNDEFINED;
    }

    /**
     * ファイルからサムネイル用のデータを生成
     *
     * @param file      ファイル
     * @param maxWidth  最大横幅
     * @param maxHeight 最大縦幅
     * @return サムネイル用のデータ
     */
    public static byte[] createThumbnailData(File file, int maxWidth, int maxHeight) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "createThumbnailData");
        }
        Bitmap bmp = null;
        FileInputStream fis = null;
        FileInputStream fis1 = null;
        try {
            BitmapFactory.Options decOption;

            // First pass: with inJustDecodeBounds set, only outWidth and outHeight are filled in
            // and no pixels are allocated.
            fis1 = new FileInputStream(file);
            decOption = new BitmapFactory.Options();
            decOption.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis1, null, decOption);
            fis1.close();

            final int imageWidth = decOption.outWidth;
            final int imageHeight = decOption.outHeight;

            // Integer division picks the coarser axis: a 4000x3000 image with a 200x200 limit
            // gives max(20, 15) = 20, which Android rounds down to a power of two, 16, for a
            // decode about 250 pixels wide.
            final int sampleSize = Math.max(imageWidth / maxWidth, imageHeight / maxHeight);
            // An image smaller than the limit gives 0, and 0 or 1 both mean no subsampling.
            if (sampleSize == 0 || sampleSize == 1) {
                // 1以下は既定値と同じ扱いなので設定しない
            } else {
                decOption.inSampleSize = sampleSize;
            }

            decOption.inJustDecodeBounds = false;
            // Second pass with a fresh stream, because the first stream was consumed by the bounds
            // pass and is already closed.
            fis = new FileInputStream(file);
            bmp = BitmapFactory.decodeStream(fis, null, decOption);
            if (bmp == null) {
                return null;
            }
            float mx = (float) maxWidth / (float) bmp.getWidth();
            float my = (float) maxHeight / (float) bmp.getHeight();
            // The smaller ratio fits both bounds and keeps the aspect ratio: a 250-pixel-wide
            // decode against a 200 limit gives 0.8, which scales it down to 200 pixels wide.
            float scale = Math.min(mx, my);
            // A scale above 1 means the decoded bitmap already fits, so it is not enlarged;
            // exactly 1 still goes through createBitmap.
            if (scale > 1.0f) {
                // 縮小する場合しか対応しない
            } else {
                // リサイズ処理
                final Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                bmp = Bitmap
                        .createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix,
                                false);
            }
        } catch (final FileNotFoundException e) {
            AppLogger.errorWithCause(TAG, "FileNotFoundException", e);
        } catch (final Exception e) {
            AppLogger.errorWithCause(TAG, "Exception", e);
        } finally {
            // 最後に開いたストリームを閉じる
            final FileInputStream openStream = (fis != null) ? fis : fis1;
            if (openStream != null) {
                try {
                    openStream.close();
                } catch (final IOException e) {
                    AppLogger.errorWithCause(TAG, "IOException", e);
                }
            }
        }
        // 縮小に失敗した場合でもデコード済みの画像があれば圧縮する
        byte[] thumbnail = null;
        if (bmp != null) {
            // Thumbnails are JPEG at quality 80, through compressBitmap.
            final int quality = 80;
            thumbnail = compressBitmap(bmp, quality);
        }
        // thumbnail is null only when no bitmap was decoded, so a decoded image always produces
        // bytes.
        if (thumbnail != null) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "thumbnail return");
            }
            return thumbnail;
        }
        return null;
    }

    /**
     * 拡張子を取得
     *
     * @param fileName ファイル名
     * @return 拡張子（"."が無い場合はファイル名そのもの）
     */
    public static String getExtension(String fileName) {
        if (null == fileName) {
            return null;
        }

        String extension = fileName;

        // The last dot in the whole string is used, so "a.b.JPG" gives "JPG" with its case kept,
        // "name." gives an empty string, and a path like "dir.v2/file" gives "v2/file".
        final int point = fileName.lastIndexOf(".");
        if (-1 != point) {
            final int fieldLength = point + 1;
            extension = fileName.substring(fieldLength).toString();
        }

        return extension;
    }


    /**
     * Exif編集可能なファイルかどうかを判定
     *
     * @return true:編集可能/false:NG
     */
    public static boolean isEditableJpeg(Context context, c2.MediaFile targetFile) {
        // Both checks run before they are combined, so getOutputSet is called even for non-JPEG
        // names; any exception from either one yields false.
        try {
            boolean isJpeg = isJpegFile(targetFile.getFileName());
            boolean isSupportJpeg =  (null != Utilities.getOutputSet(context, targetFile));

            return isJpeg && isSupportJpeg;
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "Exception", e);
        }
        return false;
    }

    /**
     * ファイルの拡張子が JPEG かどうかを返す
     *
     * @param filePath ファイルパス
     * @return true:JPEG/false:その他
     */
    public static boolean isJpegFile(String filePath) {
        // The comparison ignores case, so "x.JPG" and "x.jpeg" match, and a null path gives false;
        // a string with no dot is compared as a whole, so "jpg" alone counts.
        final String ext = getExtension(filePath);
        if (null != ext) {
            final String[] JPEG_EXTENSION = {"jpeg", "jpg"};
            for (final String element : JPEG_EXTENSION) {
                if (element.equalsIgnoreCase(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 編集対象画像をコピーしてEXIF情報も引き継ぐ
     *
     * @param source 元ファイル
     * @param clone 複製ファイル
     * @return true:成功/false:エラー
     */
    public static boolean applyExifChanges(
            Context context, MediaStoreFile source, MediaStoreFile clone,
            int rotateDeg, boolean isDeleteGps, int imgWidth, int imgHeight) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "EditUtilities.saveExif degree: " + rotateDeg
                    + " isDeleteGps: " + isDeleteGps
            );
        }

        //ファイルの拡張子からExifで編集可能なファイルかを判定
        boolean isJpeg = ImageFileUtils.isJpegFile(source.getFile().getAbsolutePath());

        if (isJpeg) {
            try {
                // A null output set sends the JPEG to the same saveExifAttributes fallback as a
                // non-JPEG file.
                Object outputSet = Utilities.getOutputSet(context, source);
                if (null != outputSet) {

                    // The tag names and their replacement values are handed to
                    // Utilities.copyExifFile together, so the new width and height replace the
                    // source's values in the clone.
                    List<String> copyTags = new ArrayList<>();
                    copyTags.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH.name);
                    copyTags.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH.name);

                    Map<TagInfo, Object> replaceList = new HashMap<>();
                    replaceList.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, imgWidth);
                    replaceList.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, imgHeight);

                    // A negative angle leaves orientation out of both collections; 0 is included
                    // and writes ORIENTATION_NORMAL.
                    if(0<=rotateDeg) {
                        copyTags.add(TiffTagConstants.TIFF_TAG_ORIENTATION.name);
                        replaceList.put(TiffTagConstants.TIFF_TAG_ORIENTATION, orientationOf(rotateDeg));
                    }

                    return Utilities.copyExifFile(context,
                            source, clone, copyTags, replaceList, isDeleteGps, true);
                }
            } catch (Exception e) {
                AppLogger.errorWithCause(TAG, "Exception", e);
                return false;
            }
        }
        // Non-JPEG sources and JPEGs without an output set come here. rotateDeg is written as its
        // orientation code, undefined when it is negative.
        return saveExifAttributes(clone.getFile().getAbsolutePath(), rotateDeg, imgWidth, imgHeight);
    }

    public static boolean saveExif(
            Context context, MediaStoreFile source, MediaStoreFile clone, boolean isDeleteGps) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "EditUtilities.saveExif isDeleteGps: " + isDeleteGps
            );
        }
        // Unlike applyExifChanges, no tag names or replacements are given and the last flag is
        // false, so the clone receives the source's Exif data as copyExifFile handles it, with no
        // size or orientation changes.
        boolean result = Utilities.copyExifFile(
                context, source, clone, null, null, isDeleteGps, false);

        // The null check stops the cleanup from touching a clone that was never created.
        if(!result && null != clone) {
            // 途中で失敗した場合は複製ファイルを削除する
            clone.deleteFile(false);
        }
        return result;
    }

    /**
     * The same steps as applyExifChanges, taking the c2.MediaFile types for source and
     * destination.
     */
    public static boolean applyExifChangesCopy(
            Context context, c2.MediaFile source,
            c2.MediaFile destination, final int rotateDeg,
            final boolean isDeleteGps, final int imgWidth, final int imgHeight) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "EditUtilities.saveExif degree: " + rotateDeg
                            + " isDeleteGps: " + isDeleteGps
            );
        }

        //ファイルの拡張子からExifで編集可能なファイルかを判定
        boolean isJpeg = ImageFileUtils.isJpegFile(source.getFile().getAbsolutePath());

        if (isJpeg) {
            try {
                Object outputSet = Utilities.getOutputSet(context, source);
                if (null != outputSet) {

                    List<String> copyTags = new ArrayList<>();
                    copyTags.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH.name);
                    copyTags.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH.name);

                    Map<TagInfo, Object> replaceList = new HashMap<>();
                    replaceList.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, imgWidth);
                    replaceList.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, imgHeight);

                    // As in applyExifChanges, a negative angle skips orientation here, but the
                    // fallback below still writes ORIENTATION_UNDEFINED for it.
                    if(0<=rotateDeg) {
                        copyTags.add(TiffTagConstants.TIFF_TAG_ORIENTATION.name);
                        replaceList.put(TiffTagConstants.TIFF_TAG_ORIENTATION, orientationOf(rotateDeg));
                    }

                    return Utilities.copyExifFile(context,
                            source, destination, copyTags, replaceList, isDeleteGps, true);
                }
            } catch (Exception e) {
                AppLogger.errorWithCause(TAG, "Exception", e);
                return false;
            }
        }
        // Non-JPEG sources and JPEGs without an output set end here, writing width, height and the
        // orientation code straight into the destination file.
        return saveExifAttributes(destination.getFile().getAbsolutePath(), rotateDeg, imgWidth, imgHeight);
    }
}
