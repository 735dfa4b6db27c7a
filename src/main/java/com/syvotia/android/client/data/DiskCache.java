package com.syvotia.android.client.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.syvotia.android.client.ui.ZynappActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Strings, JSON arrays and bitmaps kept as files in the app's cache directory, one file per key.
 * Keys come from makeKey. OS.trimCache empties the cache directory.
 */
public class DiskCache {

    private static final String DIRECTORY = "diskcache";

    /**
     * A file-name-safe key for any string: Base64url of its SHA-256, without padding.
     */
    public static String makeKey(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static void storeString(String key, String value) {
        write(key, value.getBytes(StandardCharsets.UTF_8));
    }

    private static String getString(String key) {
        byte[] bytes = read(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The JSON array stored under key, or null when nothing (or no JSON array) is stored.
     */
    public static JSONArray getJSONArray(String key) {
        String s = getString(key);
        if (s == null) {
            return null;
        }
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stores the bitmap as PNG under makeKey("bitmap:" + digest).
     */
    public static void storeBitmap(String digest, Bitmap bitmap) {
        File file = getFile(makeKey("bitmap:" + digest));
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException e) {
            Log.e("DiskCache", "could not store bitmap", e);
        }
    }

    /**
     * On a hit, delivers the stored bitmap to listener (as final) and returns true. Returns false
     * when no bitmap is stored for digest.
     */
    public static boolean getBitmap(String digest, Presley.Listener<Bitmap> listener) {
        File file = getFile(makeKey("bitmap:" + digest));
        if (!file.isFile()) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return false;
        }
        listener.onResponse(bitmap, true);
        return true;
    }

    private static void write(String key, byte[] bytes) {
        try (OutputStream output = new FileOutputStream(getFile(key))) {
            output.write(bytes);
        } catch (IOException e) {
            Log.e("DiskCache", "could not store " + key, e);
        }
    }

    private static byte[] read(String key) {
        File file = getFile(key);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            Log.e("DiskCache", "could not read " + key, e);
            return null;
        }
    }

    private static File getFile(String key) {
        File dir = new File(ZynappActivity.getInstance().getCacheDir(), DIRECTORY);
        dir.mkdirs();
        return new File(dir, key);
    }
}
