package com.caldaro.oishare;

import android.app.Activity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInCamera;

/**
 * The start: runs the app under Robolectric as a phone does, against the stand-in camera on loopback.
 * The Application and the launcher activity come from the manifest; each activity that is started is followed
 * until Home shows or nothing more happens. Each screen is printed (activity class and visible texts) and drawn
 * to target/screens/NN-Name.png. Run: mvn -B -q test -Dtest=StartApp (not part of the default test run).
 * -Dstart.nocamera=true starts without the stand-in camera. -Dstart.taps=id1,id2,... gives the user's part: each
 * is the id name of a view on the front screen or its dialog (android ids too, e.g. button1), clicked in turn once the
 * screen has settled. -Dstart.grant=android.permission.X,... is what the user allows when the app asks for permissions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInCamera camera = null;
        if (!Boolean.getBoolean("start.nocamera")) {
            camera = new StandInCamera();
            camera.start(0);
            System.setProperty("oishare.camera.host", camera.getHost());
        }
        try {
            Phone phone = new Phone();
            phone.launch();
            java.util.Deque<String> taps = new java.util.ArrayDeque<>();
            for (String t : System.getProperty("start.taps", "").split(",")) if (!t.isEmpty()) taps.add(t);
            int shown = 0;
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
            while (System.currentTimeMillis() < end) {
                phone.run(500);
                while (shown < phone.screens.size()) {
                    Activity a = phone.screens.get(shown);
                    shown++;
                    phone.run(300);
                    String name = String.format("%02d-%s", shown, a.getClass().getSimpleName());
                    File png = Phone.png(a, new File("target/screens"), name);
                    System.out.println("SCREEN " + a.getClass().getName() + "  " + Phone.texts(a) + "  -> " + png);
                }
                if (phone.top() != null && phone.top().getClass().getSimpleName().equals("HomeActivity")) break;
                if (!taps.isEmpty() && shown == phone.screens.size() && phone.tap(taps.peek())) {
                    System.out.println("TAP " + taps.poll());
                }
            }
        } finally {
            if (camera != null) camera.stop();
        }
    }
}
