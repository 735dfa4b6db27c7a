package com.syvotia.android.client;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A one-shot HTTP call on a background thread. Subclasses set url in doInBackground and call
 * simplePost (or read a GET with readResponse); an IOException is stored in exception. The
 * callback, when there is one, then gets either onIOException or onResponse with the HTTP status
 * and reason phrase, and getResult() holds the body.
 */
public abstract class AbstractSimpleHttpWorker extends AsyncTask<String, Void, String> {

    protected URL url;
    protected String path;
    protected IOException exception;
    protected HttpCallback callback;

    private int mResponseCode;
    private String mResponseMessage;
    private String mResult;

    public AbstractSimpleHttpWorker(String path, HttpCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    /**
     * POSTs jsonBody to url and returns the response body, also for error statuses.
     */
    protected String simplePost(String jsonBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keeps the status, the reason phrase and the body (the error body for statuses of 400 and
     * above) and returns the body.
     */
    protected String readResponse(HttpURLConnection connection) throws IOException {
        mResponseCode = connection.getResponseCode();
        mResponseMessage = connection.getResponseMessage();
        InputStream input = mResponseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (input != null) {
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                input.close();
            }
        }
        mResult = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return mResult;
    }

    public String getResult() {
        return mResult;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback == null) {
            return;
        }
        if (exception != null) {
            callback.onIOException(exception);
        } else {
            callback.onResponse(this, mResponseMessage, mResponseCode);
        }
    }

    public interface HttpCallback {
        /**
         * @param response the HTTP reason phrase, for example "OK"; the body is worker.getResult()
         * @param code     the HTTP status
         */
        void onResponse(AbstractSimpleHttpWorker worker, String response, int code);

        void onIOException(IOException e);
    }
}
