package com.syvotia.android.client;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * The application. It installs LoggingUncaughtExceptionHandler, which appends uncaught exceptions
 * to the stack trace log before passing them on to the previous handler.
 */
public class Zynapp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Hosts that start no manifest providers (FirebaseInitProvider) need this; elsewhere it returns the app already made.
        FirebaseApp.initializeApp(this);
        Thread.setDefaultUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler(this));
    }

    /**
     * The client name sent in sign-in URLs (signin/<id>/<client name>/<version>/<build>).
     */
    public static String getClientName() {
        return "android";
    }

    /**
     * The size of the Java heap currently allocated, in MiB.
     */
    public long getHeapSize() {
        return Runtime.getRuntime().totalMemory() / (1024 * 1024);
    }
}
