/*
 * Feeds a ViewPager with one page per entry of a path list. Each page shows a ScaleImageView, and
 * video paths also get a play icon that reports the path to a PathClickListener. instantiateItem
 * shows a quick thumbnail at once, then either a bitmap from the position-keyed memory cache or
 * one loaded on a three-thread pool. loadBitmap scales still images down to fit 1280x1024 with
 * their EXIF rotation and hands video paths to loadCachedBitmap. The loaded result is posted to
 * the UI thread and applied only if the view's tag still holds the same path. setPrimaryItem gives
 * the current page's image view to the LogCollectViewPager and decides whether that view may zoom.
 */
package com.caldaro.oishare.track.loglist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.util.BubbleImageCache;
import app.util.AppLog;

import com.caldaro.oishare.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogCollectionPagerAdapter extends PagerAdapter {
    /* 定数 */
    private static final String TAG = "c";
    /* 内部変数 */
    private Activity activity = null;
    /**
     * Receives the path of a video page when its play icon is tapped.
     */
    private PathClickListener pathClickListener = null;
    /**
     * Image view of the page last made primary, set in setPrimaryItem.
     */
    private ScaleImageView primaryView = null;
    /**
     * Zoom permission for still-image pages; a change takes effect only when setPrimaryItem next
     * runs.
     */
    private boolean scalingEnabled = false;
    private ArrayList paths;
    private LayoutInflater inflater = null;
    private ExecutorService loaderExecutor = null;
    private BubbleImageCache bitmapCache = null;
    /**
     * Used only for video thumbnail extraction; still images use their EXIF orientation instead.
     */
    private int displayRotation = Surface.ROTATION_0;

    public LogCollectionPagerAdapter(Activity activity, int rotation, ArrayList paths, PathClickListener listener) {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "LogCollectionPagerAdapter.LogCollectionPagerAdapter");

        this.activity = activity;
        this.displayRotation = rotation;
        this.paths = paths;
        this.pathClickListener = listener;
        inflater = activity.getLayoutInflater();

        // Up to three pages decode at once; further loads wait in the pool's queue.
        loaderExecutor = Executors.newFixedThreadPool(3);

        bitmapCache = new BubbleImageCache();

    }

    /**
     * Runs on a loader thread. Returns null when decoding fails before a bitmap exists, and
     * returns the unrotated decode if a later step throws an Exception.
     */
    private Bitmap loadBitmap(String path) {

        if (!TrackUtils.isVideoPath(path)) {
            FileInputStream is = null;
            Bitmap bitmap = null;
            try {
                ExifInterface ef = new ExifInterface(path);
                // Only the three plain rotations map to an angle; normal, missing (default 0) and
                // mirrored orientations leave rotation at 0.
                int exiforientation = ef.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                int rotation = 0;

                switch (exiforientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }

                is = new FileInputStream(new File(path));

                // ヘッダーだけ読み出して、本来のビットマップのサイズを知る | Read only the header, let us know the size of the original bitmap
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(is, null, options);
                is.close();

                int originalBmpWidth = options.outWidth;
                int originalBmpHeight = options.outHeight;

                // Integer division gives the subsample factor: 2560x2048 gives max(2, 2) = 2,
                // while 1000x800 gives 0, which is left unset so the image decodes at full size.
                int inSampleSize = Math.max(originalBmpWidth / 1280, originalBmpHeight / 1024);
                if (inSampleSize != 0 && inSampleSize != 1)
                    options.inSampleSize = inSampleSize;
                // Switches back to a full decode; the bounds pass consumed the first stream, so a
                // fresh one is opened next.
                options.inJustDecodeBounds = false;

                // bitmapからサムネイルを作成 | Create thumbnail from bitmap
                is = new FileInputStream(new File(path));
                bitmap = BitmapFactory.decodeStream(is, null, options);

                if (bitmap != null) {
                    final Matrix mtx = new Matrix();
                    // Factor that fits the decode inside 1280x1024; 2560x2048 sampled by 2 gives
                    // 1280x1024 and a scale of 1.0, which takes the else branch.
                    float scale = Math.min(((float) 1280) / bitmap.getWidth(), (float) 1024 / bitmap.getHeight());
                    Bitmap thumb = null;
                    // Above 1.0 the image is already smaller than the box, so it is only rotated,
                    // never enlarged; a 1000x800 image gives 1.28 and stays 1000x800.
                    if (scale > 1.0f) {
                        mtx.postRotate(rotation);

                        thumb = Bitmap.createBitmap(bitmap, 0, 0,
                                (int) bitmap.getWidth(),
                                (int) bitmap.getHeight(), mtx, true);

                    } else {
                        // Scale comes before rotation, so the 1280x1024 limit applies to the
                        // unrotated image and a 90-degree photo ends up at most 1024x1280.
                        mtx.postScale(scale, scale);
                        mtx.postRotate(rotation);
                        thumb = Bitmap.createBitmap(bitmap, 0, 0,
                                (int) bitmap.getWidth(),
                                (int) bitmap.getHeight(), mtx, true);
                    }
                    bitmap = thumb;
                }

                return bitmap;

            } catch (FileNotFoundException e) {
                AppLog.errorWithCause(TAG, "FileNotFoundException", e);
                return bitmap;

            } catch (Exception e) {
                AppLog.errorWithCause(TAG, "Exception", e);
                return bitmap;

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        AppLog.errorWithCause(TAG, "IOException", e);
                    }
                }
            }
        } else {
            // Video paths never reach the decoder; they use a stored or extracted frame instead.
            return loadCachedBitmap(path);
        }
    }

    /**
     * Returns the stored thumbnail for a video path. Otherwise it extracts a 1280x960 frame (960 =
     * 1280 * 3 / 4) and stores it in the background, or falls back to the no-image drawable at the
     * same size when extraction yields nothing.
     */
    private Bitmap loadCachedBitmap(String path) {
        Bitmap originalThumbnail = null;
        Bitmap bitmap = TrackUtils.loadCachedBitmap(activity, path);
        if (bitmap == null) {
            int thumbnailWidth = 1280;
            int thumbnailHeight = thumbnailWidth * 3 / 4;

            originalThumbnail = TrackUtils.extractVideoThumbnail(activity, path, displayRotation, thumbnailWidth, thumbnailHeight);
            if (originalThumbnail != null) {
                final Bitmap thumbnail = originalThumbnail;
                // One executor per save: shutdown lets the queued save finish and then ends its
                // thread, while this method returns the frame at once.
                ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
                saveExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        TrackUtils.saveCachedBitmap(activity, path, thumbnail);
                    }
                });
                saveExecutor.shutdown();
                bitmap = originalThumbnail;
            } else {
                // The placeholder is not stored, so the next load for this path tries extraction
                // again.
                originalThumbnail = BitmapFactory.decodeResource(activity.getResources(), R.drawable.thumbnail_noimage);
                if (originalThumbnail != null)
                    bitmap = TrackUtils.transformBitmap(originalThumbnail, 0, thumbnailWidth, thumbnailHeight, false);
            }
        }
        return bitmap;
    }

    /**
     * Only stored; pages read it in setPrimaryItem.
     */
    public void setScalingEnabled(boolean flag) {
        scalingEnabled = flag;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "LogCollectionPagerAdapter.destroyItem");

        // ViewPager からViewを削除 | Delete View from ViewPager
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "LogCollectionPagerAdapter.getCount");
        return paths.size();
    }

    /**
     * POSITION_NONE makes the ViewPager drop and re-instantiate its pages on notifyDataSetChanged,
     * so a changed path list is rebuilt.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "LogCollectionPagerAdapter.instantiateItem position=" + position);


        // Reads under the list's lock so other code holding the same lock cannot change it
        // mid-read; a null entry yields no page.
        final String path;
        synchronized (paths) {
            path = (String) paths.get(position);
            if (path == null) return null;
        }


        // A fresh page layout each time; this view is also the key object returned to the
        // ViewPager.
        View view = (RelativeLayout) inflater.inflate(R.layout.logcollect_pager_item, null);
        final ScaleImageView imageView = (ScaleImageView) view.findViewById(R.id.pager_image);
        final ImageView playIcon = (ImageView) view.findViewById(R.id.play);

        if (TrackUtils.isVideoPath(path)) {
            playIcon.setVisibility(View.VISIBLE);
            playIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pathClickListener.onPathClick(path);
                }
            });

        } else {
            playIcon.setVisibility(View.INVISIBLE);
        }

        // ViewPager にviewを追加 | Add View to ViewPager
        container.addView(view);

        // 画像準備
        Bitmap thumbnail = TrackUtils.getThumbnail(path, false);
        // Whatever quick thumbnail TrackUtils has is shown first, so the page is not blank while
        // the full bitmap loads.
        if (thumbnail != null) imageView.setImageBitmap(thumbnail);

        // The memory cache is keyed by page position, not by path.
        Bitmap bitmap = bitmapCache.getMemoryCache(position);
        if (bitmap == null) {

            // The tag records which path this view waits for; the UI-thread callback compares
            // against it before applying the result.
            imageView.setTag(R.id.pager_item_image_path, path);
            loaderExecutor.execute(new Runnable() {

                @Override
                public void run() {

                    // Decoding runs on the pool thread; a null result leaves the quick thumbnail
                    // in place and caches nothing.
                    final Bitmap bitmap = loadBitmap(path);
                    if (bitmap != null) {
                        bitmapCache.putMemoryCache(position, bitmap);

                        // Views may only be touched on the UI thread, so the result is posted
                        // there.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                String imagePath = (String) imageView.getTag(R.id.pager_item_image_path);
                                if (imagePath.equals(path)) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            imageView.setImageBitmap(bitmap);
        }
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "LogCollectionPagerAdapter.isViewFromObject");
        // Pages match by identity, because instantiateItem returns the page view itself.
        return view == (View) object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (AppLog.isDebugLoggable())
            AppLog.debug(TAG, "LogCollectionPagerAdapter.setPrimaryItem : position=" + position);

        // Pagerの要素から ScaleImageViewを取得
        RelativeLayout layout = (RelativeLayout) object;
        // Each page layout holds a ScaleImageView with this id.
        primaryView = (ScaleImageView) layout.findViewById(R.id.pager_image);

        // Video pages never zoom, whatever the adapter's flag says.
        if (TrackUtils.isVideoPath((String) paths.get(position))) {
            primaryView.setScalingEnabled(false);
        } else {
            primaryView.setScalingEnabled(scalingEnabled);
        }

        // The pager is looked up in the activity's layout and told which image view is now
        // current.
        final LogCollectViewPager pager = (LogCollectViewPager) this.activity.findViewById(R.id.logimage_viewpager);
        pager.setScaleImageView(primaryView);

        super.setPrimaryItem(container, position, object);
    }

    public ArrayList getPathList() {
        if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "LogCollectionPagerAdapter.getPathList");
        // Returns the adapter's own list, not a copy, so changes to it change the pages.
        return paths;
    }

    public void clearCache() {
        bitmapCache.clearAllCache(activity.getApplicationContext());
    }

    /**
     * Playback callback: onPathClick gets the path of the video page whose play icon was tapped.
     */
    public static interface PathClickListener {

        public void onPathClick(String path);

    }
}
