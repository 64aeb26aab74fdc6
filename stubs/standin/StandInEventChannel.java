package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera's event channel of the remote release (the TCP port 65000 that the
 * phone connects to, app.camera.RemoconConnection). The camera pushes one chunk per event: the
 * event id in the first byte, then its data (1: a movie recording started, 2: it ended). When the
 * camera closes the channel it sends the chunk "disconnect" first.
 */
class StandInEventChannel {

    /** The port the phone connects to (fixed in the app). */
    static final int PORT = 65000;
    static final String DISCONNECT = "disconnect";

    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();

    /** Listens on loopback at the given port. */
    StandInEventChannel(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    synchronized (clients) {
                        clients.add(s);
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }, "standin-events-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Phones connected now. */
    int clientCount() {
        synchronized (clients) {
            clients.removeIf(Socket::isClosed);
            return clients.size();
        }
    }

    /** Sends one event to every connected phone. */
    void push(int id, byte[] data) {
        byte[] chunk = new byte[1 + data.length];
        chunk[0] = (byte) id;
        System.arraycopy(data, 0, chunk, 1, data.length);
        write(chunk);
    }

    private void write(byte[] chunk) {
        synchronized (clients) {
            for (Socket s : new ArrayList<>(clients)) {
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(chunk);
                    out.flush();
                } catch (IOException e) {
                    clients.remove(s);
                }
            }
        }
    }

    /** Tells the phones the channel ends, then closes it. */
    void close() {
        write(DISCONNECT.getBytes(StandardCharsets.UTF_8));
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
