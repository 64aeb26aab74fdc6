/*
 * Wraps VideoRtpReceiver for the picture stream: requestFrame starts reception and returns the
 * receiver's result, start and stop resume and pause it, and release stops it.
 */
package camera.movie;

import android.content.Context;

import app.rtp.stream.VideoRtpReceiver;

import java.util.EventListener;

public class LiveViewReceiver {
   private VideoRtpReceiver rtpReceiver;

   public LiveViewReceiver(Context context) {
      this.rtpReceiver = null;
      this.rtpReceiver = new VideoRtpReceiver(context);
   }

   public void release() {
      if(this.rtpReceiver != null) {
         this.rtpReceiver.stop();
      }

   }

   // Ports outside 50000-65535 fall back to 0
   public int requestFrame(int port) {
      // Zero passes through unchanged; for example, 49999 and 70000 both start on port 0.
      if(port == 0 || 50000 <= port && '\uffff' >= port) {
         return this.rtpReceiver.start(port);
      } else {
         return this.rtpReceiver.start(0);
      }
   }

   public void setListener(LiveViewReceiver.LiveViewListener listener) {
      if(this.rtpReceiver != null) {
         this.rtpReceiver.setListener(listener);
      }

   }

   public void start() {
      if(this.rtpReceiver != null) {
         this.rtpReceiver.resume();
      }

   }

   public void stop() {
      if(this.rtpReceiver != null) {
         this.rtpReceiver.pause();
      }

   }

   /**
    * Callbacks arrive from the RTP receiver; MovieControl forwards or queues frames depending on
    * its movie mode and relays start and stop events.
    */
   public interface LiveViewListener extends EventListener {
      void onLiveViewFrame(LiveViewFrame picture);

      void onStartedLiveview();

      void onStoppedLiveview(int reason);
   }
}
