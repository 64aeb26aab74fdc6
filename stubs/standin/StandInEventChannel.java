package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera's event channel: the TCP port 65000 on the camera's access point that
 * the phone connects to in release mode (app.camera.RemoconConnection), and on which the camera
 * pushes raw event chunks. It listens on loopback, keeps each phone connection open until the
 * phone closes it or the camera stops, and sends what the camera pushes to every open connection.
 */
public class StandInEventChannel {
    /** The port the app connects to (fixed in RemoconConnection). */
    public static final int PORT = 65000;

    private ServerSocket server;
    private final List<Socket> phones = new ArrayList<>();
    private int connections = 0;

    /** Starts listening on 127.0.0.1:port; false if the port is taken. */
    public synchronized boolean start(int port) {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            server = null;
            return false;
        }
        final ServerSocket listening = server;
        Thread t = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket s = listening.accept();
                    synchronized (StandInEventChannel.this) {
                        phones.add(s);
                        connections++;
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, "StandInEventChannel");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** Sends one event chunk to every phone connected. */
    public synchronized void push(byte[] event) {
        for (Socket s : new ArrayList<>(phones)) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(event);
                out.flush();
            } catch (IOException e) {
                phones.remove(s);
            }
        }
    }

    /** The number of phone connections accepted so far. */
    public synchronized int getConnectionCount() {
        return connections;
    }

    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        server = null;
        for (Socket s : phones) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        phones.clear();
    }
}
