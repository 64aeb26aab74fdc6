/*
 * Runs Android speech recognition for a VoiceListener, which gets the recognizer's callbacks
 * through this object. No-match and speech-timeout errors, or 5 s with no speech, destroy the
 * recognizer and start a new one 100 ms later; Consecutively mode does the same after each result,
 * while other modes stop. startListening, stopListening, restart and the delayed start all run
 * under lock. Quiet mode mutes the music and ring streams; a quiet stop restores them 1 s later
 * unless listening resumes.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.caldaro.oishare.OIShareApplication;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps a SpeechRecognizer: restarts it on no-match and speech timeout errors
 * and can mute the music and ring streams while listening.
 */
public class VoiceInputController implements RecognitionListener
{
	private static final String TAG = SpeechRecognizer.class.getSimpleName();

	/**
	 * No-match and speech-timeout errors never reach onError, and onStopped fires on every
	 * stopListening call.
	 */
	public interface VoiceListener
	{
		void onStopped();
		void onUnavailable();
        void onReady();
		void onBeginningOfSpeech();
		void onError(int error);
		void onPartialResults(Bundle partialResults);
		void onResults(Bundle results);
    }

	/**
	 * Decides what onResults does: Consecutively restarts for the next utterance, and OneShot
	 * stops listening quietly.
	 */
	public enum ListenMode
	{
		Consecutively,
		OneShot
	}

    private final Context context;
	private final VoiceListener listener;
	/**
	 * Built once and reused for every recognizer start; it asks for partial results as well as
	 * final ones.
	 */
	private final Intent recognizerIntent;
	private final AudioManager audioManager;

	/**
	 * Guards the recognizer, restoreTimer, stopped and saved volumes across the handler and timer
	 * threads.
	 */
	private final Object lock = new Object();
    private SpeechRecognizer recognizer = null;
	private ListenMode mode = null;
	/**
	 * 0xFFFFFFFF means no level is saved; muteVolume saves only when this marker is present, so a
	 * second mute cannot overwrite the original level with 0.
	 */
	private int savedSystemVolume = 0xFFFFFFFF;
	private int savedRingVolume = 0xFFFFFFFF;
	/**
	 * The delayed restore acts only while this is still true.
	 */
	private volatile boolean stopped = true;
	private Timer restoreTimer = null;

	public VoiceInputController(Context context, String caller, VoiceListener listener)
	{
		this.context = context;
		this.listener = listener;

	    recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, caller);

	    recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
	
	/**
	 * Shows a non-cancelable dialog whose one button requests RECORD_AUDIO with request code 16.
	 */
	public static void showPermissionDialog(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle((String) null);
		builder.setTitle(2131821908);
		builder.setMessage(2131821909);
		builder.setCancelable(false);
		builder.setPositiveButton(2131820820, new DialogInterface.OnClickListener()
		{
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
	            requestAudioPermission(activity, dialog, which);
            }
        });

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				applyDialogStyle(dialog, dialogInterface);
			}
		});
		dialog.show();
	}

	private static void requestAudioPermission(Activity activity, DialogInterface dialog, int which)
	{
		activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 16);
	}

	private static void applyDialogStyle(AlertDialog dialog, DialogInterface dialogInterface)
	{
		Utilities.setDefaultDialogFontSize(dialog);
	}
	
    private void logEvent(String event)
	{
		logDetail(null, event);
	}
	
	/**
	 * Writes one line to the shared communication log, e.g. logDetail("error=5", "onError") writes
	 * "onError: error=5".
	 */
	private void logDetail(String detail, String event)
	{
        CommunicationLog log = CommunicationLog.getInstance(OIShareApplication.getInstance());
		log.log(200, event + ((detail == null) ? "" : (": " + detail)) + '\n');
	}
	
	/**
	 * Called only from startListening with lock held; each stream's level is saved before it is
	 * set to 0, and an already saved stream is left alone.
	 */
	private void muteVolume()
	{
		logEvent("muteVolume");

		// save and mute the music stream
		if (savedSystemVolume == 0xFFFFFFFF)
		{
			savedSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, /* flags: */ 0);
		}

		// save and mute the ring stream
		if (savedRingVolume == 0xFFFFFFFF)
		{
			savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, /* flags: */ 0);
		}
	}
	
	/**
	 * Bound to the constructing thread's looper, so the start and restart runnables run there and
	 * the constructor must run on a looper thread.
	 */
	private Handler handler = new Handler();

    protected Runnable startRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (lock)
            {
                startSpeechRecognizer();
            }
        }
    };

    /**
     * Caller must hold lock. Does nothing while a recognizer exists; otherwise creates and starts
     * one and arms the 5 s restartRunnable, which onBeginningOfSpeech removes.
     */
    private void startSpeechRecognizer()
	{
		if (recognizer == null)
		{
			logDetail("startListening", "startSpeechRecognizer");
			recognizer = SpeechRecognizer.createSpeechRecognizer(context);
			recognizer.setRecognitionListener(this);
			recognizer.startListening(recognizerIntent);

			// restart unless speech begins within 5s
			handler.removeCallbacks(restartRunnable);
			handler.postDelayed(restartRunnable, 5000);
		}
	}

	protected Runnable restartRunnable = new Runnable()
    {
        @Override
        public void run()
        {
	        restart();
        }
    };
    	
	/**
	 * Removing a pending startRunnable before posting keeps repeated restarts from stacking
	 * several starts.
	 */
	private void restart()
	{
		logEvent("restart");
		synchronized (lock)
		{
			if (recognizer != null)
			{
				logDetail("stopListening", "restart");
				recognizer.stopListening();
				recognizer.destroy();
				recognizer = null;
			}

			// start a new recognizer after a short delay
			handler.removeCallbacks(startRunnable);
			handler.postDelayed(startRunnable, 100);
		}
	}

	/**
	 * Writes back each saved level and resets its marker, so the next mute saves again; with
	 * nothing saved, no volume changes.
	 */
	private void restoreVolume()
	{
		logEvent("restoreVolume");

		// don't restore unless the volume was actually saved
		if (savedSystemVolume != 0xFFFFFFFF)
		{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedSystemVolume, /* flags: */ 0);
			savedSystemVolume = 0xFFFFFFFF;
		}

		if (savedRingVolume != 0xFFFFFFFF)
		{
			audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, /* flags: */ 0);
			savedRingVolume = 0xFFFFFFFF;
		}
	}

	/**
	 * Cancelling the pending restore keeps the streams muted across a quick restart. If a
	 * recognizer already exists, only stopped is cleared, and mode and muting stay unchanged.
	 */
	public void startListening(ListenMode mode, boolean quiet)
	{
		logEvent("startListening");
		synchronized (lock)
		{
			// kill any pending unmuting
			if (restoreTimer != null)
			{
				restoreTimer.cancel();
				restoreTimer = null;
			}

			stopped = false;

			if (recognizer == null)
			{
				if (!SpeechRecognizer.isRecognitionAvailable(context))
				{
					listener.onUnavailable();
				}
				else
				{
					this.mode = mode;

					startSpeechRecognizer();

					if (quiet)
					{
						muteVolume();
					}
				}
			}
		}
	}

	/**
	 * quiet=false restores the volume at once; quiet=true leaves the streams muted and restores
	 * them 1 s later unless startListening runs first.
	 */
	public void stopListening(boolean quiet)
	{
		logEvent("stopListening");
		synchronized (lock)
		{
			if (!quiet)
			{
				restoreVolume();
				stopped = false;
			}

			handler.removeCallbacks(startRunnable);
			handler.removeCallbacks(restartRunnable);

			if (recognizer != null)
			{
				recognizer.stopListening();
				recognizer.destroy();
				recognizer = null;
			}

			listener.onStopped();
			stopped = true;

			if (quiet)
			{
				// restore the volume after a delay unless listening starts again
				if (restoreTimer != null)
				{
					restoreTimer.cancel();
				}
				// The task clears restoreTimer only if it still holds this timer, so a newer timer
				// is kept.
				restoreTimer = new Timer();
				final Timer timer = restoreTimer;
				restoreTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						synchronized (lock)
						{
							if (stopped)
							{
								restoreVolume();
								stopped = false;
							}
							if (restoreTimer == timer)
							{
								restoreTimer = null;
							}
						}
						timer.cancel();
					}
				}, 1000);
			}
		}
	}
	
	@Override
    public void onBeginningOfSpeech()
    {
		logEvent("onBeginningOfSpeech");

		handler.removeCallbacks(restartRunnable);

		listener.onBeginningOfSpeech();
    }

	@Override
    public void onBufferReceived(byte[] buffer)
    {
    }

	@Override
    public void onEndOfSpeech()
    {
		logEvent("onEndOfSpeech");
    }

	@Override
    public void onError(int error)
    {
        logDetail("error=" + error, "onError");

	    // These two errors only restart the recognizer; every other code goes to listener.onError
	    // and leaves the recognizer running.
	    if ((error == SpeechRecognizer.ERROR_NO_MATCH) || (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT))
	    {
		    // restart the recognizer instead of reporting these errors
		    handler.removeCallbacks(restartRunnable);
		    restart();
	    }
	    else
	    {
		    listener.onError(error);
	    }
    }

    @Override
    public void onEvent(int eventType, Bundle params)
    {
	    logDetail("eventType=" + eventType, "onEvent");
    }

	@Override
    public void onPartialResults(Bundle partialResults)
    {
		logDetail("partialResults=" + Arrays.toString(partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).toArray()), "onPartialResults");

	    listener.onPartialResults(partialResults);
    }

	@Override
	public void onReadyForSpeech(Bundle params)
	{
		logEvent("onReadyForSpeech");

        listener.onReady();
	}

	@Override
    public void onResults(Bundle results)
    {
	    logDetail("results=" + Arrays.toString(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).toArray()), "onResults");

        listener.onResults(results);

	    // Any other mode stops quietly, so the streams stay muted for another second.
	    if (this.mode == ListenMode.Consecutively)
	    {
		    handler.removeCallbacks(restartRunnable);
		    restart();
	    }
	    else
	    {
		    stopListening(true);
	    }
    }

	@Override
    public void onRmsChanged(float rmsdB)
    {
    }
}
