package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera's live view in the remote control (started by
 * exec_takemisc com=startliveview&port=N, stopped by com=stopliveview): JPEG frames of what the
 * camera sees, at the size the phone chose with switch_cammode lvqty, sent as RTP over UDP to the
 * phone's port. Each frame starts with a packet that has the extension bit and the extension
 * entries 0x0001 (the JPEG's size) and 0x0005 (shots left on the card), then plain 12-byte-header
 * packets, the last one with the marker bit; sequence numbers run on from 0, timestamps on a
 * 90 kHz clock.
 */
class StandInLiveview {

    static final int FRAME_RATE = 10;
    private static final int MAX_PAYLOAD = 1400;
    private static final int SCENE_FRAMES = 8;

    private final InetAddress client;
    private final int port;
    private final List<byte[]> frames = new ArrayList<>();
    private volatile int remainCount;
    private volatile boolean running = true;
    private final Thread sender;

    /** Starts sending frames of width x height to client:port. */
    StandInLiveview(InetAddress client, int port, int width, int height, int remainCount) throws IOException {
        this.client = client;
        this.port = port;
        this.remainCount = remainCount;
        for (int i = 0; i < SCENE_FRAMES; i++) {
            frames.add(scene(width, height, i));
        }
        sender = new Thread(this::send, "standin-liveview");
        sender.setDaemon(true);
        sender.start();
    }

    void setRemainCount(int count) {
        remainCount = count;
    }

    /** The scene the camera sees: a sky, the ground and a sun moving over it, frame i of the loop. */
    static byte[] scene(int width, int height, int i) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(110, 160, 220));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(70, 130, 60));
        g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
        g.setColor(new Color(250, 220, 80));
        int r = Math.max(2, height / 8);
        g.fillOval(width * (1 + i) / (SCENE_FRAMES + 2) - r, height / 4 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    boolean isSending() {
        return running && sender.isAlive();
    }

    void stop() {
        running = false;
        sender.interrupt();
        try {
            sender.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send() {
        int seq = 0;
        long start = System.nanoTime();
        try (DatagramSocket udp = new DatagramSocket()) {
            for (long n = 0; running; n++) {
                seq = RtpJpeg.sendFrame(udp, client, port, MAX_PAYLOAD, 0x4C495645L, frames.get((int) (n % frames.size())),
                        n * 90000 / FRAME_RATE, seq, 0x0005, remainCount);
                long wait = start + (n + 1) * 1000_000_000L / FRAME_RATE - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000_000, (int) (wait % 1000_000));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the live view ends
        }
    }
}
