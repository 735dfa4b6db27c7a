package com.syvotia.android.client.ui.apps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.Zynapp;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for reading presley content from zynapp and writing it to a content provider.  Subclasses must
 * override 2 protected methods: add, which adds entries from zynapp to a precursor TreeMap that may already
 * contain local content, and makeKey, which returns a Restorer Key containing content extracted from a ContentValues
 * that can compare two instances for uniqueness/identity; the Key's compareTo actually defines what uniqueness
 * means.
 */
public abstract class Restorer {

    /**
     * Key hashed map key into backing store (map).  Concrete classes must implement equals/hashCode to define
     * what makes logically equivalent rows, and compareTo to make sorting possible.
     */
    protected static abstract class Key<T extends Key> implements Comparable<T> {

        /**
         * Return the first argument or second argument according to whether first argument is null.  Nice for building
         * a T::equals method.
         *
         * @param value1 non-null candidate
         * @param value2 fallback candidate
         * @param <U> type of candidates
         * @return value1 if it's non-null else value2
         */
        protected static <U> U coalesce(U value1, U value2) {
            return value1 == null ? value2 : value1;
        }
    }

    protected final static String TAG = "ZYNRST";
    private final Context applicationContext;
    private Runnable onRestore;
    private String restoreDarcyUrl;
    private String sessionId;

    /**
     * Information extracted from a ContentResolver and merged with content from zynapp.
     */
    private SortedMap<Key, ContentValues> map = new TreeMap<>();

    /** Guard a failed getAndSet(true) means restoring has already started.  */
    private AtomicBoolean isRestoring = new AtomicBoolean(false);

    private String contentType;
    private String entriesName;
    private Uri uri;

    public Restorer(Context context, Uri uri, String contentType, String entriesName) {
        applicationContext = context.getApplicationContext();
        this.uri = uri;
        this.contentType = contentType;
        this.entriesName = entriesName;
    }

    /**
     * Only darcy requests carry these headers; object storage GETs go without them.
     */
    private static void addHeaders(HttpsURLConnection connection) {
        connection.setRequestProperty("X-Presley-Version", "13");
        // The profile header is sent only when the build defines one.
        if (BuildConfig.X_ZYNAPP_DEFAULT_PROFILE != null) {
            connection.setRequestProperty("X-Zynapp-DefaultProfile", BuildConfig.X_ZYNAPP_DEFAULT_PROFILE);
        }
    }

    protected void clear() {
        map.clear();
    }

    private String doGet(String verb, String token) throws IOException {
        // Sign-in passes a null token, so it never recurses into signIn.
        if (token != null && sessionId == null) {
            signIn();
        }
        String url = restoreDarcyUrl + "/" + verb;
        String logUrl = url;
        // The session id and token stay out of logUrl, so doGet never logs them.
        if (token != null) url += "/" + sessionId + "/" + token;
        Log.d(TAG, "getting from " + logUrl);
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            try {
                addHeaders(connection);
                switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    return getString(connection, false);
                case HttpURLConnection.HTTP_NOT_FOUND:
                    // A stale session shows up as a 404 with this body. Dropping sessionId makes
                    // the retry sign in again and repeat the same request.
                    if ("invalid session".equalsIgnoreCase(getString(connection, true).trim())) {
                        sessionId = null;
                        return doGet(verb, token);
                    }
                    break;
                }
                // Any other status, including a 404 with another body, ends as an IOException.
                throw new IOException("HTTP GET failed: " + connection.getResponseCode());
            } catch (MalformedURLException e) {
                Log.e(TAG, "Bad URL " + logUrl);
                throw new RuntimeException(e);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "GET failed " + logUrl);
            throw e;
        }
    }

    public synchronized void fireOnRestore() {
        if (onRestore != null) onRestore.run();
    }

    private String getDentContent(String digest, String contentUrl) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(contentUrl).openConnection();
            try {
                int responseCode = connection.getResponseCode();
                switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    break;
                // Object storage refused the direct URL. The replacement is fetched through darcy
                // with the digest as token, which may trigger a sign-in.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // Ask darcy for a temporary URL.
                    contentUrl = doGet("gettemporaryurl", digest);
                    connection.disconnect();
                    connection = (HttpsURLConnection) new URL(contentUrl).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "Object storage responded with " + connection.getResponseCode());
                        return null;
                    }
                    break;
                default:
                    Log.d(TAG, "Object storage responded with " + connection.getResponseCode());
                    return null;
                }

                // The decoded digest carries the IV in bytes 16-32 and the AES key in bytes 32-64.
                byte[] digestBinary1;
                try {
                    digestBinary1 = Base64.decode(digest, Base64.URL_SAFE);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "base64 decoding failed", e);
                    return null;
                }
                // A 16-byte IV and a 32-byte key select AES-256. The first 16 decoded bytes are
                // not used here.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                java.security.Key key = new SecretKeySpec(Arrays.copyOfRange(digestBinary1, 32, 64), "AES");
                IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(digestBinary1, 16, 32));
                cipher.init(Cipher.DECRYPT_MODE, key, iv);

                try (BufferedReader stream = new BufferedReader(new InputStreamReader(new CipherInputStream(connection.getInputStream(), cipher)))) {
                    return getString(stream);
                }
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
                // These are unchecked, so they pass through restore's IOException catch; restore's
                // finally still runs.
                throw new RuntimeException(e);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any network or read failure yields null, which getDents skips as one missing entry.
            Log.w(TAG, "GET of object storage content failed", e);
            return null;
        }
    }

    protected Iterable<String> getDents(String contentType) throws IOException {
        String unpaddedPairs = String.format("{  \"operation\": \"inContentTypes\",  \"contentTypes\": [ \"%s\" ]}", contentType);
        // The JSON query is URL-encoded so it travels inside the token path.
        String paddedPairs = URLEncoder.encode(unpaddedPairs, "UTF-8");
        String token = paddedPairs + "/0/0/2147483647";
        String dents = doGet("query", token);

        try {
            if (dents == null) throw new IOException("query failed");

            JSONArray dentArray = new JSONArray(dents);
            List<String> contents = new ArrayList<>();
            for (int i = 0; i < dentArray.length(); i++) {
                JSONObject dent = dentArray.getJSONObject(i);
                // Entries are fetched one at a time. A failed entry is logged by index and left
                // out, so the result can be shorter than the array.
                String content = getDentContent(dent.getString("digest"), dent.getString("contentURL"));
                if (content == null) {
                    Log.w(TAG, "no content found for entry " + i);
                } else {
                    contents.add(content);
                }
            }

            return contents;
        } catch (JSONException e) {
            // Malformed JSON, or an entry without digest or contentURL, fails the whole query.
            throw new IOException("JSON invalid", e);
        }
    }

    private String getString(BufferedReader stream) throws IOException {
        StringBuffer sb = new StringBuffer();
        String piece;
        while ((piece = stream.readLine()) != null) {
            // Every line, the last included, gets a trailing newline, so \r\n endings become \n
            // and an empty body gives an empty string.
            sb.append(piece + "\n");
        }
        String result = sb.toString();
        Log.d(TAG, "read " + result.length() + " characters");
        return result;
    }

    private String getString(HttpsURLConnection connection, boolean isError) throws IOException {
        // On the 404 path the body comes from the error stream, since getInputStream throws for
        // error statuses.
        InputStream in = isError ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) return "";
        try (BufferedReader stream = new BufferedReader(new InputStreamReader(in))) {
            return getString(stream);
        }
    }

    public boolean isRestoring() {
        return isRestoring.get();
    }

    /**
     * Add values to data structure of stuff to write back to ContentResolver.  Idempotent.
     *
     * @param values values to add
     */
    protected void put(ContentValues values) {
        Key key = makeKey(values);
        // This runs after read, so a zynapp entry whose key matches a device row is dropped here,
        // and the device row, marked _local, is never rewritten. Among zynapp entries the first
        // one kept wins.
        if (!map.containsKey(key)) {
            map.put(key, values);
        } else {
            Log.w(TAG, "duplicate: " + key);
        }
    }

    /**
     * Extract values from contentResolver, placing them in data structure used to store stuff we later write back
     * to ContentResolver.
     */
    public void read() throws SecurityException {
        Cursor cursor = applicationContext.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return;
        try {
        String[] columnNames = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            for (int columnIndex = 0; columnIndex < cursor.getColumnCount(); columnIndex += 1) {
                int columnType = cursor.getType(columnIndex);
                switch (columnType) {
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columnNames[columnIndex], cursor.getDouble(columnIndex));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columnNames[columnIndex], cursor.getLong(columnIndex));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columnNames[columnIndex], cursor.getBlob(columnIndex));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(columnNames[columnIndex]);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(columnNames[columnIndex], cursor.getString(columnIndex));
                    break;
                default:
                    Log.w(TAG, "unsupported column type " + cursor.getType(columnIndex));
                    break;
                }
            }
            // This marks device rows so write skips them. It is set after the columns, so it
            // replaces any column of the same name.
            values.put("_local", true);
            // Unlike put, this overwrites, so among device rows with equal keys the last one read
            // wins. The TreeMap consults only compareTo, never equals or hashCode, so keys that
            // compare as 0 share one entry.
            map.put(makeKey(values), values);
        }
        } finally {
            cursor.close();
        }
    }

    /**
     * Synchronously, complete process of merging stuff from zynapp into ContentResovler.  Fires onRestore callback.
     */
    public void restore() {
        // A second concurrent call returns at once and does not fire the callback.
        if (isRestoring.getAndSet(true)) {
            return;
        }
        try {
            restoreDarcyUrl = AccountCommon.getDarcyUrl(applicationContext);
            // This forces a fresh sign-in on the first authenticated GET of each run.
            sessionId = null;
            clear();
            // read must come before the entries are added so rows already on the device claim
            // their keys first. clear drops the previous run's rows.
            read();
            Iterable<String> contents = getDents(contentType);
            for (String ent : contents) {
                add(ent);
            }
            write();
        } catch (IOException e) {
            Log.e(TAG, "getting " + entriesName + " failed", e);
        } finally {
            // This fires even when reading or fetching failed, with whatever the map holds by
            // then. The flag is cleared only afterwards, so isRestoring() is still true inside the
            // callback.
            fireOnRestore();
            isRestoring.set(false);
        }
    }

    /**
     * Set callback called after restore completes.
     */
    public synchronized void setOnRestore(Runnable runnable) {
        onRestore = runnable;
    }

    private void signIn() throws IOException {
        // The stored user_id preference wins over the account uuid.
        String signInParameters = String.format("%s/%s/%s/%d",
            ZynappActivity.getPrefs().getString("user_id", AccountCommon.getUserData("uuid")),
            Zynapp.getClientName(),
            "2.0.2",
            200002);

        String signInJson = doGet("signin/" + signInParameters, null);
        if (signInJson == null) throw new IOException("signin failed");
        try {
            JSONArray signInArray = new JSONArray(signInJson);
            // The session id is the second element of the sign-in array. A shorter array fails as
            // an IOException.
            sessionId = signInArray.getString(1);
        } catch (JSONException e) {
            throw new IOException("JSON parse failed", e);
        }
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        List<Key> keys = new ArrayList<>();
        keys.addAll(map.keySet());
        // The highest key comes first, the reverse of the map's ascending order.
        Collections.reverse(keys);
        for (Key key : keys) {
            result.append("" + map.get(key) + "\n");
        }
        return result.toString();
    }

    /**
     * Synchronously write content to ContentResolver that came from zynapp.
     */
    public void write() {
        for (ContentValues values : map.values()) {
            // Device rows carry _local and are skipped, so only zynapp entries are inserted, in
            // ascending key order.
            if (!values.containsKey("_local")) {
                writeEntry(values);
            }
        }
    }

    public void writeEntry(ContentValues values) throws SecurityException {
        applicationContext.getContentResolver().insert(uri, values);
    }

    /**
     * Add an entry gotten from zynapp to data structure of stuff to write back to ContentResolver.
     *
     * @param dentJson serialized JSON from zynapp
     */
    protected abstract void add(String dentJson);

    /**
     * Return unique instance identification for content row.  Two rows with equal Keys are duplicates.
     *
     * @param values candidate row
     */
    protected abstract Key makeKey(ContentValues values);
}
