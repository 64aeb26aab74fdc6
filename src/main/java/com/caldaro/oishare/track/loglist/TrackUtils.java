/*
 * Formats times, dates, distances, speeds and temperatures for the track log list, choosing field
 * order from the device's date-format order and units from a unit key such as "unit_km". Builds
 * share intents for plain files or media; media can first be copied into a share cache and
 * rewritten through ImageFileUtils before its Uri is sent. Caches rendered log maps and share
 * copies under the app's GPSLog directory, mirroring each source file's absolute path beneath a
 * ".Cache" subfolder, so the save, load and clear helpers must build paths the same way. Loads
 * EXIF-rotated thumbnails, video frames, and trim data stored per path and event id.
 */
package com.caldaro.oishare.track.loglist;

import activity.ActivityDatabaseAdapter;
import activity.MovieEdit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.caldaro.oishare.R;

import app.photo.ImageFileUtils;
import androidx.documentfile.provider.DocumentFile;
import app.util.ImageSizeReader;
import c2.MediaFile;
import app.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Abstract and made only of static members, so it is used as a namespace and never instantiated.
 */
public abstract class TrackUtils {

	/**
	 * Splits the gap into whole hours, minutes and seconds; leftover milliseconds are dropped.
	 * Example: 3,723,500 ms gives 1 h, then 123,500 ms gives 2 min, then 3,500 ms gives 3 s, so
	 * "01:02:03". Hours are not wrapped at 24.
	 */
	public static String formatElapsedTime(Date from, Date to) {
		long diff = to.getTime() - from.getTime();

		long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
		// Each unit is subtracted before the next conversion so that minutes and seconds stay
		// below 60.
		diff -= TimeUnit.MILLISECONDS.convert(hours, TimeUnit.HOURS);
	
		long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
		diff -= TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES);
		
		long seconds = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
		
		String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		
		return text;
	}

	/**
	 * Decides by file-name extension only, compared case-insensitively, so "clip.mov" and
	 * "CLIP.MOV" both match. With checkMp4Extension false, only MOV counts as video.
	 */
	public static boolean isVideoSource(DocumentFile source, boolean checkMp4Extension) {
		if (null == source) {
			return false;
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(source.getName());
		if (checkMp4Extension) {
			return extension.toUpperCase(Locale.US).equals("MOV")
				|| extension.toUpperCase(Locale.US).equals("MP4");
		} else {
			return extension.toUpperCase(Locale.US).equals("MOV");
		}
	}

	/**
	 * Accepts both MOV and MP4; a null path gives false.
	 */
	public static boolean isVideoPath(String filePath) {
		return isVideoPathFiltered(filePath, true);
	}

	/**
	 * Same extension test as isVideoSource, but applied to a raw path string.
	 */
	public static boolean isVideoPathFiltered(String filePath, boolean checkMp4Extension) {
		if (null == filePath) {
			return false;
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		if (checkMp4Extension) {
			return extension.toUpperCase(Locale.US).equals("MOV")
				|| extension.toUpperCase(Locale.US).equals("MP4");
		} else {
			return extension.toUpperCase(Locale.US).equals("MOV");
		}
	}


	/**
	 * Whole seconds only; minutes are not capped at 59 or converted to hours. Example: 125,000 ms
	 * gives 125 s, so 2 min and 5 s, which formats as "02:05"; 6,000,000 ms gives "100:00".
	 */
	public static String formatDuration(long durationMsec) {
		long durationSec = durationMsec / 1000;
		long minutes = durationSec / 60;
		long seconds = durationSec - (60 * minutes);

		String formatted = "";
		if(minutes < 10)
		{
			formatted = formatted + "0";
		}
		formatted = formatted + String.valueOf(minutes) + ":";
		if(seconds < 10)
		{
			formatted = formatted + "0";
		}
		formatted = formatted + String.valueOf(seconds);
		return formatted;
	}

	/**
	 * Writes the bitmap as PNG to GPSLog/.Cache/logMap followed by the media file's own absolute
	 * path. For example, /sdcard/DCIM/a.jpg is stored at
	 * <files>/GPSLog/.Cache/logMap/sdcard/DCIM/a.jpg; loadCachedBitmap relies on this same layout.
	 */
	public static  void saveCachedBitmap(Context context, String mediaPath, Bitmap logMap) {
		if (null == logMap) {
			return;
		}

		final long CACHE_SPACE_THRESHOLD = 200 * 1024 * 1024;

		// Caching is skipped entirely when less than 200 MiB is free, so a missing cache entry is
		// a normal case that callers must handle.
		if (CACHE_SPACE_THRESHOLD > MediaFile.getAvailableSpace(context, false)) {
			return;
		}

		File f = new File(mediaPath);
		String fileName = f.getName();
		String baseDir = f.getParent();

		String cacheDir = getGpsLogDirectory(context) + "/.Cache/logMap" + baseDir;
		File fCache = new File(cacheDir);

		if (!fCache.exists()) {
			// Creates the mirrored directory chain before opening the stream; without it,
			// FileOutputStream throws and the map is silently not cached.
			fCache.mkdirs();
		}

		try {
			// The false flag truncates any existing cache entry, so a newer map replaces an older
			// one.
			OutputStream stream = new FileOutputStream(new File(cacheDir + "/" + fileName), false);
			logMap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
		} catch (IOException e) {
			// ignore.
		}
	}

	/**
	 * Sends every file through a chooser, with the subject and body as extras. Returns true once
	 * the chooser has started, and false on empty input or when no activity can handle it.
	 */
	public static boolean shareFiles(final Activity activity, String subject, String body, List<File> files, int requestCode) {
		if (null == activity || null == files || files.isEmpty()) {
			return false;
		}

		String mailto = "mailto:";
		Uri uri = Uri.parse(mailto);

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setData(uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		ArrayList<Uri> uris = new ArrayList<>();
		for (File file: files) {
			// Utilities.getFileUri turns each file into a Uri that other apps can open; these Uris
			// are the ones granted below.
			uris.add(Utilities.getFileUri(activity, file));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		// Takes the text after the last dot of the first file's path, so "log.gpx" yields "gpx". A
		// path with no dot yields the whole path, whose lookup falls back to text/plain. The other
		// files do not affect the type.
		String extension = files.get(0).getAbsolutePath().split("\\.")[files.get(0).getAbsolutePath().split("\\.").length - 1];
		String mimeType =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		if (null == mimeType) {
			mimeType = "text/plain";
		}
		intent.setType(mimeType);

		Resources resources = activity.getResources();
		String chooser = resources.getString(R.string.string_share);

		try {
			Intent chooserIntent = Intent.createChooser(intent, chooser);
			// Resolves which packages can handle the chooser and grants each one read and write
			// access to every shared Uri before launching, since the receiving app needs these
			// grants to open the files.
			List resInfoList = activity.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (Object resolveInfoObj: resInfoList) {
				ResolveInfo resolveInfo = (ResolveInfo) resolveInfoObj;
				String packageName = resolveInfo.activityInfo.packageName;
				for (Uri uriGrant : uris) {
					activity.grantUriPermission(packageName, uriGrant, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			}
			activity.startActivityForResult(chooserIntent, requestCode);
		} catch (android.content.ActivityNotFoundException ex) {
			showShareFailedDialog(activity);
			// On failure the whole share cache is removed, including copies left by earlier
			// shares.
			String cacheDir = getGpsLogDirectory(activity) + "/.Cache/share";
			deleteRecursively(new File(cacheDir));
			return false;
		}
		return true;
	}

	/**
	 * Shows a non-cancelable alert with one OK button and no listener, so tapping it only
	 * dismisses the dialog.
	 */
	public static void showShareFailedDialog(final Activity activity) {
		Resources resources = activity.getResources();
		String message = null;
		String positiveButton = null;
		message = resources.getString(R.string.string_share_failed_dialog_text);
		positiveButton = resources.getString(R.string.string_alert_ok);

		Dialog dialog = null;
		if (null != message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(null);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(positiveButton, null);
			dialog = builder.create();
		}
		if (null != dialog) {
			dialog.show();
		}

	}

	/**
	 * Like shareFiles, but one file is sent with ACTION_SEND and a single Uri, and several files
	 * with ACTION_SEND_MULTIPLE and a Uri list. Empty subject or body is left out. No Uri
	 * permissions are granted here.
	 */
	public static boolean shareTracks(final Activity activity, String subject, String body, List<? extends MediaFile> files, int requestCode, boolean removeExifInfo) {
		if (null == activity || null == files || files.isEmpty()) {
			return false;
		}

		final Uri uri = Uri.parse("mailto:");
		final Intent intent;

		if (1 < files.size()) {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
		}
		intent.setData(uri);
		if(subject != null && !subject.isEmpty()) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if(body != null && !body.isEmpty()) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}

		ArrayList<Uri> uris = new ArrayList<>();
		for (MediaFile file: files) {
			MediaFile transformedMedia = file;
			// Only when removeExifInfo is set and ImageFileUtils reports an editable JPEG does the
			// file go through the share-cache copy; all other files are shared as they are.
			if (removeExifInfo && ImageFileUtils.isEditableJpeg(activity, file)) {
				MediaFile cache = null;
				String cachedPath = copyToShareCache(file.getFile().getAbsolutePath(), activity.getApplicationContext());
				if (null != cachedPath && !cachedPath.isEmpty()) {
					BitmapFactory.Options option = new BitmapFactory.Options();
					// A bounds-only decode reads the copy's pixel size without loading pixels;
					// that size is passed to applyExifChangesCopy as the target dimensions.
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(cachedPath, option);

					int targetWidth = option.outWidth;
					int targetHeight = option.outHeight;

					cache = new MediaFile(activity.getApplicationContext(), cachedPath);
					boolean result = ImageFileUtils.applyExifChangesCopy(activity.getApplicationContext(), file, cache, -1, true, targetWidth, targetHeight);
					if (!result) {
						cache = null;
					}
				}
				// If copying or rewriting fails for any one file, the whole share is abandoned: a
				// dialog is shown and the share cache is deleted, so no partial list is sent.
				transformedMedia = cache;
				if (null == transformedMedia) {
					showShareFailedDialog(activity);
					String cacheDir = getGpsLogDirectory(activity) + "/.Cache/share";
					deleteRecursively(new File(cacheDir));
					return false;
				}
			}
			final HashMap<String, String> extras = new HashMap<>();
			uris.add(Utilities.getUri(transformedMedia));
		}

		if (1 < files.size()) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}

		// The MIME type comes from the first file's extension alone, and unknown types fall back
		// to text/plain.
		String extension = files.get(0).getFile().toString().split("\\.")[files.get(0).getFile().toString().split("\\.").length - 1];
		String mimeType =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		if (null == mimeType) {
			mimeType = "text/plain";
		}
		intent.setType(mimeType);

		Resources resources = activity.getResources();
		String chooser = resources.getString(R.string.string_share);

		try {
			activity.startActivityForResult(Intent.createChooser(intent, chooser), requestCode);
		} catch (android.content.ActivityNotFoundException ex) {
			showShareFailedDialog(activity);
			String cacheDir = getGpsLogDirectory(activity) + "/.Cache/share";
			deleteRecursively(new File(cacheDir));
			return false;
		}
		return true;
	}

	/**
	 * Expects 14 digits in the pattern yyyyMMddHHmmss, read in the default time zone. A parse
	 * failure returns null after printing the trace, just as null input does. formatTimestamp
	 * produces the inverse.
	 */
	public static Date parseTimestamp(String dateString) {
		if (null == dateString) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Date parsedDate = null;
		try {
			parsedDate = format.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return parsedDate;
	}

	/**
	 * Uses the localized full month name and appends the R.string.string_year suffix to the
	 * number. Year-first locales get "year+suffix month"; all others get "month year+suffix".
	 */
	public static String formatMonthYear(Context context, Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());

		// Defaults to year-first if reading the device's order throws; getDateFormatOrder returns
		// characters such as y, M, d in display order, and only the first one is examined.
		String dateFormat = "y";
		try {
			dateFormat = new String(android.text.format.DateFormat.getDateFormatOrder(context));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String label;
		if ('y' == dateFormat.charAt(0)) {
			label = year + context.getResources().getString(R.string.string_year) + " " + month;
		} else {
			label = month + " " + year + context.getResources().getString(R.string.string_year);
		}
		return label;
	}

	/**
	 * Copies the source to GPSLog/.Cache/share followed by the source's absolute path, overwriting
	 * any earlier copy. Returns null only when less than 20 MiB is free; once that check passes
	 * the cache path is returned, and copy errors are only printed.
	 */
	public static String copyToShareCache(String srcPath, Context context) {
		File srcFile = new File(srcPath);
		final long CACHE_SPACE_THRESHOLD = 20 * 1024 * 1024;

		if (CACHE_SPACE_THRESHOLD > MediaFile.getAvailableSpace(context, false)) {
			return null;
		}

		File f = new File(srcPath);
		String fileName = f.getName();
		String baseDir = f.getParent();

		String cacheDir = getGpsLogDirectory(context) + "/.Cache/share" + baseDir;
		File fCache = new File(cacheDir + "/" + fileName);
		if (!fCache.exists()) {
			try {
				File fCacheDir = new File(cacheDir);
				if (!fCacheDir.exists()) {
					fCacheDir.mkdirs();
				}
				// Creates the parent folders and an empty target file when none exists yet; the
				// stream below then fills it.
				fCache.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try (InputStream in = new FileInputStream(srcFile);
			 OutputStream out = new FileOutputStream(fCache)) {
			// Streams the file through a 1 MiB buffer, so large videos are never held in memory
			// whole.
			byte[] buf = new byte[1024 * 1024];
			int len;
			while (-1 != (len = in.read(buf))) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fCache.getAbsolutePath();
	}

	/**
	 * Numbers are zero-padded with Locale.US digits and a 24-hour clock. The first character of
	 * the device's order selects year/month/day, month/day/year, or day/month/year for every other
	 * case.
	 */
	public static String formatDateTimeWithSeconds(Context context, Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);

		String desc = "";
		String dateFormat = "y";
		try {
			dateFormat = new String(android.text.format.DateFormat.getDateFormatOrder(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ('y' == dateFormat.charAt(0)) {
			desc = String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", year, month, day, hour24, min, sec);
		} else if ('M' == dateFormat.charAt(0)) {
			desc = String.format(Locale.US, "%02d/%02d/%04d %02d:%02d:%02d", month, day, year, hour24, min, sec);
		} else {
			desc = String.format(Locale.US, "%02d/%02d/%04d %02d:%02d:%02d", day, month, year, hour24, min, sec);
		}
		return desc;
	}

	/**
	 * Same layout as formatDateTimeWithSeconds, without the seconds field.
	 */
	public static String formatDateTime(Context context, Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		String desc = "";
		String dateFormat = "y";
		try {
			dateFormat = new String(android.text.format.DateFormat.getDateFormatOrder(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ('y' == dateFormat.charAt(0)) {
			desc = String.format(Locale.US, "%04d/%02d/%02d %02d:%02d", year, month, day, hour24, min);
		} else if ('M' == dateFormat.charAt(0)) {
			desc = String.format(Locale.US, "%02d/%02d/%04d %02d:%02d", month, day, year, hour24, min);
		} else {
			desc = String.format(Locale.US, "%02d/%02d/%04d %02d:%02d", day, month, year, hour24, min);
		}
		return desc;
	}

	/**
	 * With showYear false, year-first and month-first orders both give MM/dd, and only day-first
	 * orders give dd/MM.
	 */
	public static String formatDate(Context context, Date date, boolean showYear) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		String desc = "";
		String dateFormat = "y";
		try {
			dateFormat = new String(android.text.format.DateFormat.getDateFormatOrder(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ('y' == dateFormat.charAt(0)) {
			if (!showYear) {
				desc = String.format(Locale.US, "%02d/%02d", month, day);
			} else {
				desc = String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
			}
		} else if ('M' == dateFormat.charAt(0)) {
			if (!showYear) {
				desc = String.format(Locale.US, "%02d/%02d", month, day);
			} else {
				desc = String.format(Locale.US, "%02d/%02d/%04d", month, day, year);
			}
		} else {
			if (!showYear) {
				desc = String.format(Locale.US, "%02d/%02d", day, month);
			} else {
				desc = String.format(Locale.US, "%02d/%02d/%04d", day, month, year);
			}
		}
		return desc;
	}

	/**
	 * Formats as yyyyMMddHHmmss in the default time zone; parseTimestamp reads the same pattern
	 * back.
	 */
	public static String formatTimestamp(Date date) {
		if (null == date) {
			return null;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		return dateFormat.format(date);
	}

	/**
	 * Removes every cached log map at once, under every mirrored path.
	 */
	public static void clearLogMapCache(Context context) {
		String cacheDir = getGpsLogDirectory(context) + "/.Cache/logMap";
		TrackUtils.deleteRecursively(new File(cacheDir));
	}

	/**
	 * Deletes depth-first: children go before their directory, because File.delete does not remove
	 * a non-empty directory. If listFiles returns null, the directory itself is left in place.
	 */
	public static void deleteRecursively(File f) {
		if (!f.exists()) {
			return;
		}
		if (f.isFile()) {
			f.delete();
		}
		if (f.isDirectory()) {
			File[] childs = f.listFiles();
			if (null == childs) {
				return;
			}
			for (int i = 0; i < childs.length; i++) {
				deleteRecursively(childs[i]);
			}
			f.delete();
		}
	}

	/**
	 * Default value "----" and empty unit are what callers get back when a value is missing,
	 * unless a formatter fills in a unit.
	 */
	public static class Measurement {
		public Measurement() {
			value = "----";
			unit = "";
		}

		public String value;
		public String unit;
	}

	/**
	 * Compact mode: no switch to km or miles, and short values keep one decimal.
	 */
	public static Measurement formatDistanceCompact(Resources resources, String distanceUnit, Float distance) {
		return formatDistance(resources, distanceUnit, distance, true, false);
	}

	// Fast integer approximation of the distance between two points.
	public static int approximateDistance(int latitudeA, int longitudeA, int latitudeB, int longitudeB) {
		int latDiffAbs;
		int lngDiffAbs;
		int ltGf;

		latDiffAbs = latitudeA > latitudeB ? latitudeA - latitudeB: latitudeB - latitudeA;
		lngDiffAbs = longitudeA > longitudeB ? longitudeA - longitudeB: longitudeB - longitudeA;

		if (latDiffAbs < lngDiffAbs) {
			// The shift terms add up to 256+8-16-2 = 246 for the larger difference and, together
			// with the next line, 128-32+8-2 = 102 for the smaller one.
			ltGf = (lngDiffAbs << 8) + (lngDiffAbs << 3) - (lngDiffAbs<<4) - (lngDiffAbs<<1) + (latDiffAbs<<7) - (latDiffAbs<<5) + (latDiffAbs<<3);
			ltGf = ltGf - (latDiffAbs << 1);
		} else {
			ltGf = (latDiffAbs << 8) + (latDiffAbs << 3) - (latDiffAbs<<4) - (latDiffAbs<<1) + (lngDiffAbs<<7) - (lngDiffAbs<<5) + (lngDiffAbs<<3);
			ltGf = ltGf - (lngDiffAbs <<1);
		}

		// Dividing by 256 undoes the fixed-point scaling and truncates toward zero.
		return ltGf >> 8;
	}

	/**
	 * Long mode: switches to km or miles at the threshold, and short values are rounded to whole
	 * numbers.
	 */
	public static Measurement formatDistanceLong(Resources resources, String distanceUnit, Float distance) {
		return formatDistance(resources, distanceUnit, distance, false, true);
	}

	/**
	 * The input is in meters. With null input, value stays "----" and only the unit is chosen,
	 * using the same branching as for real values.
	 */
	public static Measurement formatDistance(Resources resources, String distanceUnit, Float distance, boolean compactFormat, boolean longFormat) {
		Measurement result = new Measurement();
		if (null == distance) {
			if (distanceUnit.equals("unit_km")) {
				result.unit = resources.getString(compactFormat ? R.string.string_kilometers_long : R.string.string_kilometers);
			} else {
				if (compactFormat) {
                    result.unit = resources.getString(R.string.string_meters_long);
				} else {
					if (distanceUnit.equals("unit_mi")) {
                        result.unit = resources.getString(R.string.string_miles);
					} else {
                        result.unit = resources.getString(R.string.string_mileyards);
					}
				}
			}
			return result;
		}

		if (distanceUnit.equals("unit_km")) {
			// Example in km: 1234 m, not compact, gives 1.234, rounded half-up to "1.2" with
			// R.string.string_kilometers. Compact mode always stays in the
			// R.string.string_kilometers_long branch.
			if (1000f <= distance && !compactFormat) {
				result.value = String.valueOf(new BigDecimal(distance / 1000f).setScale(1, BigDecimal.ROUND_HALF_UP));
				result.unit = resources.getString(R.string.string_kilometers);
			} else {
				// One decimal is used only for magnitudes under 1000 when not in long mode: 850
				// gives "850.0", while 1500 in compact mode gives "1500".
				int decimalPlaces = (!longFormat && distance < 1000f && -1000f < distance ? 1 : 0);
                result.value = String.valueOf(new BigDecimal(distance).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP));
				result.unit = resources.getString(R.string.string_kilometers_long);
			}
		} else {
			final double METERS_TO_MILES = 0.000621371192;
			// Example: 2000 m is about 1.2427 miles, so "1.2". At 1 mile or more, a unit key other
			// than unit_mi or unit_ml leaves unit empty.
			float distanceMiles = (float) (distance * METERS_TO_MILES);
			if (1f <= distanceMiles && !compactFormat) {
				BigDecimal bigNumMiles = new BigDecimal(distanceMiles);
				if (distanceUnit.equals("unit_mi")) {
                    result.unit = resources.getString(R.string.string_miles);
				} else if (distanceUnit.equals("unit_ml")) {
					result.unit = resources.getString(R.string.string_mileyards);
				}
				result.value = String.valueOf(bigNumMiles.setScale(1, BigDecimal.ROUND_HALF_UP));
			} else {
                final double METERS_TO_FEET = 3.2808399;
                // Below 1 mile, or in compact mode, meters are multiplied by 3.2808399. Example:
                // 500 m gives 1640.4, which is at least 1000, so it is rounded to "1640".
                float distanceFeet = (float) (distance * METERS_TO_FEET);
				int decimalPlaces = (!longFormat && distanceFeet < 1000f && -1000f < distanceFeet ? 1: 0);
                result.value = String.valueOf(new BigDecimal(distanceFeet).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP));
                result.unit = resources.getString(R.string.string_meters_long);
			}
		}
		return result;
	}

	public static Measurement formatSpeedCompact(Resources resources, String distanceUnit, Float metersPerSecond) {
		return formatSpeedWithMode(resources, distanceUnit, metersPerSecond, true);
	}

	public static Measurement formatSpeed(Resources resources, String distanceUnit, Float metersPerSecond) {
		return formatSpeedWithMode(resources, distanceUnit, metersPerSecond, false);
	}

	/**
	 * Input is in meters per second, and every value keeps one decimal, rounded half-up. As with
	 * distance, null input yields "----" plus a unit only.
	 */
	public static Measurement formatSpeedWithMode(Resources resources, String distanceUnit, Float metersPerSecond, boolean compactFormat) {
		Measurement result = new Measurement();
		if (null == metersPerSecond) {
			if (distanceUnit.equals("unit_km")) {
				result.unit = resources.getString(compactFormat ? R.string.string_kilometers_minute : R.string.string_kilometers_hour);
			} else {
				if (compactFormat) {
					result.unit = resources.getString(R.string.string_feet_second);
				} else if (distanceUnit.equals("unit_mi")) {
                    result.unit = resources.getString(R.string.string_miles_hour);
				} else {
					result.unit = resources.getString(R.string.string_mileyards_hour);
				}
			}
			return result;
		}

		float metersPerMinute = metersPerSecond * 60f;
		float metersPerHour = metersPerMinute * 60f;
		if (distanceUnit.equals("unit_km")) {
			if (compactFormat) {
				// Compact km value is meters per minute: 5 m/s gives "300.0".
				BigDecimal bigNumSpeed = new BigDecimal(metersPerMinute);
				result.value = String.valueOf(bigNumSpeed.setScale(1, BigDecimal.ROUND_HALF_UP));
				result.unit = resources.getString(R.string.string_kilometers_minute);
			} else {
				// Example: 5 m/s is 18000 m per hour, divided by 1000, so "18.0".
				BigDecimal bigNumSpeedIfAvail = new BigDecimal(metersPerHour / 1000f);
				result.value = String.valueOf(bigNumSpeedIfAvail.setScale(1, BigDecimal.ROUND_HALF_UP));
				result.unit = resources.getString(R.string.string_kilometers_hour);
			}
		} else {
			final double METERS_TO_MILES = 0.000621371192;
			float speedMilesIfAvail = (float) (metersPerHour * METERS_TO_MILES);
			if (compactFormat) {
                final double METERS_TO_FEET = 3.2808399;
                // Compact non-km value is meters per minute times 3.2808399: 5 m/s gives 984.25,
                // so "984.3".
                float speedFeetPerSecond = (float) (metersPerMinute * METERS_TO_FEET);
				BigDecimal bigNumSpeed = new BigDecimal(speedFeetPerSecond);
				result.value = String.valueOf(bigNumSpeed.setScale(1, BigDecimal.ROUND_HALF_UP));
                result.unit = resources.getString(R.string.string_feet_second);
			} else {
				// Example: 5 m/s gives 18000 m/h times 0.000621371192, about 11.18, so "11.2". The
				// unit is miles per hour only for unit_mi and the mileyards string otherwise.
				BigDecimal bigNumSpeed = new BigDecimal(speedMilesIfAvail);
                result.unit = distanceUnit.equals("unit_mi") ? resources.getString(R.string.string_miles_hour) : resources.getString(R.string.string_mileyards_hour);
				result.value = String.valueOf(bigNumSpeed.setScale(1, BigDecimal.ROUND_HALF_UP));
			}
		}
		return result;
	}

	/**
	 * Any unit key other than unit_C is treated as Fahrenheit. A missing value gives "--", not the
	 * default "----".
	 */
	public static Measurement formatTemperature(Resources resources, String temperatureUnit, Float temperatureCelsius) {
		Measurement result = new Measurement();
		if (temperatureUnit.equals("unit_C")) {
			result.unit = resources.getString(R.string.string_anno_celsius);
			if (null != temperatureCelsius) {
				BigDecimal bigNumTemperature = new BigDecimal(temperatureCelsius);
				// ROUND_DOWN truncates toward zero, so 21.9 shows 21 and -3.7 shows -3.
				result.value = String.valueOf(bigNumTemperature.setScale(0, BigDecimal.ROUND_DOWN));
			} else {
				result.value = "--";
			}
		} else {
			result.unit = resources.getString(R.string.string_anno_fahrenheit);

			if (null != temperatureCelsius) {
				// Converts as C*1.8+32, so 20 C gives 68, and 21.5 C gives 70.7, which truncates
				// to 70.
				BigDecimal bigNumTemperature = new BigDecimal((float) (temperatureCelsius * 1.8 + 32));
				result.value = String.valueOf(bigNumTemperature.setScale(0, BigDecimal.ROUND_DOWN));
			} else {
				result.value = "--";
			}
		}
		return result;
	}

	/**
	 * Uses only the small thumbnail embedded in the EXIF data, so it returns null when there is
	 * none, when reading fails, or for MOV/MP4 paths. The full image is never decoded here.
	 */
	public static Bitmap getExifThumbnail(String path, int maxWidth, int maxHeight, boolean crop) {
		if (isVideoPath(path)) {
			return null;
		}

		Bitmap loaded = null;
		Bitmap thumbnail = null;
		try {
			ExifInterface exif = new ExifInterface(path);
			int rotation = 0;
			// Maps EXIF orientations 3, 6 and 8 to 180, 90 and 270 degrees; every other value,
			// mirrored ones included, gets no rotation.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
				case 3:
					rotation = 180;
					break;
				case 6:
					rotation = 90;
					break;
				case 8:
					rotation = 270;
					break;
			}

			byte[] thumbData = exif.getThumbnail();
			if(thumbData != null) {
				loaded = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
				thumbnail = transformBitmap(loaded, rotation, maxWidth, maxHeight, crop);
				// Bitmap.createBitmap can return its source unchanged, so the decoded thumbnail is
				// recycled only when a new bitmap was produced.
				if (thumbnail != loaded) {
					if (null != loaded) {
						loaded.recycle();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return thumbnail;
	}

	/**
	 * Fits the embedded EXIF thumbnail into a 160x120 box.
	 */
	public static Bitmap getThumbnail(String path, boolean crop) {
		return getExifThumbnail(path, 160, 120, crop);
	}

	public static String getGpsLogDirectory(Context context) {
		// File joins the leading-slash child onto the app's private files directory, so the root
		// is <filesDir>/GPSLog.
		String rootDir = new File(context.getFilesDir(), "/GPSLog").getAbsolutePath();
		return rootDir;
	}

	/**
	 * Looks up the mirrored path written by saveCachedBitmap. Returns null when no entry exists or
	 * it cannot be read; decodeStream itself also returns null for undecodable data.
	 */
	public static Bitmap loadCachedBitmap(Context context, String responsibleMediaPath) {
		File f = new File(responsibleMediaPath);
		String fileName = f.getName();
		String baseDir = f.getParent();
		String cacheFilePath = getGpsLogDirectory(context) + "/.Cache/logMap" + baseDir + "/" + fileName;
		File fCache = new File(cacheFilePath);
		if (fCache.exists()) {
			try (FileInputStream fis = new FileInputStream(fCache)) {
				return BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Decodes twice: first bounds only, then pixels with a sample size. An exact scale then fits
	 * the result into the box, and transformBitmap applies the EXIF rotation and optional crop.
	 * Returns null on I/O failure or an undecodable file.
	 */
	public static Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight, boolean crop) {
		Bitmap loaded = null;

		Bitmap bitmap = null;
		try {
			ExifInterface exif = new ExifInterface(path);
			int rotation = 0;
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
				case 3:
					rotation = 180;
					break;
				case 6:
					rotation = 90;
					break;
				case 8:
					rotation = 270;
					break;
			}

			FileInputStream fis = new FileInputStream(new File(path));
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, opts);
			fis.close();

			int originalWidth = opts.outWidth;
			int originalHeight = opts.outHeight;
			// Integer ratio of source to box. Example: 4000x3000 into 800x600 gives max(5, 5) = 5.
			// Ratios of 0 or 1 keep full resolution; the decoder may round a sample size down to a
			// power of two.
			int ratio = Math.max(originalWidth / maxWidth, originalHeight / maxHeight);
			if (ratio == 0 || ratio == 1) {
			} else {
				opts.inSampleSize = ratio;
			}
			opts.inJustDecodeBounds = false;
			fis = new FileInputStream(new File(path));
			bitmap = BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
			if (null == bitmap) {
				return null;
			}
			float scale = Math.min((float)maxWidth / bitmap.getWidth(), (float)maxHeight / bitmap.getHeight());
			// Scales down to fit, or keeps the size when equal; a bitmap already smaller than the
			// box is not enlarged here.
			if (!(scale > 1.0f)) {
				Matrix scaleMatrix = new Matrix();
				scaleMatrix.postScale(scale, scale);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
			}

			if (null != bitmap) {
				loaded = transformBitmap(bitmap, rotation, maxWidth, maxHeight, crop);
				// The intermediate bitmap is recycled only when transformBitmap returned a
				// different object, so the returned bitmap is never recycled here.
				if (loaded != bitmap) {
					if (null != bitmap) {
						bitmap.recycle();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return loaded;
	}

	/**
	 * Grabs the frame at the stored trim start, or at the beginning when no edit is stored, and
	 * fits it into the box without rotation or crop. Errors are printed and give null.
	 */
	public static Bitmap extractVideoThumbnail(Context context, String path, int eventId, int maxWidth, int maxHeight) {
		MovieEdit edit = loadTrackSummary(context, path, eventId);
		int thumbTimeSec = (null != edit) ? edit.getPlaybackStartPositionOrDefault(0) : 0;


		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap loaded = null;
		Bitmap bitmap = null;
		try {
			retriever.setDataSource(path);
			// getFrameAtTime takes microseconds, so the stored start position is multiplied by
			// 1000. OPTION_CLOSEST_SYNC picks the nearest key frame rather than the exact time.
			bitmap = retriever.getFrameAtTime(thumbTimeSec * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			if (null != bitmap) {
				loaded = transformBitmap(bitmap, 0, maxWidth, maxHeight, false);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if (null != bitmap) {
				bitmap.recycle();
			}
			try {
				// The retriever is released in finally even when extraction throws.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return loaded;
	}

	/**
	 * Shifts the movie's shooting date by the trim start multiplied by ImageSizeReader's playback
	 * rate. Example: a start of 10000 with a rate of 0.5 adds 5000 ms. Returns null when no
	 * shooting date is found, and the unshifted date when no start is stored.
	 */
	public static Date getAdjustedDate(Context context, String path, int eventId){
		Date result = ImageSizeReader.getMovShootingDateByPath(path);
		if (null != result) {
			MovieEdit edit = loadTrackSummary(context, path, eventId);
			if (null != edit) {
				if (null != edit.getPlaybackStartPosition()) {
					float timeCompress = ImageSizeReader.getMovPlaybackRate(path);
					// The product is truncated to int before it is added, and the Date returned by
					// the reader is modified in place.
					result.setTime(result.getTime() + (int) (edit.getPlaybackStartPosition() * timeCompress));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the trimmed length in whole seconds when it is positive and no longer than the
	 * movie, and the full duration otherwise. Example: a 60 s movie trimmed from 5000 to 35000
	 * gives 30000 / 1000 = 30.
	 */
	public static int getTrimmedDurationSeconds(Context context, String path, int eventId) {
		long durationSec = ImageSizeReader.getMovDurationByPath(path);
		// Converts seconds to milliseconds so that a missing end position defaults to the full
		// length on the same scale as the stored positions.
		int duration = (int)durationSec * 1000;
		MovieEdit edit = loadTrackSummary(context, path, eventId);
		int playbackStart = 0;
		int playbackEnd = duration;
		if (null != edit) {
			if (null != edit.getPlaybackStartPosition()) {
				playbackStart = edit.getPlaybackStartPosition();
			}
			if (null != edit.getPlaybackEndPosition()) {
				playbackEnd = edit.getPlaybackEndPosition();
			}
		}
		int select = (playbackEnd - playbackStart) / 1000;
		if (0 < select && select <= (int)durationSec) {
			return select;
		}
		return (int)durationSec;
	}

	/**
	 * Opens a database connection for each lookup and closes it afterwards; returns null when
	 * there is no edit for this path and event id.
	 */
	public static MovieEdit loadTrackSummary(Context context, String path, int eventId) {
		MovieEdit info = null;
		final ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(context).open();
		if (null != db) {
			info = db.getMovieEdit(path, eventId);
			db.close();
		}
		return info;
	}

	/**
	 * Rotates, then scales uniformly so that the source's unrotated width and height fit the box,
	 * enlarging if it is smaller. With crop set, a centered square is cut from the source first.
	 * Example: 400x300 cropped gives sx = 50 and a 300x300 region. Callers compare the result with
	 * the input to decide whether to recycle the input.
	 */
	public static Bitmap transformBitmap(Bitmap bitmap, int rotation, int maxWidth, int maxHeight, boolean crop) {
		if(null == bitmap) return null;
		Matrix matrix = new Matrix();

		matrix.postRotate(rotation);

		float scale = Math.min((float)maxWidth / bitmap.getWidth(), (float)maxHeight / bitmap.getHeight());
		matrix.postScale(scale, scale);

		int sx = 0;
		int sy = 0;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (crop) {
			if (width > height) {
				sx = (width - height) / 2;
				width = height;
			} else {
				sy = (height - width) / 2;
				height = width;
			}
		}

		bitmap = Bitmap.createBitmap(bitmap, sx, sy, width, height, matrix, true);
		return bitmap;
	}

	/**
	 * Expects a sign followed by four digits, hhmm, and returns milliseconds. Example: "+0930"
	 * gives 9 h plus 30 min = 34,200,000, and "-0500" gives -18,000,000. Any other first character
	 * gives 0, but the digits are still parsed, so non-digits throw NumberFormatException and
	 * strings shorter than five characters throw StringIndexOutOfBoundsException.
	 */
	public static int parseTimezoneOffset(final String timezoneString) {
		int tz = 0;
		int tz_h = Integer.parseInt(timezoneString.substring(1,3));
		int tz_m = Integer.parseInt(timezoneString.substring(3,5));
		if (timezoneString.substring(0, 1).equals("+")) {
			tz = (int)(TimeUnit.HOURS.toMillis(tz_h) + TimeUnit.MINUTES.toMillis(tz_m));
		} else if (timezoneString.substring(0, 1).equals("-")) {
			tz = (int)-(TimeUnit.HOURS.toMillis(tz_h) + TimeUnit.MINUTES.toMillis(tz_m));
		}
		return tz;
	}
}
