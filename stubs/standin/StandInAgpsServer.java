package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server the A-GPS assist data comes from (its address is not in the app's sources). It listens on
 * loopback and serves each kind of assist data it holds at {@code /AGPS_DATA_<kind>}, the names the app caches them
 * under; 404 for a kind it does not have.
 * <p>
 * Point the app at it with the system property {@code oishare.agps.server=http://127.0.0.1:<port>}
 * (read by track.gpsassistdata.GpsAssistDataActivity).
 */
public class StandInAgpsServer {

    private final Map<String, byte[]> data = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private HttpServer server;

    /** Starts listening on 127.0.0.1:port (0 = any free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) {
            s.stop(0);
        }
    }

    /** The value for the oishare.agps.server property. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Publishes one kind of assist data (e.g. "00030000"). */
    public synchronized void put(String kind, byte[] bytes) {
        data.put(kind, bytes);
    }

    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] body;
        synchronized (this) {
            String path = ex.getRequestURI().getPath();
            requestLog.add(ex.getRequestMethod() + " " + path);
            body = path.startsWith("/AGPS_DATA_") ? data.get(path.substring("/AGPS_DATA_".length())) : null;
        }
        try {
            if (body == null || !"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }
}
