package com.caldaro.oishare;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * HTTP client for the camera CGI commands and the few Internet checks. Requests run one at a time,
 * in order, on one background thread; the results come back on the main thread through
 * {@link ResponseCallback#onReceive} (HTTP status below 400) or {@link ResponseCallback#onError}
 * (HTTP 400 and above, or no reply). Cancelled requests report nothing.
 * <p>
 * The camera address comes from the system property {@value #CAMERA_HOST_PROPERTY}
 * ("host" or "host:port", default {@value #DEFAULT_CAMERA_HOST}); callers build camera URLs with
 * {@link #cameraUrl()}.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";

    /** System property that points the camera address at another host, e.g. "127.0.0.1:8080". */
    public static final String CAMERA_HOST_PROPERTY = "oishare.camera.host";
    /** The camera's own address on its access point. */
    public static final String DEFAULT_CAMERA_HOST = "192.168.0.10";

    private static final int DEFAULT_TIMEOUT = 10000;
    private static final int BUFFER_SIZE = 8192;

    /**
     * The camera's "host[:port]" as set by {@value #CAMERA_HOST_PROPERTY}.
     */
    public static String cameraHost() {
        return System.getProperty(CAMERA_HOST_PROPERTY, DEFAULT_CAMERA_HOST);
    }

    /**
     * The camera's host name or address without the port, for plain sockets.
     */
    public static String cameraAddress() {
        String host = cameraHost();
        int colon = host.lastIndexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    /**
     * "http://" + the camera host; camera URLs are this plus "/command.cgi...".
     */
    public static String cameraUrl() {
        return "http://" + cameraHost();
    }

    /**
     * Results of one request. The callers implement it under two names; methods named differently
     * in some callers (onSuccess/onFailure, and the progress method) lead to the same call.
     */
    public interface ResponseCallback {

        /** The reply arrived with an HTTP status below 400. */
        default void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
            onSuccess(statusCode, headers, body);
        }

        /**
         * No usable reply: statusCode is the HTTP status (400 and above) or -1 when there was no
         * reply; vendorCode is the camera's error code from the error body, or 0.
         */
        default void onError(int statusCode, Throwable error, int vendorCode) {
            onFailure(statusCode, error, vendorCode);
        }

        default void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
        }

        default void onFailure(int statusCode, Throwable error, int vendorCode) {
        }

        /**
         * Called while the body is read, first with read = 0. A non-null return is the path of a
         * file the body is written to (the body passed to onReceive is then null).
         */
        default String onReading(long total, long read) {
            return onProgress(total, read);
        }

        default String onProgress(long total, long read) {
            return getRequestBody(total, read);
        }

        default String getRequestBody(long total, long read) {
            return getRequestInfo(total, read);
        }

        default String getRequestInfo(long total, long read) {
            return getSavePath(total, read);
        }

        default String getSavePath(long total, long read) {
            return null;
        }
    }

    /** The same callback under the name part of the callers use. */
    public interface HttpClientListener extends ResponseCallback {
    }

    /** One queued request. */
    private final class Request implements Runnable {
        final String url;
        final String method;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers;
        final ResponseCallback callback;
        final int timeout;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Request(String url, String method, byte[] body, String contentType,
                Map<String, String> headers, ResponseCallback callback, int timeout) {
            this.url = url;
            this.method = method;
            this.body = body;
            this.contentType = contentType;
            this.headers = headers;
            this.callback = callback;
            this.timeout = 0 < timeout ? timeout : DEFAULT_TIMEOUT;
        }

        @Override
        public void run() {
            synchronized (HttpClient.this) {
                if (cancelled || !queue.remove(this)) {
                    return;
                }
                active = this;
            }
            try {
                execute(this);
            } finally {
                synchronized (HttpClient.this) {
                    if (active == this) {
                        active = null;
                    }
                }
            }
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private final Context context;
    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingDeque<Request> queue = new LinkedBlockingDeque<>();
    private ScheduledExecutorService worker;
    private Request active;
    private final List<Request> delayed = new ArrayList<>();
    private volatile Map<String, String> lastHeaders;

    public HttpClient(Context context, Application application) {
        this.context = context;
        this.application = application;
    }

    // ---- GET -------------------------------------------------------------------------------

    public void get(String url, ResponseCallback callback) {
        enqueue(new Request(url, "GET", null, null, null, callback, DEFAULT_TIMEOUT), 0);
    }

    public void get(String url, ResponseCallback callback, int timeout) {
        enqueue(new Request(url, "GET", null, null, null, callback, timeout), 0);
    }

    public void request(String url, ResponseCallback callback) {
        get(url, callback);
    }

    public void request(String url, ResponseCallback callback, int timeout) {
        get(url, callback, timeout);
    }

    public void requestGet(String url, ResponseCallback callback) {
        get(url, callback);
    }

    public void requestGet(String url, ResponseCallback callback, int timeout) {
        get(url, callback, timeout);
    }

    public void sendRequest(String url, ResponseCallback callback, int timeout) {
        get(url, callback, timeout);
    }

    public void sendGetRequest(String url, ResponseCallback callback, int timeout) {
        get(url, callback, timeout);
    }

    public void getWithTimeout(String url, ResponseCallback callback, int timeout) {
        get(url, callback, timeout);
    }

    /** GET whose body goes to the file path that the callback's progress method returns. */
    public void download(String url, ResponseCallback callback, int timeout) {
        get(url, callback, timeout);
    }

    /** GET sent after waiting interval milliseconds (for polling the camera while it is busy). */
    public void getWithInterval(String url, ResponseCallback callback, int interval) {
        enqueue(new Request(url, "GET", null, null, null, callback, DEFAULT_TIMEOUT), interval);
    }

    // ---- POST / PUT ------------------------------------------------------------------------

    public void post(String url, byte[] data, ResponseCallback callback) {
        post(url, data, callback, DEFAULT_TIMEOUT);
    }

    public void post(String url, byte[] data, ResponseCallback callback, int timeout) {
        enqueue(new Request(url, "POST", data, "application/octet-stream", null, callback, timeout), 0);
    }

    public void post(String url, String data, ResponseCallback callback) {
        post(url, data, null, "text/plain; charset=UTF-8", callback, DEFAULT_TIMEOUT);
    }

    public void post(String url, String data, ResponseCallback callback, int timeout) {
        post(url, data, null, "text/plain; charset=UTF-8", callback, timeout);
    }

    public void post(String url, String data, Map<String, String> headers, String contentType,
                     ResponseCallback callback, int timeout) {
        byte[] bytes = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
        enqueue(new Request(url, "POST", bytes, contentType, headers, callback, timeout), 0);
    }

    /** POST of a text body; mode is the timeout in milliseconds, 0 for the default. */
    public void postWithMode(String url, String data, ResponseCallback callback, int mode) {
        post(url, data, callback, mode);
    }

    /** POST sent after waiting interval milliseconds. */
    public void postWithInterval(String url, byte[] data, ResponseCallback callback, int interval) {
        enqueue(new Request(url, "POST", data, "application/octet-stream", null, callback,
                DEFAULT_TIMEOUT), interval);
    }

    public void put(String url, byte[] data, Map<String, String> headers, ResponseCallback callback,
                    int timeout) {
        enqueue(new Request(url, "PUT", data, "application/octet-stream", headers, callback, timeout), 0);
    }

    // ---- queue -----------------------------------------------------------------------------

    /** Requests waiting or running. */
    public synchronized int getQueueSize() {
        return queue.size() + delayed.size() + (active != null ? 1 : 0);
    }

    /** Requests sent and not answered yet. */
    public synchronized int getActiveRequestCount() {
        return active != null ? 1 : 0;
    }

    /** Headers of the last reply (also of an error reply), read in the callbacks. */
    public Map<String, String> getHeaders() {
        return lastHeaders;
    }

    /** Drops the waiting requests and aborts the running one; none of them reports. */
    public synchronized void cancel() {
        for (Request r : queue) {
            r.cancel();
        }
        queue.clear();
        for (Request r : delayed) {
            r.cancel();
        }
        delayed.clear();
        if (active != null) {
            active.cancel();
            active = null;
        }
    }

    public void cancelAll() {
        cancel();
    }

    public void cancelRequests() {
        cancel();
    }

    public void clearRequests() {
        cancel();
    }

    public void disconnect() {
        cancel();
    }

    /** Cancels everything and starts a fresh worker thread. */
    public synchronized void reset() {
        cancel();
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        lastHeaders = null;
    }

    private synchronized void enqueue(final Request request, int delay) {
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor();
        }
        if (0 < delay) {
            delayed.add(request);
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (HttpClient.this) {
                        if (!delayed.remove(request) || request.cancelled) {
                            return;
                        }
                        queue.add(request);
                    }
                    request.run();
                }
            }, delay, TimeUnit.MILLISECONDS);
        } else {
            queue.add(request);
            worker.execute(request);
        }
    }

    // ---- one exchange ------------------------------------------------------------------------

    private void execute(Request r) {
        AppLog.debugIfLoggable(TAG, TAG + "." + r.method + " " + r.url);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(r.url).openConnection();
            r.connection = c;
            if (r.cancelled) {
                return;
            }
            c.setConnectTimeout(r.timeout);
            c.setReadTimeout(r.timeout);
            c.setRequestMethod(r.method);
            c.setUseCaches(false);
            if (r.headers != null) {
                for (Map.Entry<String, String> e : r.headers.entrySet()) {
                    c.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            if (r.body != null) {
                c.setDoOutput(true);
                if (r.contentType != null) {
                    c.setRequestProperty("Content-Type", r.contentType);
                }
                c.setFixedLengthStreamingMode(r.body.length);
                OutputStream out = c.getOutputStream();
                try {
                    out.write(r.body);
                } finally {
                    out.close();
                }
            }
            int status = c.getResponseCode();
            Map<String, String> headers = headersOf(c);
            if (HttpURLConnection.HTTP_BAD_REQUEST <= status) {
                byte[] errorBody = readAll(c.getErrorStream());
                deliverError(r, status, new IOException("HTTP " + status + " " + r.url),
                        vendorCode(errorBody), headers);
                return;
            }
            long total = c.getContentLengthLong();
            String savePath = r.callback != null ? r.callback.onReading(total, 0) : null;
            byte[] body = readBody(r, c.getInputStream(), total, savePath);
            if (r.cancelled) {
                return;
            }
            deliverReceive(r, status, headers, body);
        } catch (IOException | RuntimeException e) {
            if (!r.cancelled) {
                AppLog.debugIfLoggable(TAG, TAG + " " + r.url + " failed: " + e);
                deliverError(r, -1, e, 0, null);
            }
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** Opens the file a body is saved to, making its folder first (e.g. DCIM/OMDS before the first picture). */
    private static OutputStream saveFile(String path) throws IOException {
        java.io.File folder = new java.io.File(path).getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        return new FileOutputStream(path);
    }

    private byte[] readBody(Request r, InputStream in, long total, String savePath) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        OutputStream out = savePath != null ? saveFile(savePath) : new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            long read = 0;
            int n;
            while (!r.cancelled && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                read += n;
                if (r.callback != null) {
                    String path = r.callback.onReading(total, read);
                    if (savePath == null && path != null) {
                        // The path came after the first bytes: keep them in the file too.
                        byte[] head = ((ByteArrayOutputStream) out).toByteArray();
                        out = saveFile(path);
                        out.write(head);
                        savePath = path;
                    }
                }
            }
        } finally {
            in.close();
            out.close();
        }
        return savePath != null ? null : ((ByteArrayOutputStream) out).toByteArray();
    }

    private static byte[] readAll(InputStream in) {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (IOException e) {
            // the status alone is reported
        }
        return out.toByteArray();
    }

    /** Header name to first value; names are matched without regard to case. */
    private static Map<String, String> headersOf(HttpURLConnection c) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                headers.put(e.getKey(), e.getValue().get(0));
            }
        }
        return Collections.unmodifiableMap(headers);
    }

    /** The camera's error code: the number in the error body's &lt;code&gt; element, else 0. */
    static int vendorCode(byte[] errorBody) {
        if (errorBody == null) {
            return 0;
        }
        String s = new String(errorBody, StandardCharsets.UTF_8);
        int start = s.indexOf("<code>");
        int end = s.indexOf("</code>");
        if (start < 0 || end < start) {
            return 0;
        }
        try {
            return Integer.parseInt(s.substring(start + "<code>".length(), end).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void deliverReceive(final Request r, final int status, final Map<String, String> headers,
                                final byte[] body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (r.cancelled) {
                    return;
                }
                lastHeaders = headers;
                if (r.callback != null) {
                    r.callback.onReceive(status, headers, body);
                }
            }
        });
    }

    private void deliverError(final Request r, final int status, final Throwable error, final int vendorCode,
                              final Map<String, String> headers) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (r.cancelled) {
                    return;
                }
                lastHeaders = headers;
                if (r.callback != null) {
                    r.callback.onError(status, error, vendorCode);
                }
            }
        });
    }
}
