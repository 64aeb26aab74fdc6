/*
 * Static helpers for the image-edit screens: seekbar value conversion, thumbnail decoding, display
 * and system-bar measurements, Uri-to-path lookup, temp-file cleanup and Exif handling. Thumbnail
 * decoding first reads only the image bounds, then fits the display size into a 160-pixel box to
 * choose an inSampleSize. It finally scales by the "thumbnailWidth" preference; getPixels rotates
 * that result by the "Orientation" preference and flattens it to an int array. Exif copying tries
 * to carry the source JPEG's tags over with width, height and optionally orientation replaced, and
 * falls back to writeExif, which writes just those three tags.
 */
package app.filter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;

import app.util.AppLogger;
import app.util.MediaStoreFile;
import app.util.Utilities;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EditUtilities {
    private static final String TAG = "c";

    public EditUtilities() {
    }

    /**
     * Linear, with no clamping: progress 150 gives 1.5 and a negative progress gives a negative
     * scale.
     */
    public static final float toScale(int seekbarProgress) {
        return (float)seekbarProgress / 100.0F;
    }

    /**
     * Only values above 100 are clamped; integer division truncates, so 50 gives 12750 / 100 =
     * 127, and a negative progress passes through as a negative result.
     */
    public static final int toAlpha(int seekbarProgress) {
        int alpha = seekbarProgress >= 100 ? 100 : seekbarProgress;
        return alpha * 255 / 100;
    }

    /**
     * Overwrites width, length and orientation in the file's existing Exif block and saves in
     * place; an IOException from opening or saving is logged and turns the result to false.
     */
    public static boolean writeExif(String path, int orientation, int originalW, int originalH) {
        boolean result = true;

        try {
            ExifInterface exifInterface = new ExifInterface(path);
            exifInterface.setAttribute("ImageWidth", String.valueOf(originalW));
            exifInterface.setAttribute("ImageLength", String.valueOf(originalH));
            exifInterface.setAttribute("Orientation", String.valueOf(orientation));
            exifInterface.saveAttributes();
        } catch (IOException e) {
            result = false;
            AppLogger.errorWithCause(TAG, "Error:Save Exif filePath: " + path, e);
        }

        return result;
    }

    /**
     * The file is opened twice: first with inJustDecodeBounds to learn its size cheaply, then
     * again to decode a downsampled bitmap, which is finally scaled and center-cropped to a
     * square.
     */
    public static Bitmap decodeThumbnailScaled(String filePath, Activity activity, SharedPreferences prefShared) {
        try {
            InputStream is = new FileInputStream(new File(filePath));
            Options opts = new Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            is.close();
            // The display size is fitted into a 160 by 160 box keeping its aspect ratio: a
            // 1080x1920 display becomes 160x284 after the width step, then 90x160 after the height
            // step.
            Point size = getDisplaySize(activity);
            int maxWidth = size.x;
            if (maxWidth > 160) {
                size.y = (int)((float)size.y * (160.0F / (float)maxWidth));
                size.x = 160;
            }

            int maxHeight = size.y;
            if (maxHeight > 160) {
                size.x = (int)((float)size.x * (160.0F / (float)maxHeight));
                size.y = 160;
            }

            // The +1 keeps each factor at least 1 even when the image is smaller than the box; a
            // 4000x3000 image against a 90x160 box gives 45 and 19, and the larger one is used.
            int scaleWidth = opts.outWidth / size.x + 1;
            int scaleHeight = opts.outHeight / size.y + 1;
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "scale width:" + scaleWidth + " height:" + scaleHeight);
            }

            int scale = scaleWidth;
            if (scaleHeight > scaleWidth) {
                scale = scaleHeight;
            }

            Options options = new Options();
            // BitmapFactory rounds inSampleSize down to a power of two, so a factor of 45 decodes
            // at one sixteenth of each side.
            options.inSampleSize = scale;
            options.inPurgeable = true;
            // RGB_565 stores two bytes per pixel and no alpha, halving memory against ARGB_8888.
            options.inPreferredConfig = Config.RGB_565;
            options.inJustDecodeBounds = false;
            InputStream targetStream = new FileInputStream(new File(filePath));
            Bitmap bmp = BitmapFactory.decodeStream(targetStream, null, options);
            targetStream.close();
            System.gc();
            Bitmap scaleBmp = null;
            if (bmp != null) {
                Matrix matrix = new Matrix();
                // Taking the larger of the two factors makes the shorter side reach the preference
                // value, so the square crop below is filled; a missing preference yields 0, and
                // the guard then keeps the sampled size unchanged.
                float scaleSize = prefShared.getFloat("thumbnailWidth", 0.0F);
                int orgW = bmp.getWidth();
                int orgH = bmp.getHeight();
                float scaleX = scaleSize / (float)orgW;
                float scaleY = scaleSize / (float)orgH;
                // Example: a 250x200 bitmap with thumbnailWidth 100 gives 0.4 and 0.5, so 0.5 is
                // used and the 200x200 center square taken at x offset 25 becomes 100x100.
                float scaleBigger = scaleX > scaleY ? scaleX : scaleY;
                if (scaleBigger <= 0.0F) {
                    scaleBigger = 1.0F;
                }

                matrix.postScale(scaleBigger, scaleBigger);
                // crop to a centered square
                if (orgH > orgW) {
                    // Portrait: a square with side orgW is cut from the vertical middle; the else
                    // branch handles landscape and square images by centering horizontally.
                    scaleBmp = Bitmap.createBitmap(bmp, 0, (orgH - orgW) / 2, orgW, orgW, matrix, true);
                } else {
                    scaleBmp = Bitmap.createBitmap(bmp, (orgW - orgH) / 2, 0, orgH, orgH, matrix, true);
                }

                System.gc();
            }

            return scaleBmp;
        } catch (FileNotFoundException e) {
            AppLogger.errorWithCause(TAG, "FileNotFoundException", e);
            return null;
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "IOException", e);
            return null;
        }
    }

    /**
     * Samples the file exactly as decodeThumbnailScaled does but skips the square crop: the whole
     * bitmap is scaled so its shorter side equals thumbnailWidth, so 250x200 with a value of 100
     * comes out 125x100.
     */
    public static Bitmap decodeThumbnailFull(String filePath, Activity activity, SharedPreferences prefShared) {
        try {
            InputStream is = new FileInputStream(new File(filePath));
            Options opts = new Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            is.close();
            Point size = getDisplaySize(activity);
            int maxSide = size.x;
            if (maxSide > 160) {
                size.y = (int)((float)size.y * (160.0F / (float)maxSide));
                size.x = 160;
            }

            maxSide = size.y;
            if (maxSide > 160) {
                size.x = (int)((float)size.x * (160.0F / (float)maxSide));
                size.y = 160;
            }

            int scaleWidth = opts.outWidth / size.x + 1;
            int scaleHeight = opts.outHeight / size.y + 1;
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "scale width:" + scaleWidth + " height:" + scaleHeight);
            }

            int scale = scaleWidth;
            if (scaleHeight > scaleWidth) {
                scale = scaleHeight;
            }

            Options options = new Options();
            options.inSampleSize = scale;
            options.inPurgeable = true;
            options.inPreferredConfig = Config.RGB_565;
            options.inJustDecodeBounds = false;
            InputStream targetStream = new FileInputStream(new File(filePath));
            Bitmap bmp = BitmapFactory.decodeStream(targetStream, null, options);
            targetStream.close();
            System.gc();
            Bitmap scaleBmp = null;
            if (bmp != null) {
                Matrix matrix = new Matrix();
                float scaleSize = prefShared.getFloat("thumbnailWidth", 0.0F);
                int orgW = bmp.getWidth();
                int orgH = bmp.getHeight();
                float scaleX = scaleSize / (float)orgW;
                float scaleY = scaleSize / (float)orgH;
                float scaleBigger = scaleX > scaleY ? scaleX : scaleY;
                if (scaleBigger <= 0.0F) {
                    scaleBigger = 1.0F;
                }

                matrix.postScale(scaleBigger, scaleBigger);
                scaleBmp = Bitmap.createBitmap(bmp, 0, 0, orgW, orgH, matrix, true);
                System.gc();
            }

            return scaleBmp;
        } catch (FileNotFoundException e) {
            AppLogger.errorWithCause(TAG, "FileNotFoundException", e);
            return null;
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "IOException", e);
            return null;
        }
    }

    /**
     * Only plain files directly inside getFilesDir are examined, so subdirectories survive; names
     * are matched on fixed prefixes plus one exact name, and failed deletions are ignored.
     */
    public static void deleteTempFiles(Context context) {
        File[] files = context.getFilesDir().listFiles();
        // listFiles returns null when the directory cannot be listed, which would otherwise break
        // the loop below.
        if (files == null) {
            return;
        }
        int count = files.length;

        for(int i = 0; i < count; ++i) {
            File f = files[i];
            if (f.isFile()) {
                String fileName = f.getName();
                if (fileName.startsWith("EditImageView")) {
                    f.delete();
                } else if (fileName.startsWith("preview")) {
                    f.delete();
                } else if (fileName.startsWith("save.")) {
                    f.delete();
                } else if (fileName.startsWith("thumb.")) {
                    f.delete();
                } else if (fileName.equals("CropImage.jpg")) {
                    f.delete();
                }
            }
        }

    }

    /**
     * Fills a fresh DisplayMetrics from the default display of the activity's window manager.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        return dm;
    }

    /**
     * Returns 0 unless hasNavigationBar detects a bar or when the dimension resource is missing,
     * since getIdentifier returns 0 then. Only rotation 1 selects navigation_bar_height; any other
     * value selects the landscape height on large screens and the bar width on others.
     */
    public static int getNavigationBarSize(Activity activity, int rotation) {
        int result = 0;
        if (hasNavigationBar(activity)) {
            Resources res = activity.getResources();
            int resourceId;
            if (isLargeScreen(activity)) {
                if (rotation == 1) {
                    resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
                } else {
                    resourceId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                }
            } else if (rotation == 1) {
                resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            } else {
                resourceId = res.getIdentifier("navigation_bar_width", "dimen", "android");
            }

            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Delegates entirely to MediaStoreFile.getPathFromUri; getPath and getImageKey below return
     * this same value.
     */
    public static String getFilePath(Context context, Uri imageUri) {
        return MediaStoreFile.getPathFromUri(context, imageUri);
    }

    /**
     * Reads the single requested column from the first row for content Uris, giving null when the
     * cursor is null or empty; any other Uri returns its path component.
     */
    public static String getPathFromUri(Context context, Uri imageUri, String columnName) {
        String strImagePath = null;
        // The test is a prefix match on the whole Uri string, so every Uri whose text starts with
        // "content" goes through the content resolver.
        if (imageUri.toString().startsWith("content")) {
            Cursor cursor = null;
            cursor = context.getContentResolver().query(imageUri, new String[]{columnName}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    strImagePath = cursor.getString(0);
                }

                cursor.close();
            }
        } else {
            strImagePath = imageUri.getPath();
        }

        System.gc();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "get path : " + strImagePath);
        }

        return strImagePath;
    }

    /**
     * Produces the square thumbnail from decodeThumbnailScaled, rotated by the "Orientation"
     * preference in degrees, as row-major pixels with a stride equal to the width. The rotated
     * size is written into point as a second output, and a failed decode gives an empty array with
     * point set to 0x0.
     */
    public static int[] getPixels(String orgPath, Activity activity, SharedPreferences prefShared, Point point) {
        Bitmap orgBmp = decodeThumbnailScaled(orgPath, activity, prefShared);
        if (orgBmp == null) {
            point.x = 0;
            point.y = 0;
            return new int[0];
        }
        Matrix matrixShow = new Matrix();
        matrixShow.postRotate((float)prefShared.getInt("Orientation", 0));
        // Rotating by 90 or 270 degrees swaps width and height, which is why the size is read back
        // from the rotated bitmap and not from orgBmp.
        Bitmap rotatedBmp = Bitmap.createBitmap(orgBmp, 0, 0, orgBmp.getWidth(), orgBmp.getHeight(), matrixShow, false);
        int width = rotatedBmp.getWidth();
        int height = rotatedBmp.getHeight();
        point.x = width;
        point.y = height;
        int[] pixels = new int[width * height];
        rotatedBmp.getPixels(pixels, 0, width, 0, 0, width, height);
        rotatedBmp.recycle();
        return pixels;
    }

    /**
     * Display.getSize is called reflectively. When the method is missing, width and height come
     * from the older getters; any other reflective failure is only logged and leaves size at (0,
     * 0).
     */
    public static Point getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Display.getSize is looked up reflectively; older platforms fall back to getWidth/getHeight
        try {
            Class pointClass = Class.forName("android.graphics.Point");
            Method getSize = Display.class.getMethod("getSize", new Class[]{pointClass});
            getSize.invoke(display, new Object[]{size});
        } catch (IllegalArgumentException e) {
            AppLogger.errorWithCause(TAG, "IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
            AppLogger.errorWithCause(TAG, "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            AppLogger.errorWithCause(TAG, "InvocationTargetException", e);
        } catch (ClassNotFoundException e) {
            AppLogger.errorWithCause(TAG, "ClassNotFoundException", e);
        } catch (NoSuchMethodException e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        } finally {
            // Sits in finally, so the size is logged whichever path filled it, including the (0,
            // 0) result after a logged failure.
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "overrideGetSize:(width,height) = (" + size.x + "," + size.y + ")");
            }

        }

        AppLogger.debugIfLoggable(TAG, "getSize:" + size.x + "/" + size.y);
        return size;
    }

    /**
     * Returns the text after the last dot, or the whole input when there is no dot: "/a/b.JPG"
     * gives "JPG", while "/a.b/c" gives "b/c" because dots in directory names count too.
     */
    public static String getFileExtension(String filePath) {
        if (filePath == null) {
            return null;
        } else {
            String ext = filePath;
            int dotIndex = filePath.lastIndexOf(".");
            if (dotIndex != -1) {
                ext = filePath.substring(dotIndex + 1).toString();
            }

            return ext;
        }
    }

    /**
     * Case-insensitive, so "photo.JPG" and "x.Jpeg" match; a null path yields a null extension and
     * returns false.
     */
    public static boolean isJpegFile(String filePath) {
        String ext = getFileExtension(filePath);
        if (ext != null) {
            String[] extensions = new String[]{"jpeg", "jpg"};
            int count = extensions.length;

            for(int i = 0; i < count; ++i) {
                String ex = extensions[i];
                if (ex.equalsIgnoreCase(ext)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * getSize gives the area available to the app and getRealSize gives the full display, so the
     * two heights differ when a bar takes vertical space. Only heights are compared, so a bar that
     * reduces only the width returns false.
     */
    public static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        Point actualSize = new Point();
        display.getSize(realSize);
        display.getRealSize(actualSize);
        return actualSize.y != realSize.y;
    }

    public static boolean isLargeScreen(Context context) {
        // Sizes LARGE and above (LARGE, XLARGE) count as large screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Resolves the Uri to a file path and hands over to copyExifFromPath, which chooses between
     * copying tags and writing them fresh.
     */
    public static boolean saveExif(Context context, Uri imageUri, String filePath, int orientation, int originalW, int originalH) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "EditUtilities.saveExif degree: " + orientation);
        }

        String orgPath = getFilePath(context, imageUri);
        return copyExifFromPath(context, orgPath, filePath, orientation, originalW, originalH);
    }

    /**
     * Copies Exif only for JPEG sources whose tags can be read into an output set. Width and
     * height are excluded from the copy and replaced with the given values, and orientation is
     * replaced only when it is 0 or more. A negative orientation therefore keeps the source tag.
     * Any exception returns false without the writeExif fallback.
     */
    public static boolean copyExif(Context context, MediaStoreFile srcFile, MediaStoreFile dstFile, int orientation, boolean isDeleteGps, int width, int height) {
        String tag = TAG + ".saveExif";
        AppLogger.debugIfLoggable(TAG, tag + " isDeleteGps=" + isDeleteGps + " width=" + width + " height=" + height);
        boolean result = false;
        boolean isJpeg = isJpegFile(srcFile.getFile().getAbsolutePath());
        if (isJpeg) {
            AppLogger.debugIfLoggable(TAG, tag + " isJpeg=true");

            try {
                // The output set is fetched only to test whether the source has Exif data; the
                // copy itself is done by copyExifFile.
                if (Utilities.getOutputSet(context, srcFile) != null) {
                    AppLogger.debugIfLoggable(TAG, tag + " getSanselanOutputSet != null");
                    List<String> excludeTags = new ArrayList();
                    TagInfo widthTag = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH;
                    excludeTags.add(widthTag.name);
                    TagInfo heightTag = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH;
                    excludeTags.add(heightTag.name);
                    Map<TagInfo, Number> replaceTags = new HashMap();
                    replaceTags.put(widthTag, width);
                    replaceTags.put(heightTag, height);
                    if (orientation >= 0) {
                        TagInfo orientationTag = TiffTagConstants.TIFF_TAG_ORIENTATION;
                        excludeTags.add(orientationTag.name);
                        replaceTags.put(orientationTag, orientation);
                    }

                    // isDeleteGps is passed through unchanged to copyExifFile, together with the
                    // exclusion list and the replacement values.
                    result = Utilities.copyExifFile(context, srcFile, dstFile, excludeTags, replaceTags, isDeleteGps, true);
                    AppLogger.debugIfLoggable(TAG, tag + " copyExif=" + result);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.debugIfLoggable(TAG, TAG + ".saveExif Exception");
                return false;
            }
        }

        // not a JPEG, or no Exif data to copy: write the basic tags directly
        result = writeExif(dstFile.getFile().getAbsolutePath(), orientation, width, height);
        AppLogger.debugIfLoggable(TAG, tag + " copyExif Exif情報生成 =" + result);

        return result;
    }

    /**
     * Path-based variant of copyExif: it reads the whole source file into memory to test for Exif
     * data. Destinations inside the app's files directory are copied file to file; any other
     * destination goes through MediaStoreFile wrappers.
     */
    public static boolean copyExifFromPath(Context context, String srcPath, String dstPath, int orientation, int width, int height) {
        boolean result = false;
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "EditUtilities.saveExif degree: " + orientation);
        }

        boolean isJpeg = isJpegFile(srcPath);
        // A null or non-JPEG srcPath skips this block and falls through to writeExif on the
        // destination.
        if (isJpeg) {
            try {
                File srcFile = new File(srcPath);
                byte[] orgData = Files.readAllBytes(srcFile.toPath());
                if (Utilities.getOutputSetFromBytes(orgData) != null) {
                    List<String> excludeTags = new ArrayList();
                    TagInfo widthTag = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH;
                    excludeTags.add(widthTag.name);
                    TagInfo heightTag = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH;
                    excludeTags.add(heightTag.name);
                    Map<TagInfo, Number> replaceTags = new HashMap();
                    replaceTags.put(widthTag, width);
                    replaceTags.put(heightTag, height);
                    if (orientation >= 0) {
                        TagInfo orientationTag = TiffTagConstants.TIFF_TAG_ORIENTATION;
                        excludeTags.add(orientationTag.name);
                        replaceTags.put(orientationTag, orientation);
                    }

                    // files in the app's private directory are copied directly, others through the media store
                    if (dstPath.startsWith(context.getFilesDir().getAbsolutePath())) {
                        // Both copy calls pass false where copyExif passes its isDeleteGps flag.
                        result = Utilities.copyExifFiles(new File(srcPath), new File(dstPath), excludeTags, replaceTags, false, true);
                    } else {
                        result = Utilities.copyExifFile(context, new MediaStoreFile(context, srcPath), new MediaStoreFile(context, dstPath), excludeTags, replaceTags, false, true);
                    }
                    return result;
                }
            } catch (Exception e) {
                AppLogger.errorWithCause(TAG, "Exception", e);
                return false;
            }
        }

        // writeExif stores orientation as given, so a negative value is written here as that
        // number instead of being left out.
        result = writeExif(dstPath, orientation, width, height);

        return result;
    }

    /**
     * Prints the date and GPS tags of a JPEG through the debug logger, with "null" for each
     * missing one; non-JPEG paths log nothing and an IOException from opening the file is
     * swallowed.
     */
    public static void logExif(String filePath) {
        if (isJpegFile(filePath)) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                String dateTime = exif.getAttribute("DateTime");
                String gpsLatitude = exif.getAttribute("GPSLatitude");
                String gpsLongitude = exif.getAttribute("GPSLongitude");
                String gpsLatitudeRef = exif.getAttribute("GPSLatitudeRef");
                String gpsLongitudeRef = exif.getAttribute("GPSLongitudeRef");
                String gpsDateStamp = exif.getAttribute("GPSDateStamp");
                String gpsTimeStamp = exif.getAttribute("GPSTimeStamp");
                if (gpsLatitude == null) {
                    gpsLatitude = "null";
                }

                if (gpsLongitude == null) {
                    gpsLongitude = "null";
                }

                if (gpsLatitudeRef == null) {
                    gpsLatitudeRef = "null";
                }

                if (gpsLongitudeRef == null) {
                    gpsLongitudeRef = "null";
                }

                if (gpsDateStamp == null) {
                    gpsDateStamp = "null";
                }

                if (gpsTimeStamp == null) {
                    gpsTimeStamp = "null";
                }

                AppLogger.debugIfLoggable("ExifReading...", "TAG_DATETIME = " + (dateTime == null ? "null" : dateTime));
                AppLogger.debugIfLoggable("ExifReading...", "TAG_GPS_LATITUDE = " + gpsLatitude);
                AppLogger.debugIfLoggable("ExifReading...", "TAG_GPS_LONGITUDE = " + gpsLongitude);
                AppLogger.debugIfLoggable("ExifReading...", "TAG_GPS_LATITUDE_REF = " + gpsLatitudeRef);
                AppLogger.debugIfLoggable("ExifReading...", "TAG_GPS_LONGITUDE_REF = " + gpsLongitudeRef);
                AppLogger.debugIfLoggable("ExifReading...", "TAG_GPS_DATESTAMP = " + gpsDateStamp);
                AppLogger.debugIfLoggable("ExifReading...", "TAG_GPS_TIMESTAMP = " + gpsTimeStamp);
            } catch (IOException ignored) {
            }
        }
    }

    /** Tablet check used by the edit screens; see DeviceHelper.isTablet. */
    public static boolean isTablet(Context context) {
        // Delegates to DeviceHelper.isTablet with no extra checks.
        return app.wifi2.DeviceHelper.isTablet(context);
    }

    /** Same as getFilePath. */
    public static String getPath(Context context, Uri imageUri) {
        return getFilePath(context, imageUri);
    }

    /** Key of an image in the preview caches: its file path (callers strip '/' and ':'). */
    public static String getImageKey(Context context, Uri imageUri) {
        return getFilePath(context, imageUri);
    }

    /** Size the filter preview is rendered at: the display size. */
    public static Point getPreviewSize(Activity activity) {
        // Returns the same Point object getDisplaySize builds, so a (0, 0) size after a reflective
        // failure shows up here too.
        return getDisplaySize(activity);
    }

    /** Same as decodeThumbnailScaled. */
    public static Bitmap loadScaledBitmap(String filePath, Activity activity, SharedPreferences prefShared) {
        return decodeThumbnailScaled(filePath, activity, prefShared);
    }

    /** Same as getPixels: the rotated thumbnail's pixels, its size put into size. */
    public static int[] loadThumbnailPixels(String filePath, Activity activity, SharedPreferences prefShared, Point size) {
        return getPixels(filePath, activity, prefShared, size);
    }

    /** Height in pixels of the status bar (type 1) or the action bar (type 2); 0 when unknown. */
    public static int getBarHeight(Activity activity, int type) {
        // Any type other than 1 or 2 gets 0, as does a missing resource or an unresolvable theme
        // attribute.
        Resources res = activity.getResources();
        if (type == 1) {
            // status_bar_height is looked up as a platform dimen by name; getIdentifier returns 0
            // when it is missing.
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
        } else if (type == 2) {
            android.util.TypedValue tv = new android.util.TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                // complexToDimensionPixelSize converts the theme's action bar size to pixels using
                // the display density; 56dp at a density of 3.0 gives 168 pixels.
                return android.util.TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
            }
        }
        return 0;
    }
}
