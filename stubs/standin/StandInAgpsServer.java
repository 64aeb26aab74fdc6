package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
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
public class StandInAgpsServer extends LoopbackHttpServer {

    private final Map<String, byte[]> data = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();

    /** Publishes one kind of assist data (e.g. "00030000"). */
    public synchronized void put(String kind, byte[] bytes) {
        data.put(kind, bytes);
    }

    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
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
