package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Part of the stand-in camera: the RTP packets its live view and its movie stream send JPEG frames in. Each frame
 * starts with a packet that has the extension bit and two extension entries (0x0001 with the JPEG's size, then one
 * the stream chooses), then plain 12-byte-header packets, the last one with the marker bit.
 */
final class RtpJpeg {

    private RtpJpeg() {
    }

    /** Sends one JPEG frame to client:port in packets of at most maxPayload bytes; returns the next sequence number. */
    static int sendFrame(DatagramSocket udp, InetAddress client, int port, int maxPayload, long ssrc, byte[] jpeg,
                         long timestamp, int seq, int entry, long entryValue) throws IOException {
        int pos = 0;
        boolean firstPacket = true;
        while (pos < jpeg.length) {
            int len = Math.min(maxPayload, jpeg.length - pos);
            boolean last = pos + len == jpeg.length;
            int head = firstPacket ? 12 + 4 + 16 : 12;
            byte[] p = new byte[head + len];
            p[0] = (byte) (firstPacket ? 0x90 : 0x80);
            p[1] = (byte) ((last ? 0x80 : 0) | 96);
            putInt16(p, 2, seq & 0xFFFF);
            putInt32(p, 4, timestamp);
            putInt32(p, 8, ssrc);
            if (firstPacket) {
                putInt16(p, 14, 4);
                putInt16(p, 16, 0x0001);
                putInt16(p, 18, 1);
                putInt32(p, 20, jpeg.length);
                putInt16(p, 24, entry);
                putInt16(p, 26, 1);
                putInt32(p, 28, entryValue);
            }
            System.arraycopy(jpeg, pos, p, head, len);
            udp.send(new DatagramPacket(p, p.length, client, port));
            pos += len;
            seq = (seq + 1) & 0xFFFF;
            firstPacket = false;
        }
        return seq;
    }

    static void putInt16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void putInt32(byte[] b, int off, long v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
