package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import com.caldaro.oishare.trans.ImageTransListActivity;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInCamera;

/** The image list shows the pictures on the stand-in camera's card. */
@RunWith(RobolectricTestRunner.class)
public class ImageListTest {
    private StandInCamera camera;

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    private static byte[] jpeg(Color color) throws Exception {
        BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 12; y++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void idle(int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    @Test
    public void showsTheCamerasImages() throws Exception {
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        camera = new StandInCamera();
        camera.addImage(1, new StandInCamera.Image("/DCIM/100STAND", "P1010001.JPG", jpeg(Color.RED), 0x5a21, 0x6000));
        camera.addImage(1, new StandInCamera.Image("/DCIM/100STAND", "P1010002.JPG", jpeg(Color.BLUE), 0x5a21, 0x6001));
        camera.start(0);
        System.setProperty("oishare.camera.host", camera.getHost());
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CAM-STANDIN");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);

        ImageTransListActivity list = Robolectric.buildActivity(ImageTransListActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.trans_grid);
        for (long end = System.currentTimeMillis() + 30000; grid.getAdapter().getCount() < 2 && System.currentTimeMillis() < end; ) {
            idle(200);
        }
        assertEquals(2, grid.getAdapter().getCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; idle(200)) {
            if (grid.getChildCount() == 2
                    && ((ImageView) grid.getChildAt(0).findViewById(R.id.trans_item_thumb)).getDrawable() != null
                    && ((ImageView) grid.getChildAt(1).findViewById(R.id.trans_item_thumb)).getDrawable() != null) break;
        }
        assertEquals(2, grid.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.trans_item_thumb);
            assertNotNull("thumbnail " + i, thumb.getDrawable());
        }
    }
}
