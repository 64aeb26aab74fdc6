/*
 * Takes one barometric reading per start and stores it as a block of $OM text lines in a file
 * under TempLog in app storage. start registers for the pressure sensor, the listener counts
 * events, and the fifth one is turned into altitude, written by recordPressure and
 * appendToTempLog, and followed by stop. start, stop and the writer share running, fileName and
 * pressureSensor. A write that comes after stop is skipped, and a new file gets LogHeader's header
 * line first.
 */
package app.gpslog2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.util.AppLogger;
import app.util.Utilities;

import com.caldaro.oishare.OIShareApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PressureLogger {
   private static final String TAG = "d";
   private OIShareApplication app = null;
   private Sensor pressureSensor = null;
   private SensorManager sensorManager;
   private String fileName = null;
   /**
    * Reset by start. Only the fifth event is recorded, so the first four readings are discarded.
    */
   private int sampleCount = 0;
   private boolean running = false;
   private SensorEventListener sensorListener = new SensorEventListener() {
      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }

      @Override
      public void onSensorChanged(SensorEvent evt) {
         // The pressure sensor gives values[0] in hPa.
         if (evt.sensor.getType() == Sensor.TYPE_PRESSURE && evt.values != null) {
            if (evt.values.length <= 0) {
               return;
            }
   
            ++PressureLogger.this.sampleCount;
            if (5 != PressureLogger.this.sampleCount) {
               return;
            }
   
            AppLogger.debug(TAG, TAG + ".SensorEventListener onSensorChanged mCount=" + PressureLogger.this.sampleCount + " PRESSURE=" + evt.values[0]);
            PressureLogger.this.recordPressure(evt.values[0]);
            // stop unregisters the listener right after the write, so later events do not push the
            // count past 5.
            PressureLogger.this.stop();
         }

      }
   };

   public PressureLogger(OIShareApplication app) {
      this.app = app;
      this.sensorManager = (SensorManager)app.getSystemService("sensor");
   }

   private String formatAccLine(float x, float y, float z) {
      String sAxis = "";
      String sDegreeX = String.format("%.1f", x);
      String sDegreeY = String.format("%.1f", y);
      String sDegreeZ = String.format("%.1f", z);
      // Whatever x, y and z are passed, the result is "$OMACC,,,\r\n".
      return String.format("$%s%s,%s,%s,%s%s", "OM", "ACC", sAxis, "", "", "\r\n");
   }

   // Barometric altitude in metres from pressure in hPa; 0 above 1013 hPa.
   private float altitudeFromPressure(float pressure) {
      // Pressures from 1013 down give a positive height, and 1013 or below yields at least 0. For
      // example, 900 hPa gives 900/1013.25 ≈ 0.8882, then 0.8882^0.1902 ≈ 0.9777, and 44325.16 ×
      // 0.0223 ≈ 988 m.
      return 1013.0F >= pressure ? (float)(44325.16015625D * (1.0D - Math.pow((double)(pressure / 1013.25F), 0.19020000100135803D))) : 0.0F;
   }

   private String formatTimeLine() {
      Date now = new Date();
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd,HHmmss");
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      // The date and time are taken in UTC as yyyyMMdd,HHmmss, giving "$OMTIM,<date>,<time>\r\n".
      String tms = simpleDateFormat.format(now);
      return String.format("$%s%s,%s%s", "OM", "TIM", tms, "\r\n");
   }

   private String formatCompassLine() {
      return String.format("$%s%s,%s", "OM", "CMP", "\r\n");
   }

   private String formatPressureLine(int pressure, float altitudeM, float altitudeFt) {
      // Locale.US keeps a dot as the decimal mark, so the commas only separate fields. For
      // example, 1020 hPa gives altitude 0, and the line reads "$OMPRE,1020,0.0,0.0\r\n".
      String dM = String.format(Locale.US, "%.1f", altitudeM);
      String dF = String.format(Locale.US, "%.1f", altitudeFt);
      return String.format("$%s%s,%s,%s,%s%s", "OM", "PRE", pressure, dM, dF, "\r\n");
   }

   private String formatTempLine() {
      return String.format("$%s%s,%s", "OM", "TMP", "\r\n");
   }

   /**
    * Lets callers check for a pressure sensor without creating a logger. It is true only when a
    * default pressure sensor exists.
    */
   public static boolean hasPressureSensor(Context context) {
      SensorManager sensorMgr = (SensorManager)context.getSystemService("sensor");
      Sensor pressureSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE);
      return pressureSensor != null;
   }

   private void recordPressure(float pressure) {
      // Negative pressures are ignored. The listener still calls stop afterwards, so such a
      // reading ends the run without writing anything.
      if (0.0F > pressure) {
         return;
      } else if (!this.running) {
         AppLogger.debug(TAG, TAG + ".makeSnsData 既に終了済み");
      } else {
         float altitudeM = this.altitudeFromPressure(pressure);
         double altitudeFt = -1.0D;
         if (0.0F <= altitudeM) {
            altitudeFt = (double)altitudeM * 3.2808D;
         }

         // The block is built in a fixed order: TIM, CMP, PRE, TMP, then ACC. It is written in one
         // append, with the pressure rounded to whole hPa, so 1012.6 becomes 1013.
         StringBuilder builder = new StringBuilder(this.formatTimeLine()).append(this.formatCompassLine());
         builder.append(this.formatPressureLine(Math.round(pressure), altitudeM, (float)altitudeFt));
         builder.append(this.formatTempLine());
         builder.append(this.formatAccLine(0.0F, 0.0F, 0.0F));
         String data = builder.toString();
         this.appendToTempLog(data);
      }
   }

   /**
    * Synchronized so appends do not interleave. It does nothing when fileName is empty or after
    * stop has cleared running.
    */
   private synchronized void appendToTempLog(String data) {
      AppLogger.debug(TAG, TAG + ".saveSnsTempLog");
      if (!Utilities.isEmpty(this.fileName)) {
         if (!this.running) {
            AppLogger.debug(TAG, TAG + ".saveSnsTempLog 既に終了済み");
         } else {
            File path = new File(this.app.getFilesDir(), "/TempLog");
            if (!path.exists()) {
               AppLogger.debug(TAG, TAG + ".saveSnsTempLog /DeviceLogフォルダなし");
               path.mkdirs();
            }

            FileOutputStream fos = null;
            FileOutputStream header = null;

            try {
               File f = new File(path, this.fileName);
               // A new log file starts with the header line
               if (!f.isFile() || !f.exists()) {
                  f.createNewFile();
                  header = new FileOutputStream(f.getAbsolutePath(), true);
                  header.write(LogHeader.buildHeader().getBytes(StandardCharsets.UTF_8));

                  try {
                     header.flush();
                     header.close();
                  } catch (Exception closeError) {
                     closeError.printStackTrace();
                  }
               }

               // Opened in append mode, so each start with the same file name adds another block
               // to the end of the file.
               fos = new FileOutputStream(f.getAbsolutePath(), true);
               fos.write(data.getBytes(StandardCharsets.UTF_8));
               fos.flush();
            } catch (IOException writeError) {
               writeError.printStackTrace();
            } finally {
               if (fos != null) {
                  try {
                     fos.close();
                  } catch (Exception closeError) {
                     closeError.printStackTrace();
                  }
               }
               if (header != null) {
                  try {
                     header.close();
                  } catch (Exception closeError) {
                     closeError.printStackTrace();
                  }
               }

            }

         }
      }
   }

   public void start(String fname) {
      // Ignored while a sensor is registered, so a second start keeps the current count and file
      // name. Without a sensor, running stays true but nothing is registered, and a later start
      // repeats the setup.
      if (this.pressureSensor == null) {
         this.fileName = fname;
         this.sampleCount = 0;
         this.running = true;
         this.pressureSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
         if (this.pressureSensor != null) {
            this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
         }

      }
   }

   /**
    * Can be called more than once. It clears running every time but unregisters only while a
    * sensor is held.
    */
   public void stop() {
      this.running = false;
      if (this.pressureSensor != null) {
         this.sensorManager.unregisterListener(this.sensorListener);
         this.pressureSensor = null;
      }

   }
}
