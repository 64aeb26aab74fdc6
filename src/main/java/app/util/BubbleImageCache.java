/*
 * Caches images for a position-indexed list in two tiers. cacheBitmap first writes the raw image
 * bytes to an app-private file named after the position. It then decodes, rotates and optionally
 * square-crops them, and stores the result in an in-memory cache under the same position.
 * diskCacheFiles lists the file names this instance has written, and hasDiskCache and getDiskCache
 * go by that list rather than the file system. removeCache closes the gap left by a removed
 * position by moving later entries down in both tiers, and clearAllCache deletes every listed
 * file.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 吹き出し画像のキャッシャーを管理するクラス
 */
public class BubbleImageCache {

    private static final String TAG = "G";

    /**
     * Both caches are keyed by list position. removeCache finds the file by its name and
     * renumbers the remaining files in position order. Each name is recorded once.
     */
    private BitmapMemoryCache memoryCache = new BitmapMemoryCache();  // Memory cache
    private ArrayList diskCacheFiles = new ArrayList();  //キャッシュファイル名リスト

    public BubbleImageCache() {
    }

    // 画像を拡縮して中央をクロップ
    private Bitmap scaleAndCrop(Bitmap bmp, int maxWidth, int maxHeight) {
        try {
            Bitmap bmpResized = null;
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();
            int minBmp;

            // A source smaller than the target on either side is not enlarged: the target becomes
            // a square of the shorter source side. For example, 150x100 with 200x200 gives
            // 100x100, cropped from x = 25.
            if (bmpWidth < maxWidth || bmpHeight < maxHeight) {
                maxWidth = minBmp = Math.min(bmpWidth, bmpHeight);
                maxHeight = minBmp;
            }

            int rBmpWidth;
            int rBmpHeight;
            int startPixelWidth;
            int startPixelHeight;

            // Scales so the matching side fits the target, then crops the centre. Example: 400x300
            // to 200x200 scales to 267x200 (266.67 rounded), starts at x = (266.67 - 200) / 2 +
            // 0.5, which truncates to 33, and crops 200x200 from there.
            if (bmpWidth > bmpHeight) { // 画像の縦幅をもとに合わせる
                float fBmp = bmpWidth * ((float)maxHeight / bmpHeight);
                rBmpWidth = (int)(fBmp + 0.5F);
                startPixelWidth = (int)((fBmp - maxWidth) / 2.0F + 0.5F);
                startPixelHeight = 0;
                rBmpHeight = maxHeight;
            } else { // 画像の横幅をもとに合わせる
                float fBmp = bmpHeight * ((float)maxWidth / bmpWidth);
                startPixelHeight = (int)((fBmp - maxHeight) / 2.0F + 0.5F);
                startPixelWidth = 0;
                rBmpHeight = (int)(fBmp + 0.5F);
                rBmpWidth = maxWidth;
            }

            // 拡縮サイズに合わせてビットマップのリサイズ
            Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp, rBmpWidth, rBmpHeight, false);

            // 画像のクロップ
            bmpResized = Bitmap.createBitmap(bmpScaled, startPixelWidth, startPixelHeight, maxWidth, maxHeight, null, true);

            return bmpResized;
        } catch (Exception e) {
        }
        // Any exception during scaling or cropping yields null, which buildBitmap then stores and
        // returns.
        return null;
    }

    private Bitmap decodeBitmap(byte[] bitmapData){
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
    }

    private boolean writeDiskCache(Context context, int position, byte[] data) {
        String fileName = cacheFileName(position);
        boolean retVal = true;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces an existing file of the same name. The name is recorded once,
            // only if the data was written and the stream closed without error.
            fos = context.openFileOutput(fileName, context.MODE_PRIVATE);
            fos.write(data);
            fos.flush();
        } catch (FileNotFoundException e) {
            AppLogger.errorWithCause(TAG, TAG, e);
            retVal = false;
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, TAG, e);
            retVal = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                    if (retVal && !diskCacheFiles.contains(fileName)) {
                        diskCacheFiles.add(fileName);
                    }
                } catch (IOException e) {
                    AppLogger.errorWithCause(TAG, TAG, e);
                    retVal = false;
                }
            } else {
                retVal = false;
            }
        }
        if (retVal) {
            AppLogger.debugIfLoggable(TAG, "DiskCache successed");
        } else {
            // Any failure also drops a name recorded by an earlier write for this position, so
            // hasDiskCache then reports false for it.
            diskCacheFiles.remove(fileName);
            AppLogger.debugIfLoggable(TAG, "DiskCache faild");
        }
        return retVal;
    }

    /**
     * Rotation is applied before the crop, so the square is taken from the rotated image; the
     * result, cropped or not, replaces the memory entry for position.
     */
    private Bitmap buildBitmap(int position, int rotateDegree, byte[] bitmapData, boolean isThumb, int settingThumbSize) {
        // A null decode combined with a non-zero rotation throws below, and cacheBitmap catches
        // that and returns null.
        Bitmap resultBitmap = decodeBitmap(bitmapData);

        // With rotateDegree 0 the decoded bitmap is used as is.
        if (0 != rotateDegree){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegree);
            resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, false);
        }
        AppLogger.debugIfLoggable(TAG, "doSquare " + isThumb);
        if (isThumb) {
            return putMemoryCache(position, scaleAndCrop(resultBitmap, settingThumbSize, settingThumbSize));
        } else {
            return putMemoryCache(position, resultBitmap);
        }
    }

    /**
     * Checks only the recorded names, so files left by an earlier instance are not seen.
     */
    public boolean hasDiskCache(int position) {
        String fileName = cacheFileName(position);
        return diskCacheFiles.contains(fileName);
    }

    /**
     * Rebuilds a bitmap from the stored raw bytes and applies rotateDegree on each read, because
     * the file holds the unrotated original. No thumbnail crop is done and the memory cache is not
     * updated. Returns null when the position is not recorded or reading fails.
     */
    public Bitmap getDiskCache(Context context, int position, int rotateDegree) {
        Bitmap resultBitmap = null;
        if (hasDiskCache(position)) {
            AppLogger.debugIfLoggable(TAG, TAG + ".getDiskCache(" + position + ") diskCache exists.");
            FileInputStream file = null;
            try {
                file = context.openFileInput(cacheFileName(position));
                resultBitmap = BitmapFactory.decodeStream(file);

                Matrix matrix = new Matrix();
                matrix.postRotate(rotateDegree);
                resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
            } catch (Exception e) {
                AppLogger.errorWithCause(TAG, TAG, e);
            } finally {
                if (file != null) {
                    try { file.close(); } catch (IOException e) { AppLogger.errorWithCause(TAG, TAG, e); }
                }
            }
        }
        return resultBitmap;
    }

    public Bitmap getMemoryCache(int position) {
        return memoryCache.get(position);
    }

    public String cacheFileName(int position) {
        // Position 3 gives "bubble_cache_3.tmp"; positionOf reverses this.
        return new StringBuffer("bubble_cache_").append(position).append(".tmp").toString();
    }

    private static int positionOf(String fileName) {
        // Strips the fixed prefix and suffix and parses the rest, so "bubble_cache_12.tmp" gives
        // 12.
        return Integer.parseInt(fileName.substring("bubble_cache_".length(), fileName.length() - ".tmp".length()));
    }

    // キャッシュ削除
    public void clearAllCache(Context context) {
        AppLogger.debugIfLoggable(TAG, "All cache deleting.");
        memoryCache.clear();
        // Deletes only the files named in diskCacheFiles, then forgets all the names.
        for (Object o : diskCacheFiles) {
            String fn = (String)o;
            File f = context.getFileStreamPath(fn);
            f.delete();
        }
        diskCacheFiles.clear();
    }

    // キャッシュ個別削除
    public void removeCache(Context context, int position) {
        AppLogger.debugIfLoggable(TAG, "cache deleting.");
        AppLogger.debugIfLoggable(TAG, "cache deleting posi." + position);

        // Memory tier: after position is dropped, the non-null bitmaps read at keys 0 to size()-1
        // are re-put in that order into a fresh cache, each under the key tmp.size() gives at that
        // point. The fresh cache then replaces the old one.
        BitmapMemoryCache tmp = new BitmapMemoryCache();
        memoryCache.remove(position);
        for (int i = 0; i < memoryCache.size(); i++) {
            Bitmap value = memoryCache.get(i);
            if (value != null) {
                tmp.put(tmp.size(), value);
            }
        }
        memoryCache = tmp;

        // When no file is recorded for position the method returns here, with the memory tier
        // already repacked.
        int index = diskCacheFiles.indexOf(cacheFileName(position));
        if (index < 0) {
            return;
        }

        context.getFileStreamPath(((String)diskCacheFiles.get(index))).delete();
        diskCacheFiles.remove(index);
        // Sorting by the parsed number matters because as strings "bubble_cache_10.tmp" sorts
        // before "bubble_cache_2.tmp".
        Collections.sort(diskCacheFiles, new Comparator() {
            public int compare(Object a, Object b) {
                return Integer.valueOf(positionOf((String)a)).compareTo(positionOf((String)b));
            }
        });
        // 残りのキャッシュファイルを連番に付け直す
        ArrayList tmpDiskCacheList = new ArrayList();
        int i = 0;
        // Renaming in ascending order finds each target name free: with files 0 to 3 and position
        // 1 removed, 2 becomes 1 after 1 was deleted, then 3 becomes 2 after 2 has moved.
        for (int end = diskCacheFiles.size(); i < end; i++) {
            File src = context.getFileStreamPath(((String)diskCacheFiles.get(i)));
            String dstFileName = cacheFileName(i);
            File dst = new File(context.getFilesDir().getAbsolutePath() + "/" + dstFileName);
            src.renameTo(dst);
            tmpDiskCacheList.add(dstFileName);
        }
        diskCacheFiles.clear();
        diskCacheFiles = tmpDiskCacheList;
    }

    /**
     * Method called when a Bitmap is fetched.
     * Method to store cache of the bitmap.
     * @param position the position of the list a bitmap fetched
     * @param rotateDegree bitmap rotate degree
     * @param bitmapData bitmap image binary data
     * @param isThumb need cut bitmap
     * @param settingThumbSize thumbnail bitmap size
     */
    public Bitmap cacheBitmap(Context context, int position, int rotateDegree, byte[] bitmapData, boolean isThumb, int settingThumbSize) {
        Bitmap onViewBitmap = null;
        try {
            // The raw bytes go to disk before decoding, so getDiskCache can rebuild the bitmap
            // later. A failed write does not stop the bitmap being built, and any exception
            // returns null.
            writeDiskCache(context, position, bitmapData);
            onViewBitmap = buildBitmap(position, rotateDegree, bitmapData, isThumb, settingThumbSize);
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, TAG, e);
        }
        return onViewBitmap;
    }

    public Bitmap putMemoryCache(int position, Bitmap bitmap) {
        // Overwrites any bitmap already held for position and returns the same bitmap, so
        // buildBitmap can store and return in one step.
        memoryCache.put(position, bitmap);
        return bitmap;
    }

    /** Name the image-transfer list uses for cacheBitmap. */
    public Bitmap createThumbnail(Context context, int position, int rotateDegree, byte[] bitmapData, boolean isThumb, int settingThumbSize) {
        return cacheBitmap(context, position, rotateDegree, bitmapData, isThumb, settingThumbSize);
    }
}
