package com.syvotia.android.client;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class DarcyUtils {

    private static final String PROVIDER_LOG_FILENAME = "provider.log";
    /**
     * A provider log longer than this is started over when it is next opened.
     */
    private static final long PROVIDER_LOG_LIMIT = 10 * 1000 * 1000;

    private DarcyUtils() {
    }

    /**
     * Like JSONObject.optString, but returns null when the key is missing or its value is JSON
     * null.
     */
    public static String optString(JSONObject o, String key) {
        if (o.isNull(key)) {
            return null;
        }
        return o.optString(key);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Whether the active network goes over Wi-Fi.
     */
    public static boolean wifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The provider log's file name inside getExternalFilesDir(null).
     */
    public static String getCurrentProviderLogFileName() {
        return PROVIDER_LOG_FILENAME;
    }

    /**
     * Opens the provider log for appending (auto-flushing). The caller closes it.
     */
    public static PrintStream getLogStream(Context context) throws FileNotFoundException {
        File file = new File(context.getExternalFilesDir(null), getCurrentProviderLogFileName());
        return new PrintStream(new FileOutputStream(file, file.length() < PROVIDER_LOG_LIMIT), true);
    }

    /**
     * Writes a time-stamped line to the provider log; logStream may be null.
     */
    public static void writeToProviderLog(PrintStream logStream, String msg) {
        Log.d("DarcyUtils", msg);
        if (logStream != null) {
            logStream.println(timestamp() + " " + msg);
        }
    }

    /**
     * Writes a time-stamped line naming where it comes from to the provider log; logStream may be
     * null.
     */
    public static void log(PrintStream logStream, String where, String msg) {
        Log.d(where, msg);
        if (logStream != null) {
            logStream.println(timestamp() + " " + where + ": " + msg);
        }
    }

    /**
     * The value of a cursor column in its stored type (String, Long, Double, byte[]), or null when
     * the value is null or the cursor has no such column.
     */
    public static Object getCursorColumnValue(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0) {
            return null;
        }
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return null;
        }
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    }
}
