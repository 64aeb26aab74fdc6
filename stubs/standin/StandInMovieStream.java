package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * Stand-in for the camera's movie stream (the part of the camera that plays a movie from the card
 * to the phone after ready_moviestream / start_moviestream). Video goes as RTP over UDP to the
 * phone's videoport: each JPEG frame starts with a packet that has the extension bit and the
 * extension entries 0x0001 (buffer size) and 0x00C8 (frame size), then plain 12-byte-header
 * packets, the last one with the marker bit; timestamps on a 90 kHz clock. Sound goes over TCP on
 * audioport, which the phone connects to: each chunk is a 24-byte header (sequence number at byte
 * 2, timestamp on a 24 kHz clock at byte 4, payload size at byte 20) and 16-bit mono PCM at
 * 24000 Hz. The movie's frames are shown at {@link #FRAME_RATE} per second; its sound is a soft
 * tone. At the end of the movie the camera stops sending and closes the sound connection.
 */
class StandInMovieStream {

    /** Frames per second of the movies the stand-in holds (the app asks for videorate=10). */
    static final int FRAME_RATE = 10;
    static final int SAMPLE_RATE = 24000;
    /** Sound chunk length; the phone counts a gap of more than 40 ms as lost sound. */
    private static final int CHUNK_MS = 20;
    private static final int MAX_PAYLOAD = 1000;

    private final InetAddress client;
    private final int videoPort;
    private ServerSocket audioServer;
    private volatile Socket audio;
    private Thread sender;
    private volatile boolean running;
    /** The camera's Wi-Fi dozes: no frames go out until a request reaches the camera (see StandInCamera.dozeMovieWifi). */
    private volatile boolean dozing;

    /** Opens the stream to the phone; audioPort 0 means video only. */
    StandInMovieStream(InetAddress client, int videoPort, int audioPort) throws IOException {
        this.client = client;
        this.videoPort = videoPort;
        if (audioPort > 0) {
            audioServer = new ServerSocket();
            audioServer.setReuseAddress(true);
            audioServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), audioPort));
            Thread accept = new Thread(() -> {
                try {
                    Socket s = audioServer.accept();
                    s.setTcpNoDelay(true);
                    audio = s;
                } catch (IOException e) {
                    // closed before the phone connected
                }
            }, "standin-audio-accept");
            accept.setDaemon(true);
            accept.start();
        }
    }

    boolean hasSound() {
        return audioServer != null;
    }

    synchronized boolean isSending() {
        return sender != null && sender.isAlive();
    }

    /** Seconds of a movie held as frames. */
    static int seconds(List<byte[]> frames) {
        return (frames.size() + FRAME_RATE - 1) / FRAME_RATE;
    }

    /** Starts sending the movie from startSec. */
    synchronized void start(final List<byte[]> frames, final int startSec) {
        stopSending();
        running = true;
        sender = new Thread(() -> send(frames, startSec), "standin-movie");
        sender.setDaemon(true);
        sender.start();
    }

    /** Stops sending frames until {@link #wake()}. */
    void doze() {
        dozing = true;
    }

    void wake() {
        dozing = false;
    }

    synchronized void stopSending() {
        running = false;
        if (sender != null) {
            try {
                sender.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            sender = null;
        }
    }

    /** Ends the stream: stops sending and closes the sound port. */
    synchronized void close() {
        stopSending();
        closeAudio();
        if (audioServer != null) {
            try {
                audioServer.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void closeAudio() {
        Socket s = audio;
        audio = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void send(List<byte[]> frames, int startSec) {
        int first = startSec * FRAME_RATE;
        long start = System.nanoTime();
        long sample = (long) startSec * SAMPLE_RATE;
        int videoSeq = 0;
        int audioSeq = 0;
        try (DatagramSocket udp = new DatagramSocket()) {
            // With sound, the movie starts once the phone is connected to the sound port.
            for (long end = start + 2000_000_000L; audioServer != null && audio == null && running && System.nanoTime() < end; ) {
                Thread.sleep(10);
            }
            start = System.nanoTime();
            for (int i = first; running && i < frames.size(); i++) {
                for (int c = 0; c < 1000 / FRAME_RATE / CHUNK_MS; c++) {
                    sample = sendSound(audioSeq++, sample);
                }
                if (dozing) {
                    long slept = System.nanoTime();
                    while (dozing && running) {
                        Thread.sleep(10);
                    }
                    start += System.nanoTime() - slept;
                }
                byte[] jpeg = frames.get(i);
                videoSeq = RtpJpeg.sendFrame(udp, client, videoPort, MAX_PAYLOAD, 0x5354414EL, jpeg,
                        (long) i * 90000 / FRAME_RATE, videoSeq, 0x00C8, jpeg.length);
                long due = start + (i - first + 1) * 1000_000_000L / FRAME_RATE;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000_000, (int) (wait % 1000_000));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the stream ends
        }
        if (running) {
            // the movie has ended
            closeAudio();
        }
    }

    /** One sound chunk at sample; returns the next sample position. */
    private long sendSound(int seq, long sample) {
        Socket s = audio;
        if (s == null) {
            return sample + SAMPLE_RATE * CHUNK_MS / 1000;
        }
        int count = SAMPLE_RATE * CHUNK_MS / 1000;
        byte[] chunk = new byte[24 + count * 2];
        chunk[0] = (byte) 0x80;
        chunk[1] = 96;
        RtpJpeg.putInt16(chunk, 2, seq);
        RtpJpeg.putInt32(chunk, 4, sample);
        RtpJpeg.putInt32(chunk, 20, count * 2);
        for (int n = 0; n < count; n++) {
            int v = (int) (2000 * Math.sin(2 * Math.PI * 1000 * (sample + n) / SAMPLE_RATE));
            chunk[24 + 2 * n] = (byte) v;
            chunk[25 + 2 * n] = (byte) (v >> 8);
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write(chunk);
            out.flush();
        } catch (IOException e) {
            closeAudio();
        }
        return sample + count;
    }
}
