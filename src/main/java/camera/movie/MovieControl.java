/*
 * Plays a live picture stream in step with a sound stream and hands each picture to a listener
 * when the sound that matches its time is played. connect creates the AudioTrack and
 * SoundReceiver, openLiveView creates the LiveViewReceiver, and startMovie starts both streams.
 * Incoming pictures and sound chunks are queued in pictureQueue and soundQueue under pictureLock
 * and soundLock. Once both queues are deep enough, the sound callback aligns their heads by
 * timestamp and starts a thread that feeds sound to the AudioTrack, whose periodic notification
 * then releases pictures against soundPlayTime. Gaps, overflow or a failed match call clearBuffers
 * to empty both queues and realign, and a delayed handler message stops everything when
 * notifications cease; in movie mode 1, pictures bypass the queues and go straight to the
 * listener.
 */
package camera.movie;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;

public class MovieControl {
   private static final String TAG = "d";
   /**
    * Starts at 64000, then holds whatever requestFrame returned in openLiveView.
    */
   private int liveViewId;
   private LiveViewReceiver liveViewReceiver;
   private MovieControl.OlyMovieControlListener listener;
   private String host;
   /**
    * Sound port, 65001 until connect accepts another; the picture port is passed to openLiveView
    * instead.
    */
   private int port;
   /**
    * While false, the sound thread keeps writing; clearBuffers, finalize and the constructor set
    * it true, which ends that thread's loop.
    */
   private boolean needsSync;
   private MovieControl.MovieHandler handler;
   /**
    * Set once the listener has received onMovieStopped, so later stop notices from either receiver
    * are not forwarded; openLiveView resets it.
    */
   private boolean stopRequested;
   private ArrayList pictureQueue;
   private ArrayList soundQueue;
   /**
    * Timestamp of the sound now playing: the head chunk's time at alignment, then raised by 100 on
    * each periodic notification.
    */
   private long soundPlayTime;
   /**
    * Timestamp of the previous sound chunk, used to spot gaps.
    */
   private long lastSoundTime;
   private final Object pictureLock;
   private final Object soundLock;
   /**
    * Set by stopMovie and cleared by startMovie; while it is set, data from both receivers is
    * dropped.
    */
   private boolean stopped;
   /**
    * True between a successful head alignment and the next clearBuffers.
    */
   private boolean soundSynced;
   private SoundReceiver soundReceiver;
   private AudioTrack audioTrack;
   /**
    * Watchdog delay: if no periodic notification re-arms message 1 within this many milliseconds,
    * handleTimeout stops the movie.
    */
   private int pollIntervalMs;
   private boolean soundThreadRunning;
   /**
    * A value of 3 or less switches to a short-buffer mode: alignment waits for only 2 entries per
    * queue instead of 21, and pictures are shown one per notification without time checks.
    */
   private int remainingPlayTime;
   private Context context;
   /**
    * 1 forwards pictures straight to the listener; any other value queues them for sound pairing,
    * and 2 also arms the watchdog in startMovie.
    */
   private int movieMode;


   public MovieControl(Context context, int movieMode) {
      this.liveViewReceiver = null;
      this.soundReceiver = null;
      this.liveViewId = 64000;
      this.port = 65001;
      this.stopRequested = false;
      this.listener = null;
      this.stopped = false;
      this.soundSynced = false;
      this.needsSync = true;
      this.soundPlayTime = 0L;
      this.lastSoundTime = 0L;
      this.host = "";
      this.pictureQueue = new ArrayList();
      this.soundQueue = new ArrayList();
      this.pictureLock = new Object();
      this.soundLock = new Object();
      this.handler = new MovieControl.MovieHandler(this);
      this.audioTrack = null;
      this.pollIntervalMs = 10000;
      this.soundThreadRunning = false;
      this.remainingPlayTime = 0;
      this.context = null;
      this.movieMode = 0;
      this.context = context;
      this.movieMode = movieMode;
   }

   /**
    * Called from connect before startSoundReceiver, so the track exists before startSoundThread
    * can write to it.
    */
   private void startAudioTrack() {
      this.audioTrack = new AudioTrack(3, 24000, 4, 2, AudioTrack.getMinBufferSize(24000, 4, 2), 1);
      this.audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
         @Override
         public void onMarkerReached(AudioTrack track) {
            DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onMarkerReached");
         }

         // Called every 100 ms of played sound; shows the picture that matches the sound position
         @Override
         public void onPeriodicNotification(AudioTrack track) {
            DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onPeriodicNotification");
            // Each notification pushes the watchdog message back by pollIntervalMs, so it fires
            // only once sound has stopped playing for that long.
            if(MovieControl.this.handler != null) {
               MovieControl.this.handler.removeMessages(1);
               if(MovieControl.this.pollIntervalMs > 0) {
                  MovieControl.this.handler.sendEmptyMessageDelayed(1, MovieControl.this.pollIntervalMs);
               }
            }

            LiveViewFrame picture;
            synchronized(MovieControl.this.pictureLock) {
               if(MovieControl.this.pictureQueue.size() > 0) {
                  picture = (LiveViewFrame)MovieControl.this.pictureQueue.get(0);
               } else {
                  picture = null;
               }
            }

            if(picture != null) {
               // Short-buffer mode: the head picture is shown and removed every 100 ms, whatever
               // its time.
               if(3 >= MovieControl.this.remainingPlayTime) {
                  if(MovieControl.this.listener != null) {
                     MovieControl.this.listener.onPicture(picture);
                  }

                  synchronized(MovieControl.this.pictureLock) {
                     if(MovieControl.this.pictureQueue.size() > 0) {
                        MovieControl.this.pictureQueue.remove(0);
                     }
                  }
               } else {
                  long picTime = picture.getFrameTime();
                  // A head picture whose time is still ahead of the sound stays in place until
                  // later notifications catch up.
                  if(MovieControl.this.soundPlayTime >= picTime) {
                     // Example: soundPlayTime 1500 and picTime 1200 differ by 300, so the head is
                     // discarded and the following pictures are removed until one lies within 200
                     // of the sound.
                     if(200L < MovieControl.this.soundPlayTime - picTime) {
                        DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onPeriodicNotification 画像が2コマ以上遅れている picTimestamp = " + picTime + " mSoundPlayTime = " + MovieControl.this.soundPlayTime);
                        synchronized(MovieControl.this.pictureLock) {
                           if(MovieControl.this.pictureQueue.size() > 0) {
                              picture = (LiveViewFrame)MovieControl.this.pictureQueue.remove(0);
                           }
                        }

                        // Drop late pictures until one is within 200 ms of the sound
                        boolean matched = false;
                        while(0 < MovieControl.this.pictureQueue.size()) {
                           synchronized(MovieControl.this.pictureLock) {
                              if(MovieControl.this.pictureQueue.size() > 0) {
                                 picture = (LiveViewFrame)MovieControl.this.pictureQueue.remove(0);
                              }
                           }

                           picTime = picture.getFrameTime();
                           if(200L >= MovieControl.this.soundPlayTime - picTime) {
                              if(MovieControl.this.listener != null) {
                                 MovieControl.this.listener.onPicture(picture);
                              }

                              DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onPeriodicNotification 画像と音が合った picTimestamp = " + picTime + " mSoundPlayTime = " + MovieControl.this.soundPlayTime);
                              matched = true;
                              break;
                           }
                        }

                        // Every remaining picture was more than 200 behind, so the picture queue
                        // is now empty and both queues are reset for a fresh alignment.
                        if(!matched) {
                           MovieControl.this.clearBuffers();
                           DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:画像と音のタイムスタンプが合わなかったので同期しなおし");
                        }
                     } else {
                        // A picture that is due within 200 is shown and removed; for example,
                        // picTime 1400 against soundPlayTime 1500.
                        if(MovieControl.this.listener != null) {
                           MovieControl.this.listener.onPicture(picture);
                        }

                        synchronized(MovieControl.this.pictureLock) {
                           if(MovieControl.this.pictureQueue.size() > 0) {
                              MovieControl.this.pictureQueue.remove(0);
                           }
                        }
                     }
                  }
               }
            } else {
               DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onPeriodicNotification 画像なし mSoundPlayTime = " + MovieControl.this.soundPlayTime);
            }

            // 2400 frames per notification at the 24000 rate set above is 100 ms of sound, so the
            // clock advances by 100 whether or not a picture was shown.
            MovieControl.this.soundPlayTime += 100L;
            if(MovieControl.this.listener != null && MovieControl.this.handler != null) {
               // Posted through the handler, unlike the onPicture calls above, which run directly
               // in this callback.
               MovieControl.this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                     DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onPeriodicNotification mSoundPlayTime=" + MovieControl.this.soundPlayTime);
                     MovieControl.this.listener.onPlayTime(MovieControl.this.soundPlayTime);
                  }
               });
            }

         }
      });
      this.audioTrack.setPositionNotificationPeriod(2400);
      this.audioTrack.play();
   }

   private void startSoundReceiver(Context context) {
      this.soundReceiver = new SoundReceiver(context);
      this.soundReceiver.setHost(this.host);
      this.soundReceiver.setPort(this.port);
      this.soundReceiver.setListener(new SoundReceiver.SoundListener() {
         @Override
         public void onSoundData(AudioChunk chunk) {
            if(chunk == null || MovieControl.this.stopped) {
               DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onReceivedSoundData データ無し or 停止中");
            } else {
               long now = System.currentTimeMillis();
               DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:音声受信:" + now + " time=" + chunk.getTimestamp());
               if(MovieControl.this.soundSynced) {
                  // Example: a previous chunk at 1000 and this one at 1060 give a gap of 60, which
                  // is above 40, so both queues are reset for realignment.
                  long gap = chunk.getTimestamp() - MovieControl.this.lastSoundTime;
                  if(40L < gap) {
                     MovieControl.this.clearBuffers();
                     DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:音声データが抜けたので同期しなおし dataTime=" + chunk.getTimestamp() + "mBeforeSoundTime=" + MovieControl.this.lastSoundTime + " 増分=" + gap);
                  }
               }

               // Updated on every chunk, including one that triggered a reset, so the next gap is
               // measured from it.
               MovieControl.this.lastSoundTime = chunk.getTimestamp();
               synchronized(MovieControl.this.soundLock) {
                  MovieControl.this.soundQueue.add(chunk);
               }

               int threshold;
               if(3 >= MovieControl.this.remainingPlayTime) {
                  threshold = 1;
               } else {
                  threshold = 20;
               }

               // Align the heads of both queues, then start playing sound from the matched position
               if(!MovieControl.this.soundSynced && threshold < MovieControl.this.soundQueue.size() && threshold < MovieControl.this.pictureQueue.size()) {
                  // Heads within 1000 of each other are accepted; otherwise the older head is
                  // dropped and the new pair is checked again.
                  while(MovieControl.this.soundQueue.size() > 0 && MovieControl.this.pictureQueue.size() > 0) {
                     long soundTime = ((AudioChunk)MovieControl.this.soundQueue.get(0)).getTimestamp();
                     long picTime = ((LiveViewFrame)MovieControl.this.pictureQueue.get(0)).getFrameTime();
                     // Example: sound at 5000 and a picture at 3800 differ by 1200, so the picture
                     // head is removed and the next picture is compared.
                     if(1000L < soundTime - picTime) {
                        DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:音声データの方が11コマ以上進んでいる" + soundTime + " PicTime = " + picTime);
                        synchronized(MovieControl.this.pictureLock) {
                           if(MovieControl.this.pictureQueue.size() > 0) {
                              MovieControl.this.pictureQueue.remove(0);
                           }
                           continue;
                        }
                     }

                     if(1000L < picTime - soundTime) {
                        DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:画像データの方が11コマ以上進んでいる" + soundTime + " PicTime = " + picTime);
                        synchronized(MovieControl.this.soundLock) {
                           if(MovieControl.this.soundQueue.size() > 0) {
                              MovieControl.this.soundQueue.remove(0);
                           }
                           continue;
                        }
                     }

                     LiveViewFrame picture = null;
                     synchronized(MovieControl.this.pictureLock) {
                        if(MovieControl.this.pictureQueue.size() > 0) {
                           picture = (LiveViewFrame)MovieControl.this.pictureQueue.remove(0);
                        }
                     }

                     // clearBuffers' thread can empty the queue between the size check and this
                     // removal; alignment then restarts.
                     if(picture == null) {
                        MovieControl.this.clearBuffers();
                        break;
                     }

                     if(MovieControl.this.listener != null) {
                        MovieControl.this.listener.onPicture(picture);
                     }

                     // The matched chunk stays queued and is the first one the sound thread plays.
                     MovieControl.this.soundPlayTime = ((AudioChunk)MovieControl.this.soundQueue.get(0)).getTimestamp();
                     MovieControl.this.soundSynced = true;
                     MovieControl.this.needsSync = false;
                     // needsSync is cleared first, because the thread's loop ends as soon as it is
                     // true.
                     MovieControl.this.startSoundThread();
                     break;
                  }
               }

            }
         }

         @Override
         public void onSoundStarted() {
            DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onStartedSoundReceiver");
            if(MovieControl.this.listener != null && MovieControl.this.handler != null) {
               MovieControl.this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                     MovieControl.this.listener.onMovieStarted();
                  }
               });
            }

         }

         @Override
         public void onSoundStopped(final int reason) {
            DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onStoppedSoundReceiver : " + reason);
            // Forwarded only while stopRequested is false; the runnable then sets it, so later
            // reports are suppressed until openLiveView.
            if(MovieControl.this.listener != null && !MovieControl.this.stopRequested && MovieControl.this.handler != null) {
               MovieControl.this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                     MovieControl.this.listener.onMovieStopped(reason);
                     MovieControl.this.stopRequested = true;
                  }
               });
            }

         }
      });
      this.soundReceiver.start();
   }

   /**
    * Returns requestFrame's result, which openLiveView stores as liveViewId.
    */
   private int startLiveViewReceiver(int port) {
      this.liveViewReceiver = new LiveViewReceiver(this.context);
      this.liveViewReceiver.setListener(new LiveViewReceiver.LiveViewListener() {
         @Override
         public void onLiveViewFrame(final LiveViewFrame picture) {
            long now = System.currentTimeMillis();
            DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:画像受信:" + now);
            if(picture != null && !MovieControl.this.stopped) {
               // Mode 1 shows each picture as soon as it arrives, posted to the handler, with no
               // queueing or sound pairing.
               if(1 == MovieControl.this.movieMode) {
                  if(MovieControl.this.listener != null && !MovieControl.this.stopRequested && MovieControl.this.handler != null) {
                     MovieControl.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                           MovieControl.this.listener.onPicture(picture);
                        }
                     });
                  }

               } else {
                  synchronized(MovieControl.this.pictureLock) {
                     MovieControl.this.pictureQueue.add(picture);
                  }

                  // The condition reduces to the queue holding 50 or fewer pictures; the 51st
                  // queued picture resets both queues.
                  if((!MovieControl.this.soundSynced || 50 >= MovieControl.this.pictureQueue.size()) && 50 >= MovieControl.this.pictureQueue.size()) {
                     return;
                  }

                  DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:画像のストックが多くなりすぎたので同期しなおし:" + MovieControl.this.pictureQueue.size() + "個");
                  MovieControl.this.clearBuffers();
               }
            } else {
               DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onReceivedLiveviewData データ無し or 停止中");
            }

         }

         @Override
         public void onStartedLiveview() {
            DebugLog.debugIfEnabled(MovieControl.this.context, MovieControl.TAG, "OlyMovieControl:onStartedLiveview");
            if(1 == MovieControl.this.movieMode && MovieControl.this.listener != null && MovieControl.this.handler != null) {
               MovieControl.this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                     MovieControl.this.listener.onMovieStarted();
                  }
               });
            }

         }

         @Override
         public void onStoppedLiveview(final int reason) {
            if(MovieControl.this.listener != null && !MovieControl.this.stopRequested && MovieControl.this.handler != null) {
               MovieControl.this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                     MovieControl.this.listener.onMovieStopped(reason);
                     MovieControl.this.stopRequested = true;
                  }
               });
            }

         }
      });
      return this.liveViewReceiver.requestFrame(port);
   }

   /**
    * Runs from MovieHandler on message 1; it releases the receivers and the track, then reports
    * the stop to the listener directly rather than posting it.
    */
   private void handleTimeout() {
      this.stopMovie();
      this.finalize();
      if(this.listener != null) {
         this.listener.onMovieStopped(16);
      }

   }

   /**
    * Starts one feeder thread unless one is already marked running; with an empty queue the loop
    * checks again at once, and it exits when needsSync becomes true.
    */
   private void startSoundThread() {
      if(!this.soundThreadRunning) {
         (new Thread(new Runnable() {
            @Override
            public void run() {
               while(!MovieControl.this.needsSync) {
                  AudioChunk chunk;
                  synchronized(MovieControl.this.soundLock) {
                     if(MovieControl.this.soundQueue.size() > 0) {
                        chunk = (AudioChunk)MovieControl.this.soundQueue.remove(0);
                     } else {
                        chunk = null;
                     }
                  }

                  if(chunk != null) {
                     byte[] data = chunk.getData();
                     if(data != null) {
                        MovieControl.this.audioTrack.write(data, 0, data.length);
                     }
                  }
               }

               // Cleared by the thread itself on exit; startMovie also clears it, so a later
               // alignment can start a new thread.
               MovieControl.this.soundThreadRunning = false;
            }
         })).start();
         this.soundThreadRunning = true;
      }
   }

   /**
    * needsSync is set at once so the sound thread stops, but the queues are emptied and
    * soundSynced is cleared on a separate thread, so they may still hold entries when this
    * returns. Does nothing until both connect and openLiveView have created their receivers.
    */
   public void clearBuffers() {
      if(this.soundReceiver != null && this.liveViewReceiver != null) {
         this.needsSync = true;
         (new Thread(new Runnable() {
            @Override
            public void run() {
               synchronized(MovieControl.this.soundLock) {
                  MovieControl.this.soundQueue.clear();
               }

               synchronized(MovieControl.this.pictureLock) {
                  MovieControl.this.pictureQueue.clear();
               }

               MovieControl.this.soundSynced = false;
            }
         })).start();
      }

   }

   /**
    * Ports outside 50000 to 65535 are ignored, leaving no track or sound receiver.
    */
   public void connect(String host, int port) {
      if(50000 <= port && '\uffff' >= port) {
         this.host = host;
         this.port = port;
         this.startAudioTrack();
         this.startSoundReceiver(this.context);
      }
   }

   /**
    * Called by handleTimeout and also open to the garbage collector; needsSync is set before the
    * track is released so the sound thread's loop ends. Nulling both receivers makes later
    * clearBuffers, startMovie and stopMovie calls skip them.
    */
   @Override
   public void finalize() {
      this.needsSync = true;
      if(this.audioTrack != null) {
         if(3 == this.audioTrack.getPlayState()) {
            this.audioTrack.stop();
         }

         this.audioTrack.release();
      }

      if(this.liveViewReceiver != null) {
         this.liveViewReceiver.stop();
         this.liveViewReceiver.release();
         this.liveViewReceiver = null;
      }

      if(this.soundReceiver != null) {
         this.soundReceiver.stop();
         this.soundReceiver.release();
         this.soundReceiver = null;
      }

   }

   /**
    * Resets stopRequested so stop reports reach the listener again for this session.
    */
   public int openLiveView(int port) {
      this.stopRequested = false;
      this.liveViewId = this.startLiveViewReceiver(port);
      return this.liveViewId;
   }

   public void setListener(MovieControl.OlyMovieControlListener listener) {
      this.listener = listener;
   }

   /**
    * Clears queued data first so stale pictures and sound are not paired with the new stream; the
    * watchdog is armed here only in mode 2, though periodic notifications re-arm it in any mode.
    */
   public void startMovie(int remainingPlayTime) {
      DebugLog.debugIfEnabled(this.context, TAG, TAG + ".startMovie remPlayTime" + remainingPlayTime);
      this.clearBuffers();
      this.remainingPlayTime = remainingPlayTime;
      this.stopped = false;
      this.soundThreadRunning = false;
      if(this.soundReceiver != null) {
         DebugLog.debugIfEnabled(this.context, TAG, TAG + ".startMovie mSoundReceiver.start()");
         this.soundReceiver.startStream();
      }

      if(this.liveViewReceiver != null) {
         DebugLog.debugIfEnabled(this.context, TAG, TAG + ".startMovie mLiveViewReceiver.start()");
         this.liveViewReceiver.start();
      }

      if(2 == this.movieMode && this.handler != null && this.pollIntervalMs > 0) {
         this.handler.sendEmptyMessageDelayed(1, this.pollIntervalMs);
      }

   }

   /**
    * Cancels the watchdog, pauses both streams and sets stopped so arriving data is dropped;
    * clearBuffers then ends the sound thread.
    */
   public void stopMovie() {
      DebugLog.debugIfEnabled(this.context, TAG, TAG + ".stopMovie");
      if(this.handler != null) {
         this.handler.removeMessages(1);
      }

      if(this.soundReceiver != null) {
         DebugLog.debugIfEnabled(this.context, TAG, TAG + ".stopMovie mSoundReceiver.stop()");
         this.soundReceiver.stop();
      }

      if(this.liveViewReceiver != null) {
         DebugLog.debugIfEnabled(this.context, TAG, TAG + ".stopMovie mLiveViewReceiver.stop()");
         this.liveViewReceiver.stop();
      }

      this.stopped = true;
      this.clearBuffers();
   }

   /**
    * onPicture may run on the sound receiver's or the AudioTrack's callback thread, or on the
    * handler thread in mode 1; onMovieStarted, onMovieStopped from the receivers, and onPlayTime
    * are posted to the handler.
    */
   public interface OlyMovieControlListener extends EventListener {
      void onMovieStarted();

      void onMovieStopped(int reason);

      void onPicture(LiveViewFrame picture);

      void onPlayTime(long playTime);
   }

   /**
    * Holds its owner weakly so a pending watchdog message does not keep MovieControl alive; only
    * message 1 is handled, and it calls handleTimeout.
    */
   static class MovieHandler extends Handler {
      WeakReference ownerRef;

      MovieHandler(MovieControl owner) {
         this.ownerRef = new WeakReference(owner);
      }

      @Override
      public void handleMessage(Message msg) {
         MovieControl owner = (MovieControl)this.ownerRef.get();
         if(owner != null) {
            if(msg.what == 1) {
               owner.handleTimeout();
            }

         }
      }
   }
}
