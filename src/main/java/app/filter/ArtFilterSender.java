/*
 * Packs an art-filter thumbnail request into a Bundle on a platform Message and sends it through a
 * remote Messenger, with replyTo set so answers come back to the caller's Messenger.
 * requestThumbnail only forwards to sendArtFilterThumbnail, so both entry points behave the same.
 * Nothing is sent when the remote Messenger is null, and a RemoteException is logged and
 * swallowed, so callers get no signal that the request failed.
 */
package app.filter;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.util.AppLogger;
import com.caldaro.oishare.palette.jorudan.baseAct.FilterPreviewBaseActivity;

public abstract class ArtFilterSender {
    private static final String TAG = "a";

    public static void sendArtFilterThumbnail(
            FilterPreviewBaseActivity activity, Messenger replyMessenger,
            Messenger remote, String targetPath,
            byte partColorHue,
            Point thumbnailSize, int[] thumbnailPixels,
            int orientation, int cacheName) {
        if (remote != null) {
            // Message.obtain takes a Message from the platform pool; 778 is its what code, which
            // together with the Bundle and replyTo is everything the receiver gets.
            Message msg = Message.obtain(null, 778);
            Bundle bundle = new Bundle(activity.getClassLoader());
            bundle.putString("keyArtFilterTargetPath", targetPath);
            // The film flag is always sent as false from here, whatever the caller passes.
            bundle.putBoolean("keyArtFilterIsFilm03", false);
            bundle.putByte("keyArtFilterPartColorHue", partColorHue);
            // The pixel array is flat, so width and height travel beside it; getPixels fills both
            // from the same rotated bitmap, which keeps the array length equal to width times
            // height.
            bundle.putIntArray("keyArtFilterThumbPixels", thumbnailPixels);
            bundle.putInt("keyArtFilterThumbnailWidth", thumbnailSize.x);
            bundle.putInt("keyArtFilterThumbnailHeight", thumbnailSize.y);
            bundle.putInt("keyArtFilterRotate", orientation);
            bundle.putInt("keyArtFilterCacheName", cacheName);
            msg.setData(bundle);
            msg.replyTo = replyMessenger;

            try {
                remote.send(msg);
            } catch (RemoteException e) {
                // Only the target path is logged and the exception is not rethrown.
                AppLogger.error(TAG, "sendMessageForThumbnail." + targetPath);
            }
        }
    }

    /** Same as sendArtFilterThumbnail. */
    public static void requestThumbnail(
            FilterPreviewBaseActivity activity, Messenger replyMessenger,
            Messenger remote, String targetPath,
            byte partColorHue,
            Point thumbnailSize, int[] thumbnailPixels,
            int orientation, int cacheName) {
        sendArtFilterThumbnail(activity, replyMessenger, remote, targetPath, partColorHue,
                thumbnailSize, thumbnailPixels, orientation, cacheName);
    }
}
