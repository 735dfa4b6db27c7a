package com.syvotia.android.client;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a Darcy URL. Run with execute(segments...), it requests the base URL followed by the
 * segments joined with "/" (for example base ".../signin/" with id, client, version and build) and
 * reports to the callback. Built from a URL, it can instead be called synchronously with
 * getUserOk, after which getResponseCode() holds the status.
 */
public class SignInHandler extends AbstractSimpleHttpWorker {

    public SignInHandler(String baseUrl, HttpCallback callback) {
        super(baseUrl, callback);
    }

    public SignInHandler(URL url, HttpCallback callback) {
        super(url.toString(), callback);
        this.url = url;
    }

    @Override
    protected String doInBackground(String... pathSegments) {
        try {
            url = new URL(path + TextUtils.join("/", pathSegments));
            return getUserOk(0);
        } catch (IOException e) {
            exception = e;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * GETs url on the calling thread and returns the body (the error body for statuses of 400 and
     * above).
     *
     * @param timeoutMillis connect and read timeout; 0 waits without limit
     */
    public String getUserOk(int timeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }
}
