package com.caldaro.oishare.track.gpsassistdata;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppLogger;
import app.util.CgiResponseParser;
import app.util.SettingsStore;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

import common.Analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The camera's A-GPS assist data update screen, opened from the camera management settings. Update fetches the
 * three kinds of assist data into the cache (AGPS_DATA_00020000, 00030000, 00040000, the names the settings and
 * camera screens look for; a kind fetched today is not fetched again), sends each to the connected camera
 * (send_agpsassistdata) and has the camera use them (update_agpsassistdata). A finished update records its time
 * (datetime.AGPSDataLastTransfered), from which Home warns when the data has expired, and returns RESULT_OK.
 */
public class GpsAssistDataActivity extends Activity {
    private static final String TAG = GpsAssistDataActivity.class.getSimpleName();

    /** System property with the assist data server's base URL; the data of a kind is at {base}/AGPS_DATA_{kind}. */
    public static final String SERVER_PROPERTY = "oishare.agps.server";
    static final String DEFAULT_SERVER = "http://127.0.0.1:8080";
    static final String[] KINDS = {"00020000", "00030000", "00040000"};

    private TextView message;
    private Button update;

    private OIShareApplication getApp() {
        return (OIShareApplication) getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.track_agps_screen_title);
        setResult(RESULT_CANCELED);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        message = new TextView(this);
        message.setText(R.string.track_agps_message);
        content.addView(message);

        update = new Button(this);
        update.setText(R.string.track_agps_update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdate();
            }
        });
        content.addView(update);

        Button close = new Button(this);
        close.setText(R.string.track_agps_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        content.addView(close);
        setContentView(content);
    }

    private void startUpdate() {
        CgiResponseParser commands = getApp().getCameraConfig();
        if (!getApp().getWifiSwitcher().isConnectedToCameraAp() || commands == null
                || !commands.hasCgi("send_agpsassistdata") || !commands.hasCgi("update_agpsassistdata")) {
            message.setText(R.string.track_agps_no_camera);
            return;
        }
        update.setEnabled(false);
        message.setText(R.string.track_agps_updating);
        fetch(0);
    }

    private File cacheFile(String kind) {
        return new File(getCacheDir().getAbsolutePath(), "AGPS_DATA_" + kind);
    }

    /** Fetched today (the day the settings screen calls up to date). */
    private static boolean fetchedToday(File file) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return file.exists() && day.format(new Date(file.lastModified())).equals(day.format(new Date()));
    }

    /** Fetches kind i and the ones after it, then sends them all to the camera. */
    private void fetch(final int i) {
        if (i >= KINDS.length) {
            send(0);
            return;
        }
        final File file = cacheFile(KINDS[i]);
        if (fetchedToday(file)) {
            fetch(i + 1);
            return;
        }
        String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/AGPS_DATA_" + KINDS[i];
        getApp().getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(body);
                } catch (IOException e) {
                    file.delete();
                    failed("store " + file + ": " + e);
                    return;
                }
                fetch(i + 1);
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                failed("fetch " + KINDS[i] + " status=" + statusCode);
            }
        });
    }

    /** Sends kind i and the ones after it to the camera, then has the camera use them. */
    private void send(final int i) {
        if (i >= KINDS.length) {
            apply();
            return;
        }
        byte[] data;
        File file = cacheFile(KINDS[i]);
        try (FileInputStream in = new FileInputStream(file)) {
            data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            failed("read " + file + ": " + e);
            return;
        }
        String url = HttpClient.cameraUrl() + "/send_agpsassistdata.cgi?kind=" + KINDS[i];
        getApp().getHttpClient().post(url, data, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                send(i + 1);
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                failed("send " + KINDS[i] + " status=" + statusCode + " vendorCode=" + vendorCode);
            }
        });
    }

    private void apply() {
        getApp().getHttpClient().get(HttpClient.cameraUrl() + "/update_agpsassistdata.cgi", new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                SettingsStore settings = getApp().getSettings();
                settings.putLong("datetime.AGPSDataLastTransfered", System.currentTimeMillis());
                // New data: Home warns again once it expires.
                settings.setFlag("is.HomeAGPSExpiredMessageDone", false);
                Analytics.getInstance(getApplicationContext()).record(16);
                message.setText(R.string.track_agps_done);
                update.setEnabled(true);
                setResult(RESULT_OK);
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                failed("update status=" + statusCode + " vendorCode=" + vendorCode);
            }
        });
    }

    private void failed(String what) {
        AppLogger.debugIfLoggable(TAG, TAG + ".failed " + what);
        if (isFinishing()) {
            return;
        }
        message.setText(R.string.track_agps_error);
        update.setEnabled(true);
    }
}
