package com.lordavik.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quavatia.jni.QuavaTiaJNI;
import com.quavatia.jni.QuavaTiaVpnService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test helper that plays the system: runs the main looper, delivers service starts and stops. */
public final class SystemDriver {
    public ServiceController<QuavaTiaVpnService> svc;
    private int startId;

    /** Runs the main looper (20 ms of fake time a turn) until done holds. */
    public static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Delivers every start and stop the app asked for, as the system would; returns the last start. */
    public Intent deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; last = i) {
            if (svc == null) svc = Robolectric.buildService(QuavaTiaVpnService.class, i).create();
            svc.withIntent(i).startCommand(0, ++startId);
        }
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (svc != null && (stopped || shadowOf(svc.get()).isStoppedBySelf())) {
            svc.destroy();
            svc = null;
        }
        return last;
    }

    /** Leaves no service, core or tunnel state behind for the next test. */
    public void reset() {
        if (svc != null) svc.destroy();
        svc = null;
        QuavaTiaJNI.stopAllInstances();
        LordaVikCore.tunResult = -2;
        QuavaTiaVpnService.setTunReady(false);
    }
}
