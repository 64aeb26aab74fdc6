/*
 * Streams a recorded movie from a camera to this device, driven by CGI requests over HTTP, and
 * hands each received frame to a listener. A caller first runs initializeStream, which switches
 * the camera to play mode and reads whether it streams video only or audio and video. startStream
 * then opens local receiving ports through the movie control object and sends them to the camera
 * with ready_moviestream. It then calls startMovie, and only when playback reports that it has
 * started does it ask the camera to begin sending. stopStream and release undo this with
 * stop_moviestream and exit_moviestream. Each step reports through an OnFinishListener that is
 * chained into the next step, and the fields streamState, stopped, the ports and the movie control
 * object carry state between these asynchronous callbacks.
 */
package com.caldaro.oishare.trans;

import camera.movie.LiveViewFrame;
import camera.movie.MovieControl;

import app.polling.KeepAlivePoller;
import app.util.AppLogger;
import app.util.CgiResponseParser;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.EventListener;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * ムービーストリーム関連
 */
public class StreamController {
    private static final String TAG = "b";

    /**
     * Taken from the application in the constructor, together with commands. Both stay null when
     * the application given is null; in that case setCameraPlayMode reports 400 and every other
     * step finds commands null.
     */
    private HttpClient client = null;
    /**
     * Holds the CGI commands the camera supports. Each request method checks hasCgi first and,
     * when the command is missing, sends nothing and reports a code instead: 200 for the start and
     * stop steps, 501 for the ready, exit and info steps.
     */
    private CgiResponseParser commands = null;
    // 1:未開始 2:準備中 3:ストリーム中 4:停止中
    private int streamState = 1;
    private Context context = null;
    private OIShareApplication app = null;
    /**
     * Port returned by openLiveView in initMovieControl. It must be set before readyMovieStream
     * builds its URL, because that URL tells the camera where to send video.
     */
    private int videoPort = 0;
    /**
     * Set to 65001 only in mode 2. In mode 1 it keeps any earlier value, but the ready URL leaves
     * it out.
     */
    private int audioPort = 0;
    /**
     * Owned by this class: every replacement or exit calls finalize on the old object before
     * dropping it.
     */
    private MovieControl movieControl = null;
    /**
     * Created in the constructor with no-argument Handler(), so frames and the stream check are
     * handled on the constructing thread's Looper.
     */
    private StreamHandler handler = null;
    private FrameListener frameListener = null;
    /**
     * Set to false only when a start request succeeds, and to true when a stop request is sent.
     * Because of this, stopMovieStream skips the camera call when nothing was started or a stop is
     * already under way.
     */
    private boolean stopped = true;
    // 1:ビデオのみ 2:音声+ビデオ
    private int streamMode = 0;

    /**
     * ムービーストリーム設定
     */
    public StreamController(OIShareApplication app) {
        // With a null application every field keeps its default, including a null handler.
        if (app != null) {
            this.app = app;
            client = app.getHttpClient();
            commands = app.getCameraConfig();
            handler = new StreamHandler(this);
            context = app.getApplicationContext();
        }
    }

    //startMovieStreamTS-----------------------------------------
    private void startMovieStreamTS(final String dirName, final int streamMode, final int startSec, final OnFinishListener listener) {
        AppLogger.debugIfLoggable(TAG, "StreamController.startMovieStreamTS");
        if (commands == null || false == commands.hasCgi("start_moviestreamts")) {
            if (listener != null) {
                listener.onFinish(HttpsURLConnection.HTTP_OK);
            }
            return;
        }
        // The start position is sent as a timestamp, so startSec 2 gives 2 * 90000 = 180000. The
        // product is computed in int before it is widened to long.
        long startTimeStamp = startSec * 90000;
        String url = HttpClient.cameraUrl() + "/start_moviestreamts.cgi?DIR=" + dirName +
                "&starttimestamp=" + startTimeStamp + "&audiocodec=pcm&audiosample=24&audiochannel=1" +
                "&videocodec=jpeg&videoquality=vga&videorate=10";
        // The streamMode parameter from startStream decides the URL: mode 1 leaves out the audio
        // parameters.
        if (1 == streamMode) {
            url = HttpClient.cameraUrl() + "/start_moviestreamts.cgi?DIR=" + dirName +
                    "&starttimestamp=" + startTimeStamp + "&videocodec=jpeg&videoquality=vga&videorate=10";
        }

        client.get(url, new HttpClient.ResponseCallback() {
            @Override
            public String onProgress(long requestedBytes, long currentBytes) {
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, "StreamController.startMovieStream onError statusCode=" + statusCode);
                // A transport failure returns the state to 1.
                streamState = 1;
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] content) {
                AppLogger.debugIfLoggable(TAG, "StreamController.startMovieStream onReceive statusCode=" + statusCode);
                // Any status of 300 or above counts as failure. Only a status below 300 marks the
                // stream as running (state 3) and clears stopped, which lets a later
                // stopMovieStream send its request.
                if ((statusCode >= HttpsURLConnection.HTTP_MULT_CHOICE)) {
                    AppLogger.debugIfLoggable(TAG, "StreamController.startMovieStream onReceive error statusCode=" + statusCode);
                    streamState = 1;
                    if (null != listener) {
                        listener.onFinish(statusCode);
                    }
                    return;
                }
                streamState = 3;
                stopped = false;

                if (null != listener) {
                    listener.onFinish(statusCode);
                }
            }
        }, 5000);
    }


    /**
     * ムービーストリーム終了
     */
    private void stopMovieStream(final OnFinishListener listener) {
        AppLogger.debugIfLoggable(TAG, "StreamController.stopMovieStream");
        if (null != handler) {
            // Cancels any pending one-second check first, so the check does not fire while the
            // stream is being torn down.
            handler.removeMessages(StreamHandler.MSG_WHAT_CHECK_STREAM);
        }
        // Reports 200 when no stream was started or the command is missing, so stopStream still
        // goes on to exitMovieStream.
        if (null == commands || false == commands.hasCgi("stop_moviestream") || stopped) {
            if (null != listener) {
                listener.onFinish(HttpsURLConnection.HTTP_OK);
            }
            return;
        }
        // State 4 and stopped are set before the reply arrives, so a second stop call during the
        // request returns at once.
        streamState = 4;
        stopped = true;
        String url = HttpClient.cameraUrl() + "/stop_moviestream.cgi";
        client.get(url, new HttpClient.ResponseCallback() {
            @Override
            public String onProgress(long requestedBytes, long currentBytes) {
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, "StreamController.stopMovieStream onError statusCode=" + statusCode);
                if (null != movieControl) {
                    movieControl.stopMovie();
                }
                //終了
                streamState = 1;
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] content) {
                AppLogger.debugIfLoggable(TAG, "StreamController.stopMovieStream onReceive statusCode=" + statusCode);
                // Local playback is stopped whatever the camera answered.
                if (null != movieControl) {
                    movieControl.stopMovie();
                }
                // The listener runs before an error resets the state. On success the state stays 4
                // until exitMovieStream sets it to 1.
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
                if ((statusCode >= HttpsURLConnection.HTTP_MULT_CHOICE)) {
                    streamState = 1;
                    AppLogger.debugIfLoggable(TAG, "StreamController.stopMovieStream onReceive error statusCode=" + statusCode);
                }
            }
        }, 5000);
    }


    /**
     * ムービーストリーム終了
     */
    private void exitMovieStream(final OnFinishListener listener) {
        AppLogger.debugIfLoggable(TAG, "StreamController.exitMovieStream");
        // Without the exit command the movie control object is still released, and 501 is
        // reported.
        if (null == commands || false == commands.hasCgi("exit_moviestream")) {
            if (null != movieControl) {
                movieControl.finalize();
                movieControl = null;
            }
            if (null != listener) {
                listener.onFinish(HttpsURLConnection.HTTP_NOT_IMPLEMENTED);
            }
            return;
        }
        String url = HttpClient.cameraUrl() + "/exit_moviestream.cgi";
        client.get(url, new HttpClient.ResponseCallback() {
            @Override
            public String onProgress(long requestedBytes, long currentBytes) {
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int vendorCode) {
                if (null != movieControl) {
                    movieControl.finalize();
                    movieControl = null;
                }
                streamState = 1;
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
                AppLogger.debugIfLoggable(TAG, "StreamController.exitMovieStream onError statusCode=" + statusCode);
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] content) {
                AppLogger.debugIfLoggable(TAG, "StreamController.exitMovieStream onReceive statusCode=" + statusCode);
                // On an error or on a reply, with any status, the movie control object is released
                // and the state goes back to 1.
                if (null != movieControl) {
                    movieControl.finalize();
                    movieControl = null;
                }
                streamState = 1;
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
                if ((statusCode >= HttpsURLConnection.HTTP_MULT_CHOICE)) {
                    AppLogger.debugIfLoggable(TAG, "StreamController.exitMovieStream onReceive error statusCode=" + statusCode);
                }
            }
        }, 5000);
    }


    /**
     * ムービーのストリーミングモード取得
     */
    private void getMovieStreamInfo(final OnFinishListener listener) {
        AppLogger.debugIfLoggable(TAG, "StreamController.getMovieStreamInfo");
        if (null == commands || false == commands.hasCgi("get_moviestreaminfo")) {
            if (null != listener) {
                listener.onFinish(HttpsURLConnection.HTTP_NOT_IMPLEMENTED);
            }
            return;
        }
        String url = HttpClient.cameraUrl() + "/get_moviestreaminfo.cgi";
        client.get(url, new HttpClient.ResponseCallback() {
            @Override
            public String onProgress(long requestedBytes, long currentBytes) {
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, "StreamController.getMovieStreamInfo onError statusCode=" + statusCode);
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] content) {
                AppLogger.debugIfLoggable(TAG, "StreamController.getMovieStreamInfo onReceive statusCode=" + statusCode);
                if (null != content) {
                    String contentVal = new String(content);
                    AppLogger.debugIfLoggable(TAG, "StreamController.getMovieStreamInfo contentVal=" + contentVal);
                    // Reads the text between the first <func> and the first </func>. A body
                    // holding <func>videoonly</func> sets streamMode to 1, and
                    // <func>audiovideo</func> sets it to 2. Any other text, a missing tag or a
                    // null body leaves the field unchanged, which is 0 before any successful read.
                    int start = contentVal.indexOf("<func>");
                    int end = contentVal.indexOf("</func>");
                    if (start >= 0 && end >= 0) {
                        String streamInfo = contentVal.substring(start + "<func>".length(), end);
                        if (streamInfo.contains("videoonly")) {
                            streamMode = 1;
                        } else if (streamInfo.contains("audiovideo")) {
                            streamMode = 2;
                        }
                    }
                }
                // The HTTP status is passed on even when the body was null; initializeStream
                // ignores it either way.
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
                if (null == content || (statusCode >= HttpsURLConnection.HTTP_MULT_CHOICE)) {
                    AppLogger.debugIfLoggable(TAG, "StreamController.getMovieStreamInfo onReceive error content null statusCode=" + statusCode);
                }
            }
        }, 5000);
    }

    //MovieControl-----------------------------------------------
    private void initMovieControl(final String dirName, final int streamMode, final int startSec, final int endSec ,final OnFinishListener listener) {
        AppLogger.debugIfLoggable(TAG, "StreamController.initMovieControl");
        // Returns without calling the listener. readyMovieStream checks the same command and then
        // reports 501, so startStream never reaches startMovie when this step was skipped.
        if (null == commands || false == commands.hasCgi("ready_moviestream")) {
            AppLogger.debugIfLoggable(TAG, "StreamController.initMovieControl null == mCmdList");
            return;
        }
        // Any earlier control is finalized before a new one is made, so repeated startStream calls
        // do not leave old ones open.
        if (null != movieControl) {
            movieControl.finalize();
            movieControl = null;
        }
        movieControl = new MovieControl(context, streamMode);
        // These callbacks tie playback to the camera requests. A playback start triggers the
        // camera start request, and that request's result goes to the listener given to
        // startStream.
        movieControl.setListener(new MovieControl.OlyMovieControlListener() {
            @Override
            public void onMovieStarted() {
                AppLogger.debugIfLoggable(TAG, "StreamController.initMovieControl onStartedMovie");
                // Prefers the timestamp variant when the camera lists it. The fallback,
                // startMovieStream, picks its URL from the streamMode field rather than from this
                // parameter.
                if (commands != null && commands.hasCgi("start_moviestreamts")) {
                    startMovieStreamTS(dirName, streamMode, startSec, listener);
                } else {
                    startMovieStream(dirName, startSec, listener);
                }
            }

            // The camera ended the stream (it closes the sound at the movie's end), or nothing
            // played for a while: the frame listener hears of it.
            @Override
            public void onMovieStopped(int state) {
                if (null != frameListener) {
                    frameListener.onStreamEnd(state);
                }
            }

            @Override
            public void onPlayTime(long playTime) {
            }

            @Override
            public void onPicture(LiveViewFrame liveViewFrame) {
                // Frames are posted to the handler instead of being handled here, so handleFrame
                // and the frame listener run on the handler's thread.
                if (null == handler) {
                    return;
                }
                Message msg = Message.obtain();
                msg.what = StreamHandler.MSG_WHAT_SHOW_FRAME;
                msg.obj = liveViewFrame;
                handler.sendMessage(msg);
            }
        });
        //PC利用側ポート番号設定
        videoPort = movieControl.openLiveView(0);
        // Only mode 2 opens the audio connection to the camera's address at port 65001.
        if (2 == streamMode) {
            movieControl.connect(HttpClient.cameraAddress(), 65001);
            audioPort = 65001;
        }
    }


    //readyMovieStream------------------------------------------
    private void readyMovieStream(final int streamMode, final OnFinishListener listener) {
        AppLogger.debugIfLoggable(TAG, "StreamController.readyMovieStream");
        if (null == commands || false == commands.hasCgi("ready_moviestream")) {
            if (null != listener) {
                listener.onFinish(HttpsURLConnection.HTTP_NOT_IMPLEMENTED);
            }
            return;
        }
        // State 2 is set before the request. release treats state 2 as a stream that must be
        // stopped.
        streamState = 2;
        // Any mode other than 1 asks for audio over TCP at audioPort and video over UDP at
        // videoPort; mode 1 asks for video only.
        String url = HttpClient.cameraUrl() + "/ready_moviestream.cgi?audiomethod=tcp&videomethod=udp&audioport=" +
                audioPort + "&videoport=" + videoPort;
        if (1 == streamMode) {
            url = HttpClient.cameraUrl() + "/ready_moviestream.cgi?videomethod=udp&videoport=" + videoPort;
        }
        AppLogger.debugIfLoggable(TAG, "StreamController.readyMovieStream url=" + url);
        client.get(url, new HttpClient.ResponseCallback() {
            @Override
            public String onProgress(long requestedBytes, long currentBytes) {
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int vendorCode) {
                streamState = 1;
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
                AppLogger.debugIfLoggable(TAG, "StreamController.readyMovieStream onError statusCode=" + statusCode);
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] content) {
                AppLogger.debugIfLoggable(TAG, "StreamController.readyMovieStream onReceive statusCode=" + statusCode);
                // A failure status resets the state but still reaches the listener once.
                // startStream treats any status other than 200 as failure.
                if ((statusCode >= HttpsURLConnection.HTTP_MULT_CHOICE)) {
                    AppLogger.debugIfLoggable(TAG, "StreamController.readyMovieStream onReceive error statusCode=" + statusCode);
                    streamState = 1;
                }
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
            }
        }, 5000);
    }

    /**
     * Holds its owner through a WeakReference so that queued messages do not keep the controller
     * alive. Once the owner is collected, messages are dropped.
     */
    private static class StreamHandler extends Handler {
        private final static int MSG_WHAT_CHECK_STREAM = 0x02;
        private final static int MSG_WHAT_SHOW_FRAME = 0x01;
        private WeakReference owner = null;

        StreamHandler(StreamController mgr) {
            this.owner = new WeakReference(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            StreamController mgr = (StreamController) this.owner.get();
            if (null == mgr) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_SHOW_FRAME:
                    mgr.handleFrame((LiveViewFrame) msg.obj);
                    break;
                case MSG_WHAT_CHECK_STREAM:
                    // Runs only after a second with no frames while streaming, and passes the
                    // application to the keep-alive poller.
                    KeepAlivePoller.queryConnectMode(mgr.app);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every frame goes to the frame listener, in any state. Only in state 3 does the method also
     * restart the one-second check.
     */
    private void handleFrame(LiveViewFrame liveViewFrame) {
        if (null == liveViewFrame) {
            return;
        }
        if (null != frameListener) {
            frameListener.onFrame(liveViewFrame);
        }
        if (3 != streamState) {
            return;
        }
        // Removing the pending check and sending a new one means the check runs only when no frame
        // has arrived for 1000 ms. For example, frames every 100 ms keep pushing it back.
        if (null != handler) {
            handler.removeMessages(StreamHandler.MSG_WHAT_CHECK_STREAM);
        }
        //カメラチェック用メッセージ送信
        handler.sendEmptyMessageDelayed(StreamHandler.MSG_WHAT_CHECK_STREAM, 1 * 1000);
    }

    private void startMovieStream(final String dirName, final int startSec, final OnFinishListener listener) {
        AppLogger.debugIfLoggable(TAG, "StreamController.startMovieStream");
        if (null == commands || false == commands.hasCgi("start_moviestream")) {
            if (null != listener) {
                listener.onFinish(HttpURLConnection.HTTP_OK);
            }
            return;
        }
        String url = HttpClient.cameraUrl() + "/start_moviestream.cgi?DIR=" + dirName +
                "&startsec=" + startSec +
                "&audiocodec=pcm&audiosample=24&audiochannel=1&videocodec=jpeg&videoquality=vga&videorate=10";
        // Reads the streamMode field set by getMovieStreamInfo, so initializeStream is expected to
        // have run first. With the field at 0 or 2, the audio parameters are included.
        if (1 == streamMode) {
            url = HttpClient.cameraUrl() + "/start_moviestream.cgi?DIR=" + dirName + "&startsec=" + startSec +
                    "&videocodec=jpeg&videoquality=vga&videorate=10";
        }
        AppLogger.debugIfLoggable(TAG, "StreamController.startMovieStream url=" + url);

        client.get(url, new HttpClient.ResponseCallback() {
            @Override
            public String onProgress(long requestedBytes, long currentBytes) {
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, "StreamController.startMovieStream onError statusCode=" + statusCode);
                streamState = 1;
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] content) {
                AppLogger.debugIfLoggable(TAG, "StreamController.startMovieStream onReceive statusCode=" + statusCode);
                if ((statusCode >= HttpsURLConnection.HTTP_MULT_CHOICE)) {
                    AppLogger.debugIfLoggable(TAG, "StreamController.startMovieStream onReceive error statusCode=" + statusCode);
                    streamState = 1;
                    if (null != listener) {
                        listener.onFinish(statusCode);
                    }
                    return;
                }
                streamState = 3;
                stopped = false;

                if (null != listener) {
                    listener.onFinish(statusCode);
                }
            }
        }, 5000);
    }

    /**
     * 動画ストリーム開始
     */
    public void startStream(final String dirName, final int streamMode, final int startSec, final int endSec ,final OnFinishListener listener) {
        AppLogger.debugIfLoggable(TAG, "StreamController.startStream");

        // Order matters: initMovieControl fills videoPort and audioPort, and readyMovieStream puts
        // them in its URL.
        initMovieControl(dirName, streamMode, startSec, endSec, listener);
        readyMovieStream(streamMode, new OnFinishListener() {
            @Override
            public void onFinish(final int statusCode) {
                // Only exactly 200 counts as success here; any other status, including other 2xx
                // codes, goes to the caller as failure.
                if (HttpsURLConnection.HTTP_OK != statusCode) {
                    if (null != listener) {
                        listener.onFinish(statusCode);
                    }
                    return;
                }
                // Passes the span endSec - startSec, so 10 and 25 give 15. The caller's listener
                // is not called here; it hears the result later, through onMovieStarted and the
                // camera start request.
                movieControl.startMovie(endSec - startSec);
            }
        });
    }


    /**
     * ムービーストリーム停止
     */
    public void stopStream(final OnFinishListener listener) {
        // Exit runs only after stop reports exactly 200. Otherwise the caller gets the stop status
        // and the movie control object is left as it was.
        stopMovieStream(new OnFinishListener() {
            @Override
            public void onFinish(final int statusCode) {
                if (HttpsURLConnection.HTTP_OK != statusCode) {
                    if (null != listener) {
                        listener.onFinish(statusCode);
                    }
                    return;
                }
                exitMovieStream(listener);
            }
        });
    }

    /**
     * ストリーム解放
     */
    public void release() {
        // In states 1 and 4 the control is released at once. In states 2 and 3 the stream is
        // stopped first and the control is released when that chain finishes, whatever its status.
        // The null check covers the case where exitMovieStream already released it.
        if (2 != streamState && 3 != streamState) {
            if (null != movieControl) {
                movieControl.finalize();
                movieControl = null;
            }
        } else {
            stopStream(new OnFinishListener() {
                @Override
                public void onFinish(final int statusCode) {
                    if (null != movieControl) {
                        movieControl.finalize();
                        movieControl = null;
                    }
                }
            });
        }
    }


    /**
     * ストリーム状態取得
     */
    public int getState() {
        return streamState;
    }

    /**
     * ストリームモード取得
     */
    public int getStreamMode() {
        return streamMode;
    }

    /**
     * ストリーム機能初期化
     */
    public void initializeStream(final OnFinishListener listener) {
        AppLogger.debugIfLoggable(TAG, "StreamController.initializeStream");
        // Play mode must succeed before the stream info is read. The final result is reported 100
        // ms later through a Handler bound to the thread running the callback, so that thread
        // needs a Looper.
        setCameraPlayMode(new OnFinishListener() {
            @Override
            public void onFinish(final int statusCode) {
                AppLogger.debugIfLoggable(TAG, "StreamController.initializeStream setCameraPlayMode.onFinish");
                // A failed switch is reported with its own status and skips the info request.
                if (HttpsURLConnection.HTTP_OK != statusCode) {
                    if (null != listener) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFinish(statusCode);
                            }
                        }, 100);
                    }
                    return;
                }
                // The info step's status is ignored: once play mode is set, the caller always gets
                // 200, even if streamMode was left unchanged.
                getMovieStreamInfo(new OnFinishListener() {
                    @Override
                    public void onFinish(final int statusCode) {
                        AppLogger.debugIfLoggable(TAG, "StreamController.initializeStream getMovieStreamInfo.onFinish");
                        if (null != listener) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(HttpsURLConnection.HTTP_OK);
                                }
                            }, 100);
                        }
                    }
                });
            }
        });
    }

    /**
     * Needs only a client; without one it reports 400 locally. Any status from the camera,
     * including errors, is passed straight on.
     */
    public void setCameraPlayMode(final OnFinishListener listener) {
        if (null == client) {
            if (null != listener) {
                listener.onFinish(HttpURLConnection.HTTP_BAD_REQUEST);
            }
            return;
        }
        String url = HttpClient.cameraUrl() + "/switch_cammode.cgi?mode=play";
        client.get(url, new HttpClient.ResponseCallback() {
            @Override
            public String onProgress(long requestedBytes, long currentBytes) {
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int vendorCode) {
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
            }

            @Override
            public void onReceive(int statusCode, Map headers, byte[] content) {
                if (null != listener) {
                    listener.onFinish(statusCode);
                }
            }
        }, 3000);
    }

    /**
     * Replaces any earlier listener. Passing null silences both frame and end notices.
     */
    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /**
     * 共通用インターフェース
     */
    public interface OnFinishListener extends EventListener {
        /**
         * Receives either an HTTP status from the camera or a code produced locally when a step is
         * skipped: 200, 400 or 501.
         */
        void onFinish(int statusCode);
    }

    /**
     * onFrame is called on the handler's thread for every non-null frame. onStreamEnd receives the
     * state value reported by the movie control object.
     */
    public interface FrameListener extends EventListener {
        void onFrame(LiveViewFrame frame);

        void onStreamEnd(int reason);
    }
}
