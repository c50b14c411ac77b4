/*
 * At process start, installs a default handler for exceptions that no thread catches, replacing
 * any handler set before, and passes each such exception to the subclass's
 * handleUncaughtException.
 */
package ru.prinoto.stickman;

import android.app.Application;

public abstract class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });
    }

    public abstract void handleUncaughtException(Thread thread, Throwable e);
}
