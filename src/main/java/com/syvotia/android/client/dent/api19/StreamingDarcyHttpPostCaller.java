/*
 * Uploads a dent whose Base64 "content" field holds a file path, and streams that file into the
 * request body as Base64 instead of holding it in memory. The public post decodes the path and
 * then loops. Each pass sets up a connection, opens the file, writes the body through the
 * stream-based post and tears the connection down. If shouldRetry asks for another try, it
 * invalidates the session token and goes round again with a new connection.
 */
package com.syvotia.android.client.dent.api19;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.syvotia.android.client.sync.DarcyAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamingDarcyHttpPostCaller extends DarcyHttpPostCaller{
    private static final String DENT_CONTENT_START = "{\"content\":\"";
	private final int CHUNK_SIZE = 4096;
	
	public StreamingDarcyHttpPostCaller(
			String urlString, Account account) {
		super(urlString, account);
		Log.d("XBUG", String.format("URL is %s", urlString));
	}

	@Override
	public String post(JSONObject postJSON, Context context)
			throws IOException, OperationCanceledException,
			AuthenticatorException {
		Log.d("StreamingDarcyHttpPostCaller", "Dent " + postJSON.toString());
		this.context = context;
		String uri;
		try {
			// Decoded once before the loop, because the stream-based post removes "content" from
			// postJSON; a retry reuses this path.
			uri = new String(Base64.decode(postJSON.getString("content"), Base64.DEFAULT), "UTF-8");
			Log.d("StreamingDarcyHttpPostCaller", "post:uri " + uri);
			InputStream in;

			while (true) {
			    String sessionToken = setupConnection();
			    String dentPostResponse;
			    try {
			        in = getDentContentInputStream(context, uri);
			        boolean retry;
			        try {
			            dentPostResponse = post(postJSON, in);
			            retry = shouldRetry(dentPostResponse);
			        } finally {
			            in.close();
			        }
			        if (!retry) {
			            return dentPostResponse;
			        }
			    } finally {
			        tearDownConnection();
			    }
                // Reached only when a retry is wanted: the token returned by this pass's
                // setupConnection is invalidated, so the next pass gets a new session.
                AccountManager am = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
                DarcyAuthenticator.invalidateSession(am, sessionToken);
                Log.d("StreamingDarcyHttpPostCaller", "retrying");
            }
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	protected String post(JSONObject postJSON, InputStream in) throws IOException,
			OperationCanceledException, AuthenticatorException {
		output.write(URLEncoder.encode(DENT_CONTENT_START, "UTF-8").getBytes("UTF-8"));
		// NO_CLOSE lets close() flush the final Base64 padding without closing output, and
		// URL_SAFE with NO_WRAP keeps the encoded text free of '+', '/' and line breaks.
		OutputStream base64Out = new Base64OutputStream(output, Base64.NO_CLOSE | Base64.URL_SAFE | Base64.NO_WRAP);
		
		byte[] buf = new byte[CHUNK_SIZE];
		int r = 0;
		while ((r = in.read(buf)) != -1) {
			base64Out.write(buf, 0, r);
		}
		base64Out.close();
		
		output.write("\",".getBytes("UTF-8"));		// end of "{\"content\":\"<base64 encoded content may be streamed>\"," that was streamed above
		postJSON.remove("content");
        // substring(1) drops the leading '{' so the remaining fields continue the object opened
        // above; for example {"title":"x"} becomes "title":"x"}.
        output.write(URLEncoder.encode(postJSON.toString().substring(1,postJSON.toString().length()), "UTF-8").getBytes("UTF-8"));
        output.flush();
        String postResponse = getResponse();
		Log.d("StreamingDarcyHttpPostCaller", "Response " + postResponse);
		return postResponse;
	}
	
	protected InputStream getDentContentInputStream(Context context, String uri) throws IOException {
		// The decoded string becomes the path of a file URI, which is opened through the content
		// resolver.
		Uri u = new Uri.Builder().scheme("file").path(uri).build();
		InputStream in = context.getContentResolver().openInputStream(u);
		return in;
	}
	
	@Override
	protected void setRequestProperties() {
		super.setRequestProperties();
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("Content-Type", "multipart/form-data");
	}
}
