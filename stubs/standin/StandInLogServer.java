package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the servers the camera and app logs are uploaded to (their addresses are hidden in the native olytools
 * library) and for the page the app fetches to see whether the internet can be reached. It listens on loopback, answers
 * GET with 200 and stores every PUT body under its path.
 * <p>
 * Point the app at it with the system properties {@code olytools.server=http://127.0.0.1:<port>} (the olytools
 * stand-in's GetData) and {@code oishare.internet.check=http://127.0.0.1:<port>/check}.
 */
public class StandInLogServer extends LoopbackHttpServer {

    private final Map<String, byte[]> received = new LinkedHashMap<>();

    /** What was uploaded: request path to body, in the order received. */
    public synchronized Map<String, byte[]> getReceived() {
        return new LinkedHashMap<>(received);
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if ("PUT".equals(ex.getRequestMethod())) {
            synchronized (this) {
                received.put(ex.getRequestURI().getPath(), body);
            }
        }
        byte[] reply = "ok".getBytes();
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }
}
