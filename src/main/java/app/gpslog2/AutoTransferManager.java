/*
 * Runs a repeating BLE loop that looks for the device named in the saved settings and connects
 * when its flags allow auto transfer. On a successful connection it drops the link and posts a
 * notification that opens the splash screen. startScanning arms a one-shot timer that starts
 * detection, and scanListener then decides whether to connect or rescan. connectBle starts a
 * connection together with a 60 s timeout, and connectListener cancels that timeout and either
 * notifies or schedules another scan. The stopped flag is shared by all of these:
 * startAutoTransfer must clear it before anything runs, and stopAutoTransfer sets it so pending
 * timers start nothing.
 */
package app.gpslog2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import app.ble.control.DeviceInfo;
import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.PeriodicTimer;
import app.util.SettingsStore;
import app.util.Utilities;

import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.splash.SplashActivity;

import java.util.ArrayList;

public class AutoTransferManager {
   private static final String TAG = "a";
   private OIShareApplication app = null;
   private SettingsStore settings = null;
   /**
    * Checked by connectBle, startScanning and the scan timer's onFire. While it is true, none of
    * them starts detection or a connection.
    */
   private boolean stopped = false;
   /**
    * Copied from the accepted device's isEncrypted in checkBleInfo. After a disconnect result it
    * picks the rescan delay: 30000 ms when true, 1000 ms when false.
    */
   private boolean blePowOn = false;
   /**
    * The single pending 60 s connect timeout. connectBle replaces it, and every connect result
    * except 5, 6, 17 and 33 cancels it.
    */
   private PeriodicTimer connectTimer = null;
   private int scanRetries = 0;
   /**
    * Result 0 checks the first device found. Result 1 handles a device the manager already reports
    * through its flags. Result 5 only logs, and every other result rescans after 10 s.
    */
   private BleConnectManager.DetectListener scanListener = new BleConnectManager.DetectListener() {
      @Override
      public void onDetectResult(int result, ArrayList devices) {
         AppLogger.debug(TAG, TAG + ".OlyBleDetectListener result=" + result);
         BleConnectManager manager;
         switch(result) {
         case 0:
            AppLogger.debug(TAG, TAG + ".OlyBleDetectListener 検索成功");
            // Detection is stopped before acting, so this listener gets no more results while
            // connecting or waiting for the next scan.
            AutoTransferManager.this.app.getRemoteControl().stopDetect(AutoTransferManager.this.scanListener);
            boolean rescan = true;
            // Only the first device in the list is examined. A null or empty list, or a first
            // device that fails checkBleInfo, leads to a rescan after 10000 ms.
            if (devices != null && !devices.isEmpty()) {
               rescan = false;
               if (!AutoTransferManager.this.checkBleInfo((DeviceInfo) devices.get(0))) {
                  rescan = true;
               }
            }
   
            if (!rescan) {
               AutoTransferManager.this.connectBle();
               return;
            }
   
            AutoTransferManager.this.startScanning(10000);
            return;
         case 1:
            AppLogger.debug(TAG, TAG + ".OlyBleDetectListener 既に接続済み");
            manager = AutoTransferManager.this.app.getRemoteControl();
            // The manager's flags go through the same check as advertised ones. If they fail, the
            // code rescans after 30 s. Otherwise it stops detection, disconnects and rescans after
            // only 100 ms.
            if (!AutoTransferManager.this.isAutoTransAvailable(manager.isPairingFlag(), manager.isShareFlag())) {
               AppLogger.debug(TAG, TAG + ".OlyBleDetectListener 既に接続済み　フラグが違う");
               AutoTransferManager.this.startScanning(30000);
               return;
            }
   
            AppLogger.debug(TAG, TAG + ".OlyBleDetectListener 既に接続済み　フラグが一致したので一旦切断する");
            manager.stopDetect(AutoTransferManager.this.scanListener);
            manager.disconnect();
            AutoTransferManager.this.startScanning(100);
            return;
         case 2:
         case 3:
         case 4:
         default:
            AppLogger.debug(TAG, TAG + ".OlyBleDetectListener その他 result=" + result);
            AutoTransferManager.this.startScanning(10000);
            return;
         // Result 5 leaves the running detection alone and schedules nothing.
         case 5:
            AppLogger.debug(TAG, TAG + ".OlyBleDetectListener 検索中");
         }
      }
   };
   /**
    * Statuses 5, 6, 17 and 33 only log. Statuses 0 and 1 finish with a notification. All other
    * statuses remove this listener and schedule a scan.
    */
   private BleConnectManager.ConnectListener connectListener = new BleConnectManager.ConnectListener() {
      @Override
      public void onConnectResult(int result) {
         // The 60 s connect timeout is cancelled first so it cannot start a second scan next to
         // the one scheduled below; intermediate statuses leave it pending.
         if (AutoTransferManager.this.connectTimer != null && result != 5 && result != 6 && result != 17 && result != 33) {
            AutoTransferManager.this.connectTimer.cancel();
            AutoTransferManager.this.connectTimer = null;
         }
   
         BleConnectManager manager = AutoTransferManager.this.app.getRemoteControl();
         int nDelay = 0;
         switch(result) {
         case 0:
         case 1:
            AppLogger.debug(TAG, TAG + ".OlyBleConnectListener 接続成功");
            manager = AutoTransferManager.this.app.getRemoteControl();
            // On success the listener is removed and the link dropped before notifying. No scan is
            // scheduled on this path, and the timeout was already cancelled, so the loop ends
            // until startAutoTransfer runs again.
            manager.removeConnectListener(AutoTransferManager.this.connectListener);
            manager.disconnect();
            AutoTransferManager.this.showNotification();
            return;
         case 2:
            AppLogger.debug(TAG, TAG + ".OlyBleConnectListener 機器未検出");
            AutoTransferManager.this.app.getRemoteControl().removeConnectListener(AutoTransferManager.this.connectListener);
            AutoTransferManager.this.startScanning(30000);
            return;
         case 3:
            AppLogger.debug(TAG, TAG + ".OlyBleConnectListener 切断");
            AutoTransferManager.this.app.getRemoteControl().removeConnectListener(AutoTransferManager.this.connectListener);
            // The delay depends on blePowOn from the last accepted device, for example 1000 ms
            // when it is false.
            if (!AutoTransferManager.this.blePowOn) {
               nDelay = 1000;
            } else {
               nDelay = 30000;
            }
   
            AutoTransferManager.this.startScanning(nDelay);
            return;
         // These results remove this listener and schedule a rescan, since the timeout was
         // already cancelled above.
         case 4:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         default:
            AutoTransferManager.this.app.getRemoteControl().removeConnectListener(AutoTransferManager.this.connectListener);
            AutoTransferManager.this.startScanning(30000);
            break;
         case 5:
            AppLogger.debug(TAG, TAG + ".OlyBleConnectListener 検索中");
            return;
         case 6:
            AppLogger.debug(TAG, TAG + ".OlyBleConnectListener 接続中");
            return;
         case 17:
            AppLogger.debug(TAG, TAG + ".OlyBleConnectListener GPS OFF");
            return;
         case 33:
            AppLogger.debug(TAG, TAG + ".OlyBleConnectListener Bluetooth OFF/ON");
            return;
         case 34:
         case 35:
            // Results 34 and 35 act like the default branch, with an extra error log.
            AppLogger.debug(TAG, TAG + ".OlyBleConnectListener Error");
            AutoTransferManager.this.app.getRemoteControl().removeConnectListener(AutoTransferManager.this.connectListener);
            AutoTransferManager.this.startScanning(30000);
            return;
         }
   
      }
   };

   public AutoTransferManager(OIShareApplication app) {
      this.app = app;
      if (app != null) {
         // The preferences supply str.bleName and str.blePass, which are read by both scanning and
         // connecting.
         this.settings = app.getPreferences();
      }
   }

   /**
    * Returns whether the advertised device allows auto transfer, passing isPaired as the pairing
    * flag and isBonded as the share flag. blePowOn changes only on acceptance, so a rejected
    * device keeps the earlier value.
    */
   private boolean checkBleInfo(DeviceInfo info) {
      AppLogger.debug(TAG, TAG + ".checkAdvertiseFlag");
      if (info == null) {
         AppLogger.debug(TAG, TAG + ".checkAdvertiseFlag bleInfo null");
         return false;
      } else {
         boolean bAvailable = this.isAutoTransAvailable(info.isPaired(), info.isBonded());
         if (bAvailable) {
            this.blePowOn = info.isEncrypted();
            AppLogger.debug(TAG, TAG + ".checkAdvertiseFlag mBlePowOn=" + this.blePowOn);
         }
   
         return bAvailable;
      }
   }

   private void connectBle() {
      AppLogger.debug(TAG, TAG + ".connectBle");
      if (this.stopped) {
         AppLogger.debug(TAG, TAG + ".connectBle 既に停止されている");
      } else {
         String bleName = this.settings.getString("str.bleName");
         String blePass = this.settings.getString("str.blePass");
         BleConnectManager bleMgr = this.app.getRemoteControl();
         bleMgr.connect(bleName, blePass, 0, this.connectListener);
         if (this.connectTimer != null) {
            this.connectTimer.cancel();
            this.connectTimer = null;
         }
   
         // Restart scanning if the connection does not complete in time
         this.connectTimer = new PeriodicTimer() {
            @Override
            protected void onFire() {
               AutoTransferManager.this.startScanning(30000);
            }
         };
         this.connectTimer.scheduleOnce(60000);
         AppLogger.debug(TAG, TAG + ".connectBle　接続開始");
      }
   }

   public int getScanRetries() {
      return this.scanRetries;
   }

   /**
    * Both the name and the password must be non-empty. Otherwise startScanning schedules nothing
    * and the loop ends.
    */
   private boolean hasBleCredentials() {
      String bleName = this.settings.getString("str.bleName");
      String blePass = this.settings.getString("str.blePass");
      return !Utilities.isEmpty(bleName) && !Utilities.isEmpty(blePass);
   }

   /**
    * Only the pair (pairing false, share true) returns true. The other three combinations return
    * false.
    */
   private boolean isAutoTransAvailable(boolean isPairing, boolean isShare) {
      AppLogger.debug(TAG, TAG + ".isAutoTransAvailable bParing=" + isPairing + " bShare=" + isShare);
      boolean bAvailable = false;
      if (!isPairing && isShare) {
         bAvailable = true;
      }

      AppLogger.debug(TAG, TAG + ".isAutoTransAvailable=" + bAvailable);
      return bAvailable;
   }

   private void showNotification() {
      NotificationManager mNotificationManager = (NotificationManager)this.app.getSystemService("notification");
      String sCHANNEL_ID = "Channel_AutoTransfer";
      String sCHANNEL_NAME = this.app.getResources().getString(2131822065);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this.app.getApplicationContext(), sCHANNEL_ID);
      NotificationChannel channel = new NotificationChannel(sCHANNEL_ID, sCHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
      if (mNotificationManager != null) {
         mNotificationManager.createNotificationChannel(channel);
      }

      builder.setChannelId(sCHANNEL_ID);

      String notifyMsg = this.app.getResources().getString(2131821693);
      NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
      style.setBigContentTitle(sCHANNEL_NAME);
      style.bigText(notifyMsg);
      // A tap relaunches SplashActivity as a launcher start, clearing activities above it and
      // passing an extra that names AutoTransfer. setAutoCancel removes the notification once it
      // is tapped.
      Intent intent = new Intent(this.app.getApplicationContext(), SplashActivity.class);
      intent.addCategory("android.intent.category.LAUNCHER");
      intent.setAction("android.intent.action.MAIN");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("IntentDataStartFromModule", "AutoTransfer");
      PendingIntent pi = PendingIntent.getActivity(this.app.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

      builder.setSmallIcon(2131231481).setContentTitle(sCHANNEL_NAME).setContentText(notifyMsg).setColor(Color.rgb(0x55, 0xb4, 0xff)).setGroup("Group_AutoTransfer").setContentIntent(pi).setAutoCancel(true).setStyle(style);
      Notification notification = builder.build();
      if (mNotificationManager != null) {
         // Uses a fixed notification id, so a later success notification replaces the earlier one
         // instead of adding another.
         mNotificationManager.notify(Integer.MAX_VALUE - 1, notification);
      }

      AnalyticsTracker.getInstance(this.app).logEvent(4);
   }

   /**
    * Each call creates its own one-shot timer and neither tracks nor cancels earlier ones. A wait
    * of zero or less becomes 5000 ms, which is how startAutoTransfer's -1 gives a first scan after
    * 5 s.
    */
   private void startScanning(int waitTime) {
      AppLogger.debug(TAG, TAG + ".startScanning waitTime=" + waitTime);
      if (!this.stopped) {
         if (this.hasBleCredentials()) {
            this.scanRetries = 0;
            // The name is read when the scan is scheduled and captured by the timer, so a change
            // to the setting before it fires is not used.
            String bleName = this.settings.getString("str.bleName");
            if (waitTime <= 0) {
               waitTime = 5000;
            }
   
            new PeriodicTimer() {
               @Override
               protected void onFire() {
                  if (!AutoTransferManager.this.stopped) {
                     AppLogger.debug(TAG, TAG + ".startScanning 検出開始");
                     BleConnectManager _bleMgr = AutoTransferManager.this.app.getRemoteControl();
                     // Removing connectListener first detaches any connect still pending, such as
                     // one whose 60 s timeout fired, before a new 30000 ms detection starts.
                     _bleMgr.removeConnectListener(AutoTransferManager.this.connectListener);
                     _bleMgr.startDetect(bleName, 30000, AutoTransferManager.this.scanListener);
                  }
               }
            }.scheduleOnce(waitTime);
         }
      }
   }
   public void startAutoTransfer() {
      AppLogger.debug(TAG, TAG + ".startAutoTransfer");
      this.stopped = false;
      this.startScanning(-1);
   }

   /**
    * Stops detection and detaches the connect listener, then sets stopped so timers already
    * scheduled find it set and start nothing.
    */
   public void stopAutoTransfer() {
      AppLogger.debug(TAG, TAG + ".stopAutoTransfer");
      BleConnectManager bleMgr = this.app.getRemoteControl();
      bleMgr.stopDetect(this.scanListener);
      bleMgr.removeConnectListener(this.connectListener);
      this.stopped = true;
   }
}
