/*
 * Gives scan feedback by playing a short bundled sound and, when its vibration flag is set, a 200
 * ms vibration. Each beep builds its own MediaPlayer, which releases itself when playback
 * completes or fails, so no player is kept between calls.
 */
package app.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

import com.google.zxing.client.android.R;

public final class BeepVibrator {

  private static final String TAG = "b";

  private final Context context;
  private boolean beepEnabled = true;
  private boolean vibrateEnabled = false;

  public BeepVibrator(Activity activity) {
    // Lets the hardware volume keys adjust the music stream, which is the stream the beep plays
    // on.
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Only the application context is stored, so this object keeps no reference to the activity.
    context = activity.getApplicationContext();
  }

  public MediaPlayer playBeep() {
    final MediaPlayer mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        mp.stop();
        mp.release();
      }
    });
    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "Failed to beep " + what + ", " + extra);
        mp.stop();
        mp.release();
        // Returning true marks the error as handled, so the completion listener does not run as
        // well and release the player a second time.
        return true;
      }
    });
    try {
      AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.zxing_beep);
      try {
        mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      } finally {
        // The descriptor is closed once the data source is set, whether or not setDataSource
        // throws.
        file.close();
      }
      mediaPlayer.setVolume(0.1f, 0.1f);
      mediaPlayer.prepare();
      mediaPlayer.start();
      
      // The player releases itself on completion, so callers must not reuse it after playback
      // ends; null means the sound could not be loaded.
      return mediaPlayer;
    } catch (IOException ioe) {
      Log.w(TAG, ioe);
      mediaPlayer.release();
      return null;
    }
  }

  public synchronized void playFeedback() {
    if (beepEnabled) {
      playBeep();
    }
    if (vibrateEnabled) {
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null) {
        vibrator.vibrate(200L);
      }
    }
  }

  public void setBeepEnabled(boolean newBeepEnabled) {
    beepEnabled = newBeepEnabled;
  }
}
