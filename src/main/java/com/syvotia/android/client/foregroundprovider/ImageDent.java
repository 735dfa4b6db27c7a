/*
 * Describes a shared image as a JSON dent for upload. The content field holds the Base64 of the
 * image's URI string rather than the image bytes, and StreamingDarcyHttpPostCaller decodes it back
 * to a URI to stream the file. toJson adds the current time and a fixed album name as deets, the
 * device's ANDROID_ID as originator and a fixed provider string.
 */
package com.syvotia.android.client.foregroundprovider;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDent {
    String mType;
    String mContentBase64;
    Uri mUri;

    /**
     * Builds a {deetType, key, value} entry. A JSONException is caught, leaving only the keys put
     * before it.
     */
    JSONObject makeDeet(String deetType, String key, Object value) {
        JSONObject deet = new JSONObject();
        try {
            deet.put("deetType", deetType);
            deet.put("key", key);
            deet.put("value", value);
        } catch (JSONException e) {

        }
        return deet;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns all the bytes; the stream is
     * left open.
     */
    private static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    public ImageDent(Context context, Uri uri, String type) throws IOException {
        mType = type;
        mUri = uri;
        // Base64.DEFAULT inserts line breaks, which Base64.decode with DEFAULT accepts when the
        // streaming caller reads it back.
        mContentBase64 = Base64.encodeToString(uri.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    public JSONObject toJson(Context context) throws JSONException {

        JSONArray deets = new JSONArray();
        // The date is in seconds since the epoch. The id is the image's uri, so sharing the same
        // image again keeps its dent and two images get two dents.
        long date = System.currentTimeMillis() / 1000;
        deets.put(makeDeet("1", "date", date));
        deets.put(makeDeet("1", "album", "Shared"));

        JSONObject dent = new JSONObject();
        dent.put("id", mUri.toString());
        dent.put("content", mContentBase64);
        dent.put("contentType", mType);
        dent.put("originator", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        dent.put("provider", "9c41c06f-4cc0-5267-a7c1-ff8a73791212");
        dent.put("deets", deets);

        return dent;
    }
}
