/*
 * Plays the local video whose path arrives in the "MOVIE_FILE_PATH" intent extra, with its own
 * play/pause button, seek bar and time labels. onCreate only binds views; onResume wires the
 * player through setupPlayer and onPause releases it, so the player is rebuilt on each resume.
 * Once the video is prepared, the seek bar range becomes the duration in milliseconds and playback
 * starts. While playing, a single-thread scheduler posts a UI update to the main thread every 200
 * ms. Pause, completion, error and release shut the scheduler down, and each start replaces it.
 */
package com.caldaro.oishare.track.loglist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

import app.util.Utilities;
import app.util.AppLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LocalMoviePlayerActivity extends BaseFragmentActivity {

    private static final String TAG = LocalMoviePlayerActivity.class.getSimpleName();

    private LinearLayout controlsLayout = null;
    private VideoView videoView = null;
    private String moviePath = null;

    private ImageView playButton = null;
    private SeekBar seekBar = null;
    private TextView currentTimeText = null;
    private TextView durationText = null;
    private AlertDialog errorDialog = null;
    /**
     * Media duration in ms, set in onPrepared. It is 0 before that, so seekToPosition treats any
     * positive target as past the end.
     */
    private int durationMs = 0;
    /**
     * Drives the progress updates; startProgressTimer shuts down the previous one before creating
     * a new one.
     */
    private ScheduledExecutorService progressExecutor = null;

    /**
     * The scheduler thread only posts work; all view access runs on the main looper. Each posted
     * task rechecks the current executor, so ticks posted after a shutdown are dropped instead of
     * moving the bar after a pause.
     */
    private void startProgressTimer( ) {
        if( null != progressExecutor ) {
            progressExecutor.shutdown( );
        }
        progressExecutor = Executors.newSingleThreadScheduledExecutor( );
        progressExecutor.scheduleAtFixedRate(
                new Runnable( ) {
                    public void run( ) {
                        Handler handler = new Handler( Looper.getMainLooper() );
                        handler.post( new Runnable( ) {
                            @Override
                            public void run( ) {
                                if( null == progressExecutor ) { return; }
                                if( progressExecutor.isShutdown( ) ) { return; }
                                if( null == videoView ) { return; }

                                int currentPosition = videoView.getCurrentPosition( );
                                if( videoView.isPlaying( ) ) {
                                    currentTimeText.setText( TrackUtils.formatDuration( currentPosition ) );
                                    // The bar only moves forward here, so a reported position
                                    // slightly behind the bar does not pull it back.
                                    if( seekBar.getProgress( ) <= currentPosition ){
                                        seekBar.setProgress( currentPosition );
                                    }
                                }
                            }
                        } );
                    }
                }, 0, 200, TimeUnit.MILLISECONDS );
    }

    private void setupPlayer( ) {
        // Play stays disabled until onPrepared; the error handler also reads this state to detect
        // a failure before preparation.
        playButton.setEnabled( false );
        videoView.setVideoPath( moviePath );
        currentTimeText.setText( TrackUtils.formatDuration( 0L ) );

        videoView.setOnTouchListener( new View.OnTouchListener( ) {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent ) {
                // ACTION_DOWN on the video toggles the control panel between visible and invisible
                // and consumes the event; all other actions are left unconsumed.
                boolean setControlVisiblity = false;
                switch( motionEvent.getAction( ) ) {
                    case MotionEvent.ACTION_DOWN :
                        // コントロールが表示されていなければ表示させる
                        if( controlsLayout.getVisibility( ) != View.VISIBLE ) {
                            // 表示させる
                            setControlVisiblity = true;
                        }
                        else {
                            setControlVisiblity = false;
                        }
                        if( AppLog.isDebugLoggable() ){
                            AppLog.debug( TAG, "mVideoView.onTouch setControlVisiblity:" + String.valueOf( setControlVisiblity ) );
                        }
                        controlsLayout.setVisibility( ( setControlVisiblity ) ? View.VISIBLE : View.INVISIBLE );
                        controlsLayout.requestLayout( );
                        return true;
                    case MotionEvent.ACTION_CANCEL :
                    case MotionEvent.ACTION_OUTSIDE :
                    case MotionEvent.ACTION_MOVE :
                    case MotionEvent.ACTION_UP :
                    default :
                        break;
                }
                return false;
            }
        } );

        videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener( ) {
            @Override
            public void onPrepared( MediaPlayer mediaPlayer ) {
                playButton.setEnabled( true );
                seekBar.setEnabled( true );
                seekBar.setProgress( 0 );
                // The duration in ms also becomes the seek bar maximum, so bar progress and
                // playback position share one unit.
                durationMs = mediaPlayer.getDuration( );
                durationText.setText( TrackUtils.formatDuration( durationMs ) );
                seekBar.setMax( durationMs );

                startPlayback( );
            }
        } );

        videoView.setOnErrorListener( new MediaPlayer.OnErrorListener( ) {
            @Override
            public boolean onError( MediaPlayer mediaPlayer, int what, int extra ) {
                if( AppLog.isDebugLoggable() ){
                    AppLog.debug( TAG, "onError what=" + what + " extra=" + extra );
                }
                String msg = getResources( ).getString( R.string.msg_movie_play_error );
                // The second message is appended when the error happens before preparation
                // finished, or when extra is -1010 or -1007, the MediaPlayer unsupported and
                // malformed codes.
                if( !playButton.isEnabled( ) || -1010 == extra || -1007 == extra ) {
                    msg = msg + "\n" + getResources( ).getString( R.string.msg_sound_movie_play_error );
                }
                videoView.stopPlayback( );
                showErrorDialog( msg );
                if( null != progressExecutor ) {
                    progressExecutor.shutdown( );
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        } );

        videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener( ) {
            @Override
            public void onCompletion( MediaPlayer mediaPlayer ) {
                // On completion the labels and bar are pinned to the full duration and the button
                // returns to the play icon.
                currentTimeText.setText( TrackUtils.formatDuration( durationMs ) );
                seekToPosition( durationMs, false );
                seekBar.setProgress( durationMs );
                playButton.setImageDrawable( null );
                playButton.setImageResource( R.drawable.btn_log_movie_play );
                progressExecutor.shutdown( );
            }
        } );

        playButton.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                // Pauses when playing. Otherwise resumes, restarting from 0 when the position has
                // reached durationMs, as it does after completion.
                if( videoView.isPlaying( ) ) {     // 再生中
                    pausePlayback( );    // 一時停止
                }

                else {      // 一時停止中

                    int currentPosition = videoView.getCurrentPosition( );

                    if( durationMs <= currentPosition ) {  // 再生終了している場合
                        seekBar.setProgress( 0 );
                        seekToPosition( 0, false );
                    }
                    else {   // 一時停止位置から再開する
                        seekBar.setProgress( videoView.getCurrentPosition( ) );
                    }
                    startPlayback( );
                }
            }
        } );

        // シークバーのリスナの登録
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( ) {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // Each user change seeks at once while playback stays paused from
                // onStartTrackingTouch. Releasing the bar seeks again, but playback does not
                // resume until play is pressed.
                if( !fromUser ) { return; }     // ユーザ操作でない場合を除外
                int mseconds = seekBar.getProgress( );
                seekToPosition( mseconds, false );
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {
                pausePlayback( );     // 一時停止
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {
                int mseconds = seekBar.getProgress( );
                seekToPosition( mseconds, false );
            }
        } );
    }


    private void showErrorDialog( String msg ) {

        // Skipped once the activity is finishing. An open dialog is dismissed first so only one
        // error shows, and onDismiss clears the field.
        if( isFinishing( ) ) { return; }


        // 他ダイアログが表示されていたら、ダイアログを閉じる
        if( null != errorDialog ) {
            if( errorDialog.isShowing( ) ) {
                errorDialog.dismiss( );
            }
        }


        String label = getResources( ).getString( R.string.btn_ok );

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( null );
        builder.setMessage( msg );
        builder.setCancelable( false );
        builder.setPositiveButton( label, new DialogInterface.OnClickListener( ) {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // The dialog cannot be cancelled, so OK, which closes the activity, is the only
                // way out.
                finish( );
            }
        } );

        errorDialog = builder.create( );
        errorDialog.setOnShowListener( new DialogInterface.OnShowListener( ) {

            @Override
            public void onShow( DialogInterface dialog ) {

                // The font size is applied in onShow, once the dialog is shown.
                Utilities.setDefaultDialogFontSize( errorDialog );
            }
        } );
        errorDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialogInterface ) {
                errorDialog = null;
            }
        });
        errorDialog.show( );
    }


    /**
     * Stops the progress timer, then playback; does nothing when the views are not bound.
     */
    void releasePlayer( ) {
        if( videoView == null )
            return;
        if( null != progressExecutor ) {
            progressExecutor.shutdown( );
        }
        videoView.stopPlayback( );
    }


    /**
     * The timer is stopped before the pause so no tick overwrites the paused position.
     */
    void pausePlayback( ) {
        progressExecutor.shutdown( );
        if( videoView != null ) {
            videoView.pause( );
            playButton.setImageDrawable( null );
            playButton.setImageResource( R.drawable.btn_log_movie_play );
        }
    }

    /**
     * Starts the video, shows the pause icon and starts a fresh progress timer.
     */
    void startPlayback( ) {
        if( videoView != null ) {
            videoView.start( );
            playButton.setImageDrawable( null );
            playButton.setImageResource( R.drawable.btn_log_movie_pause );

            startProgressTimer( );
        }
    }


    /**
     * A target beyond durationMs wraps to 0; for example, 70000 on a 60000 ms video seeks to the
     * start. Label, bar and video move together, and startPlaying resumes playback afterwards.
     */
    void seekToPosition( int ms, boolean startPlaying ) {

        if( videoView != null ) {
            if( durationMs < ms ) {
                ms = 0;
            }

            currentTimeText.setText( TrackUtils.formatDuration( ms ) );
            seekBar.setProgress( ms );
            videoView.seekTo( ms );
        }
        if( startPlaying ) {
            startPlayback( );
        }
    }


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_local_movie_play );
        moviePath = getIntent( ).getStringExtra( "MOVIE_FILE_PATH" );
        videoView = ( VideoView )findViewById( R.id.movie_play_view );
        playButton = ( ImageView )findViewById( R.id.image_log_movie_play );
        seekBar = ( SeekBar )findViewById( R.id.seekbar_log_movie_play );
        currentTimeText = ( TextView )findViewById( R.id.text_log_movie_play_current_time );
        durationText = ( TextView )findViewById( R.id.text_log_movie_play_duration );
        controlsLayout = ( LinearLayout )findViewById( R.id.panel_log_movie_play_control );

        findViewById( R.id.image_log_movie_play_close ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                finish( );
            }
        } );

    }

    @Override
    protected void onPause( ) {
        super.onPause( );
        // Releasing here pairs with setupPlayer in onResume, so on return the video is loaded
        // again and plays once prepared.
        releasePlayer( );

        // A showing error dialog is dismissed and forgotten, so it is not kept across the pause.
        if( null != errorDialog ) {
            if( errorDialog.isShowing( ) ) {
                errorDialog.dismiss( );
                errorDialog = null;
            }
        }

    }

    @Override
    protected void onResume( ) {
        super.onResume( );
        setupPlayer( );
    }
}
