package ru.prinoto.stickman;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** What the Android host does and Robolectric leaves to the caller: runs started services, turns the display, lets time pass. */
public class Host {

    /** The app on a device, which has an ANDROID_ID (Robolectric gives none). */
    public static class Device extends StickmanApp {
        @Override
        public void onCreate() {
            android.provider.Settings.Secure.putString(getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            super.onCreate();
        }
    }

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

    /**
     * As Android does for a phone held upright: turns the display to landscape for an activity whose manifest entry
     * declares it, and back to portrait for the others.
     */
    public static void turnDisplayFor(Class<? extends Activity> cls) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        int declared = cls == Activity.class ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).screenOrientation;
        int orientation = ActivityInfo.isFixedOrientationLandscape(declared)
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        if (app.getResources().getConfiguration().orientation != orientation) {
            RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
            app.onConfigurationChanged(app.getResources().getConfiguration());
        }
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
