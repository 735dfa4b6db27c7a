/*
 * Sends a JSON body by HTTP POST to the configured path, with the account's session token appended
 * as the last path segment, and returns the reply as a string. setupConnection opens the
 * connection and buffers into instance fields, post writes the body, getResponse reads the reply,
 * and tearDownConnection closes everything in a finally block. These fields are shared per
 * instance, so an instance serves one request at a time. A reply of "invalid session" invalidates
 * the token and triggers one more attempt with a fresh token.
 */
package com.syvotia.android.client.foregroundprovider;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import com.syvotia.android.client.sync.DarcyAuthenticator;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONObject;

public class DarcyHttpPostCaller {
    private static final String PACO_VERSION = "3";

    protected HttpURLConnection connection;
    protected OutputStream output;
    /**
     * Counts attempts after the first in the current post call. The public post resets it, and
     * MAX_RETRIES of 1 allows at most two requests.
     */
    protected int retries = 0;
    private String urlPath;
    private static final int MAX_RETRIES = 1;
    private InputStream responseInputStream;
    private ByteArrayOutputStream responseOutputStream;
    /**
     * Not set here; the streaming subclass assigns it a SHA-512 digest of the uploaded file.
     */
    public MessageDigest mMessageDigest;

    public DarcyHttpPostCaller(String path) {
        urlPath = path;
    }

    protected String getResponse() throws IOException {
        // A 404 reply body comes from the error stream. A FileNotFoundException from
        // getInputStream is logged with the response code and rethrown.
        if (404 == connection.getResponseCode()) {
            responseInputStream = new BufferedInputStream(connection.getErrorStream());
        } else {
            try {
                responseInputStream = new BufferedInputStream(connection.getInputStream());
            } catch (FileNotFoundException e) {
                Log.e("LocationSyncer", "responseCode = " + connection.getResponseCode() + "; exception = " + e);
                e.printStackTrace();
                throw e;
            }
        }
        int c;
        // Copies byte by byte into the buffer made by setupConnection, so this must follow
        // setupConnection. toString decodes with the platform default charset.
        while ((c = responseInputStream.read()) != -1) {
            responseOutputStream.write(c);
        }
        responseOutputStream.flush();
        return responseOutputStream.toString();
    }

    public String post(JSONObject content, final Context appContext, Progress p) throws IOException, OperationCanceledException, AuthenticatorException {
        // The whole JSON text is form URL encoded, so spaces become '+' and quotes become %22.
        // Resetting retries gives each call its own retry budget.
        byte[] postData = URLEncoder.encode(content.toString(), "UTF-8").getBytes("UTF-8");
        retries = 0;
        return post(postData, appContext, p);
    }

    private String post(byte[] postData, final Context appContext, Progress p) throws IOException, OperationCanceledException, AuthenticatorException {
        Log.d("XBUG",String.format("payload size=%d",postData.length));
        String tokenReceived;
        String serverResponse;
        try {
            tokenReceived = setupConnection();

            Log.d("DarcyHttpPostCaller", "Nr of tries " + retries);

            output.write(postData);
            output.flush();

            serverResponse = getResponse();
            Log.d("DarcyHttpPostCaller", "Response " + serverResponse);
        } finally {
            tearDownConnection();
        }

        // Example: a first reply of "Invalid Session" with retries 0 invalidates the token just
        // used and recurses. The second attempt runs with retries 1, so its reply is returned
        // whatever it is.
        if (shouldRetry(serverResponse)) {
            DarcyAuthenticator.invalidateSession(AccountCommon.getAccountManager(), tokenReceived);
            retries++;
            serverResponse = post(postData, appContext, p);
        }
        return serverResponse;
    }

    protected boolean shouldRetry(String serverResponse) {
        return "invalid session".equalsIgnoreCase(serverResponse) && retries < MAX_RETRIES;
    }

    /**
     * Fetches the session token with blockingGetAuthToken, which blocks, so callers must stay off
     * the main thread. The token is returned so that a rejected one can be invalidated.
     */
    protected String setupConnection() throws IOException, OperationCanceledException, AuthenticatorException {
        // Get the auth token. May need to request a new one.
        String tokenReceived = AccountCommon.getAccountManager().blockingGetAuthToken(AccountCommon.getAccount(),
                "session_token", false);
        // Get an HttpURLConnection to the server.
        URL url = new URL(urlPath + "/" + tokenReceived);

        connection = (HttpURLConnection) url.openConnection();
        setRequestProperties();
        connection.setDoOutput(true);
        // A chunk length of 0 selects the default chunk size, so the body streams without a
        // declared length.
        connection.setChunkedStreamingMode(0);
        output = new BufferedOutputStream(connection.getOutputStream());

        // A fresh buffer per attempt keeps a retried reply from being appended to the earlier one.
        responseOutputStream = new ByteArrayOutputStream();

        return tokenReceived;
    }

    protected void setRequestProperties() {
        connection.addRequestProperty("X-Paco-Version", PACO_VERSION);
    }

    /**
     * Each close is tried separately and failures are only logged. One failing stream therefore
     * does not stop the others from closing or replace an exception thrown by post.
     */
    protected void tearDownConnection() {
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
                Log.e("DarcyHttpPostCaller", "output.close() failed", e);
            }
        }
        if (responseInputStream != null) {
            try {
                responseInputStream.close();
            } catch (Exception e) {
                Log.e("DarcyHttpPostCaller", "responseInputStream.close() failed", e);
            }
        }
        if (responseOutputStream != null) {
            try {
                responseOutputStream.close();
            } catch (Exception e) {
                Log.e("DarcyHttpPostCaller", "responseOutputStream.close() failed", e);
            }
        }
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                Log.e("DarcyHttpPostCaller", "connection.disconnect() failed", e);
            }
        }
    }

    /**
     * Receives upload progress as a fraction; the streaming subclass is what calls it.
     */
    public interface Progress {
        void progress(float part);
    }
}
