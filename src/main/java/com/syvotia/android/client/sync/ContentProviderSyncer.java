package com.syvotia.android.client.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.api19.DarcyHttpPostCaller;
import com.syvotia.android.client.dent.api19.ProviderParameters;
import com.syvotia.android.client.notifications.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for syncers that upload content-provider rows. The server decides which local ids are sent.
 */
public abstract class ContentProviderSyncer implements DarcySyncer{

	private static final int BLACKLIST = 0;
    private static final int WHITELIST = 1;

	private String[] projections;
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;
	private Uri defaultContentUri;
	public ContentProviderSyncer(Uri contentUri, String[] projections, String selection,
			String[] selectionArgs, String sortOrder) {
		this.sortOrder = sortOrder;
		this.selectionArgs = selectionArgs;
		this.selection = selection;
		this.projections = projections;
		this.defaultContentUri = contentUri;
	}

	protected String getProviderName() {
		return this.getClass().getCanonicalName();
	}

	void sendProviderStats(final Context c, final Account account, final String providerTable,
			String deviceUniqueToken, int successCount) {
		// Nothing is posted when no upload succeeded. errorCount is always reported as 0.
		if (successCount == 0) {
			return;
		}
		// All failures are swallowed, so stats reporting cannot fail a sync.
		try {
			AccountManager am = AccountManager.get(c);

			ProviderParameters params = new ProviderParameters(am.getUserData(account,
					"darcy_url"), account, providerTable, deviceUniqueToken);
			JSONObject payload = new JSONObject();
			payload.put("successCount", successCount);
			payload.put("errorCount", 0);
			params.post(payload, c);
		} catch (Exception e) {
		}
	}

	/**
	 * Reports how many rows were skipped because mobile upload was off. The payload is URL-encoded
	 * into a GET path.
	 */
	void sendMobileErrors(final Context c, final Account account, int count) {
		if (count == 0) {
			return;
		}
		try {
			JSONObject payload = new JSONObject();
			payload.put("originator_token", Message.getUniqueTokenForDevice(c));
			payload.put("provider_type", getFriendlyName());
			payload.put("count", count);						
			// The blocking token fetch asks AccountManager to notify on auth failure only when
			// Wi-Fi is connected.
			URL url = new URL(AccountManager.get(c).getUserData(account, "darcy_url")
			+ "/reportevent/"
			+ AccountManager.get(c).blockingGetAuthToken(account,
					DarcyAuthenticator.SESSION_TOKEN,
					DarcyUtils.wifiConnected(c))
					+ "/mobileuploadfailure/"
					+ URLEncoder.encode(payload.toString(), "UTF-8")
					);
			
			HttpURLConnection httpConn = (HttpURLConnection) url
					.openConnection();
			httpConn.setRequestMethod("GET");
			InputStream inputStream = httpConn.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			bufferedReader.readLine();
		} catch (Exception e) {
		}
	}

	@Override
	public void sync(Context c, String serverContentUri, Account account, PrintStream logStream) throws IOException {
	  final String providerName = getProviderName();
	  Log.d("XBUG", String.format("provider is %s", providerName));
		final AbstractDentJsonFormatter dentFormatter = createDentImpl(c, providerName);

		int successCount = 0;
		Exception toThrow = null;
		int failedToSendDueToMobileConnection = 0;
		try {
			JSONObject payload = new JSONObject();
			payload.put("contentType", dentFormatter.getMimeType());
			payload.put("originator", dentFormatter.getOriginator());
			payload.put("provider", dentFormatter.getProvider());
			// The set removes duplicate local ids before they are offered to the server.
			Set<String> ids = new HashSet<String>(
					Arrays.asList(getCandidates(c, serverContentUri)));
			JSONArray idsJsonArray = new JSONArray(ids);
			payload.put("ids", idsJsonArray);

			AccountManager am = AccountManager.get(c);

			String darcyUrl = am.getUserData(account,
					"darcy_url");

			DarcyUtils.writeToProviderLog(logStream, "Making darcy call url: "
					+ darcyUrl + "/dentsavailable payload "
					+ payload.toString());

			DarcyHttpPostCaller caller = new DarcyHttpPostCaller(darcyUrl
					+ "/dentsavailable", account);
			final String response = caller.post(payload, c);

			DarcyUtils.writeToProviderLog(logStream, "Response " + response);

			JSONObject jsonResponse = new JSONObject(response);

			int whiteListOrBlackList = jsonResponse.getInt("type");
			JSONArray availableIds = jsonResponse.getJSONArray("ids");
			Set<String> blackList = new HashSet<String>();

			// whitelist: upload only the returned ids; otherwise upload all local ids except the returned ones
			Set<String> toUpload;
			
			// Whitelisted ids may not exist locally. The cursor is then empty and the id is
			// skipped.
			if (whiteListOrBlackList == WHITELIST) {
				toUpload = new HashSet<String>();
			} else {
				toUpload = ids;
			}

			Set<String> toCheck = whiteListOrBlackList == WHITELIST ? toUpload
					: blackList;
			for (int i = 0; i < availableIds.length(); i++) {
				toCheck.add(availableIds.getString(i));
			}

			if (toUpload.isEmpty()) {
				Log.d("ContentProviderSyncer","No dents available for sync");
			}
			for (String id: toUpload) {
				if (blackList.contains(id)) {
					continue;
				}
				final Cursor cursor = c.getContentResolver().query( 
				    serverContentUri.isEmpty() ? defaultContentUri : Uri.parse(serverContentUri), projections, "_id = ?",
						new String[] { id }, null);
				try {
					DarcyUtils.writeToProviderLog(logStream, "Uploading Dent " + id);
					if (cursor.moveToNext()) {
                      // This is checked per row, so every matching id adds to the skipped count.
                      // The continue still runs the finally that closes the cursor.
                      if (isMobileDataPreventingUpload(c)) {
                         failedToSendDueToMobileConnection++;
                         DarcyUtils.writeToProviderLog(logStream, "skip due to mobile upload off");
                            continue;
                      }
						final JSONObject json = dentFormatter.toJson(c, cursor);
						final String dentResponse = sendDent(darcyUrl,
								account, cursor, json, c);
						// Only the exact JSON string "ok" counts as a success.
						if (dentResponse.equals("\"ok\"")){
						  successCount++;
						}
						DarcyUtils.writeToProviderLog(logStream, "Response " + dentResponse);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			toThrow = e;
		}
		sendProviderStats(c, account, dentFormatter.getProvider(),
				DarcyUtils.getAndroidId(c), successCount);
		sendMobileErrors(c, account, failedToSendDueToMobileConnection);
		if (toThrow != null) {
                          throw new RuntimeException(toThrow);
		}

	}


		protected String sendDent(String darcyUrl, Account account,
			Cursor candidate, final JSONObject json,
			Context c) throws AuthenticatorException, OperationCanceledException, IOException {
		DarcyHttpPostCaller darcyHttpPostCaller = getHttpPostCaller(
				darcyUrl + "/dent", account);
		return darcyHttpPostCaller.post(json, c);
	}

	protected String[] getCandidates(Context c, String contentUri) {
		final Cursor query;
		query = c.getContentResolver().query(
		    contentUri.isEmpty() ? defaultContentUri : Uri.parse(contentUri), new String[] { "_id" },
			selection, selectionArgs, null);
		try {
			// The array is sized from getCount, and the provider's order is kept.
			String[] candidateIds = new String[query.getCount()];
			int i = 0;
			while (query.moveToNext()) {
				candidateIds[i++] = query.getString(0);
			}
			return candidateIds;

		} finally {
			query.close();
		}

	}

	@Override
	public boolean shouldSync(Context c) {

		SharedPreferences prefs = DarcySyncAdapter
				.getSharedPreferences(c);
		// Syncing is off unless the preference is set to true.
		Log.d("DARCYSA", String.format("shouldSync(%s)=%s", getPreferenceKey(), prefs.getBoolean(getPreferenceKey(), false) ? "YES" : "NO"));
		return prefs
				.getBoolean(getPreferenceKey(), false);
	}

	/**
	 * By default uploads go over any connection.
	 */
	protected boolean isMobileDataPreventingUpload(Context c) {
		return false;
	}
	/**
	 * Subclasses can supply their own poster for each dent.
	 */
	protected DarcyHttpPostCaller getHttpPostCaller(String darcyUrl,
			Account account) {
		return new DarcyHttpPostCaller(darcyUrl, account);
	}

	/**
	 * @return the provider type name reported with mobile upload failures
	 */
	protected abstract String getFriendlyName();
	
	protected abstract AbstractDentJsonFormatter createDentImpl(Context c,
			String providerName);

	

	
	/**
	 * Defaults to false when the preference was never set.
	 */
	public boolean isMobileDataEnabled(Context c) {
		return DarcySyncAdapter.getSharedPreferences(c)
			.getBoolean("mobiledata", false);			

	}
	protected abstract String getPreferenceKey();

}
