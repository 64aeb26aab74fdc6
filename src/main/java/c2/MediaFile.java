/*
 * Wraps one media file that lives either as a plain java.io.File, as a content Uri handed in by a
 * caller, or as a MediaStore row under DCIM/OMDS on the primary or a removable volume. The Uri
 * constructor keeps the Uri and derives a parent path and name from it; the path constructors read
 * the SD-card settings and set a plain file only for paths inside the app's files or cache
 * directory. Writes go through openOutputStream and write, which lazily insert a pending
 * MediaStore row and keep its stream in shared fields, so closeStream must follow the last write
 * to close the stream and publish the row. The static helpers turn document and content Uris into
 * filesystem paths, report removable-storage state and free space, and build the OMDS directory
 * paths.
 */
package c2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.caldaro.oishare.OIShareApplication;

import app.util.AppLogger;
import app.util.NodeLookup;
import app.util.SettingsStore;
import app.util.Utilities;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("Duplicates")
public class MediaFile {
    /**
     * Used both as the log tag and as the prefix of the debug messages in getMediaStoreUri and
     * getMimeType.
     */
    private final static String TAG = "r";

    /**
     * The path constructors cast this directly to the application class, so they must be given the
     * application object itself; the Uri constructor does not read settings and has no such need.
     */
    private Context context = null;
    /**
     * Display name used for the MediaStore name lookup, the MIME type and the video check; the
     * path constructors take it from the last segment of the given path.
     */
    private String fileName = null;
    /**
     * When set, every read, write, length and delete goes to this plain file instead of
     * MediaStore; only initFromPath sets it, and only for app-internal paths.
     */
    private File file = null;
    /**
     * Shared by openOutputStream, write, flush and closeStream; it stays open across write calls
     * until closeStream.
     */
    private OutputStream outputStream = null;
    /**
     * Non-null from the creation of a pending MediaStore row until closeStream publishes that row.
     */
    private ContentValues pendingValues = null;
    /**
     * The row inserted by openMediaStoreOutput or found by openMediaStoreInput; getUri returns it
     * before any other Uri.
     */
    private Uri insertedUri = null;
    /**
     * Tree Uri of the SD-card destination; it is parsed from settings only when the SD-card option
     * is on.
     */
    private Uri destinationUri = null;
    /**
     * Chooses the removable volume for the MediaStore collection and for the base directory; only
     * the path constructors can set it to true.
     */
    private boolean useRemovableStorage = false;
    /**
     * The OMDS node below the destination tree, filled in by resolveDocumentFile.
     */
    private DocumentFile documentFile = null;
    private String lastPath = null;
    /**
     * Directory of the source; getMediaStoreUri uses it to detect a removable volume,
     * findMediaStoreUri to match RELATIVE_PATH, and getFile to rebuild the path.
     */
    private String parentPath = null;
    /**
     * Set only by the Uri constructor; when present, exists2, openInputStream and getUri work on
     * it directly.
     */
    private Uri sourceUri = null;

    public static boolean hasUriAccess(Context context, Uri uri) {
        return true;
    }

    /**
     * Checks in order: the plain file, then the caller's Uri (a file scheme is checked on disk,
     * any other by querying for a row), and last a MediaStore lookup by name; the Uri must have a
     * scheme, since it is read without a null check.
     */
    public boolean exists2() {
        if( file != null ) {
            return file.exists();
        }

        if( sourceUri != null ) {
            String scheme = sourceUri.getScheme();
            if( scheme.startsWith("file") ) {
                String path = sourceUri.getPath();
                File file = new File(path);
                return file.exists();
            }
            return uriExists(sourceUri);
        }

        Uri uri = resolveUri();
        return uri != null;
    }

    /**
     * Queries only the _id column and counts rows; a null cursor, which a provider may return when
     * it cannot answer, counts as missing.
     */
    private boolean uriExists(Uri uri) {
        String[] projection = {MediaStore.Video.Media._ID};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if( cursor == null ) return false;
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Leaves file null and useRemovableStorage false, so I/O goes through the Uri itself. When no
     * path resolves, parentPath and fileName stay null; an empty path gives new File(""), whose
     * parent is null and name is empty.
     */
    public MediaFile(Context context, Uri sourceUri) {
        this.context = context;
        this.sourceUri = sourceUri;

        String path = MediaFile.getPathFromUri(context, sourceUri);
        File sourceFile = path != null ? new File(path) : null;
        parentPath = sourceFile==null ? null : sourceFile.getParent();
        fileName = sourceFile==null ? null : sourceFile.getName();
    }

    /**
     * Used by the static OMDS directory helpers, which only need the storage roots, so fileName
     * stays null.
     */
    public MediaFile(Context context) {
        initFromPath(context, null);
    }

    public MediaFile(Context context, String existingFileName) {
        initFromPath(context, existingFileName);
    }

    /**
     * Splits the path into parentPath and fileName, reads the SD-card settings, then chooses
     * between a plain internal file and the destination tree.
     */
    private void initFromPath(Context context, String existingFileName) {
        this.context = context;
        String dcimPath = null;
        File existingFile;
        if( existingFileName != null ) {
            existingFile = new File(existingFileName);
            String filesPath = context.getFilesDir().getAbsolutePath();
            String cachePath = context.getCacheDir().getAbsolutePath();
            // Only a path under the app's private files or cache directory counts as internal, for
            // example "<filesDir>/a.jpg" gives dcimPath "<filesDir>" and file "<filesDir>/a.jpg";
            // any other path, such as one under DCIM, leaves file null and goes through
            // MediaStore.
            boolean isInternalData = existingFileName.startsWith( filesPath )
                    || existingFileName.startsWith( cachePath );
            dcimPath = isInternalData ? existingFile.getParent() : null;

            MediaFile.getDefaultOmdsDirectory(context);
        } else {
            existingFile = null;
        }

        parentPath = existingFile==null ? null : existingFile.getParent();
        fileName = existingFile==null ? null : existingFile.getName();

        SettingsStore settingsStore = ( (OIShareApplication) context ).getPreferences();
        String destination = null;
        // The destination is read only when the SD-card setting is on, so with it off
        // destinationUri stays null even if a destination was stored earlier.
        boolean useRemovableStorage = settingsStore.getBoolean("settings.imgTransUseSd");
        if( useRemovableStorage ) {
            destination = settingsStore.getString("settings.imgTransDest");
        }

        this.fileName = fileName;
        this.useRemovableStorage = useRemovableStorage;
        // A destination that Utilities.isEmpty reports empty leaves destinationUri null, so
        // resolveDocumentFile is not reached.
        this.destinationUri = Utilities.isEmpty(destination) ? null : Uri.parse(destination);
        // An internal file takes precedence over the destination tree; the tree is looked up only
        // when no plain file was chosen.
        if( dcimPath != null ) {
            this.file = new File( dcimPath + "/" + fileName );
        } else if( destinationUri != null ) {
            resolveDocumentFile();
        }
    }

    /**
     * Looks up the "/OMDS" node below the destination tree with NodeLookup.findByPath and keeps it
     * in documentFile; the early returns leave documentFile null for plain files and when no
     * destination is set.
     */
    private void resolveDocumentFile() {
        if( file != null ) return;
        if( destinationUri == null ) return;
        Context applicationContext = context.getApplicationContext();
        DocumentFile destinationFile = DocumentFile.fromTreeUri(applicationContext, destinationUri);
        this.documentFile = NodeLookup.findByPath(destinationFile, "/OMDS");
    }

    public static boolean isRemovableStorageAvailable(Context appCtx) {
        return MediaFile.queryRemovableStorage(appCtx);
    }

    /**
     * Same check as isRemovableStorageAvailable, returned boxed.
     */
    public static Boolean isSdCardAvailable(Context appCtx) {
        return checkRemovableStorage(appCtx);
    }

    /**
     * Scans the persisted grants for one whose Uri string equals uriString exactly, so a
     * differently encoded form of the same tree does not match. The matched tree gives true only
     * if it exists and is both readable and writable; a missing tree stops the scan with false,
     * and any exception also ends in false.
     */
    public static boolean hasPersistedUriPermission(Context context, String uriString) {
        ContentResolver contentResolver = context.getContentResolver();

        try {
            List<UriPermission> persistedUriPermissions = contentResolver.getPersistedUriPermissions();
            for( UriPermission uriPermission : persistedUriPermissions ) {
                if( uriPermission.getUri() == null ) continue;
                if( Utilities.isEmpty( uriPermission.getUri().toString() ) ) continue;

                if( !uriPermission.getUri().toString().equals(uriString) ) continue;
                Uri parse = Uri.parse(uriString);
                DocumentFile source = DocumentFile.fromTreeUri(context, parse);
                if( !source.exists() ) break;
                return source.canRead() && source.canWrite();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean checkRemovableStorage(Context context) {
        return queryRemovableStorage(context);
    }

    /**
     * Only removable app-specific external directories are checked, and null entries for
     * unavailable volumes are skipped. Each one overwrites retval, so the last removable directory
     * decides: with two, the first readable and the second not, the result is false.
     */
    public static boolean queryRemovableStorage(Context context) {
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
        boolean retval = false;
        for( File dir : externalFilesDirs ) {
            if( dir == null || !Environment.isExternalStorageRemovable(dir) ) continue;
            retval = dir.canRead();
        }
        return retval;
    }

    /**
     * Builds a throwaway instance so the settings choose the volume, then appends DCIM/OMDS unless
     * the base already holds "/OMDS"; a base of "/storage/emulated/0/" gives
     * "/storage/emulated/0/DCIM/OMDS".
     */
    public static String getDefaultOmdsDirectory(Context context) {
        MediaFile mediaFile = new MediaFile(context);
        String baseDirectory = mediaFile.getBaseDirectory();
        String fullPath = !baseDirectory.contains("/OMDS")
                ? baseDirectory + Environment.DIRECTORY_DCIM + "/OMDS"
                : baseDirectory;
        return fullPath;
    }

    /**
     * Same as getDefaultOmdsDirectory but always on the non-removable volume, whatever the
     * settings say.
     */
    public static String getInternalOmdsDirectory(Context context) {
        MediaFile mediaFile = new MediaFile(context);
        String baseDirectory = mediaFile.getBaseDirectoryFor(false);
        String fullPath = !baseDirectory.contains("/OMDS")
                ? baseDirectory + Environment.DIRECTORY_DCIM + "/OMDS"
                : baseDirectory;
        return fullPath;
    }

    /**
     * Same as getDefaultOmdsDirectory but asks for the removable volume; getStorageRoot falls back
     * to the first external directory when no removable one exists.
     */
    public static String getRemovableOmdsDirectory(Context context) {
        MediaFile mediaFile = new MediaFile(context);
        String baseDirectory = mediaFile.getBaseDirectoryFor(true);
        String fullPath = !baseDirectory.contains("/OMDS")
                ? baseDirectory + Environment.DIRECTORY_DCIM + "/OMDS"
                : baseDirectory;
        return fullPath;
    }

    /**
     * Takes the extension that MimeTypeMap finds in the absolute path and lower-cases it; only
     * "mov" and "mp4" count as video, and every other or empty extension selects the image
     * collection.
     */
    private boolean isVideoFile() {
        if( Utilities.isEmpty(fileName) ) return false;
        File file = new File(fileName);
        String extension = file.getAbsolutePath();
        extension = MimeTypeMap.getFileExtensionFromUrl(extension);
        extension = extension.toLowerCase(Locale.US);
        return extension.equals("mov") || extension.equals("mp4");
    }

    /**
     * Picks the MediaStore volume and then the image or video collection on it; returns null when
     * no volume of the wanted kind exists.
     */
    private Uri getMediaStoreUri() {
        boolean isSdStorage = useRemovableStorage;

        if( parentPath != null ) // check given path if it exists
        {
            // A parentPath on a removable volume overrides the setting. The mount root is the app
            // directory cut before "android/data", for example
            // "/storage/1234-ABCD/Android/data/pkg/files" gives "/storage/1234-ABCD/", and a
            // parentPath of "/storage/1234-ABCD/DCIM/OMDS" contains it.
            File[] externalCacheDirs = ContextCompat.getExternalFilesDirs(context, null);
            for( File cacheDir : externalCacheDirs ) {
                if( cacheDir == null || !Environment.isExternalStorageRemovable(cacheDir) ) continue;
                String absolutePath = cacheDir.getAbsolutePath();
                String mountPath = absolutePath.substring(0, absolutePath.toLowerCase().indexOf("android/data"));
                if( parentPath.contains(mountPath) ) {
                    isSdStorage = true;
                    break;
                }
            }
        }

        // For SD storage the first volume name other than "external_primary" is taken, otherwise
        // exactly "external_primary"; with several removable volumes the set's iteration order
        // decides, and no match leaves volumeName null.
        Set<String> externalVolumeNames = MediaStore.getExternalVolumeNames(context);
        String volumeName = null;
        Iterator<String> it = externalVolumeNames.iterator();
        while( true ) {
            if( !it.hasNext() ) {
                volumeName = null;
                break;
            }
            volumeName = it.next();
            AppLogger.debugIfLoggable(TAG, TAG + ".saveMediaStore volumeName=" + volumeName);
            if( isSdStorage ) {
                if( volumeName == null || volumeName.equals("external_primary") ) {
                    continue;
                }
            } else {
                if( volumeName == null || !volumeName.equals("external_primary") ) {
                    continue;
                }
            }
            break;
        }
        if( volumeName == null ) {
            return null;
        }

        // The collection has to match the file type, because the IS_PENDING and query columns are
        // used on it.
        Uri collection;
        if( isVideoFile() ) {
            collection = MediaStore.Video.Media.getContentUri(volumeName);
        } else {
            collection = MediaStore.Images.Media.getContentUri(volumeName);
        }
        return collection;
    }

    /**
     * The extension is taken the same way as in isVideoFile; an unknown extension gives a null
     * MIME type, which openMediaStoreOutput then stores as is.
     */
    private String getMimeType() {
        String extension = MimeTypeMap.getFileExtensionFromUrl(new File(fileName).getAbsolutePath());
        extension = extension.toLowerCase();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String result = mimeTypeMap.getMimeTypeFromExtension(extension);
        AppLogger.debugIfLoggable(TAG, TAG + ".getMimeType=" + result);
        return result;
    }

    /**
     * Closes the stream, then for a MediaStore row sets IS_PENDING to 0 so the file becomes
     * visible to others. A second call does nothing, because both the stream and pendingValues are
     * set to null.
     */
    public void closeStream() throws IOException {
        if( outputStream != null ) {
            outputStream.close();
            outputStream = null;
        }
        // The insert values are cleared so the update changes only IS_PENDING and leaves the name,
        // path and type as inserted; with no inserted row the update is skipped and only the
        // values are dropped.
        if( file == null && pendingValues != null ) {
            pendingValues.clear();

            if( isVideoFile() ) pendingValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            else pendingValues.put(MediaStore.Images.Media.IS_PENDING, 0);

            // now write values to update the file
            if( insertedUri != null ) {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.update(insertedUri, pendingValues, null, null);
                insertedUri = null;
            }

            pendingValues = null;
        }
    }

    /**
     * With excludeNonTemp set, only names that start with "_" or end in ".tmp" are deleted:
     * "_abc.jpg" is removed, while "abc.jpg" is kept and false is returned. A file that does not
     * exist also returns false.
     */
    public boolean deleteFile(boolean excludeNonTemp) {
        if( !exists2() ) return false;
        if( file != null ) {
            if( !excludeNonTemp || file.getName().startsWith("_") || file.getName().endsWith(".tmp") ) {
                return file.delete();
            }
            return false;
        }

        // For MediaStore the row is found again by name and folder and deleted through the
        // resolver; the result is true only if at least one row went away.
        Uri uri = resolveUri();
        if( uri != null ) {
            if( !excludeNonTemp || fileName.startsWith("_") || fileName.endsWith(".tmp") ) {
                ContentResolver resolver = context.getContentResolver();
                insertedUri = null; // the row is gone: getUri finds the name's row again (one written anew)
                return resolver.delete(uri, null, null) > 0;
            }
            return false;
        }

        return false;
    }

    /**
     * A plain file is created if missing and opened once; later calls return the same cached
     * stream, so successive writes append. An IOException leaves the stream null and is only
     * printed.
     */
    public OutputStream openOutputStream() {
        if( file == null ) {
            return openMediaStoreOutput();
        } else {
            if( outputStream == null ) {
                try {
                    if( !file.exists() ) file.createNewFile();
                    outputStream = new FileOutputStream(file);
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            return outputStream;
        }
    }

    /**
     * The source is chosen in order: plain file, caller's Uri, then MediaStore by name. Each call
     * opens a new stream that the caller must close; failures are printed and give null.
     */
    public InputStream openInputStream() {
        if( file != null ) {
            try {
                return new FileInputStream(file);
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if( sourceUri != null ) {
            ContentResolver contentResolver = context.getContentResolver();
            try {
                return contentResolver.openInputStream(sourceUri);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            return openMediaStoreInput();
        }
        return null;
    }

    /**
     * Records the found row in insertedUri as a side effect, so getUri returns it afterwards; when
     * no row matches, it falls back to reading the path from getFile.
     */
    public InputStream openMediaStoreInput() {
        insertedUri = findMediaStoreUri();
        if( insertedUri != null ) {
            ContentResolver contentResolver = context.getContentResolver();
            try {
                return contentResolver.openInputStream(insertedUri);
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                return new FileInputStream(getFile());
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reuses the stream kept by write; otherwise it inserts a pending row in DCIM/OMDS and opens
     * its output.
     */
    private OutputStream openMediaStoreOutput() {
        // the opened stream is kept by write()
        OutputStream stream = outputStream;
        if( stream == null ) {
            // mime type
            String mime = getMimeType();

            // media path
            String collectionPath = Environment.DIRECTORY_DCIM + "/OMDS";

            // start storage preparations
            ContentValues values = new ContentValues();
            // Stored before the insert so closeStream can publish the row later; if no row is
            // inserted, insertedUri stays null and closeStream skips the update.
            pendingValues = values;

            // set specific values
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);

            // RELATIVE_PATH is always DCIM/OMDS, so every MediaStore write lands there whatever
            // parentPath holds.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, collectionPath);
            // IS_PENDING 1 keeps the half-written row hidden from other apps until closeStream
            // clears it.
            if( isVideoFile() ) values.put(MediaStore.Video.Media.IS_PENDING, 1);
            else values.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver contentResolver = context.getContentResolver();

            // media target collection
            Uri collection = getMediaStoreUri();
            // Without a matching volume nothing is inserted and null is returned, so write reports
            // false.
            if( collection == null ) return null;

            // insert content, request update uri
            insertedUri = contentResolver.insert(collection, values);

            // open output
            if( insertedUri != null ) {
                try {
                    stream = contentResolver.openOutputStream(insertedUri);

                    // if stream cannot be opened, delete file
                    if( stream == null && insertedUri != null ) {
                        contentResolver.delete(insertedUri, null, null);
                        insertedUri = null;
                    }
                } catch(FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return stream;
    }

    /**
     * The first call inserts the row or opens the file; the stream is kept in outputStream so
     * later calls append to it. An IOException returns false and leaves the stream open.
     */
    public boolean write(byte[] data, int offset, int len) {
        OutputStream stream = openOutputStream();
        if( stream != null ) {
            try {
                outputStream = stream;
                stream.write(data, offset, len);
                return true;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Does nothing before the first write, since no stream exists yet.
     */
    public void flush() throws IOException {
        if( outputStream != null ) outputStream.flush();
    }

    /**
     * Gets or creates the output, closes it, and then deletes the target whatever its name. It
     * returns true whenever a stream was obtained, even if closing failed.
     */
    public boolean finish() {
        OutputStream stream = openOutputStream();
        if( stream != null ) {
            try {
                closeStream();
                deleteFile(false);
            } catch(IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * A plain file reports its length; otherwise the SIZE column of the first row of the matched
     * Uri is returned, and 0 when there is no row or no Uri.
     */
    public long getLength() {
        if( file != null ) {
            return file.length();
        } else {
            Uri uri = resolveUri();
            if( uri == null ) return 0;

            String[] projection = new String[] { MediaStore.Images.Media.SIZE };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);
            if( cursor != null && cursor.moveToFirst() ) {
                long retval = cursor.getLong(0);
                cursor.close();
                return retval;
            }
            if( cursor != null ) cursor.close();
        }
        return 0;
    }

    /**
     * A plain file is mapped by Utilities.getUri; otherwise the row is looked up by name and
     * folder.
     */
    private Uri resolveUri() {
        if( file != null ) {
            return Utilities.getUri(context, file);
        }

        return findMediaStoreUri();
    }

    /**
     * Lists rows of the chosen collection whose DISPLAY_NAME matches fileName and returns the
     * first one whose folder fits; any exception is printed and gives null.
     */
    private Uri findMediaStoreUri() {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;
        Uri result = null;
        try {
            String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH };
            // fileName is used as a LIKE pattern, so "_" and "%" in it act as wildcards;
            // "_abc.jpg" also matches "xabc.jpg".
            String selection = MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?";
            String[] selectionArgs = new String[] { fileName };
            String order = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
            Uri collection = getMediaStoreUri();
            if( collection == null ) return null;
            cursor = resolver.query(collection, projection, selection, selectionArgs, order);
            if( cursor != null ) {
                if( cursor.moveToFirst() ) {
                    Loop:
                    while( true ) {
                        String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH));
                        if( path.endsWith("/") ) {
                            path = path.substring(0, path.length() - 1);
                        }
                        String dcimPath = Environment.DIRECTORY_DCIM + "/OMDS";
                        // A row fits when its RELATIVE_PATH, without the trailing slash, is a
                        // substring of parentPath or of "DCIM/OMDS": "DCIM/OMDS/" becomes
                        // "DCIM/OMDS", which "/storage/emulated/0/DCIM/OMDS" contains. The first
                        // fitting row in descending name order wins.
                        String folderName = parentPath != null ? parentPath : dcimPath;
                        if( folderName.contains(path) ) {
                            result = Uri.withAppendedPath(collection, id);
                            break;
                        } else {
                            if( !cursor.moveToNext() ) break;
                            continue Loop;
                        }
                    }
                }
            }
        } catch(Exception ignore) {
            ignore.printStackTrace();
        } finally {
            if( cursor != null ) cursor.close();
        }

        return result;
    }

    /**
     * For a plain file this is a rename, which returns false when, for example, the target is on
     * another file system. Otherwise the bytes are streamed into destFile and, when every write
     * succeeds, this source is deleted, so the call moves the file. The result is that of the delete.
     */
    public boolean copyTo(MediaFile destFile) {
        boolean retval = false;
        if( file != null ) {
            // The rename target is destFile.getFile(), the path that destFile reports even when it
            // would write through MediaStore.
            File dest = destFile.getFile();
            retval = file.renameTo(dest);
        } else {
            // A null stream makes the read throw a NullPointerException, which is caught, so
            // nothing is copied and false is returned.
            InputStream in = openInputStream();
            // Copies in chunks of 0xa000 = 40960 bytes.
            byte[] buf = new byte[0xa000];
            boolean complete = true;
            try {
                int len;
                while( true ) {
                    len = in.read(buf);
                    if( len == -1 )
                        break;
                    // A failed write ends the copy and the source is kept.
                    if( destFile.write(buf, 0, len) == false ) {
                        complete = false;
                        break;
                    }
                }
                // The source is deleted whatever its name (excludeNonTemp false), and only after
                // every chunk was written.
                retval = complete && deleteFile(false);
            } catch(IOException e) {
                e.printStackTrace();
            } catch(NullPointerException e) {
                e.printStackTrace();
            } finally {
                try {
                    if( in != null ) in.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
                try {
                    // These run even after a failed copy, so the destination stream is always
                    // closed and a pending destination row is published.
                    destFile.flush();
                } catch(IOException e) {
                    e.printStackTrace();
                }
                try {
                    destFile.closeStream();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }

    /**
     * For a Uri-based instance the resolved folder and name are joined. Otherwise the plain file
     * is returned, or base + DCIM/OMDS/name: base "/storage/emulated/0/" and "a.jpg" give
     * "/storage/emulated/0/DCIM/OMDS/a.jpg".
     */
    public File getFile() {
        if( sourceUri != null && parentPath != null && fileName != null ) {
            return new File( parentPath + "/" + fileName );
        }
        String baseDirectory = getBaseDirectory();
        return file != null ? file : new File(baseDirectory + Environment.DIRECTORY_DCIM + "/OMDS/" + fileName);
    }

    /**
     * @return null if error, empty string if path could not be found
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Document Uris: external-storage ids are mapped to volume paths, and download and media
        // ids to the DATA column of the matching row.
        if( DocumentsContract.isDocumentUri(context, uri) ) {
            if( isExternalStorageDocument(uri) ) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The id has the form "<volume>:<relative path>"; "primary:DCIM/OMDS" gives
                // "<external storage dir>/DCIM/OMDS", and any other volume is resolved by UUID.
                final String[] split = docId.split(":");
                final String type = split[0];
                if( "primary".equalsIgnoreCase(type) ) {
                    return Environment.getExternalStorageDirectory() + "/" + ( split.length > 1 ? split[1] : "" );
                }
                return MediaFile.getVolumePathFromDocumentId(context, uri);
            } else if( isDownloadsDocument(uri) ) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A document id that is not numeric gives no path.
                final long numericId;
                try {
                    numericId = Long.parseLong(id);
                } catch(NumberFormatException e) {
                    return null;
                }
                // The numeric download id is appended to the public downloads content Uri, and
                // that row's DATA column gives the path.
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse(MediaFile.content_downloads_public_downloads), numericId);
                return queryDataColumn(context, contentUri, null, null);
            } else if( isMediaDocument(uri) ) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // "image:42" becomes a query on the images collection with _id=42; a type other
                // than image, video or audio leaves contentUri null.
                final String type = split[0];
                Uri contentUri = null;
                if( "image".equalsIgnoreCase(type) ) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if( "video".equalsIgnoreCase(type) ) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if( "audio".equalsIgnoreCase(type) ) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { split[1] };
                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if( uri != null ) {
            if( isExternalStorageDocument(uri) ) {
                String docTreeId = null;
                try {
                    docTreeId = DocumentsContract.getTreeDocumentId(uri);
                } catch(Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // An empty tree id yields null instead of a path.
                if( Utilities.isEmpty(docTreeId) ) return null;
                final String[] split = docTreeId.split(":");
                final String type = split[0];
                if( "primary".equalsIgnoreCase(type) ) {
                    return Environment.getExternalStorageDirectory() + "/" + ( split.length > 1 ? split[1] : "" );
                }
                return MediaFile.getVolumePathFromTree(context, uri);
            } else if( isDownloadsDocument(uri) ) {
                final String id;
                try {
                    id = DocumentsContract.getDocumentId(uri);
                } catch(Exception e) {
                    e.printStackTrace();
                    return null;
                }
                if( Utilities.isEmpty(id) ) return null;
                final long numericId;
                try {
                    numericId = Long.parseLong(id);
                } catch(NumberFormatException e) {
                    return null;
                }
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse(MediaFile.content_downloads_public_downloads), numericId);
                return queryDataColumn(context, contentUri, null, null);
            } else if( isMediaDocument(uri) ) {
                final String docId;
                try {
                    docId = DocumentsContract.getDocumentId(uri);
                } catch(Exception e) {
                    e.printStackTrace();
                    return null;
                }
                if( Utilities.isEmpty(docId) ) return null;
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUri = null;
                if( "image".equalsIgnoreCase(type) ) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if( "video".equalsIgnoreCase(type) ) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if( "audio".equalsIgnoreCase(type) ) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { split[1] };
                return queryDataColumn(context, contentUri, selection, selectionArgs);
            } else if( uri != null && MediaFile.isOmdsFileProviderUri(uri) ) {
                // Paths under "/inner_files/" are mapped into the app's files directory keeping
                // only the last name, so "/inner_files/sub/a.jpg" gives "<filesDir>/a.jpg"; other
                // provider paths are returned unchanged.
                String path = uri.getPath();
                if( path.startsWith("/inner_files/") ) {
                    File pathFile = new File(path);
                    String filename = pathFile.getName();
                    path = context.getFilesDir().getAbsolutePath() + "/" + filename;
                }
                return path;
            } else if( uri != null && isGenericUri(uri) ) {
                return uri.getPath();
            } else if( "content".equalsIgnoreCase( uri.getScheme() ) ) {
                return queryDataColumn(context, uri, null, null);
            }
        } else {
            if( "content".equalsIgnoreCase( uri.getScheme() ) ) {
                if( isGooglePhotosUri(uri) ) {
                    return uri.getLastPathSegment();
                }
                return queryDataColumn(context, uri, null, null);
            } else if( "file".equalsIgnoreCase( uri.getScheme() ) ) {
                return uri.getPath();
            }
        }

        return null;
    }

    /**
     * A plain file lists its own entries; otherwise the OMDS folder on the chosen volume is
     * listed, and a folder that is not a directory gives null.
     */
    public String[] list2() {
        return file != null ? file.list() : listDefaultFiles();
    }

    public String getName2() {
        return fileName;
    }

    /**
     * The authority is compared, ignoring case, with the constants at the end of the class; a null
     * authority never matches.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return MediaFile.content_external_documents_host.equalsIgnoreCase( uri.getAuthority() );
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return MediaFile.content_downloads_docs_host.equalsIgnoreCase( uri.getAuthority() );
    }

    private static boolean isMediaDocument(Uri uri) {
        return MediaFile.content_media_docs_host.equalsIgnoreCase( uri.getAuthority() );
    }

    /**
     * Matches the app's own FileProvider authority, whose Uri paths getPathFromUri maps back to
     * files.
     */
    private static boolean isOmdsFileProviderUri(Uri uri) {
        return "com.caldaro.oishare.fileprovider".equalsIgnoreCase( uri.getAuthority() );
    }

    /**
     * Uris from the photos provider authority carry the file path as their last segment, which
     * getPathFromUri returns without a query.
     */
    private static boolean isGooglePhotosUri(Uri uri) {
        return MediaFile.content_google_photos_provider_host.equalsIgnoreCase( uri.getAuthority() );
    }

    /**
     * Only the file scheme counts as generic, so getPathFromUri uses the Uri path as a filesystem
     * path.
     */
    private static boolean isGenericUri(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme);
    }

    /**
     * Returns the DATA column of the first row, or null when there are no rows; the cursor is
     * always closed, and query errors reach the caller because nothing is caught here.
     */
    private static String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        final String[] projection = { column };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection,
                    selectionArgs, null);
            if( cursor != null && cursor.moveToFirst() ) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if( cursor != null )
                cursor.close();
        }
        return null;
    }

    /**
     * Lists DCIM/OMDS below the storage root chosen by the setting.
     */
    private String[] listDefaultFiles() {
        String baseDirectory = getStoragePath2(useRemovableStorage);
        String fullPath = baseDirectory + Environment.DIRECTORY_DCIM + "/OMDS";
        File dir = new File(fullPath);
        return dir.list();
    }

    /**
     * The part before ":" is compared with the UUID of each removable volume. On Android R and
     * later the path is the volume directory plus the last id part, so "1234-ABCD:DCIM/OMDS" gives
     * "/storage/1234-ABCD/DCIM/OMDS". With no match, no second part or a failed lookup, the result
     * is "".
     */
    private static String getVolumePathFromDocumentId(Context context, Uri uri) {
        String documentId = DocumentsContract.getDocumentId(uri);
        final String[] documentSplit = documentId.split(":");
        if( documentSplit == null ) return null;

        String resultPath = "";
        final String padoDirectoryName = documentSplit[0];

        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            Iterator<StorageVolume> it = storageVolumes.iterator();
            while( it.hasNext() ) {
                StorageVolume volume = it.next();
                String volumeUuid = volume.getUuid();
                if( !volume.isRemovable() ) continue;
                if( volumeUuid == null || !volumeUuid.equalsIgnoreCase(padoDirectoryName) ) continue;
                boolean isRPlus = Build.VERSION_CODES.R <= Build.VERSION.SDK_INT;
                if( isRPlus ) {
                    if( 1 < documentSplit.length ) {
                        resultPath = volume.getDirectory().getAbsolutePath();
                        resultPath = resultPath + "/" + documentSplit[documentSplit.length-1];
                    }
                    break;
                }

                // Before R the volume path is read through the non-public getPath method by
                // reflection; any failure is caught and leaves "".
                Method getPathMethod = volume.getClass().getDeclaredMethod("getPath");

                if( 1 < documentSplit.length ) {
                    resultPath = getPathMethod.invoke(volume) + "/" + documentSplit[documentSplit.length-1];
                }
                break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return resultPath;
    }

    /**
     * Same volume lookup as getVolumePathFromDocumentId but from the tree id; before R a tree id
     * with no ":" part still returns the bare volume root instead of "".
     */
    private static String getVolumePathFromTree(Context context, Uri uri) {
        String treeId = DocumentsContract.getTreeDocumentId(uri);
        final String[] treeSplit = treeId.split(":");
        if( treeSplit == null ) return null;

        String resultPath = "";
        final String padoDirectoryName = treeSplit[0];

        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            Iterator<StorageVolume> it = storageVolumes.iterator();
            while( it.hasNext() ) {
                StorageVolume volume = it.next();
                String volumeUuid = volume.getUuid();
                if( !volume.isRemovable() ) continue;
                if( volumeUuid == null || !volumeUuid.equalsIgnoreCase(padoDirectoryName) ) continue;
                boolean isRPlus = Build.VERSION_CODES.R <= Build.VERSION.SDK_INT;
                if( isRPlus ) {
                    if( 1 < treeSplit.length ) {
                        resultPath = volume.getDirectory().getAbsolutePath();
                        resultPath = resultPath + "/" + treeSplit[treeSplit.length-1];
                    }
                    break;
                }
                Method getPathMethod = volume.getClass().getDeclaredMethod("getPath");
                resultPath = (String) getPathMethod.invoke(volume);

                if( 1 < treeSplit.length ) {
                    resultPath = resultPath + "/" + treeSplit[treeSplit.length-1];
                }
                break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return resultPath;
    }

    /**
     * Uses the volume chosen by the setting.
     */
    private String getBaseDirectory() {
        return getBaseDirectoryFor(useRemovableStorage);
    }

    /**
     * Content Uris give the DISPLAY_NAME of the first row, file Uris their last path segment, and
     * other schemes null.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String result = null;
        if (uri == null) return null;

        String scheme = uri.getScheme();
        switch(scheme) {
            case "content":
                String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                        result = cursor.getString(index);
                    }
                    cursor.close();
                }
                break;
            case "file":
                result = new File(uri.getPath()).getName();
                break;
        }
        return result;
    }

    /**
     * Measures the first removable, or for internal storage the first non-removable, external app
     * directory; internal falls back to the first directory. Free bytes are blocks times block
     * size, so 1000 blocks of 4096 give 4096000.
     */
    public static long getAvailableSpace(Context context, boolean isSdStorage) {
        String path = null;
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        for( File externalCacheDir : externalFilesDirs ) {
            if( isSdStorage ) {
                if( Environment.isExternalStorageRemovable(externalCacheDir) ) {
                    path = externalCacheDir.getAbsolutePath();
                    break;
                }
            } else {
                if( !Environment.isExternalStorageRemovable(externalCacheDir) ) {
                    path = externalCacheDir.getAbsolutePath();
                    break;
                }
            }
        }
        // There is no fallback for SD storage, so with no card path stays null and the size is 0.
        if( path == null && externalFilesDirs.length > 0 && !isSdStorage ) {
            File externalCacheDir = externalFilesDirs[0];
            path = externalCacheDir.getAbsolutePath();
        }
        StatFs statFs = null;
        long blocks = 0;
        long size = 0;
        if( path != null ) {
            statFs = new StatFs(path);
            blocks = statFs.getAvailableBlocksLong();
            size = statFs.getBlockSizeLong();
        }

        // A zero result for SD storage becomes -1 when no readable card exists, which tells a
        // missing card apart from a full one.
        if( 0 == size * blocks && isSdStorage ) {
            boolean sdCardAvailable = MediaFile.isSdCardAvailable(context);
            if( sdCardAvailable == false ) {
                return -1;
            }
        }

        return size * blocks;
    }

    /**
     * A plain file's own folder takes precedence over the volume choice.
     */
    public String getBaseDirectoryFor(boolean removable) {
        return file != null ? file.getParent() : getStorageRoot(removable);
    }

    /**
     * The root is the app directory cut before "android/data", so
     * "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0/". When no directory
     * of the wanted kind exists, the first directory is used, so asking for SD without a card
     * gives the primary root.
     */
    private String getStorageRoot(boolean isSdStorage) {
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
        String path = null;
        File sourceParent = this.file == null ? null : this.file;
        if( sourceParent == null ) {
            for( File cacheDir : externalFilesDirs ) {
                if( isSdStorage ) {
                    if( Environment.isExternalStorageRemovable(cacheDir) ) {
                        path = cacheDir.getAbsolutePath();
                        break;
                    }
                } else {
                    if( !Environment.isExternalStorageRemovable(cacheDir) ) {
                        path = cacheDir.getAbsolutePath();
                        break;
                    }
                }
            }
            if( path == null && externalFilesDirs.length > 0 ) {
                File cacheDir = externalFilesDirs[0];
                path = cacheDir.getAbsolutePath();
            }
            if( path == null ) {
                return null;
            }
            return path.substring(0, path.toLowerCase().indexOf("android/data"));
        }
        return sourceParent.getParent();
    }

    /**
     * Same volume choice and cut as getStorageRoot; listDefaultFiles uses it.
     */
    private String getStoragePath2(boolean isSdStorage) {
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
        String path = null;
        File sourceParent = this.file;
        if( sourceParent == null ) {
            for( File cacheDir : externalFilesDirs ) {
                if( isSdStorage ) {
                    if( Environment.isExternalStorageRemovable(cacheDir) ) {
                        path = cacheDir.getAbsolutePath();
                        break;
                    }
                } else {
                    if( !Environment.isExternalStorageRemovable(cacheDir) ) {
                        path = cacheDir.getAbsolutePath();
                        break;
                    }
                }
            }
            if( path == null && externalFilesDirs.length > 0 ) {
                File cacheDir = externalFilesDirs[0];
                path = cacheDir.getAbsolutePath();
            }
            if( path == null ) {
                return null;
            }
            return path.substring(0, path.toLowerCase().indexOf("android/data"));
        }
        return sourceParent.getParent();
    }

    /**
     * The row touched by this instance comes first, then the caller's Uri, then a fresh lookup.
     */
    public Uri getUri() {
        if( insertedUri != null ) return insertedUri;
        if( sourceUri != null ) return sourceUri;
        return resolveUri();
    }

    public String getFileName() {
        return fileName;
    }

    public boolean delete(boolean excludeNonTemp) {
        return deleteFile(excludeNonTemp);
    }

    public static boolean hasSdCard(Context appCtx) {
        return isSdCardAvailable(appCtx);
    }

    public static boolean canAccessDest(Context context, String uriString) {
        return hasPersistedUriPermission(context, uriString);
    }

    /**
     * A removable volume counts as mounted when it is readable (read-only included).
     */
    public static boolean isSdCardMounted(Context context) {
        for( File dir : ContextCompat.getExternalFilesDirs(context, null) ) {
            if( dir == null || !Environment.isExternalStorageRemovable(dir) ) continue;
            String state = Environment.getExternalStorageState(dir);
            if( Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) return true;
        }
        return false;
    }

    /**
     * True when a removable volume is mounted read-write.
     */
    public static boolean isSdCardAccessible(Context context) {
        for( File dir : ContextCompat.getExternalFilesDirs(context, null) ) {
            if( dir == null || !Environment.isExternalStorageRemovable(dir) ) continue;
            if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)) ) return true;
        }
        return false;
    }

    /**
     * Writable means mounted read-write, the same test as isSdCardAccessible.
     */
    public static boolean isSdCardWritable(Context context) {
        return isSdCardAccessible(context);
    }

    /**
     * True when the SD-card setting is on and the stored destination tree still has read and
     * write permission.
     */
    public static Boolean isSdCardUsable(Context context) {
        // Goes through getApplicationContext, so any context works here, unlike the path
        // constructors.
        SettingsStore settingsStore = ( (OIShareApplication) context.getApplicationContext() ).getPreferences();
        if( !settingsStore.getBoolean("settings.imgTransUseSd") ) return false;
        String destination = settingsStore.getString("settings.imgTransDest");
        if( Utilities.isEmpty(destination) ) return false;
        return hasPersistedUriPermission(context, destination);
    }

    /**
     * A chosen document tree is a valid destination when it lies on a removable volume (its tree id
     * starts with that volume's UUID).
     */
    public static boolean isValidDestinationUri(Context context, Uri uri) {
        if( uri == null || !DocumentsContract.isTreeUri(uri) ) return false;
        String treeId = DocumentsContract.getTreeDocumentId(uri);
        // The part of the tree id before ":" must equal a removable volume's UUID;
        // "1234-ABCD:DCIM" checks "1234-ABCD", and a "primary:..." tree matches no removable
        // volume.
        String volumeId = treeId.split(":")[0];
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for( StorageVolume volume : storageManager.getStorageVolumes() ) {
            if( volume.isRemovable() && volume.getUuid() != null && volume.getUuid().equalsIgnoreCase(volumeId) ) return true;
        }
        return false;
    }

    public static boolean isSdCardUri(Context context, Uri uri) {
        return isValidDestinationUri(context, uri);
    }

    /**
     * Authorities and the downloads base Uri that getPathFromUri and the is...Uri helpers compare
     * against.
     */
    private static final String content_downloads_public_downloads = "content://downloads/public_downloads";
    private static final String content_external_documents_host = "com.android.externalstorage.documents";
    private static final String content_downloads_docs_host = "com.android.providers.downloads.documents";
    private static final String content_media_docs_host = "com.android.providers.media.documents";
    private static final String content_google_photos_provider_host = "com.google.android.apps.photos.content";
}
