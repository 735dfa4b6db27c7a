package com.syvotia.android.client.dent.api19;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import com.syvotia.android.client.sync.DarcyAuthenticator;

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

import org.json.JSONObject;

/**
 * Posts URL-encoded JSON to urlPath/<session token>, with the session token of the given account.
 * If the server answers "invalid session", the token is invalidated and the post is retried once.
 */
public class DarcyHttpPostCaller {
    private static final String PACO_VERSION = "3";

    protected HttpURLConnection connection;
    protected OutputStream output;
    protected Context context;
    protected int retries = 0;
    private String urlPath;
    private Account account;
    private static final int MAX_RETRIES = 1;
    private InputStream responseInputStream;
    private ByteArrayOutputStream responseOutputStream;

    public DarcyHttpPostCaller(String path, Account account) {
        urlPath = path;
        this.account = account;
    }

    protected String getResponse() throws IOException {
        // A 404 ("invalid session") is read from the error stream.
        if (404 == connection.getResponseCode()) {
            responseInputStream = new BufferedInputStream(connection.getErrorStream());
        } else {
            try {
                responseInputStream = new BufferedInputStream(connection.getInputStream());
            } catch (FileNotFoundException e) {
                Log.e("DarcyHttpPostCaller", "responseCode = " + connection.getResponseCode() + "; exception = " + e);
                throw e;
            }
        }
        int c;
        while ((c = responseInputStream.read()) != -1) {
            responseOutputStream.write(c);
        }
        responseOutputStream.flush();
        return responseOutputStream.toString();
    }

    public String post(JSONObject content, Context context) throws IOException, OperationCanceledException, AuthenticatorException {
        this.context = context;
        byte[] postData = URLEncoder.encode(content.toString(), "UTF-8").getBytes("UTF-8");
        retries = 0;
        return post(postData);
    }

    private String post(byte[] postData) throws IOException, OperationCanceledException, AuthenticatorException {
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

        if (shouldRetry(serverResponse)) {
            // The next blockingGetAuthToken in setupConnection then signs in again.
            DarcyAuthenticator.invalidateSession(AccountManager.get(context), tokenReceived);
            serverResponse = post(postData);
        }
        return serverResponse;
    }

    /**
     * Counts the retry it allows, so a subclass looping on it also stops after MAX_RETRIES.
     */
    protected boolean shouldRetry(String serverResponse) {
        if ("invalid session".equalsIgnoreCase(serverResponse) && retries < MAX_RETRIES) {
            retries++;
            return true;
        }
        return false;
    }

    /**
     * context must be set before this runs.
     *
     * @return the session token the connection's URL ends with
     */
    protected String setupConnection() throws IOException, OperationCanceledException, AuthenticatorException {
        String tokenReceived = AccountManager.get(context).blockingGetAuthToken(account,
                DarcyAuthenticator.SESSION_TOKEN, false);
        URL url = new URL(urlPath + "/" + tokenReceived);

        connection = (HttpURLConnection) url.openConnection();
        setRequestProperties();
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);
        output = new BufferedOutputStream(connection.getOutputStream());

        responseOutputStream = new ByteArrayOutputStream();

        return tokenReceived;
    }

    protected void setRequestProperties() {
        connection.addRequestProperty("X-Paco-Version", PACO_VERSION);
    }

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
}
