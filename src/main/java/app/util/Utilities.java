/*
 * Groups static helpers used across the app: storage and file-name checks, device-state queries,
 * dialog styling, parsing of a camera's command-list text, FAT date and time decoding, and EXIF
 * copying between JPEG files with Apache Commons Imaging. The three EXIF copy methods share one
 * pipeline. It reads the source metadata into a TiffOutputSet, merges its directories into a copy
 * without the GPS directory, and adjusts tags, thumbnail and DateTime. It then writes the
 * destination's image bytes with that set into a temporary file and replaces the destination with
 * it. The short methods near the end only forward to the helpers above under other names, so
 * behaviour changes belong in the helpers.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

import androidx.core.text.HtmlCompat;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;

import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;

import org.apache.commons.imaging.formats.tiff.JpegImageData;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;

import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryConstants;

import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;

import java.nio.ByteOrder;

import app.photo.ImageFileUtils;

import c2.MediaFile;

import common.Analytics;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Declared abstract, so it cannot be instantiated directly, and every member declared on it is
 * static, so callers always go through the class name.
 */
abstract public class Utilities {
    /**
     * Log tag passed to the AppLog calls; several messages also prefix it to the method name, so a
     * line reads like H.getLogDir followed by the values.
     */
    final private static String TAG = "H";

    final private static String[] EXTERNAL_SD_DIRS = new String[]{"/external_sd", "/ext_sd", "/ext_card", "/extStorages/SdCard"};

    private static String storagePath = null;


    /**
     * Returns the first app-specific external files directory that lies on non-removable storage,
     * in the order ContextCompat reports the volumes, or null when every reported volume is
     * removable. hasTestServer looks for its marker file in this directory.
     */
    public static File getLogDir(Context context) {
        File destinationFile = null;
        for (File file : ContextCompat.getExternalFilesDirs(context, null)) {
            AppLog.debugIfLoggable(TAG, TAG + ".getLogDir file=" + file.getAbsolutePath());
            if (!Environment.isExternalStorageRemovable(file)) {
                destinationFile = file;
                break;
            }
        }
        return destinationFile;
    }

    /**画面サイズ名取得
     * @param filePath
     * @return
     */
    public static String getScreenSizeName(String filePath){
        // Default label for a null or empty path, for an unreadable file and for any size not
        // listed below.
        String retVal = "Unknown";

        if(filePath == null || filePath.isEmpty()){
            return retVal;
        }
        int width = 0;
        int height = 0;

        // An IOException from the size reader is only printed and leaves width and height at 0,
        // which matches no entry, so the result stays Unknown.
        try {
            Point sizePoint = MovMetadataReader.getMovImageSize(filePath);
            if(sizePoint != null) {
                width = sizePoint.x;
                height = sizePoint.y;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only exact width-by-height pairs match: 854x480, 800x480 and 640x360 all give WVGA,
        // while a portrait frame such as 1080x1920 matches nothing and gives Unknown.
        if((854 == width && 480 == height) || (800 == width && 480 == height) || (640 == width && 360 == height)){
            retVal = "WVGA";
        } else if(1280 == width && 720 == height){
            retVal = "HD";
        } else if(1920 == width && 1080 == height){
            retVal = "FullHD";
        } else if(3840 == width && 2160 == height){
            retVal = "4K";
        }

        return retVal;
    }

    /**
     * Classifies a WIDTHxHEIGHT string by its width alone: 0 below 3840, 1 from 3840 upward, 2 for
     * exactly 4096. For example 3840x2160 gives 1, 4096x2160 gives 2 and 1920x1080 gives 0; a
     * width that fails to parse is printed and treated as 0.
     */
    public static int getResolutionType(String resolution) {
        int retVal = 0;
        String[] split = resolution.split("x");
        int width = 0;
        try {
            width = Integer.valueOf(split[0]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (3840 <= width) {
            retVal = 1;
            if (4096 == width) {
                retVal = 2;
            }
        }
        return retVal;
    }

    /**
     * Finds the directory in outputSet whose type equals that of outputDir, or creates an empty
     * one in the set's byte order and registers it. Only the type of outputDir is used; the
     * callers copy its fields themselves. In the copy methods this is what brings back a GPS
     * directory after removeAllGpsDirectories dropped it.
     */
    private static TiffOutputDirectory getOrCreateExifDirectory(
            final TiffOutputSet outputSet,
            final TiffOutputDirectory outputDir
    ) throws ImageWriteException {
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.getOrCreateExifDirectory outputDir.type: " + outputDir.type);
        }

        TiffOutputDirectory exifDirectory = outputSet.findDirectory(outputDir.type);
        if (exifDirectory != null) {
            return exifDirectory;
        }

        exifDirectory = new TiffOutputDirectory(outputDir.type, outputSet.byteOrder);
        outputSet.addDirectory(exifDirectory);

        return exifDirectory;
    }

    /**
     * Builds a save name for originalName that does not clash with a file in the default storage
     * directory. The path part is dropped and the base name must contain a dot; the stem before
     * the last dot is tried plain, then with _1, _2 and so on. For example, with IMG.JPG already
     * present and IMG_1.JPG free, IMG_1.JPG is returned. A leading underscore is added when
     * isBusyFile is true.
     */
    public static String getUniqueFileName(final Context context, final String originalName, boolean isBusyFile){
        AppLog.debugIfLoggable(TAG, TAG + ".getOriginalFileName originalName=" + originalName);
        String baseFileName;
        if (originalName.contains("/")) {
            baseFileName = originalName.substring(originalName.lastIndexOf("/") + 1);
        } else {
            baseFileName = originalName;
        }
        String targetFileName = baseFileName.substring(0, baseFileName.lastIndexOf("."));
        // The extension is everything after the last dot of the full input, which for a normal
        // path is the same as the extension of the base name.
        String extentionVal = originalName.substring(originalName.lastIndexOf(".") + 1);

        // This plain name is the result when the first candidate is free: i stays 0 and the loop
        // below exits at once without changing it.
        String saveName = (isBusyFile ? "_" : "") + String.format(Locale.US, "%s.%s", targetFileName, extentionVal);
        String autoShareDir = MediaFile.getDefaultOmdsDirectory(context);
        int i = 0;
        // The bound caps the search; if every candidate up to the bound exists, the loop ends and
        // the plain name prepared above is returned.
        while (i < 999999) {
            final File file = new File(autoShareDir + "/" + targetFileName + "." + extentionVal);
            if (file.exists()) {
                ++i;
                // Each retry rebuilds the stem from the base name, so suffixes replace each other
                // (IMG_2, never IMG_1_2).
                targetFileName = baseFileName.substring(0, baseFileName.lastIndexOf(".")) + "_" + i;
            } else {
                // Reached with the first free candidate; when i is above 0 the numbered name is
                // formatted, with the busy-file underscore added again.
                if (i > 0) {
                    saveName = (isBusyFile ? "_" : "") + String.format(Locale.US, "%s_%d.%s", baseFileName.substring(0, baseFileName.lastIndexOf(".")), i, extentionVal);
                    break;
                }
                break;
            }
        }
        AppLog.debugIfLoggable(TAG, TAG + ".getOriginalFileName saveName=" + saveName);
        return saveName;

    }

    /**
     * Like getUniqueFileName, but the search starts at the numbered candidates: the stem with _1
     * is checked first. The first candidate that does not exist in the default storage directory
     * becomes the result, with a leading underscore when isBackup is true. For example, with
     * SAVE.JPG present and no SAVE_1.JPG, the result is SAVE_1.JPG. The unnumbered name is
     * returned only if the search reaches its bound.
     */
    public static String getUniqueSaveName(final Context context, final String saveName, boolean isBackup){
        AppLog.debugIfLoggable(TAG, TAG + ".getOriginalFileName originalName=" + saveName);
        String baseFileName;
        if (saveName.contains("/")) {
            baseFileName = saveName.substring(saveName.lastIndexOf("/") + 1);
        } else {
            baseFileName = saveName;
        }
        String targetFileName = baseFileName.substring(0, baseFileName.lastIndexOf("."));
        String extentionVal = saveName.substring(saveName.lastIndexOf(".") + 1);

        String uniqueSaveName = String.format(Locale.US, "%s.%s", targetFileName, extentionVal);
        String autoShareDir = MediaFile.getDefaultOmdsDirectory(context);
        int i = 1;
        targetFileName = targetFileName + "_1";

        while (i < 999999) {
            final File file = new File(autoShareDir + "/"
                    + targetFileName + "." + extentionVal);
            if (file.exists()) {
                // On a clash the stem is rebuilt with the current i before i is incremented, so
                // after _1 the candidates checked are _1 again, then _2, _3 and onward.
                targetFileName = baseFileName.substring(0, baseFileName.lastIndexOf(".")) + "_" + i;
                ++i;
            } else {
                uniqueSaveName = (isBackup ? "_" : "") + String.format(Locale.US, "%s.%s", targetFileName, extentionVal);
                break;
            }
        }
        AppLog.debugIfLoggable(TAG, TAG + ".getOriginalFileName saveName=" + uniqueSaveName);
        return uniqueSaveName;

    }

    /**
     * Maps a WIDTHxHEIGHT string to a resize label from its width: 1024, 1600, 1920 or 2048 come
     * back as that number, any other parsed width gives Unknown, and a string without an x gives
     * Original. For example 1600x1200 gives 1600 and 1280x960 gives Unknown. A width that fails to
     * parse leaves 0, which is not -1, so it also yields Unknown.
     */
    public static String getResizeLabel(String resolution) {
        int resizeNum = 0;
        try {
            String[] temp = resolution.split("x");
            resizeNum = temp.length > 1 ? Integer.valueOf(temp[0]) : -1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if(resizeNum != -1){
            switch (resizeNum){
                case 1024:
                case 1600:
                case 1920:
                case 2048:
                    return Integer.toString(resizeNum);
                default:
                    return "Unknown";
            }
        }

        return "Original";
    }

    /**Exif情報取得
     * @param mediaFile
     * @return
     */
    public static TiffOutputSet getOutputSet(Context context, MediaFile mediaFile) throws ImageReadException, ImageWriteException, IOException {
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.getSanselanOutputSet");
        }

        // Stays null when the image has no metadata or no EXIF block, and null is then what the
        // caller receives.
        TiffOutputSet outPutSet = null;
        JpegImageMetadata jpegMetadata;
        // The stream is closed by try-with-resources right after parsing; the name is passed so
        // Imaging can use its extension when guessing the format. The cast expects JPEG input,
        // since other formats' metadata is not a JpegImageMetadata.
        try (InputStream metadataStream = mediaFile.openInputStream()) {
            jpegMetadata = (JpegImageMetadata)Imaging.getMetadata(metadataStream, mediaFile.getName2());
        }
        TiffImageMetadata exif = null;
        if (null != jpegMetadata) {
            exif = jpegMetadata.getExif();
            if (null != exif) {
                // getOutputSet builds a writable TiffOutputSet from the parsed directories, the
                // form ExifRewriter accepts when writing EXIF back.
                outPutSet = exif.getOutputSet();
            }
        }

        if (null == outPutSet) {
            return null;
        }

        return outPutSet;
    }

    /**Exif情報取得
     * @param file
     * @return
     */
    public static TiffOutputSet getOutputSetFromFile(File file) throws ImageReadException, ImageWriteException, IOException {
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.getSanselanOutputSet");
        }

        TiffOutputSet outPutSet = null;
        // Same steps as getOutputSet, but Imaging reads straight from the File, so no stream is
        // handled here.
        JpegImageMetadata jpegMetadata = (JpegImageMetadata)Imaging.getMetadata(file);
        TiffImageMetadata exif = null;
        if (null != jpegMetadata) {
            exif = jpegMetadata.getExif();
            if (null != exif) {
                outPutSet = exif.getOutputSet();
            }
        }

        if (null == outPutSet) {
            return null;
        }

        return outPutSet;
    }

    /**Exif情報取得
     * @param imageByte
     * @return
     */
    public static TiffOutputSet getOutputSetFromBytes(byte[] imageByte) throws ImageReadException, ImageWriteException, IOException {
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.getSanselanOutputSet");
        }

        TiffOutputSet outPutSet = null;
        // Parses in-memory image bytes; copyExifFromBytes uses this when the source is not a file.
        JpegImageMetadata jpegMetadata = (JpegImageMetadata)Imaging.getMetadata(imageByte);
        TiffImageMetadata exif = null;
        if (null != jpegMetadata) {
            exif = jpegMetadata.getExif();
            if (null != exif) {
                outPutSet = exif.getOutputSet();
            }
        }

        if (null == outPutSet) {
            return null;
        }

        return outPutSet;
    }

    /**ストレージディレクトリ取得
     * @param context
     * @return
     */
    public static String getStorageDir(Context context) {
        // The same directory that getUniqueFileName and getUniqueSaveName check for name clashes.
        return MediaFile.getDefaultOmdsDirectory(context);
    }

    /**Uri取得
     * @param context
     * @param file
     * @return
     */
    public static Uri getFileUri(Context context, File file) {
        // FileProvider throws IllegalArgumentException unless the file lies under a path
        // configured for this authority in the app's provider setup.
        return FileProvider.getUriForFile(context, "com.caldaro.oishare.fileprovider", file);
    }

    /**Uri取得
     * @param mediaFile
     * @return
     */
    public static Uri getUri(MediaFile mediaFile) {
        return mediaFile.getUri();
    }

    /**カメラの有無の判別
     * @param context
     * @return
     */
    public static boolean hasCamera(Context context){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.hasCamera");
        }

        if (context == null) {
            AppLog.info(TAG, "context is null");
            return false;
        }
        PackageManager pm = context.getPackageManager();
        // Both a camera and autofocus are required, so a device with only a fixed-focus camera is
        // reported as having none.
        boolean camera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        boolean cameraAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        return (camera && cameraAutoFocus);
    }

    /**テストサーバー指定ファイルの有無確認
     * @param context
     * @return
     */
    public static boolean hasTestServer(Context context){
        // True only when the log directory exists, the flag_nfce_mode string resource reads true
        // (Boolean.valueOf ignores case and treats anything else as false), and that directory
        // directly holds a regular file named testSrv in any letter case; subdirectories are not
        // searched.
        File rootDir = Utilities.getLogDir(context);
        if (rootDir != null && rootDir.isDirectory() && rootDir.exists()) {
            String nfceMode = context.getString(R.string.flag_nfce_mode);
            if (Boolean.valueOf(nfceMode)) {
                File[] rootFiles = rootDir.listFiles();
                if (rootFiles != null) {
                    for (File file : rootFiles) {
                        if (file.isFile() && file.exists() && file.getName().equalsIgnoreCase("testSrv")) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**バイブレーション有無の判別
     * @param context
     * @return
     */
    public static boolean hasVibrator(Context context){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.hasVibratorService");
        }

        if (context == null) {
            if(AppLog.isInfoLoggable()){
                AppLog.info(TAG, "context is null");
            }

            return false;
        }

        // getSystemService can return null, in which case the device is reported as having no
        // vibrator.
        android.os.Vibrator vibrator = (android.os.Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            return vibrator.hasVibrator();
        }

        return false;
    }

    /**画面回転状態の取得
     * @param app
     * @return
     */
    public static boolean isAutoRotationOn(Context context) {
        // Delegates with the application context, which is cast to Application for the overload
        // below.
        return isAutoRotationOn((Application) context.getApplicationContext());
    }

    public static boolean isAutoRotationOn(Application app) {
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.isAccelerometerRotation");
        }

        if (app == null) {
            AppLog.info(TAG, "app is null");
            return false;
        }
        final ContentResolver resolver = app.getContentResolver();
        boolean autoRotate = false;
        try {
            // ACCELEROMETER_ROTATION is 1 while auto-rotate is on; a missing setting throws
            // SettingNotFoundException, which is logged and leaves the result false.
            autoRotate = (Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION) == 1);
        } catch (Exception e) {
            AppLog.errorWithCause(TAG, "画面回転モードの判別でエラーは起こりました。", e);
        }

        return autoRotate;
    }

    /**機内モード状態の取得
     * @param app
     * @return
     */
    public static boolean isAirplaneMode(Application app){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.isAirplaneMode");
        }

        if (app == null) {
            AppLog.info(TAG, "app is null");
            return false;
        }
        final ContentResolver resolver = app.getContentResolver();
        boolean airplaneMode = false;
        try {
            // Any error while reading the setting, including an absent entry, is logged and
            // reported as airplane mode being off.
            airplaneMode = (Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON) == 1);
        } catch (Exception e) {
            AppLog.errorWithCause(TAG, "機内モードの判別でエラーは起こりました。", e);
        }

        return airplaneMode;
    }

    /**容量の十分確認
     * @param downloadSize
     * @param context
     * @return
     */
    public static int checkStorageSpace(long downloadSize, Context context, boolean isShareLimit){
        // 残り容量の下限は50MB
        if(MediaFile.getAvailableSpace(context, false) - downloadSize < 52428800L){
            // Code 1 wins over the others: the space left after downloadSize on the first location
            // is below 50 MiB (52428800 bytes). For example 100 MiB free and a 60 MiB download
            // leave 40 MiB, so 1 is returned.
            return 1;
        } else if(isShareLimit){
            // Only with isShareLimit is the second location checked: 2 when it reports a negative
            // available figure, 3 when the space left after the download there would fall below
            // the same 50 MiB floor.
            long externalAvailableSpace = MediaFile.getAvailableSpace(context, true);
            long externalFreeSpace = externalAvailableSpace - downloadSize;

            if(externalAvailableSpace < 0){
                return 2;
            } else if(externalFreeSpace < 52428800L){
                return 3;
            }
        }

        // Also returned whenever isShareLimit is false and the first location has room.
        return  0;
    }

    /**
     * Null counts as empty, but a string of spaces does not.
     */
    public static boolean isEmpty(String str){
        if(null == str || str.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Acts only when the activity already requests a fixed orientation; unspecified or
     * sensor-driven orientation is left alone. It then locks the activity to the orientation
     * matching the display's current rotation: portrait for 0 and 180 degrees, landscape for 90
     * and 270.
     */
    public static void applyNaturalOrientation(final Activity activity) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, TAG + ".onConfigurationChanged");
        }
        int requestedOrientation = activity.getRequestedOrientation();
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            final Display display = activity.getWindowManager().getDefaultDisplay();
            // The labelled block lets ROTATION_0 and ROTATION_180 jump past the return to the
            // portrait call below; every other case ends at that return.
            setPortrait:
            {
                switch (display.getRotation()) {
                    default: {
                        break;
                    }
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180: {
                        break setPortrait;
                    }
                    case Surface.ROTATION_90: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    }
                    case Surface.ROTATION_270: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    }
                }
                // Reached after the landscape cases and after the default case, so an unrecognised
                // rotation value changes nothing.
                return;
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Sends analytics event 3 with a copy of params, so the caller's map is not modified; only
     * VideoTime is rewritten from a number into a bucket label. When present, VideoTime must be an
     * Integer for the cast to succeed.
     */
    public static void sendTransImageEvent(Context context, HashMap<String, Object> params) {
        HashMap<String, Object> sendParams = new HashMap<>(params);
        Integer longMinute = (Integer) params.get("VideoTime");
        if (longMinute != null) {
            // Buckets: 1 to 30 gives 30s, up to 60 gives 60s, up to 180 gives 3min, up to 420
            // gives 7min, and above that more. Zero and negative values fail the first test and
            // land in 60s. For example 45 gives 60s and 200 gives 7min.
            sendParams.put("VideoTime", longMinute > 0 && 30 >= longMinute ? "30s" :
                    (60 >= longMinute ? "60s" : (180 >= longMinute ? "3min" : (420 >= longMinute ? "7min" : (420 < longMinute ? "more" : "Unknown")))));
        }
        AppLog.debugIfLoggable(TAG, TAG + ".putFirebaseParamForTransImage params=" + sendParams);
        Analytics.getInstance(context).logEventWithParams(3, sendParams);
    }

    /**図の文字列をタグに読み替えし、画像をセットする
     * @param context
     * @param src
     * @return
     */
    public static CharSequence parseHtmlWithImages(final Context context,  String src) {
        // Newlines become <br> before parsing because HTML treats raw line breaks as plain spaces.
        src = src.replace("\n", "<br>");
        return HtmlCompat.fromHtml(src,
                HtmlCompat.FROM_HTML_MODE_COMPACT,
                new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        // Each img source names a drawable resource in this package, with
                        // backslashes stripped first. An unknown name resolves to id 0; the lookup
                        // then throws, the exception is caught and null is returned for that
                        // image.
                        String resName = source.replace("\\", "");
                        Drawable drawable = null;

                        try {
                            int resourceID = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
                            drawable = ResourcesCompat.getDrawable(context.getResources(), resourceID, null);

                            if (drawable != null) {
                                // The drawable is given its intrinsic size as bounds, which is the
                                // size used when it is placed in the text.
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return drawable;
                    }
                }, null);
    }

    /**コマンドリストからカメラのサポート情報を設定する
     * @param app
     * @param contentVal
     */
    public static void applyCameraCommands(OIShareApplication app, String contentVal){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.setCameraCommandList");
        }

        if(app == null || contentVal == null){
            if(AppLog.isInfoLoggable()){
                AppLog.info(TAG, "app or contentVal is null");
            }
            return;
        }

        // initCameraConfig always receives the raw text first; every flag set below is set only
        // when both version tags are present.
        app.initCameraConfig(contentVal);

        final int versionStart = contentVal.indexOf("<version>");
        final int versionEnd = contentVal.indexOf("</version>");
        if (versionStart >= 0 && versionEnd >= 0) {
            // 9 is the length of the opening version tag, so the trimmed text between the tags is
            // taken: a version element containing " 4.20 " yields 4.20, which
            // getCameraSupportVersion keeps, while an unlisted value becomes 9.99.
            String verVal = contentVal.substring(versionStart + 9, versionEnd).trim();
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "verVal: " + verVal);
            }

            String ver = Utilities.getCameraSupportVersion(verVal);

            final int connectModeIndex = contentVal.indexOf("get_connectmode");
            final int camModeIndex = contentVal.indexOf("switch_cammode");
            final int takeMotionIndex = contentVal.indexOf("exec_takemotion");
            final int takeMiscIndex = contentVal.indexOf("exec_takemisc");
            final int getCamPropIndex = contentVal.indexOf("get_camprop");
            // The five commands are plain substring searches over the whole text; if any one is
            // missing the camera is marked unsupported by replacing the version with an empty
            // string.
            if (connectModeIndex < 0 || camModeIndex < 0 || takeMotionIndex < 0 || takeMiscIndex < 0 || getCamPropIndex < 0) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debug(TAG, "サポート外カメラです。 connModeIndex: " + connectModeIndex + " camModeIndex: " + camModeIndex +
                            " takeMotionIndex: " + takeMotionIndex + " takeMiscIndex: " + takeMiscIndex +
                            " camPropIndex: " + getCamPropIndex);
                }
                ver = "";
            }
            AppLog.info(TAG, "サポートバージョン: " + ver);
            app.setCameraSupportVersion(ver);

            int assignAFLockIndex = contentVal.indexOf("assignaflock");
            int releaseAFLockIndex = contentVal.indexOf("releaseaflock");
            // The test is 0 < index, so a match at the very start of the text does not count; the
            // same holds for get_screennail below.
            boolean isAfLock = (0 < assignAFLockIndex && 0 < releaseAFLockIndex);
            AppLog.info(TAG, "サポートAFロック: " + isAfLock);
            app.setCameraSupportAFLock(isAfLock);

            boolean isScreenNail = (contentVal.indexOf("get_screennail") > 0);
            AppLog.info(TAG, "サポート動画スクリーンネル: " + isScreenNail);
            app.setCameraSupportScreenNail(isScreenNail);

            // The lvqty command is searched only after switch_cammode, and its block ends at the
            // next closing cmd2 tag; SVGA support means the text 0800x0600 appears inside that
            // block.
            final int lvqtyIndex = contentVal.indexOf("<cmd2 name=\"lvqty\">", camModeIndex);
            final int endIndex = contentVal.indexOf("</cmd2>", lvqtyIndex);
            boolean isSvga = (lvqtyIndex >= 0 && endIndex >= 0 && contentVal.substring(lvqtyIndex, endIndex).indexOf("0800x0600") >= 0);
            AppLog.info(TAG, "サポートSVGA: " + isSvga);
            app.setCameraSupportSvga(isSvga);

            int startTakeIndex = contentVal.indexOf("<param1 name=\"startmovietake\"");
            // liveview is searched from the startmovietake position onward, so it must appear
            // after it for full movie capture to count.
            int liveviewIndex = contentVal.indexOf("<cmd3 name=\"liveview\"", startTakeIndex);
            boolean isTakeMovie = (startTakeIndex >= 0 && liveviewIndex >= 0);
            AppLog.info(TAG, "Full動画撮影: " + isTakeMovie);
            app.setTakeMovie(isTakeMovie);

            // Both MovieThrough parameters are searched from exec_takemisc onward, in either
            // order.
            int movThroughStart = contentVal.indexOf("<param1 name=\"MovieThroughStart\"", takeMiscIndex);
            int movThroughStop = contentVal.indexOf("<param1 name=\"MovieThroughStop\"", takeMiscIndex);
            boolean isMovThrough = (movThroughStart >= 0 && movThroughStop >= 0);
            AppLog.info(TAG, "動画スルー画: " + isMovThrough);
            app.setMovieThrough(isMovThrough);

            // CompSet1 is searched from the propname command onward, so it must follow it for the
            // flag to be set.
            int movSetIndex = contentVal.indexOf("cmd2 name=\"propname\"");
            int compSetIndex = contentVal.indexOf("<param2 name=\"CompSet1\"", movSetIndex);
            boolean isMovSet1 = (movSetIndex >= 0 && compSetIndex >= 0);
            AppLog.info(TAG, "動画の設定1有無フラグ: " + isMovSet1);
            app.setMovieSet1(isMovSet1);
        }
    }

    /**ダイアログフォントサイズ設定
     * @param dialog
     */
    public static void setDefaultDialogFontSize(Dialog dialog) {
        // Uses 18 dip for the buttons; the message and title are set to 18 dip by
        // setDialogFontSize regardless of the arguments.
        setDialogFontSize(dialog, TypedValue.COMPLEX_UNIT_DIP, 18);
    }

    /**ダイアログフォントサイズ設定
     * @param dialog
     * @param sizeUnit
     * @param size
     */
    public static void setDialogFontSize(Dialog dialog, int sizeUnit, float size) {
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.setDialogFontSize");
        }

        // Only a dialog that is currently showing is styled, which is why every caller in this
        // class calls it right after show(); a null or hidden dialog is left unchanged.
        if(dialog == null || !dialog.isShowing()){
            if(AppLog.isInfoLoggable()){
                AppLog.info(TAG, "dialog is not shown");
            }
            return;
        }
        // メッセージ部分のフォントサイズを変更
        TextView dialogMessage = dialog.findViewById(android.R.id.message);
        if (dialogMessage != null) {
            // The message is always 18 dip whatever sizeUnit and size are; only the three buttons
            // use the arguments.
            dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }

        TextView dialogbtn1 = dialog.findViewById(android.R.id.button1);
        if (dialogbtn1 != null) {
            dialogbtn1.setTextSize(sizeUnit, size); // ボタンのフォントサイズ
        }

        TextView dialogbtn2 = dialog.findViewById(android.R.id.button2);
        if (dialogbtn2 != null) {
            dialogbtn2.setTextSize(sizeUnit, size); // ボタンのフォントサイズ
        }

        TextView dialogbtn3 = dialog.findViewById(android.R.id.button3);
        if (dialogbtn3 != null) {
            dialogbtn3.setTextSize(sizeUnit, size); // ボタンのフォントサイズ
        }

        // alertTitleのIDを取得
        final int alertTitleId = dialog.getContext().getResources()
                .getIdentifier("alertTitle", "id", "android");
        // One color from R.color.colorHint is used for both the title text and the divider
        // background. The title and divider are looked up by resource name in the framework
        // package, and each step runs only if its view is found.
        final int titleDividerColor = dialog.getContext().getResources().getColor(R.color.colorHint);
        TextView alertTitle = dialog.findViewById(alertTitleId);

        if (alertTitle != null) {
            alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            alertTitle.setTextColor(titleDividerColor);
            // The title may wrap onto up to four lines.
            alertTitle.setMaxLines(4);
        }

        // タイトル区切りのIDを取得
        final int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = dialog.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(titleDividerColor);
        }
    }

    /**ディレクトリの有無判別
     * @param dir
     * @return
     */
    public static boolean checkDirectory(String dir){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.chekDir dir: " + dir);
        }

        if(null == dir){
            AppLog.info(TAG, "dir is null");
            return false;
        }
        File saveDir = new File(dir);

        try {
            // A missing directory is created together with its parents; the result is true only
            // for an existing, readable and writable directory.
            if(!saveDir.exists()){
                if(!saveDir.mkdirs()){
                    AppLog.debug(TAG, "ディレクトリ作成に失敗しました。 dir: " + dir);
                    return false;
                }
            }
            // A regular file at this path fails here even though exists() was true.
            if(!saveDir.isDirectory()){
                AppLog.debug(TAG, "ディレクトリではありません。 dir: " + dir);
                return false;
            }
            if(!saveDir.canRead()){
                AppLog.debug(TAG, "ディレクトリに読み込み権限がありません。 dir: " + dir);
                return false;
            }
            if(!saveDir.canWrite()){
                AppLog.debug(TAG, "ディレクトリに書き込み権限がありません。 dir: " + dir);
                return false;
            }
            return true;
        } catch (Exception e) {
            AppLog.errorWithCause(TAG, "エラーが起こりました。 dir :" + dir, e);
            return false;
        }
    }

    /**エラーダイアログ表示
     * @param context
     * @param listener
     */
    public static void showErrorDialog(Activity context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Neither Back nor a touch outside dismisses it, so the dialog closes only through OK,
        // which runs listener.
        builder.setCancelable(false);
        builder.setMessage(R.string.local_data_error_text);
        builder.setPositiveButton(R.string.ok, listener);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Font sizes are applied after show() because setDialogFontSize skips dialogs that are not
        // showing.
        setDefaultDialogFontSize(dialog);
    }

    /**ファイルの有無確認
     * @param file
     * @return
     */
    public static boolean checkFile(File file){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.checkFile");
        }

        if(null == file){
            AppLog.info(TAG, "file is null");
            return false;
        }

        try {
            if(!file.exists()){
                AppLog.debug(TAG, "ファイルが存在しません。 file: " + file);
                return false;
            }
            if(!file.isFile()){
                AppLog.debug(TAG, "ファイルではありません。 file: " + file);
                return false;
            }
            if(!file.canRead()){
                AppLog.debug(TAG, "ファイルに読み込み権限がありません。 file: " + file);
                return false;
            }
            // An empty file fails the check like a missing one, so a zero-length file is never
            // reported as present.
            long size = file.length();
            if(size <= 0){
                AppLog.debug(TAG, "ファイルサイズが0です。 size: " + size);
                return false;
            }

            return true;
        } catch (Exception e) {
            AppLog.errorWithCause(TAG, "エラーが起こりました。 file :" + file, e);
            return false;
        }
    }

    /** 確認ダイアログ表示
     * @param context
     * @param listener
     */
    public static void showConfirmDialog(Activity context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        // Same non-dismissable OK-only pattern as showErrorDialog, carrying the erase confirmation
        // text.
        builder.setMessage(R.string.message_erase_confirm);
        builder.setPositiveButton(R.string.ok, listener);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        setDefaultDialogFontSize(dialog);
    }

    /**ファイルパスの有無確認
     * @param filePath
     * @return
     */
    public static boolean checkFilePath(String filePath){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.checkFile filePath: " + filePath);
        }

        if(null == filePath){
            AppLog.info(TAG, "filePath is null");
            return false;
        }
        File file = new File(filePath);
        return Utilities.checkFile(file);
    }

    /** 転送に関するダイアログを表示/
     * @param context
     * @param type: 送信種類
     */
    public static void showMessageDialog(Context context, int type) {
        Resources res = context.getResources();
        String message;
        String positiveBtnLabel = res.getString(R.string.ok);
        // type 1 selects the send error, 2 the maximum-size message, and any other value the post
        // error; showStorageStateError passes a storage code straight in as type.
        if (type == 1) {
            message = res.getString(R.string.error_message_send);
        } else if (type == 2) {
            message = res.getString(R.string.share_trans_max_size);
        } else {
            message = res.getString(R.string.error_message_send_post);
        }

        // The OK button has a null listener, so pressing it only closes the dialog.
        Dialog dialog;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        //タイトルなし
        builder.setTitle(null);
        //メッセージをセット
        builder.setMessage(message);
        //閉じれないようにする
        builder.setCancelable(false);
        //ボタンを配置
        builder.setPositiveButton(positiveBtnLabel, null);
        //作成
        dialog = builder.create();
        //表示
        dialog.show();

        setDefaultDialogFontSize(dialog);
    }

    /**
     * An SSID reported wrapped in double quotes, such as "CAM", comes back as CAM; a name without
     * both quotes is returned unchanged.
     */
    public static String stripSsidQuotes(String ssid) {
        AppLog.debugIfLoggable(TAG, TAG + ".convertSSID");
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Uses -1 as the request code, so the Wi-Fi screen starts without waiting for a result.
     */
    public static void showWifiSettings(final Activity activity) {
        Utilities.showWifiSettings(activity, -1);
    }

    /**
     * Copies EXIF metadata from srcFile onto destFile and rewrites destFile. Tags named in
     * excludeTagList are dropped, or replaced when valMap holds a value for the same tag number;
     * isDeleteGps clears GPS tags except the version; isContainView regenerates the embedded
     * thumbnail from destFile's pixels. Returns true when the new file is written or there are no
     * source directories to copy, and false when either file is missing or any step throws.
     */
    public static boolean copyExifFile(Context context, MediaFile srcFile, MediaFile destFile, List<String> excludeTagList, Map<TagInfo, ?> valMap, boolean isDeleteGps, boolean isContainView) {
        AppLog.debugIfLoggable(TAG, TAG + ".copyExif isDeleteGps=" + isDeleteGps);
        AppLog.debugIfLoggable(TAG, TAG + ".copyExif srcFile=" + srcFile.getFile().getAbsolutePath());
        AppLog.debugIfLoggable(TAG, TAG + ".copyExif destFile=" + destFile.getFile().getAbsolutePath());

        boolean isSrcExists = srcFile.exists2();
        AppLog.debugIfLoggable(TAG, TAG + ".copyExif srcFile.exists=" + isSrcExists);
        boolean isDestExists = destFile.exists2();
        AppLog.debugIfLoggable(TAG, TAG + ".copyExif destFile.exists=" + isDestExists);

        // exists2 is checked on both entries, so a missing destination fails before any parsing.
        if (!isSrcExists || !isDestExists) {
            AppLog.info(TAG, "srcFile or destFile is null");
            return false;
        }

        TiffOutputSet dstSet;
        try {
            // The source is parsed twice: tmpDst is only read, as the list of directories and
            // fields to copy, while dstSet is the set that gets written.
            TiffOutputSet tmpDst = Utilities.getOutputSet(context, srcFile);
            if (tmpDst == null) {
                tmpDst = new TiffOutputSet();
            }
            dstSet = Utilities.getOutputSet(context, srcFile);
            // Dropping the GPS directory here means dstSet has one again only if the loop below
            // re-creates it through getOrCreateExifDirectory.
            dstSet = removeAllGpsDirectories(dstSet);

            final List dstDirectories = tmpDst.getDirectories();
            if (dstDirectories == null || dstDirectories.isEmpty()) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debug(TAG, "コピーするディレクトリがありませんでした。");
                }
                return true;
            }

            final Iterator iterator = dstDirectories.iterator();
            while (iterator.hasNext()) {
                // Directories are matched by type, so each source directory's fields land in the
                // dstSet directory of the same type, created empty if it is missing.
                final TiffOutputDirectory dstExif = (TiffOutputDirectory) iterator.next();
                TiffOutputDirectory outputDir = Utilities.getOrCreateExifDirectory(dstSet, dstExif);
                if (outputDir == null) {
                    continue;
                }

                final List fields = dstExif.getFields();
                if (fields == null || fields.isEmpty()) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debug(TAG, "コピーするフィールドがありませんでした。");
                    }
                } else {
                    final Iterator fiterator = fields.iterator();
                    while (fiterator.hasNext()) {
                        TiffOutputField outputField = (TiffOutputField) fiterator.next();
                        TagInfo outputTagInfo = outputField.tagInfo;
                        // A null excludeTagList copies every field; a field whose tag number is
                        // negative is logged and left out.
                        if (excludeTagList == null || !excludeTagList.contains(outputTagInfo.name)) {
                            if (outputTagInfo.tag >= 0) {
                                // Removing before adding keeps a single field for this tag, with
                                // the source value.
                                outputDir.removeField(outputField.tagInfo);

                                outputDir.add(outputField);
                                if (AppLog.isDebugLoggable()) {
                                    AppLog.debug(TAG, "srcTag: " + outputField.tagInfo);
                                }
                            } else {
                                AppLog.info(TAG, "Exifタグ情報が不明なのでスキップします。 srcTag: " + outputField.tagInfo);
                            }
                        } else {
                            // An excluded tag is removed from the destination directory. When
                            // valMap has a key with the same tag number, a new field holding that
                            // Number is added instead; for example an excluded SHORT tag with map
                            // value 1 is written back as the short 1 through createField.
                            outputDir.removeField(outputField.tagInfo);
                            if (AppLog.isDebugLoggable()) {
                                AppLog.debug(TAG, "対象外タグ名なのでスキップします。 srcTag: " + outputField.tagInfo);
                            }
                            if (valMap == null) {
                                continue;
                            }
                            Iterator<? extends Map.Entry<TagInfo, ?>> itr = valMap.entrySet().iterator();
                            while (itr.hasNext()) {
                                Map.Entry<TagInfo, ?> entry = itr.next();
                                TagInfo tagInfo = entry.getKey();
                                // Map values must be Numbers; any other type fails the cast, and
                                // the whole copy then returns false through the catch below.
                                Number number = (Number) entry.getValue();
                                if (outputField.tagInfo.tag == tagInfo.tag) {
                                    // The source set's byte order is used, so the new field is
                                    // encoded like the fields copied from the same file.
                                    final TiffOutputField outputTagInfoVal = createField(tagInfo, tmpDst.byteOrder, number);
                                    outputDir.add(outputTagInfoVal);
                                    if (AppLog.isDebugLoggable()) {
                                        AppLog.debug(TAG, "outputField.tagInfo: " + outputTagInfoVal.tagInfo);
                                    }
                                    // Only the first map entry with a matching tag number is used.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Removes every tag listed in ALL_GPS_TAGS except GPS_TAG_GPS_VERSION_ID, which is
            // kept; a tag that is not in that list stays in the directory.
            if (isDeleteGps) {
                TiffOutputDirectory gpsDirectory = dstSet.getGPSDirectory();
                if (gpsDirectory != null) {
                    for (TagInfo gpsTag : GpsTagConstants.ALL_GPS_TAGS) {
                        if (!gpsTag.equals(GpsTagConstants.GPS_TAG_GPS_VERSION_ID)) {
                            gpsDirectory.removeField(gpsTag);
                            if (AppLog.isDebugLoggable()) {
                                AppLog.debug(TAG, "remove gpsTag: " + gpsTag);
                            }
                        }
                    }
                }
            }

            boolean isSetJpegImage = false;
            // For each source directory carrying an embedded JPEG, the same-typed directory in
            // dstSet gets a new thumbnail built from destFile at the source thumbnail's pixel
            // size. The source thumbnail is decoded only to learn that size. If decoding or
            // thumbnail creation yields null, nothing is replaced for that directory, and the
            // original offset is reused for the new JpegImageData.
            if (isContainView) {
                final List outputDirectories = dstSet.getDirectories();
                if (outputDirectories == null || outputDirectories.isEmpty()) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debug(TAG, "コピーするディレクトリがありませんでした。");
                    }
                    return true;
                }

                Iterator srcDirIterator = dstDirectories.iterator();
                while (srcDirIterator.hasNext()) {
                    TiffOutputDirectory srcDir = (TiffOutputDirectory) srcDirIterator.next();
                    if (srcDir == null || srcDir.getRawJpegImageData() == null) {
                        continue;
                    }
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debug(TAG, "set thumbnail");
                    }

                    Iterator outputDirIterator = outputDirectories.iterator();
                    while (outputDirIterator.hasNext()) {
                        TiffOutputDirectory outputDir = (TiffOutputDirectory) outputDirIterator.next();
                        if (srcDir.type == outputDir.type) {
                            JpegImageData img = srcDir.getRawJpegImageData();
                            byte[] tmpImg = img.getData();

                            Bitmap bm = BitmapFactory.decodeByteArray(tmpImg, 0, tmpImg.length);
                            if (bm != null) {
                                int w = bm.getWidth();
                                int h = bm.getHeight();
                                byte[] td = ImageFileUtils.createThumbnailData(destFile.getFile(), w, h);
                                if (td != null) {
                                    JpegImageData jr = new JpegImageData(img.offset, td.length, td);
                                    outputDir.setJpegImageData(jr);
                                    isSetJpegImage = true;
                                    // This break ends only the inner search; later source
                                    // directories with thumbnails are still processed.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The root directory's DateTime tag is set to the current local time in EXIF's
            // colon-separated layout whenever valMap is non-empty, isDeleteGps is set or a new
            // thumbnail was stored; otherwise the copied DateTime stays.
            if ((valMap != null && !valMap.isEmpty()) || isDeleteGps || (isSetJpegImage && isContainView)) {
                TiffOutputDirectory dirList = dstSet.getRootDirectory();
                if (dirList != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    String dateVal = dateFormat.format(new Date());
                    TiffOutputField outputModDate = createField(TiffTagConstants.TIFF_TAG_DATE_TIME, tmpDst.byteOrder, dateVal);
                    dirList.removeField(outputModDate.tagInfo);

                    dirList.add(outputModDate);
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debug(TAG, "modDateField.tagInfo: " + outputModDate.tagInfo + " dateVal: " + dateVal);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.errorWithCause(TAG, "Exif情報のコピーでエラーが発生しました。", e);
            return false;
        }

        // The temporary output goes to the app cache directory, named after the destination with
        // .tmp appended.
        File tempFile = new File(context.getCacheDir(), destFile.getName2() + ".tmp");

        // コピー
        BufferedOutputStream bos = null;
        byte[] jpegImageData = null;
        try {
            // The destination's current bytes supply the image; only its EXIF segment is replaced
            // by dstSet.
            BufferedInputStream bis = new BufferedInputStream(destFile.openInputStream());
            jpegImageData = new byte[bis.available()];
            bis.read(jpegImageData);
            bis.close();

        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
        try {
            if (jpegImageData != null) {
                bos = new BufferedOutputStream(new FileOutputStream(tempFile));
                ExifRewriter tiffImageWriterLossy = new ExifRewriter();
                // updateExifMetadataLossy writes the JPEG bytes to the temp file with the EXIF
                // segment taken from dstSet.
                tiffImageWriterLossy.updateExifMetadataLossy(jpegImageData, bos, dstSet);

                // Closed here and again in the finally block; closing an already closed stream has
                // no effect.
                bos.close();
            }
        } catch (Exception e2) {
            AppLog.errorWithCause(TAG, "Exif情報のコピーでエラーが発生しました。", e2);
            tempFile.delete();
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e2) {
                    AppLog.errorWithCause(TAG, "Exif情報のコピーでエラーが発生しました。", e2);
                }
            }
        }

        String destFileName = destFile.getName2();

        // The destination entry is deleted and then re-created under the same name rather than
        // overwritten; if the delete fails, the temp file is discarded and false returned with the
        // destination left as it was.
        boolean isDelete = destFile.deleteFile(false);
        if (isDelete) {
            MediaFile outMedia = null;
            InputStream bis = null;
            try {
                outMedia = new MediaFile(context, destFileName);
                bis = new FileInputStream(tempFile);
                int len;
                // Copies the temp file into the new MediaFile in 1 MiB chunks.
                byte[] buf = new byte[1024 * 1024];
                while ((len = bis.read(buf)) != -1) {
                    outMedia.write(buf, 0, len);
                }
                outMedia.flush();
                outMedia.closeStream();
                bis.close();

                // The finally block below still deletes the temp file after this return.
                return true;
            } catch (Exception ignore) {
                ignore.printStackTrace();
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (outMedia != null) {
                    try {
                        outMedia.closeStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                tempFile.delete();
            }
        } else {
            tempFile.delete();
            return false;
        }
        return false;
    }

    public static void showWifiSettings(final Activity activity, final int requestCode) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "Utilities.showWifiSettings");
        }

        if (activity == null) {
            AppLog.info(TAG, "activity is null");
            return;
        }

        // Settings.Panel.ACTION_WIFI opens the Wi-Fi panel, available from API 29; older versions
        // open the Wi-Fi settings screen. A negative requestCode starts it without waiting for a
        // result.
        Intent returnIntent = new Intent(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS);
        if (requestCode < 0) {
            activity.startActivity(returnIntent);
        } else {
            activity.startActivityForResult(returnIntent, requestCode);
        }
    }

    /**
     * File-based counterpart of copyExifFile with the same exclusion, value, GPS, thumbnail and
     * DateTime rules. Both files must pass checkFile, so each must be a readable, non-empty
     * regular file. The destination is replaced by deleting it and renaming a sibling .tmp file
     * onto its path.
     */
    public static boolean copyExifFiles(File srcFile, File destFile, List<String> excludeTagList, Map<TagInfo, ?> valMap, boolean isDeleteGps, boolean isContainView) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "Utilities.copyExif:exclude isDeleteGps: " + isDeleteGps);
        }

        boolean srcFileResult = checkFile(srcFile);
        boolean destFileResult = checkFile(destFile);
        if (!srcFileResult || !destFileResult) {
            AppLog.info(TAG, "srcFile or destFile is null");
            return false;
        }

        TiffOutputSet dstSet;
        try {
            // As in copyExifFile, tmpDst is only read for directories and fields, while the second
            // parse becomes the written set without its GPS directory.
            TiffOutputSet tmpDst = Utilities.getOutputSetFromFile(srcFile);
            if (tmpDst == null) {
                tmpDst = new TiffOutputSet();
            }
            dstSet = Utilities.getOutputSetFromFile(srcFile);
            dstSet = removeAllGpsDirectories(dstSet);

            final List dstDirectories = tmpDst.getDirectories();
            if (dstDirectories == null || dstDirectories.isEmpty()) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debug(TAG, "コピーするディレクトリがありませんでした。");
                }
                return true;
            }

            final Iterator iterator = dstDirectories.iterator();
            while (iterator.hasNext()) {
                final TiffOutputDirectory dstDir = (TiffOutputDirectory) iterator.next();
                TiffOutputDirectory outputDir = Utilities.getOrCreateExifDirectory(dstSet, dstDir);
                if (outputDir == null) {
                    continue;
                }

                final List fields = dstDir.getFields();
                if (fields == null || fields.isEmpty()) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debug(TAG, "コピーするフィールドがありませんでした。");
                    }
                } else {
                    final Iterator fiterator = fields.iterator();
                    while (fiterator.hasNext()) {
                        TiffOutputField outputField = (TiffOutputField) fiterator.next();
                        TagInfo outputTagInfo = outputField.tagInfo;
                        if (excludeTagList == null || !excludeTagList.contains(outputTagInfo.name)) {
                            if (outputTagInfo.tag >= 0) {
                                outputDir.removeField(outputField.tagInfo);

                                outputDir.add(outputField);
                                if (AppLog.isDebugLoggable()) {
                                    AppLog.debug(TAG, "srcTag: " + outputField.tagInfo);
                                }
                            } else {
                                AppLog.info(TAG, "Exifタグ情報が不明なのでスキップします。 srcTag: " + outputField.tagInfo);
                            }
                        } else {
                            outputDir.removeField(outputField.tagInfo);
                            if (AppLog.isDebugLoggable()) {
                                AppLog.debug(TAG, "対象外タグ名なのでスキップします。 srcTag: " + outputField.tagInfo);
                            }
                            if (valMap == null) {
                                continue;
                            }

                            Iterator<? extends Map.Entry<TagInfo, ?>> itr = valMap.entrySet().iterator();
                            while (itr.hasNext()) {
                                Map.Entry<TagInfo, ?> entry = itr.next();
                                TagInfo tagInfo = entry.getKey();
                                Number number = (Number) entry.getValue();
                                if (outputField.tagInfo.tag == tagInfo.tag) {
                                    final TiffOutputField outputTagInfoVal = createField(tagInfo, tmpDst.byteOrder, number);
                                    outputDir.add(outputTagInfoVal);
                                    if (AppLog.isDebugLoggable()) {
                                        AppLog.debug(TAG, "outputField.tagInfo: " + outputTagInfoVal.tagInfo);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (isDeleteGps) {
                TiffOutputDirectory gpsDirectory = dstSet.getGPSDirectory();
                if (gpsDirectory != null) {
                    for (TagInfo gpsTag : GpsTagConstants.ALL_GPS_TAGS) {
                        if (!gpsTag.equals(GpsTagConstants.GPS_TAG_GPS_VERSION_ID)) {
                            gpsDirectory.removeField(gpsTag);
                            if (AppLog.isDebugLoggable()) {
                                AppLog.debug(TAG, "remove gpsTag: " + gpsTag);
                            }
                        }
                    }
                }
            }

            boolean isSetJpegImage = false;
            if (isContainView) {
                final List outputDirectories = dstSet.getDirectories();
                if (outputDirectories == null || outputDirectories.isEmpty()) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debug(TAG, "コピーするディレクトリがありませんでした。");
                    }
                    return true;
                }

                Iterator srcDirIterator = dstDirectories.iterator();
                while (srcDirIterator.hasNext()) {
                    TiffOutputDirectory srcDir = (TiffOutputDirectory) srcDirIterator.next();
                    if (srcDir == null || srcDir.getRawJpegImageData() == null) {
                        continue;
                    }
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debug(TAG, "set thumbnail");
                    }

                    Iterator outputDirIterator = outputDirectories.iterator();
                    while (outputDirIterator.hasNext()) {
                        TiffOutputDirectory outputDir = (TiffOutputDirectory) outputDirIterator.next();
                        if (srcDir.type == outputDir.type) {
                            JpegImageData img = srcDir.getRawJpegImageData();
                            byte[] tmpImg = img.getData();
                            Bitmap bm = BitmapFactory.decodeByteArray(tmpImg, 0, tmpImg.length);
                            if (bm != null) {
                                int w = bm.getWidth();
                                int h = bm.getHeight();
                                // The replacement thumbnail is generated from destFile itself, so
                                // it shows the destination's pixels at the size of the source
                                // thumbnail.
                                byte[] td = ImageFileUtils.createThumbnailData(destFile, w, h);
                                if (td != null) {
                                    JpegImageData jr = new JpegImageData(img.offset, td.length, td);
                                    outputDir.setJpegImageData(jr);
                                    isSetJpegImage = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if ((valMap != null && !valMap.isEmpty()) || isDeleteGps || (isSetJpegImage && isContainView)) {
                TiffOutputDirectory dirList = dstSet.getRootDirectory();
                if (dirList != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    String dateVal = dateFormat.format(new Date());
                    TiffOutputField outputModDate = createField(TiffTagConstants.TIFF_TAG_DATE_TIME, tmpDst.byteOrder, dateVal);
                    dirList.removeField(outputModDate.tagInfo);

                    dirList.add(outputModDate);
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debug(TAG, "modDateField.tagInfo: " + outputModDate.tagInfo + " dateVal: " + dateVal);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.errorWithCause(TAG, "Exif情報のコピーでエラーが発生しました。", e);
            return false;
        }

        // The temp file sits beside destFile, so the rename below stays within one directory.
        File tempFile = new File(destFile.getAbsolutePath() + ".tmp");

        // コピー
        BufferedOutputStream bos = null;
        byte[] jpegImageData = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(destFile.getAbsolutePath()));
            jpegImageData = new byte[bis.available()];
            bis.read(jpegImageData);
            bis.close();

        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
        try {
            if (jpegImageData != null) {
                bos = new BufferedOutputStream(new FileOutputStream(tempFile));
                ExifRewriter tiffImageWriterLossy = new ExifRewriter();
                tiffImageWriterLossy.updateExifMetadataLossy(jpegImageData, bos, dstSet);

                bos.close();
            }
        } catch (Exception e2) {
            AppLog.errorWithCause(TAG, "Exif情報のコピーでエラーが発生しました。", e2);
            tempFile.delete();
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e2) {
                    AppLog.errorWithCause(TAG, "Exif情報のコピーでエラーが発生しました。", e2);
                }
            }
        }

        // Only a successful delete leads to the rename; otherwise the temp file is removed and
        // false returned with destFile unchanged.
        boolean isDeleted = destFile.delete();
        if (isDeleted) {
            // .tmpファイルの拡張子を削除リネーム
            tempFile.renameTo(destFile);
        } else {
            tempFile.delete();
            return false;
        }
        return true;
    }

    /**
     * Copies EXIF from an in-memory JPEG onto destFile. Unlike the two copy methods above, it has
     * no exclusion list, value map, thumbnail step or DateTime update, and GPS tags other than the
     * version are always removed. destFile is replaced by deleting it and renaming a sibling .tmp
     * file onto its path.
     */
    public static boolean copyExifFromBytes(byte[] srcFileBytes, File destFile) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "Utilities.copyExif");
        }

        TiffOutputSet dstSet;
        try {
            TiffOutputSet tmpDst = Utilities.getOutputSetFromBytes(srcFileBytes);
            if (tmpDst == null) {
                tmpDst = new TiffOutputSet();
            }
            dstSet = Utilities.getOutputSetFromBytes(srcFileBytes);
            dstSet = removeAllGpsDirectories(dstSet);

            final List dstDirectories = tmpDst.getDirectories();
            if (dstDirectories == null || dstDirectories.isEmpty()) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debug(TAG, "コピーするディレクトリがありませんでした。");
                }
                return true;
            }

            final Iterator iterator = dstDirectories.iterator();
            while (iterator.hasNext()) {
                final TiffOutputDirectory dstDir = (TiffOutputDirectory) iterator.next();
                TiffOutputDirectory outputDir = Utilities.getOrCreateExifDirectory(dstSet, dstDir);
                if (outputDir == null) {
                    continue;
                }

                final List fields = dstDir.getFields();
                if (fields == null || fields.isEmpty()) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debug(TAG, "コピーするフィールドがありませんでした。");
                    }
                } else {
                    final Iterator fiterator = fields.iterator();
                    while (fiterator.hasNext()) {
                        TiffOutputField outputField = (TiffOutputField) fiterator.next();
                        TagInfo outputTagInfo = outputField.tagInfo;
                        // Every field with a non-negative tag number is copied, replacing the
                        // destination's field with the same tag.
                        if (outputTagInfo.tag >= 0) {
                            outputDir.removeField(outputField.tagInfo);

                            outputDir.add(outputField);
                            if (AppLog.isDebugLoggable()) {
                                AppLog.debug(TAG, "srcTag: " + outputField.tagInfo);
                            }
                        } else {
                            AppLog.info(TAG, "Exifタグ情報が不明なのでスキップします。 srcTag: " + outputField.tagInfo);
                        }
                    }
                }
            }

            // GPS stripping is unconditional here, whereas the other copy methods do it only when
            // isDeleteGps is set.
            TiffOutputDirectory gpsDirectory = dstSet.getGPSDirectory();
            if (gpsDirectory != null) {
                for (TagInfo gpsTag : GpsTagConstants.ALL_GPS_TAGS) {
                    if (!gpsTag.equals(GpsTagConstants.GPS_TAG_GPS_VERSION_ID)) {
                        gpsDirectory.removeField(gpsTag);
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debug(TAG, "remove gpsTag: " + gpsTag);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.errorWithCause(TAG, "Exif情報のコピーでエラーが発生しました。", e);
            return false;
        }

        File tempFile = new File(destFile.getAbsolutePath() + ".tmp");

        // コピー
        BufferedOutputStream bos = null;
        byte[] jpegImageData = null;
        try {
            // destFile supplies the image data; only its EXIF segment is replaced.
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(destFile));
            jpegImageData = new byte[bis.available()];
            bis.read(jpegImageData);
            bis.close();

        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
        try {
            if (jpegImageData != null) {
                // A leftover .tmp file is reused, and FileOutputStream truncates it before
                // writing.
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }

                bos = new BufferedOutputStream(new FileOutputStream(tempFile));
                ExifRewriter tiffImageWriterLossy = new ExifRewriter();
                tiffImageWriterLossy.updateExifMetadataLossy(jpegImageData, bos, dstSet);

                bos.close();
            }
        } catch (Exception e2) {
            AppLog.errorWithCause(TAG, "Exif情報のコピーでエラーが発生しました。", e2);
            tempFile.delete();
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e2) {
                    AppLog.errorWithCause(TAG, "Exif情報のコピーでエラーが発生しました。", e2);
                }
            }
        }

        boolean isDeleted = destFile.delete();
        if (isDeleted) {
            // .tmpファイルの拡張子を削除リネーム
            tempFile.renameTo(destFile);
        } else {
            tempFile.delete();
            return false;
        }
        return true;
    }

    /**検索文字列の出現数のカウント
     * @param srcVal
     * @param targetVal
     * @return
     */
    public static int countOccurrences(String srcVal, String targetVal){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.countMatches");
        }

        if(srcVal == null || targetVal == null){
            AppLog.info(TAG, "srcVal or targetVal is null");
            // -1 rather than 0 signals null input, so callers can tell it from zero matches.
            return -1;
        }

        int idx = 0;
        int count = 0;
        while ( (idx = srcVal.indexOf(targetVal, idx)) > -1) {
            count++;
            // Skipping past the whole match counts non-overlapping hits: aaaa searched for aa
            // gives 2, not 3.
            idx += targetVal.length(); // 次のカウント位置
        }
        return count;
    }

    /**
     * ファイル名順のソート
     */
    final private static Comparator FILE_NAME_COMPARATOR = new Comparator() {
        @Override
        public int compare(final Object object1, final Object object2) {
            return compareFiles((File) object1, (File) object2);
        }

        private int compareFiles(final File file1, final File file2) {
            // A null first argument sorts before, a null second argument after; otherwise names
            // compare with String.compareTo, which is case-sensitive, so Z.jpg sorts before a.jpg.
            if (file1 == null) {
                return -1;
            } else if (file2 == null) {
                return 1;
            }
            return file1.getName().compareTo(file2.getName());
        }
    };

    /**日時のローカライズフォーマット
     * @param context
     * @param srcVal
     * @return
     */
    public static String formatDateTime(Context context, String srcVal){
        Date date = null;
        try {
            // The input must match yyyy/MM/dd HH:mm:ss; anything else fails to parse and is
            // returned unchanged.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            date = df.parse(srcVal);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(date == null){
            return srcVal;
        }
        String dateVal = srcVal;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        // Falls back to year-first when the device's date order cannot be read.
        String dateFormatOrder = "y";
        try {
            char[] format = DateFormat.getDateFormatOrder(context);
            dateFormatOrder = new String(format);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first letter of the device order picks the layout: y gives year/month/day, M
        // gives month/day/year, anything else day/month/year. The time always follows in 24-hour
        // form, and the fields are zero-padded with Locale.US digits.
        if('y' == dateFormatOrder.charAt(0)){
            dateVal = String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", year, month, day, hour, min, sec);
        } else if('M' == dateFormatOrder.charAt(0)) {
            dateVal = String.format(Locale.US, "%02d/%02d/%04d %02d:%02d:%02d", month, day, year, hour, min, sec);
        } else {
            dateVal = String.format(Locale.US, "%02d/%02d/%04d %02d:%02d:%02d", day, month, year, hour, min, sec);
        }
        return dateVal;
    }

    /**
     * Deletes a file, or a directory after its contents depth first, since File.delete does not
     * remove a non-empty directory. A missing path is ignored, and individual delete failures are
     * not reported.
     */
    public static void deleteRecursively(File f) {
        if (!f.exists()) return;
        if (f.isFile()) f.delete();
        if (f.isDirectory()) {
            File[] contents = f.listFiles();
            if (contents != null) {
                for (int i = 0; i < contents.length; i++) {
                    deleteRecursively(contents[i]);
                }
            }
            f.delete();
        }
    }

    /**
     * スペースを除外した文字列同士の大文字小文字を無視した比較
     * @param a
     * @param b
     * @return
     */
    public static boolean equalsIgnoreSpaces(String a, String b){
        // Only the space character is removed, so tabs and other whitespace still count: Wi Fi
        // equals wifi, but a tab inside one of them breaks the match.
        String removeA = a.replace(" ", "");
        String removeB = b.replace(" ", "");
        return removeA.equalsIgnoreCase(removeB);
    }

    /**
     * ローカライズフォーマットで日付を取得
     * @param context
     * @param srcVal
     * @return
     */
    public static String formatFatDate(Context context, String srcVal){
        // The FAT-encoded number is first decoded to yyyy/MM/dd, then reordered like
        // formatDateTime without the time part; if that text does not parse, it is returned as it
        // is.
        String dec = decodeFatDate(srcVal);
        Date date = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            date = df.parse(dec);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(date == null){
            return dec;
        }
        String dateVal = dec;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        String dateFormatOrder = "y";
        try {
            char[] format = DateFormat.getDateFormatOrder(context);
            dateFormatOrder = new String(format);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if('y' == dateFormatOrder.charAt(0)){
            dateVal = String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
        } else if('M' == dateFormatOrder.charAt(0)) {
            dateVal = String.format(Locale.US, "%02d/%02d/%04d", month, day, year);
        } else {
            dateVal = String.format(Locale.US, "%02d/%02d/%04d", day, month, year);
        }
        return dateVal;
    }

    /** fatの日付を取得
     * @param srcVal
     * @return
     */
    public static String decodeFatDate(String srcVal){
        if (srcVal == null) {
            AppLog.info(TAG, "fatDate is null");
            return "1970/01/01";
        }

        // FAT packs a date with the day in the low 5 bits, the month in the next 4 and the years
        // since 1980 above them, and the code splits the binary string the same way. For example
        // 20513 is 101000 0001 00001: year field 40, month 1, day 1, and the year printed is 40 +
        // 1980.
        String val = Integer.toBinaryString(Integer.valueOf(srcVal));
        int length = val.length();
        // Values needing fewer than 9 bits, that is below 256, have no year bits and give the same
        // fallback as null input.
        if(length < 9){
            return "1970/01/01";
        }
        String dateVal = "";
        String yearVal = val.substring(0, length - 9);
        String monthVal = val.substring(length - 9, length - 5);
        String dayVal = val.substring(length - 5, length);
        int year = Integer.parseInt(yearVal, 2);
        int month = Integer.parseInt(monthVal, 2);
        int day = Integer.parseInt(dayVal, 2);
        dateVal = String.format("%04d/%02d/%02d", year + 1980, month, day);
        return dateVal;
    }

    /**fatの時間を取得
     * @param srcVal
     * @return
     */
    public static String decodeFatTime(String srcVal){
        if(srcVal == null){
            AppLog.info(TAG, "fatTime is null");
            return "00:00:00";
        }

        // FAT packs a time with the hours in the top 5 bits, the minutes in the next 6 and the
        // seconds divided by two in the low 5. For example 21450 is 1010 011110 01010: hour 10,
        // minute 30, and second field 10 doubled to 20, printed as 10:30:20.
        String val = Integer.toBinaryString(Integer.valueOf(srcVal));
        int length = val.length();
        // Values below 1024, which need fewer than 11 bits, return midnight as null does; at
        // exactly 11 bits the hour part is empty and is read as 0 below.
        if(length < 11){
            return "00:00:00";
        }
        String dateVal = "";
        String hourVal = val.substring(0, length - 11);
        String minVal = val.substring(length - 11, length - 5);
        String secVal = val.substring(length - 5, length);
        if(hourVal.equals("")){
            hourVal = "0";
        }
        int hour = Integer.parseInt(hourVal, 2);
        int min = Integer.parseInt(minVal, 2);
        // The seconds are stored halved, so the printed seconds are always even.
        int sec = Integer.parseInt(secVal, 2) * 2;
        dateVal = String.format("%02d:%02d:%02d", hour, min, sec);
        return dateVal;
    }

    /**InputStreamからbyteテーブルを取得
     * @param stream
     * @return
     */
    public static byte[] readAllBytes(InputStream stream) {
        // Null in gives null out.
        if (stream == null) {
            return null;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] tempBuf = new byte[1024];
        boolean isError = false;
        try {
            // Reads 1 KiB at a time until the end of the stream; the stream is not closed here, so
            // the caller keeps ownership of it.
            while(true) {
                int readSize = stream.read(tempBuf);
                if (readSize < 0) {
                    break;
                }
                os.write(tempBuf, 0, readSize);
            }
        } catch (IOException e) {
            isError = true;
        }

        // An IOException discards the partial data and returns null, the same result as null
        // input.
        if (!isError) {
            return os.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Normalises a version string to one of a fixed list of known values. Only an exact match is
     * kept: 4.20 stays 4.20, while 4.2 or 4.25 becomes 9.99, as does null or empty input.
     * applyCameraCommands passes the text of the version element here.
     */
    public static String getCameraSupportVersion(String verVal){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.getCameraSupportVersion");
        }

        if(verVal == null || verVal.equals("")){
            if(AppLog.isInfoLoggable()){
                AppLog.info(TAG, "version is null");
            }
            return "9.99";
        }
        String _ver = "9.99";
        if(verVal.compareTo("5.30") == 0){
            _ver = "5.30";
        } else if(verVal.compareTo("5.20") == 0){
            _ver = "5.20";
        } else if(verVal.compareTo("5.00") == 0){
            _ver = "5.00";
        } else if(verVal.compareTo("4.50") == 0){
            _ver = "4.50";
        } else if(verVal.compareTo("4.40") == 0){
            _ver = "4.40";
        } else if(verVal.compareTo("4.20") == 0){
            _ver = "4.20";
        } else if(verVal.compareTo("4.10") == 0){
            _ver = "4.10";
        } else if(verVal.compareTo("4.00") == 0){
            _ver = "4.00";
        } else if(verVal.compareTo("3.20") == 0){
            _ver = "3.20";
        } else if(verVal.compareTo("3.10") == 0){
            _ver = "3.10";
        }else if(verVal.compareTo("3.00") == 0){
            _ver = "3.00";
        }else if(verVal.compareTo("2.60") == 0){
            _ver = "2.60";
        }else if(verVal.compareTo("2.50") == 0){
            _ver = "2.50";
        }else if(verVal.compareTo("2.40") == 0){
            _ver = "2.40";
        }else if(verVal.compareTo("2.30") == 0){
            _ver = "2.30";
        }else if(verVal.compareTo("2.20") == 0){
            _ver = "2.20";
        }else if(verVal.compareTo("2.10") == 0){
            _ver = "2.10";
        }else if(verVal.compareTo("2.00") == 0){
            _ver = "2.00";
        }

        return _ver;
    }

    /**
     * ascent is negative and descent positive, so their difference is the full line extent for the
     * default typeface at fontSize pixels.
     */
    public static float getTextHeight(float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Width in pixels of text in the default typeface at fontSize, measured with a fresh Paint.
     */
    public static float getTextWidth(String text, float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        return paint.measureText(text);
    }

    /**
     * The base directory string is joined to the DCIM folder name with no separator added, so it
     * must already end with one.
     */
    public static String getDcimPath(Context context, boolean isSd) {
        String destBaseDir = new MediaFile(context).getBaseDirectoryFor(isSd);
        return destBaseDir + Environment.DIRECTORY_DCIM;
    }

    /**
     * Next free number for names with the OI prefix, searching from 0; makeFileName adds 1 to it.
     */
    public static int getNextFileNumber(Context context) {
        return getFileCount(context, "OI", 0);
    }

    public static int getNextFileNumber(Context context, int startNumber) {
        return getFileCount(context, "OI", startNumber);
    }

    /**
     * Scans the default media directory listing, sorted by name. With the prefix OI it returns the
     * smallest j at or above startNumber for which number j + 1 is unused, so adding 1 lands on
     * that gap; with no numbered files it returns 0. For any other prefix it counts the bare
     * prefix file plus its numbered siblings, but only when the bare file exists.
     */
    public static int getFileCount(Context context, final String prefix, int startNumber) {
        int result = 0;
        MediaFile mediaFile = new MediaFile(context);
        final String[] fileList = mediaFile.list2();
        if ((null == fileList) || (fileList.length == 0)) {
            return result;
        }
        Arrays.sort(fileList, new Comparator() {
            @Override
            public int compare(final Object object1, final Object object2) {
                return ((String) object1).compareTo((String) object2);
            }
        });
        boolean hasFileNameDefaults = false;
        List<Integer> fileNumbers = new ArrayList<>();
        for (String fileName : fileList) {
            AppLog.debugIfLoggable(TAG, TAG + ".getFileCount FileName=" + fileName);
            if (!fileName.startsWith(prefix)) {
                continue;
            }
            // Every matching name needs a dot; the bare name is the prefix directly followed by an
            // extension, such as OI.JPG.
            if (fileName.substring(0, fileName.lastIndexOf(".")).equals(prefix)) {
                hasFileNameDefaults = true;
            } else {
                int lastIndex = fileName.lastIndexOf(".");
                String val = fileName.substring(prefix.length(), lastIndex);
                try {
                    // Underscores are removed before parsing, so OI_000012.JPG counts as 12; a
                    // part that still is not a number is logged and ignored.
                    val = val.replace("_", "");
                    int num = Integer.parseInt(val);
                    fileNumbers.add(num);
                } catch (Exception e) {
                    AppLog.info(TAG, "ファイル数の取得で数値変換に失敗しました。 val: " + val);
                }

            }

        }
        if (prefix.equals("OI")) {
            if (!fileNumbers.isEmpty()) {
                // Example: OI000001.JPG and OI000002.JPG with startNumber 0 give numbers 1 and 2;
                // j = 0 and j = 1 are taken, j = 2 has no file 3, so 2 is returned and
                // makeFileName produces OI000003.
                for (int j = 0; j < 999999; j++) { // 存在しない番号を探す。
                    if (startNumber <= j && !fileNumbers.contains(j + 1)) {
                        result = j;
                        break;
                    }
                }
            }
        } else {
            // Example for another prefix: X.jpg, X_1.jpg and X_2.jpg give 2 + 1 = 3, while
            // numbered files without the bare X.jpg give 0.
            if (hasFileNameDefaults && fileNumbers.isEmpty()) {
                result++;
            } else if (hasFileNameDefaults) {
                result += fileNumbers.size() + 1;
            }
        }

        return result;
    }

    /**CSV仕様通りの文字列数の取得
     * @param text 入力文字列
     * @return 文字列数
     */
    public static int countCsvRows(String text) {
        if (text == null) {
            return 0;
        }
        // 改行にてsplitを行う
        String[] tempArray = text.replaceAll("\r", "").split("\n");

        int cnt = 0;
        if (tempArray != null && tempArray.length > 0) {
            for (int number = 0; number < tempArray.length; number++) {
                // The -1 limit keeps trailing empty columns, so a,b,c,d,e, has six columns and
                // counts; a line with fewer than six is skipped. Commas inside quotes are split
                // like any other comma.
                String[] csvColumns = tempArray[number].split(",",-1);
                //１行のカラム数が実際に６以上の場合だけカウントアップをする
                if (6 <= csvColumns.length) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    /**
     * Formats the next file name as OI followed by six zero-padded digits: a next number of 2
     * gives OI000003.jpg for extension jpg, with a leading underscore for busy files. A number
     * above 999999 simply widens the digit field.
     */
    public static String makeFileName(Context context, boolean isBusyFile, String extentionVal) {
        int fileCount = Utilities.getNextFileNumber(context);
        return  (isBusyFile ? "_" : "") + String.format(Locale.US, "%s%06d.%s",
                "OI",
                fileCount + 1,
                extentionVal);
    }

    /**フォントサイズ取得
     * @param fileName
     * @param wSize
     * @param hSize
     * @return
     */
    public static float getFontSizeToFit(String fileName, float wSize, float hSize) {
        int height = 1;

        // Only the longest line is measured, and the available height is shared equally between
        // the lines.
        String[] names = fileName.split("\n");
        if (names != null) {
            height = Math.max(1, names.length);

            String fileNameMax = "";
            for (String name : names) {
                if(fileNameMax.length() < name.length()){
                    fileNameMax = name;
                }
            }
            fileName = fileNameMax;
        }

        // Both the width and the per-line height are reduced to 85 percent, leaving a margin.
        float w = (wSize * 0.85f);
        float h = (hSize / height) * 0.85f;
        Paint painter = new Paint();
        painter.setTextSize(h);

        float len = painter.measureText(fileName);
        float lineSpacing = painter.getFontMetrics(null);
        // The text size is scaled by the tighter of two ratios: line height over line spacing and
        // box width over measured width. Example: wSize 200 and hSize 100 with two lines give h
        // 42.5 and w 170; if the longest line measures 340 and the spacing is 50, the ratios are
        // 0.85 and 0.5, so 21.25 is returned. An empty line measures 0, making the width ratio
        // infinite, so height alone decides.
        float pan = Math.min(h / lineSpacing,  w / len);
        h = h * pan;
        return h;
    }

    /**OLYMPUSストレージパスの取得
     * @return
     */
    public static String getOlympusStoragePath(){
        if(AppLog.isDebugLoggable()){
            AppLog.debug(TAG, "Utilities.getInternalStorage");
        }

        String[] paths;
        int i;
        // First choice: an entry of exactly /mnt/sdcard in the colon-separated
        // EXTERNAL_STORAGE_ALL variable, with the fixed folder name appended.
        String extStorage = System.getenv("EXTERNAL_STORAGE_ALL");
        if (extStorage != null) {
            paths = extStorage.split(":");
            for (i = 0 ; i < paths.length ; i++) {
                if(paths[i].equals("/mnt/sdcard")){
                    return paths[i] + "/OLYMPUS";
                }
            }
        }

        // Otherwise the EXTERNAL_STORAGE variable is used, and null is returned when it is unset.
        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");      //内部ストレージ
        if (rawExternalStorage == null) {
            return null;
        }

        String[] splitRaw;
        // A value containing /external_sd or /ext_sd is cut before that segment, so
        // /mnt/sdcard/external_sd gives /mnt/sdcard; any other value is ignored and /mnt/sdcard is
        // used. The fixed folder name is appended in every case.
        if (-1 != rawExternalStorage.indexOf("/external_sd")) {
            splitRaw = rawExternalStorage.split("/external_sd");
        } else if (-1 != rawExternalStorage.indexOf("/ext_sd")) {
            splitRaw = rawExternalStorage.split("/ext_sd");
        } else {
            splitRaw = new String[]{"/mnt/sdcard"};
        }
        return splitRaw[0] + "/OLYMPUS";
    }

    // Names the callers use for the helpers above.

    public static void applyDialogStyle(Dialog dialog) {
        setDefaultDialogFontSize(dialog);
    }

    public static void adjustDialog(Dialog dialog) {
        setDefaultDialogFontSize(dialog);
    }

    public static void openWifiSettings(Activity activity) {
        showWifiSettings(activity);
    }

    public static boolean isAirplaneModeOn(Application app) {
        return isAirplaneMode(app);
    }

    public static boolean isTestServerEnabled(Context context) {
        return hasTestServer(context);
    }

    /** Storage check before saving: 0 ok, 1 internal storage short (see checkStorageSpace). */
    public static int checkStorageState(long downloadSize, Context context, boolean isShareLimit) {
        return checkStorageSpace(downloadSize, context, isShareLimit);
    }

    public static int getLocationState(long downloadSize, Context context, boolean isShareLimit) {
        // Returns the same codes 0 to 3 as checkStorageSpace and checkStorageState.
        return checkStorageSpace(downloadSize, context, isShareLimit);
    }

    public static void showStorageStateError(Activity activity, int storageState) {
        // The storage code becomes the dialog type: 1 and 2 pick their own messages, while 3 falls
        // to the default message.
        showMessageDialog(activity, storageState);
    }

    public static int getFileCount(Context context) {
        // Returns the next free number from getNextFileNumber, not a count of files.
        return getNextFileNumber(context);
    }

    public static int findNextFileCount(Context context, int startNumber) {
        return getNextFileNumber(context, startNumber);
    }

    public static String getSaveDirectory(Context context) {
        return getStorageDir(context);
    }

    public static String getStorageRootPath(Context context) {
        return getStorageDir(context);
    }

    public static String getAppStoragePath() {
        return getOlympusStoragePath();
    }

    public static boolean fileExists(String filePath) {
        return checkFilePath(filePath);
    }

    public static Uri getUri(Context context, File file) {
        return getFileUri(context, file);
    }

    /** Resolution type of a movie size header such as "3840x2160" (see getResolutionType). */
    public static int parseSize(String resolution) {
        return getResolutionType(resolution);
    }

    /** Number of entries (CSV rows) in the camera's image list. */
    public static int countEntries(String text) {
        return countCsvRows(text);
    }

    public static int countByExtension(String text, String extension) {
        // Counts non-overlapping occurrences of extension anywhere in text, not only at the end of
        // names, and gives -1 for null input.
        return countOccurrences(text, extension);
    }

    public static boolean isCameraConnected(OIShareApplication app) {
        // app must not be null; the answer comes from the application's Wi-Fi switcher.
        return app.getWifiSwitcher().isConnectedToCameraAp();
    }

    /** True when the device has no Bluetooth LE, so no camera can be found over BLE. */
    public static boolean isBluetoothUnsupported(Application app) {
        // Without the BLE feature the adapter is not consulted; with it, a missing
        // BluetoothManager or adapter still counts as unsupported.
        if (!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        }
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null || manager.getAdapter() == null;
    }

    /** True while no camera has been connected yet (no camera Wi-Fi stored). */
    public static boolean isFirstConnect(Activity activity) {
        AppSettings settings = ((OIShareApplication) activity.getApplication()).getPreferences();
        // The SSID stored under str.wifi.camera.ssid decides: null or empty means no camera has
        // been connected yet.
        return isEmpty(settings.getString("str.wifi.camera.ssid"));
    }

    /** The camera connection was cancelled; the listener runs on OK. */
    public static void showConnectCancelledDialog(Activity context, DialogInterface.OnClickListener listener) {
        showSimpleDialog(context, R.string.connect_cancelled_message, listener);
    }

    /** The camera's Wi-Fi security type cannot be used; the listener runs on OK. */
    public static void showWifiSecurityError(Activity context, DialogInterface.OnClickListener listener) {
        showSimpleDialog(context, R.string.wifi_security_error_message, listener);
    }

    /**
     * Shared builder for the OK-only message dialogs above: not cancellable, listener runs on OK,
     * and styling is applied after show().
     */
    private static void showSimpleDialog(Activity context, int messageId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ok, listener);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        setDefaultDialogFontSize(dialog);
    }

    /**
     * Asks the user for write access to the removable SD card; the chosen folder comes back to
     * onActivityResult under requestCode. False when there is no removable volume.
     */
    public static boolean requestSdCardAccess(Activity activity, int requestCode) {
        android.os.storage.StorageManager manager = (android.os.storage.StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        if (manager == null) {
            return false;
        }
        // Only the first removable volume is used, since the loop returns as soon as it reaches
        // one.
        for (android.os.storage.StorageVolume volume : manager.getStorageVolumes()) {
            if (!volume.isRemovable()) {
                continue;
            }
            Intent intent = null;
            // Before Android Q the volume's own access intent is tried. It can be null, and from Q
            // onward the document tree picker is always used, which lets the user pick any folder.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                intent = volume.createAccessIntent(null);
            }
            if (intent == null) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        return false;
    }

    /**
     * A field for tagInfo holding value (a String or a Number), encoded in byteOrder with the
     * tag's first data type.
     */
    private static TiffOutputField createField(TagInfo tagInfo, ByteOrder byteOrder, Object value) throws ImageWriteException {
        // Only the tag's first declared data type is used to encode the value.
        FieldType fieldType = tagInfo.dataTypes.get(0);
        Object data = value;
        // A Number is narrowed to the Java type that the field type encodes: SHORT and SSHORT to
        // short, LONG and SLONG to int, RATIONAL types through RationalNumber.valueOf, FLOAT and
        // DOUBLE unchanged, and anything else to a byte. Strings, as for the DateTime field, pass
        // through unchanged.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (fieldType == FieldType.SHORT || fieldType == FieldType.SSHORT) {
                data = number.shortValue();
            } else if (fieldType == FieldType.LONG || fieldType == FieldType.SLONG) {
                data = number.intValue();
            } else if (fieldType == FieldType.RATIONAL || fieldType == FieldType.SRATIONAL) {
                data = RationalNumber.valueOf(number.doubleValue());
            } else if (fieldType == FieldType.FLOAT) {
                data = number.floatValue();
            } else if (fieldType == FieldType.DOUBLE) {
                data = number.doubleValue();
            } else {
                data = number.byteValue();
            }
        }
        byte[] bytes = tagInfo.encodeValue(fieldType, data, byteOrder);
        // The count is the encoded length divided by the type's element size; one RATIONAL takes 8
        // bytes, so its count is 1.
        return new TiffOutputField(tagInfo.tag, tagInfo, fieldType, bytes.length / fieldType.getSize(), bytes);
    }

    /** The same directories as outputSet, less its GPS directory. */
    private static TiffOutputSet removeAllGpsDirectories(TiffOutputSet outputSet) throws ImageWriteException {
        // The new set keeps the source byte order, matching fields added later through createField
        // with the same file's order.
        TiffOutputSet result = new TiffOutputSet(outputSet.byteOrder);
        for (TiffOutputDirectory directory : outputSet.getDirectories()) {
            if (directory.type != TiffDirectoryConstants.DIRECTORY_TYPE_GPS) {
                result.addDirectory(directory);
            }
        }
        return result;
    }
}
