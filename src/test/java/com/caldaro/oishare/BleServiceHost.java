package com.caldaro.oishare;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import com.caldaro.oishare.service.BleService;
import java.util.Collections;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The system's side of the app's background service BleService: it is there to bind to, starts when the app asks
 * (and is then listed as running), and leaves the running list when the app stops it.
 */
final class BleServiceHost {
    private final OIShareApplication app;
    private final ServiceController<BleService> service;

    BleServiceHost(OIShareApplication app) {
        this.app = app;
        service = Robolectric.buildService(BleService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.get().onBind(null));
    }

    /** Carries out the app's start and stop requests for the service; call it while the phone runs. */
    void play() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && BleService.class.getName().equals(started.getComponent().getClassName())) {
            service.startCommand(0, 1);
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, BleService.class);
            info.started = true;
            shadowOf(am).setServices(Collections.singletonList(info));
        }
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped != null && BleService.class.getName().equals(stopped.getComponent().getClassName())) {
            shadowOf(am).setServices(Collections.emptyList());
        }
    }

    /** Ends the service (a recording still running is dropped unsaved). */
    void destroy() {
        if (app.getTransferSession().isLogging()) app.getTransferSession().discardLog();
        service.destroy();
    }
}
