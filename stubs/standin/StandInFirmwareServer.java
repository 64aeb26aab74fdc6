package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the firmware information server (its address is hidden in the native olytools library, GetData code 3)
 * and the firmware download server. It listens on loopback and holds a list of firmware files, each for one hard code
 * (body, lens or flash) with a 4-digit version. A POST of the app's {@code <firmware_demand>} XML to
 * {@code /ww_inform/fcache.do} is answered with the licence text and, for each {@code <hardware_info>} whose hard code
 * it holds a file for, that file's {@code <firmware_info>} (the newest it has; the app compares the versions). The file
 * itself is served at {@code /firm/<file_name>}; its first line names its hard code, version and size, the rest is padding.
 * Other requests are answered as the log server does (GET 200: the internet-check page).
 * <p>
 * Point the app at it with the system properties {@code olytools.server=http://127.0.0.1:<port>} (the olytools
 * stand-in's GetData) and {@code oishare.internet.check=http://127.0.0.1:<port>/check}.
 */
public class StandInFirmwareServer extends StandInLogServer {

    public static final String LICENSE = "Firmware licence agreement.\\nUse this firmware only with your own camera.";

    /** One firmware file. */
    private static class Firmware {
        final String hardCode, kind, model, version, fileName;
        final byte[] data;

        Firmware(String hardCode, String kind, String model, String version, int size) {
            this.hardCode = hardCode;
            this.kind = kind;
            this.model = model;
            this.version = version;
            this.fileName = kind + hardCode + "_" + version + ".bin";
            byte[] head = header(hardCode, version, size).getBytes(StandardCharsets.US_ASCII);
            this.data = new byte[size];
            System.arraycopy(head, 0, data, 0, head.length);
            for (int i = head.length; i < data.length; i++) data[i] = (byte) (i * 31);
        }
    }

    /** The first line of a firmware file: what the camera checks it by (hard code, version, whole size). */
    public static String header(String hardCode, String version, int size) {
        return "STANDIN-FW " + hardCode + " " + version + " " + size + "\n";
    }

    private final List<Firmware> files = new ArrayList<>();
    private final List<String> demands = new ArrayList<>();
    private boolean downloadsFail = false;

    /** Adds a firmware file: hard code, kind (E body, L lens, F flash), model name, 4-digit version, size in bytes. */
    public synchronized void addFirmware(String hardCode, String kind, String model, String version, int size) {
        files.add(new Firmware(hardCode, kind, model, version, size));
    }

    /** Downloads fail: the file is answered with 503 (service unavailable). */
    public synchronized void setDownloadsFail(boolean fail) { downloadsFail = fail; }

    /** The demand XMLs received. */
    public synchronized List<String> getDemands() { return new ArrayList<>(demands); }

    public synchronized byte[] getFile(String hardCode, String version) {
        for (Firmware f : files) if (f.hardCode.equals(hardCode) && f.version.equals(version)) return f.data.clone();
        return null;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(ex.getRequestMethod()) && path.equals("/ww_inform/fcache.do")) {
            String demand = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(ex, 200, answer(demand).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/firm/")) {
            download(ex, path.substring("/firm/".length()));
        } else {
            super.handle(ex);
        }
        ex.close();
    }

    /** The firmware information for each hardware of the demand that a file is held for. */
    private synchronized String answer(String demand) {
        demands.add(demand);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><firmware_information>");
        sb.append("<license_agreement>").append(LICENSE).append("</license_agreement>");
        Matcher m = Pattern.compile("<hard_code>([^<]*)</hard_code>").matcher(demand);
        while (m.find()) {
            Firmware newest = null;
            for (Firmware f : files) {
                if (f.hardCode.equals(m.group(1)) && (newest == null || f.version.compareTo(newest.version) > 0)) newest = f;
            }
            if (newest == null) continue;
            sb.append("<firmware_info><model_name>").append(newest.model).append("</model_name>")
                    .append("<hardware_kind>").append(newest.kind).append("</hardware_kind>")
                    .append("<version>").append(newest.version).append("</version>")
                    .append("<file_name>").append(newest.fileName).append("</file_name>")
                    .append("<file_size>").append(newest.data.length).append("</file_size>")
                    .append("<url>").append(getUrl()).append("/firm/").append(newest.fileName).append("</url>")
                    .append("<detail_url>").append(getUrl()).append("/detail/").append(newest.fileName).append("</detail_url>")
                    .append("</firmware_info>");
        }
        return sb.append("</firmware_information>").toString();
    }

    private void download(HttpExchange ex, String name) throws IOException {
        Firmware file = null;
        boolean fail;
        synchronized (this) {
            for (Firmware f : files) if (f.fileName.equals(name)) file = f;
            fail = downloadsFail;
        }
        if (file == null || fail) {
            reply(ex, file == null ? 404 : 503, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        reply(ex, 200, file.data);
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
