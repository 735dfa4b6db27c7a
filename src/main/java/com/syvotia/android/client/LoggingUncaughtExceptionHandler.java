/*
 * Uncaught-exception handler that, when the user's preference allows, appends a crash report to an
 * app-private file and then hands the exception to the default handler that existed when it was
 * constructed. Each entry holds the heap size, a timestamp and the stack trace, and ends with a
 * ';' line, so the entries in the appended file can be told apart.
 */
package com.syvotia.android.client;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String STACKTRACE_LOG_FILENAME="stacktrace.log";
    Thread.UncaughtExceptionHandler defaultExceptionHandler;
    Context context;

    public LoggingUncaughtExceptionHandler(Context context) {
        this.context = context;
        // This is read at construction, so the instance must be created before it is installed as
        // the default handler; otherwise it would capture and call itself.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {
        logThrowable(e);
        defaultExceptionHandler.uncaughtException(t, e);
    }

    public void logThrowable(Throwable e) {
        // The level is stored as a string: the default "-1" turns logging off, and any value of 0
        // or more turns it on.
        String errorLevel = PreferenceManager.getDefaultSharedPreferences(context).getString("error_report_level", "-1");
        if (Integer.valueOf(errorLevel) >= 0) {
            logThrowable(e, context);
        }
    }

    public static void logThrowable(Throwable e, Context context) {
        PrintStream stream = null;
        try {
            // MODE_APPEND keeps earlier entries, so the file grows with every logged throwable.
            stream = new PrintStream(context.openFileOutput(STACKTRACE_LOG_FILENAME, Context.MODE_APPEND));
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZ");
            String stackTraceTag = String.format("HEAP SIZE: %d Mb\n", ((Zynapp)context.getApplicationContext()).getHeapSize());
            stackTraceTag += "WHEN:" + isoFormat.format(new Date(System.currentTimeMillis())) + "\nWHAT:\n";
            stream.write(stackTraceTag.getBytes("UTF-8"));
            e.printStackTrace(stream);
            stream.write(";\n".getBytes("UTF-8"));
            stream.flush();
        } catch (IOException ex) {
            Log.d("Unexpected", "Could not write stacktrace log", ex);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
