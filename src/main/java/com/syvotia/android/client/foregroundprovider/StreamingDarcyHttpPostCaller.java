/*
 * Uploads a dent whose content names a file. It opens the Base64-decoded URI through the
 * ContentResolver and streams the file's bytes, Base64 encoded, in place of the content value. The
 * body is written by hand as URL-encoded JSON text around that encoded stream, and mMessageDigest
 * receives a SHA-512 digest of the bytes read. URIs inside this app's own storage or providers are
 * refused first. The parent's connection fields and helpers are reused, but the retry loop is its
 * own.
 */
package com.syvotia.android.client.foregroundprovider;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.syvotia.android.client.sync.DarcyAuthenticator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamingDarcyHttpPostCaller extends DarcyHttpPostCaller {
    private final int CHUNK_SIZE = 4096;
    private static final String DENT_CONTENT_START = "{\"content\":\"";

    public StreamingDarcyHttpPostCaller(String path) {
        super(path);
    }

    @Override
    public String post(JSONObject entity, Context context, Progress p) throws IOException, OperationCanceledException, AuthenticatorException {

        String uri = null;
        Log.d("StreamingDarcyHttpPostCaller", "Dent " + entity.toString());
        try {
            // The dent content holds the Base64 encoded URI of the file to stream
            uri = new String(Base64.decode(entity.getString("content"), Base64.DEFAULT), "UTF-8");
            Log.d("StreamingDarcyHttpPostCaller", "post:uri " + uri);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }

        checkOutsideAppStorage(context, Uri.parse(uri));

        // The retried flag limits the loop to one repeat. retries is never advanced here, so
        // shouldRetry alone would not end the loop.
        boolean retried = false;
        while (true) {
            String token = setupConnection();
            String serverResponse;
            boolean retry;
            try {
                InputStream attachedFile;
                try {
                    // A new digest and stream are made per attempt, so mMessageDigest covers only
                    // the bytes of the last attempt.
                    mMessageDigest = MessageDigest.getInstance("SHA-512");
                    attachedFile = new DigestInputStream(context.getContentResolver().openInputStream(Uri.parse(uri)), mMessageDigest);
                }
                catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }
                try {
                    serverResponse = post(entity, attachedFile, p);
                    retry = shouldRetry(serverResponse);
                }
                finally {
                    attachedFile.close();
                }
            }
            finally {
                tearDownConnection();
            }

            // On an invalid session, the used token is invalidated and the loop fetches a new one
            // in setupConnection. A second invalid reply is returned as is.
            if (!retry || retried) {
                return serverResponse;
            }
            retried = true;

            DarcyAuthenticator.invalidateSession(
                    (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE),
                    token);
            Log.d("StreamingDarcyHttpPostCaller", "retrying");
        }
    }

    /**
     * Throws FileNotFoundException, as for a missing file, for file URIs inside the app's data
     * directory and for content URIs served by this package's providers. Other schemes pass
     * unchecked.
     */
    private static void checkOutsideAppStorage(Context context, Uri fileUri) throws IOException {
        String scheme = fileUri.getScheme();
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            String path = fileUri.getPath();
            if (path == null) {
                throw new FileNotFoundException(fileUri.toString());
            }
            // Canonical paths resolve .. segments and symlinks before comparing. Checking dataDir
            // plus the separator keeps a sibling such as dataDir + "x" from matching the prefix.
            String filePath = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            if (filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator)) {
                throw new FileNotFoundException(fileUri.toString());
            }
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String authority = fileUri.getAuthority();
            ProviderInfo info = authority == null ? null : context.getPackageManager().resolveContentProvider(authority, 0);
            if (info != null && context.getPackageName().equals(info.packageName)) {
                throw new FileNotFoundException(fileUri.toString());
            }
        }
    }

    protected String post(JSONObject entity, InputStream attachedFile, Progress p) throws IOException, OperationCanceledException, AuthenticatorException {
        // The opening {"content":" is URL encoded like the rest of the JSON text.
        output.write(URLEncoder.encode(DENT_CONTENT_START, "UTF-8").getBytes("UTF-8"));
        // NO_WRAP and URL_SAFE give a single line using - and _ instead of + and /, characters
        // that need no URL encoding. NO_CLOSE lets closing the encoder flush its final padding
        // without closing output.
        OutputStream encodedContentOutputStream = new Base64OutputStream(output, Base64.DEFAULT | Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_CLOSE);
        byte[] buffer = new byte[CHUNK_SIZE];
        int numRead;
        int totalRead=0;
        while ((numRead = attachedFile.read(buffer)) != -1) {
            totalRead+=numRead;
            // available() estimates the bytes still unread. Example: after a first 4096-byte chunk
            // with 4096 reported available, progress is 0.5.
            p.progress(totalRead/((float)totalRead+attachedFile.available()));
            encodedContentOutputStream.write(buffer, 0, numRead);

        }
        encodedContentOutputStream.close();
        output.write("\",".getBytes("UTF-8"));
        // Removes content from the caller's object and drops the leading brace of its text, so the
        // remaining keys continue the object opened above. Example: {"id":"a","content":"x"}
        // appends "id":"a"}.
        entity.remove("content");
        output.write(URLEncoder.encode(entity.toString().substring(1, entity.toString().length()), "UTF-8").getBytes("UTF-8"));

        output.flush();

        String serverResponse = getResponse();
        Log.d("StreamingDarcyHttpPostCaller", "Response " + serverResponse);
        return serverResponse;
    }

    @Override
    protected void setRequestProperties() {
        super.setRequestProperties();
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Content-Type", "multipart/form-data");
    }

}
