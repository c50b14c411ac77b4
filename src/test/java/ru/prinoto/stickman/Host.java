package ru.prinoto.stickman;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** What the Android host does and Robolectric leaves to the caller: runs started services, lets time pass. */
public class Host {

    /** Creates and starts each service that the app has asked for, as the system would. */
    public static void runStartedServices() throws Exception {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the services StickmanApp starts and waits until its content is unpacked. */
    public static StickmanApp awaitContent() throws Exception {
        final StickmanApp app = (StickmanApp) RuntimeEnvironment.getApplication();
        runStartedServices();
        idleUntil(20000, app::assetsAreReady);
        return app;
    }

    /** Runs the main looper while the app's worker threads go on, for up to ms milliseconds or until done. */
    public static void idleUntil(long ms, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            if (done != null && done.call()) {
                return;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }
}
