/*
 * Appends diagnostic text to per-category log files in the app's log folder, but only when a
 * string resource enables it and a file named "logon" exists there. log() posts its work to the
 * main thread, and each posted task runs under one shared static lock. The task picks the file by
 * log type, moves to a numbered sibling once a file reaches 5 MiB, writes a time prefix or a
 * header, appends the text, and asks the media scanner to index the file. The log folder can be
 * found only after getInstance has created the singleton.
 */
package app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CommunicationLog {

    private static final String logTag     = "m";
    /**
     * Set by the constructor and read by the static helpers; it stays null until getInstance first
     * runs.
     */
    private static OIShareApplication application;
    private        boolean           enabled = false;
    private static Object            lock    = new Object();

    private static CommunicationLog instance;

    static Object getLock() { return lock; }

    private CommunicationLog(OIShareApplication app){
        if( AppLogger.isDebugLoggable() ){
            AppLogger.debug(logTag, "CommunicationLogManager.CommunicationLogManager");
        }
        application = app;
        // Boolean.valueOf gives true only for "true" in any letter case; any other resource text
        // disables logging.
        enabled = Boolean.valueOf(application.getResources().getString(R.string.communication_log_enabled));
    }

    /**
     * The lock makes creation happen at most once. The app argument is used only on the first
     * call, and later arguments are ignored.
     */
    public static CommunicationLog getInstance(OIShareApplication app){
        synchronized (lock) {
            if (instance == null) {
                instance = new CommunicationLog(app);
            }
            return instance;
        }
    }

    /**
     * Picks the category from the type: below 100 is ble_log, 200 to 299 is speech_log, and
     * everything else is wifi_log. For example, 150 and 300 both give wifi_log.txt. Returns null
     * when there is no log folder or the new file cannot be created.
     */
    private static File getLogFile(int logType) {
        String kind;
        if (logType < 100){
            kind = "ble_log";
        } else if( logType >= 200 && logType <= 299){
            kind = "speech_log";
        } else {
            kind = "wifi_log";
        }
        String filename = kind + ".txt";

        File logdir = Utilities.getLogDir(application);
        if (logdir == null) {
            return null;
        }
        File file = new File(logdir, filename);
        if (file.isFile() && file.exists()) {
            // 5 * 1024 * 1024 bytes is 5 MiB; a file at or above that size is passed on to
            // rotation.
            if (file.length() < 5 * 1024 * 1024){
                return file;
            }
            return rotateLogFile(file);
        }
        try {
            if (file.createNewFile()) {
                scanMediaFile(file);
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries name_001.txt up to name_999.txt in turn. Suppose ble_log_001.txt exists at 6 MiB and
     * ble_log_002.txt is missing. The loop moves past _001, stops at _002, and creates _002. If
     * all 999 files exist and are full, it returns null.
     */
    private static File rotateLogFile(File file){
        String filename = file.getName().substring(0, file.getName().lastIndexOf("."));
        File dir = file.getParentFile();
        boolean isExist = file.exists();
        for(int i = 0; isExist && i < 999; i++) {
            String rotatedName = filename + String.format("_%03d", i + 1) + ".txt";
            file = new File(dir, rotatedName);
            isExist = (file.isFile() && file.exists());
            if (isExist && 5 * 1024 * 1024 > file.length()) {
                return file;
            }
        }
        if( !isExist ){
            try {
                file.createNewFile();
                scanMediaFile(file);
                return file;
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static boolean hasLogonFile(){
        // No instance yet (nothing logged so far) or no log folder: no marker file.
        File dir = application == null ? null : Utilities.getLogDir(application);
        if (dir == null || !dir.isDirectory() || !dir.exists()) {
            return false;
        }
        File[] logfiles = dir.listFiles();
        if( logfiles == null ){
            return false;
        }
        for( File file : logfiles ){
            if( file.isFile() && file.exists() && file.getName().equalsIgnoreCase("logon")){
                return true;
            }
        }
        return false;
    }

    private static void scanMediaFile(final File file) {
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        application.sendBroadcast(intent);
    }

    /**
     * Appends a CRLF-framed line holding the current time with milliseconds and the type number.
     * Returns true only if the open, the write and the close all succeed.
     */
    private boolean writeHeader(final File file, int logType) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss SSS", Locale.getDefault());
        boolean err = false;
        FileOutputStream fout = null;
        Calendar c = Calendar.getInstance();
        String header = String.format("\r\n%s  [Log type : %d]\r\n", sdf.format(c.getTime()), logType);
        byte[] buf = header.getBytes(StandardCharsets.UTF_8);
        try {
            fout = new FileOutputStream(file, true);
            fout.write(buf);
        } catch (FileNotFoundException e) {
            err = true;
        } catch (IOException e) {
            err = true;
        } finally {
            try {
                if( fout != null ){
                    fout.close();
                }
            } catch (IOException e) {
                err = true;
            }
        }
        return err == false;
    }

    /**
     * Writes the text in slices of at most 1024 characters, each encoded as UTF-8. An empty string
     * writes nothing and still closes the stream. A write failure closes the stream and drops the
     * remainder.
     */
    private void appendText(final File file, final String text) {
        final int MAX_SLICE = 1024;
        int pos = 0;
        int sLen = text.length();
        int sliceLen;

        FileOutputStream fout;
        try {
            fout = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return;
        }

        do {
            sliceLen = Math.min(MAX_SLICE, sLen);
            String wbuf = text.substring(pos, pos + sliceLen);

            pos += sliceLen;
            sLen -= sliceLen;

            byte[] buf = wbuf.getBytes(StandardCharsets.UTF_8);
            try {
                fout.write(buf);
            } catch (IOException e) {
                try {
                    fout.close();
                } catch (IOException ignored) {
                }
                return;
            }
            if (sLen <= 0) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
        } while (sLen > 0);
    }

    public void log(int logType, String strLog){
        // The task runs later on the main thread, so time prefixes and headers record when the
        // task runs, not when log was called.
        new Handler(Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Both checks are repeated for every message, so creating or removing the
                    // "logon" file turns logging on or off without a restart.
                    if (enabled == false || hasLogonFile() == false) {
                        return;
                    }
                    final File file = getLogFile(logType);

                    if (file == null) {
                        return;
                    }
                    String dstr = strLog;
                    // Type 1 gets an "HH:mm:ss.SSS :" prefix and a trailing newline; every other
                    // type gets a header from writeHeader instead, and the message is dropped if
                    // that header fails.
                    if (1 == logType) {
                        Calendar c = Calendar.getInstance();
                        String strLogTime = String.format(Locale.US,
                                "%02d:%02d:%02d.%03d :",
                                c.get(Calendar.HOUR_OF_DAY),
                                c.get(Calendar.MINUTE),
                                c.get(Calendar.SECOND),
                                c.get(Calendar.MILLISECOND));

                        dstr = strLogTime + dstr + "\n";
                    } else {
                        if (writeHeader(file, logType) == false) {
                            return;
                        }
                    }

                    appendText(file, dstr);
                    scanMediaFile(file);
                }
            }
        });
    }

}
