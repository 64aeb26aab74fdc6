package com.caldaro.oishare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
     * main looper, so run() drives it. Stop requests of other services are consumed.
     */
    public void serve(Class<? extends android.app.Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName name = new android.content.ComponentName(app, cls);
        android.app.ActivityManager am = (android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
        Runnable system = new Runnable() {
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = ready();
            int starts = 0;

            org.robolectric.android.controller.ServiceController<? extends android.app.Service> ready() {
                org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = Robolectric.buildService(cls).create();
                Intent bind = new Intent(app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, c.get().onBind(bind));
                return c;
            }

            @Override
            public void run() {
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
        };
        main.post(system);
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
     * created, started and resumed, and only then does the old one stop (start() stops it first, so for a moment no
     * screen is started and the app takes itself to be in the background).
     */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<?> below = controllers.isEmpty() || top().isFinishing() ? null : controllers.get(controllers.size() - 1);
            if (below != null) below.pause();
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
}
