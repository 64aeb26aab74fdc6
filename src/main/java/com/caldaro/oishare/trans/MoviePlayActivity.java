package com.caldaro.oishare.trans;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldaro.oishare.BaseActivity;
import com.caldaro.oishare.R;

import app.util.AppLog;
import camera.movie.LiveViewFrame;

import java.util.Locale;

/**
 * Plays a movie on the camera card as a stream (StreamController): the camera sends JPEG frames
 * over UDP and the sound over TCP; the frames are shown as they arrive. Play starts or resumes at
 * the paused second, pause stops the stream keeping the position, stop stops it and goes back to
 * the start, as the end of the movie (no more frames come) does. Opened from the full view of
 * a movie in ImageTransListActivity.
 */
public class MoviePlayActivity extends BaseActivity {

	static final String TAG = MoviePlayActivity.class.getSimpleName();
	/** Path of the movie on the camera card, e.g. "/DCIM/100CAMER/P1010001.MOV". */
	static final String EXTRA_DIR = "movie.dir";
	/** Length of the movie in seconds. */
	static final String EXTRA_SECONDS = "movie.seconds";

	/** Stream state of the screen: stopped, starting, playing, stopping (until the camera has ended the stream). */
	private static final int STOPPED = 0;
	private static final int STARTING = 1;
	private static final int PLAYING = 2;
	private static final int STOPPING = 3;

	private StreamController streamController;
	private ImageView frameView;
	private TextView timeText;
	private Button playButton;
	private String dir;
	private int seconds;
	private int state = STOPPED;
	private boolean initialized = false;
	/** Second the next play starts at. */
	private int position = 0;
	/** Movie time of the last frame shown, in milliseconds. */
	private long frameTime = 0;
	/** The camera has ended the stream; the frames it sent are still to be shown. */
	private boolean streamEnded = false;
	/** The end of the movie: no frame has come for 1.5 s (a dozing camera is woken after 1 s without frames). */
	private final Runnable movieEnd = new Runnable() {
		@Override
		public void run() {
			if (state == PLAYING) {
				stop();
			}
		}
	};

	static Intent intent(Context context, String dir, int seconds) {
		return new Intent(context, MoviePlayActivity.class).putExtra(EXTRA_DIR, dir).putExtra(EXTRA_SECONDS, seconds);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_play);
		dir = getIntent().getStringExtra(EXTRA_DIR);
		seconds = getIntent().getIntExtra(EXTRA_SECONDS, 0);

		frameView = findViewById(R.id.movie_frame);
		timeText = findViewById(R.id.movie_time);
		playButton = findViewById(R.id.movie_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == STOPPED) {
					play();
				} else if (state == PLAYING) {
					pause();
				}
			}
		});
		findViewById(R.id.movie_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == PLAYING) {
					stop();
				} else if (state == STOPPED) {
					position = 0;
					frameTime = 0;
					showTime();
				}
			}
		});

		streamController = new StreamController(getApp());
		streamController.setFrameListener(new StreamController.FrameListener() {
			@Override
			public void onFrame(LiveViewFrame frame) {
				showFrame(frame);
			}

			@Override
			public void onStreamEnd(int reason) {
				// The camera has sent the movie (after a pause or stop the stream has ended already); the
				// frames not yet shown follow.
				if (state == PLAYING) {
					streamEnded = true;
					frameView.postDelayed(movieEnd, 1500);
				}
			}
		});
		showState();
		play();
	}

	@Override
	protected void onDestroy() {
		frameView.removeCallbacks(movieEnd);
		streamController.setFrameListener(null);
		streamController.release();
		super.onDestroy();
	}

	private void play() {
		state = STARTING;
		showState();
		if (initialized) {
			startStream();
			return;
		}
		streamController.initializeStream(new StreamController.OnFinishListener() {
			@Override
			public void onFinish(int statusCode) {
				if (200 != statusCode) {
					failed(statusCode);
					return;
				}
				initialized = true;
				startStream();
			}
		});
	}

	private void startStream() {
		streamController.startStream(dir, streamController.getStreamMode(), position, seconds, new StreamController.OnFinishListener() {
			@Override
			public void onFinish(int statusCode) {
				if (200 != statusCode) {
					failed(statusCode);
					return;
				}
				if (state == STARTING) {
					state = PLAYING;
					showState();
				}
			}
		});
	}

	private void pause() {
		position = (int) (frameTime / 1000);
		stopStream();
	}

	private void stop() {
		position = 0;
		frameTime = 0;
		stopStream();
	}

	private void stopStream() {
		streamEnded = false;
		frameView.removeCallbacks(movieEnd);
		state = STOPPING;
		showState();
		streamController.stopStream(new StreamController.OnFinishListener() {
			@Override
			public void onFinish(int statusCode) {
				state = STOPPED;
				showState();
			}
		});
	}

	private void failed(int statusCode) {
		AppLog.info(TAG, "movie stream failed statusCode: " + statusCode);
		if (state == STOPPING || state == STOPPED) return;
		stopStream();
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.movie_message_play_error)
					.setPositiveButton(R.string.lang_button_ok, null)
					.show();
		}
	}

	private void showFrame(LiveViewFrame frame) {
		if ((state != STARTING && state != PLAYING) || frame.getFrameBuffer() == null) return;
		Bitmap bitmap = BitmapFactory.decodeByteArray(frame.getFrameBuffer(), 0, frame.getWritePos());
		if (bitmap == null) return;
		frameView.setImageBitmap(bitmap);
		frameTime = frame.getFrameTime();
		showTime();
		// The camera sends nothing after the last frame (one frame every 100 ms, videorate=10) and the
		// length is listed in whole seconds: in the last second, or once the stream has ended, the
		// movie ends when no more frames come.
		if (streamEnded || frameTime + 1000 >= seconds * 1000L) {
			frameView.removeCallbacks(movieEnd);
			frameView.postDelayed(movieEnd, 1500);
		}
	}

	private void showState() {
		playButton.setText(state == STOPPED ? R.string.movie_button_play : R.string.movie_button_pause);
		playButton.setEnabled(state == STOPPED || state == PLAYING);
		if (state == STOPPED) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		showTime();
	}

	private void showTime() {
		long now = state == STOPPED ? position * 1000L : frameTime;
		timeText.setText(String.format(Locale.US, "%d:%02d / %d:%02d", now / 60000, now / 1000 % 60, seconds / 60, seconds % 60));
	}
}
