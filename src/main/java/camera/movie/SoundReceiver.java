/*
 * Wraps AudioRtpReceiver for the sound stream, passing each call through and doing nothing if the
 * inner receiver is null. MovieControl calls setHost, setPort, setListener and start in connect,
 * startStream in startMovie, stop in stopMovie and finalize, and release in finalize.
 */
package camera.movie;

import android.content.Context;

import app.rtp.stream.AudioRtpReceiver;

import java.util.EventListener;

public class SoundReceiver {
   private AudioRtpReceiver soundReceiver = null;

   public SoundReceiver(Context context) {
      this.soundReceiver = new AudioRtpReceiver(context);
   }

   public void release() {
      if(this.soundReceiver != null) {
         this.soundReceiver.release();
      }

   }

   public void start() {
      if(this.soundReceiver != null) {
         this.soundReceiver.start();
      }

   }

   public void setHost(String host) {
      if(this.soundReceiver != null) {
         this.soundReceiver.setHost(host);
      }

   }

   public void setListener(SoundReceiver.SoundListener listener) {
      if(this.soundReceiver != null) {
         this.soundReceiver.setListener(listener);
      }

   }

   public void setPort(int port) {
      if(this.soundReceiver != null) {
         this.soundReceiver.setPort(port);
      }

   }

   public void startStream() {
      if(this.soundReceiver != null) {
         this.soundReceiver.startStream();
      }

   }

   /**
    * Maps to the inner receiver's reset rather than to a stop call; release is a separate call.
    */
   public void stop() {
      if(this.soundReceiver != null) {
         this.soundReceiver.reset();
      }

   }

   /**
    * MovieControl queues each onSoundData chunk and resets sync when timestamps jump by more than
    * 40.
    */
   public interface SoundListener extends EventListener {
      void onSoundData(AudioChunk chunk);

      void onSoundStarted();

      void onSoundStopped(int reason);
   }
}
