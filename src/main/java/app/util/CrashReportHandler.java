/*
 * Handles uncaught exceptions for the app process: it calls stopBleService when
 * isRunningDeviceLogService reports true, writes a crash dump, sends the user to the home screen
 * and then kills the process. The dump goes to dump.txt in the directory from Utilities.getLogDir
 * and holds the time, the release-date string, device model, Android release, package name and
 * version, and the full stack trace. dumpEnabled is set true in the constructor and nothing in
 * this class clears it, so every crash takes the dump path.
 */
package app.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.service.DeviceLogServiceConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "x";

    private OIShareApplication app = null;
    private boolean dumpEnabled = false;

    public CrashReportHandler(OIShareApplication app) {
        if(AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "OIShareExceptionHandler.uncaughtException");
        }

        this.app = app;

        app.getResources().getString(R.string.app_name);
        this.dumpEnabled = true;
    }

    /**
     * Throws NameNotFoundException or IOException to the caller; uncaughtException catches them,
     * which also skips the home-screen launch.
     */
    private void saveDumpFile(Throwable e) throws PackageManager.NameNotFoundException, IOException {
        if(AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "OIShareExceptionHandler.saveFile");
        }

        String releaseDate = app.getResources().getString(R.string.common_release_date);

        File logDir = Utilities.getLogDir(app);
        // Without a log directory no dump is written, but the method returns normally so the
        // caller still launches the home screen.
        if(logDir == null) {
            return;
        }

        File file = new File(logDir, "dump.txt");

        PackageManager pm = app.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
        PrintWriter pw = null;
        try {
            // Opening without append replaces the dump from any earlier crash.
            pw = new PrintWriter(new FileOutputStream(file));
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

            pw.print("Date: ");
            pw.print(sdf.format(date));
            pw.println();
            pw.print("ReleaseDate: ");
            pw.print(releaseDate);
            pw.println();
            pw.print("Model: ");
            pw.print(Build.MODEL);
            pw.print("(");
            pw.print(Build.DEVICE);
            pw.print(")");
            pw.println();
            pw.print("Android: ");
            pw.print(Build.VERSION.RELEASE);
            pw.print(" package ");
            pw.print(pi.packageName);
            pw.print(" ver.");
            pw.print(pi.versionName);
            pw.print("(");
            // Math.toIntExact throws ArithmeticException when the long version code does not fit
            // in an int; the finally block still closes the writer.
            pw.print(Math.toIntExact(pi.getLongVersionCode()));
            pw.print(")");
            pw.println();
            e.printStackTrace(pw);

            AppLog.errorWithCause(CrashReportHandler.TAG, "例外処理内容", e);

            if(AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "ファイル出力を行いました。 path: " + file.getCanonicalPath());
            }
        } finally {
            if(pw != null) {
                pw.close();
            }

        }

    }

    public void uncaughtException(Thread t, Throwable e) {
        if(AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "OIShareExceptionHandler.uncaughtException flgDump: " + this.dumpEnabled);
        }

        DeviceLogServiceConnector manager = app.getServiceManager();
        if (manager.isRunningDeviceLogService()) {
            manager.stopBleService(1);
        }

        if(this.dumpEnabled) {
            try {
                this.saveDumpFile(e);
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.HOME");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.app.startActivity(intent);
                if(AppLog.isDebugLoggable()) {
                    AppLog.debug(TAG, "クリアしてメイン画面へ遷移する。");
                }
            } catch (Throwable throwable1) {
                AppLog.errorWithCause(TAG, "例外処理のキャッチ処理でエラーが起こりました。", throwable1);
            }
        }

        // Ends the process whether or not the dump succeeded; no other uncaught-exception handler
        // is called from here.
        android.os.Process.killProcess(android.os.Process.myPid());

    }
}
