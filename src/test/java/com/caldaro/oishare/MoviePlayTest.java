package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.caldaro.oishare.trans.ImageTransListActivity;
import com.caldaro.oishare.trans.MoviePlayActivity;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import standin.StandInCamera;

/**
 * A movie on the stand-in camera's card, opened from the image list, plays as a stream: JPEG frames over UDP and
 * sound over TCP reach the player screen; its first play shows the first frame to the last and stops; pause, play
 * and stop work; a movie the camera refuses shows the error.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayTest {
    private static final String DIR = "/DCIM/100STAND";
    private static final String MOVIE = "P1010003.MOV";
    /** 3.5 seconds at 10 frames per second; frame i is 20 + i pixels wide. */
    private static final int FRAMES = 35;

    private StandInCamera camera;
    private final Phone phone = new Phone();
    /** Bytes the app has written to its AudioTrack. */
    private final AtomicLong audioBytes = new AtomicLong();
    private ShadowAudioTrack.OnAudioDataWrittenListener audioClock;
    /** Looper time at which the sound's first byte played, had it played without a break. */
    private volatile long soundStart;

    @Before
    public void setUp() throws Exception {
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putBoolean("settings.is.showMovie", true);
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < FRAMES; i++) {
            frames.add(jpeg(20 + i, new Color(255 - 6 * i, 6 * i, 128)));
        }
        camera = new StandInCamera();
        camera.addImage(1, new StandInCamera.Image(DIR, MOVIE, frames, 0x5a21, 0x6000));
        Phone.startCamera(camera);
        Phone.joinWifi("CAM-STANDIN", -1);
        // What the connection does: the camera's command list.
        Phone.readCommandList(app, camera);
        // The sound hardware: sound written plays in real time (48 bytes of 16-bit mono a millisecond) after the
        // sound before it; each 100 ms played (2400 frames) is reported on the looper's clock.
        audioClock = (track, data, format) -> {
            long before = audioBytes.getAndAdd(data.length);
            soundStart = Math.max(soundStart, SystemClock.uptimeMillis() - before / 48);
            for (long n = before / 4800; n < (before + data.length) / 4800; n++) {
                new Handler(Looper.getMainLooper()).postAtTime(() -> positionReached(track), soundStart + (n + 1) * 100);
            }
        };
        ShadowAudioTrack.addAudioDataListener(audioClock);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(audioClock);
        if (camera != null) camera.stop();
    }

    private static void positionReached(AudioTrack track) {
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return;
        try {
            Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
            post.setAccessible(true);
            post.invoke(null, new WeakReference<>(track), 4 /* NATIVE_EVENT_NEW_POS */, 0, 0, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] jpeg(int width, Color color) throws Exception {
        BufferedImage img = new BufferedImage(width, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < 12; y++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Lets the main looper run until the condition holds, its clock going as fast as the real one: the camera sends
     * the movie in real time and the player's own timeouts are on the looper's clock.
     */
    private static void waitFor(BooleanSupplier condition, long ms) {
        long last = System.currentTimeMillis();
        for (long end = last + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private long requests(String command) {
        return camera.getRequestLog().stream().filter(r -> r.contains(command)).count();
    }

    /** Width of the frame the player shows, 0 for none. */
    private static int shownWidth(MoviePlayActivity player) {
        ImageView view = player.findViewById(R.id.movie_frame);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** From the image list: the movie's thumbnail, its full view, the play button; returns the player. */
    private MoviePlayActivity openMovie(Runnable beforePlay) {
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        ImageTransListActivity list = (ImageTransListActivity) phone.start(new Intent(app, ImageTransListActivity.class));
        GridView grid = list.findViewById(R.id.trans_grid);
        waitFor(() -> grid.getAdapter().getCount() == 1, 30000);
        assertEquals(1, grid.getAdapter().getCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        waitFor(() -> grid.getChildCount() == 1
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.trans_item_thumb)).getDrawable() != null, 30000);
        // A long press opens the full view, which offers to play the movie.
        View cell = grid.getChildAt(0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0);
        phone.run(200);
        assertEquals(View.VISIBLE, list.findViewById(R.id.trans_movie_play).getVisibility());
        beforePlay.run();
        assertTrue(phone.tap("trans_movie_play"));
        phone.runUntil(MoviePlayActivity.class, 10000);
        assertTrue(phone.top() instanceof MoviePlayActivity);
        return (MoviePlayActivity) phone.top();
    }

    @Test
    public void playsPausesAndStopsTheMovie() {
        MoviePlayActivity player = openMovie(() -> { });
        TextView time = player.findViewById(R.id.movie_time);
        TextView play = player.findViewById(R.id.movie_play);

        // The first play shows the movie from its first frame to its last, then the player stops by itself.
        Set<Integer> widths = new HashSet<>();
        waitFor(() -> {
            widths.add(shownWidth(player));
            return requests("exit_moviestream") == 1 && play.isEnabled();
        }, 30000);
        assertTrue("first frame shown: " + widths, widths.contains(20));
        assertEquals(20 + FRAMES - 1, shownWidth(player));
        assertTrue("sound played", audioBytes.get() > 0);
        assertEquals(1, requests("ready_moviestream.cgi?audiomethod=tcp&videomethod=udp&audioport=65001"));
        assertEquals(1, requests("start_moviestream.cgi?DIR=" + DIR + "/" + MOVIE + "&startsec=0&audiocodec=pcm"));
        assertEquals(1, requests("stop_moviestream"));
        assertEquals("0:00 / 0:04", time.getText().toString());

        // Played again, past the first second, pause.
        assertTrue(phone.tap("movie_play"));
        waitFor(() -> requests("start_moviestream") == 2 && shownWidth(player) >= 30 && shownWidth(player) < 20 + FRAMES - 1, 30000);
        int width = shownWidth(player);
        assertTrue("frame shown: " + width, width >= 30 && width < 20 + FRAMES - 1);
        String shown = time.getText().toString();
        int second = Integer.parseInt(shown.substring(2, 4));
        assertEquals("0:04", shown.substring(shown.indexOf('/') + 2));
        assertTrue(phone.tap("movie_play"));
        waitFor(() -> requests("exit_moviestream") == 2 && play.isEnabled(), 10000);
        assertEquals(2, requests("stop_moviestream"));
        assertFalse(camera.isMovieSending());
        assertFalse(camera.isMovieStreamOpen());
        assertEquals(player.getString(R.string.movie_button_play), play.getText().toString());

        // Play goes on from the paused second.
        assertTrue(phone.tap("movie_play"));
        waitFor(() -> requests("start_moviestream") == 3 && shownWidth(player) > width, 30000);
        assertEquals(1, requests("startsec=" + second + "&"));
        assertTrue(shownWidth(player) > width);

        // Stop ends the stream and goes back to the start.
        assertTrue(phone.tap("movie_stop"));
        waitFor(() -> requests("exit_moviestream") == 3 && play.isEnabled(), 10000);
        assertEquals(3, requests("stop_moviestream"));
        assertFalse(camera.isMovieStreamOpen());
        assertEquals("0:00 / 0:04", time.getText().toString());
    }

    @Test
    public void movieTheCameraRefusesShowsTheError() {
        // The movie is deleted on the camera after the list was read.
        MoviePlayActivity player = openMovie(() -> assertTrue(camera.removeImage(1, DIR, MOVIE)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && requests("exit_moviestream") == 1, 30000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(player.getString(R.string.movie_message_play_error), shadowOf(dialog).getMessage().toString());
        assertEquals(1, requests("start_moviestream"));
        assertFalse(camera.isMovieStreamOpen());
        assertEquals(0, shownWidth(player));
        assertEquals(player.getString(R.string.movie_button_play), ((TextView) player.findViewById(R.id.movie_play)).getText().toString());
    }
}
