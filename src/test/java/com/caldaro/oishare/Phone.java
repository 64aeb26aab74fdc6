package com.caldaro.oishare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import app.camera.store.CameraDbAdapter;
import app.camera.store.CameraInfo;
import app.util.Utilities;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.caldaro.oishare.home.HomeActivity;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInBleCamera;
import standin.StandInCamera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the phone under Robolectric: starts activities as the system does, lets time pass, shows what is on screen. */
public class Phone {
    /** Every screen that was shown, in order. */
    public final List<Activity> screens = new ArrayList<>();
    /** The back stack: the controller of each live activity and the intent that started it. */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();

    /** Starts the launcher activity of the manifest. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        android.content.pm.ResolveInfo ri = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, ri.activityInfo.name);
        return start(main);
    }

    /** Creates, starts and resumes the activity that an intent names, pausing the one in front. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // As Android does: the front one pauses, the new one starts and resumes, then the old one stops.
            ActivityController<? extends Activity> below = !controllers.isEmpty() && !top().isFinishing()
                    ? controllers.get(controllers.size() - 1).pause() : null;
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (below != null) below.stop();
            controllers.add(c);
            intents.add(intent);
            screens.add(c.get());
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
    }

    /** Destroys finished activities; when the front one finished, hands its result back and resumes the one below. */
    private void reap() {
        for (int i = controllers.size() - 2; i >= 0; i--) {
            if (controllers.get(i).get().isFinishing()) {
                controllers.remove(i).destroy();
                intents.remove(i);
            }
        }
        while (!controllers.isEmpty() && top().isFinishing()) {
            Activity done = top();
            Intent started = intents.remove(intents.size() - 1);
            controllers.remove(controllers.size() - 1).pause().stop().destroy();
            if (controllers.isEmpty()) return;
            ActivityController<?> below = controllers.get(controllers.size() - 1);
            shadowOf(below.get()).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            below.restart().start().resume();
        }
    }

    /** Lets the main looper and background threads run for a while, following started activities. */
    public Activity run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                continue;
            }
            answerPermissions();
            reap();
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return top();
    }

    /** The permission request last answered, so each is answered once. */
    private Object answered;

    /**
     * Plays the system permission dialog: when the front activity asks with requestPermissions, the permissions named in
     * -Dstart.grant=android.permission.X,... are granted (the user allows), the others denied, and the result handed back.
     */
    private void answerPermissions() {
        Activity a = top();
        if (a == null) return;
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (Boolean.getBoolean("start.debug") && r != answered) System.out.println("DEBUG request " + a + " " + r);
        if (r == null || r == answered) return;
        answered = r;
        java.util.List<String> allow = java.util.Arrays.asList(System.getProperty("start.grant", "").split(","));
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean ok = allow.contains(r.requestedPermissions[i]);
            if (ok) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions[i]);
            results[i] = ok ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
        }
        System.out.println("PERMISSIONS " + java.util.Arrays.toString(r.requestedPermissions) + " -> " + java.util.Arrays.toString(results));
        // The framework clears its one-request-at-a-time flag when it hands the result back; without this, a second
        // requestPermissions gets an empty result at once.
        try {
            java.lang.reflect.Field f = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            f.setAccessible(true);
            f.setBoolean(a, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    /** Runs until an activity of the given class is in front, or the time runs out. */
    public Activity runUntil(Class<? extends Activity> cls, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !cls.isInstance(top())) run(200);
        return top();
    }

    /** Clicks the view with the given id name (R.id) on the front screen, as a finger would; false if none shows. */
    public boolean tap(String idName) {
        Activity a = top();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(idName, "id", "android");
        View v = id == 0 ? null : a.getWindow().getDecorView().findViewById(id);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (id != 0 && d != null && d.isShowing() && d.getWindow().getDecorView().findViewById(id) != null) {
            v = d.getWindow().getDecorView().findViewById(id);
        }
        if (v == null || !v.isShown()) return false;
        if (Boolean.getBoolean("start.debug")) System.out.println("DEBUG tap in " + (d != null && v.getRootView() == d.getWindow().getDecorView() ? "dialog " + texts(d.getWindow().getDecorView()) : a));
        v.performClick();
        return true;
    }

    /** The visible texts of the activity's window. */
    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The visible texts under a view. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File png(Activity a, File dir, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    // ---- The phone as the tests find it (shared set-up) ----

    /** What a phone that finished the first start has allowed the app. */
    static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
            "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
    /** The same without the media permissions. */
    static final String[] NO_MEDIA = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};

    /** The first start is done (privacy policy accepted, standard start chosen) and the given permissions granted. */
    static OIShareApplication consent(String... granted) {
        if (Boolean.getBoolean("start.debug")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            org.robolectric.shadows.ShadowLog.setLoggable("u", android.util.Log.DEBUG);
        }
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        shadowOf(app).grantPermissions(granted);
        return app;
    }

    /** The phone's location (GPS) is switched on. */
    static LocationManager locationOn() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** The stand-in camera answers on loopback, where the app calls it (the oishare.camera.host setting). */
    static StandInCamera startCamera(StandInCamera camera) throws java.io.IOException {
        camera.start(0);
        System.setProperty("oishare.camera.host", camera.getHost());
        return camera;
    }

    /** The phone's Wi-Fi is on and has joined the network (as the system reports a completed join). */
    static WifiManager joinWifi(String ssid, int netId) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(netId);
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        return wm;
    }

    /** The phone's Wi-Fi is on, not on the camera's network, and the camera's access point is in range. */
    static WifiManager cameraInRange(String ssid) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.SSID = ssid;
        ap.BSSID = "02:00:00:00:00:10";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        ap.level = -40;
        ap.frequency = 2437;
        shadowOf(wm).setScanResults(java.util.Collections.singletonList(ap));
        return wm;
    }

    /** The camera's Wi-Fi is saved in the app (name, password, network id 7). */
    static void saveCameraWifi(OIShareApplication app, String ssid) {
        app.getPreferences().putString("str.wifi.camera.ssid", ssid);
        app.getPreferences().putString("str.wifi.camera.password", "12345678");
        app.getPreferences().putInt("num.wifiNetId", 7);
    }

    /** The camera's Wi-Fi is saved in the app and the phone is on it. */
    static void onCameraWifi(OIShareApplication app, String ssid) {
        saveCameraWifi(app, ssid);
        joinWifi(ssid, 7);
    }

    /** The camera registered as the pairing screens leave it: its Wi-Fi in the settings and a row in the camera list. */
    static void registerCamera(OIShareApplication app, StandInCamera camera) {
        app.getPreferences().putString("str.wifi.camera.ssid", camera.getSsid());
        app.getPreferences().putString("str.wifi.camera.password", "12345678");
        app.getPreferences().putString("str.PairingCameraSsid", camera.getSsid());
        app.getPreferences().putString("str.PairingCameraName", camera.getModel());
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        db.addCamera(app.getPreferences(), new CameraInfo().readFromSettings(app.getPreferences()));
        db.close();
    }

    /** A camera registered over Bluetooth LE (its name and the passcode the app keeps); the camera's own code is 123456. */
    static StandInBleCamera bleCamera(OIShareApplication app, String passcode) {
        app.getPreferences().putString("str.bleName", "STANDIN-BHT200001");
        app.getPreferences().putString("str.blePass", passcode);
        return new StandInBleCamera("STANDIN-BHT200001", "00:11:22:33:44:55", "123456");
    }

    /** What the app's connection to the camera does first: it takes in the camera's command list. */
    static void readCommandList(OIShareApplication app, StandInCamera camera) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL("http://" + camera.getHost() + "/get_commandlist.cgi").openStream()) {
            Utilities.applyCameraCommands(app, new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** The user comes back to the screen from another app (the system's Wi-Fi settings). */
    static void returnTo(Activity screen) {
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(screen);
        in.callActivityOnStop(screen);
        in.callActivityOnRestart(screen);
        in.callActivityOnStart(screen);
        in.callActivityOnResume(screen);
    }

    // ---- Waiting ----

    /** Runs until the condition holds or the time runs out; returns whether it holds. */
    public boolean until(BooleanSupplier done, long millis) {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            run(200);
        }
        return done.getAsBoolean();
    }

    /** Runs until the condition holds (30 s at most) and asserts that it does. */
    public void await(String what, BooleanSupplier condition) {
        org.junit.Assert.assertTrue(what, until(condition, 30000));
    }

    /** Taps as soon as it shows (the tap returns true), within a generous limit. */
    public boolean tapWhenShown(BooleanSupplier tap) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            if (tap.getAsBoolean()) return true;
            run(100);
        }
        return false;
    }

    /** Lets the main looper and background threads run for a while without following started activities. */
    static void idle(int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Runs the main looper with its clock as fast as the real one (streams run in real time) until the condition holds. */
    static void realTime(BooleanSupplier done, long millis) {
        long last = System.currentTimeMillis();
        for (long end = last + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    // ---- Home ----

    /** The shown dialog's button (AlertDialog.BUTTON_*), clicked as a finger would, when it shows. */
    static boolean press(int button) {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (!(d instanceof android.app.AlertDialog) || !d.isShowing()) continue;
            View b = ((android.app.AlertDialog) d).getButton(button);
            return b != null && b.isShown() && b.performClick();
        }
        return false;
    }

    /** Home comes up; its one-time notice, if one shows, is closed with its positive button. */
    public HomeActivity openHome() {
        HomeActivity home = (HomeActivity) start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        run(2500);
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        run(1000);
        return home;
    }

    /** Home comes up and runs until it has detected the camera over Bluetooth LE, its one-time notice closed. */
    public void homeDetectsBle() {
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        start(new Intent(app, HomeActivity.class));
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !app.getBleManager().isDetected()) {
            run(200);
            android.app.Dialog notice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (notice instanceof android.app.AlertDialog && notice.isShowing()) {
                ((android.app.AlertDialog) notice).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        org.junit.Assert.assertTrue("camera detected over BLE", app.getBleManager().isDetected());
    }

    /** Home, then its location tile: the track hub. */
    public com.caldaro.oishare.track.TrackMainActivity openTrackHub() {
        openHome();
        org.junit.Assert.assertTrue(tap("layout_addLocation"));
        Activity a = runUntil(com.caldaro.oishare.track.TrackMainActivity.class, 10000);
        org.junit.Assert.assertTrue(String.valueOf(a), a instanceof com.caldaro.oishare.track.TrackMainActivity);
        return (com.caldaro.oishare.track.TrackMainActivity) a;
    }

    /** Home, then its log toggle turned on, through the one-time battery notice, until the phone records. */
    public void startLogging() {
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        start(new Intent(app, HomeActivity.class));
        settle();
        org.junit.Assert.assertTrue(tap("toggleButton_logging"));
        settle();
        org.junit.Assert.assertTrue("battery notice", tapWhenShown(() -> tap("button1")));
        until(() -> app.getTransferSession().isLogging(), 20000);
        org.junit.Assert.assertTrue(app.getTransferSession().isLogging());
    }

    /** Lets the phone's clock run on two seconds (a toggle's slide and its listener). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A GPS fix of the phone now, 5 m accurate, after the 10 s that the app asks between fixes. */
    public void fix(LocationManager lm, double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        run(100);
    }

    /**
     * Puts a stand-in BLE camera in the phone's radio range: Bluetooth (LE) on, the camera's device known by its name
     * and bonded, its advertisement in the LE scanner (delivered to each scan as the scanner does), and each GATT
     * connection the app opens to it linked to the camera, which then comes up connected with the camera's service.
     */
    public static void placeBleCamera(standin.StandInBleCamera camera) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter adapter =
                ((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(camera.getAddress());
        shadowOf(device).setName(camera.getName());
        shadowOf(device).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
        java.util.Set<android.bluetooth.BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            org.robolectric.shadows.ShadowBluetoothGatt g = shadowOf(gatt);
            g.addDiscoverableService(camera.getService());
            g.setGattCallback(camera.link(gatt, g.getGattCallback()));
            new android.os.Handler(Looper.getMainLooper()).post(() -> g.notifyConnection(camera.getAddress()));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(device,
                android.bluetooth.le.ScanRecord.parseFromBytes(camera.getAdvertisement()), -50, android.os.SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Clicks the shown view whose text is exactly the given text (a list row, a preference title, a dialog button),
     * or the nearest clickable view around it, on the front dialog or else the front screen; false if none shows.
     */
    public boolean tapText(String text) {
        Activity a = top();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View v = null;
        if (d != null && d.isShowing()) v = findText(d.getWindow().getDecorView(), text);
        if (v == null) v = findText(a.getWindow().getDecorView(), text);
        if (v == null) return false;
        View c = v;
        while (!c.isClickable() && c.getParent() instanceof View) {
            if (c.getParent() instanceof android.widget.AdapterView) { // a row of a list: the list handles the click
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
            }
            c = (View) c.getParent();
        }
        (c.isClickable() ? c : v).performClick();
        return true;
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** True after home() until a notification brings the app back: the front activity is stopped. */
    private boolean away = false;

    /** The user presses HOME: the system closes its dialogs (reason "homekey"), the front activity pauses and stops. */
    public void home() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        if (!controllers.isEmpty() && !away) controllers.get(controllers.size() - 1).pause().stop();
        away = true;
    }

    /** Taps a posted notification: its content intent is sent; the activity it starts comes in front (over stopped ones after home()). */
    @SuppressWarnings("unchecked")
    public Activity tapNotification(android.app.Notification n) throws Exception {
        n.contentIntent.send();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!away) return start(next);
        away = false;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
        controllers.add(c);
        intents.add(next);
        screens.add(c.get());
        return c.get();
    }

    /**
     * Plays the system's side of one of the app's services: an instance is ready (created) and bound for whoever binds
     * it; each start request (startService / startForegroundService) reaches its onStartCommand and lists it as running
     * in ActivityManager.getRunningServices; a stop request destroys it (a fresh instance is then ready). Runs on the
     * main looper, so run() drives it. Stop requests of other services are consumed. Running the returned Runnable ends
     * it: the instance is destroyed and the system's part stops.
     */
    public Runnable serve(Class<? extends android.app.Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName name = new android.content.ComponentName(app, cls);
        android.app.ActivityManager am = (android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
        class Host implements Runnable {
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = ready();
            int starts = 0;
            boolean ended = false;

            org.robolectric.android.controller.ServiceController<? extends android.app.Service> ready() {
                org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = Robolectric.buildService(cls).create();
                Intent bind = new Intent(app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, c.get().onBind(bind));
                return c;
            }

            @Override
            public void run() {
                if (ended) return;
                int n = 0;
                for (Intent i : shadowOf(app).getAllStartedServices()) {
                    if (name.equals(i.getComponent())) n++;
                }
                for (; starts < n; starts++) {
                    service.startCommand(0, starts + 1);
                    android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
                    info.service = name;
                    info.started = true;
                    shadowOf(am).setServices(java.util.Collections.singletonList(info));
                }
                for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
                    if (!name.equals(i.getComponent())) continue;
                    shadowOf(am).setServices(new ArrayList<>());
                    service.destroy();
                    service = ready();
                }
                main.postDelayed(this, 100);
            }
        }
        Host system = new Host();
        main.post(system);
        return () -> {
            system.ended = true;
            system.service.destroy();
        };
    }

    /** The stand-in BLE camera's state changed: the scanner now hears its new advertisement in place of the old one. */
    public static void readvertise(standin.StandInBleCamera camera) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.bluetooth.BluetoothAdapter adapter =
                ((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        Object scanner = shadowOf(adapter.getBluetoothLeScanner());
        java.lang.reflect.Field f = scanner.getClass().getDeclaredField("scanResults");
        f.setAccessible(true);
        java.util.Set<?> results = (java.util.Set<?>) f.get(scanner);
        results.removeIf(r -> camera.getAddress().equals(((android.bluetooth.le.ScanResult) r).getDevice().getAddress()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(adapter.getRemoteDevice(camera.getAddress()),
                android.bluetooth.le.ScanRecord.parseFromBytes(camera.getAdvertisement()), -50, android.os.SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Starts the activity an intent names in the order the system does it: the one in front pauses, the new one is
     * created, started and resumed, and only then does the old one stop (as start() does).
     */
    public Activity open(Intent intent) {
        return start(intent);
    }

    /** Opens (see open) the activity the front screen has just started, if any; null if none. */
    public Activity openStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : open(next);
    }

    /** The front screen's window gets the input focus, as it does once the system has drawn it. */
    public void focus() {
        if (!controllers.isEmpty()) controllers.get(controllers.size() - 1).windowFocusChanged(true);
    }

    /** Long-presses the list row that shows the given text on the front screen, as a finger held on it; false if none. */
    public boolean longPressText(String text) {
        View v = findText(top().getWindow().getDecorView(), text);
        while (v != null && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) return false;
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        return list.getOnItemLongClickListener() != null
                && list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
    }

    /**
     * Shows a tab of a TabActivity host as the front screen (see selectTab): the host's current tab is set, the tab's
     * activity is started from the tab's intent as the host's child and stands in the back stack over the host, so the
     * screens it starts pause it and hand their results back to it, as the host's LocalActivityManager does.
     */
    @SuppressWarnings("unchecked")
    public Activity openTab(android.app.TabActivity host, String tag) throws Exception {
        host.getTabHost().setCurrentTabByTag(tag);
        Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        shadowOf(c.get()).setParent(host);
        controllers.add(c.setup());
        intents.add(intent);
        screens.add(c.get());
        return c.get();
    }

    /** The content activities of the tabs shown so far, by tab host and tag. */
    private final java.util.Map<String, ActivityController<?>> tabScreens = new java.util.HashMap<>();

    /**
     * The user selects a tab of a TabActivity (the tab host of Robolectric starts no tab activities, so this plays it):
     * the tab's content intent is started once as the host's child activity, resumed and given the window focus (its views
     * are in the host's window); the tab shown before loses it and pauses.
     */
    @SuppressWarnings("unchecked")
    public Activity selectTab(android.app.TabActivity host, String tag) {
        Activity shown = host.getCurrentActivity();
        host.getTabHost().setCurrentTabByTag(tag);
        if (shown != null) {
            for (ActivityController<?> c : tabScreens.values()) if (c.get() == shown) c.windowFocusChanged(false).pause();
        }
        String key = System.identityHashCode(host) + "/" + tag;
        ActivityController<?> c = tabScreens.get(key);
        if (c == null) {
            Intent content = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
            try {
                c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(content.getComponent().getClassName()), content);
                shadowOf(c.get()).setParent(host);
                tabScreens.put(key, c.setup());
                recordTab(host, tag, c.get());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            c.resume();
        }
        c.windowFocusChanged(true);
        shadowOf(host).setCurrentActivity(c.get());
        run(500);
        return c.get();
    }
    /**
     * Records a tab shown with selectTab in its host's LocalActivityManager under the tab's tag, as the real TabHost
     * does when it starts the tab, so that the host finds the tab's activity by its tag.
     */
    @SuppressWarnings("unchecked")
    public static void recordTab(android.app.TabActivity host, String tag, Activity tab) throws Exception {
        Object record = org.robolectric.util.ReflectionHelpers.callConstructor(Class.forName("android.app.LocalActivityManager$LocalActivityRecord"),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, tag),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, tab.getIntent()));
        org.robolectric.util.ReflectionHelpers.setField(record, "activity", tab);
        org.robolectric.util.ReflectionHelpers.setField(record, "window", tab.getWindow());
        ((java.util.Map<String, Object>) org.robolectric.util.ReflectionHelpers.getField(host.getLocalActivityManager(), "mActivities")).put(tag, record);
    }
    /** Lets the main looper run (without following started activities) until the app starts an activity; its intent, or null after millis. */
    public static Intent awaitStarted(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        for (long end = System.currentTimeMillis() + millis; started == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }
}
